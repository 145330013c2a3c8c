package com.obdaro.android.mln.categoryviewer;

import android.support.v4.app.Fragment;

import com.obdaro.android.mln.app.ui.stream.content.ContentStreamData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperData;
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.base.Objects;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamData;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream of a notification (push) subcategory: the pushed articles as notification rows,
 * under a heading for each day they were published on.
 */
public class NotificationStreamFragment extends MixedStreamFragment {

    public static Fragment newInstance(MlnUri uri) {
        final NotificationStreamFragment fragment = new NotificationStreamFragment();
        fragment.setArguments(createArguments(uri));
        return fragment;
    }

    @Override
    protected List<StreamAdapter.Extension> createExtensions() {
        // The date topper cell draws the day headings that toStream adds.
        return new StreamExtensionBuilder().dateTopper().notificationTeaseCell(true, true).imageTeaseCells().createExtensions();
    }

    /**
     * A day heading goes before the first article of each day; articles without a publication time
     * stay under the heading before them.
     */
    @Override
    protected List<StreamData> toStream(List<Article> articles) {
        // At most one heading per article, so twice the article count always suffices.
        final List<StreamData> stream = new ArrayList<>(articles.size() * 2);
        LocalDate day = null;
        for (Article article : articles) {
            final ContentStreamData item = ContentStreamData.fromArticle(article);
            final Long published = item.getContent().getPubEpoch();
            // Days follow the device's time zone. Only the previous heading's day is compared:
            // days A, A, B, A give headings A, B, A. Articles before the first timed one get no
            // heading.
            if (published != null && !Objects.equal(day, new LocalDate(published))) {
                day = new LocalDate(published);
                stream.add(new DateTopperData(day));
            }
            stream.add(item);
        }
        return stream;
    }
}
