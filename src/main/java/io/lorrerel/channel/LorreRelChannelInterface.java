package io.lorrerel.channel;

import android.app.Activity;
import android.content.Intent;

import io.lorrerel.common.LorreRelListener;

/**
 * A login channel (a sign-in provider). LorreRelChannel runs doInit when the channel is added,
 * then drives the rest.
 */
public interface LorreRelChannelInterface {

    void doInit(Activity activity);

    /**
     * Starts the provider's sign-in. The listener gets onSuccess("") once signed in (the account
     * is then read with doLocalUser), onCancel or onFailure.
     */
    void doLogin(Activity activity, int requestCode, LorreRelChannelListener<String> listener);

    /**
     * Answers the signed-in account as a LorreRelUserInfo.
     */
    void doLocalUser(Activity activity, LorreRelListener<LorreRelUserInfo> listener);

    void doLogout(Activity activity, LorreRelListener<String> listener);

    void doUnregister(Activity activity);

    boolean doValidLogin(Activity activity);

    /**
     * True when the channel took the result (it was this channel's login request code).
     */
    boolean doActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
