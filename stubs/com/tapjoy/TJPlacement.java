/*
 * Stand-in for the content placement of the Tapjoy offerwall SDK, which is not served here and is
 * an ad service that is not rebuilt. requestContent keeps that it was asked; the answer comes later,
 * posted to the main looper as a network reply would: onRequestFailure when Tapjoy is not connected,
 * else onRequestSuccess, followed by onContentReady only if the placement's name has content in
 * inventory (Tapjoy.setContentAvailable). With no inventory, content stays unavailable and not
 * ready. A ready placement shows with onContentShow; a run ends the show with dismissContent, which
 * gives onContentDismiss.
 */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;

    private int requestCount;
    private boolean contentReady;
    private boolean showing;

    public TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    // ---- calls made by the app ----

    public void requestContent() {
        synchronized (this) {
            requestCount++;
            contentReady = false;
        }
        new Handler(Looper.getMainLooper()).post(this::deliverRequestResult);
    }

    public synchronized boolean isContentReady() {
        return contentReady;
    }

    /** Shows the content if it is ready (it is then used up); otherwise nothing is shown. */
    public void showContent() {
        synchronized (this) {
            if (!contentReady) {
                return;
            }
            contentReady = false;
            showing = true;
        }
        if (listener != null) {
            listener.onContentShow(this);
        }
    }

    // ---- what a run can read ----

    public String getName() {
        return name;
    }

    public synchronized boolean isRequested() {
        return requestCount > 0;
    }

    // ---- what a run can do, as the network or the user would ----

    /** The user closes the shown content: the listener hears onContentDismiss. */
    public void dismissContent() {
        synchronized (this) {
            if (!showing) {
                return;
            }
            showing = false;
        }
        if (listener != null) {
            listener.onContentDismiss(this);
        }
    }

    private void deliverRequestResult() {
        if (listener == null) {
            return;
        }
        if (!Tapjoy.isConnected()) {
            listener.onRequestFailure(this, new TJError(TJError.CODE_NOT_CONNECTED,
                    "Tapjoy is not connected"));
            return;
        }
        boolean inventory = Tapjoy.hasContent(name);
        boolean ready;
        synchronized (this) {
            if (inventory) {
                contentReady = true;
            }
            ready = contentReady;
        }
        listener.onRequestSuccess(this);
        if (inventory && ready) {
            listener.onContentReady(this);
        }
    }
}
