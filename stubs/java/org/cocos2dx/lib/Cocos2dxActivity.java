// Stand-in for the cocos2d-x engine's Java side (org.cocos2dx.lib), which is not rebuilt here:
// the activity shows one GL view and has no GL thread of its own.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
	protected int mSplashResourceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new Cocos2dxGLSurfaceView(this));
	}

	// Push registration is a service; the stand-in only logs the ids it was given
	public void initPushWooshWithTags(String appId, String senderId) {
		Log.i("cocos2d-x", "initPushWooshWithTags " + appId + " " + senderId);
	}

	// With no GL thread here, the runnable runs at once
	public void runOnGLThread(Runnable r) {
		r.run();
	}
}
