// Stand-in for the Facebook SDK's access token: no Facebook login is rebuilt here; a token is
// the string a login result brought back, and the current token is kept here (set on a successful
// sign-in, cleared on sign-out) and reported to the tracking AccessTokenTrackers.
package com.facebook;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;

    /**
     * Takes only the token string; the SDK's constructor also needs application and user ids.
     */
    public AccessToken(String token) {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("Access token must not be empty");
        }
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /** Replaces the current token; tracking AccessTokenTrackers hear of a change on the main looper. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = currentAccessToken;
            currentAccessToken = accessToken;
        }
        boolean changed = old == null ? accessToken != null : !old.equals(accessToken);
        if (changed) {
            AccessTokenTracker.notifyChanged(old, accessToken);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AccessToken && token.equals(((AccessToken) other).token);
    }

    @Override
    public int hashCode() {
        return token.hashCode();
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + token + "}";
    }
}
