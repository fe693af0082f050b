package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest (not served by any package registry here): an empty
 * request, since the stand-in ad views never load an ad.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * Only build() is offered; the library's addTestDevice and addKeyword options are absent.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
