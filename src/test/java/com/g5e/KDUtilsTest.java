/*
 * Robolectric tests for the engine's static helpers, with the launched activity as context. They
 * cover mailto URLs becoming send intents and query parameter lookup. They also cover popup sizes
 * for phone and tablet displays, manifest metadata, density-specific bitmaps, fullscreen flags and
 * adopting raw file descriptors.
 */
package com.g5e;

import static com.g5e.dreamcatchrs.android.LauncherTest.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.g5e.dreamcatchrs.android.DreamCatchers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The engine calls these helpers with the launched activity as its context
@RunWith(RobolectricTestRunner.class)
public class KDUtilsTest {
    private DreamCatchers activity;

    @Before
    public void setUp() {
        activity = launch();
    }

    @Test
    public void mailtoUrlsBecomeSendIntents() {
        // A mailto URL becomes a plain-text ACTION_SEND. The to and cc addresses go in as
        // one-element arrays, and the subject and percent-decoded body go in as extras.
        Intent intent = KDUtils.intentForURL("mailto:a@b.com?cc=c@d.com&subject=Hi&body=Hello%20there");
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertArrayEquals(new String[] { "a@b.com" }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] { "c@d.com" }, intent.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello there", intent.getStringExtra(Intent.EXTRA_TEXT));

        // Here the decoded body <html><b>Hi</b> switches the type to text/html and goes in
        // EXTRA_HTML_TEXT.
        intent = KDUtils.intentForURL("mailto:a@b.com?body=%3Chtml%3E%3Cb%3EHi%3C/b%3E");
        assertEquals("text/html", intent.getType());
        assertEquals("<html><b>Hi</b>", intent.getStringExtra(Intent.EXTRA_HTML_TEXT));

        // Other schemes stay ACTION_VIEW even with a body parameter.
        assertEquals(Intent.ACTION_VIEW, KDUtils.intentForURL("http://example.com/?body=x").getAction());
    }

    @Test
    public void queryParameterNeedsTheWholeKey() {
        // Keys must match whole, so xbody=1 is passed over and the later body=2 is found. A
        // missing key, or no query at all, gives null.
        assertEquals("2", KDUtils.getQueryParameter("mailto:a?xbody=1&body=2", "body"));
        assertNull(KDUtils.getQueryParameter("mailto:a?xbody=1", "body"));
        assertNull(KDUtils.getQueryParameter("mailto:a?subject=1", "body"));
        assertNull(KDUtils.getQueryParameter("mailto:a", "body"));
        // The value is decoded after the split, so %26 stays an & inside it.
        assertEquals("a b&c", KDUtils.getQueryParameter("mailto:a?body=a%20b%26c", "body"));
    }

    @Test
    public void phoneDisplayIsLandscapeAndGetsFullPopups() {
        // The default test display is a 470x320 landscape phone.
        DisplayMetrics metrics = KDUtils.getDisplayMetrics(activity);
        assertEquals(470, metrics.widthPixels);
        assertEquals(320, metrics.heightPixels);
        assertFalse(KDUtils.isTabletDisplay(activity));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, KDUtils.getRecommendedPopupLayout(activity).width);
    }

    @Test
    @Config(qualifiers = "w600dp-h1024dp-port-hdpi")
    public void tabletDisplayGetsSmallerPopups() {
        assertTrue(KDUtils.isTabletDisplay(activity));
        ViewGroup.LayoutParams popup = KDUtils.getRecommendedPopupLayout(activity);
        assertEquals((int) (1536 / 1.5), popup.width);
        assertEquals((int) (900 / 1.3), popup.height);
    }

    @Test
    public void metaDataComesFromTheActivityThenTheApplication() throws Exception {
        // The mutable package info lets the test put metadata on the installed package in place.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("key", "application");
        info.applicationInfo.metaData.putInt("number", 7);
        assertEquals("application", KDUtils.getMetaDataString(activity, "key"));
        assertNull(KDUtils.getMetaDataString(activity, "missing"));

        // Once the activity carries "key", its value wins. "number", stored only on the
        // application as an int, still comes back as the string "7".
        for (ActivityInfo activityInfo : info.activities) {
            activityInfo.metaData = new Bundle();
            activityInfo.metaData.putString("key", "activity");
        }
        assertEquals("activity", KDUtils.getMetaDataString(activity, "key"));
        assertEquals("7", KDUtils.getMetaDataString(activity, "number"));
    }

    @Test
    public void bitmapsAreReadForTheDisplaysDensity() {
        // Only icon-hdpi.png lies beside KDUtils
        assertNull(((BitmapDrawable) KDUtils.createBitmap(activity, "icon")).getBitmap());
        // Before this, createBitmap gave a drawable without a bitmap; adding hdpi makes the
        // 4-pixel-wide icon-hdpi.png load.
        RuntimeEnvironment.setQualifiers("+hdpi");
        assertEquals(4, ((BitmapDrawable) KDUtils.createBitmap(activity, "icon")).getBitmap().getWidth());
    }

    @Test
    public void fullscreenIsStickyImmersive() {
        View view = new View(activity);
        KDUtils.setFullscreenUiVisibility(view);
        // 256, 512 and 1024 are the layout-stable, layout-hide-navigation and layout-fullscreen
        // flags. 2 hides navigation, 4096 is immersive sticky and 4 is fullscreen.
        assertEquals(256 | 512 | 1024 | 2 | 4096 | 4, view.getSystemUiVisibility());
    }

    @Test
    public void adoptsFileDescriptors() throws Exception {
        File file = new File(activity.getFilesDir(), "fd");
        FileOutputStream out = new FileOutputStream(file);
        out.write('x');
        out.close();
        ParcelFileDescriptor opened = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The adopted descriptor wraps opened's raw int; reading the byte 'x' through it shows
        // both refer to the file just written.
        ParcelFileDescriptor adopted = KDUtils.adoptParcelFd(opened.getFd());
        assertNotNull(adopted);
        assertEquals('x', new FileInputStream(adopted.getFileDescriptor()).read());
        opened.close();
    }
}
