/*
 * Static holder for the Cocos2d-x activity, context and GL surface, shared by integration code;
 * setActivity must be called before the getters return anything but null.
 */
package org.torletor.integrations;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class BaseIntegration {

    private static Cocos2dxActivity activity = null;
    private static Context context = null;
    /**
     * Unlike the other two fields, the surface is public and can be read or replaced directly.
     */
    public static Cocos2dxGLSurfaceView surface = null;

    public static void setActivity(Cocos2dxActivity _activity, Context _context, Cocos2dxGLSurfaceView v){
        activity = _activity;
        context = _context;
        surface = v;
    }

    public static Cocos2dxGLSurfaceView getSurface(){
        return surface;
    }

    public static Cocos2dxActivity getActivity(){
        return activity;
    }

    public static Context getContext(){
        return context;
    }
}
