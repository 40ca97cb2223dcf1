/*
 * Shows one web page full screen, described by the extras of the Intent that started it. onCreate
 * copies those extras unchanged into an argument Bundle for a new WebViewFragment, places the
 * fragment in the layout container and sets up a toolbar whose up arrow closes the screen. Back
 * presses, activity results and permission results are passed down to that fragment. As a result,
 * page history, results of started activities and permission answers are handled by the fragment
 * and its web view.
 */
package com.velbetix.telroro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.telroro.telroro.R;

public class WebViewActivity extends AppCompatActivity {
    Context context;
    Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        context = this;


        // When the extra is absent, the page is treated as a URL.
        int dataType = getIntent().getIntExtra("dataType", ConfigReader.MenuItem.DATA_TYPE_URL); // 0 - load data, 1 - load url

        String pageTitle = getIntent().getStringExtra("pageTitle");
        int pageType = getIntent().getIntExtra("pageType", ConfigReader.MenuItem.PAGE_TYPE_NORMAL);

        String data = getIntent().getStringExtra("data");

        // Each of these extras defaults to false, so an Intent without them gives refresh on, zoom
        // off and JavaScript on.
        Boolean disableRefresh = getIntent().getBooleanExtra("disableRefresh", false);
        Boolean enableZoom = getIntent().getBooleanExtra("enableZoom", false);
        Boolean disableJavaScript = getIntent().getBooleanExtra("disableJavaScript", false);

        // Keys must match those read in WebViewFragment.onCreateView, which applies its own
        // defaults to missing values.
        Bundle bundle = new Bundle();
        bundle.putString("pageTitle", pageTitle);
        bundle.putInt("pageType", pageType);
        bundle.putInt("dataType", dataType);
        bundle.putString("data", data);
        bundle.putBoolean("disableRefresh", disableRefresh);
        bundle.putBoolean("enableZoom", enableZoom);
        bundle.putBoolean("disableJavaScript", disableJavaScript);

        Fragment webViewFragment = new WebViewFragment();

        webViewFragment.setArguments(bundle);

        // The transaction commits asynchronously, so the fragment's view and first page load
        // happen after onCreate returns.
        addFragment(webViewFragment);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow closes the activity rather than stepping back in web history.
                finish();
            }
        });

        setTitle(pageTitle);
    }

    public void addFragment(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment, fragment);
        fragmentTransaction.commit();

        // Rebuilds the options menu so the fragment's onCreateOptionsMenu, which empties it, takes
        // effect.
        this.invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // With no fragment back stack, the press first goes to the web view's history; the
        // activity closes only when the fragment reports nothing to go back to.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0){
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
            if(fragment instanceof WebViewFragment){
                if(!((WebViewFragment)fragment).onBackPressed()){
                    super.onBackPressed();
                }
            }
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        // Results of activities started on behalf of the web view land on the activity, so they
        // are handed on to the fragment.
        if (fragment != null && fragment instanceof WebViewFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded like activity results: the fragment and its chrome client asked for them.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        // ActivityCompat.requestPermissions is called with the activity, so the answer arrives
        // here first; the instanceof test also skips a missing fragment.
        if (fragment instanceof WebViewFragment) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
