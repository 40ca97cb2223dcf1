/*
 * Drives MainActivity under Robolectric from JSON configs and checks what each part of the main
 * screen does once the activity joins them: menus, page switching, back, activity results, ads,
 * the rate prompt, keyboard padding and location permission. start puts the decoded config into
 * the static ConfigReader.config before the activity is built, because the activity reads its
 * menus during setup. settle runs the main looper's due work after each step that posts to it.
 * Private fields are read with ReflectionHelpers, so renaming them breaks these tests.
 */
package com.velbetix.telroro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.InterstitialAd;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.telroro.telroro.R;
import com.velbetix.helpers.AdvertHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The main screen's jobs, each through MainActivity as it joins the classes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Has no braces of its own so tests can join it with other menus. Links (type 1, no children)
     * is a subheader, More is a parent holding Two, and defaultPage 0 makes One the first page.
     */
    static final String DRAWER = "startNavigation:{defaultPage:0,items:[{name:'One',icon:'fa-home',page:{data:'<p>one</p>'}},"
            + "{name:'Links',type:1},{name:'More',children:[{name:'Two',page:{data:'<p>two</p>'}}]}]}";

    /** Starts MainActivity as the launcher does, from the given config (null: the shipped one). */
    static MainActivity start(String json) {
        // Reset before decoding, so with a null json the activity is left to load the shipped
        // config.
        ConfigReader.config = null;
        if (json != null) {
            ConfigReader.config = ConfigReader.decodeJSON(json);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    static void settle() {
        // idleFor runs tasks due within the next second, delayed ones included, so posted fragment
        // transactions and UI updates are done before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets the drawer's slide run to its end: nothing draws here to step it. */
    static void slide(Drawer drawer) {
        settle();
        // computeScroll moves DrawerLayout's drag step forward; settling before and after runs
        // whatever it posts.
        drawer.getDrawerLayout().computeScroll();
        settle();
    }

    static WebViewFragment container(MainActivity activity) {
        return (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    static Drawer drawer(MainActivity activity, int menu) {
        // The private drawer field is an array indexed by the ConfigReader.Config menu constants.
        return ((Drawer[]) ReflectionHelpers.getField(activity, "drawer"))[menu];
    }

    /** Clicks the drawer item titled name through the listener MainActivity gave the drawer. */
    static void click(Drawer drawer, String name) {
        for (IDrawerItem item : allItems(drawer.getDrawerItems())) {
            // String.valueOf turns the field's value, null included, into text for the comparison.
            if (name.equals(String.valueOf(ReflectionHelpers.<Object>getField(item, "name")))) {
                // No view or position is passed, so this works only because MainActivity's
                // listener goes by the item alone.
                drawer.getOnDrawerItemClickListener().onItemClick(null, 0, item);
                return;
            }
        }
        throw new AssertionError("no drawer item " + name);
    }

    static List<IDrawerItem> allItems(List<IDrawerItem> items) {
        // Top-level items come first, then each item's subitems flattened recursively, so Two
        // under More is found.
        List<IDrawerItem> all = new java.util.ArrayList<>(items);
        for (IDrawerItem item : items) {
            if (item.getSubItems() != null) {
                all.addAll(allItems(item.getSubItems()));
            }
        }
        return all;
    }

    static String startedPage(MainActivity activity) {
        // getNextStartedActivity consumes the intent, so each call sees only the starts made since
        // the last call; null means no page was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("data");
    }

    @Test
    public void startsFromTheShippedConfig() {
        MainActivity activity = start(null);
        // The shipped config has three bottom items and Home as its first page; the toolbar shows
        // and the start drawer has a toggle.
        assertEquals(3, ((BottomNavigationView) activity.findViewById(R.id.navigationView)).getMenu().size());
        assertNotNull(drawer(activity, ConfigReader.Config.START_NAV).getActionBarDrawerToggle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals("<h1>Home</h1>", container(activity).data);

        // hideToolbar 1 hides the toolbar and leaves the start drawer without a toggle.
        activity = start("{hideToolbar:1," + DRAWER + "}");
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertNull(drawer(activity, ConfigReader.Config.START_NAV).getActionBarDrawerToggle());
    }

    @Test
    public void topTabsShowTheirPages() {
        MainActivity activity = start("{topTab:{items:[{name:'A',page:{data:'<p>a</p>'}},{name:'B',page:{data:'<p>b</p>'}},"
                + "{name:'C',page:{data:'<p>c</p>'}}]}}");
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("C", tabs.getTabAt(2).getText());
        // Selecting tab 2 moves the pager to page 2, and only that page's fragment is
        // user-visible. With tabs, the single-page container holds no fragment.
        tabs.getTabAt(2).select();
        settle();
        assertEquals(2, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        List<String> shown = new java.util.ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                shown.add(((WebViewFragment) fragment).data);
            }
        }
        assertEquals(Arrays.asList("<p>c</p>"), shown);
        assertNull(container(activity));
    }

    @Test
    public void drawerItemsOpenTheirPages() {
        // forceNewActivity on the end drawer makes its pages open in WebViewActivity instead of in
        // the container.
        MainActivity activity = start("{" + DRAWER + ",endNavigation:{forceNewActivity:1,items:[{name:'Three',page:{data:'<p>3</p>'}}]}}");
        Drawer start = drawer(activity, ConfigReader.Config.START_NAV);
        assertEquals(3, start.getDrawerItems().size());
        assertNotNull(drawer(activity, ConfigReader.Config.END_NAV));

        start.openDrawer();
        // The slide is animated, so it has to be run to its end before isDrawerOpen turns true.
        slide(start);
        assertTrue(start.isDrawerOpen());
        // Picking a page item replaces the container's page and closes the drawer.
        click(start, "Two");
        slide(start);
        assertEquals("<p>two</p>", container(activity).data);
        assertFalse(start.isDrawerOpen());

        // Clicking a subheader or a parent neither changes the page nor starts a screen.
        click(start, "Links");
        click(start, "More");
        settle();
        assertEquals("<p>two</p>", container(activity).data);
        assertNull(startedPage(activity));

        click(drawer(activity, ConfigReader.Config.END_NAV), "Three");
        settle();
        assertEquals("<p>3</p>", startedPage(activity));
    }

    @Test
    public void drawerPagesOpenInTheirOwnScreenBesideTabMenus() {
        MainActivity activity = start("{" + DRAWER + ",bottomTab:{items:[{name:'B',page:{data:'<p>b</p>'}}]}}");
        // When a bottom menu is present, a start-drawer page opens in its own screen while the
        // container keeps the bottom page.
        click(drawer(activity, ConfigReader.Config.START_NAV), "One");
        settle();
        assertEquals("<p>one</p>", startedPage(activity));
        assertEquals("<p>b</p>", container(activity).data);
    }

    @Test
    public void bottomBarItemsOpenTheirPages() {
        MainActivity activity = start("{bottomTab:{items:[{name:'A',icon:'fa-home',page:{data:'<p>a</p>'}},"
                + "{name:'B',icon:'fa-no-such-icon',page:{data:'<p>b</p>'}}]}}");
        BottomNavigationView bar = activity.findViewById(R.id.navigationView);
        // fa-home resolves to an icon; an unknown name gives no icon instead of failing.
        assertNotNull(bar.getMenu().getItem(0).getIcon());
        assertNull(bar.getMenu().getItem(1).getIcon());
        // Item ids follow the item index, so id 1 is B.
        bar.setSelectedItemId(1);
        settle();
        assertEquals("<p>b</p>", container(activity).data);

        // forceNewActivity on the bottom menu starts WebViewActivity instead.
        activity = start("{bottomTab:{forceNewActivity:1,items:[{name:'A',page:{data:'<p>a</p>'}},{name:'B',page:{data:'<p>b</p>'}}]}}");
        ((BottomNavigationView) activity.findViewById(R.id.navigationView)).setSelectedItemId(1);
        assertEquals("<p>b</p>", startedPage(activity));
    }

    @Test
    public void theDefaultPageComesFromTheBottomMenuThenTheStartThenTheEndDrawer() {
        // The bottom menu comes first: its defaultPage 1 shows B even though the start drawer is
        // set too.
        MainActivity activity = start("{" + DRAWER + ",bottomTab:{defaultPage:1,items:[{name:'A',page:{data:'<p>a</p>'}},"
                + "{name:'B',page:{data:'<p>b</p>'}}]}}");
        assertEquals("<p>b</p>", container(activity).data);

        // Without a bottom menu, the start drawer wins over the end drawer, and the container is
        // shown instead of the pager.
        activity = start("{" + DRAWER + ",endNavigation:{items:[{name:'E',page:{data:'<p>e</p>'}}]}}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals("<p>one</p>", container(activity).data);

        // With only an end drawer, its defaultPage 1 gives F.
        activity = start("{endNavigation:{defaultPage:1,items:[{name:'E',page:{data:'<p>e</p>'}},{name:'F',page:{data:'<p>f</p>'}}]}}");
        assertEquals("<p>f</p>", container(activity).data);
    }

    @Test
    public void backStepsBackInTheShownPageBeforeLeaving() {
        MainActivity activity = start("{" + DRAWER + "}");
        WebViewFragment first = container(activity);
        click(drawer(activity, ConfigReader.Config.START_NAV), "Two");
        settle();
        WebViewFragment second = container(activity);
        // Replacing the page removes the old fragment instead of stacking it.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertFalse(first.isAdded());

        // With history, back goes back in the web view and the activity stays open; without
        // history, back finishes the activity.
        shadowOf(second.mainWebview).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(second.mainWebview).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(second.mainWebview).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Counts the activity results it is given. */
    public static class CountingPage extends WebViewFragment {
        int results;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            results++;
        }
    }

    @Test
    public void anActivityResultReachesTheShownPageOnce() {
        MainActivity activity = start("{" + DRAWER + "}");
        CountingPage page = new CountingPage();
        // Given the shown page's arguments, so it shows the same content.
        page.setArguments(container(activity).getArguments());
        activity.replaceFragment(page);
        settle();
        // A count of 1 shows the result is passed to the page once, not twice.
        activity.onActivityResult(1, android.app.Activity.RESULT_OK, null);
        assertEquals(1, page.results);
    }

    @Test
    public void everyThirdDrawerClickShowsAnInterstitialThenThePage() {
        MainActivity activity = start("{" + DRAWER + "}");
        InterstitialAd interstitial = ReflectionHelpers.getField(activity.advertHelper, "interstitial");
        Drawer start = drawer(activity, ConfigReader.Config.START_NAV);
        // The first two clicks show their pages at once, with the interstitial loaded.
        for (String name : new String[]{"Two", "One"}) {
            click(start, name);
            assertTrue(interstitial.isLoaded());
            settle();
            assertTrue(container(activity).data.contains(name.toLowerCase()));
        }
        // The third click shows the interstitial, so it is no longer loaded; the page follows, and
        // a new interstitial is loaded.
        click(start, "Two");
        assertFalse(interstitial.isLoaded());
        settle();
        assertEquals("<p>two</p>", container(activity).data);
        assertTrue(interstitial.isLoaded());

        final Object[] finished = new Object[1];
        // With frequency 1 and empty ad unit ids, the listener still runs with the given tag
        // before loadInterstitialFreq returns.
        new AdvertHelper(activity, "", "").loadInterstitialFreq(1, new AdvertHelper.InterstitialFinishedListener() {
            @Override
            public void onFinished(boolean adShown, Object tag) {
                finished[0] = tag;
            }
        }, "tag");
        assertEquals("tag", finished[0]);
    }

    @Test
    public void bannersLoadAndShowOnce() {
        MainActivity activity = start("{" + DRAWER + "}");
        // The banner MainActivity shows sits in backgroundLayout and is visible.
        assertSame(activity.backgroundLayout, activity.ad.getParent());
        assertEquals(View.VISIBLE, activity.ad.getVisibility());

        LinearLayout layout = new LinearLayout(activity);
        AdvertHelper helper = new AdvertHelper(activity, "", "banner-unit");
        // The banner is added only after posted work runs, and a second loadAd does not add it
        // again.
        helper.showBanner(false, layout, null, null);
        assertEquals(0, layout.getChildCount());
        settle();
        assertEquals(1, layout.getChildCount());
        com.google.android.gms.ads.AdView banner = ReflectionHelpers.getField(helper, "adView");
        banner.loadAd(null);
        settle();
        assertEquals(1, layout.getChildCount());
    }

    @Test
    public void theRatePromptShowsFromTheThirdStartUntilAnswered() {
        String json = "{" + DRAWER + "}";
        // Starts are counted in storage that lasts across starts within one test: the prompt is
        // collapsed at the first start and expanded at the third.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet(start(json)).getState());
        start(json);
        MainActivity third = start(json);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(third).getState());
        LinearLayout rateView = third.findViewById(R.id.rateview);
        // Child 2 of rateview answers the prompt, and later starts keep it collapsed.
        rateView.getChildAt(2).performClick();
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet(third).getState());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet(start(json)).getState());
    }

    static BottomSheetBehavior<View> sheet(MainActivity activity) {
        return BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
    }

    @Test
    public void theBottomSheetStaysAboveTheKeyboard() {
        MainActivity activity = start("{" + DRAWER + "}");
        View decor = activity.getWindow().getDecorView();
        View sheet = activity.findViewById(R.id.bottom_sheet);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = decor.getHeight();
        // A display 600 pixels shorter than the window reads as a keyboard covering 600, so the
        // sheet is padded by 600; at full height the padding goes back to 0.
        display.setHeight(height - 600);
        // The padding is worked out on global layout, so the event is dispatched by hand after
        // each change.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(600, sheet.getPaddingBottom());
        display.setHeight(height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, sheet.getPaddingBottom());
    }

    @Test
    public void aPageAsksForLocationThroughTheAppsPermission() {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        final List<String> answers = new java.util.ArrayList<>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " " + allow + " " + retain);
            }
        };
        MainActivity activity = start("{" + DRAWER + "}");
        // The web view's chrome client is what a page's location request reaches.
        WebChromeClient chrome = shadowOf(container(activity).mainWebview).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("https://a", callback);
        // The first prompt asks Android for fine location and answers the page only once the user
        // has answered.
        assertArrayEquals(location, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(answers.isEmpty());
        // When granted, the origin is allowed and retained; when denied, it is refused and not
        // retained.
        WebViewActivityTest.answer(activity, PackageManager.PERMISSION_GRANTED);
        chrome.onGeolocationPermissionsShowPrompt("https://b", callback);
        WebViewActivityTest.answer(activity, PackageManager.PERMISSION_DENIED);

        // When Android asks for a rationale, a dialog comes first, and its negative button refuses
        // the origin.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], true);
        chrome.onGeolocationPermissionsShowPrompt("https://c", callback);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();

        // Once the permission is granted, a prompt is answered at once, with no request.
        shadowOf(activity.getApplication()).grantPermissions(location);
        chrome.onGeolocationPermissionsShowPrompt("https://d", callback);
        assertEquals(Arrays.asList("https://a true true", "https://b false false", "https://c false false", "https://d true true"), answers);
    }
}
