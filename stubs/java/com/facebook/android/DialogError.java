// Stand-in for the Facebook SDK's old API (com.facebook.android), not rebuilt here: a dialog
// that could not reach the server.
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
