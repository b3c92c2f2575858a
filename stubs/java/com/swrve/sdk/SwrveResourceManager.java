// Stand-in for the Swrve analytics SDK's resource manager (com.swrve.sdk), not rebuilt here:
// resources come from the service, so it holds none and every lookup answers its default.
package com.swrve.sdk;

public class SwrveResourceManager {
    public String getAttributeAsString(String resourceId, String attributeId, String defaultValue) {
        return defaultValue;
    }
}
