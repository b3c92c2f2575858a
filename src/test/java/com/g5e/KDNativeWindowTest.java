/*
 * Robolectric tests for the engine's native window on a KDNativeActivity with handle 5. They cover
 * realizing at display size with focus, scaling touch coordinates, and turning keys into key and
 * character events. They also cover keyboard visibility following the input method's result and
 * refusing touches once destroyed. Engine calls show up as "xpromo" log lines.
 */
package com.g5e;

import static com.g5e.dreamcatchrs.android.LauncherTest.launch;
import static com.g5e.dreamcatchrs.android.LauncherTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The engine's part: it makes a KDNativeWindow with its handle on a KDNativeActivity
@RunWith(RobolectricTestRunner.class)
public class KDNativeWindowTest {
    private KDNativeWindow window;

    @Before
    public void setUp() {
        // launch() runs first so the launcher has loaded the native libraries before a window is
        // made.
        launch();
        KDNativeActivity activity = Robolectric.setupActivity(KDNativeActivity.class);
        window = new KDNativeWindow(activity, 5);
        window.realize();
        // Idles the main looper so that work queued during realize has run before layout and focus
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one ACTION_MOVE with a pointer per x,y pair and ids counting from 0; an odd last
     * value is dropped by the halving.
     */
    private static MotionEvent move(float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void realizesAndHandsTouchesAndKeysToTheEngine() {
        ViewGroup.LayoutParams params = window.getLayoutParams();
        assertEquals(470, params.width);
        assertEquals(320, params.height);
        assertSame(window, window.getRootView().findFocus());
        assertEquals(470, window.getWidth());

        // 940x640 is twice the 470x320 view, so the engine gets doubled coordinates: (100, 50) as
        // 200.0 100.0 and (10, 20) as 20.0 40.0. The 2 after each pointer index is ACTION_MOVE's
        // value.
        window.setSize(940, 640);
        assertTrue(window.onTouchEvent(move(100, 50, 10, 20)));
        assertTrue(logs("xpromo").containsAll(Arrays.asList(
                "kdHandlePointerEventNative 5 0 2 200.0 100.0", "kdHandlePointerEventNative 5 1 2 20.0 40.0")));

        // Enter (keycode 66) gives key-down 0, the character 0x0A and key-up 1; Delete and A give
        // the characters 0x08 and 0x61.
        assertTrue(window.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertTrue(window.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        window.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        window.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(logs("xpromo").containsAll(Arrays.asList(
                "kdHandleKeyEventNative 5 0 66", "kdHandleCharEventNative 5 0x0A", "kdHandleKeyEventNative 5 1 66",
                "kdHandleCharEventNative 5 0x08", "kdHandleCharEventNative 5 0x61")));
    }

    @Test
    public void keyboardStateFollowsTheInputMethodsResult() {
        // The test sends the input method's result codes to the window's receiver itself. The
        // shown state changes only after the main looper runs.
        window.showKeyboard(true);
        InputMethodManager manager = (InputMethodManager) window.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(manager).isSoftInputVisible());
        window.m_KeyboardResultReceiver.send(InputMethodManager.RESULT_SHOWN, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(window.isKeyboardShown());
        window.m_KeyboardResultReceiver.send(InputMethodManager.RESULT_UNCHANGED_HIDDEN, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(window.isKeyboardShown());
    }

    @Test
    public void destroyedWindowNoLongerTakesTouches() {
        // After destroy the touch is refused, and the log shows it still reached the engine, with
        // handle 0.
        window.destroy();
        assertFalse(window.onTouchEvent(move(1, 1)));
        assertTrue(logs("xpromo").contains("kdHandlePointerEventNative 0 0 2 1.0 1.0"));
    }
}
