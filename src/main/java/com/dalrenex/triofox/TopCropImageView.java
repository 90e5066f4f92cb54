/*
 * Shows an image scaled to the window's usable width, kept at its aspect ratio and pinned to the
 * top-left corner, so anything taller than the view is cropped at the bottom. Every constructor
 * switches the view to matrix scaling. The scale is then recomputed whenever the frame is set or
 * layout runs.
 */
package com.dalrenex.triofox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {

    public TopCropImageView(Context context) {
        super(context);
        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TopCropImageView(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Recomputes after layout so the matrix reflects a drawable set since the last frame change.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        recomputeImgMatrix();
    }

    /**
     * The scale depends only on the window width and the drawable, not on the new bounds, so
     * computing it before super.setFrame gives the same result.
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        recomputeImgMatrix();
        return super.setFrame(l, t, r, b);
    }

    private void init() {
        // ImageView only applies the image matrix when the scale type is MATRIX; without this,
        // setImageMatrix would have no visible effect.
        setScaleType(ScaleType.MATRIX);
    }

    // Scales the image to the window width, anchored at the top-left corner
    private void recomputeImgMatrix() {
        final Drawable d = getDrawable();
        // With no drawable there is no intrinsic width to scale against, so the current matrix is
        // left alone.
        if (d == null) {
            return;
        }
        final Matrix matrix = getImageMatrix();
        int widthPixels;
        float scaleFactor;
        // On API 30 and later, the width is the window bounds minus the left and right system-bar
        // insets. Older versions use the display's widthPixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The view's context must be an Activity, since it is cast to one to reach the window
            // manager.
            WindowMetrics windowMetrics = ((Activity) getContext()).getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            widthPixels = windowMetrics.getBounds().width() - insets.left - insets.right;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            widthPixels = metrics.widthPixels;
        }
        // Worked example: a window 1080 px wide and a drawable 540 px wide give 2.0. The same
        // factor is used on both axes to keep the aspect ratio, and no translation is added, so
        // the image stays anchored at the top-left.
        scaleFactor = (float) widthPixels / (float) d.getIntrinsicWidth();
        matrix.setScale(scaleFactor, scaleFactor);
        setImageMatrix(matrix);
    }
}
