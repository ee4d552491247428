/*
 * Stand-in for Google Sign-In's GoogleSignInOptions (com.google.android.gms.auth.api.signin),
 * which is not served here: what a sign-in asks for. The client passes it to the sign-in screen
 * in the sign-in intent (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false, false);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(true, false, false);

    final boolean games;
    final boolean id;
    final boolean email;

    private GoogleSignInOptions(boolean games, boolean id, boolean email) {
        this.games = games;
        this.id = id;
        this.email = email;
    }

    public static final class Builder {
        private final boolean games;
        private boolean id;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            games = options.games;
            id = options.id;
            email = options.email;
        }

        public Builder requestId() {
            id = true;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(games, id, email);
        }
    }
}
