/*
 * Owns one native engine instance for an activity. start stores the handle that kdStartNative
 * returns, onActivityResult forwards results under that handle, and stop hands it to kdStopNative.
 * The calls need that order, since the handle stays 0 until start.
 */
package com.g5e;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Bridge between the host activity and the native engine; the handle is the engine's own context.
 */
public class KDNativeContext
{
    /**
     * Posts made through this handler run on the main thread's looper, whatever thread calls post.
     */
    public static final Handler dispatchMainHandler = new Handler(Looper.getMainLooper());

    public KDNativeContext(Activity activity)
    {
        m_Activity = activity;
    }

    public void start()
    {
        m_NativeHandle = kdStartNative(m_Activity);
    }

    public void stop()
    {
        kdStopNative(m_NativeHandle);
        // Zeroed so that later calls pass 0 instead of the handle the engine was already told to
        // stop.
        m_NativeHandle = 0;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        kdActivityResultNative(m_NativeHandle, requestCode, resultCode, data);
    }

    static native long kdStartNative(Activity activity);
    static native void kdStopNative(long handle);
    static native void kdActivityResultNative(long handle, int requestCode, int resultCode, Intent data);

    protected Activity m_Activity;
    protected long m_NativeHandle;
}
