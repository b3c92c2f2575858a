/*
 * Gives native code a surface to render into and feeds it touch, key and text input, each tagged
 * with a native handle. realize() makes this view the activity's whole content at the display's
 * pixel size and returns its holder, setSize fixes the surface buffer size, and touch coordinates
 * are scaled from view pixels to that size. Soft-keyboard visibility is tracked by a result
 * receiver passed with every show or hide request. destroy() only clears the handle, so later
 * callbacks carry zero.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class KDNativeWindow extends SurfaceView
    implements SurfaceHolder.Callback, KDActivity.SplashDelayer
{
    private KDNativeWindow(Context context)
    {
        super(context);
        setFocusableInTouchMode(true);

        // Receives the keyboard state after each show or hide request; any result other than the
        // two hidden codes counts as shown.
        m_KeyboardResultReceiver = new ResultReceiver(new Handler()) {
            @Override protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                if ((resultCode == InputMethodManager.RESULT_HIDDEN) || (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN))
                    m_IsKeyboardShown = false;
                else
                    m_IsKeyboardShown = true;

                // On flagged HTC devices, hide and re-show the keyboard once after it first appears
                if (m_IsKeyboardShown && m_DoHTCKeyboardWorkaround)
                {
                    // Cleared before the hide and show calls so their own results don't start the
                    // cycle again.
                    m_DoHTCKeyboardWorkaround = false;
                    showKeyboard(false);
                    showKeyboard(true);
                }
            }
        };

        getHolder().addCallback(this);
    }

    public KDNativeWindow(Context context, long nativeHandle)
    {
        this(context);
        m_NativeHandle = nativeHandle;
    }

    public SurfaceHolder realize()
    {
        // Requires a KDNativeActivity context and replaces that activity's whole content with this
        // view.
        KDNativeActivity activity = (KDNativeActivity)getContext();

        // Use the explicit display size instead of MATCH_PARENT
        DisplayMetrics metrics = KDUtils.getDisplayMetrics(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);

        activity.setContentView(this, params);
        requestFocus(); // Required for input events
        // If the window already has focus the handler is run by hand, so the board check still
        // happens.
        if (hasWindowFocus())
            onWindowFocusChanged(true);
        return getHolder();
    }

    public void destroy()
    {
        m_NativeHandle = 0;
    }

    public void setSize(int width, int height)
    {
        m_NativeWidth = width;
        m_NativeHeight = height;
        // A fixed size scales the buffer to the view, which is why onTouchEvent rescales
        // coordinates.
        getHolder().setFixedSize(m_NativeWidth, m_NativeHeight);
    }

    public void showKeyboard(boolean shown)
    {
        InputMethodManager manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both requests pass the receiver, so m_IsKeyboardShown changes only when its result
        // arrives and isKeyboardShown can lag right after a call.
        if (shown)
            manager.showSoftInput(this, 0, m_KeyboardResultReceiver);
        else
            manager.hideSoftInputFromWindow(getWindowToken(), 0, m_KeyboardResultReceiver);
    }

    public boolean isKeyboardShown()
    {
        return m_IsKeyboardShown;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Only surface loss is reported to native code; creation and size changes are ignored.
        kdHandleSurfaceDestroyedNative(m_NativeHandle);
    }

    static native void kdHandleSurfaceDestroyedNative(long handle);

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean ret = true;
        // Down and up events carry the acting pointer's index in the action bits, so only that
        // pointer is sent (a second finger going down gives begin 1, end 2); moves send every
        // pointer.
        int begin = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int end = begin + 1;
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            begin = 0;
            end = event.getPointerCount();
        }
        for (int i = begin; i < end; i++)
        {
            float x = event.getX(i), y = event.getY(i);
            // With 1280 native pixels on a 1920-pixel view, x=960 becomes 960*1280/1920 = 640;
            // before setSize the sizes are zero and coordinates stay in view pixels.
            if ((m_NativeWidth > 0) && (m_NativeHeight > 0))
            {
                x *= (float)m_NativeWidth / getWidth();
                y *= (float)m_NativeHeight / getHeight();
            }
            // The raw action, pointer bits included, is the type; the first pointer native code
            // refuses ends the loop and marks the event unhandled.
            if (!kdHandlePointerEventNative(m_NativeHandle, event.getPointerId(i), event.getAction(), x, y))
            {
                ret = false; // Not handled
                break;
            }
        }
        return ret;
    }

    static native boolean kdHandlePointerEventNative(long handle, int id, int type, float x, float y);

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        // The key goes to native code first; Enter and Delete then also send the characters 0x0A
        // and 0x08, and other keys send their Unicode character when it is nonzero.
        boolean ret = kdHandleKeyEventNative(m_NativeHandle, msg.getAction(), msg.getKeyCode());
        switch (msg.getKeyCode())
        {
            case KeyEvent.KEYCODE_ENTER: kdHandleCharEventNative(m_NativeHandle, 0x0A); break;
            case KeyEvent.KEYCODE_DEL: kdHandleCharEventNative(m_NativeHandle, 0x08); break;
            default:
            {
                int ch = msg.getUnicodeChar();
                if (ch != 0)
                    kdHandleCharEventNative(m_NativeHandle, ch);
            }
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg)
    {
        return kdHandleKeyEventNative(m_NativeHandle, msg.getAction(), msg.getKeyCode());
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        // Only KEYCODE_UNKNOWN carries a string, sent one char at a time; false is returned either
        // way.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
        {
            String s = event.getCharacters();
            for (int i = 0; i < s.length(); i++)
                kdHandleCharEventNative(m_NativeHandle, s.charAt(i));
        }
        return false;
    }

    static native boolean kdHandleKeyEventNative(long handle, int type, int code);
    static native boolean kdHandleCharEventNative(long handle, int code);

    // Support Return key (and delete)
    @Override
    public InputConnection onCreateInputConnection(android.view.inputmethod.EditorInfo outAttrs)
    {
        // The IME shows a done action and keeps to its normal view instead of a full-screen
        // extract editor.
        outAttrs.actionId = EditorInfo.IME_ACTION_DONE;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;

        return new BaseInputConnection(this, false) {
            
            // Implement deleting by sending KEYCODE_DEL when the IME wants to delete text.
            private final KeyEvent k_DelKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            private final KeyEvent k_DelKeyUpEvent   = new KeyEvent(KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_DEL);

            @Override
            public boolean deleteSurroundingText(int leftLength, int rightLength)
            {
                // One down/up pair is sent per request whatever lengths are asked for, then the
                // base class does its own deletion.
                onKeyDown(KeyEvent.KEYCODE_DEL, k_DelKeyDownEvent);
                onKeyUp(KeyEvent.KEYCODE_DEL, k_DelKeyUpEvent);
                return super.deleteSurroundingText(leftLength, rightLength);
            }
        };
    }

    // Flag HTC boards that need the soft keyboard workaround
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        // Set only when focus is gained on the listed boards, and cleared by the receiver after
        // one hide-and-show cycle.
        if ((Build.BOARD.equals("inc") || Build.BOARD.equals("mecha") || Build.BOARD.equals("marvel") || Build.BOARD.equals("marvelc") || Build.BOARD.equals("supersonic")) && hasWindowFocus)
            m_DoHTCKeyboardWorkaround = true;
    }

    public boolean isReadyToShow()
    {
        // Ready once a surface exists and native code reports at least one buffer swap.
        return (getHolder().getSurface() != null) && (kdGetSwapCountNative(m_NativeHandle) > 0);
    }

    static native int kdGetSwapCountNative(long handle);

    protected long m_NativeHandle;
    /**
     * Zero until setSize, which turns off touch scaling.
     */
    protected int m_NativeWidth, m_NativeHeight;
    protected boolean m_DoHTCKeyboardWorkaround;
    protected boolean m_IsKeyboardShown;
    protected ResultReceiver m_KeyboardResultReceiver;
}
