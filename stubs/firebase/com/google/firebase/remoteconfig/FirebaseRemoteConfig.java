/*
 * Stand-in for Firebase Remote Config, which no registry here serves. The remote service behind it
 * would publish settings and promotion keys; this one publishes nothing: every key answers "",
 * as the real one does for a key with no value.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public String getString(String key) {
        return "";
    }
}
