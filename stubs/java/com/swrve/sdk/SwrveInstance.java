// Stand-in for the Swrve analytics SDK (com.swrve.sdk), a service that is not rebuilt here:
// each report or change of state is written to the log under the tag "Swrve".
package com.swrve.sdk;

import android.app.Activity;
import android.util.Log;

import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.util.Map;
import java.util.TreeMap;

public class SwrveInstance implements ISwrve {
    private static final SwrveInstance instance = new SwrveInstance();
    private ISwrveCustomButtonListener customButtonListener;
    private SwrveResourceManager resourceManager;

    public static ISwrve getInstance() {
        return instance;
    }

    private static void log(String message) {
        Log.i("Swrve", message);
    }

    // Campaign buttons come from the service, so the listener is only kept
    public void setCustomButtonListener(ISwrveCustomButtonListener listener) {
        customButtonListener = listener;
        log("setCustomButtonListener");
    }

    public void initOrBind(Activity activity, int appId, String apiKey) {
        // Unlike the SDK, this makes no connection to the service; each call just replaces the
        // resource manager with an empty one and logs the ids.
        resourceManager = new SwrveResourceManager();
        log("initOrBind " + appId + " " + apiKey);
    }

    public void onDestroy() {
        resourceManager = null;
        log("onDestroy");
    }

    public void onPause() {
        log("onPause");
    }

    public void onResume() {
        log("onResume");
    }

    public void iapPlay(String productId, double productPrice, String currency, String purchaseData, String dataSignature) {
        log("iapPlay " + productId + " " + productPrice + " " + currency + " " + purchaseData + " " + dataSignature);
    }

    public void iap(int quantity, String productId, double productPrice, String currency) {
        log("iap " + quantity + " " + productId + " " + productPrice + " " + currency);
    }

    public void userUpdate(Map<String, String> attributes) {
        log("userUpdate " + new TreeMap<String, String>(attributes));
    }

    public void purchase(String item, String currency, int cost, int quantity) {
        log("purchase " + item + " " + currency + " " + cost + " " + quantity);
    }

    public void currencyGiven(String givenCurrency, int givenAmount) {
        log("currencyGiven " + givenCurrency + " " + givenAmount);
    }

    public void event(String name) {
        log("event " + name);
    }

    public void event(String name, Map<String, String> payload) {
        log("event " + name + " " + new TreeMap<String, String>(payload));
    }

    // Null until initOrBind
    public SwrveResourceManager getResourceManager() {
        return resourceManager;
    }
}
