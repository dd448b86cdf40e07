/*
 * Lists the deployment stages and ties each one to a string resource that holds its high-level
 * domain; highLevelDomain reads that resource through an Android Context.
 */
package com.welmevel.sup.android.environment;

import android.content.Context;

import com.welmevel.sup.android.common.R;

public enum ProductionEnvironment {

    ALPHA(R.string.environment_alpha),
    BETA(R.string.environment_beta),
    RC(R.string.environment_rc),
    RELEASE(R.string.environment_release);

    /**
     * Resource id rather than the domain text; it only becomes a string once a Context is
     * supplied.
     */
    private final int highLevelDomainStringRes;

    ProductionEnvironment(int highLevelDomainStringRes) {
        this.highLevelDomainStringRes = highLevelDomainStringRes;
    }

    public static String highLevelDomain(ProductionEnvironment productionEnvironment, Context context) {
        return context.getString(productionEnvironment.highLevelDomainStringRes);
    }
}
