/*
 * Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms.auth.api.signin), which is
 * not served here.
 *
 * The sign-in screen is another app: GoogleSignInClient.getSignInIntent() gives an intent with the
 * action ACTION_SIGN_IN (and the boolean extras "games", "requestId", "requestEmail" telling the
 * screen what is asked). The screen answers the activity result:
 *   RESULT_OK with the extras
 *     "id"          (String, required) the account id,
 *     "displayName" (String) the name,
 *     "email"       (String) the email,
 *     "photoUrl"    (String, optional) the profile photo,
 *   or RESULT_OK with the extra "statusCode" (int) for a failed sign-in; a result without "id"
 *   (or with no intent) fails with SIGN_IN_FAILED (12500).
 *   RESULT_CANCELED when the user backed out.
 * getSignedInAccountFromIntent turns that intent into the account, whose getResult(...) throws
 * ApiException(statusCode) on failure, and makes the account the last signed-in account. That is
 * kept in the app's SharedPreferences (file "google_signin") until GoogleSignInClient.signOut().
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_GAMES = "games";
    static final String EXTRA_REQUEST_ID = "requestId";
    static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    public static final int SIGN_IN_FAILED = 12500;

    private static final String PREFS = "google_signin";

    /** The application whose preferences hold the account; set by getClient. */
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(context, options);
    }

    /** The last signed-in account, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            return null;
        }
        return new GoogleSignInAccount(id, prefs.getString("displayName", null),
                prefs.getString("email", null), prefs.getString("photoUrl", null));
    }

    /** Reads the sign-in screen's answer (see the top of this file). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            int status = data != null ? data.getIntExtra("statusCode", SIGN_IN_FAILED) : SIGN_IN_FAILED;
            return Task.forException(new ApiException(status));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("id"),
                data.getStringExtra("displayName"), data.getStringExtra("email"),
                data.getStringExtra("photoUrl"));
        if (appContext != null) {
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("id", account.getId())
                    .putString("displayName", account.getDisplayName())
                    .putString("email", account.getEmail())
                    .putString("photoUrl", account.getPhotoUrlString())
                    .apply();
        }
        return Task.forResult(account);
    }

    static void forget(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
