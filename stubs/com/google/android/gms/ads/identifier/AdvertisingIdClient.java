// Stand-in for Play services' advertising-ID client. The real client library is served, but it
// asks the Google Play services app on the device, which can't be had here: this one makes the
// device's advertising ID once (random) and keeps it. As the real client, it refuses to run on
// the main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {

    /**
     * Changes with each process start, unlike a device's real ID.
     */
    private static final String ADVERTISING_ID = UUID.randomUUID().toString();

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        return new Info(ADVERTISING_ID);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
