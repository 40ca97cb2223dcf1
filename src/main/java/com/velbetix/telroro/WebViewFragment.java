/*
 * Shows one page in an AdvancedWebView: either an HTML string loaded directly, or an address that
 * is opened in the view or, when startActivityURL takes it, handed to another activity.
 * onCreateView reads the arguments Bundle, loads the page through refresh, and wires
 * pull-to-refresh, the page and chrome clients, a JavaScript bridge and a download listener.
 * Downloads need the storage permission; the link and file name are kept in fields so that
 * onRequestPermissionsResult, reached when the activity forwards the answer, can finish the
 * download. Every permission result is also passed to the chrome client, which handles location
 * requests.
 */
package com.velbetix.telroro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.telroro.telroro.R;
import com.velbetix.helpers.AdvancedWebView;

public class WebViewFragment extends Fragment {
    AdvancedWebView mainWebview;
    SwipeRefreshLayout swipeLayout;
    /**
     * Kept as a field so permission results can be forwarded to it.
     */
    NDWebChromeClient nDWebChromeClient;

    /**
     * Overwritten in onCreateView whenever arguments are present, where the fallback is a URL
     * instead.
     */
    int dataType = ConfigReader.MenuItem.DATA_TYPE_HTML; // 0 - load data, 1 - load url
    String pageTitle;
    int pageType;
    String data;
    Boolean disableRefresh;
    Boolean enableZoom;
    Boolean disableJavaScript;

    Context context;

    /**
     * Differs from the chrome client's location code, so both can inspect the same forwarded
     * result without clashing.
     */
    final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 52;
    /**
     * Set on each download request and read again after the permission answer; a newer request
     * replaces an older one.
     */
    String download_url;
    String download_suggestedFilename;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        mainWebview = view.findViewById(R.id.webview_info);
        swipeLayout = view.findViewById(R.id.swipeToRefresh);

        if (getArguments() != null) {
            dataType = getArguments().getInt("dataType", ConfigReader.MenuItem.DATA_TYPE_URL);
            pageTitle = getArguments().getString("pageTitle", "");
            pageType = getArguments().getInt("pageType", 1);
            data = getArguments().getString("data", "");
            disableRefresh = getArguments().getBoolean("disableRefresh", false);
            enableZoom = getArguments().getBoolean("enableZoom", false);
            disableJavaScript = getArguments().getBoolean("disableJavaScript", false);
        }

        // Loads the page as soon as the arguments are read.
        refresh();

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Pull-to-refresh is turned off when the caller asked for it.
        swipeLayout.setEnabled(!disableRefresh);

        mainWebview.setWebViewClient(new NDWebViewClient(getActivity(), new NDWebViewClient.Callbacks() {
            @Override
            public void onPageFinished() {
                // Stops the refresh spinner once a page has loaded, whether the load came from a
                // swipe or from refresh().
                swipeLayout.setRefreshing(false);
            }
        }));

        nDWebChromeClient = new NDWebChromeClient(getActivity());

        mainWebview.setWebChromeClient(nDWebChromeClient);

        // JavaScript stays on unless it was disabled through the arguments.
        mainWebview.getSettings().setJavaScriptEnabled(!disableJavaScript);

        mainWebview.setListener(getActivity(), new AdvancedWebView.Listener() {
            @Override
            public void onPageFinished(String url) {

            }

            @Override
            public void onPageError(int errorCode, String description, String failingUrl) {
                // Any load error replaces the page with a bundled offline screen; a later refresh
                // loads the original address again because data is unchanged.
                mainWebview.loadUrl("file:///android_asset/error-screen/nointernet.html");
            }

            @Override
            public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
                // Stored before the permission check, since the download may only run later in
                // onRequestPermissionsResult.
                download_url = url;
                download_suggestedFilename = suggestedFilename;

                Log.v("download", "1");

                // The listener may fire after the fragment has left its activity; the request is
                // then dropped.
                if (getActivity() == null) {
                    return;
                }
                Log.v("download", "2");

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Log.v("download", "3");

                    // True after the user has refused once without choosing never to be asked
                    // again; the page explains first, and choosing not to allow leaves the
                    // download undone.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Log.v("download", "4");

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getResources().getString(R.string.prem_storage_text));
                        builder.setMessage(getActivity().getResources().getString(R.string.prem_storage_text)).setCancelable(true).setPositiveButton(getActivity().getResources().getString(R.string.prem_storage_allow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                            }
                        }).setNegativeButton(getActivity().getResources().getString(R.string.prem_storage_dont_allow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {

                            }
                        });

                        builder.show();
                    } else {
                        Log.v("download", "5");

                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                    }
                } else {
                    Log.v("download", "6");

                    // The permission is already held, so the download runs at once.
                    downloadFile(download_url, download_suggestedFilename);
                }

            }

            @Override
            public void onExternalPageRequest(String url) {

            }

            @Override
            public void onPageStarted(String url, Bitmap favicon) {

            }
        });

        // Exposes this object to page scripts as window.App, so a page can call
        // App.refreshWebview() to reload its content.
        mainWebview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void refreshWebview() {
                Log.v("mainWebview", "1");

                // Bridge methods run on a WebView background thread, and refresh touches the
                // WebView, which must be used on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.v("mainWebview", "2");

                        refresh();
                    }
                });

            }
        }, "App");

        // Pinch zoom is enabled, but the on-screen zoom buttons stay hidden.
        if (enableZoom) {

            mainWebview.getSettings().setBuiltInZoomControls(true);
            mainWebview.getSettings().setDisplayZoomControls(false);

        }

        return view;
    }

    public void downloadFile(String url, String suggestedFilename) {


        // The toast appears only when handleDownload reports success, and it includes the link.
        if (AdvancedWebView.handleDownload(getContext(), url, suggestedFilename)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.download_success) + " " + url, Toast.LENGTH_LONG).show();

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
    }

    public void refresh() {
        // HTML content is loaded straight from the string.
        if (dataType == ConfigReader.MenuItem.DATA_TYPE_HTML) {
            mainWebview.loadData(data, "text/html", "utf-8");
        } else {
            // When startActivityURL reports that it opened the address elsewhere, this screen
            // closes instead of showing it.
            if (NDWebViewClient.startActivityURL(data, getActivity())) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                if (!(data.startsWith("http://") || data.startsWith("https://") || data.startsWith("file://") || data.startsWith("market://"))) {
                    data = "http://" + data;
                }
                mainWebview.loadUrl(data);
            }
        }
    }

    public boolean onBackPressed() {
        // Returning true tells WebViewActivity that the press was used to go back in page history.
        if (mainWebview.canGoBack()) {
            mainWebview.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every menu item, so this screen shows none.
        menu.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Lets the web view consume results of activities it started.
        mainWebview.onActivityResult(requestCode, resultCode, data);
        Log.v("Upload", "onActivityResult fragment");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passed first to the chrome client, which only reacts to its own location code and
        // ignores this fragment's code.
        nDWebChromeClient.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
                // Uses the link and file name saved when the download was requested; a refusal, or
                // an empty result array as on an interrupted request, abandons it.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(download_url, download_suggestedFilename);
                } else {
                    return;
                }
                break;
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the web view when the fragment is destroyed; it is not usable afterwards.
        mainWebview.destroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the web view along with the fragment; onResume resumes it.
        mainWebview.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mainWebview.onResume();
    }
}
