package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.audio.AudioService;
import com.obdaro.android.mln.audio.data.PlayableAudioEntries;
import com.obdaro.android.mln.audio.data.PlayableAudioEntry;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Signal that starts AudioService with a playlist built around the current article.
 */
public class OpenAudio extends OpenSignal {
    private final int index;

    public OpenAudio(int index) {
        this.index = index;
    }

    @Override
    public Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article, @Nullable ImmutableList<Article> candidates) {
        // Without an article (a signal from a web page), or past the article's own audio, there is
        // no audio to play.
        if (subcategory == null || article == null || index >= getEntriesFromArticle(subcategory, article).size()) {
            return Optional.absent();
        }
        // A null candidate list is treated as empty, which makes the playlist the article alone.
        AudioPlaylist playlist = getPlaylist(subcategory, article, candidates == null ? ImmutableList.<Article>of() : candidates);
        Optional<Intent> intent = Optional.absent();
        // No intent when no playable entries were found.
        if (playlist.getEntries().size() > 0) {
            intent = Optional.of(AudioService.newPlaylistIntent(context, playlist.getEntries(), playlist.getIndex()));
            final MLNSession session = MLNSession.getExistingInstance(context);
            session.recordEvent(session.getEventFactory().createMediaOpen(subcategory.getParent().getName(), subcategory.getName(), MediaItem.MediaType.AUDIO, String.valueOf(index)));
        }
        return intent;
    }

    /**
     * Create an AudioPlaylist from the given articles.  If the given List of articles is null or empty
     * the passed in article will be used.
     *
     * @param subcategory used to get category/subcategory meta data
     * @param article     the current article which the signal is opened from
     * @param candidates  candidate articles for the playlist
     * @return an AudioPlaylist containing the given articles, the index will be the location of the
     * provided article and the playlist will default to the given article
     */
    @SuppressWarnings("ConstantConditions")
    public AudioPlaylist getPlaylist(Subcategory subcategory, Article article, List<Article> candidates) {
        // Falls back to the article alone so it always has a slot.
        List<Article> trueCandidates = candidates;
        if (candidates == null || candidates.isEmpty()) {
            trueCandidates = ImmutableList.of(article);
        }

        final String articleGuid = article.getGuid();
        final AudioPlaylist audioPlaylist = new AudioPlaylist();

        for (Article candidate : trueCandidates) {
            List<PlayableAudioEntry> candidateEntries = getEntriesFromArticle(subcategory, candidate);
            // Articles are matched by guid; the article's own guid must not be null.
            if (articleGuid.equals(candidate.getGuid())) {
                // index is the position within this article's entries; the playlist offsets it by
                // entries already added.
                audioPlaylist.add(candidateEntries, index);
            } else {
                audioPlaylist.add(candidateEntries);
            }
        }
        // -1 means no candidate had the article's guid, so the playlist is rebuilt from the
        // article alone.
        if (audioPlaylist.getIndex() == AudioPlaylist.INVALID_INDEX) {
            //couldn't find the article, fall back to a playlist of the article alone
            AudioPlaylist filtered = new AudioPlaylist();
            filtered.add(getEntriesFromArticle(subcategory, article), index);
            return filtered;
        }
        return audioPlaylist;
    }

    private List<PlayableAudioEntry> getEntriesFromArticle(Subcategory subcategory, Article article) {
        // Images are included with audio so the parsed entries can carry them.
        ImmutableList<MediaItem> mediaItems = ImmutableList.copyOf(article.getMedia(MediaItem.MediaType.AUDIO, MediaItem.MediaType.IMAGE));
        return PlayableAudioEntries.parseFromMediaItems(subcategory, article.getGuid(), article.getTitle(), article.getAuthor(), mediaItems);
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        context.startService(intent);
    }


    private static class AudioPlaylist {
        public static final int INVALID_INDEX = -1;
        private int index = INVALID_INDEX;
        private ArrayList<PlayableAudioEntry> entries = new ArrayList<>(10);

        public void add(Collection<PlayableAudioEntry> entries) {
            this.entries.addAll(entries);
        }

        public void add(Collection<PlayableAudioEntry> entries, int index) {
            // Throws IllegalStateException if index is past this article's entries; it is not
            // checked for negative values.
            Preconditions.checkState(index < entries.size());
            // Converts a per-article index into a playlist index, e.g. 3 earlier entries and index
            // 1 give 4.
            this.index = this.entries.size() + index;
            add(entries);
        }

        public int getIndex() {
            return index;
        }

        public ArrayList<PlayableAudioEntry> getEntries() {
            return entries;
        }
    }
}
