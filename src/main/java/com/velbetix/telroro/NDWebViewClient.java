/*
 * shouldOverrideUrlLoading returns whatever startActivityURL returns, so the web view skips a URL
 * only when another app was actually started for it. onPageFinished runs the superclass step, then
 * Callbacks. Both fields are set once, in the constructor.
 */
package com.velbetix.telroro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads web and file links in the web view and hands any other link (mailto:, tel:, market: …) to
 * the app meant for it. Tells its Callbacks when a page finishes.
 */
public class NDWebViewClient extends WebViewClient {

    public interface Callbacks {
        void onPageFinished();
    }

    Activity activity;
    Callbacks callbacks;

    public NDWebViewClient(Activity activity, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return startActivityURL(url, activity);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // callbacks is not checked for null, so the constructor has to be given one.
        callbacks.onPageFinished();
    }

    /**
     * Starts the app meant for a URL whose scheme is not http, https or file. Returns false when
     * the URL stays for the web view (no scheme included), when activity is null and when no app
     * can take it.
     */
    public static boolean startActivityURL(String url, Activity activity) {
        if (activity == null || url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("file")) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
