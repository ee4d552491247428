/*
 * Stand-in for the Naver login SDK's OAuthLoginHandler (com.nhn.android.naverlogin), which is not
 * served here: the answer of a sign-in, run on the main thread.
 */
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
