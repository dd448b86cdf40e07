/*
 * Prints, rather than asserts, what the activity set up on its main WebView once FakePage reports
 * the page loaded: the URL, the object registered as SupAndroidInterface, the user agent, the
 * cookies for the app's domain and every script the app evaluated on the page. With no assertions,
 * the test passes unless launching or a lookup throws, so its value lies in the printed output.
 */
package com.welmevel.sup.android;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (see README): launches MainActivity under Robolectric through create, start,
 * resume and focus, lets the page load, and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePage.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = FakePage.launch().get();
        WebView webView = FakePage.mainWebView(activity);
        ShadowWebView shadowWebView = shadowOf(webView);
        FakePage.pageLoads(webView);

        String url = shadowWebView.getLastLoadedUrl();
        System.out.println("URL loaded:           " + url);
        System.out.println("JavaScript interface: SupAndroidInterface -> "
                + shadowWebView.getJavascriptInterface("SupAndroidInterface"));
        System.out.println("User agent:           " + webView.getSettings().getUserAgentString());
        // Cookies are read for the domain with a leading dot prepended, the form used for cookies
        // shared with subdomains.
        System.out.println("Cookies:              " + CookieManager.getInstance()
                .getCookie("." + activity.appContext.getResourceProvider().getDomainName()));
        System.out.println("Scripts evaluated on the page:");
        for (String script : FakePage.scripts()) {
            System.out.println("  " + script);
        }
    }
}
