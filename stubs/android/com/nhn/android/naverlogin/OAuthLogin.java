/*
 * Stand-in for the Naver login SDK's OAuthLogin (com.nhn.android.naverlogin), which is not served
 * here. There is no Naver app or server on this machine, so this is a plain local sign-in:
 * startOauthLoginActivity signs in the device's local Naver user (made once, with a random id,
 * and kept in the app's SharedPreferences file "naver_oauth"), gives it a fresh access token and
 * posts handler.run(true) on the main thread (run(false) with CLIENT_ERROR_NO_CLIENTID before
 * init). requestApi for ".../v1/nid/me" answers the profile of the user that the access token
 * belongs to, as {"resultcode":"00","message":"success","response":{"id","name","email"}}; an
 * unknown or ended token gets {"resultcode":"024","message":"Authentication failed"}. logout ends
 * the sign-in.
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class OAuthLogin {
    private static final OAuthLogin INSTANCE = new OAuthLogin();
    private static final String PREFS = "naver_oauth";

    private String clientId;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private String lastErrorDesc = "";

    public static OAuthLogin getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
    }

    public void startOauthLoginActivity(Activity activity, final OAuthLoginHandler handler) {
        final boolean success = clientId != null;
        if (success) {
            SharedPreferences prefs = prefs(activity);
            String id = prefs.getString("id", null);
            SharedPreferences.Editor editor = prefs.edit();
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                editor.putString("id", id).putString("name", "naver_" + id.substring(0, 8));
            }
            editor.putString("access_token", UUID.randomUUID().toString()).apply();
            lastErrorCode = OAuthErrorCode.NONE;
            lastErrorDesc = "";
        } else {
            lastErrorCode = OAuthErrorCode.CLIENT_ERROR_NO_CLIENTID;
            lastErrorDesc = "init was not called";
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.run(success);
            }
        });
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public void logout(Context context) {
        prefs(context).edit().remove("access_token").apply();
    }

    public OAuthLoginState getState(Context context) {
        if (clientId == null) {
            return OAuthLoginState.NEED_INIT;
        }
        return getAccessToken(context) != null ? OAuthLoginState.OK : OAuthLoginState.NEED_LOGIN;
    }

    /** The signed-in user's access token, or null. */
    public String getAccessToken(Context context) {
        return prefs(context).getString("access_token", null);
    }

    /** Answers the API at url for the user of the access token (see the top of this file). */
    public String requestApi(Context context, String accessToken, String url) {
        SharedPreferences prefs = prefs(context);
        try {
            JSONObject answer = new JSONObject();
            if (accessToken == null || !accessToken.equals(prefs.getString("access_token", null))) {
                return answer.put("resultcode", "024").put("message", "Authentication failed").toString();
            }
            if (url == null || !url.endsWith("/v1/nid/me")) {
                return answer.put("resultcode", "404").put("message", "Not Found").toString();
            }
            String id = prefs.getString("id", "");
            JSONObject profile = new JSONObject()
                    .put("id", id)
                    .put("name", prefs.getString("name", ""))
                    .put("email", prefs.getString("name", "") + "@localhost");
            return answer.put("resultcode", "00").put("message", "success").put("response", profile).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
