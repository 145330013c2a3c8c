package com.obdaro.android.mln.audio.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * One audio that {@link com.obdaro.android.mln.audio.AudioService} can play, with what its
 * controls show: the title (the subcategory's name when the audio has none), a subtitle and an
 * image. It travels in intents and arguments, so it keeps the subcategory only as its nav uri.
 */
public class PlayableAudioEntry implements Serializable {
    /**
     * Fixed so entries written into intents and saved arguments read back as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String audioUrl;
    @Nullable
    private final String imageUrl;
    @Nullable
    private final String subtitle;
    private final String title;
    private final MlnNavUri navUri;

    public PlayableAudioEntry(@NonNull String audioUrl, @Nullable String imageUrl, @Nullable String subtitle,
                              @Nullable String title, @NonNull Subcategory subcategory, @NonNull MlnNavUri navUri) {
        this.audioUrl = audioUrl;
        this.imageUrl = imageUrl;
        this.subtitle = subtitle;
        // With no title, the subcategory's name is shown; the subcategory itself isn't kept, only
        // its name.
        this.title = title != null ? title : subcategory.getName();
        this.navUri = navUri;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    @Nullable
    public String getImageUrl() {
        return imageUrl;
    }

    @Nullable
    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public MlnNavUri getNavUri() {
        return navUri;
    }

    @Override
    public String toString() {
        // Logged when an entry can't be played; image and subtitle are left out.
        return MoreObjects.toStringHelper(this).add("title", title).add("audioUrl", audioUrl).add("navUri", navUri).toString();
    }
}
