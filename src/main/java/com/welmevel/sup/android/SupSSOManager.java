/*
 * Runs Facebook and Google sign-in for the main activity and turns a successful login into a
 * backend page load. The constructor sets up both SDKs only when the environment settings report
 * an Android app. The sign-in methods log a "start" step and launch the provider's flow. The
 * activity must forward its results to onActivityResult, which routes them to the Facebook
 * callback or to onGoogleSignInResult. On success, a URL is built from the SSO redirect URL, the
 * deep link parameters, the title ID and the token or code, and handed to postURLLoad.
 */
package com.welmevel.sup.android;

import android.content.Intent;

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
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

public class SupSSOManager {
    private static final String DEBUG_TAG = SupSSOManager.class.getName();
    private final SupMainActivity activity;
    private final SupResourceProvider supResourceProvider;
    private final SupAnalytics supAnalytics;
    private final SupUtils utils;

    // Facebook SignIn
    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Matched against ApiException.getStatusCode() in onGoogleSignInResult to choose the analytics
     * step; any other code only produces the warning log.
     */
    private static final int SIGN_IN_FAILED = 12500;
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final int SIGN_IN_CURRENTLY_IN_PROGRESS = 12502;

    /**
     * Sent with the Google sign-in intent and checked in onActivityResult to route the result; any
     * other request using the same code would be parsed as a Google sign-in result.
     */
    private static final int GOOGLE_LOGIN_REQUEST_CODE = 12349001;

    SupSSOManager(
            SupMainActivity activity,
            SupResourceProvider supResourceProvider,
            SupAnalytics supAnalytics,
            SupEnvSettings supEnvSettings,
            SupUtils utils
    ) {
        this.activity = activity;
        this.supResourceProvider = supResourceProvider;
        this.supAnalytics = supAnalytics;
        this.utils = utils;
        // When skipped, callbackManager and mGoogleSignInClient stay null, which is why
        // onActivityResult and onDestroy check for null.
        if(supEnvSettings.isAndroidApp()){
            initFacebookLogin();
            initGoogleLogin();
        }
    }

    public void onDestroy() {
        // The tracker is null when the Facebook login was never initialised.
        if (this.accessTokenTracker != null) {
            this.accessTokenTracker.stopTracking();
        }
    }

    /**
     * Swaps the app's domain in the base URL for the SSO redirect domain; callers append
     * parameters beginning with "&", so the result must already carry a query string.
     */
    private String getSsoRedirectUrl() {
        // sso url e.g. proxylogin
        return utils.replaceDomainName(this.activity.getBaseURL(), this.supResourceProvider.getDomainName(), supResourceProvider.getSSORedirectDomainName());
    }

    private void initFacebookLogin() {
        // Handle FacebookSignIn
        accessTokenTracker =  new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                SupSSOManager.this.activity.appContext.getLogger().i(DEBUG_TAG, "onCurrentAccessTokenChanged: oldAccessToken " + oldAccessToken + ", currentAccessToken: " + currentAccessToken);
            }
        };
        // The tracker only logs token changes; tracking started here is stopped in onDestroy.
        accessTokenTracker.startTracking();
        callbackManager = CallbackManager.Factory.create();
        // Registered on the shared LoginManager; these callbacks fire only after onActivityResult
        // passes the activity result to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                activity.appContext.getLogger().i(DEBUG_TAG, "FacebookCallback: onSuccess");
                // Log "Start -> Success"
                supAnalytics.logRegistrationStep("facebook", "success");
                // Example shape: redirect URL + "&" + deep link parameters +
                // "&eID=sso&ref=facebook&titleID=<id>&scope=email,public_profile&accessToken=<token>";
                // values are appended as they are, without URL encoding.
                String backendUrl = getSsoRedirectUrl() +
                        "&" + activity.getDeepLinkParameters() +
                        "&eID=sso" +
                        "&ref=facebook" +
                        "&titleID=" + supResourceProvider.getTitleID() +
                        "&scope=email,public_profile" +
                        "&accessToken=" + loginResult.getAccessToken().getToken();
                activity.postURLLoad(backendUrl);
            }

            @Override
            public void onCancel() {
                activity.appContext.getLogger().i(DEBUG_TAG, "FacebookCallback: onCancel");
                // Log "Start -> Cancel -> Facebook"
                supAnalytics.logRegistrationStep("facebook", "cancel");
            }

            @Override
            public void onError(FacebookException error) {
                activity.appContext.getLogger().i(DEBUG_TAG, "FacebookCallback: onError");
                // Log "Start -> Error -> Facebook"
                supAnalytics.logRegistrationStep("facebook", "error");
                error.printStackTrace();
            }
        });
    }

    private void onGoogleSignInResult(Intent data) {
        // getResult throws ApiException when sign-in did not succeed, so the success path below
        // runs only with a signed-in account.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // use that account to get an authentication token, which you can then send to your own server.
            GoogleSignInAccount account = task.getResult(ApiException.class);

            // Available because initGoogleLogin calls requestServerAuthCode; it is sent to the
            // backend as the "code" parameter, not as a token.
            String code = account.getServerAuthCode();

            supAnalytics.logRegistrationStep("google", "success");

            String backendUrl = getSsoRedirectUrl() +
                    "&" + activity.getDeepLinkParameters() +
                    "&eID=sso" +
                    "&ref=googleSignIn" +
                    "&titleID=" + supResourceProvider.getTitleID() +
                    "&code=" + code;

            activity.postURLLoad(backendUrl);
        } catch (ApiException e) {
            activity.appContext.getLogger().w(DEBUG_TAG, "signInResult:failed code=" + e.getStatusCode() + " " + GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));

            // Log: "Start -> Error -> Native Google Sign In"
            switch (e.getStatusCode()) {
                case SIGN_IN_FAILED:
                    supAnalytics.logRegistrationStep("google", "error");
                    activity.recordException(e);
                    break;
                case SIGN_IN_CANCELLED:
                    supAnalytics.logRegistrationStep("google", "cancel");
                    break;
                case SIGN_IN_CURRENTLY_IN_PROGRESS:
                    supAnalytics.logRegistrationStep("google", "in progress");
                    break;
            }
        }
    }

    private void initGoogleLogin() {
        // requestServerAuthCode with the SSO client ID is what makes getServerAuthCode return a
        // value later; requestEmail adds the email scope.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(this.supResourceProvider.getSSOClientID()) // get weblient id resource
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this.activity, gso);
    }

    public void signInFacebook() {
        // Log: "Start -> Start -> Facebook"
        supAnalytics.logRegistrationStep("facebook", "start");
        // The permissions requested here match the "scope=email,public_profile" sent in the
        // backend URL on success.
        LoginManager.getInstance().logInWithReadPermissions(this.activity, Arrays.asList("public_profile", "email"));
    }

    public void signOutFacebook() {
        // Log: "Sign Out -> Sign out done -> Facebook"
        supAnalytics.logRegistrationStep("facebook", "sign out done");
        LoginManager.getInstance().logOut();
    }

    public void signInGoogle() {
        // Log: "Start -> Start -> Native"
        supAnalytics.logRegistrationStep("google", "start");
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, GOOGLE_LOGIN_REQUEST_CODE);
    }

    public void signOutGoogle() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(activity, task -> {
                    supAnalytics.logRegistrationStep("google", "sign out done");
                    activity.appContext.getLogger().i(DEBUG_TAG, "Google sign out done");
                    // TODO: Revoke Google access from app so clicking Sign In and then picking a different account launches the Select Account dialog box
                    // TODO: Logging parameter "cancel" needs to be added on androidLogger
                });
    }

    /**
     * The activity must call this for every result: the Facebook manager receives all request
     * codes and picks out its own, while the Google handler runs only for
     * GOOGLE_LOGIN_REQUEST_CODE.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass the activity result back to the Facebook SDK
        if (this.callbackManager != null) {
            this.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == GOOGLE_LOGIN_REQUEST_CODE) {
            onGoogleSignInResult(data);
        }
    }
}
