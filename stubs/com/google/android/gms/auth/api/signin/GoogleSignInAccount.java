// Stand-in for a Google Sign-In account: no Google sign-in is rebuilt here; it carries the server
// auth code (and e-mail, when given) that the sign-in activity's result brought back.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String serverAuthCode;
    private final String email;

    /**
     * The email has no getter, unlike the real account's getEmail.
     */
    GoogleSignInAccount(String serverAuthCode, String email) {
        this.serverAuthCode = serverAuthCode;
        this.email = email;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{email=" + email + "}";
    }
}
