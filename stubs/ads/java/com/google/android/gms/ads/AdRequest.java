/*
 * Stand-in for the Google Mobile Ads SDK (see README): only the members the app calls. There is no ad
 * server here, so every load fails through its callback and nothing is shown.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
