/*
 * Bridges native Android events to JavaScript running in a client page hosted in an iframe inside
 * a WebView. Most calls go through callJSMethod, where buildMethodCall turns a method name and raw
 * parameter text into a guarded, try/catch-wrapped script. evaluateJavascriptOnWebView then posts
 * that script to the WebView. The WebView field is shared state: setWebView must supply it before
 * any script runs, and cleanup clears it, which drops new and already-posted scripts. Readback
 * methods deliver the evaluated result through a ValueCallback.
 */
package com.welmevel.sup.android;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.welmevel.sup.android.sound.SoundError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SupJavascriptInterface {
    private static final String DEBUG_TAG = SupJavascriptInterface.class.getName();

    // the client exposes a javascript object with sup specific functions in this object
    private static final String CLIENT_WINDOW = "window.iframe.contentWindow";
    private static final String CLIENT_INTERFACE_OBJECT = CLIENT_WINDOW + ".hup.nativeAppInterface";

    /**
     * The && chain stops at the first missing link (iframe, contentWindow, hup,
     * nativeAppInterface) and yields that falsy value instead of throwing. Member access binds
     * tighter than &&, so a method name and call appended to this text belong only to the last
     * operand and run only when every link exists.
     */
    private static final String CLIENT_INTERFACE_OBJECT_SAFE = "window.iframe && " +
        CLIENT_WINDOW + " && " + CLIENT_WINDOW + ".hup && " + CLIENT_WINDOW + ".hup.nativeAppInterface && " +
        CLIENT_INTERFACE_OBJECT;


    /** this boolean is set to true, when the exposed sup functions of the client can be called securely
     *  i.e. the client js code can be called, if true.
     */
    boolean isClientReady = false;

    private WebView webview;
    private final SupMainActivity activity;
    private final SupLogger logger;

    SupJavascriptInterface(SupMainActivity activity, SupLogger logger) {
        this.activity = activity;
        this.logger = logger;
    }

    /**
     * Until setWebView is called again, evaluateJavascriptOnWebView drops every command and never
     * invokes its callbacks.
     */
    public void cleanup() {
        // leave activity & logger untouched
        isClientReady = false;
        webview = null;
    }

    public void setWebView(WebView webView) {
        this.webview = webView;
    }

    public boolean getIsClientReady() {
        return isClientReady;
    }

    /**
     * The param is pasted in as JavaScript source, so callers must pass literal text. For example,
     * ("onWindowFocusChanged", "true") yields "return <guard chain>.onWindowFocusChanged(true);"
     * inside the wrapper, and a null param yields an empty argument list.
     */
    public static String buildMethodCall(String methodName, String param) {
        String methodCall = CLIENT_INTERFACE_OBJECT_SAFE + "." + methodName;
        String body = "return " + methodCall + (param != null ? "(" + param + ");" : "();");

        return wrapWithTryCatch(body);
    }

    /**
     * Errors are logged to the console and passed to the top window's onException if present, else
     * to the iframe's. The function returns the body's value, so evaluateJavascript callbacks
     * receive it as JSON text; the catch branch returns nothing.
     */
    public static String wrapWithTryCatch(String body) {
        return "(function() { try {" + body + "  } catch (e) {" +
                "    console.error(e.message);" +
                "    if (window.onException) {" +
                "      window.onException(new Error(e.message));" +
                "    } else if (window.iframe && window.iframe.contentWindow && window.iframe.contentWindow.onException) {" +
                "      window.iframe.contentWindow.onException(new Error(e.message));" +
                "    }" +
                "  }})();";
    }

    public void callJSMethod(String jsMethodName, String jsMethodParam) {
        callJSMethod(jsMethodName, jsMethodParam, true, null);
    }

    /**
     * With wrap false, jsMethodName is evaluated verbatim as a whole script and jsMethodParam is
     * ignored.
     */
    public void callJSMethod(String jsMethodName, String jsMethodParam, boolean wrap, ValueCallback<String> callback) {
        String jsCall = wrap ? buildMethodCall(jsMethodName, jsMethodParam) : jsMethodName;
        evaluateJavascriptOnWebView(jsCall, callback);
    }

    public void doesJSSupportMethod(String methodName, final ValueCallback<Boolean> functionExistsCallback) {
        // The !! coerces the looked-up member, or the falsy value from a missing link, to a
        // boolean, which WebView reports as the text "true" or "false". Any other result maps to
        // false.
        String jsCall = "!!(" + CLIENT_INTERFACE_OBJECT_SAFE + "." + methodName + ")";
        evaluateJavascriptOnWebView(jsCall, result -> {
            functionExistsCallback.onReceiveValue(result.equals("true"));
        });
    }

    public void getUserData(ValueCallback<String> userDataCallback) {
        // Unlike buildMethodCall, this script reads hup without the guard chain, so a missing
        // iframe or user throws and ends in the catch, leaving the callback without a user object.
        String jsCall = wrapWithTryCatch("var hup = window.iframe.contentWindow.hup;" +
                "var user = hup.user;" +
                "var userID = user.id;" +
                "var userName = user.details.username;" +
                "var totalGold = user.getInventory().getAmount(hup.getMod().getPremiumCurrencyItemID());" +
                "return {" + UserData.USER_ID_FIELD_NAME + ": userID, " + UserData.USER_NAME_FIELD_NAME + ": userName," +
                UserData.TOTAL_GOLD_FIELD_NAME + ": totalGold};"
        );
        evaluateJavascriptOnWebView(jsCall, userDataCallback);
    }

    public void getClientLanguage(ValueCallback<String> callback) {
        String jsCall = wrapWithTryCatch(
                "return {language: window.iframe.contentWindow.hup.config.userDataLocal.lang};");
        evaluateJavascriptOnWebView(jsCall, callback);
    }

    public void setLocalStorageItems(Map<String, String> localStorageItemMap) {
        // Each entry becomes one setItem call, all in a single script on the top window's
        // localStorage rather than the iframe's. It is not try/catch-wrapped, and an empty map
        // evaluates an empty script.
        StringBuilder jsSetItemCommandBuilder = new StringBuilder();
        for (Map.Entry<String,String> entry : localStorageItemMap.entrySet())  {
            // keys and values are escaped as js string literals
            jsSetItemCommandBuilder.append("localStorage.setItem(").append(JSONObject.quote(entry.getKey())).append(", ")
                    .append(JSONObject.quote(entry.getValue())).append(");");
        }

        evaluateJavascriptOnWebView(jsSetItemCommandBuilder.toString(), null);
    }

    public void evaluateJavascriptOnWebView(String jsCommand, ValueCallback<String> callback) {
        // The field is read twice: once on the caller's thread so nothing is posted without a
        // view, and again inside the posted runnable, because cleanup may have cleared it in
        // between.
        WebView currentWebView = webview;
        if (currentWebView != null) {
            currentWebView.post(() -> {
                WebView postedWebView = webview;
                if (postedWebView != null) { // only check on main thread
                    postedWebView.evaluateJavascript(jsCommand, callback);
                }
            });
        }
    }

    public void callJSMethod(String methodName) {
        callJSMethod(methodName, null, true, null);
    }


    void onBackButtonDown() {
        callJSMethod("handleBackButtonClick", null);
    }

    /**
     * Called in the event the offers are received back from the server.
     * @param offers a list of the device specific offers.
     */
    void onNativeOffersReceived(List<JSONObject> offers) {
        // Joins each offer's JSON text with commas into an array literal: two offers give
        // "[{..},{..}]", and an empty list gives "[]".
        StringBuilder sb = new StringBuilder();
        sb.append("[");


        for (int i = 0; i < offers.size(); i++) {
            JSONObject offer = offers.get(i);
            sb.append(offer);
            boolean notLast = i != offers.size() - 1;

            if (notLast) { sb.append(","); }
        }

        sb.append("]");
        String jsArrayString = sb.toString();

        callJSMethod("onNativeOffersReceived", jsArrayString);
    }


    /**
    * Called when the payment request is done; passes the payment JSON
    * and its signature to the client.
    * @param paymentJson - JSON Object of the payment
    */
    public void onPaymentRequestDone(String paymentJson, String paymentSignature) {
        // paymentJson is inserted as a raw object literal, and the signature is placed between
        // double quotes as a string.
        String json = "{json:" + paymentJson + ",signature:\"" + paymentSignature + "\"}";
        callJSMethod("onPaymentRequestDone", json);
    }

    /**
     Called when the user cancelled the payment request.
    */
    public void onPaymentRequestCancelled() {
        callJSMethod("onPaymentRequestCancelled");
    }

    /**
     Called when something went wrong
    */
    public void onPaymentRequestNotFinished() {
        callJSMethod("onPaymentRequestNotFinished");
    }

    public void showPendingPurchasePopup() {
        callJSMethod("showPendingPurchasePopup");
    }

     /**
       function that is called everytime when a new token is generated.
      token is sent to the client so that the server can be updated with this new token
    */
    void checkAndUpdateFirebaseToken(String token) {
        // The single quotes turn the token into a JavaScript string literal.
        callJSMethod("checkAndUpdateFirebaseToken", "'" + token + "'");
    }

    void onNotificationClicked(Map<String, String> data) {
        // The utilities turn the map into JSON text, passed as an object literal.
        callJSMethod("onNotificationClicked", activity.appContext.getUtils().mapToJson(data));
    }

    void onNotificationReceived(Map<String, String> data) {
        callJSMethod("onNotificationReceived", activity.appContext.getUtils().mapToJson(data));
    }

    public void openShopIAP() {
        callJSMethod("openShopIAP",null);
    }

    void onAppDataReceived(Map<String, String> data) {
        callJSMethod("onAppDataReceived", activity.appContext.getUtils().mapToJson(data));
    }

    void onJavaException(Throwable t) {
        // The exception is recorded through the activity even when the client is not ready and the
        // forward below is skipped.
        activity.recordException(t);
        onJavaException(t.getMessage(), t.getStackTrace());
    }

    void onJavaException(String message, StackTraceElement[] stackTrace) {
        if (!isClientReady) {
            return;
        }

        StringBuilder msg = new StringBuilder();
        msg.append("---- android app exception ---- ");
        msg.append(message);
        msg.append(" ");
        // The message and each stack frame are joined by single spaces into one line.
        for (StackTraceElement e : stackTrace) {
            msg.append(e.toString());
            msg.append(" ");
        }

        // the message is escaped as a js string literal
        callJSMethod("onJavaException", JSONObject.quote(msg.toString()));
    }

    void onStart() { callJSMethod("onStart"); }
    void onStop() { callJSMethod("onStop"); }
    void onPause() { callJSMethod("onPause"); }
    void onResume() { callJSMethod("onResume"); }
    void onDestroy() { callJSMethod("onDestroy"); }

    void onWindowFocusChanged(boolean hasFocus) {
        // String.valueOf gives "true" or "false", which arrive as JavaScript boolean literals.
        callJSMethod("onWindowFocusChanged", String.valueOf(hasFocus));
    }

    public String getSoundErrorData(int errorCode, String message) {
        try {
            // The message is URL-encoded as UTF-8, so "file not found" becomes "file+not+found". A
            // null message throws inside encode and is caught below. Any failure is logged and
            // yields null, which onSoundError treats as the signal to send nothing.
            String urlEncodedMessage = URLEncoder.encode(message, "UTF-8");
            JSONObject dataObject = new JSONObject();

            dataObject.put("code", errorCode);
            dataObject.put("message", urlEncodedMessage);

            return dataObject.toString();
        } catch (RuntimeException | UnsupportedEncodingException | JSONException ex) {
            logger.e(DEBUG_TAG, "sound error data creation failed", ex);
        }

        return null;
    }

    public void onSoundError(SoundError error, String message) {
        String jsonString = getSoundErrorData(error.getValue(), message);

        if (jsonString != null) {
            callJSMethod("onSoundError", jsonString);
        }
    }

    public void onSoundEnd(String soundFile) {
        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("soundFile", soundFile);

            // toString gives the JSON object text, which is passed as an object literal.
            callJSMethod("onSoundEnd", dataObject.toString());
        } catch (JSONException e) {
            activity.recordException("Json string creating failed.", e);
        }
    }

    public void setPNAuthStatus(int status) {
        // The status arrives as a numeric literal.
        callJSMethod("setPNAuthStatus", Integer.toString(status));
    }

    public void logPurchaseCompleteEvent(String eventData) {
        // The JavaScript method name differs from this method's name. eventData is pasted in as
        // raw source.
        callJSMethod("logRestApiPurchaseEvent", eventData);
    }
}
