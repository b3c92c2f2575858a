/*
 * Starts the launcher activity under Robolectric and gives the other tests two shared helpers:
 * launch for a resumed activity and logs for the lines logged under one tag. Its own test checks
 * that the window is fullscreen without a title. It also checks that BaseIntegration returns the
 * activity as both activity and context, and that the native context is started, given activity
 * results and stopped under one handle.
 */
package com.g5e.dreamcatchrs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.torletor.integrations.BaseIntegration;

// The start: the launcher activity under Robolectric, with the native engine's stand-ins
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    // The launcher, created and resumed as the system starts it; it loads the native libraries
    public static DreamCatchers launch() {
        return Robolectric.buildActivity(DreamCatchers.class).setup().get();
    }

    // The lines that the stand-ins wrote under a tag
    public static List<String> logs(String tag) {
        List<String> lines = new ArrayList<String>();
        // Only the message of each entry is kept; its tag, level and time are dropped.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void launchesStartsAndStopsTheNativeContext() {
        ShadowLog.stream = System.out; // shows what the stand-ins log while the launcher runs
        ActivityController<DreamCatchers> controller = Robolectric.buildActivity(DreamCatchers.class).setup();
        DreamCatchers activity = controller.get();

        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertSame(activity, BaseIntegration.getActivity());
        assertSame(activity, BaseIntegration.getContext());
        // The first "xpromo" line is the start call, which ends in the returned handle.
        String start = logs("xpromo").get(0);
        assertTrue(start, start.startsWith("kdStartNative " + activity));
        String handle = start.substring(start.lastIndexOf(' ') + 1);

        activity.onActivityResult(7, Activity.RESULT_OK, new Intent("result"));
        // -1 is RESULT_OK, printed after the request code 7.
        assertTrue(logs("xpromo").contains("kdActivityResultNative " + handle + " 7 -1 Intent { act=result }"));

        // Running the rest of the lifecycle stops the engine under the same handle.
        controller.pause().stop().destroy();
        assertTrue(logs("xpromo").contains("kdStopNative " + handle));
        // Cleared so that later tests do not echo their logs to standard output.
        ShadowLog.stream = null;
    }
}
