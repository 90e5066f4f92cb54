/*
 * Reads an XML response stream into a list of Result objects, one per element named by the
 * caller's tag, filled from the Success, Reason, Context and Context1 elements that follow it. The
 * constructor builds one pull parser, which each parseResult call on the instance resets with
 * setInput and reuses.
 */
package com.dalrenex.triofox;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLResponseParser {
    private XmlPullParserFactory parserFactory;
    private XmlPullParser parser;
    /**
     * If creation fails, the exception is only printed and both fields stay null.
     */
    public XMLResponseParser() {
        try {
            this.parserFactory = XmlPullParserFactory.newInstance();
            this.parser = parserFactory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }


    /**
     * Start tags before the first result tag are ignored. Because result is never cleared, a known
     * child tag that appears after a result element closes still updates the last Result.
     */
    public ArrayList<Result> parseResult(final InputStream is,String resultTag) throws IOException, XmlPullParserException {
        Result result = null;
        ArrayList<Result> results = new ArrayList<>();

        // With namespaces off, getName returns the raw name, so a prefixed x:Success would not
        // match.
        this.parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

        parser.setInput(is, null);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            final String tag = parser.getName();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    Log.d("XMLParser","tag: "+tag);

                    if(resultTag.equals(tag)) {
                        result = new Result();
                        results.add(result);
                    } else if(result != null) {
                        if("Success".equals(tag)) {
                            // Boolean.parseBoolean gives true only for the text true in any letter
                            // case, so 1 or yes become false.
                            String successText = parser.nextText();
                            result.setSuccess(Boolean.parseBoolean(successText));
                            Log.d("XMLParser","successText: "+successText);
                        } else if("Reason".equals(tag)) {
                            String reason = parser.nextText();
                            result.setReason(reason);
                            Log.d("XMLParser","Reason: "+reason);
                        }
                        else if("Context".equals(tag)) {
                            String context = parser.nextText();
                            result.setContext(context);

                        }
                        else if("Context1".equals(tag)) {
                            String context1 = parser.nextText();
                            result.setContext1(context1);

                        }

                    }
                    break;

                case XmlPullParser.END_TAG:
                    break;
            }
            eventType = parser.next();
        }

        return results;
    }
}
