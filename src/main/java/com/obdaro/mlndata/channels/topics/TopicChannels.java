package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Static helpers for topic channels.
 */
public final class TopicChannels {

    private TopicChannels() {
    }

    /**
     * The topics of the app's content, in content order: one per push audience id that a
     * subcategory carries, named after and pointing at the first subcategory that carries it.
     */
    public static ImmutableList<TopicChannel> fromContent(ContentRetriever content) {
        final ImmutableList.Builder<TopicChannel> topics = ImmutableList.builder();
        // The first subcategory that carries an id gives that topic its name and uri; later
        // subcategories with the same id are skipped.
        final Set<String> seen = new HashSet<>();
        for (Category category : content.getCategories()) {
            for (Subcategory subcategory : category.getSubcategories()) {
                // A subcategory's push info is always a topic: its push audience.
                final String id = subcategory.getPushInfo() == null ? null : subcategory.getPushInfo().getChannelId();
                // Null and empty audience ids produce no topic.
                if (!Strings.isNullOrEmpty(id) && seen.add(id)) {
                    // Topics built from content always have push enabled.
                    topics.add(new TopicChannel(id, subcategory.getName(), true,
                            new MlnNavUri(category.getId(), subcategory.getId())));
                }
            }
        }
        return topics.build();
    }

    /**
     * The topics whose ids are in the order come first, in that order; the others follow in the
     * order given. Ids of topics not given are ignored.
     */
    public static List<TopicChannel> inOrder(List<TopicChannel> topics, @Nullable List<String> order) {
        // This keeps the topics in the order given. If two topics share an id, the later one
        // replaces the earlier but takes its place. Example: topics [a, b, c] with order [c, x, a]
        // gives [c, a, b].
        final Map<String, TopicChannel> rest = new LinkedHashMap<>();
        for (TopicChannel topic : topics) {
            rest.put(topic.getId(), topic);
        }
        final List<TopicChannel> ordered = new ArrayList<>(topics.size());
        if (order != null) {
            for (String id : order) {
                // Removing the topic means an id repeated in the order is placed only once.
                final TopicChannel topic = rest.remove(id);
                if (topic != null) {
                    ordered.add(topic);
                }
            }
        }
        ordered.addAll(rest.values());
        return ordered;
    }
}
