/**
 * Stand-in for ExoPlayer 2.7 MediaSource (no served version has the API this app calls): media
 * named by its URL. Nothing is fetched or decoded. A prepared player learns from it the tracks
 * this kind of media carries and, when the URL gives one, its duration.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MediaSource {
    /** A W3C media fragment time range, e.g. {@code t=,95} or {@code t=10,95.5} (seconds). */
    private static final Pattern TIME_RANGE =
            Pattern.compile("(?:^|&)t=(?:npt:)?(\\d+(?:\\.\\d+)?)?,(\\d+(?:\\.\\d+)?)(?:&|$)");
    /** The schemes ExoPlayer's DefaultDataSource can open. */
    private static final List<String> SCHEMES = Arrays.asList("http", "https", "file", "content", "asset");

    private final Uri uri;
    private final TrackGroupArray trackGroups;

    protected MediaSource(Uri uri, int... trackTypes) {
        this.uri = uri;
        TrackGroup[] groups = new TrackGroup[trackTypes.length];
        for (int i = 0; i < trackTypes.length; i++) {
            groups[i] = new TrackGroup(trackTypes[i]);
        }
        this.trackGroups = new TrackGroupArray(groups);
    }

    /** The media's tracks; throws, as loading would, when no data source can open the URL. */
    public TrackGroupArray getTrackGroups() throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || !SCHEMES.contains(scheme.toLowerCase(Locale.US))) {
            throw new IOException("No data source can open " + uri);
        }
        return trackGroups;
    }

    /** The duration in ms given by the URL's time range fragment, else {@link C#TIME_UNSET}. */
    public long getDurationMs() {
        String fragment = uri.getFragment();
        Matcher range = TIME_RANGE.matcher(fragment == null ? "" : fragment);
        if (!range.find()) {
            return C.TIME_UNSET;
        }
        double start = range.group(1) == null ? 0 : Double.parseDouble(range.group(1));
        return Math.max(0, Math.round((Double.parseDouble(range.group(2)) - start) * 1000));
    }
}
