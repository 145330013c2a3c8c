package com.obdaro.android.mln.articles;

import android.location.Location;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.FeedPathContainer;
import com.obdaro.mlndata.network.ModifiableURL;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed paths as the app reads them.
 */
public final class FeedPathProviders {
    static final String LATITUDE = "_LATITUDE_";
    static final String LONGITUDE = "_LONGITUDE_";
    /**
     * The value web pages and feeds get when the device location is unknown.
     */
    static final String UNKNOWN_COORDINATE = "-999";

    private FeedPathProviders() {
    }

    /**
     * The subcategory's feeds with the device location put into them: a feed URL whose query has
     * the placeholder values {@code _LATITUDE_} and {@code _LONGITUDE_} (a feed of nearby stories)
     * gets the detected location there, or -999 when it is unknown. A subcategory without such
     * feeds is its own provider, so what is kept of its feeds is shared.
     */
    public static FeedPathProvider augment(Subcategory subcategory) {
        final Location location = MobileLocalNews.getDetectedLocation();
        final String latitude = location == null ? UNKNOWN_COORDINATE : Double.toString(location.getLatitude());
        final String longitude = location == null ? UNKNOWN_COORDINATE : Double.toString(location.getLongitude());
        final List<String> paths = new ArrayList<>();
        boolean changed = false;
        for (String path : subcategory.getPaths()) {
            // Only paths that hold a placeholder are parsed. All other paths are kept exactly as
            // given.
            final ModifiableURL url = path.contains(LATITUDE) || path.contains(LONGITUDE) ? ModifiableURL.parse(path) : null;
            if (url == null) {
                paths.add(path);
            } else {
                // Only the first query value equal to each placeholder is replaced, so a repeated
                // placeholder stays in the URL.
                url.replaceFirstMatchingValue(LATITUDE, latitude);
                url.replaceFirstMatchingValue(LONGITUDE, longitude);
                paths.add(url.toString());
                changed = true;
            }
        }
        // The push info is carried over and only the paths differ. With no placeholder anywhere,
        // the subcategory itself is returned.
        return changed ? new FeedPathContainer(subcategory.getPushInfo(), paths) : subcategory;
    }
}
