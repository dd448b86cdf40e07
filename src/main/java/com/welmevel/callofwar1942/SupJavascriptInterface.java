/*
 * Builds JavaScript calls to an interface object inside the WebView's iframe window and runs them
 * on the WebView's thread. Each API method maps a native event (lifecycle, notifications,
 * payments, offers, exceptions) to a named client method and turns its argument into JavaScript
 * literal text. callJSMethod wraps that call in an existence check from buildMethodCall and posts
 * it to the WebView. isClientReady is state set from outside; here only onJavaException reads it,
 * and the notification manager also reads it.
 */
package com.welmevel.callofwar1942;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class SupJavascriptInterface {

    private static final String CLIENT_WINDOW = "window.iframe.contentWindow";
    private static final String CLIENT_INTERFACE_OBJECT = "window.iframe.contentWindow.hup.nativeAppInterface";
    /**
     * Read by onJavaException, which drops exceptions until this is true.
     * SupPushNotificationManager also reads it to choose between passing click data directly and
     * caching it.
     */
    Boolean isClientReady = false;
    private WebView webview;

    SupJavascriptInterface(WebView webview) {
        this.webview = webview;
    }

    // ~~~~~~~ private helper functions ~~~~~~~~~ //

    private String buildMethodCall(String methodName, String param) {
        // The generated script first tests the property for truthiness. If it is missing, it logs
        // a console warning and reports an Error to the top window's onException, or else to the
        // iframe's. For example, methodName "onPause" with a null param gives
        // "if(...nativeAppInterface.onPause){...nativeAppInterface.onPause();} else {...}".
        String functionToCall = CLIENT_INTERFACE_OBJECT + "." + methodName;

        String javascript = "";
        javascript += "if(" + functionToCall + "){";
        // param is inserted verbatim, so callers must pass a complete JavaScript expression such
        // as a quoted string, a JSON object or a boolean. A null param yields a call with no
        // arguments.
        javascript += functionToCall + (param != null ? ("(" + param + ");") : "();");
        javascript += "} else {";
        javascript += "var message = 'WARNING: " + methodName + " does not exist in android javascript interface';";
        javascript += "console.warn(message);";
        javascript += "if (window.onException){" +
                "window.onException(new Error(message));" +
                "} " +
                "else if (window.iframe && window.iframe.contentWindow && window.iframe.contentWindow.onException) { " +
                "window.iframe.contentWindow.onException(new Error(message));" +
                "}";
        javascript += "}";
        return javascript;
    }

    private void callJSMethod(String methodName) {
        callJSMethod(methodName, null, true, null);
    }

    private void callJSMethod(String methodName, String param) {
        callJSMethod(methodName, param, true, null);
    }

    /**
     * When checkIfFunctionExists is false, methodName is run as the whole script and param is
     * ignored. callback, which may be null, receives the evaluation result as a string.
     */
    private void callJSMethod(String methodName, String param, boolean checkIfFunctionExists, final ValueCallback<String> callback) {
        String jsCode;
        if (checkIfFunctionExists) {
            jsCode = buildMethodCall(methodName, param);
        } else {
            jsCode = methodName;
        }
        final String finalJsCode = jsCode;
        // Posting moves evaluateJavascript onto the WebView's thread, so calls from background
        // executors are safe to make. Scripts run in the order they were posted.
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript(finalJsCode, callback);
            }
        });
    }

    // ~~~~~~~ public API used from main activity ~~~~~~~~~ //

    void checkAndUpdateFirebaseToken(String currentToken) {
        // The token is wrapped in single quotes so that it reaches the client as a JavaScript
        // string literal.
        callJSMethod("checkAndUpdateFirebaseToken", "'" + currentToken + "'");
    }

    void onAppDataReceived(Map<String, String> data) {
        // The map becomes a JSON object text, which the client receives as an object literal
        // argument.
        callJSMethod("onAppDataReceived", SupUtils.mapToJson(data));
    }

    void onBackButtonDown() {
        // An explicit null param takes the same no-argument path as the one-argument overload.
        callJSMethod("handleBackButtonClick", null);
    }

    void onDestroy() {
        callJSMethod("onDestroy");
    }

    void onJavaException(Exception exception) {
        // getMessage may be null; the other overload turns that into the text "null" through
        // String.valueOf.
        onJavaException(exception.getMessage(), exception.getStackTrace());
    }

    void onJavaException(String errorMessage, StackTraceElement[] stackTrace) {
        // Exceptions raised before the client reports ready are discarded, not queued.
        if (!isClientReady) {
            return;
        }
        // Produces one single-quoted literal: a prefix, the escaped message, then each stack
        // frame's text followed by a space.
        StringBuilder sb = new StringBuilder();
        sb.append("'");
        sb.append("---- android app exception ----");
        sb.append(" ");
        // Escape the message so it stays inside the single-quoted JS string literal.
        sb.append(String.valueOf(errorMessage).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r"));
        sb.append(" ");
        for (StackTraceElement el : stackTrace) {
            sb.append(el.toString());
            sb.append(" ");
        }
        sb.append("'");

        callJSMethod("onJavaException", sb.toString());
    }

    void onNativeOffersReceived(ArrayList<JSONObject> nativeOffers) {
        // Joins the objects' JSON text with commas into an array literal. Two offers give
        // "[{...},{...}]", and an empty list gives "[]".
        StringBuilder params = new StringBuilder("[");
        for (int i = 0; i < nativeOffers.size(); i++) {
            params.append(nativeOffers.get(i));
            if (i != nativeOffers.size() - 1) {
                params.append(",");
            }
        }
        params.append("]");
        callJSMethod("onNativeOffersReceived", params.toString());
    }

    void onNotificationClicked(Map<String, String> notificationData) {
        callJSMethod("onNotificationClicked", SupUtils.mapToJson(notificationData));
    }

    void onNotificationReceived(Map<String, String> notificationData) {
        callJSMethod("onNotificationReceived", SupUtils.mapToJson(notificationData));
    }

    void onPause() {
        callJSMethod("onPause");
    }

    void onPaymentRequestCancelled() {
        callJSMethod("onPaymentRequestCancelled");
    }

    void onPaymentRequestDone(String purchaseData, String signature) {
        // purchaseData must already be JSON text because it is inserted raw. The signature goes in
        // double quotes, giving for example {json:{...},signature:"abc"}.
        callJSMethod("onPaymentRequestDone", "{" +
                "json:" + purchaseData +
                "," +
                "signature:\"" + signature + "\"" +
                "}");
    }

    void onResume() {
        callJSMethod("onResume");
    }

    void onStart() {
        callJSMethod("onStart");
    }

    void onStop() {
        callJSMethod("onStop");
    }

    void onWindowFocusChanged(boolean hasFocus) {
        // The boolean becomes the JavaScript literal true or false.
        callJSMethod("onWindowFocusChanged", String.valueOf(hasFocus));
    }

}
