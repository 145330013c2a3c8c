/*
 * Signal that opens an article's media item of one type at a given index, getting the intent from
 * ArticleIntentFactory and starting it as an activity. When an intent is produced it also records
 * a media-open event naming the parent category, the subcategory, the type and the index.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.articles.ArticleIntentFactory;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public class OpenMedia extends OpenSignal {
    private MediaItem.MediaType type;
    private int index;

    public OpenMedia(MediaItem.MediaType type, int index) {
        this.type = type;
        this.index = index;
    }

    @Override
    public Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article, @Nullable ImmutableList<Article> candidates) {
        // Without an article (a signal from a web page) there is no media to open.
        if (subcategory == null || article == null) {
            return Optional.absent();
        }
        final Optional<Intent> intent = ArticleIntentFactory.getInteractionIntent(context, subcategory.getParent(), subcategory, article, type, index);
        // The event is logged only when an intent exists, so a failed lookup records nothing; the
        // index is sent as text, so 2 becomes "2".
        if (intent.isPresent()) {
            final MLNSession session = MLNSession.getExistingInstance(context);
            session.recordEvent(session.getEventFactory().createMediaOpen(subcategory.getParent().getName(), subcategory.getName(), type, String.valueOf(index)));
        }
        return intent;
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        context.startActivity(intent);
    }

    /**
     * The getters expose the parsed target so callers can inspect the signal without building an
     * intent.
     */
    public int getTargetIndex() {
        return index;
    }

    public MediaItem.MediaType getTargetType() {
        return type;
    }
}
