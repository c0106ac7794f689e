/*
 * Carries no targeting or test-device settings, unlike AdMob's.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdRequest, which is not served: an empty request made by its Builder.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
