/*
 * Stand-in for the Naver login SDK's OAuthLoginState (com.nhn.android.naverlogin.data), which is
 * not served here: whether the app is initialised and signed in.
 */
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    NEED_INIT,
    NEED_LOGIN,
    OK
}
