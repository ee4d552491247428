/*
 * Handles Google account sign-in for the channel layer. doInit builds the client, and doLogin
 * starts the sign-in screen and keeps the listener. The host activity's result reaches
 * doActivityResult, which turns it into a cancel, success or failure callback. Logout and
 * unregister both sign out through the same client, while doLocalUser and doValidLogin read the
 * cached last signed-in account.
 */
package io.lorrerel.channel.google.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import io.lorrerel.channel.LorreRelChannel;
import io.lorrerel.channel.LorreRelChannelInterface;
import io.lorrerel.channel.LorreRelChannelListener;
import io.lorrerel.channel.LorreRelChannelType;
import io.lorrerel.channel.LorreRelUserInfo;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelLog;

/**
 * Plain Google Sign-In channel. It follows the same flow as the Play Games channel, without games
 * scopes, and is keyed on LorreRelChannelType.GOOGLE.
 */
public class LorreRelGoogleSignin implements LorreRelChannelInterface {

    /**
     * Null until doInit runs; the login and sign-out calls all dereference it.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Replaced on each doLogin; doActivityResult reports only to the latest listener.
     */
    private LorreRelChannelListener mLoginListener;
    private int mRequestCode;

    /**
     * Needs LorreRel's application context to exist, since it reads the version from resources.
     */
    public LorreRelGoogleSignin() {
        String version = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_googlesignin_version);
        Log.i("version", "LorreRelGoogleSignin : " + version);
    }

    /**
     * Must run before doLogin, doLogout or doUnregister. DEFAULT_SIGN_IN is built without
     * requestEmail, so the email passed to LorreRelUserInfo in doLocalUser may be null.
     */
    @Override
    public void doInit(Activity activity) {
        LorreRelLog.d("doInit");
        // Create the client used to sign in.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build());
    }

    /**
     * doActivityResult handles the result only when requestCode equals the GOOGLE channel code, so
     * any other value leaves this listener uncalled.
     */
    @Override
    public void doLogin(Activity activity, int requestCode, @NonNull LorreRelChannelListener loginListener) {
        LorreRelLog.d("doLogin - " + requestCode);
        mRequestCode = requestCode;
        mLoginListener = loginListener;
        activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), mRequestCode);
    }

    @Override
    public void doLocalUser(Activity activity, @NonNull LorreRelListener listener) {
        LorreRelLog.d("doLocalUser");
        if (null == listener) return;

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            Uri profileUri = account.getPhotoUrl();
            // A missing photo is passed as an empty string, not null.
            LorreRelUserInfo user = new LorreRelUserInfo(account.getId(), account.getDisplayName(), profileUri != null ? profileUri.toString() : "", account.getEmail());
            listener.onSuccess(user);
        } else {
            listener.onFailure(new LorreRelError(2000, "not logined. Did you call login api?"));
        }
    }

    /**
     * The listener is told of success at once; the sign-out Task is not awaited.
     */
    @Override
    public void doLogout(Activity activity, LorreRelListener listener) {
        LorreRelLog.d("doLogout");
        mGoogleSignInClient.signOut();
        if (null != listener) listener.onSuccess("");
    }

    /**
     * Same sign-out as doLogout, but with no callback.
     */
    @Override
    public void doUnregister(Activity activity) {
        LorreRelLog.d("doUnregister");
        mGoogleSignInClient.signOut();
    }

    @Override
    public boolean doValidLogin(Activity activity) {
        LorreRelLog.d("doValidLogin");
        return (GoogleSignIn.getLastSignedInAccount(activity) != null);
    }

    /**
     * Example: with a base of 100 and a GOOGLE ordinal of 1, only code 101 is consumed and gives
     * true; any other code returns false and is left untouched.
     */
    @Override
    public boolean doActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LorreRelLog.d("onActivityResult - requestCode : " + requestCode + ", resultCode : " + resultCode);
        // Login requests use the channel ordinal offset by a fixed base code.
        if (requestCode != LorreRelChannelType.GOOGLE.ordinal() + LorreRelChannel.REQUEST_CODE_BASE)
            return false;

        // A canceled result goes straight to onCancel without parsing data.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (null != mLoginListener) mLoginListener.onCancel();
        } else {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Throws ApiException when sign-in failed; its status code becomes the failure
                // message as text, so a status of 7 is reported as "7".
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (null != mLoginListener) {
                    if (null != account) {
                        LorreRelLog.v("account - " + account.getId());
                        LorreRelLog.v("account - " + account.getEmail());
                        mLoginListener.onSuccess("");
                    } else {
                        LorreRelLog.d("account is null");
                        mLoginListener.onFailure(new LorreRelError(2003, "account is null"));
                    }
                } else {
                    LorreRelLog.d("login successful but did not set mLoginLister. so event was ignored!");
                }
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                if (null != mLoginListener)
                    mLoginListener.onFailure(new LorreRelError(2003, "" + e.getStatusCode()));
            }
        }
        return true;
    }
}
