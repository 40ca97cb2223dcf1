/*
 * Builds the app's main screen from the parsed configuration: an optional top tab bar backed by a
 * pager, up to two side drawers, an optional bottom navigation bar, and a single fragment
 * container that is used when there is no tab bar. Every navigation path ends either in
 * setPageFragment, which puts a WebViewFragment into the container, or in openWebview, which
 * starts WebViewActivity; both pass the same seven page fields under the same keys. Drawer clicks
 * go first through the interstitial advert helper, which calls back with the menu id and page id.
 * Back presses, activity results and permission results are passed to WebViewFragment instances
 * before the default handling runs.
 */
package com.velbetix.telroro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.telroro.telroro.R;
import com.velbetix.helpers.AdvertHelper;
import com.velbetix.helpers.KeyboardUtil;
import com.velbetix.helpers.NDViewPager;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.BaseDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.neurondigital.ratebolt.RateView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Set at the start of onCreate; used as the Context for every ConfigReader call, including
     * those in the listeners and in the pager adapter.
     */
    Context context;
    private PagerAdapter mPagerAdapter;
    private NDViewPager mPager;
    private Toolbar toolbar;
    /**
     * Indexed by ConfigReader.Config.START_NAV (0) and END_NAV (1), which are the only menu ids
     * buildDrawer is called with.
     */
    private Drawer[] drawer = new Drawer[2];
    AdView ad;
    LinearLayout backgroundLayout;
    AdvertHelper advertHelper;

    /**
     * Order matters: the config is loaded first, the toolbar is set before the drawers attach to
     * it, and advertHelper is created before any drawer click can use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        //Load config file
        ConfigReader.getConfig(context);

        setContentView(R.layout.activity_main);
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        //Build toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //hide the toolbar if specified in ths config file
        if (ConfigReader.getConfig(context).hideToolbar){
            toolbar.setVisibility(View.GONE);
        }

        //Bottomsheet
        LinearLayout bottomsheet = findViewById(R.id.bottom_sheet);
        // Attaches bottom-sheet behaviour to the layout; the return value is not kept.
        BottomSheetBehavior.from(bottomsheet);
        //Keyboard Util to handle keyboard cover the bottomsheet
        KeyboardUtil keyboardUtil = new KeyboardUtil(this, bottomsheet);
        //Apprater
        RateView rateView = findViewById(R.id.rateview);
        // Gives the rating view the sheet it is shown in.
        rateView.setParentView(bottomsheet);

        //Main content
        FrameLayout fragmentContainer = findViewById(R.id.fragment);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        mPager = findViewById(R.id.pager);

        //tab menu
        if (ConfigReader.hasMenu(context, ConfigReader.Config.TOP_TAB)) {
            /**
             * Tabs
             */
            //Default settings
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // Tabs fill the width but scroll when there are too many to fit.
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

            // Switches the pager when the user taps a tab; unselect and reselect do nothing.
            tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mPager) {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    //Change page after the new tab is selected
                    mPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    //do nothing
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    //do nothing
                }
            });
            // Pages are built on demand from the TOP_TAB menu by ScreenSlidePagerAdapter.
            mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            //This is needed if the WebView is being used in the pager, otherwise scrolls of WebView don't work
            mPager.requestDisallowInterceptTouchEvent(true);

            // Takes the tab titles and count from the adapter and keeps tabs and pager in sync.
            tabLayout.setupWithViewPager(mPager);
        } else {
            //Hide the tablayout and pager
            tabLayout.setVisibility(View.GONE);
            mPager.setVisibility(View.GONE);
            //Show the fragment container
            fragmentContainer.setVisibility(View.VISIBLE);
        }

        // Each call returns without effect when its menu is absent, so zero, one or two drawers
        // may be built.
        buildDrawer(ConfigReader.Config.END_NAV, Gravity.END|Gravity.RIGHT);//End navigation drawer
        buildDrawer(ConfigReader.Config.START_NAV, Gravity.START|Gravity.LEFT);//Start navigation drawer

        BottomNavigationView menuView = findViewById(R.id.navigationView);
        // Menu item ids are list indexes (0, 1, 2, ...), which the selection listener uses to find
        // the page again.
        if (ConfigReader.hasMenu(context, ConfigReader.Config.BOTTOM_TAB)) {
            Menu menu = menuView.getMenu();
            ArrayList<ConfigReader.MenuItem> items = ConfigReader.getMenu(context, ConfigReader.Config.BOTTOM_TAB).menuItems;
            //Create the bottom menu
            for (int i = 0; i < items.size(); i++) {
                MenuItem item = menu.add(Menu.NONE, i, Menu.NONE, items.get(i).menuTitle);
                //use icon if available
                if (items.get(i).icon != null && items.get(i).icon.length() > 3) {
                    // Drops the first three characters and swaps hyphens for underscores, so
                    // "fa-home" becomes "faw_home"; names with no matching enum constant are
                    // logged and the item keeps no icon.
                    String iconid = "faw_"+items.get(i).icon.substring(3, items.get(i).icon.length()).replaceAll("-", "_");
                    try {
                        item.setIcon(new IconicsDrawable(this).icon(FontAwesome.Icon.valueOf(iconid)).color(ContextCompat.getColor(context, R.color.bottom_navigation_icon_color)).sizeDp(20));
                    } catch (IllegalArgumentException e) {
                        Log.v("icon", "icon not found: " + iconid);
                    }
                }
            }
            // Returns true so the tapped item shows as selected.
            menuView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    //open the content
                    ConfigReader.Menu menu = ConfigReader.getMenu(context, ConfigReader.Config.BOTTOM_TAB);

                    // getItemId() is the index given in menu.add above.
                    ConfigReader.MenuItem page = menu.menuItems.get(item.getItemId());
                    //if force new activity enabled then open in new activity
                    //open the same way if there is a tab menu, as it would be confusing if the same html was inside the pager and separate webview
                    if (menu.forceNewActivity || ConfigReader.hasMenu(context, ConfigReader.Config.TOP_TAB)) {
                        // A tab bar already shows pages in the pager, so bottom-bar pages then
                        // always open in their own activity.
                        openWebview(page);
                    } else {
                        //Set the page
                        setPageFragment(page);
                    }
                    return true;
                }
            });
        } else {
            //Hide bottom menu
            menuView.setVisibility(View.GONE);
        }

        //Check whether there is a page default start page
        //Not needed if there is a tabmenu, as it is used for that
        if (!ConfigReader.hasMenu(context, ConfigReader.Config.TOP_TAB)) {
            // With no tab bar, a start page goes into the fragment container. The bottom bar comes
            // first, then the start drawer, then the end drawer; one of these must exist.
            ConfigReader.Menu menu;
            if (ConfigReader.hasMenu(context, ConfigReader.Config.BOTTOM_TAB)) {
                //bottom navigation menu
                menu = ConfigReader.getMenu(context, ConfigReader.Config.BOTTOM_TAB);
            } else {
                if (ConfigReader.hasMenu(context, ConfigReader.Config.START_NAV)) {
                    //StartNav menu
                    menu = ConfigReader.getMenu(context, ConfigReader.Config.START_NAV);
                } else {
                    //End nav menu
                    menu = ConfigReader.getMenu(context, ConfigReader.Config.END_NAV);
                }
            }

            // Only top-level items count. With three items, defaultPage 0 loads the first, while 3
            // or more loads nothing and leaves the container empty.
            int defaultPage = menu.defaultPage;
            ArrayList<ConfigReader.MenuItem> items = menu.menuItems;
            //Check whether the config has a default page setting
            if (items.size() > defaultPage) {
                //If there is a default page load it
                setPageFragment(items.get(defaultPage));
            }
        }

        //Get the background and adview
        backgroundLayout = findViewById(R.id.background_layout);
        ad = findViewById(R.id.adView);

        //Initialise the advert class
        advertHelper = new AdvertHelper(this, getResources().getString(R.string.interstitial_ad), null);
        // Drawer clicks later call loadInterstitialFreq on this helper.
        advertHelper.initialiseInterstitialAd(null);

        // Create an ad request. Check your logcat output for the hashed device ID to
        // get test ads on a physical device. e.g.
        // "Use AdRequest.Builder.addTestDevice("ABCDE0123") to get test ads on this device."
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();

        //Check whether to execute banner code and load ad
        if (getResources().getString(R.string.banner_ad_unit_id_bottom).length()>1){
            //Start loading the ad in the background.
            ad.loadAd(adRequest);
        } else {
            // With no banner unit id configured, the banner is destroyed and removed from the
            // layout so it takes no space.
            if (ad != null) {
                ad.destroy();
            }
            if (backgroundLayout != null) {
                //remove (destroyed) adview from layout
                backgroundLayout.removeView(ad);
            }
        }
    }

    /**
     * Does nothing when the menu is missing. MENU_ID is also the index into drawer, so it must be
     * START_NAV or END_NAV.
     */
    public void buildDrawer(final int MENU_ID, int gravity){

        if (!ConfigReader.hasMenu(context, MENU_ID)) {
            //Don't display the drawer if there is no defined menu
            return;
        }

        // Each item is tagged with MENU_ID, and page items carry their page id as identifier; the
        // click listener reads both.
        DrawerBuilder drawerbuilder = new DrawerBuilder()
                .withActivity(this)
                .withDrawerGravity(gravity)
                .withRootView(R.id.drawer_container)
                .withDisplayBelowStatusBar(true)
                .withActionBarDrawerToggle(true)// Set the ActionBar toggle button
                .withDrawerLayout(R.layout.material_drawer_fits_not)
                .withActionBarDrawerToggleAnimated(true)
                .addDrawerItems(getDrawerItems(ConfigReader.getMenu(context, MENU_ID).menuItems, MENU_ID))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {

                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Only page items get a positive identifier (page ids start at 1); section
                        // headers and parent items are not given one.
                        if (drawerItem.getIdentifier()>0) {
                            // The tag and the identifier are handed to the helper as optionalData
                            // and come back in onFinished, which then opens the page.
                            advertHelper.loadInterstitialFreq(MainActivity.this.getResources().getInteger(R.integer.ad_shows_after_X_clicks), new AdvertHelper.InterstitialFinishedListener() {
                                @Override
                                public void onFinished(boolean closed, Object optionalData) {
                                    Object[] ids = (Object[]) optionalData;
                                    int menuId = (int)ids[0];
                                    int drawerId = (int)ids[1];
                                    // Checked again because the ids come back through the helper's
                                    // optional data.
                                    if (drawerId<=0){
                                        //this is not a clickable item
                                        return;
                                    }
                                    ConfigReader.Menu menu = ConfigReader.getMenu(context, menuId);
                                    ConfigReader.MenuItem page = ConfigReader.getPageById(context, menuId, drawerId);
                                    // The drawer loads into the fragment container only when the
                                    // menu does not force a new activity and there is neither a
                                    // tab bar nor a bottom bar; otherwise the page opens in
                                    // WebViewActivity.
                                    if (menu.forceNewActivity || ConfigReader.hasMenu(context, ConfigReader.Config.TOP_TAB) || ConfigReader.hasMenu(context, ConfigReader.Config.BOTTOM_TAB)) {
                                        //Open a new activity
                                        openWebview(page);
                                    } else {
                                        //Load in fragment
                                        setPageFragment(page);
                                    }
                                    // menuId is the drawer's MENU_ID, which also indexes the
                                    // drawer array.
                                    drawer[menuId].closeDrawer();
                                }
                            }, new Object[]{(int) drawerItem.getTag(), (int)drawerItem.getIdentifier()});
                        }
                        return true;
                    }
                });
        //hide the toolbar if specified in ths config file
        if (!ConfigReader.getConfig(context).hideToolbar){
            drawerbuilder.withToolbar(toolbar);
        }
        // Stored at MENU_ID so the click callback can close this drawer.
        drawer[MENU_ID] = drawerbuilder.build();
    }

    /**
     * Converts a menu tree into drawer items recursively. Parents become expandable,
     * non-selectable entries holding their children, other non-normal types become section
     * headers, and normal items become selectable entries whose identifier is the page id.
     */
    public IDrawerItem[] getDrawerItems(ArrayList<ConfigReader.MenuItem> menuitems, int MENU_ID){
        List<IDrawerItem> drawerItemList = new ArrayList<>();

        for (int j = 0; j < menuitems.size(); j++) {

            BaseDrawerItem item;

            //Subitems
            if (menuitems.get(j).menuType == ConfigReader.MenuItem.MENU_TYPE_PARENT) {
                // Parents get no identifier, so tapping one only expands or collapses it.
                item = new ExpandableDrawerItem().withName(menuitems.get(j).menuTitle).withSelectable(false)
                        .withSubItems(getDrawerItems(menuitems.get(j).menuItems, MENU_ID));
            } else if (menuitems.get(j).menuType != ConfigReader.MenuItem.MENU_TYPE_NORMAL) {
                //this is not an element but a separator
                drawerItemList.add(new SectionDrawerItem().withName(menuitems.get(j).menuTitle)
                        .withTag(MENU_ID));
                // Headers skip the icon and are added already tagged.
                continue;
            } else {
                item = new SecondaryDrawerItem().withIdentifier(menuitems.get(j).id)
                        .withName(menuitems.get(j).menuTitle);
            }

            //Icon
            if (menuitems.get(j).icon != null && menuitems.get(j).icon.length() > 3) {
                // Same name mapping as the bottom bar: "fa-home" gives "faw_home".
                String iconid = "faw_" + menuitems.get(j).icon.substring(3, menuitems.get(j).icon.length()).replaceAll("-", "_");
                try {
                    item.withIcon(FontAwesome.Icon.valueOf(iconid));
                } catch (IllegalArgumentException e) {
                    Log.v("icon", "icon not found: " + iconid);
                }
            }

            //Menu ID
            item.withTag(MENU_ID);
            // Every item is tagged with MENU_ID so the click handler knows which menu to search.
            drawerItemList.add(item);
        }
        return drawerItemList.toArray(new IDrawerItem[0]);
    }

    /**
     * Wraps the page fields in a WebViewFragment's arguments under the keys that openWebview also
     * uses, then shows it in the container.
     */
    public void setPageFragment(ConfigReader.MenuItem page) {
        Fragment html_frag = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("pageTitle", page.pageTitle);
        bundle.putInt("pageType", page.pageType);
        bundle.putString("data", page.data);
        bundle.putInt("dataType", page.dataType);
        bundle.putBoolean("disableRefresh", page.disableRefresh);
        bundle.putBoolean("enableZoom", page.enableZoom);
        bundle.putBoolean("disableJavaScript", page.disableJavaScript);
        html_frag.setArguments(bundle);
        this.replaceFragment(html_frag);
    }

    /**
     * The first page is added to the empty container and later pages replace it; none of these
     * transactions goes on the back stack.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentManager frag_manager = getSupportFragmentManager();
        FragmentTransaction frag_tx = frag_manager.beginTransaction();
        if(frag_manager.findFragmentById(R.id.fragment) == null){
            frag_tx.add(R.id.fragment, fragment);
        } else {
            frag_tx.replace(R.id.fragment, fragment);
        }
        frag_tx.commit();
        // Asks for the options menu to be rebuilt, since the new fragment may change it.
        invalidateOptionsMenu();
    }

    /**
     * Starts WebViewActivity with the same seven page values as setPageFragment, passed as extras.
     */
    public void openWebview(ConfigReader.MenuItem page) {

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("pageTitle", page.pageTitle);
        intent.putExtra("pageType", page.pageType);
        intent.putExtra("data", page.data);
        intent.putExtra("dataType", page.dataType);
        intent.putExtra("disableRefresh", page.disableRefresh);
        intent.putExtra("enableZoom", page.enableZoom);
        intent.putExtra("disableJavaScript", page.disableJavaScript);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Visible WebViewFragments get the first chance to use the press, for example to go back
        // in their own history.
        if (!handleBackPressed(getSupportFragmentManager())) {
            //Check here if there are open fragments, in case they are not checked by the fragment manager
            if (getSupportFragmentManager().getBackStackEntryCount() == 0){
                //only check the main content if there are no other fragments open
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
                // If no fragment used the press, the container's fragment is asked as well; only
                // after that does the default back behaviour run.
                if (fragment instanceof WebViewFragment) {
                    if (((WebViewFragment) fragment).onBackPressed()){
                        return;
                    }
                }
            }
            super.onBackPressed();
        }
    }

    /**
     * Returns true as soon as one visible WebViewFragment used the press; getFragments() may be
     * null, which counts as nothing handled.
     */
    public static boolean handleBackPressed(FragmentManager fragmentManager) {
        if (fragmentManager.getFragments() != null) {
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment != null && fragment.isVisible()) {
                    if (fragment instanceof WebViewFragment) {
                        if (((WebViewFragment) fragment).onBackPressed()){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Passes the result to every visible WebViewFragment, including pager pages and the
     * container's fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //pass the result to the fragments
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment: getSupportFragmentManager().getFragments()) {
                if (fragment != null && fragment.isVisible()) {
                    if (fragment instanceof WebViewFragment) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }

        //View fragment, unless the loop above already passed it the result
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null) {
            // A hidden container fragment is skipped by the loop above, so it gets the result here
            // and no fragment receives it twice.
            if (fragment instanceof WebViewFragment && !fragment.isVisible()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Unlike onActivityResult, hidden fragments, including a hidden container fragment, do not get
     * the permission result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //pass the result to the visible fragments, the page container's among them
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WebViewFragment && fragment.isVisible()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Creates the TOP_TAB pages on demand and rebuilds them after they are discarded, reading the
     * configuration anew on each call.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page is a new WebViewFragment with the same argument keys as setPageFragment, taken
         * from the TOP_TAB item at position.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment html_frag = new WebViewFragment();
            Bundle bundle = new Bundle();
            bundle.putString("pageTitle", ConfigReader.getMenu(MainActivity.this.context, ConfigReader.Config.TOP_TAB).menuItems.get(position).pageTitle);
            bundle.putInt("pageType", ConfigReader.getMenu(MainActivity.this.context, ConfigReader.Config.TOP_TAB).menuItems.get(position).pageType);
            bundle.putString("data", ConfigReader.getMenu(MainActivity.this.context, ConfigReader.Config.TOP_TAB).menuItems.get(position).data);
            bundle.putInt("dataType", ConfigReader.getMenu(MainActivity.this.context, ConfigReader.Config.TOP_TAB).menuItems.get(position).dataType);
            bundle.putBoolean("disableRefresh", ConfigReader.getMenu(MainActivity.this.context, ConfigReader.Config.TOP_TAB).menuItems.get(position).disableRefresh);
            bundle.putBoolean("enableZoom", ConfigReader.getMenu(MainActivity.this.context, ConfigReader.Config.TOP_TAB).menuItems.get(position).enableZoom);
            bundle.putBoolean("disableJavaScript", ConfigReader.getMenu(MainActivity.this.context, ConfigReader.Config.TOP_TAB).menuItems.get(position).disableJavaScript);
            html_frag.setArguments(bundle);
            return html_frag;
        }

        @Override
        public int getCount() {
            // The tab count is the number of top-level TOP_TAB items; their children are not shown
            // as tabs.
            return ConfigReader.getMenuTitles(MainActivity.this.context, ConfigReader.Config.TOP_TAB).length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ConfigReader.getMenuTitles(MainActivity.this.context, ConfigReader.Config.TOP_TAB)[position];
        }
    }

    /**
     * The helper is paused before the activity itself pauses.
     */
    @Override
    public void onPause() {
        if (advertHelper != null){
            advertHelper.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // The helper resumes only after the activity has resumed.
        super.onResume();
        if (advertHelper != null){
            advertHelper.onResume();
        }
    }

    /**
     * Releases the advert helper before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (advertHelper != null){
            advertHelper.onDestroy();
        }
        super.onDestroy();
    }
}
