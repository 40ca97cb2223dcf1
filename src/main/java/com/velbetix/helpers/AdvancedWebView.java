/*
 * Wraps a WebView so that its own WebViewClient, WebChromeClient and DownloadListener, all
 * installed once in init, stay in place. Clients that callers set are only stored, and calls are
 * forwarded to them. Page start, finish and error go first to the Listener and then to the stored
 * client. Downloads go only to the Listener; handleDownload is the separate static step that
 * enqueues one. A page's file input is held in fileUploadCallback until the host activity passes
 * its result to onActivityResult here, so setListener must be given an activity before any file
 * input can open a chooser.
 */
package com.velbetix.helpers;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that tells its Listener of page starts, finishes, errors and download requests, and
 * answers a page's file input with a chooser started from the host activity. The clients set on it
 * still get their calls.
 */
public class AdvancedWebView extends WebView {

    /**
     * Each page-event method is called before the matching method of the stored client, and
     * onDownloadRequested is the only report a download gets.
     */
    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    /**
     * Below 0x10000, as FragmentActivity requires of a request code it did not make for a fragment.
     */
    static final int REQUEST_CODE_FILE_PICKER = 51426;

    /**
     * Null until setListener is called; while it is null, onShowFileChooser refuses every file
     * input.
     */
    Activity activity;
    /**
     * Null until setListener is called; each forwarding step checks it, and without it only the
     * stored client is called.
     */
    Listener listener;
    /**
     * Plain clients give the forwarding steps a target before setWebViewClient or
     * setWebChromeClient is ever called.
     */
    WebViewClient customWebViewClient = new WebViewClient();
    WebChromeClient customWebChromeClient = new WebChromeClient();
    /**
     * The page's file input waiting for the chooser's result.
     */
    ValueCallback<Uri[]> fileUploadCallback;

    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The super setters are needed because this class's own overrides only store the client.
     * Calling the overrides here would leave the WebView with its default clients and nothing
     * forwarded.
     */
    private void init() {
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) {
                    listener.onPageStarted(url, favicon);
                }
                customWebViewClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.onPageFinished(url);
                }
                customWebViewClient.onPageFinished(view, url);
            }

            // WebViewClient's newer onReceivedError calls this one for the main frame.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (listener != null) {
                    listener.onPageError(errorCode, description, failingUrl);
                }
                customWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Not reported to the Listener; whatever the stored client returns decides whether the
            // WebView loads the URL.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return customWebViewClient.shouldOverrideUrlLoading(view, url);
            }
        });

        // Only geolocation prompts, permission requests and file choosers are overridden. Other
        // callbacks of a client passed to setWebChromeClient, such as progress or title, are never
        // reached.
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                customWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                customWebChromeClient.onPermissionRequest(request);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning false tells the WebView that this client will not call
                // filePathCallback.
                if (activity == null) {
                    return false;
                }
                // A newer file input replaces one still waiting, which gets no file.
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                }
                // Held until onActivityResult answers it, or until the next file input replaces
                // it.
                fileUploadCallback = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // When several files are picked, the chooser returns them in ClipData, which
                // onActivityResult reads.
                if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                // The result goes to the activity, not to this view; the activity has to pass it
                // on to onActivityResult here, with this request code.
                activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_PICKER);
                return true;
            }
        });

        // Only reports the request; nothing is downloaded unless the Listener calls handleDownload
        // or downloads the file itself.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                if (listener != null) {
                    // guessFileName takes the name from Content-Disposition when there is one, so
                    // attachment; filename="report.pdf" suggests report.pdf; otherwise it builds a
                    // name from the URL and MIME type.
                    listener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType),
                            mimeType, contentLength, contentDisposition, userAgent);
                }
            }
        });
    }

    public void setListener(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // The WebView keeps the wrapper set in init; this client receives only what the wrapper
        // forwards.
        customWebViewClient = client;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        customWebChromeClient = client;
    }

    /**
     * Hands the chooser's file(s) to the waiting file input, or none when cancelled. Other results,
     * and results with no file input waiting, change nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to the activity's other requests and are left alone.
        if (requestCode != REQUEST_CODE_FILE_PICKER || fileUploadCallback == null) {
            return;
        }
        Uri[] files = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // ClipData holds the picks when several were allowed; two chosen files, for example,
            // give a Uri array of length 2. A single pick comes through getData instead.
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                files = new Uri[clipData.getItemCount()];
                for (int i = 0; i < files.length; i++) {
                    files[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                files = new Uri[]{data.getData()};
            }
        }
        // Null reaches the page on cancel, on RESULT_OK without data, and when the result names no
        // file.
        fileUploadCallback.onReceiveValue(files);
        // Cleared so that a later result with this code changes nothing and the next file input
        // has nothing to cancel.
        fileUploadCallback = null;
    }

    /**
     * Enqueues the download into the public Downloads folder. Returns false when DownloadManager
     * cannot take it, a null or unusable URL included.
     */
    public static boolean handleDownload(Context context, String fromUrl, String toFilename) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fromUrl));
            // The notification shows while the download runs and stays after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toFilename);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
