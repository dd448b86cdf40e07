/*
 * Builds the domain of the machine to talk to from a ProductionEnvironment and an optional task
 * code. The constructors chain down to the three-argument one, which defaults to RELEASE with no
 * task code.
 */
package com.welmevel.sup.android.environment;

import android.content.Context;

public final class ProductionMachine {
    private final ProductionEnvironment environment;
    private final String taskCode;

    public ProductionMachine() {
        this(ProductionEnvironment.RELEASE);
    }

    public ProductionMachine(ProductionEnvironment environment) {
        this(environment, null);
    }

    public ProductionMachine(ProductionEnvironment environment, String taskCode) {
        this.environment = environment;
        this.taskCode = taskCode;
    }

    public String buildProductionMachineDomain(Context context) {
        StringBuilder buildDomain = new StringBuilder(ProductionEnvironment.highLevelDomain(environment, context));

        // The task code is only appended for ALPHA. For example, ALPHA with task code "x1" gives
        // the alpha domain followed by "-x1", while BETA with the same code gives the beta domain
        // unchanged.
        if (taskCode != null && environment == ProductionEnvironment.ALPHA) {
            buildDomain.append("-").append(taskCode);
        }
        return buildDomain.toString();
    }
}
