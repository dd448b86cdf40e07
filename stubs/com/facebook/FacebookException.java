// Stand-in for the Facebook SDK's error type: no Facebook login is rebuilt here; the stand-in
// login reports a failed sign-in result with it.
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
