// Stand-in for the cocos2d-x engine's GL view (org.cocos2dx.lib), which is not rebuilt here:
// it renders nothing.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static Cocos2dxGLSurfaceView mInstance;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		mInstance = this;
	}

	// The last view made, or null before any
	public static Cocos2dxGLSurfaceView getInstance() {
		return mInstance;
	}
}
