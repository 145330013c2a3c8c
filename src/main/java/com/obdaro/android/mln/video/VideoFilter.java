/*
 * Picks one playable entry for an article by pooling the entries of its audio and video media
 * items, keeping those whose media class is VIDEO or AUDIO, and scoring each by exact MIME type.
 * The single static method holds no state; scores come from the rank constants, and the first
 * entry with the highest score wins.
 */
package com.obdaro.android.mln.video;

import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

public class VideoFilter {

    /**
     * Compared with equals, so a MIME type matches only when case and spelling are identical;
     * "Video/MP4" gets no format rank and falls to the generic rules.
     */
    private static String MIME_MPEGURL="application/x-mpegurl";
    private static String MIME_WEBM= "video/webm";
    private static String MIME_MP4="video/mp4";
    private static String MIME_3GP="video/3gpp";

    //These are used as rankings values
    private static int RANK_OTHER=0;
    /**
     * Any other type starting with "video" beats a non-video type such as an audio MIME type,
     * which keeps RANK_OTHER.
     */
    private static int RANK_OTHER_VIDEOMIME=1;
    private static int RANK_3GP=4;
    //MP4 and m3u are ranked the same
    private static int RANK_MP4=5;
    private static int RANK_MPEGURL=RANK_MP4;
    private static int RANK_WEBM_ICECREAM=5;

    /**
     * Finds the most compatible audio or video MediaEntry in one pass for a given Article.
     * This reduces the number of times the iterator is passed over when rules are needed
     * for type detection.
     *
     * @param article the article whose media entries are ranked
     * @return the highest ranked entry, or null if there is none
     */
    @Nullable
    public static MediaEntry getMostCompatibleVideoEntry(Article article){
        List<MediaEntry> potentials = new ArrayList<>();
        Iterable<MediaItem> mediaItems;

        if(null==article){
            return null;
        }

        // Entries from every audio or video item are pooled into one list; items with a null or
        // empty entry list add nothing.
        mediaItems =article.getMedia(MediaItem.MediaType.AUDIO, MediaItem.MediaType.VIDEO);
        if(!Iterables.isEmpty(mediaItems)) {
            for (MediaItem item : mediaItems) {
                List<MediaEntry> entries = item.getEntries();
                if (null == entries || entries.isEmpty()) {
                    continue;
                }
                potentials.addAll(entries);
            }
        }
        if(null==potentials || potentials.isEmpty()) {
            return null;
        }

        // With one entry no ranking is needed, but it is still returned only when its media class
        // is VIDEO or AUDIO.
        if(potentials.size()==1){
            MediaEntry e = potentials.get(0);
            if(MediaItem.MediaType.VIDEO.equals(e.getMediaClass()) || MediaItem.MediaType.AUDIO.equals(e.getMediaClass())) {
                return e;
            }
            return null;
        }

        List<MediaEntry> results = new ArrayList<MediaEntry>();
        List<Integer> ranking = new ArrayList<Integer>();

        for(MediaEntry entry : potentials){
            final MediaItem.MediaType mediaClass = entry.getMediaClass();
            if(!mediaClass.equals(MediaItem.MediaType.VIDEO) && !mediaClass.equals(MediaItem.MediaType.AUDIO)){
                continue;
            }
            // Entries with a null or empty MIME type keep RANK_OTHER and stay eligible.
            int score=RANK_OTHER;
            String videoMime = entry.getMimeType();
            if(null!=videoMime && videoMime.length()>0) {
                if (MIME_MPEGURL.equals(videoMime)) {
                    score = RANK_MPEGURL;
                } else if (MIME_WEBM.equals(videoMime)) {
                    score = RANK_WEBM_ICECREAM;
                } else if (MIME_3GP.equals(videoMime)) {
                    score = RANK_3GP;
                } else if (MIME_MP4.equals(videoMime)) {
                    score = RANK_MP4;
                } else if (videoMime.startsWith("video")) {
                    score=RANK_OTHER_VIDEOMIME;
                }
            }
            // results and ranking grow together, so index i in one matches index i in the other.
            results.add(entry);
            ranking.add(score);
        }

        if(!results.isEmpty()){
            // Starting max at -1 lets even a RANK_OTHER entry win. The strict > keeps the earliest
            // of tied entries: for ranks 4, 5, 5 (3GP, MP4, WebM) the MP4 at index 1 is returned.
            int max=-1,maxLoc=-1;
            for(int i=0;i<ranking.size();i++){
                int r=ranking.get(i);
                if(r>max){
                    max=r;
                    maxLoc=i;
                }
            }
            if(maxLoc>-1){
                return results.get(maxLoc);
            }
        }

        return null;
    }
}
