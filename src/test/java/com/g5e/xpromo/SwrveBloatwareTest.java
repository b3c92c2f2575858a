/*
 * Robolectric tests for the listener that forwards the game's events to Swrve, checked through the
 * lines logged under the "Swrve" tag in order. Reports of the expected shapes become specific
 * calls and others become generic events. The calls tried before onInitialize or after onShutdown
 * do not reach it.
 */
package com.g5e.xpromo;

import static com.g5e.dreamcatchrs.android.LauncherTest.launch;
import static com.g5e.dreamcatchrs.android.LauncherTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// libxpromo's part: it creates the listener with the app id and key and drives it
@RunWith(RobolectricTestRunner.class)
public class SwrveBloatwareTest {
    private Activity activity;
    private SwrveBloatware swrve;

    @Before
    public void setUp() {
        activity = launch();
        swrve = new SwrveBloatware(12, "key");
    }

    @Test
    public void reportsTheGamesEventsToSwrve() {
        swrve.onInitialize(activity);
        swrve.onSuspend();
        swrve.onResume();
        swrve.onReport(3, "inapp_purchase", new String[] { "product", "gems", "price", "0.99" });
        swrve.onReport(0, "inc_level", new String[] { "level", "5" });
        swrve.onReport(0, "item_buy", new String[] { "item", "sword", "count", "2", "currency", "gold", "cost", "100" });
        // The pairs a=0, spent=5, won=10, found=0 and bonus=1 are expected to come out as
        // "currencyGiven gold 6".
        swrve.onReport(0, "resource_change", new String[] { "currency", "gold", "a", "0", "spent", "5", "won", "10", "found", "0", "bonus", "1" });
        swrve.onReport(0, "level_start", new String[] { "name", "forest", "mode", "hard" });
        swrve.onReport(0, "tutorial", new String[0]);
        swrve.onShowOffer("offer7");
        swrve.onShutdown();

        // getKDStoreTitle is read during these calls and shows in the "xpromo" log, not the Swrve
        // one.
        assertTrue(logs("xpromo").contains("getKDStoreTitle"));
        assertEquals(Arrays.asList("setCustomButtonListener", "initOrBind 12 key", "onPause", "onResume", "iap 1 gems 0.99 USD",
                "userUpdate {level=5}", "purchase sword gold 100 2", "currencyGiven gold 6",
                "event level_start {mode=hard, name=forest}", "event tutorial", "event offer7", "onDestroy"), logs("Swrve"));
    }

    @Test
    public void shortItemAndResourceEventsGoAsGenericEvents() {
        swrve.onInitialize(activity);
        // With one pair instead of four, and five pairs instead of six, both reports fall back to
        // generic events carrying all their pairs.
        swrve.onReport(0, "item_buy", new String[] { "item", "sword" });
        swrve.onReport(0, "resource_change", new String[] { "currency", "gold", "a", "1", "b", "2", "c", "3", "d", "4" });
        assertTrue(logs("Swrve").containsAll(Arrays.asList("event item_buy {item=sword}",
                "event resource_change {a=1, b=2, c=3, currency=gold, d=4}")));
    }

    @Test
    public void nothingIsReportedOutsideInitializeAndShutdown() {
        // Before onInitialize the report, offer and lookup do nothing, and the lookup returns
        // null.
        swrve.onReport(0, "tutorial", new String[0]);
        swrve.onShowOffer("offer7");
        assertNull(swrve.getResourceAttribute("resource", "attribute"));
        swrve.onInitialize(activity);
        swrve.onShutdown();
        // After onShutdown the same holds, so the Swrve log ends with onDestroy.
        swrve.onReport(0, "tutorial", new String[0]);
        swrve.onSuspend();
        assertNull(swrve.getResourceAttribute("resource", "attribute"));
        assertEquals(Arrays.asList("setCustomButtonListener", "initOrBind 12 key", "onDestroy"), logs("Swrve"));
    }
}
