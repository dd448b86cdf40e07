// Stand-in for Google Sign-In's entry point: no Google sign-in is rebuilt here. The sign-in
// activity's result data decides the completed task getSignedInAccountFromIntent returns: data
// with EXTRA_SERVER_AUTH_CODE is a signed-in account; null data (what a cancelled activity gives)
// is an ApiException SIGN_IN_CANCELLED; other data an ApiException with the code in
// EXTRA_STATUS_CODE, else SIGN_IN_FAILED.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_EMAIL_REQUESTED = "email_requested";
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_STATUS_CODE = "status_code";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Returns an already completed task, so its result can be read at once. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        String serverAuthCode = data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
        if (serverAuthCode != null) {
            GoogleSignInAccount account = new GoogleSignInAccount(serverAuthCode, data.getStringExtra(EXTRA_EMAIL));
            return Tasks.forResult(account);
        }
        int statusCode = data.getIntExtra(EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_FAILED);
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }
}
