/*
 * Stand-in for play-services-ads' NativeAd (com.google.android.gms.ads.formats): what every native
 * ad format shares, here its images.
 */
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {

    public static class Image {
        private final Uri uri;

        public Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
