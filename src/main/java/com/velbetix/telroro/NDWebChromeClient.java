/*
 * Answers a web page's request for its location by first making sure the app holds the fine
 * location permission. When a page asks, the prompt's origin and callback are stored in fields. If
 * the permission is already held, the page is told yes at once; otherwise a system request starts,
 * sometimes after an explanation dialog. The system's answer reaches onRequestPermissionsResult
 * only when the hosting screen forwards it, and that method then settles the stored callback. Each
 * new prompt overwrites the stored pair, so only the most recent pending page receives the answer.
 */
package com.velbetix.telroro;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.telroro.telroro.R;

public class NDWebChromeClient extends WebChromeClient {
    /**
     * Host activity, used for the permission check, the dialog and as the target of the permission
     * request, so the system answer arrives at this activity.
     */
    Activity activity;
    /**
     * Matched in onRequestPermissionsResult; it differs from the fragment's storage code, so a
     * forwarded result meant for the location request can be told apart.
     */
    final int REQUEST_CODE_ACCESS_FINE_LOCATION = 51;

    /**
     * Kept because the answer may come later, after the system permission dialog closes; it stays
     * null until the first prompt.
     */
    GeolocationPermissions.Callback callback;
    String origin;

    NDWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
        this.callback = callback;
        this.origin = origin;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.prem_location_title));
                builder.setMessage(origin + " " + activity.getResources().getString(R.string.prem_location_title)).setCancelable(true).setPositiveButton(activity.getResources().getString(R.string.prem_location_allow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // The answer to this request comes back asynchronously through the
                        // activity, not as a return value here.
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_CODE_ACCESS_FINE_LOCATION);
                    }
                }).setNegativeButton(activity.getResources().getString(R.string.prem_location_dont_allow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Refusing in the explanation dialog denies the page without asking the
                        // system.
                        NDWebChromeClient.this.callback.invoke(NDWebChromeClient.this.origin, false, false);
                    }
                });

                builder.show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_ACCESS_FINE_LOCATION);
            }
        } else {
            // The second true asks WebView to remember the grant for this origin.
            this.callback.invoke(origin, true, true);
        }
    }

    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ACCESS_FINE_LOCATION: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Null when no geolocation prompt has stored a callback yet.
                    if(this.callback != null){
                        this.callback.invoke(origin, true, true);

                    }
                } else {
                    if(this.callback != null){
                        this.callback.invoke(origin, false, false);

                    }
                }
                break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(PermissionRequest request) {
    }

}
