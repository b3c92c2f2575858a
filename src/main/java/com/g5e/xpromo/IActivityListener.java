/*
 * Callbacks that an activity-bound integration receives for its lifecycle, analytics reports and
 * offer display requests.
 */
package com.g5e.xpromo;

import android.app.Activity;

interface IActivityListener
{
    void onInitialize(Activity _activity);
    void onShutdown();
    void onSuspend();
    void onResume();
    void onReport(long _context, String _event, String[] _parameters);
    void onShowOffer(String _offerID);
}
