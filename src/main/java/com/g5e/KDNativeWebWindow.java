/*
 * Shows web content as an overlay above the app's main view and reports page events, link loads,
 * close requests and script results to native code through a long handle. The constructors set up
 * the web view and can wrap it in a Background layout that adds margins and a close button.
 * realize() attaches that outer view, either as a window-manager panel for a NativeActivity or on
 * top of the activity's content, and destroy() detaches it and posts the view's own teardown to
 * the main handler. Key events go either to the page or back to the app, and onDraw can hold back
 * the first draw of some pages, which in turn delays isReadyToShow.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class KDNativeWebWindow extends WebView
    implements KDActivity.SplashDelayer
{
    protected View m_MainView;
    /**
     * Outermost view that realize attaches and destroy removes; it is the web view itself unless
     * the padded constructor wraps it in a Background.
     */
    protected View m_Background = this;
    protected String m_CloseButtonURL;
    /**
     * Static, so it is fetched from native code once, at the density of the first window that
     * shows a close button.
     */
    private static android.graphics.Bitmap m_CloseButtonImage;
    /**
     * Set only by loadHtml and never cleared; while false, system keys such as back skip the page
     * and go back to the app.
     */
    protected boolean m_IsKeyHandlingEnabled;
    protected boolean m_IsRealized;
    /**
     * Zero means no delay, 1 means a delay is requested but not started, and any other value is
     * the millisecond time of the first held-back draw.
     */
    protected long m_IsXPHackNeeded;
    /**
     * Read at call time by every native callback, so callbacks after destroy report zero.
     */
    protected long m_NativeHandle;

    @TargetApi(16)
    public KDNativeWebWindow(Context context)
    {
        super(context);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        if (Build.VERSION.SDK_INT < 17) // Not required on 4.2
            setBackgroundColor(android.graphics.Color.TRANSPARENT);

        WebSettings settings = getSettings();
        settings.setDomStorageEnabled(true);
        // Web storage goes in the directory that holds the app's databases, the parent of the path
        // for a database named web.
        settings.setDatabasePath(context.getDatabasePath("web").getParent());
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 16)
        {
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
        }

        // On tablet displays a suffix is inserted before the first closing parenthesis of the user
        // agent, which changes how pages see the device.
        if (KDUtils.isTabletDisplay(context))
            settings.setUserAgentString(settings.getUserAgentString().replaceFirst("\\)", " like Xoom\\)"));

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                handlePageStarted(m_NativeHandle);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                handlePageFinished(m_NativeHandle);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                handleReceivedError(m_NativeHandle);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url){
                // A vnd. URL is first offered to other apps; if none takes a vnd.youtube URI it is
                // retried once as an http watch URL built from its scheme-specific part, and any
                // other failure sets uri to null, ends the loop and falls through to native
                // handling.
                if (url.startsWith("vnd.")) {
                    Uri uri = Uri.parse(url);
                    while (null != uri) {
                        try {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            return true;
                        }
                        catch (Exception e) {
                            e.printStackTrace();

                            // YouTube
                            if ((uri.getScheme()).equals("vnd.youtube")){
                                //Redirect to the YouTube mobile site when no app handles vnd.youtube
                                uri = Uri.parse("http://m.youtube.com/watch?v=" + uri.getSchemeSpecificPart());
                            } else {
                                //That uri apparently doesn't want to trigger an activity
                                uri = null;
                            }
                        }
                    }
                }

                // The native return value decides whether the web view itself loads the URL.
                return handleUrlLoad(m_NativeHandle, url);
            }

        });

        if (Build.VERSION.SDK_INT >= 17) // Before 4.2 page script could call any public method through reflection
            addJavascriptInterface(this, "KDWebWindow"); 
    }

    public KDNativeWebWindow(Context context, long nativeHandle)
    {
        this(context);
        m_NativeHandle = nativeHandle;
    }

    /**
     * Wraps the page in a Background with a margin of padding percent split over both sides, and
     * adds a close button only for a non-empty closeurl.
     */
    public KDNativeWebWindow(Context context, long nativeHandle, int padding, String closeurl)
    {
        this(context, nativeHandle);

        DisplayMetrics display = KDUtils.getDisplayMetrics(context);
        m_Background = new Background(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // Worked case: padding 10 on a 1080-pixel width gives 1080*10/200 = 54 pixels per side,
        // leaving 90 percent of the width for the page.
        params.leftMargin = params.rightMargin = display.widthPixels * padding / 200;
        params.topMargin = params.bottomMargin = display.heightPixels * padding / 200;
        ((ViewGroup)m_Background).addView(this, params);

        m_CloseButtonURL = closeurl;
        // An empty URL counts as none, so no button is made and the back key sends ui:close
        // instead.
        if ((null != m_CloseButtonURL) && (m_CloseButtonURL.isEmpty()))
            m_CloseButtonURL = null;
        if (null != m_CloseButtonURL)
        {
            if (null == m_CloseButtonImage)
                m_CloseButtonImage = getClosePng(Math.round(display.density));

            ImageButton button = new ImageButton(getContext());
            button.setImageBitmap(m_CloseButtonImage);
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            button.setBackgroundDrawable(null);
            button.setPadding(0, 0, 0, 0);
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    handleUrlLoad(m_NativeHandle, m_CloseButtonURL);
                }
            });

            params = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams)params); // Duplicate
            params.width = params.height = Math.round(32 * display.density);
            // The button copies the page margins, so its corner starts at the page's corner; at
            // density 2 it is 64 pixels, and a 54-pixel left margin becomes 54-32 = 22, centring
            // it on the page's left edge.
            if (0 != padding)
            {
                // Have margins - position button above the web view edge
                params.leftMargin -= params.width / 2;
                params.topMargin -= params.height / 2;
                params.rightMargin -= params.width / 2;
                params.bottomMargin -= params.height / 2;
            }
            // With no vertical rule the button stays at the top, offset by topMargin.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            ((ViewGroup)m_Background).addView(button, params);
        }
    }

    public void realize()
    {
        // Must be called once per window; a second call while the outer view is still attached
        // throws.
        if (null != m_Background.getParent())
            throw new Error("Window already realized");
        Activity activity = (Activity)getContext();
        if (activity instanceof android.app.NativeActivity)
        {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSPARENT);
            activity.getWindowManager().addView(m_Background, params);
        }
        else
        {
            // Remembers the focused view before this one takes focus, so dispatchKeyEvent can hand
            // system keys back to it.
            m_MainView = activity.getCurrentFocus();
            activity.addContentView(m_Background, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT | Gravity.FILL));
        }
        requestFocus(); // Required for input events
    }

    /**
     * Clears the handle first, detaches the outer view the same way realize attached it, and posts
     * the WebView teardown to run later on the main handler.
     */
    @Override
    public void destroy()
    {
        m_NativeHandle = 0;
        Activity activity = (Activity)getContext();
        if (activity instanceof android.app.NativeActivity)
            activity.getWindowManager().removeView(m_Background);
        else
        {
            m_MainView = null;
            ViewGroup parent = (ViewGroup)m_Background.getParent();
            if (null != parent)
                parent.removeView(m_Background);
        }
        m_IsRealized = false;
        KDNativeContext.dispatchMainHandler.post(new Runnable() { public void run() {
            KDNativeWebWindow.super.destroy();
        }});
    }

    public boolean setScrollingEnabled(boolean enabled)
    {
        setHorizontalScrollBarEnabled(enabled);
        setVerticalScrollBarEnabled(enabled);
        return enabled;
    }

    public void loadHtml(String data)
    {
        // XXX consider better way to guess whether we need key handling
        if (data.contains("href='ui:close'") || (null != m_CloseButtonURL))
            m_IsKeyHandlingEnabled = true;
        // Percent-encoding keeps characters such as # and % in the markup from being read as URL
        // syntax.
        loadData(Uri.encode(data), "text/html;charset=UTF-8", null);
    }

    /**
     * Implemented natively; below API 19 page script reaches it through the KDWebWindow bridge,
     * and from 19 on the evaluateJavascript callback calls it.
     */
    @JavascriptInterface
    public native void onScriptResult(long handle, String result);

    /**
     * A zero callback means no result is wanted; otherwise the result reaches onScriptResult with
     * that callback value.
     */
    @TargetApi(19)
    public void runScript(String script, final long callback) throws InterruptedException
    {
        if (Build.VERSION.SDK_INT < 19)
        {
            StringBuilder url = new StringBuilder();
            url.append("javascript:");
            if (0 != callback) // Try/catch so the callback fires with null on error; KDWebWindow is there from 4.2
                url.append("try{KDWebWindow.onScriptResult(" + callback + ", ");
            // The script goes into a single-quoted eval() literal:
            // - backslashes and single quotes are escaped
            // - line breaks become \n and \r escapes
            url.append("eval('");
            // Backslashes are doubled first so the escapes added after them are not doubled again;
            // the script x='a' becomes eval('x=\'a\'').
            url.append(script.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r"));
            url.append("')");
            if (0 != callback) // Try/catch so the callback fires with null on error
                url.append(");}catch(e){console.log(e);KDWebWindow.onScriptResult(" + callback + ", null);}");
            // super.loadUrl skips this class's override, so script URLs leave m_IsXPHackNeeded
            // unchanged.
            super.loadUrl(url.toString());
        }
        else
        {
            ValueCallback<String> result = (callback == 0) ? null : new ValueCallback<String>() {
                public void onReceiveValue(String value) {
                    onScriptResult(callback, value);
                }
            };
            evaluateJavascript(script, result);
        }
    }

    @Override
    public void loadUrl(String url)
    {
        if (null != url)
        {
            // xpromo pages loaded before the first draw get their drawing delayed for a second
            m_IsXPHackNeeded = (!m_IsRealized && (url.endsWith("xpromo/main.html") || url.endsWith("xpromo/more_games.html"))) ? 1 : 0;
        }
        super.loadUrl(url);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean ret = true;
        // While key handling is off, system keys bypass the page; in the other path they go to the
        // remembered view, or are reported unhandled if there is none.
        if (event.isSystem() && !m_IsKeyHandlingEnabled)
        {
            Activity activity = (Activity)getContext();
            if (activity instanceof android.app.NativeActivity)
            {
                // If any reflective lookup or call fails, the event goes to the activity instead.
                try
                {
                    // Inject the event directly into the native input queue
                    Field field = android.app.NativeActivity.class.getDeclaredField("mCurInputQueue");
                    field.setAccessible(true);
                    Method method = Class.forName("android.view.InputQueue").getDeclaredMethod("getNativePtr");
                    Method inject = Class.forName("android.view.InputQueue").getDeclaredMethod("nativeSendKeyEvent", method.getReturnType(), KeyEvent.class, boolean.class);
                    inject.setAccessible(true);
                    inject.invoke(android.view.InputQueue.class, method.invoke(field.get(getContext())), event, false);
                }
                catch (Throwable e)
                {
                    ret = activity.dispatchKeyEvent(event); // Fall back to the activity
                }
            }
            else
                ret = (null != m_MainView) ? m_MainView.dispatchKeyEvent(event) : false;
        }
        else
            ret = super.dispatchKeyEvent(event);
        return ret;
    }

    @Override // KeyEvent.Callback
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consume back key down; it is handled on key up
        return (keyCode == KeyEvent.KEYCODE_BACK) ? true : super.onKeyDown(keyCode, event);
    }

    @Override // KeyEvent.Callback
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back on key up asks native code to load the close URL, or ui:close when there is none,
        // and returns its answer as the handled flag.
        return (keyCode == KeyEvent.KEYCODE_BACK) ? handleUrlLoad(m_NativeHandle, (null != m_CloseButtonURL) ? m_CloseButtonURL : "ui:close") : super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // While a delay is pending, draws are skipped and redraws requested: a first draw at
        // t=5000 stores 5000, one at 5400 (400 < 1000) is skipped, one at 6000 goes through.
        if (0 != m_IsXPHackNeeded)
        {
            if (1 == m_IsXPHackNeeded)
                m_IsXPHackNeeded = System.currentTimeMillis();
            if (System.currentTimeMillis() - m_IsXPHackNeeded < 1000)
            {
                invalidate();
                return;
            }
            m_IsXPHackNeeded = 0;
        }
        // The first drawn frame sets this, which stops later loadUrl calls from asking for a
        // delay.
        m_IsRealized = true;
        super.onDraw(canvas);
    }

    /**
     * Ready only when laid out, shown and drawn at least once.
     */
    public boolean isReadyToShow()
    {
        return !isLayoutRequested() && isShown() && m_IsRealized; 
    }

    static native android.graphics.Bitmap getClosePng(int dpunits); 

    static native void handlePageStarted(long handle); 

    static native boolean handleUrlLoad(long handle, String url); 

    static native void handlePageFinished(long handle); 

    static native void handleReceivedError(long handle); 

    /**
     * Full-window backdrop behind the page and close button; being clickable, it takes touches
     * that land outside the page.
     */
    private static class Background extends RelativeLayout
        implements KDActivity.SplashDelayer
    {
        public Background(Context context)
        {
            super(context);
            setBackgroundColor(0xbf000000);
            setClickable(true); // Disable click-through into parent view
        }

        /**
         * Ready only when each child that is a SplashDelayer is ready, stopping at the first that
         * is not; with no such child it is ready at once.
         */
        public boolean isReadyToShow() {
            boolean ret = true;
            for (int i = 0; ret && (i != getChildCount()); i++) {
                View child = getChildAt(i);
                if ((child instanceof KDActivity.SplashDelayer) && !((KDActivity.SplashDelayer)child).isReadyToShow())
                    ret = false;
            }
            return ret;
        }
    }
}
