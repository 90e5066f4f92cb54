/*
 * Produces authenticated image requests for viewing one file's pages. getFirstPageUrl builds a
 * thumbnail URL or a paged view URL from the file node and stores it. createPageURLs then fetches
 * the page count on a TaskRunner and publishes one GlideUrl per page through getPageUrls. Because
 * the page list is derived from the stored url field, getFirstPageUrl must run first, and every
 * URL carries the client's x-glad-token header.
 */
package com.dalrenex.triofox;

import android.app.Application;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.dalrenex.client.WcfClientLibStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileVM extends AndroidViewModel {
    private static final String TAG = "FileVM";

    private TaskRunner taskRunner;
    private WcfClientLibStorage client;
    private MutableLiveData<Integer> pageCount;

    /**
     * Published per-page URL list, replaced as a whole each time createPageURLs gets a page count.
     */
    private MutableLiveData<List<GlideUrl>> urls;
    /**
     * Last URL built by getFirstPageUrl, with page 0 in its "&p=0" parameter; getAllPageUrls
     * derives every page from it.
     */
    private String url;

    private int width;
    private int height;

    public FileVM(@NonNull Application application) {
        super(application);
        taskRunner = new TaskRunner();
        client = ((MainApplication) application).getClient();
        pageCount = new MutableLiveData<>();
        urls = new MutableLiveData<>();
    }

    /**
     * The url argument only goes to GetPageCountTask; the page URLs come from the stored field.
     */
    public void createPageURLs(@NonNull String url) {
        taskRunner.executeAsync(new GetPageCountTask(client, url), pages -> {
            urls.setValue(getAllPageUrls(pages));
        });
    }

    /**
     * Thumbnail URLs have no page parameter and yield a one-element list whatever the count.
     * Otherwise the first "&p=0" becomes each index in turn: 3 pages give p=0, p=1 and p=2, and a
     * count of 0 or less gives an empty list.
     */
    private List<GlideUrl> getAllPageUrls(int pages) {
        Log.d(TAG, "getAllPageUrls: " + pages);

        if (url.contains("/storage/thumb.dn")) {
            return Arrays.asList(urlToGlideUrl(url));
        }

        List<GlideUrl> res = new ArrayList<>();
        for (int i = 0; i < pages; i++) {
            res.add(urlToGlideUrl(url.replaceFirst("&p=0", "&p=" + i)));
        }
        return res;
    }

    /**
     * The token is read from the client when this is called, so each GlideUrl keeps the value
     * current at that moment.
     */
    private GlideUrl urlToGlideUrl(String url) {
        return new GlideUrl(url,
                new LazyHeaders.Builder()
                        .addHeader("x-glad-token", client.x_glad_token)
                        .build());
    }

    /**
     * Strips everything from "/namespace" onward from the client's UserEndPoint to get the server
     * base, then appends the thumbnail or view path and the encoded cloud path. The sid is the
     * hash of the path, extended with the ETag's hash when present, so a changed file gets a
     * different key. An endpoint without "/namespace" makes substring throw, which shows a Toast
     * and returns null.
     */
    @Nullable
    public GlideUrl getFirstPageUrl(@NonNull FileNode filenode, int h, int w) {
        try {
            setHeightAndWidth(h, w);
            String userEndPointCheck = MainActivity.mThisActivity.getMainAppcalition().getClient().UserEndPoint;
            userEndPointCheck = userEndPointCheck.substring(0, userEndPointCheck.indexOf("/namespace"));
            int pageNo = 1;
            String refname = "" + filenode.cloudFullPath.hashCode();
            int type = SuffixMap.staticMap.GetFileClass1(filenode.Key);

            boolean isPicture = (R.drawable.picture == type || R.drawable.filepic == type);

            // include the ETag in the cache key when present
            if (filenode.ETag!=null){
                String cacheKey = refname +'_'+ filenode.ETag.hashCode();
                refname = cacheKey;
            }
            if (isPicture) {
                url = userEndPointCheck + "/storage/thumb.dn?n=" + pageNo + "&w=" + width + "&f=";
            } else {
                url = userEndPointCheck + "/storage/view.dn?m=1&w="
                        + width + "&h=" + height + "&sid=s" + refname + "&p=0&f=";
            }
            url += Uri.encode(filenode.cloudFullPath);

            return urlToGlideUrl(url);
        } catch (Exception e) {
            Toast.makeText(MainActivity.mThisActivity.getBaseContext(), "getFirstPageUrl failed: " + e, Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Widens the width by 250 and raises the height to at least 11/8 of that width with integer
     * math. For h 600 and w 550, width becomes 800 and height becomes 1100.
     */
    private void setHeightAndWidth(int h, int w) {
        width = w + 250;
        height = h;
        if (h < (width * 11 / 8)) {
            height = width * 11 / 8;
        }
    }

    LiveData<List<GlideUrl>> getPageUrls() {
        return urls;

    }
}
