package com.g5e;

import android.app.Activity;

public class KDActivity extends Activity
{
    // Views that are not ready to be shown yet hold the splash screen back
    public interface SplashDelayer
    {
        boolean isReadyToShow();
    }
}
