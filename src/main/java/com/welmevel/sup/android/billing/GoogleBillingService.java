/*
 * Google Play billing service that takes all its billing behavior from GoogleBillingServiceBase
 * and, like it, throws UnsupportedOperationException from showInAppPromo.
 */
package com.welmevel.sup.android.billing;

import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;

public class GoogleBillingService extends GoogleBillingServiceBase {

    public GoogleBillingService(SupMainActivity activity, SupJavascriptInterface jsInterface, SupLogger logger) {
        super(activity, jsInterface, logger);
    }

    @Override
    public void showInAppPromo() {
        throw new UnsupportedOperationException("showInAppPromo is not supported");
    }
}
