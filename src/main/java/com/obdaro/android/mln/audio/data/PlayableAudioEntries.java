/*
 * Turns a list of media items into playable audio entries for one item id. Audio URLs are buffered
 * while walking the list and flushed once an image URL is known or the last item is reached. Each
 * flushed entry gets the most recent image URL and a navigation URI shared by all entries. The
 * result is an immutable list that is empty for an empty input.
 */
package com.obdaro.android.mln.audio.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class PlayableAudioEntries {
    @NonNull
    public static List<PlayableAudioEntry> parseFromMediaItems(@NonNull Subcategory subcategory,
                                                               @NonNull String itemId,
                                                               @Nullable String title,
                                                               @Nullable String subtitle,
                                                               @NonNull List<MediaItem> items) {
        // There may be multiple audio playables per media item,
        // and audios and images may alternate
            ImmutableList.Builder<PlayableAudioEntry> builder = ImmutableList.builder();
        LinkedList<String> audios = new LinkedList<>();
        String imageUrl = null;
        String defaultTitle = title;

        int extensions=0;
        // Built once from the parent category id, the subcategory id and the item id, and reused
        // for every entry.
        MlnNavUri navUri = new MlnNavUri(subcategory.getParent().getId(),subcategory.getId(),itemId);
        for(int i = 0; i<items.size();i++){
            MediaItem item = items.get(i);
            final MediaEntry entry = item.getEntry();
            if(null!=entry) {
                switch (item.getType()) {
                    case IMAGE:
                        imageUrl = entry.getUrl();
                        break;
                    case AUDIO:
                        audios.add( entry.getUrl());
                        break;
                    default:
                        Timber.w("Ignoring %s MediaType while parsing out audio playables", item.getType());
                }
            }

            // Audio is held back only while no image has been seen and items remain. For [AUDIO
            // a1, IMAGE i1, AUDIO a2], a1 waits, is flushed with i1 at the image, and a2 is
            // flushed with i1 at once. With no image at all, every audio is flushed at the last
            // item with a null image URL.
            if(Strings.isNullOrEmpty(imageUrl) && i+1<items.size()){
                continue;
            }

            for (String audioUrl : audios) {
                // The counter runs across the whole list, so title "T" gives "T", "T_1", "T_2" and
                // so on. A null title stays null for every entry.
                if (title != null && extensions > 0){
                    title = defaultTitle +"_" + Integer.toString(extensions);
                }else { title = defaultTitle;}
                builder.add(new PlayableAudioEntry(audioUrl, imageUrl, subtitle, title, subcategory, navUri));
                extensions++;
            }
            audios.clear();
        }

        return builder.build();
    }
}
