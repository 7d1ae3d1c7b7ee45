// Stand-in for Firebase Remote Config's settings, which no registry here serves. The stand-in
// remote config has no developer mode, so the flag is taken and not kept.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {

    public static final class Builder {

        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
