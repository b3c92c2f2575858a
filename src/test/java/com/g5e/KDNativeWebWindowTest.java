/*
 * Robolectric tests for the engine's web view window on the launched activity. They cover placing
 * it over the content with a close button, loading HTML, running scripts on old and new API
 * levels, the back key, routing link URLs, and holding back the first draw of the xpromo main
 * page. Engine calls are checked through the lines logged under the "xpromo" tag.
 */
package com.g5e;

import static com.g5e.dreamcatchrs.android.LauncherTest.launch;
import static com.g5e.dreamcatchrs.android.LauncherTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.g5e.dreamcatchrs.android.DreamCatchers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

// The engine's part: it makes a KDNativeWebWindow with its handle over the launched activity
@RunWith(RobolectricTestRunner.class)
public class KDNativeWebWindowTest {
    private DreamCatchers activity;

    @Before
    public void setUp() {
        activity = launch();
    }

    // The back key as the view hands it on: taken on its way down, sent on its way up
    private static boolean back(KDNativeWebWindow window) {
        // The && means onKeyUp is only tried if onKeyDown took the key.
        return window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                && window.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void showsPageWithCloseButtonRunsScriptsAndCloses() throws InterruptedException {
        KDNativeWebWindow window = new KDNativeWebWindow(activity, 9, 10, "ui:done");
        window.realize();
        ViewGroup background = (ViewGroup) window.getParent();
        // realize wraps the window in a background group, which becomes the second child of the
        // activity's content view.
        assertSame(background, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1));
        // The expected margins scale the 470x320 display by 10/200 with integer division:
        // 470*10/200 = 23 left and 320*10/200 = 16 bottom.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) window.getLayoutParams();
        assertEquals(470 * 10 / 200, params.leftMargin);
        assertEquals(320 * 10 / 200, params.bottomMargin);
        // The background's second child is the close button. The >>> 24 shifts the centre pixel's
        // alpha down unsigned, so an opaque pixel compares as 0xff and not as a negative int.
        Bitmap close = ((BitmapDrawable) ((ImageButton) background.getChildAt(1)).getDrawable()).getBitmap();
        assertEquals(32, close.getWidth());
        assertEquals(0xff, close.getPixel(16, 16) >>> 24);
        assertTrue(close.getPixel(16, 16) != 0xbf000000);

        ShadowWebView web = shadowOf(window);
        window.loadHtml("<p>Hello</p>");
        assertEquals(Uri.encode("<p>Hello</p>"), web.getLastLoadData().data);
        window.runScript("1+1", 42);
        assertEquals("1+1", web.getLastEvaluatedJavascript());
        // Robolectric runs no JavaScript, so the test fires the result callback by hand. The
        // window reports the result with the request id 42 it was given.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertTrue(logs("xpromo").contains("onScriptResult 42 2"));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18); // before evaluateJavascript
        // At SDK 18 the script goes out as a loaded URL. The backslash is doubled and the newline
        // becomes \n inside the quoted eval, so //c stays part of the string.
        window.runScript("a\\b\n//c", 42);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        assertTrue(web.getLastLoadedUrl().contains("onScriptResult(42, eval('a\\\\b\\n//c'));}"));

        // With the close URL "ui:done" set, the back key sends that URL to the engine under handle
        // 9.
        assertTrue(back(window));
        assertTrue(logs("xpromo").contains("handleUrlLoad 9 ui:done"));

        // Destroy detaches the background at once, while the WebView's own destroy is checked only
        // after the main looper has run its queued work.
        window.destroy();
        assertNull(background.getParent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.wasDestroyCalled());
    }

    @Test
    public void realizesOnceAndBackSendsUiCloseWithoutCloseUrl() {
        KDNativeWebWindow window = new KDNativeWebWindow(activity, 9, 0, "");
        window.realize();
        try {
            window.realize();
            fail();
        } catch (Error expected) {
        }
        // With no close URL given, back sends "ui:close" to the engine.
        window.loadHtml("<a href='ui:close'>Close</a>");
        assertTrue(back(window));
        assertTrue(logs("xpromo").contains("handleUrlLoad 9 ui:close"));
    }

    @Test
    public void vndUrlsStartActivitiesAndOthersGoToTheEngine() {
        KDNativeWebWindow window = new KDNativeWebWindow(activity, 9);
        WebViewClient client = shadowOf(window).getWebViewClient();
        // checkActivities(true) makes startActivity throw when nothing resolves the intent. The
        // browser entry registered for the mobile URL is what lets the vnd.youtube start succeed.
        shadowOf(activity.getApplication()).checkActivities(true);
        Uri mobile = Uri.parse("http://m.youtube.com/watch?v=abc");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, mobile), browser);

        // vnd.youtube:abc is handled by starting a view of the mobile YouTube watch URL with
        // v=abc. Returning true keeps the WebView from loading it.
        assertTrue(client.shouldOverrideUrlLoading(window, "vnd.youtube:abc"));
        assertEquals(mobile, shadowOf(activity).getNextStartedActivity().getData());

        // The unknown vnd scheme and the http URL return false and ui:more returns true, yet all
        // three are handed to the engine under handle 9.
        assertFalse(client.shouldOverrideUrlLoading(window, "vnd.nothing:abc"));
        assertTrue(client.shouldOverrideUrlLoading(window, "ui:more"));
        assertFalse(client.shouldOverrideUrlLoading(window, "http://example.com/"));
        assertTrue(logs("xpromo").containsAll(java.util.Arrays.asList("handleUrlLoad 9 vnd.nothing:abc",
                "handleUrlLoad 9 ui:more", "handleUrlLoad 9 http://example.com/")));
    }

    @Test
    public void xpromoMainPageHoldsTheFirstDrawBack() {
        KDNativeWebWindow window = new KDNativeWebWindow(activity, 9);
        // With the xpromo main page loaded, a draw leaves the window unrealized; after the other
        // page, the first draw realizes it.
        window.loadUrl("file:///android_asset/xpromo/main.html");
        window.onDraw(new Canvas());
        assertFalse(window.m_IsRealized);

        window.loadUrl("file:///android_asset/other.html");
        window.onDraw(new Canvas());
        assertTrue(window.m_IsRealized);
    }
}
