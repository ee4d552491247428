/*
 * Adapts the Naver OAuth login library to the app's channel interface. doInit must run first: it
 * stores the library singleton in a static field and initialises it from string resources, and
 * every other method reads that field. doLogin, doLogout and doValidLogin hand off to the library
 * and turn its outcome into listener calls, with error code 2003 for failures. doLocalUser fetches
 * the signed-in user's profile on a background thread and returns a LorreRelUserInfo on the UI
 * thread.
 */
package io.lorrerel.channel.naver;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import io.lorrerel.channel.LorreRelChannelInterface;
import io.lorrerel.channel.LorreRelChannelListener;
import io.lorrerel.channel.LorreRelUserInfo;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelLog;

import org.json.JSONObject;

public class LorreRelNaver implements LorreRelChannelInterface {

    /**
     * Static, so all instances share one library handle. It is null until doInit runs, and the
     * other methods dereference it, so doInit must be called first.
     */
    private static OAuthLogin mOAuthLoginInstance;

    public LorreRelNaver() {
        // Reading the version string needs LorreRel's application context, so LorreRel must be set
        // up before this class is constructed.
        Log.i("version", "LorreRelNaver : " + LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_channelnaver_version));
    }

    @Override
    public void doInit(Activity activity) {
        LorreRelLog.d("doInit");

        mOAuthLoginInstance = OAuthLogin.getInstance();
        String client_id = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_naver_clientid);
        String secret_id = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_naver_secretid);
        String app_title = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_app_title);

        // Only the id and the secret are required. The app title is not checked and is passed to
        // init as read.
        if (TextUtils.isEmpty(client_id) || TextUtils.isEmpty(secret_id)) {
            throw new IllegalArgumentException("If use NaverLogin that you must set 'lorrerel_naver_clientid' and 'lorrerel_naver_secretid' in build.gradle!");
        }

        mOAuthLoginInstance.init(activity, client_id, secret_id, app_title);
    }

    @Override
    public void doLogin(final Activity activity, int requestCode, @NonNull final LorreRelChannelListener listener) {
        LorreRelLog.d("doLogin - " + requestCode);

        // requestCode is only logged. The library reports the outcome to the handler below, which
        // is why doActivityResult has nothing to do.
        mOAuthLoginInstance.startOauthLoginActivity(activity, new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
                if (success) {
                    if (listener != null) {
                        // Success carries an empty string rather than a token. The profile is
                        // obtained separately through doLocalUser.
                        listener.onSuccess("");
                    }
                } else {
                    OAuthErrorCode errorCode = mOAuthLoginInstance.getLastErrorCode(activity);
                    String errorDesc = mOAuthLoginInstance.getLastErrorDesc(activity);

                    if (listener != null) {
                        // A user cancel becomes onCancel, not an error. Every other failure
                        // becomes error 2003 carrying the library's code and description, as
                        // "errorCode : X, errorDesc : Y".
                        if (errorCode == OAuthErrorCode.CLIENT_USER_CANCEL) {
                            listener.onCancel();
                        } else {
                            listener.onFailure(new LorreRelError(2003, "errorCode : " + errorCode.getCode() + ", errorDesc : " + errorDesc));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void doLocalUser(Activity activity, @NonNull LorreRelListener listener) {
        LorreRelLog.d("doLocalUser");

        // A missing activity or listener is only logged, so the caller gets no callback at all.
        if (activity == null || listener == null) {
            LorreRelLog.w("required activity and listener");
            return;
        }

        // The profile request is network I/O, so it runs on the task's background thread, and the
        // result comes back on the UI thread in onPostExecute.
        new RequestApiTask(activity, listener).execute();
    }

    @Override
    public void doLogout(Activity activity, LorreRelListener serviceProviderListener) {
        LorreRelLog.d("doLogout");

        // Logout happens only when a listener is supplied. Success is then reported at once with
        // an empty string.
        if (serviceProviderListener != null) {
            mOAuthLoginInstance.logout(activity);
            serviceProviderListener.onSuccess("");
        }
    }

    @Override
    public void doUnregister(Activity activity) {
        LorreRelLog.d("doUnregister");
    }

    @Override
    public boolean doValidLogin(Activity activity) {
        LorreRelLog.d("doValidLogin");

        // True only for the OK state; any other state the library reports counts as not logged in.
        return mOAuthLoginInstance.getState(activity) == OAuthLoginState.OK;
    }

    @Override
    public boolean doActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Always false, since the login result reaches doLogin's handler instead.
        return false;
    }

    /**
     * Fetches the signed-in user's profile with the stored access token and turns the JSON reply
     * into a LorreRelUserInfo or a 2003 error.
     */
    private class RequestApiTask extends AsyncTask<Void, Void, String> {

        private Activity activity;
        private LorreRelListener listener;

        public RequestApiTask(Activity activity, LorreRelListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = "https://openapi.naver.com/v1/nid/me";
            String at = mOAuthLoginInstance.getAccessToken(activity);
            return mOAuthLoginInstance.requestApi(activity, at, url);
        }

        protected void onPostExecute(String content) {
            try {
                JSONObject json = new JSONObject(content);

                // Both fields must match exactly: resultcode "00" and message "success". Any other
                // pair goes to the failure branch, including missing fields, which optString reads
                // as empty strings.
                if (json.optString("resultcode").equals("00") && json.optString("message").equals("success")) {
                    // optString returns the nested object's JSON text, which is parsed again to
                    // read its fields.
                    JSONObject profile = new JSONObject(json.optString("response"));

                    // The third user-info field is left empty. An absent id, name or email comes
                    // through as an empty string.
                    listener.onSuccess(new LorreRelUserInfo(profile.optString("id"), profile.optString("name"), "", profile.optString("email")));
                } else {
                    listener.onFailure(new LorreRelError(2003, json.optString("resultcode") + ", " +  json.optString("message")));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A null or malformed body throws during parsing and also ends as error 2003.
                // String.valueOf turns a null exception message into "null".
                listener.onFailure(new LorreRelError(2003, String.valueOf(e.getMessage())));
            }
        }
    }
}
