// Stand-in for the Google Mobile Ads SDK (not served here): a banner view that "loads" at once, on
// the main thread as the real SDK reports, and shows a plain placeholder bar. No ad service.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize adSize = AdSize.SMART_BANNER;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 193, 7));
        setTextColor(Color.BLACK);
        setVisibility(GONE);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** No ad service is asked, so the unit id is not needed. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * This load always succeeds, so onAdFailedToLoad is never called, whereas the real SDK reports
     * failures such as no fill or network errors.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                setText("Ad");
                setHeight(Math.round(adSize.heightDp * getResources().getDisplayMetrics().density));
                setVisibility(VISIBLE);
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Both pause and resume are empty here, while the real view pauses and resumes its ad refresh.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
