/*
 * Draws a filled shape, a rectangle by default or an oval after round(), with an optional faint
 * border and white bold text centred on it. The Builder collects the shape and border thickness,
 * and build adds the text and colour and creates the drawable; its fields do not change after
 * that. draw paints the shape through ShapeDrawable, then the border, then the text, sized to the
 * current bounds.
 */
package com.dalrenex.triofox;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * A coloured shape with a short text (a user's initials) drawn in its middle.
 */
public class TextDrawable extends ShapeDrawable {

    private final String mText;
    private final Paint mTextPaint;
    private final Paint mBorderPaint;
    private final int mBorderThickness;

    private TextDrawable(Builder builder) {
        super(builder.mShape);
        mText = builder.mText;
        mBorderThickness = builder.mBorderThickness;
        getPaint().setColor(builder.mColor);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Black at an alpha of 40 out of 255 gives a faint dark outline over the fill.
        mBorderPaint.setColor(Color.argb(40, 0, 0, 0));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderThickness);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // Shape.draw paints from the origin, so the canvas is moved to the bounds' corner and
        // restored right after, which leaves the text to be drawn in unshifted coordinates; a
        // thickness of 0 skips the border.
        if (mBorderThickness > 0) {
            int count = canvas.save();
            canvas.translate(r.left, r.top);
            getShape().draw(canvas, mBorderPaint);
            canvas.restoreToCount(count);
        }
        // The text size is half the shorter side: bounds of 96x80 give a size of 40.
        mTextPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the text's vertical middle sits on centerY.
        float y = r.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, r.centerX(), y, mTextPaint);
    }

    public static class Builder {
        private Shape mShape = new RectShape();
        private int mBorderThickness;
        private String mText;
        private int mColor;

        /**
         * beginConfig and endConfig only return the builder, keeping a chained call style.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder withBorder(int thickness) {
            mBorderThickness = thickness;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public Builder round() {
            mShape = new OvalShape();
            return this;
        }

        public TextDrawable build(String text, int color) {
            mText = text;
            mColor = color;
            return new TextDrawable(this);
        }
    }
}
