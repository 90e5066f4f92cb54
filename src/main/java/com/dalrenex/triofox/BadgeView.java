/*
 * The constructor does all the wiring, so the target must already sit inside a ViewGroup when a
 * BadgeView is made. The badge starts hidden, and show and hide only switch its visibility; the
 * caller sets the count with setText.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A small count badge on the top right corner of a target view. The target is moved into a
 * FrameLayout that takes its place and layout parameters, with the badge above it.
 */
public class BadgeView extends AppCompatTextView {

    /**
     * Read only by show, so a change takes effect on the next show call: 9sp when true, 12sp
     * otherwise.
     */
    public boolean smallFont = false;

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        int pad = dp(4);
        setPadding(pad, 0, pad, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(dp(8));
        setBackground(background);
        setVisibility(View.GONE);

        // The container goes in at the target's old index with its old layout parameters, so
        // siblings and the parent's layout rules keep their order and sizing.
        ViewGroup group = (ViewGroup) target.getParent();
        int index = group.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        group.removeView(target);
        FrameLayout container = new FrameLayout(context);
        group.addView(container, index, lp);
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void show() {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, smallFont ? 9 : 12);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Converts dp to pixels and truncates: dp(4) at a density of 2.0 gives 8, and at 1.5 gives 6.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
