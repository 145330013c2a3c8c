/*
 * Base of the signals parsed from a PreSignal's parameters: create reads the type parameter and
 * builds the matching subclass, and callers then get an intent from getIntent and launch it with
 * handleIntent. A snapshot that is not an MLN signal, has no parameters, names an unknown type or
 * carries a bad argument gives absent.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Locale;
import java.util.Map;

public abstract class OpenSignal {

    /**
     * The type value selects the subclass; index and url carry its argument, and "url" serves both
     * as a type value and as a key.
     */
    private static final String TYPE_KEY = "type";
    private static final String TYPE_IMAGE = "image";
    private static final String TYPE_VIDEO = "video";
    private static final String TYPE_AUDIO = "audio";
    private static final String TYPE_RADAR = "radar";
    private static final String TYPE_FORECAST = "forecast";
    private static final String TYPE_URL = "url";
    private static final String TYPE_WEATHER_SELECTOR = "weatherLocationSelector";
    private static final String INDEX_KEY = "index";
    private static final String URL_KEY = "url";

    public static Optional<OpenSignal> create(PreSignal snapshot) {
        OpenSignal signal = null;
        if (snapshot.isMLNSignal()) {
            Map<String, String> parameters = snapshot.getParameters();
            if (!parameters.isEmpty()) {
                // A missing type is an unknown one.
                switch (Strings.nullToEmpty(parameters.get(TYPE_KEY))) {
                    case TYPE_AUDIO: {
                        // As in the media case, a bad or missing index yields absent.
                        try {
                            // Integer.parseInt throws NumberFormatException for a missing or
                            // non-numeric index such as "two", which leaves signal null.
                            int index = Integer.parseInt(parameters.get(INDEX_KEY));
                            signal = new OpenAudio(index);
                        } catch (NumberFormatException ignored) {
                            signal = null;
                        }
                        break;
                    }
                    case TYPE_IMAGE:
                    case TYPE_VIDEO: {
                        try {
                            // The type string is upper-cased with Locale.US to match the enum
                            // names, so "video" becomes VIDEO; Throwable is caught so both a bad
                            // type and a bad index give absent.
                            MediaItem.MediaType type = MediaItem.MediaType.valueOf(parameters.get(TYPE_KEY).toUpperCase(Locale.US));
                            int index = Integer.parseInt(parameters.get(INDEX_KEY));
                            signal = new OpenMedia(type, index);
                        } catch (Throwable ignored) {
                            signal = null;
                        }
                        break;
                    }
                    case TYPE_URL: {
                        String targetUrl = parameters.get(URL_KEY);
                        signal = new OpenBrowser(targetUrl);
                        break;
                    }
                    case TYPE_RADAR:
                    case TYPE_FORECAST: {
                        // Radar and forecast read their channel and type from the full uri rather
                        // than the parameter map; fromUri returns null on failure, which becomes
                        // absent.
                        signal = OpenWeatherFeature.fromUri(snapshot.getUri().orNull());
                        break;
                    }
                    case TYPE_WEATHER_SELECTOR: {
                        signal = new OpenWeatherSelectorSignal();
                    }
                }
            }
        }
        return Optional.fromNullable(signal);
    }

    /**
     * Subclasses that use the article check subcategory and article for null and return absent.
     */
    public abstract Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article, @Nullable ImmutableList<Article> candidates);

    public abstract void handleIntent(Context context, Intent intent);
}
