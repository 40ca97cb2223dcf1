/*
 * Wraps Google Mobile Ads so one activity can show full-screen interstitial ads and a bottom
 * banner. initialiseInterstitialAd must run before openInterstitialAd or loadInterstitialFreq,
 * because it creates the ad object and the request that every later reload reuses.
 * loadInterstitialFreq counts calls and opens an ad only when the count reaches the given
 * frequency. It reports through a finished listener whether an ad was shown, along with the
 * caller's tag. showBanner attaches a new banner to the given layout once it first loads, and the
 * activity should forward its resume, pause and destroy calls here.
 */
package com.velbetix.helpers;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdvertHelper {

    private InterstitialAd interstitial;
    /**
     * Set true when an interstitial open starts, and cleared when the ad closes or turns out not
     * to be loaded.
     */
    boolean showingAd = false;
    public BannerListener bannerListener;
    private AdView adView;

    /**
     * Tag from the latest loadInterstitialFreq call, handed back in onFinished; a later call
     * overwrites it before an earlier ad finishes.
     */
    Object tagObject;

    /**
     * onLoaded runs on every banner load, and onRefreshScreenRequired runs only after the banner
     * has been added to a layout.
     */
    public interface BannerListener
    {
        public void onLoaded();
        public void onRefreshScreenRequired();
    }
    public interface InterstitialListener
    {
        public void onClosed();
        public void onNotLoaded();
    }
    /**
     * ad_shown is true only when an interstitial was actually shown and then closed.
     */
    public interface InterstitialFinishedListener
    {
        public void onFinished(boolean ad_shown, Object tag);
    }
    /**
     * Replaced on the UI thread by each openInterstitialAd call, and read when the ad closes.
     */
    public InterstitialListener interstitialListener;
    Activity activity;
    /**
     * An empty ad unit id turns that ad type off, because each public method checks length()
     * first; so neither id may be null.
     */
    public AdvertHelper(Activity a, String interstitialAdUnitId, String bannerAdUnitId)
    {
        activity = a;
        this.interstitialAdUnitId = interstitialAdUnitId;
        this.bannerAdUnitId = bannerAdUnitId;
    }
    String interstitialAdUnitId;
    String bannerAdUnitId;
    public void initialiseInterstitialAd()
    {
        initialiseInterstitialAd(new String[]{});
    }
    public void initialiseInterstitialAd(String[] test_devices)
    {
        // With an empty id nothing is created, so interstitial stays null.
        if(interstitialAdUnitId.length()>0) {
            //create the interstitial ad object
            interstitial = new InterstitialAd(activity);
            interstitial.setAdUnitId(interstitialAdUnitId);

            //build the ad request
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            // A fixed test device id is always registered, and any caller ids are appended after
            // it; a null array adds none.
            adRequestBuilder = adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            if(test_devices!=null) {
                for (int i = 0; i < test_devices.length; i++)
                    adRequestBuilder = adRequestBuilder.addTestDevice(test_devices[i]);
            }
            // Kept in a field so the same request is reused for every reload after a close or a
            // not-ready open.
            adRequest = adRequestBuilder.build();
            interstitial.loadAd(adRequest);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int error) {
                    switch (error) {
                        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                            Log.e("ADMOB AD FAILED", "Error CODE:" + error + ". Something happened internally; for instance, an invalid response was received from the ad server.");
                            break;
                        case AdRequest.ERROR_CODE_INVALID_REQUEST:
                            Log.e("ADMOB AD FAILED", "Error CODE:" + error + ". The ad request was invalid; for instance, the ad unit ID was incorrect.");
                            break;
                        case AdRequest.ERROR_CODE_NETWORK_ERROR:
                            Log.e("ADMOB AD FAILED", "Error CODE:" + error + ". The ad request was unsuccessful due to network connectivity.");
                            break;
                        case AdRequest.ERROR_CODE_NO_FILL:
                            Log.e("ADMOB AD FAILED", "Error CODE:" + error + ". The ad request was successful, but no ad was returned due to lack of ad inventory.");
                            break;
                    }
                }

                @Override
                public void onAdClosed() {
                    // preload the next interstitial
                    interstitial.loadAd(adRequest);
                    showingAd = false;
                    if (interstitialListener != null)
                        interstitialListener.onClosed();
                }
            });
        }
    }
    AdRequest adRequest;
    /**
     * The body runs on the UI thread because the ads library shows interstitials from the main
     * thread; when no ad is ready it reports onNotLoaded and starts a new load instead.
     */
    public void openInterstitialAd(final InterstitialListener listener)
    {
        if(interstitialAdUnitId.length()>0) {
            showingAd = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interstitialListener = listener;

                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                    else {
                        if (interstitialListener != null)
                            interstitialListener.onNotLoaded();
                        showingAd = false;
                        interstitial.loadAd(adRequest);
                    }
                }
            });
        }
    }
    /**
     * Calls to loadInterstitialFreq since the last ad attempt.
     */
    int ad_counter=0;

    InterstitialFinishedListener interstitialFinishedListener;
    /**
     * Example with freq_counter 3: calls one and two report onFinished(false) at once; call three
     * opens an ad, resets the counter, and reports later as true on close or false if none was
     * loaded. A freq_counter of 1 or less attempts an ad on every call.
     */
    public void loadInterstitialFreq(int freq_counter, InterstitialFinishedListener l, Object tag )
    {

        interstitialFinishedListener = l;
        tagObject = tag;
        if(interstitialAdUnitId.length()>0) {

            ad_counter++;
            if (ad_counter >= freq_counter) {

                openInterstitialAd(new InterstitialListener() {
                    @Override
                    public void onNotLoaded() {
                        interstitialFinishedListener.onFinished(false, tagObject);
                    }

                    @Override
                    public void onClosed() {
                        interstitialFinishedListener.onFinished(true, tagObject);
                    }
                });
                // The reset happens even if the ad turns out not to be loaded, so the next attempt
                // again waits freq_counter calls.
                ad_counter = 0;
                // Returning here stops onFinished from also firing synchronously below.
                return;
            }
        }

        // Reached when interstitials are off or the frequency is not yet met, and reports at once
        // that no ad was shown.
        interstitialFinishedListener.onFinished(false , tagObject);
    }

    /**
     * Each call builds a new AdView and replaces the field, so onResume, onPause and onDestroy act
     * only on the newest banner.
     */
    public void showBanner(final boolean addToRelativeLayout/*else linear layout*/, final LinearLayout linearLayout, final RelativeLayout relativeLayout, final BannerListener bannerListener)
    {
        if(bannerAdUnitId.length()>0) {
            adView = new AdView(activity);
            // A smart banner spans the screen width and picks its height from the device.
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(bannerAdUnitId);

            if(addToRelativeLayout)
            {
                // Full width and pinned to the bottom of the relative layout.
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                adView.setLayoutParams(lp);
            }
            else
            {
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM;
                // Zero weight keeps the banner at its wrapped height instead of sharing spare
                // space in the linear layout.
                lp.weight = 0;
                adView.setLayoutParams(lp);
            }
            // This request registers its own fixed test device ids and does not use the ids passed
            // to initialiseInterstitialAd.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("27D6F7C72B12B0A3E8C68431F6C2EB85")
                    .addTestDevice("9135DF441A101AA2D113C6C57D54FFBA")
                    .addTestDevice("63B994A341BEEB0B3431BE5F71469EFE")
                    .addTestDevice("8C3E6BB4A9D29AB1DC13AECC5005B754")
                    .addTestDevice("EA58CAE6D3ADF0C82DAB4C99A2AC972D")
                    .addTestDevice("7B6EC6FB6CF963EF5F14E8E729F97507")
                    .build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener()
            {

                @Override
                public void onAdLoaded() {
                    if(bannerListener!= null)
                        bannerListener.onLoaded();
                    ViewParent bannerParent = adView.getParent();
                    if (bannerParent != null)
                    {
                        // If the banner is already inside one of the target layouts, it is left
                        // where it is.
                        if(bannerParent.equals(relativeLayout) || bannerParent.equals(linearLayout))
                        {
                            //advert loaded here already do nothing
                        }
                        else
                        {
                            if(addToRelativeLayout)
                            {
                                relativeLayout.addView(adView);
                            }
                            else
                            {
                                linearLayout.addView(adView);
                            }
                            //Refresh the screen
                            if(bannerListener!= null)
                                bannerListener.onRefreshScreenRequired();

                        }
                    }
                    else
                    {
                        // On the first load the banner has no parent, so it is attached to the
                        // layout chosen by addToRelativeLayout.
                        if(addToRelativeLayout)
                        {
                            relativeLayout.addView(adView);
                        }
                        else
                        {
                            linearLayout.addView(adView);
                        }
                        //Refresh the screen
                        if(bannerListener!= null)
                            bannerListener.onRefreshScreenRequired();
                    }

                }

            });
        }

    }
    /**
     * Forwards the activity's lifecycle to the banner, and does nothing if showBanner never
     * created one.
     */
    public void onResume()
    {
        if(adView!=null) adView.resume();
    }
    public void onPause()
    {
        if(adView!=null) adView.pause();
    }
    public void onDestroy()
    {
        if(adView!=null) adView.destroy();
    }
}
