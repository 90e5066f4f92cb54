package com.dalrenex.triofox;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The main screen's navigation drawer (root of activity_main).
 */
public class CustomDrawerLayout extends DrawerLayout {

    /**
     * The two-argument constructor is the one layout inflation calls.
     */
    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
