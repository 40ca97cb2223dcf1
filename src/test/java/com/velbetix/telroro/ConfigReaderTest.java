/*
 * Checks ConfigReader's decoding through its static config. Each test decodes a JSON string
 * straight into ConfigReader.config, then reads the menus with a null Context. The strings use
 * single quotes and unquoted keys, which decodeJSON accepts. The tests cover item numbering, which
 * values turn a flag on, the defaults, and what malformed input does to the menus.
 */
package com.velbetix.telroro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velbetix.telroro.ConfigReader.Config;
import com.velbetix.telroro.ConfigReader.MenuItem;

import org.junit.Test;

import java.util.List;

/** J2: the rules ConfigReader's comments give. A set static config needs no Context. */
public class ConfigReaderTest {

    static void use(String json) {
        // Cleared first, so a decodeJSON that throws leaves null instead of the previous test's
        // config.
        ConfigReader.config = null;
        ConfigReader.config = ConfigReader.decodeJSON(json);
    }

    @Test
    public void idsRunDepthFirstFromOnePerMenu() {
        // Numbering runs depth first: A is 1, H is 2 (type 1 without children, a subheader), B is
        // 3 (type 1 with children, a parent), its child C is 4, and D is 5. endNavigation starts
        // again with E at 1. Titles list only the top level, and id 6 matches nothing.
        use("{startNavigation:{items:[{name:'A'},{name:'H',type:1},{name:'B',type:1,children:[{name:'C'}]},{name:'D'}]},"
                + "endNavigation:{items:[{name:'E'}]}}");
        List<MenuItem> items = ConfigReader.getMenu(null, Config.START_NAV).menuItems;
        assertEquals(1, items.get(0).id);
        assertEquals(2, items.get(1).id);
        assertEquals(MenuItem.MENU_TYPE_SUBHEADER, items.get(1).menuType);
        assertEquals(3, items.get(2).id);
        assertEquals(MenuItem.MENU_TYPE_PARENT, items.get(2).menuType);
        assertEquals(4, items.get(2).menuItems.get(0).id);
        assertEquals(5, items.get(3).id);
        assertEquals(1, ConfigReader.getMenu(null, Config.END_NAV).menuItems.get(0).id);
        assertArrayEquals(new String[]{"A", "H", "B", "D"}, ConfigReader.getMenuTitles(null, Config.START_NAV));
        assertEquals("C", ConfigReader.getPageById(null, Config.START_NAV, 4).menuTitle);
        assertNull(ConfigReader.getPageById(null, Config.START_NAV, 6));
    }

    @Test
    public void onlyOneTurnsAFlagOnAndDefaultsApply() {
        // hideToolbar 2 and disablerefresh 2 stay false, disablejavascript 0 is false, and only
        // enablezoom 1 is on. Page data without a type is HTML. A menu without forceNewActivity or
        // defaultPage gets false and 0, and a menu that is left out does not exist.
        use("{hideToolbar:2,bottomTab:{items:[{name:'A',page:{data:'x',disablerefresh:2,enablezoom:1,disablejavascript:0}}]},"
                + "topTab:{forceNewActivity:1,defaultPage:1,items:[]}}");
        ConfigReader.Menu bottom = ConfigReader.getMenu(null, Config.BOTTOM_TAB);
        MenuItem page = bottom.menuItems.get(0);
        assertFalse(page.disableRefresh);
        assertTrue(page.enableZoom);
        assertFalse(page.disableJavaScript);
        assertEquals(MenuItem.DATA_TYPE_HTML, page.dataType);
        assertFalse(bottom.forceNewActivity);
        assertEquals(0, bottom.defaultPage);
        assertTrue(ConfigReader.getMenu(null, Config.TOP_TAB).forceNewActivity);
        assertEquals(1, ConfigReader.getMenu(null, Config.TOP_TAB).defaultPage);
        assertFalse(ConfigReader.config.hideToolbar);
        assertFalse(ConfigReader.hasMenu(null, Config.START_NAV));
    }

    @Test
    public void aMalformedEntryShortensTheListAndInvalidJsonLeavesEveryMenuOut() {
        // Only A remains: the string entry and C after it are both dropped.
        use("{startNavigation:{items:[{name:'A'},'not an item',{name:'C'}]}}");
        assertEquals(1, ConfigReader.getMenu(null, Config.START_NAV).menuItems.size());

        // Truncated JSON leaves hasMenu false for every index from 0 to 3.
        use("{startNavigation:");
        for (int menu = 0; menu < 4; menu++) {
            assertFalse(ConfigReader.hasMenu(null, menu));
        }
    }
}
