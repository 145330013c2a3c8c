/*
 * Builds the Intent that opens an article's media when the reader interacts with it. The public
 * methods validate their arguments and the media index and return an Optional, which is absent
 * when the index is out of range or the media type has no viewer. createIntent picks the target
 * screen: a gallery for articles with several images, a single-image viewer for one image, and a
 * fullscreen player for video.
 */
package com.obdaro.android.mln.articles;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity;
import com.obdaro.android.mln.app.ui.stream.gallery.activities.ImageViewerActivity;
import com.obdaro.android.mln.video.FullscreenVideoViewerActivity;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.content.impl.MediaItem.MediaType;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import java.util.List;

import static com.obdaro.mlndata.content.util.Articles.getShareData;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.ImmutableList.copyOf;
import static com.google.common.collect.Iterables.isEmpty;

public class ArticleIntentFactory
{

    public static Optional<Intent> getFirstInteractionIntent(
            Context context,
            Category category,
            Subcategory subcategory,
            Article article
    ) {
        // Checked here because article is dereferenced for its primary media type before
        // getInteractionIntent runs its own checks.
        checkNotNull(article);
        return getInteractionIntent(context, category, subcategory, article, article.getPrimaryMediaType(), 0);
    }

    public static Optional<Intent> getFirstInteractionIntent(
            Context context,
            Category category,
            Subcategory subcategory,
            Article article,
            MediaType mediaType
    ) {
        return getInteractionIntent(context, category, subcategory, article, mediaType, 0);
    }

    /**
     * category and subcategory are not checked here, but createIntent reads their ids, so callers
     * must pass them non-null whenever the index is valid.
     */
    public static Optional<Intent> getInteractionIntent(
            Context context,
            Category category,
            Subcategory subcategory,
            Article article,
            MediaType mediaType,
            int index) {
        checkNotNull(context);
        checkNotNull(article);
        checkNotNull(mediaType);

        if (index < 0) {
            return Optional.absent();
        }

        final Iterable<MediaItem> mediaItems = article.getMedia(mediaType);
        // The index must fall inside the media list for that type: with 3 videos, index 3 gives
        // absent and index 2 builds an intent. fromNullable covers media types that createIntent
        // does not handle.
        return !isEmpty(mediaItems) && index < Iterables.size(mediaItems)
                ? fromNullable(createIntent(context, category, subcategory, article, mediaType, index))
                : Optional.<Intent>absent();
    }

    private static Intent createIntent(
            Context context,
            Category category,
            Subcategory subcategory,
            Article article,
            MediaType mediaType,
            int index
    ) {
        final Intent intent;
        // The navigation URI identifies the article by category id, subcategory id and guid, and
        // it is all the gallery and video screens receive.
        final MlnNavUri nav = new MlnNavUri(category.getId(), subcategory.getId(), article.getGuid());
        if (MediaType.IMAGE.equals(mediaType)) {
            // Copied to a list for indexed access; the index was already bounds-checked against
            // this same image list.
            final List<MediaItem> items = copyOf(article.getMedia(MediaType.IMAGE));
            final MediaItem item = items.get(index);
            final MediaEntry entry = item.getEntry();
            // With several images, the gallery opens from the nav URI and the index is not passed
            // on, so index 2 of 3 images still yields the plain gallery intent.
            if (items.size() > 1) {
                intent = GalleryActivity.newIntent(context, nav, false);
            } else {
                // A single image opens directly with its URL and description, plus the article's
                // share data, title and author.
                intent = ImageViewerActivity.newIntentWithTransition(
                        context,
                        new ImageViewerActivity.ImageData(
                                entry.getUrl(),
                                getShareData(article),
                                article.getTitle(),
                                entry.getDescription(),
                                article.getAuthor()
                        )
                );
            }
        } else if (MediaType.VIDEO.equals(mediaType)) {
            intent = FullscreenVideoViewerActivity.newIntent(context, nav);
        } else {
            // Any other media type yields null, which callers see as an absent Optional.
            intent = null;
        }
        return intent;

    }
}
