// Stand-in for the Google Sign-In client: no Google sign-in is rebuilt here. Its sign-in intent
// (GoogleSignIn.ACTION_SIGN_IN, with the asked options as extras) is for a run to see and answer;
// signing out completes its task on the main looper.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        if (options.getServerClientId() != null) {
            intent.putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        }
        intent.putExtra(GoogleSignIn.EXTRA_EMAIL_REQUESTED, options.isEmailRequested());
        return intent;
    }

    public Task<Void> signOut() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // Signs nothing out; the task just succeeds on the main looper.
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(null));
        return source.getTask();
    }
}
