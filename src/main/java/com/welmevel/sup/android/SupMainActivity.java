/*
 * Base activity that connects one screen's Android lifecycle to the app's shared managers reached
 * through appContext. A subclass's initialize() must leave appContext set, because onCreate reads
 * it right after. Each lifecycle callback forwards to the web view, notification, analytics, sound
 * and purchase managers and updates the isInBackground flag, which SupPurchaseManager checks
 * before billing work. Intents with a data URI are treated as deep links: their query can replace
 * the base URL and pick a ProductionMachine, and getBaseURL uses both to build the start address.
 * The activity also installs Helpshift when an app key is configured and sets a default uncaught
 * exception handler that hands errors to the web client once it is ready.
 */
package com.welmevel.sup.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.welmevel.sup.android.billing.BillingService;
import com.welmevel.sup.android.environment.ProductionEnvironment;
import com.welmevel.sup.android.environment.ProductionMachine;
import com.welmevel.sup.android.util.SupCrashLogger;
import com.welmevel.sup.android.util.SupportChatUtils;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.helpshift.Helpshift;
import com.helpshift.UnsupportedOSVersionException;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SupMainActivity extends AppCompatActivity {

  private static final String DEBUG_TAG = SupMainActivity.class.getName();
  /**
   * restartMainWebView rebuilds the web view at most this many times per activity instance. With
   * 3, calls one to three raise the counter from 0 to 3 and set the view up again, and the fourth
   * call only cleans up.
   */
  private final int WEBVIEW_RECOVER_LIMIT = 3;
  public AppContext appContext;
  /** webview reload safetynet */
  private int rendererCrashCounter = 0;
  /** System UI visibility flags used to hide the status and navigation bars. */
  int removeNavBarFlags =
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

  /**
   * onDestroy stops this with shutdownNow, so work still queued at that point is dropped and a
   * running task is interrupted.
   */
  final ExecutorService executorService = Executors.newSingleThreadExecutor();

  /** Production machine actually being used. Resolved from deep link params */
  public ProductionMachine machine;

  /**
   * Filled from the customBaseURL deep link parameter; while it is non-null, getRequiredUrl uses
   * it in place of the resource provider's web URL. It is reset only when a deep link with a query
   * arrives.
   */
  @Nullable protected String customBaseURL = null;
  /**
   * True from onCreate until onStart or onResume clears it, and true again after onPause, onStop
   * or onDestroy. SupPurchaseManager skips offer, consume and promo calls while it is true.
   */
  private boolean isInBackground = false;
  /** This activity's uncaught exception handler and the default handler it wraps. */
  private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
  /**
   * Kept so onDestroy can put it back as the default handler.
   */
  private Thread.UncaughtExceptionHandler oldUncaughtExceptionHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must come first, because every later step reads appContext.
    initialize();

    appContext.getLogger().i(DEBUG_TAG, "---------------- onCreate ----------------");

    // The same non-empty app key check also gates openFAQ and openLiveSupportChat.
    if (hasNativeUserSupportSystem()) {
      initializeHelpshift();
    }

    if (appContext.getResourceProvider().isAllowRotation()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // apps with their own keyboard handling drop the layout flags
    if (appContext.getResourceProvider().hasNativeKeyboardHandling()) {
      // Only the immersive, fullscreen and hide-navigation flags remain, so content is no longer
      // laid out under the hidden bars.
      removeNavBarFlags =
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    // Until onStart clears this, purchase calls made before the activity is visible return early.
    setInBackground(true);

    if (appContext.getResourceProvider().isDidomiEnabled()) {
      appContext.getSupDidomi().initialize();
    }
  }

  private void initializeHelpshift() {
    SupResourceProvider supResourceProvider = appContext.getResourceProvider();
    appContext
        .getLogger()
        .i(
            DEBUG_TAG,
            "initializeHelpshift with app key: "
                + supResourceProvider.getHelpshiftAppKey()
                + ", and domain: "
                + supResourceProvider.getHelpshiftDomain());

    Map<String, Object> config = new HashMap<>();
    config.put("enableInAppNotification", true);
    try {
      Helpshift.install(
          getApplication(),
          supResourceProvider.getHelpshiftAppKey(),
          supResourceProvider.getHelpshiftDomain(),
          config);
      // The language is set only after a successful install; an UnsupportedOSVersionException
      // skips it and is recorded instead of failing onCreate.
      setSupportLanguage(supResourceProvider.getForcedSupportLanguageShort());
    } catch (UnsupportedOSVersionException exception) {
      recordException("Helpshift is not supported on this device", exception);
    }
  }

  private void setSupportLanguage(String language) {
    // A null or empty language makes no Helpshift call at all.
    if (!Strings.isNullOrEmpty(language)) {
      Helpshift.setLanguage(language);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    appContext.getLogger().i(DEBUG_TAG, "---------------- onConfigurationChanged ----------------");
    super.onConfigurationChanged(configuration);
    if (configuration == null) {
      return;
    }
    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      appContext.getLogger().i(DEBUG_TAG, "Orientation Change: Landscape");
    } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      appContext.getLogger().i(DEBUG_TAG, "Orientation Change: Portrait");
    }
  }

  @Override
  protected void onStart() {
    // Runs before super.onStart; the guard inside keeps a second onStart from wrapping the handler
    // again.
    setupUncaughtExceptionHandler();
    super.onStart();
    appContext.getLogger().i(DEBUG_TAG, "---------------- onStart ----------------");
    appContext.getSupNotificationManager().onStart();
    appContext.getSupWebViewManager().onStart();
    appContext.getSupAnalytics().onStart();
    appContext.getSoundManager().onStart();
    appContext.getSupPurchaseManager().onStart();

    setInBackground(false);
  }

  @Override
  protected void onStop() {
    appContext.getLogger().i(DEBUG_TAG, "---------------- onStop ----------------");
    appContext.getSupWebViewManager().onStop();
    appContext.getSupNotificationManager().onStop();
    appContext.getSupAnalytics().onStop();
    appContext.getSoundManager().onStop();
    appContext.getSupPurchaseManager().onStop();
    setInBackground(true);
    super.onStop();
  }

  public void restartMainWebView() {
    appContext
        .getLogger()
        .i(DEBUG_TAG, "restartMainWebView numberOfCrashes: " + rendererCrashCounter + " / " + WEBVIEW_RECOVER_LIMIT);
    SupCrashLogger supCrashLogger = appContext.getSupAnalytics().getCrashLogger();
    SupWebViewManager supWebViewManager = appContext.getSupWebViewManager();
    // The old main web view is cleaned up first, whether or not it is rebuilt.
    supWebViewManager.cleanupMainWebView();
    // Once the limit is reached, the activity stays without a main web view and the reason is
    // saved as the last action.
    if (rendererCrashCounter >= WEBVIEW_RECOVER_LIMIT) {
      // recover limit reached, the web view is not set up again
      supCrashLogger.saveLastAction("crash_webview_recover_limit_reached");
      supCrashLogger.updateLastActionOnPreviousSession();
    } else {
      rendererCrashCounter++;
      supCrashLogger.updateLastActionOnPreviousSession();
      supWebViewManager.setupMainWebView();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    appContext.getLogger().i(DEBUG_TAG, "onNewIntent");
    super.onNewIntent(intent);

    // A data URI takes priority. The notification check runs only when HandleDeepLink returns
    // false, which happens with no data URI or after an exception.
    if (HandleDeepLink(intent)) {
      appContext.getSupWebViewManager().loadURLWithDeepLinkToWebView();
    } else {
      if (appContext.getSupNotificationManager().isOpenedFromNotification(intent)) {
        appContext.getSupNotificationManager().onNotificationClicked(intent);
      }
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    appContext.getSupWebViewManager().onWindowFocusChanged(hasFocus);
    // The flags are reapplied on every focus change, so bars shown while the window lacked focus
    // are hidden again.
    getWindow().getDecorView().setSystemUiVisibility(removeNavBarFlags);

    // Analytics open and close actions follow window focus, not onResume or onPause, so a dialog
    // taking focus also logs a close.
    if (hasFocus) {
      appContext.getSupAnalytics().logOpenAction();
    } else {
      appContext.getSupAnalytics().logCloseAction();
    }
  }

  @Override
  protected void onPause() {
    appContext.getLogger().i(DEBUG_TAG, "---------------- onPause ----------------");
    appContext.getSupWebViewManager().onPause();
    appContext.getSupAnalytics().onPause();
    setInBackground(true);
    super.onPause();
  }

  @Override
  protected void onResume() {
    appContext.getLogger().i(DEBUG_TAG, "---------------- onResume ----------------");
    super.onResume();
    appContext.getSupAnalytics().onResume();
    // Pending notifications are cleared on every resume, not only when the app was opened from
    // one.
    appContext.getSupNotificationManager().RemoveAllNotifications();
    appContext.getSupWebViewManager().onResume();
    appContext.getSoundManager().onResume();
    appContext.getSupPurchaseManager().onResume();
    setInBackground(false);
  }

  @Override
  protected void onDestroy() {
    appContext.getLogger().i(DEBUG_TAG, "---------------- onDestroy ----------------");
    appContext.getSupAnalytics().onDestroy();
    appContext.getSupWebViewManager().onDestroy();
    appContext.getSupPurchaseManager().onDestroy();
    appContext.getSupSSOManager().onDestroy();
    appContext.getSoundManager().onDestroy();
    executorService.shutdownNow();
    // The destroyed activity is no longer referenced by the default handler.
    if (Thread.getDefaultUncaughtExceptionHandler() == uncaughtExceptionHandler) {
      // The previous handler is restored only if this activity's handler is still the default, so
      // a handler installed later is not overwritten.
      Thread.setDefaultUncaughtExceptionHandler(oldUncaughtExceptionHandler);
    }
    setInBackground(true);
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true stops the default back handling; the web view manager alone decides what back
    // does.
    if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_BACK) {
      appContext.getSupWebViewManager().onBackKeyDown();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result goes to both managers, in this order.
    appContext.getSupSSOManager().onActivityResult(requestCode, resultCode, data);
    appContext.getSupPurchaseManager().onActivityResult(requestCode, resultCode, data);
  }

  private void setupUncaughtExceptionHandler() {
    // Set up once: a later onStart must not wrap this activity's handler again.
    if (uncaughtExceptionHandler != null) {
      return;
    }
    final Thread.UncaughtExceptionHandler
        oldHandler =
        Thread.getDefaultUncaughtExceptionHandler();
    // Kept in a field so onDestroy can restore it.
    oldUncaughtExceptionHandler = oldHandler;
    // Setup android Native uncaught exception handler
    uncaughtExceptionHandler =
        (thread, throwable) -> {
          // When the web client accepts the exception, it is neither recorded nor passed to the
          // previous handler.
          if (!handleException(throwable)) {
            this.recordException(throwable);

            if (oldHandler != null) {
              // Do the old or default handler
              oldHandler.uncaughtException(thread, throwable);
            }
          }
        };
    Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
  }

  public boolean handleException(Throwable e) {
    SupJavascriptInterface jsInterface = appContext.getJsInterface();
    // Returns false when there is no interface or the client is not ready yet, so the caller falls
    // back to recording.
    if (jsInterface != null && jsInterface.isClientReady) {
      jsInterface.onJavaException(e);
      return true;
    } else {
      return false;
    }
  }

  public void onClientReady(String gameID) {
    appContext.getSupWebViewManager().onClientReady(gameID);
    appContext.getSupPurchaseManager().tryToConsumeOwnedProducts();
    appContext.getSupNotificationManager().onClientReady();
    // The Helpshift language is then taken from the client, replacing any forced language set at
    // install.
    gatherAndSetSupportLanguage();
  }

  private void gatherAndSetSupportLanguage() {
    appContext
        .getJsInterface()
        .getClientLanguage(
            jsonString -> {
              try {
                appContext.getLogger().i(DEBUG_TAG, "Client Language json: " + jsonString);
                // Any runtime failure is caught and recorded. For example, "{"language":"fr"}"
                // sets "fr"; "{}" makes get return null and getAsString throw; a JSON array makes
                // getAsJsonObject throw.
                JsonObject jsonObject = new Gson().fromJson(jsonString, JsonElement.class).getAsJsonObject();
                String language = jsonObject.get("language").getAsString();
                setSupportLanguage(language);
              } catch (RuntimeException e) {
                this.recordException(e);
              }
            });
  }

  public void openExternalURL(String url) {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    startActivity(browserIntent);
  }

  public boolean HandleDeepLink(Intent intent) {
    // Cleared first so a plain launch or notification intent does not keep parameters from an
    // earlier deep link.
    appContext.getSupWebViewManager().setDeepLinkParameters("");
    try {
      String action = intent.getAction();
      Uri targetUri = intent.getData();

      appContext.getLogger().i(DEBUG_TAG, "opening intent action: " + action);
      appContext.getLogger().i(DEBUG_TAG, "opening intent targetUri: " + targetUri);
      // Any data URI counts as a deep link, even one without a query; nullToEmpty then stores an
      // empty parameter string.
      if (null != targetUri) {
        handleSpecialParameter(targetUri);
        appContext
            .getSupWebViewManager()
            .setDeepLinkParameters(Strings.nullToEmpty(targetUri.getEncodedQuery()));
        return true;
      }
    } catch (Exception e) {
      recordException("deep linking error ", e);
    }
    return false;
  }

  public void RemoveSoftNavigationBar() {
    final View decorView = getWindow().getDecorView();
    decorView.setSystemUiVisibility(removeNavBarFlags);

    decorView.setOnSystemUiVisibilityChangeListener(
        visibility -> {
          // If the system clears the fullscreen flag, for example after a swipe, the listener
          // hides the bars again.
          if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            decorView.setSystemUiVisibility(removeNavBarFlags);
          }
        });
  }

  private void handleSpecialParameter(@NonNull Uri targetUri) {
    // A URI without a query leaves customBaseURL and machine as they were.
    if (targetUri.getEncodedQuery() == null) {
      return;
    }
    // Reset for each deep link, so a link without customBaseURL goes back to the configured web
    // URL.
    customBaseURL = null;
    Set<String> queryParamNames = targetUri.getQueryParameterNames();
    if (queryParamNames.contains("customBaseURL")) {
      try {
        // getQueryParameter has already decoded once, so this second decode turns a double-encoded
        // value such as %253A into ':'.
        customBaseURL =
            URLDecoder.decode(targetUri.getQueryParameter("customBaseURL"), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        recordException(e);
      }
    }

    if (customBaseURL != null) {
      appContext.getLogger().i(DEBUG_TAG, "base url replaced with : " + customBaseURL);
    }

    ProductionEnvironment prodEnv;
    // The match ignores case: env=Beta gives BETA, while an unknown value such as env=prod, or no
    // env at all, gives RELEASE.
    if (queryParamNames.contains("env")) {
      String env = targetUri.getQueryParameter("env").toLowerCase();
      switch (env) {
        case "rc":
          prodEnv = ProductionEnvironment.RC;
          break;
        case "beta":
          prodEnv = ProductionEnvironment.BETA;
          break;
        case "alpha":
          prodEnv = ProductionEnvironment.ALPHA;
          break;
        default:
          prodEnv = ProductionEnvironment.RELEASE;
      }
    } else {
      prodEnv = ProductionEnvironment.RELEASE;
    }

    String taskId;
    // The taskID is lowercased; when absent, null is passed to the machine.
    if (queryParamNames.contains("taskID")) {
      taskId = targetUri.getQueryParameter("taskID").toLowerCase();
    } else {
      taskId = null;
    }

    // The machine is replaced on every deep link that has a query, even without env or taskID; it
    // then is RELEASE with a null task.
    machine = new ProductionMachine(prodEnv, taskId);
  }

  public String getBaseURL() {
    String baseURL;
    if (machine == null) {
      baseURL = getRequiredUrl();
    } else {
      // String.replace swaps every occurrence of "www" in the URL, including one in a custom base
      // URL, for the domain the machine builds.
      baseURL =
          getRequiredUrl().replace("www", machine.buildProductionMachineDomain(this));
    }

    try {
      // source is always added; r is added only for a non-empty fixed referrer.
      Map<String, String> baseUrlParameters = new HashMap<String, String>();
      baseUrlParameters.put("source", appContext.getResourceProvider().getSource());
      String fixedReferrer = appContext.getResourceProvider().getFixedReferrer();
      if (!Strings.isNullOrEmpty(fixedReferrer)) {
        baseUrlParameters.put("r", fixedReferrer);
      }
      return appContext.getUtils().addQueryParameters(baseURL, baseUrlParameters);
    } catch (URISyntaxException e) {
      recordException(e);
      // On a URI syntax error the URL is returned without the added parameters.
      return baseURL;
    }
  }

  @NonNull
  private String getRequiredUrl() {
    // A custom base URL wins over the configured web URL, whether or not a machine is set.
    return shouldUseCustomBaseURL() ? getCustomBaseURL() : appContext.getResourceProvider().getWebURL();
  }

  private boolean shouldUseCustomBaseURL() {
    return customBaseURL != null;
  }

  private String getCustomBaseURL() {
    return customBaseURL;
  }

  public String getDeepLinkParameters() {
    return appContext.getSupWebViewManager().getDeepLinkParameters();
  }

  public void postURLLoad(@NonNull String url) {
    appContext.getSupWebViewManager().postURLLoad(url);
  }

  public void onNativeOffersReceived(List<JSONObject> productList) {
    appContext.getJsInterface().onNativeOffersReceived(productList);
  }

  public void shareSimpleMessage(String messageToShare) {
    final Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
    startActivity(Intent.createChooser(shareIntent, "Share via"));
  }

  public boolean isInBackground() {
    return isInBackground;
  }

  public void setInBackground(boolean inBackground) {
    isInBackground = inBackground;
  }

  public boolean hasNativeUserSupportSystem() {
    // Helpshift counts as present when the app key is non-empty, even if the install threw.
    return !Strings.isNullOrEmpty(appContext.getResourceProvider().getHelpshiftAppKey());
  }

  public void openFAQ(String paramsJson) {
    appContext.getLogger().i(DEBUG_TAG, "Helpshift | openFAQ " + paramsJson);
    if (!hasNativeUserSupportSystem()) {
      return;
    }
    Map<String, Object> supportConfig = generateSupportConfig(paramsJson);
    Helpshift.showFAQs(this, supportConfig);
  }

  public void openLiveSupportChat(String paramsJson) {
    appContext.getLogger().i(DEBUG_TAG, "Helpshift | openLiveSupportChat " + paramsJson);
    if (!hasNativeUserSupportSystem()) {
      return;
    }
    Map<String, Object> supportConfig = generateSupportConfig(paramsJson);
    Helpshift.showConversation(this, supportConfig);
  }

  @NonNull
  public Map<String, Object> generateSupportConfig(String paramsJson) {
    Map<String, Object> supportConfig = new HashMap<>();
    // The defaults are put in before parsing, so a JSON error still returns a config holding these
    // two entries.
    supportConfig.put("showConversationInfoScreen", true);
    supportConfig.put("enableContactUs", "ALWAYS");
    try {
      appContext.getLogger().d(DEBUG_TAG + "_HelpshiftParams", paramsJson);
      SupportChatUtils supportChatUtils = appContext.getSupportChatUtils();
      JSONObject jsonParams = new JSONObject(paramsJson);

      // When hasArbitraryTypes is true, a single builder call supplies both maps under "meta" and
      // "custom"; otherwise each map has its own builder. A non-boolean flag throws a
      // JSONException that is caught below.
      if (jsonParams.has("hasArbitraryTypes") && jsonParams.getBoolean("hasArbitraryTypes")) {
        Map<?, ?> helpshiftParams = supportChatUtils.buildHelpShiftParams(paramsJson);
        supportConfig.put("customMetadata", helpshiftParams.get("meta"));
        supportConfig.put("customIssueFields", helpshiftParams.get("custom"));
      } else {
        supportConfig.put("customMetadata", supportChatUtils.buildMetadataFromJsonString(paramsJson));
        supportConfig.put(
            "customIssueFields", supportChatUtils.buildCustomIssueFieldsFromJsonString(paramsJson));
      }

    } catch (JSONException exception) {
      // The config keeps whatever was added before the failure. If paramsJson is not valid JSON,
      // only the two defaults remain.
      recordException(exception);
    }

    return supportConfig;
  }

  /**
   * SupPurchaseManager calls this once, on first use of billing.
   */
  public abstract BillingService createBillingService(
      SupJavascriptInterface supJavascriptInterface, SupLogger supLogger);

  abstract void initialize();

  public abstract void openAppReview();
  
  public abstract void askNotificationPermission();

  public abstract void sendPushNotificationState();

  public abstract void openSystemPnSettings();

  public abstract void recordException(Throwable t);

  public abstract void recordException(String reason, Throwable t);

  public abstract void recordErrorMessage(String errorMessage);

  public abstract void recordException(String reason, Throwable t, double delay);
}
