// Stand-in for the Facebook SDK's old API (com.facebook.android), not rebuilt here: an error that
// the server answered.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
