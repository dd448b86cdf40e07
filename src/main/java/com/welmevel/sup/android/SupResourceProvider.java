package com.welmevel.sup.android;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * Class should provide all android resources that depend on the ynAndroid module to load them from. Is supposed to be a module to decouple the libraries.
 * Access to all non composant provided variables should be made in such a way that if function value getters are omitted by proguard, having stubs allows the app to still run smooth and not crash
 */
public interface SupResourceProvider {
    /**
     * Implementations may be stubs, so callers should tolerate defaults for optional features.
     */
    public String[] getAssetPatterns();
    public boolean shouldAssetProviderExtractFileHash();

    public String[] getCacheablePatterns();

    public String getSSOClientID();

    public HashMap<String, Object> getBuildConfig();

    public String getDomainName();

    public String getWebURL();

    /**
     * Names the intent extra whose presence marks an intent as opened from a push notification.
     */
    public String getPushNotificationIDField();

    public String getTitleID();

    public String getPublisherID();

    /** can be null if the app does not support sso */
    public String getSSORedirectDomainName();

    public View getSplashScreen();

    public FrameLayout getWrapperLayout();

    public LinearLayout getSplashImageLayout();

    /**
     *
     * @return can be null if fixedReferrer should not be used
     */
    public String getFixedReferrer();

    /**
     *
     * @return can be null if the app doesn't support oneLink, is a publisher app or does not want to track campaigns
     */
    public String getAppsflyerDevKey();


    /**
     *
     * @return can be null if the app doesn't support oneLink, is a publisher app or does not want to track campaigns
     */
    public String getAppsflyerOnelinkCustomDomain();

    /**
     * Source, UDID and the forced language are plain strings; callers should not assume they are
     * non-null.
     */
    public String getSource();

    public String getUDID();

    public String getForcedSupportLanguageShort();

    public String getHelpshiftAppKey();

    public String getHelpshiftDomain();

    public boolean showLoading();

    public boolean isAllowRotation();

    public boolean hasGoogleInAppPromo();

    public boolean hasInAppReviewSupport();

    public boolean hasRestApiEnabled();

    public boolean hasNativeKeyboardHandling();

    public boolean hasNativeSoundSupport();

    public boolean isDidomiEnabled();

    /**
     * The Didomi key and notice ID are only relevant when isDidomiEnabled returns true.
     */
    public String getDidomiApiKey();

    public String getDidomiNoticeId();

    /**
     * The Helpshift and IronSource keys are used in their respective integrations when these are
     * enabled.
     */
    public String getIronSrcAppKey();

    public SupRemoteConfig getRemoteConfig();
}
