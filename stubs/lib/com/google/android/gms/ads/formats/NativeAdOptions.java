/*
 * Stand-in for play-services-ads' NativeAdOptions (com.google.android.gms.ads.formats): how a
 * native ad's images are asked for.
 */
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {
    public static final int ORIENTATION_PORTRAIT = 1;

    private final int imageOrientation;
    private final boolean requestMultipleImages;

    private NativeAdOptions(Builder builder) {
        imageOrientation = builder.imageOrientation;
        requestMultipleImages = builder.requestMultipleImages;
    }

    public static final class Builder {
        private int imageOrientation;
        private boolean requestMultipleImages;

        public Builder setImageOrientation(int imageOrientation) {
            this.imageOrientation = imageOrientation;
            return this;
        }

        public Builder setRequestMultipleImages(boolean requestMultipleImages) {
            this.requestMultipleImages = requestMultipleImages;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}
