// Stand-in for the Swrve analytics SDK (com.swrve.sdk), a service that is not rebuilt here:
// the members that the game's reporting calls.
package com.swrve.sdk;

import android.app.Activity;

import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.util.Map;

public interface ISwrve {
    void setCustomButtonListener(ISwrveCustomButtonListener listener);
    void initOrBind(Activity activity, int appId, String apiKey);
    void onDestroy();
    void onPause();
    void onResume();
    void iapPlay(String productId, double productPrice, String currency, String purchaseData, String dataSignature);
    void iap(int quantity, String productId, double productPrice, String currency);
    void userUpdate(Map<String, String> attributes);
    void purchase(String item, String currency, int cost, int quantity);
    void currencyGiven(String givenCurrency, int givenAmount);
    void event(String name);
    void event(String name, Map<String, String> payload);
    SwrveResourceManager getResourceManager();
}
