/*
 * Answers SupResourceProvider by reading values from the activity's resources on every call, with
 * no caching. Each getter therefore reflects the resource set chosen for the current
 * configuration. The view getters look up views in the activity's layout. They return null until
 * MainActivity has called setContentView, which happens after this provider is built.
 * getBuildConfig assembles a fresh map from the installed package's info on each call. getUDID
 * reaches back through activity.appContext. The only state this object holds beyond references is
 * the lazily created remote config.
 */
package com.welmevel.sup.android;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * The app's settings, read from its resources (res/values/config.xml), and the views of its
 * layout.
 */
public class AppResourceProvider implements SupResourceProvider {

    private final SupMainActivity activity;
    private final Resources resources;
    /**
     * This stays null until the first getRemoteConfig call, and is then reused.
     */
    private SupRemoteConfig remoteConfig;

    /**
     * The constructor only stores references and reads no resource. That is why MainActivity can
     * build this before setContentView.
     */
    AppResourceProvider(SupMainActivity activity) {
        this.activity = activity;
        this.resources = activity.getResources();
    }

    @Override
    public String[] getAssetPatterns() {
        return resources.getStringArray(R.array.asset_patterns);
    }

    @Override
    public boolean shouldAssetProviderExtractFileHash() {
        return resources.getBoolean(R.bool.asset_provider_extract_file_hash);
    }

    @Override
    public String[] getCacheablePatterns() {
        return resources.getStringArray(R.array.cacheable_patterns);
    }

    @Override
    public String getSSOClientID() {
        return resources.getString(R.string.sso_client_id);
    }

    /**
     * The build's values, taken from the installed package.
     */
    @Override
    public HashMap<String, Object> getBuildConfig() {
        HashMap<String, Object> config = new HashMap<>();
        // FLAG_DEBUGGABLE reflects the installed package's debuggable setting. BUILD_TYPE and
        // DEBUG below are both derived from this one boolean.
        boolean debug = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        try {
            // Flags 0 request no extra sections, since only the version code and name are read.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode needs API level 28 or later. The value is stored boxed as a Long,
            // while VERSION_NAME may be null if the package declares none.
            config.put("VERSION_CODE", packageInfo.getLongVersionCode());
            config.put("VERSION_NAME", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the two version keys are simply absent. The remaining keys are
            // still filled and the map is returned.
            activity.recordException(e);
        }
        config.put("APPLICATION_ID", activity.getPackageName());
        // This is the same debug flag stored twice: as the text debug or release here, and as a
        // Boolean under DEBUG.
        config.put("BUILD_TYPE", debug ? "debug" : "release");
        config.put("DEBUG", debug);
        config.put("FLAVOR", resources.getString(R.string.flavor));
        config.put("welmevelAppLevel", resources.getString(R.string.welmevel_app_level));
        return config;
    }

    @Override
    public String getDomainName() {
        return resources.getString(R.string.domain_name);
    }

    @Override
    public String getWebURL() {
        return resources.getString(R.string.web_url);
    }

    @Override
    public String getPushNotificationIDField() {
        return resources.getString(R.string.push_notification_id_field);
    }

    @Override
    public String getTitleID() {
        return resources.getString(R.string.title_id);
    }

    @Override
    public String getPublisherID() {
        return resources.getString(R.string.publisher_id);
    }

    @Override
    public String getSSORedirectDomainName() {
        return resources.getString(R.string.sso_redirect_domain_name);
    }

    /**
     * findViewById returns null before setContentView or if the id is not in the current layout.
     * The same holds for the two layout getters below.
     */
    @Override
    public View getSplashScreen() {
        return activity.findViewById(R.id.splash_screen);
    }

    @Override
    public FrameLayout getWrapperLayout() {
        return activity.findViewById(R.id.wrapper_layout);
    }

    @Override
    public LinearLayout getSplashImageLayout() {
        return activity.findViewById(R.id.splash_image_layout);
    }

    @Override
    public String getFixedReferrer() {
        return resources.getString(R.string.fixed_referrer);
    }

    @Override
    public String getAppsflyerDevKey() {
        return resources.getString(R.string.appsflyer_dev_key);
    }

    @Override
    public String getAppsflyerOnelinkCustomDomain() {
        return resources.getString(R.string.appsflyer_onelink_custom_domain);
    }

    @Override
    public String getSource() {
        return resources.getString(R.string.source);
    }

    /**
     * The install's unique ID, created on first use and kept in the preferences.
     */
    @Override
    public String getUDID() {
        // This is reached through activity.appContext, which is only assigned once the AppContext
        // constructor has returned. Calling it while AppContext is still building its parts would
        // find appContext null.
        return activity.appContext.getUserPreferences().getBLUniqueID();
    }

    @Override
    public String getForcedSupportLanguageShort() {
        return resources.getString(R.string.forced_support_language_short);
    }

    @Override
    public String getHelpshiftAppKey() {
        return resources.getString(R.string.helpshift_app_key);
    }

    @Override
    public String getHelpshiftDomain() {
        return resources.getString(R.string.helpshift_domain);
    }

    /**
     * These feature switches come from bool resources, so a resource qualifier or build variant
     * can change them without touching code.
     */
    @Override
    public boolean showLoading() {
        return resources.getBoolean(R.bool.show_loading);
    }

    @Override
    public boolean isAllowRotation() {
        return resources.getBoolean(R.bool.allow_rotation);
    }

    @Override
    public boolean hasGoogleInAppPromo() {
        return resources.getBoolean(R.bool.has_google_in_app_promo);
    }

    @Override
    public boolean hasInAppReviewSupport() {
        return resources.getBoolean(R.bool.has_in_app_review_support);
    }

    @Override
    public boolean hasRestApiEnabled() {
        return resources.getBoolean(R.bool.has_rest_api_enabled);
    }

    @Override
    public boolean hasNativeKeyboardHandling() {
        return resources.getBoolean(R.bool.has_native_keyboard_handling);
    }

    @Override
    public boolean hasNativeSoundSupport() {
        return resources.getBoolean(R.bool.has_native_sound_support);
    }

    @Override
    public boolean isDidomiEnabled() {
        return resources.getBoolean(R.bool.is_didomi_enabled);
    }

    @Override
    public String getDidomiApiKey() {
        return resources.getString(R.string.didomi_api_key);
    }

    @Override
    public String getDidomiNoticeId() {
        return resources.getString(R.string.didomi_notice_id);
    }

    @Override
    public String getIronSrcAppKey() {
        return resources.getString(R.string.ironsrc_app_key);
    }

    /**
     * Created on first use; its fetch starts then.
     */
    @Override
    public SupRemoteConfig getRemoteConfig() {
        // The instance is created on first request, and every later call returns that same
        // instance.
        if (remoteConfig == null) {
            remoteConfig = new SupRemoteConfig(activity, R.xml.remote_config_defaults);
        }
        return remoteConfig;
    }
}
