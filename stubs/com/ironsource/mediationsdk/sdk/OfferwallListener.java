/*
 * Stand-in for the offerwall listener of the IronSource ads SDK, which is not served here and is an
 * ad service that is not rebuilt: IronSource keeps the listener it is given so a run can fire the
 * offerwall callbacks on it.
 */
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface OfferwallListener {

    void onOfferwallAvailable(boolean available);

    void onOfferwallOpened();

    void onOfferwallShowFailed(IronSourceError ironSourceError);

    /** Returns whether the credits were taken by the app. */
    boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);

    void onGetOfferwallCreditsFailed(IronSourceError ironSourceError);

    void onOfferwallClosed();
}
