// Stand-in for Firebase Performance's connection wrapper: no performance monitoring is rebuilt
// here, so a connection is handed back unchanged and measures nothing.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
