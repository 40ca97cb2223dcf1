/*
 * Adds nothing to ViewPager; its two constructors let it be built in code or inflated from a
 * layout with attributes.
 */
package com.velbetix.helpers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the top tabs in activity_main.
 */
public class NDViewPager extends ViewPager {
    public NDViewPager(Context context) {
        super(context);
    }

    public NDViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
