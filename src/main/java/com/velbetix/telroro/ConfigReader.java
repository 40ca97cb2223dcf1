/*
 * Turns the bundled config.json asset into an in-memory tree of menus and pages and keeps it in a
 * static field for the whole process. loadJSONFromAsset reads the asset, decodeJSON splits it into
 * up to four menus, decodeMenuJSON reads each menu's settings, and decodePagesJSON reads the items
 * and recurses into children. Every getter calls getConfig first, which loads on the first call,
 * so callers only need a Context. Page ids come from a shared static counter that decodeMenuJSON
 * resets, so an id is unique only within one menu, and getPageById searches one menu's tree by it.
 */
package com.velbetix.telroro;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the config.json file
 */

public class ConfigReader {

    /**
     * Process-wide cache, null until loadJSONFromAsset succeeds; getConfig reads and fills it.
     */
    public static Config config;

    /**
     * Settings and top-level items of one menu. The constructor defaults forceNewActivity to true,
     * but decodeMenuJSON always overwrites it and uses false when the key is missing.
     */
    public static class Menu {
        boolean forceNewActivity;
        int defaultPage;
        ArrayList<MenuItem> menuItems;
        public Menu() {
            forceNewActivity = true; //by default display pages in full screen
            defaultPage = 0; //by default the first page is active
        }
    }

    /**
     * Running page id, reset to 1 at the start of each menu and incremented once per item at every
     * nesting depth, so ids in one menu start at 1 and never repeat.
     */
    private static int idCount;//store the page counter

    /**
     * One entry of a menu, read by decodePagesJSON. menuType holds the raw "type" number from the
     * JSON, or MENU_TYPE_PARENT when the entry has children.
     */
    public static class MenuItem {
        final static int MENU_TYPE_NORMAL = 0;
        final static int MENU_TYPE_SUBHEADER = 1;
        final static int MENU_TYPE_PARENT = 2;

        final static int PAGE_TYPE_NORMAL = 0;

        final static int DATA_TYPE_HTML = 0;
        final static int DATA_TYPE_URL = 1;

        /**
         * Taken from idCount; getPageById and the drawer click handler look pages up by this
         * value.
         */
        int id;
        int menuType = MENU_TYPE_NORMAL;
        String menuTitle = "";
        String icon = null;

        //Page specific
        String pageTitle = "";
        int pageType = PAGE_TYPE_NORMAL;

        //Data
        int dataType = DATA_TYPE_HTML;
        String data = "";

        //WebView
        boolean disableRefresh;
        boolean enableZoom;
        boolean disableJavaScript;

        //Submenu items
        ArrayList<MenuItem> menuItems;
    }

    /**
     * The menus array is indexed by the four navigation constants below; a null slot means the
     * JSON had no such section, which hasMenu reports.
     */
    public static class Config {
        public final static int START_NAV = 0;
        public final static int END_NAV = 1;
        public final static int TOP_TAB = 2;
        public final static int BOTTOM_TAB = 3;

        Menu[] menus;
        boolean hideToolbar;//Hide the toolbar?

        public Config(){
            menus = new Menu[4];
            hideToolbar = false;//don't hide toolbar by default
        }
    }

    /**
     * Builds the items in JSON order, depth first. A parent takes its id before its children are
     * decoded, so for [A, B{children:[C, D]}, E] the ids are A=1, B=2, C=3, D=4, E=5.
     */
    public static ArrayList<MenuItem> decodePagesJSON(JSONArray pages){
        ArrayList<MenuItem> pageList = new ArrayList<>();
        try {
            //loop through the pages and store them in an ArrayList
            for (int i = 0; i < pages.length(); i++) {
                JSONObject jsonObject = pages.getJSONObject(i);
                MenuItem page = new MenuItem();

                page.id = idCount++;
                page.menuType = MenuItem.MENU_TYPE_NORMAL;

                if (jsonObject.has("icon")){
                    page.icon = jsonObject.getString("icon");
                }
                if (jsonObject.has("name")) {
                    page.menuTitle = jsonObject.getString("name");
                }
                if (jsonObject.has("type")) {
                    // Any number is accepted here; the drawer treats anything other than normal or
                    // parent as a section header.
                    page.menuType = jsonObject.getInt("type");
                } else {
                    page.menuType = MenuItem.MENU_TYPE_NORMAL;
                }

                if (jsonObject.has("page")) {
                    JSONObject pageObject = jsonObject.getJSONObject("page");
                    if (pageObject.has("title")) {
                        page.pageTitle = pageObject.getString("title");
                    }
                    if (pageObject.has("datatype")) {
                        page.dataType = pageObject.getInt("datatype");
                    } else {
                        //Default to 'html'
                        page.dataType = MenuItem.DATA_TYPE_HTML;
                    }
                    if (pageObject.has("data")) {
                        page.data = pageObject.getString("data");
                    }
                    if (pageObject.has("disablerefresh")) {
                        // Flags are true only when the value is exactly 1, so 0 or 2 both give
                        // false; a non-numeric value throws JSONException.
                        page.disableRefresh = 1 == pageObject.getInt("disablerefresh");
                    } else {
                        page.disableRefresh = false;
                    }
                    if (pageObject.has("enablezoom")) {
                        page.enableZoom = 1 == pageObject.getInt("enablezoom");
                    } else {
                        page.enableZoom = false;
                    }
                    if (pageObject.has("disablejavascript")) {
                        page.disableJavaScript = 1 == pageObject.getInt("disablejavascript");
                    } else {
                        page.disableJavaScript = false;
                    }
                }

                //Sub menu items
                if (jsonObject.has("children")) {
                    // Having children makes the entry a parent whatever "type" said.
                    page.menuType = MenuItem.MENU_TYPE_PARENT;
                    page.menuItems = decodePagesJSON(jsonObject.getJSONArray("children"));
                }
                pageList.add(page);
            }
        } catch (JSONException e) {
            // The catch sits outside the loop, so a bad entry stops decoding there and only the
            // entries read before it are returned.
            e.printStackTrace();
        }
        return pageList;
    }

    /**
     * "items" is required: without it getJSONArray throws, and the menu comes back with its
     * defaults but with menuItems still null.
     */
    public static Menu decodeMenuJSON(JSONObject data){
        Menu menu = new Menu();
        try {
            if (data.has("defaultPage")) {
                menu.defaultPage = data.getInt("defaultPage");
            } else {
                //The first page by default
                menu.defaultPage = 0;
            }
            if (data.has("forceNewActivity")) {
                menu.forceNewActivity = 1 == data.getInt("forceNewActivity");
            } else {
                //Don't force new activity if not specified
                menu.forceNewActivity = false;
            }
            JSONArray pages = data.getJSONArray("items");
            // Reset before decoding so each menu's page ids start again at 1.
            idCount = 1;

            //Read the JSON pages into Java ArrayLists
            menu.menuItems = decodePagesJSON(pages);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return menu;
    }
    /**
     * Each of the four sections is optional. If the string is not valid JSON, a Config with all
     * four menus null and the toolbar shown is returned.
     */
    public static Config decodeJSON(String json){
        Config config = new Config();
        try {
            JSONObject data = new JSONObject(json);
            if (data.has("startNavigation")) {
                JSONObject startnav = data.getJSONObject("startNavigation");
                config.menus[Config.START_NAV] = decodeMenuJSON(startnav);
            }
            if (data.has("endNavigation")) {
                JSONObject endnav = data.getJSONObject("endNavigation");
                config.menus[Config.END_NAV] = decodeMenuJSON(endnav);
            }
            if (data.has("topTab")) {
                JSONObject topTab = data.getJSONObject("topTab");
                config.menus[Config.TOP_TAB] = decodeMenuJSON(topTab);
            }
            if (data.has("bottomTab")) {
                JSONObject bottomTab = data.getJSONObject("bottomTab");
                config.menus[Config.BOTTOM_TAB] = decodeMenuJSON(bottomTab);
            }
            if (data.has("hideToolbar")) {
                // Hidden only for the value 1.
                config.hideToolbar = 1 == data.getInt("hideToolbar");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    //load the config.json file
    public static Config loadJSONFromAsset(Context context) {
        String json = null;
        try {
            // Reads the whole asset into one buffer sized by available(), then decodes it as
            // UTF-8.
            InputStream is = context.getAssets().open("config.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // On a read error the static config stays unset, so the next getConfig call tries
            // again.
            return null;
        }
        //Parse the JSON string into the Java classes
        config =  decodeJSON(json);
        return config;
    }

    /**
     * Loads the configuration on first use and returns the shared instance afterwards.
     */
    public static Config getConfig(Context context){
        if (config == null) {
             loadJSONFromAsset(context);
        }
        return config;
    }

    //retrieve the page titles
    public static String[] getMenuTitles(Context context, int id){
        getConfig(context);
        // The menu at id must exist; check it with hasMenu first.
        String[] titles = new String[config.menus[id].menuItems.size()];
        for (int i = 0; i < config.menus[id].menuItems.size(); i++) {
            titles[i] = config.menus[id].menuItems.get(i).menuTitle;
        }
        return titles;
    }
    public static Menu getMenu(Context context, int id){
        getConfig(context);
        return config.menus[id];
    }
    /**
     * True when the config defined this section; onCreate and buildDrawer use it to decide which
     * widgets to build.
     */
    public static boolean hasMenu(Context context, int id){
        getConfig(context);
        return null != config.menus[id];
    }

    /**
     * The menu at id must exist; returns null when no item in its tree carries pageId.
     */
    public static MenuItem getPageById(Context context, int id, int pageId){
        return getPageById(getMenu(context, id).menuItems, pageId);
    }

    /**
     * Checks each item before descending into it, so a parent whose own id matches is returned
     * rather than searched.
     */
    private static MenuItem getPageById(ArrayList<MenuItem> items, int id){
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                //found the item, lets return
                return items.get(i);
            } else {
                if (items.get(i).menuType == MenuItem.MENU_TYPE_PARENT){
                    //submenu. Search the item in the submenu
                    MenuItem item = getPageById(items.get(i).menuItems, id);
                    if (null != item) {
                        return item;
                    }
                }
            }
        }
        return null;
    }
}
