// Stand-in for the Google Mobile Ads SDK (not served here): the members the app calls, no ad service.
package com.google.android.gms.ads;

public class AdSize {
    /** Full width; the stand-in's placeholder bar is 50dp high. */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
