/*
 * Launches MainActivity once through FakePage. It checks that the main WebView loads the default
 * base URL with the android-app source, and that the SupAndroidInterface bridge it exposes is the
 * object held by the WebView manager.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePage.class)
public class LaunchTest {

    @Test
    public void launchLoadsTheBaseUrlWithTheSourceAndAddsTheBridge() {
        MainActivity activity = FakePage.launch().get();

        String url = shadowOf(FakePage.mainWebView(activity)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.welmevel.example/index.php?source=android-app&"));
        assertNotNull(FakePage.bridge(activity));
        assertEquals(activity.appContext.getSupWebViewManager().supAndroidInterface, FakePage.bridge(activity));
    }
}
