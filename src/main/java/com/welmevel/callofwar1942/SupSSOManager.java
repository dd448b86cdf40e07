/*
 * Runs native Facebook and Google sign-in for the web game and hands each successful login back to
 * it by loading an SSO URL in the main WebView. The constructor registers a Facebook login
 * callback and builds a Google sign-in client. signInFacebook and signInGoogle start the flows.
 * The hosting activity must forward its activity results to onActivityResult so the Facebook
 * callback manager and the Google result parser both see them. On success the URL is built from
 * the webview_url resource, the current deep-link parameters and the provider's token or server
 * auth code, then passed to the web view manager's postURLLoad.
 */
package com.welmevel.callofwar1942;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

public class SupSSOManager {
    private final MainActivity activity;
    /**
     * Receives Facebook activity results through onActivityResult and dispatches them to the
     * callback registered in HandleFacebookLogin.
     */
    private CallbackManager callbackManager;

    private static final String DEBUG_TAG = "CallOfWar";
    /**
     * Tags the Google sign-in intent so onActivityResult can tell its result apart from other
     * results.
     */
    private static final int GOOGLE_LOGIN_REQUEST_CODE = 12349001;

    private GoogleSignInClient mGoogleSignInClient;
    private static final int SIGN_IN_FAILED = 12500;
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final int SIGN_IN_CURRENTLY_IN_PROGRESS = 12502;
    private AccessTokenTracker accessTokenTracker;


    SupSSOManager(MainActivity activity) {
        this.activity = activity;
        // Both setups run in the constructor, so callbackManager and mGoogleSignInClient are
        // non-null before any public method can be called.
        HandleFacebookLogin();
        HandleGoogleLogin();
    }

    private void HandleFacebookLogin() {
        // The tracker only logs token changes. It is started here and stopped in onDestroy.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                Log.i(DEBUG_TAG, "onCurrentAccessTokenChanged: oldAccessToken " + oldAccessToken + ", currentAccessToken: " + currentAccessToken);
            }
        };
        accessTokenTracker.startTracking();

        callbackManager = CallbackManager.Factory.create();
        // LoginManager is a process-wide singleton, so Facebook login results that pass through
        // callbackManager reach this callback.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i(DEBUG_TAG, "FacebookCallback: onSuccess");
                        SupAnalytics.getInstance().logRegistrationStep("facebook", "success");
                        // Example tail with deep-link parameters "x=1":
                        // "&x=1&eID=sso&ref=facebook&titleID=510&scope=email,public_profile&accessToken="
                        // followed by the token string. Only the deep-link part and the token
                        // vary.
                        String url = activity.getString(R.string.webview_url) +
                                "&" + activity.supWebViewManager.getDeepLinkParameters() +
                                "&eID=sso&ref=facebook&titleID=510" +
                                "&scope=email,public_profile" +
                                "&accessToken=" + loginResult.getAccessToken().getToken();
                        // postURLLoad posts the load to the web view's UI thread, so this callback
                        // does not need to run there itself.
                        activity.supWebViewManager.postURLLoad(url);
                    }

                    @Override
                    public void onCancel() {
                        Log.i(DEBUG_TAG, "FacebookCallback: onCancel");
                        SupAnalytics.getInstance().logRegistrationStep("facebook", "cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.i(DEBUG_TAG, "FacebookCallback: onError");
                        SupAnalytics.getInstance().logRegistrationStep("facebook", "error");
                        // Errors are only logged and reported to analytics. Nothing is retried and
                        // no URL is loaded.
                        exception.printStackTrace();
                    }
                });
    }

    private void HandleGoogleLogin() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
        // requestServerAuthCode makes the returned account carry a one-time server auth code,
        // which onGoogleSignInResult sends to the server instead of any token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(GOOGLE_WEB_CLIENT_ID)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this.activity, gso);
    }

    private void onGoogleSignInResult(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult throws ApiException when sign-in did not succeed, so the lines below only
            // run with a signed-in account.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String serverAuthCode = account.getServerAuthCode();
            SupAnalytics.getInstance().logRegistrationStep("google", "success");
            // Same URL shape as the Facebook path, but with ref=googleSignIn and the server auth
            // code in the code parameter.
            String url = activity.getString(R.string.webview_url) +
                    "&" + activity.supWebViewManager.getDeepLinkParameters() +
                    "&eID=sso&ref=googleSignIn&titleID=510&code=" + serverAuthCode;
            activity.supWebViewManager.postURLLoad(url);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(DEBUG_TAG, "signInResult:failed code=" + e.getStatusCode());
            // Codes other than these three get only the warning log above, with no analytics step.
            switch (e.getStatusCode()){

                case SIGN_IN_FAILED:
                    SupAnalytics.getInstance().logRegistrationStep("google", "error");
                    break;
                case SIGN_IN_CANCELLED:
                    SupAnalytics.getInstance().logRegistrationStep("google", "cancel");
                    break;
                case SIGN_IN_CURRENTLY_IN_PROGRESS:
                    SupAnalytics.getInstance().logRegistrationStep("google", "in progress");
                    break;
            }
        }
    }

    private void signOutFacebook(){
        SupAnalytics.getInstance().logRegistrationStep("facebook", "sign out done");
        LoginManager.getInstance().logOut();
    }

    /**
     * The completion listener runs whether or not the sign-out task succeeded, so "sign out done"
     * is logged either way.
     */
    private void signOutGoogle(){
        // Google sign out
        mGoogleSignInClient.signOut().addOnCompleteListener(this.activity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        SupAnalytics.getInstance().logRegistrationStep("google", "sign out done");
                        Log.i(DEBUG_TAG, "Google sign out done");
                    }
                });
    }

    /**
     * Every result goes to the Facebook callback manager. Only results with
     * GOOGLE_LOGIN_REQUEST_CODE are parsed as Google sign-in.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GOOGLE_LOGIN_REQUEST_CODE) {
            onGoogleSignInResult(data);
        }
    }

    /**
     * Stops the tracker started in HandleFacebookLogin. After this, token changes are no longer
     * logged.
     */
    public void onDestroy() {
        accessTokenTracker.stopTracking();
    }

    public void signInFacebook(){
        SupAnalytics.getInstance().logRegistrationStep("facebook", "start");
        // The outcome arrives later through onActivityResult, then callbackManager, then the
        // FacebookCallback registered in HandleFacebookLogin.
        LoginManager.getInstance().logInWithReadPermissions(this.activity, Arrays.asList("public_profile", "email"));
    }

    public void signInGoogle(){
        SupAnalytics.getInstance().logRegistrationStep("google", "start");
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result returns to the activity with this request code, which onActivityResult uses
        // to route it to onGoogleSignInResult.
        activity.startActivityForResult(signInIntent, GOOGLE_LOGIN_REQUEST_CODE);
    }


}
