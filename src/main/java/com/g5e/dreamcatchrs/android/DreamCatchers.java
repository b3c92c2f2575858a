/*
 * Runs the game activity: native libraries load when the class loads, and the first onCreate makes
 * the window fullscreen, starts a KDNativeContext, passes the GL view to BaseIntegration, then
 * runs the Cocos2d-x setup. onDestroy stops the native context, and activity results go to the
 * superclass, the native context and FacebookIntegration in turn.
 */
package com.g5e.dreamcatchrs.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.g5e.KDNativeContext;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.torletor.integrations.BaseIntegration;
import org.torletor.integrations.FacebookIntegration;

public class DreamCatchers extends Cocos2dxActivity
{
    static
    {
        System.loadLibrary("xpromo");
        System.loadLibrary("openal");
        System.loadLibrary("game");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // When m_NativeContext is already set, the whole body is skipped, including
        // super.onCreate.
        if(m_NativeContext == null)
        {
            mSplashResourceId = 2;

            // These window calls come before super.onCreate, because Android needs window features
            // requested before content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            m_NativeContext = new KDNativeContext(this);
            m_NativeContext.start();

            view = Cocos2dxGLSurfaceView.getInstance();

            // The view is taken from Cocos2dxGLSurfaceView before super.onCreate runs.
            BaseIntegration.setActivity(this, this, view);

            super.onCreate(savedInstanceState);

            initPushWooshWithTags("PUSHWOOSH_APP_ID", "GCM_SENDER_ID");
        }
    }

    @Override
    protected void onDestroy() {
        m_NativeContext.stop();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_NativeContext.onActivityResult(requestCode, resultCode, data);
        FacebookIntegration.authorizeCallback(requestCode, resultCode, data);
    }

    protected static Cocos2dxGLSurfaceView view;
    private KDNativeContext m_NativeContext = null;
}
