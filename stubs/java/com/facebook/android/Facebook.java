// Stand-in for the Facebook SDK's old API (com.facebook.android) with Facebook's sign-in and Graph
// servers, not rebuilt here: the session, the sign-in result and plain HTTP calls to a Graph base
// URL that the system property facebook.graph.url names.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

public class Facebook {
    public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";

    private final String mAppId;
    private String mAccessToken = null;
    private long mAccessExpires = 0;
    private int mAuthActivityCode;
    private DialogListener mAuthDialogListener;

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public Facebook(String appId) {
        mAppId = appId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    // Milliseconds since the epoch; 0 never expires
    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    // Starts the sign-in screen; its result comes back through authorizeCallback
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        mAuthActivityCode = activityCode;
        mAuthDialogListener = listener;
        // The SDK first tries single sign-on through the Facebook app and otherwise shows its own
        // web dialog; this stub always opens the OAuth page under the Graph base URL as an
        // activity for result.
        Uri uri = Uri.parse(graphUrl() + "dialog/oauth").buildUpon()
                .appendQueryParameter("client_id", mAppId)
                .appendQueryParameter("scope", android.text.TextUtils.join(",", permissions)).build();
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), activityCode);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (requestCode != mAuthActivityCode || mAuthDialogListener == null) {
            return;
        }
        Bundle extras = (data == null) ? new Bundle() : data.getExtras();
        if (extras != null && extras.getString("error") != null) {
            mAuthDialogListener.onFacebookError(new FacebookError(extras.getString("error")));
        } else if (resultCode == Activity.RESULT_OK && extras != null) {
            setAccessToken(extras.getString("access_token"));
            long expiresIn = Long.parseLong(extras.getString("expires_in", "0"));
            setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
            mAuthDialogListener.onComplete(extras);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            mAuthDialogListener.onCancel();
        }
    }

    /**
     * The SDK's logout also clears the web view's cookies, asks the server to expire the session
     * and returns its reply; here the token and expiry are only cleared locally and nothing is
     * returned.
     */
    public void logout(Context context) throws IOException {
        setAccessToken(null);
        setAccessExpires(0);
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
        return request(graphPath, parameters, "GET");
    }

    public String request(String graphPath, Bundle parameters, String httpMethod)
            throws MalformedURLException, IOException {
        Bundle params = new Bundle(parameters);
        if (isSessionValid()) {
            params.putString("access_token", mAccessToken);
        }
        return openUrl(graphUrl() + graphPath, httpMethod, params);
    }

    // The dialog's reply reaches the listener as the shown dialog's result would
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        // Where the SDK would show a web dialog, this stub shows nothing: it POSTs the parameters
        // at once and calls the listener on the caller's thread before dialog returns.
        try {
            JSONObject reply = Util.parseJson(request("dialog/" + action, parameters, "POST"));
            Bundle values = new Bundle();
            for (Iterator<String> keys = reply.keys(); keys.hasNext();) {
                String key = keys.next();
                values.putString(key, reply.getString(key));
            }
            listener.onComplete(values);
        } catch (FacebookError e) {
            listener.onFacebookError(e);
        } catch (JSONException e) {
            listener.onFacebookError(new FacebookError(e.getMessage()));
        } catch (IOException e) {
            listener.onError(new DialogError(e.toString()));
        }
    }

    private static String graphUrl() {
        return System.getProperty(GRAPH_URL_PROPERTY, "https://graph.facebook.com/");
    }

    private static String openUrl(String url, String method, Bundle params) throws IOException {
        StringBuilder query = new StringBuilder();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value != null) {
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
        }
        boolean post = method.equals("POST");
        HttpURLConnection conn = (HttpURLConnection) new URL(post || query.length() == 0 ? url : url + "?" + query).openConnection();
        conn.setRequestMethod(method);
        if (post) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(query.toString().getBytes("UTF-8"));
            out.close();
        }
        // Graph errors come with an error status and their JSON in the body
        InputStream in = (conn.getResponseCode() >= 400) ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) != -1;) {
            body.write(buffer, 0, n);
        }
        conn.disconnect();
        return body.toString("UTF-8");
    }
}
