/*
 * Opens WebViewActivity with the extras MainActivity sends and checks, through the fragment's web
 * view and its Robolectric shadow, the title and leaving, loading and outside links, page
 * settings, errors and refresh, downloads behind the storage permission, and file inputs. The
 * helpers find the fragment in R.id.fragment and read the clients and listeners the app installed
 * on its web view. answer returns a permission result the way Android delivers it, and
 * MainActivityTest uses it too.
 */
package com.velbetix.telroro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telroro.telroro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The page screen's jobs, through WebViewActivity and WebViewFragment as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Opens a page screen from the extras MainActivity.openWebview sends. */
    static WebViewActivity open(Intent extras) {
        // Works on a copy, so the caller's intent is left unchanged.
        Intent intent = new Intent(extras).putExtra("pageTitle", "Page");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    static WebViewActivity open(String url) {
        // dataType 1 makes data a URL; dataType 0, used below, makes it HTML.
        return open(new Intent().putExtra("dataType", 1).putExtra("data", url));
    }

    static WebViewFragment page(Activity activity) {
        return (WebViewFragment) ((WebViewActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    static WebView webView(Activity activity) {
        return page(activity).mainWebview;
    }

    static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    static int downloads(Activity activity) {
        // The count belongs to the download service that every screen in one test shares, so it
        // carries over between activities.
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    static void download(Activity activity, String url) {
        // The Content-Disposition names report.pdf, whatever the URL is.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
    }

    /** Gives the user's answer to the last permission request, the way Android returns it. */
    static void answer(Activity activity, int grant) {
        // Takes the pending request, which consumes it, and answers with a single result, so it
        // suits a request for one permission.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
    }

    @Test
    public void showsTheTitleAndClosesByUpOrByBackAtTheStartOfItsHistory() {
        WebViewActivity activity = open("example.com");
        // The title comes from pageTitle. Back works as on the main screen, going back in the web
        // view before finishing.
        assertEquals("Page", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = open("example.com");
        // mNavButtonView is Toolbar's private up button; clicking it finishes the screen.
        ReflectionHelpers.<View>getField(activity.findViewById(R.id.toolbar), "mNavButtonView").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadsItsContentAndHandsOtherAppsTheirLinks() {
        WebViewActivity activity = open("example.com");
        assertEquals("http://example.com", shadowOf(webView(activity)).getLastLoadedUrl());
        // https stays in the web view; tel:123 goes to an app as ACTION_VIEW, and the screen stays
        // open.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://example.org/next"));
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "tel:123"));
        assertEquals(Uri.parse("tel:123"), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(activity.isFinishing());

        // dataType 0 loads the data itself as HTML.
        activity = open(new Intent().putExtra("dataType", 0).putExtra("data", "<p>hi</p>"));
        assertEquals("<p>hi</p>", shadowOf(webView(activity)).getLastLoadData().data);

        // A page whose own address belongs to an app is handed to that app, and the screen
        // finishes with nothing to show.
        activity = open("mailto:someone@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:someone@example.com"), mail.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageSettingsErrorsRefreshAndTheSpinner() throws Exception {
        WebViewActivity activity = open(new Intent().putExtra("dataType", 1).putExtra("data", "https://example.com")
                .putExtra("disableJavaScript", true).putExtra("enableZoom", true));
        WebView webView = webView(activity);
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        assertFalse(webView.getSettings().getDisplayZoomControls());
        assertTrue(page(activity).swipeLayout.isEnabled());

        page(activity).swipeLayout.setRefreshing(true);
        // A finished page stops the refresh spinner.
        client(activity).onPageFinished(webView, "https://example.com");
        assertFalse(page(activity).swipeLayout.isRefreshing());

        // A failed load shows the bundled no-internet page, whose App interface reloads the page's
        // own URL; the reload runs on the main looper, so the looper is idled first.
        client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com");
        assertEquals("file:///android_asset/error-screen/nointernet.html", shadowOf(webView).getLastLoadedUrl());
        Object app = shadowOf(webView).getJavascriptInterface("App");
        app.getClass().getMethod("refreshWebview").invoke(app);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://example.com", shadowOf(webView).getLastLoadedUrl());

        // disableRefresh turns swipe refresh off, and JavaScript is on by default.
        activity = open(new Intent().putExtra("dataType", 1).putExtra("data", "example.com").putExtra("disableRefresh", true));
        assertFalse(page(activity).swipeLayout.isEnabled());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void downloadsWithStoragePermissionOrAfterItIsGranted() {
        WebViewActivity activity = open("example.com");
        // With the permission granted, the download is enqueued at once and a toast names the URL.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        download(activity, "https://example.com/report.pdf");
        assertEquals(1, downloads(activity));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("https://example.com/report.pdf"));

        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        activity = open("example.com");
        download(activity, "https://example.com/later.pdf");
        // Without the permission, the download waits on the request. A refusal enqueues nothing,
        // so the count stays at the first screen's 1.
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(1, downloads(activity));
        download(activity, "https://example.com/later.pdf");
        // When the permission is granted on a later try, the waiting download is enqueued and
        // reported.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(2, downloads(activity));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("https://example.com/later.pdf"));
    }

    @Test
    public void aFileInputGetsTheChosenFileOrNone() {
        WebViewActivity activity = open("example.com");
        final Object[] chosen = new Object[2];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] files) {
                chosen[0] = "called";
                chosen[1] = files;
            }
        };
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        // Only getMode matters to the chooser code; the other methods return empty answers.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };

        // Returns true because the activity is set, and the chooser is started for a result with
        // ACTION_CHOOSER.
        assertTrue(chrome.onShowFileChooser(webView(activity), callback, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri file = Uri.parse("content://files/1");
        // A single file sent through setData reaches the page as a one-element array.
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, (Uri[]) chosen[1]);

        // chosen[0] is cleared so the next check proves the callback ran again, and a cancel hands
        // the page null. The request code is the same constant both times.
        chrome.onShowFileChooser(webView(activity), callback, params);
        chosen[0] = null;
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("called", chosen[0]);
        assertNull(chosen[1]);
    }
}
