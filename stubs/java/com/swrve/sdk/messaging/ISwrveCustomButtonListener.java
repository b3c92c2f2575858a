// Stand-in for the Swrve analytics SDK (com.swrve.sdk.messaging), not rebuilt here.
package com.swrve.sdk.messaging;

public interface ISwrveCustomButtonListener {
    void onAction(String offerId, String action);
}
