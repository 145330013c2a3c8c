/*
 * Signal carrying no data that opens the channel selection screen; getIntent ignores its arguments
 * and always returns a present intent, which handleIntent starts as an activity.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.activity.ChannelSelectionActivity;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public class OpenWeatherSelectorSignal extends OpenSignal {
    @Override
    public Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article, @Nullable ImmutableList<Article> candidate) {
        return Optional.of(ChannelSelectionActivity.newIntent(context));
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
