/*
 * Forwards activity lifecycle callbacks and analytics reports to a Swrve SDK instance, and routes
 * Swrve custom button actions back to native code. onInitialize must run first: it obtains the
 * instance, registers the button listener and then binds to the activity. Until then, and after
 * onShutdown clears the instance, every other callback does nothing. onReport maps a few named
 * events onto typed Swrve calls and sends everything else as a generic event with a name/value
 * payload.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.os.Bundle;

import com.swrve.sdk.ISwrve;
import com.swrve.sdk.SwrveInstance;
import com.swrve.sdk.SwrveResourceManager;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.util.HashMap;

class SwrveBloatware implements IActivityListener
{
    protected int m_appId;
    protected String m_apiKey;
    protected ISwrve m_swrveInstance;

    SwrveBloatware(int _appId, String _apiKey)
    {
        m_appId = _appId;
        m_apiKey = _apiKey;
        m_swrveInstance = null;
    }

    // Activity Listener overrides

    @Override
    public void onInitialize(Activity _activity)
    {
        m_swrveInstance = SwrveInstance.getInstance();
        // Button actions from Swrve messages are handed to the native onEvent with the offer id
        // and the action.
        m_swrveInstance.setCustomButtonListener(new ISwrveCustomButtonListener() {
            @Override
            public void onAction(String _offerId, String _action) {
                SwrveBloatware.this.onEvent(_offerId, _action);
            }
        });
        m_swrveInstance.initOrBind(_activity, m_appId, m_apiKey);
    }

    @Override
    public void onShutdown()
    {
        if (m_swrveInstance != null)
        {
            m_swrveInstance.onDestroy();
        }
        // Cleared even when already null, so that later callbacks stay no-ops until onInitialize
        // runs again.
        m_swrveInstance = null;
    }

    @Override
    public void onSuspend()
    {
        if (m_swrveInstance != null)
        {
            m_swrveInstance.onPause();
        }
    }

    @Override
    public void onResume()
    {
        if (m_swrveInstance != null)
        {
            m_swrveInstance.onResume();
        }
    }

    @Override
    public void onReport(long _context, String _event, String[] _parameters)
    {
        if (m_swrveInstance != null)
        {
            if (0 != _parameters.length)
            {
                if (_event.equals("inapp_purchase"))
                {
                    // The product value sits at index 1, and the price, if any, is the last
                    // parameter; e.g. [product, gem_pack, price, 0.99] gives product gem_pack and
                    // money 0.99, while two entries leave money at 0.
                    String product = _parameters[1];
                    double money = 0.;
                    if (_parameters.length > 2)
                    {
                        money = Double.parseDouble(_parameters[_parameters.length - 1]);
                    }
                    // A Play Store purchase whose request handle is a Bundle is reported with its
                    // purchase data and signature; every other case falls through to a plain iap
                    // call with quantity 1.
                    boolean sent = false;
                    ReportContext context = ReportContext.fromNativeHandle(_context);
                    if (context != null)
                    {
                        String storeTitle = context.getKDStoreTitle();
                        if ("Play Store".equals(storeTitle))
                        {
                            Object storeProduct = context.getKDStoreRequestNativeHandle();
                            if (storeProduct != null && storeProduct instanceof Bundle)
                            {
                                Bundle bundle = (Bundle) storeProduct;
                                m_swrveInstance.iapPlay(product, money, "USD", bundle.getString("INAPP_PURCHASE_DATA"), bundle.getString("INAPP_DATA_SIGNATURE"));
                                sent = true;
                            }
                        }
                    }
                    if (!sent)
                    {
                        m_swrveInstance.iap(1, product, money, "USD");
                    }
                    // Returning here keeps the purchase from also being sent as a generic event
                    // below.
                    return;
                }
                else if (_event.equals("inc_level"))
                {
                    HashMap<String, String> user = new HashMap<String, String>();
                    user.put("level", _parameters[1]);
                    m_swrveInstance.userUpdate(user);
                    return;
                }
                else if (_event.equals("item_buy") && _parameters.length >= 8)
                {
                    // Parameters come as name/value pairs; values sit at odd indices
                    String item = _parameters[1];
                    int itemCount = Integer.parseInt(_parameters[3]);
                    String currency = _parameters[5];
                    int currencyCount = Integer.parseInt(_parameters[7]);
                    m_swrveInstance.purchase(item, currency, currencyCount, itemCount);
                    return;
                }
                else if (_event.equals("resource_change") && _parameters.length >= 12)
                {
                    // Parameters come as name/value pairs; values sit at odd indices
                    String currency = _parameters[1];
                    // Net currency change: the value at index 5 is subtracted and those at 7, 9
                    // and 11 are added; e.g. values 10, 3, 2, 0 give -10+3+2+0 = -5.
                    int currencyCount = -Integer.parseInt(_parameters[5]) + Integer.parseInt(_parameters[7]) + Integer.parseInt(_parameters[9]) + Integer.parseInt(_parameters[11]);
                    m_swrveInstance.currencyGiven(currency, currencyCount);
                    return;
                }
            }
            // Reached by unmatched events, and by item_buy or resource_change when they have too
            // few parameters.
            if (0 != _parameters.length)
            {
                HashMap<String, String> payload = new HashMap<String, String>();
                // Pairs each even-indexed name with the value after it; e.g. [level, 3, mode,
                // hard] becomes {level=3, mode=hard}, and a repeated name keeps its last value.
                for (int i = 0; i < _parameters.length; i += 2)
                {
                    payload.put(_parameters[i], _parameters[i + 1]);
                }
                m_swrveInstance.event(_event, payload);
            }
            else
            {
                m_swrveInstance.event(_event);
            }
        }
    }

    @Override
    public void onShowOffer(String _offerID)
    {
        if (m_swrveInstance != null)
        {
            // The offer id itself is sent as the event name.
            m_swrveInstance.event(_offerID);
        }
    }

    /**
     * Returns null when Swrve is not initialized or has no resource manager; otherwise returns the
     * manager's lookup, with null passed as the default value.
     */
    public String getResourceAttribute(String _key, String _attribute)
    {
        String result = null;
        if (m_swrveInstance != null)
        {
            SwrveResourceManager manager = m_swrveInstance.getResourceManager();
            if (manager != null)
            {
                result = manager.getAttributeAsString(_key, _attribute, null);
            }
        }
        return result;
    }

    // JNI methods

    native void onEvent(String offerId, String action);
}
