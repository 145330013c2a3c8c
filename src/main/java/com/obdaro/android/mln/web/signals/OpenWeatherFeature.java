/*
 * Signal that opens the weather screen on a requested feature for a given channel, both read from
 * the query parameters of the signal uri. Instances come only from fromUri, which needs a non-null
 * uri, a type naming a Feature constant and a channel; otherwise it logs a warning and returns
 * null.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.activity.WeatherFragmentActivity;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import timber.log.Timber;

public class OpenWeatherFeature extends OpenSignal {

    private static final String PARAM_TYPE = "type";
    private static final String PARAM_CHANNEL = "channel";

    private final WeatherFragmentActivity.Feature requestedFeature;
    private final String channelId;

    /**
     * @param weatherSignalUri the signal uri carrying the channel and type query parameters
     * @return the signal parsed from the url or null if unable
     */
    @Nullable
    public static OpenWeatherFeature fromUri(@Nullable Uri weatherSignalUri) {
        OpenWeatherFeature signal = null;
        if (weatherSignalUri != null) {
            String channelId = weatherSignalUri.getQueryParameter(PARAM_CHANNEL);
            String featureType = weatherSignalUri.getQueryParameter(PARAM_TYPE);

            WeatherFragmentActivity.Feature requestedFeature = null;
            try {
                // Matching is by enum name after upper-casing, so type=radar looks up RADAR; an
                // unknown name is logged and leaves the feature null.
                requestedFeature = WeatherFragmentActivity.Feature.valueOf(featureType.toUpperCase());
            } catch (IllegalArgumentException e) {
                Timber.w("Unable to create OpenWeatherFeature signal for unknown feature %s", featureType);
            }

            if (requestedFeature != null && channelId != null) {
                signal = new OpenWeatherFeature(requestedFeature, channelId);
            }
        }

        // Every null outcome is logged here, so an unknown feature produces two warnings.
        if (signal == null) {
            Timber.w("Unable to get OpenWeatherFeature from uri %s", weatherSignalUri);
        }
        return signal;
    }

    private OpenWeatherFeature(WeatherFragmentActivity.Feature requestedFeature, String channelId) {
        this.requestedFeature = requestedFeature;
        this.channelId = channelId;
    }

    @Override
    public Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article, @Nullable ImmutableList<Article> candidate) {
        // Always present: the subcategory, article and candidates are ignored, and both fields are
        // non-null because fromUri checks them.
        return Optional.of(WeatherFragmentActivity.Companion.newIntent(context, requestedFeature, channelId));
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
