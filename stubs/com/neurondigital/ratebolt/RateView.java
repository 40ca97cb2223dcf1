// Stand-in for the rate-prompt library (the maker's own, not served here): it counts app starts and,
// from the third until the user rates or says no, expands the bottom sheet it sits in to ask.
package com.neurondigital.ratebolt;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.BottomSheetBehavior;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RateView extends LinearLayout {
    private static final int STARTS_BEFORE_PROMPT = 3;
    private final SharedPreferences prefs;
    private View parentView;

    public RateView(Context context) {
        this(context, null);
    }

    public RateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        prefs = context.getSharedPreferences("ratebolt", Context.MODE_PRIVATE);

        TextView text = new TextView(context);
        text.setTextColor(Color.BLACK);
        text.setText("Enjoying the app? Please rate it.");
        addView(text);
        Button rate = new Button(context);
        rate.setText("Rate");
        rate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                answer();
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getContext().getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // no store app on this device
                }
            }
        });
        addView(rate);
        Button noThanks = new Button(context);
        noThanks.setText("No thanks");
        noThanks.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                answer();
            }
        });
        addView(noThanks);
    }

    /** Counts this start and shows the prompt in parentView, a bottom sheet, when it is due. */
    public void setParentView(View parentView) {
        this.parentView = parentView;
        int starts = prefs.getInt("starts", 0) + 1;
        prefs.edit().putInt("starts", starts).apply();
        if (starts >= STARTS_BEFORE_PROMPT && !prefs.getBoolean("answered", false)) {
            BottomSheetBehavior.from(parentView).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void answer() {
        prefs.edit().putBoolean("answered", true).apply();
        BottomSheetBehavior.from(parentView).setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
}
