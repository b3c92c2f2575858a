package com.g5e;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Static helpers shared by the native layer; display metrics are cached once a landscape reading
 * has been taken.
 */
public class KDUtils
{
	/* From API 13 onwards, ParcelFileDescriptor.adoptFd() is used directly.
	   For earlier versions, we need to use reflection to access the same functionality. */

	@TargetApi(13)
	public static final ParcelFileDescriptor adoptParcelFd(int fd)
	{
		ParcelFileDescriptor result = null;

		if (Build.VERSION.SDK_INT >= 13)
		{
			result = ParcelFileDescriptor.adoptFd(fd);
		} else
		{
			try {
				// The descriptor field is private, so it is written through reflection on a fresh
				// FileDescriptor.
				Field fdField = FileDescriptor.class.getDeclaredField("descriptor");
				fdField.setAccessible(true);
				FileDescriptor desc = new FileDescriptor();
				fdField.setInt(desc, fd);

				Constructor ctor = ParcelFileDescriptor.class.getDeclaredConstructor(new Class[]{FileDescriptor.class});
				ctor.setAccessible(true);
				result = (ParcelFileDescriptor) ctor.newInstance(new Object[]{desc});
			}
			catch(Exception e)
			{
				// Any reflection failure is only logged and leaves the result null, so callers
				// must handle null.
				e.printStackTrace();
			}
		}

		return result;
	}

	/* Returns the decoded value of the first occurrence of the given key in the query part
	   of the url, or null if the key is not present. Works on raw strings such as mailto: urls. */

	public static String getQueryParameter(String url, String key)
	{
		String result = null;

		int dividerIndex = url.indexOf('?');
		if(dividerIndex != -1)
		{
			String query = url.substring(dividerIndex + 1);
			String encodedKey = Uri.encode(key, null);
			int keyLength = encodedKey.length();
			int index = 0;
			// The limit leaves room for the key plus '='; query "a=1" with key "a" gives limit 1.
			int limit = query.length() - (keyLength + 1);

			while(index <= limit)
			{
				int keyIndex = query.indexOf(encodedKey, index);
				if(keyIndex == -1)
					break;

				// Index now sits just past the match, and only a following '=' confirms a whole
				// key.
				index = keyIndex + keyLength;
				if(index >= query.length())
					break;

				if(query.charAt(index) != '=')
				{
					// Step past this match so the next search cannot find it again.
					index++;
					continue;
				}

				// Check that we haven't just matched a substring of some other key.
				// If not at start of string, look at character prior to key start.
				// Encoded ampersand is %26, so no need to worry

				if(keyIndex != 0 && query.charAt(keyIndex - 1) != '&')
				{
					index++;
					continue;
				}

				// The value runs to the next '&' or to the end, so "body=hi&x=1" yields "hi".
				int end = query.indexOf('&', index);
				if(end == -1)
					end = query.length();

				result = Uri.decode(query.substring(index + 1, end));
				break;
			}
		}

		return result;
	}

	/* Honeycomb devices seem to give the dimensions including the navigation bar,
	   which definitely isn't what we want, so we subtract here */

	@TargetApi(17)
	public synchronized static DisplayMetrics getDisplayMetrics(Context context)
	{
		DisplayMetrics result;

		// Once cached, the context is ignored and every caller gets the same shared object.
		if(m_DisplayMetrics != null)
			return m_DisplayMetrics;

		result = new DisplayMetrics();

		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(Build.VERSION.SDK_INT >= 19)
			display.getRealMetrics(result);
		else
			display.getMetrics(result);

		// Report dimensions in landscape orientation; only landscape results are cached
		int width = result.widthPixels;
		int height = result.heightPixels;

		// Portrait readings are swapped but not cached, so a later landscape call can still fill
		// the cache.
		if(width < height)
		{
			result.widthPixels = height;
			result.heightPixels = width;
		} else
		{
			m_DisplayMetrics = result;
		}

		// These adjustments touch the cached object only once, before it is first returned.
		if(Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12)
			result.heightPixels -= 48;
		else if(Build.MODEL.equals("Kindle Fire"))
			result.heightPixels -= 20; // Kindle Fire notification bar
		else if(Build.MODEL.equals("HTC One X"))
		{
			// Override the xdpi and ydpi reported by this device
			result.ydpi = 312;
			result.xdpi = 312;
		}

		return result;
	}

	public static boolean isTabletDisplay(Context context)
	{
		DisplayMetrics metrics = getDisplayMetrics(context);

		// This is the sum of squared pixel sides; dividing by xdpi*ydpi gives squared inches. For
		// 1280x800 at 213 dpi, sqrt(2278400/45369) is about 7.09, which rounds to 7 and counts as
		// a tablet.
		int x = metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels;
		float density = metrics.xdpi * metrics.ydpi;
		// Adding 0.5 before the floor rounds to the nearest inch, so 6.5 already counts as 7.
		double diagonalInch = Math.floor(0.5 + Math.sqrt(x / density));

		return (diagonalInch >= 7);
	}

	public static ViewGroup.LayoutParams getRecommendedPopupLayout(Context context)
	{
		ViewGroup.LayoutParams result = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		if(KDUtils.isTabletDisplay(context))
		{
			DisplayMetrics metrics = getDisplayMetrics(context);
			// Tablets get a popup of two thirds of the width and about 77% of the height; phones
			// fill the parent.
			result.width = (int) (metrics.widthPixels / 1.5);
			result.height = (int) (metrics.heightPixels / 1.3);
		}

		return result;
	}

	public static String getMetaDataString(Context context, String key)
	{
		String result = null;

		// Look in the activity's metadata first

		if(context instanceof Activity)
		{
			try
			{
				Intent intent = ((Activity)context).getIntent();
				ActivityInfo info = context.getPackageManager().getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
				Bundle metaData = info.metaData;
				// A missing key or metadata bundle throws and is swallowed, which leaves result
				// null for the application fallback.
				result = metaData.get(key).toString();
			}
			catch(Throwable t) {}
		}

		// If not found there, get from the application instead

		if(result == null)
		{
			try
			{
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle metaData = info.metaData;
				result = metaData.get(key).toString();
			}
			catch(Throwable t) {}
		}

		return result;
	}

	/* mailto: urls with a body are turned into an ACTION_SEND intent. On Amazon devices with
	 * API 16 and above, HTML bodies are passed as raw text instead of formatted HTML.
	 */

	public static Intent intentForURL(String targetURL)
	{
		Uri uri = Uri.parse(targetURL);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		if (MailTo.isMailTo(targetURL))
		{
			String bodyStr = getQueryParameter(targetURL, "body");
			if (bodyStr != null)
			{
				// Only a body starting with exactly lowercase "<html>" is treated as HTML.
				boolean isHTML = bodyStr.startsWith("<html>");
				// On this manufacturer at API 16 and above, the raw body is sent instead of
				// formatted HTML.
				boolean isBuggyHTML = (Build.MANUFACTURER.equalsIgnoreCase("amazon") && Build.VERSION.SDK_INT >= 16);

				intent.setAction(Intent.ACTION_SEND);
				intent.setType(isHTML ? "text/html" : "text/plain");

				MailTo to = MailTo.parse(targetURL);
				String toStr = to.getTo();
				if (toStr != null && !toStr.isEmpty())
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { toStr });

				String ccStr = to.getCc();
				if (ccStr != null && !ccStr.isEmpty())
					intent.putExtra(Intent.EXTRA_CC, new String[] { ccStr });

				String subjectStr = to.getSubject();
				if (subjectStr != null && !subjectStr.isEmpty())
					intent.putExtra(Intent.EXTRA_SUBJECT, subjectStr);

				if (isHTML && !isBuggyHTML)
				{
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyStr));
					intent.putExtra(Intent.EXTRA_HTML_TEXT, bodyStr);
				}
				else
				{
					intent.putExtra(Intent.EXTRA_TEXT, bodyStr);
				}
			}
		}

		return intent;
	}

	// Load a density-specific bitmap resource and set its target density
	public static Drawable createBitmap(Context context, String filename)
	{
        BitmapDrawable result = null;

        DisplayMetrics metrics = getDisplayMetrics(context);
        String dpi = "";

        // Below 160 dpi loads ldpi, 160 to 239 the unsuffixed file, 240 to 319 hdpi and 320 or
        // more xhdpi. The checks run in rising order so the highest matching tier wins.
        if(metrics.densityDpi < 160)
			dpi = "-ldpi";

		if(metrics.densityDpi >= 240)
			dpi = "-hdpi";

		if(metrics.densityDpi >= 320)
			dpi = "-xhdpi";

        // The file is read from the class path beside this class, for example "icon-hdpi.png".
        InputStream is = KDUtils.class.getResourceAsStream(filename + dpi + ".png");
        result = new BitmapDrawable(is);
        if (null != is)
            try { is.close(); } catch (java.io.IOException e) {}

        // Setting the target density to the device's own keeps the density-specific image from
        // being rescaled.
        result.setTargetDensity(metrics.densityDpi);
        return result;
	}

	@TargetApi(19)
	public static void setFullscreenUiVisibility(final View view)
	{
		// API 19 and above get sticky immersive mode, 16 to 18 dimmed fullscreen layout, and 14 to
		// 15 only low profile with fullscreen. Below 14 nothing changes.
		if (Build.VERSION.SDK_INT >= 19)
		{
			final int flags =
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE  // 256
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  // 512
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  // 1024
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // 2
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY  // 4096
							| View.SYSTEM_UI_FLAG_FULLSCREEN;  // 4
			view.setSystemUiVisibility(flags);
		}
		else if (Build.VERSION.SDK_INT >= 16)
		{
			view.setSystemUiVisibility(
							  View.SYSTEM_UI_FLAG_LAYOUT_STABLE         // 256
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN     // 1024
							| View.SYSTEM_UI_FLAG_LOW_PROFILE          // 1
							| View.SYSTEM_UI_FLAG_FULLSCREEN            // 4
							);
		}
		else if (Build.VERSION.SDK_INT >= 14)
		{
			view.setSystemUiVisibility(
							  View.SYSTEM_UI_FLAG_LOW_PROFILE       // 1
							| View.SYSTEM_UI_FLAG_FULLSCREEN        // 4
			);
		}
	}

	private static DisplayMetrics m_DisplayMetrics = null;
}
