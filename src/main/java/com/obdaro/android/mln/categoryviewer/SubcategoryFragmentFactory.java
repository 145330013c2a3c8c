/*
 * Chooses and builds the page fragment for one subcategory from its type. Most types get a
 * fragment with a navigation uri built from the given category id and the subcategory id; the web
 * view and audio stream types also need the subcategory's first path. Any case that yields no
 * fragment falls back to UnsupportFragment, which only shows a text label with the subcategory id.
 * Such cases include a null subcategory, an unlisted type, and radar without Google Play services.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.TrafficFragment;
import com.obdaro.android.mln.app.fragment.WeatherForecastFragment;
import com.obdaro.android.mln.app.ui.stream.gallery.fragments.GalleryStreamFragment;
import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.audio.data.PlayableAudioEntry;
import com.obdaro.android.mln.audio.views.StreamingAudioFragment;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Iterator;

public class SubcategoryFragmentFactory {

    /**
     * Factory method for creating fragments for each SubcategoryType realized
     *
     * @param category base category for the fragment
     * @param subcategory the {@link com.obdaro.mlndata.content.Subcategory}
     * @param context for use within the factory method
     * @return reference to the fragment requested
     */
    public static Fragment createSubcategoryView(Context context, String category, Subcategory subcategory) {

        Fragment fragment = null;
        if (subcategory != null) {
            switch (subcategory.getSubcategoryType()) {
                case ARTICLE:
                case ARTICLE_STREAM:
                    // ARTICLE, ARTICLE_STREAM and MULTI_SLIDESHOW all share this mixed stream
                    // fragment.
                    fragment = MixedStreamFragment.newInstance(new MlnNavUri(category, subcategory.getId()));
                    break;
                case PUSH:
                    fragment = NotificationStreamFragment
                            .newInstance(new MlnNavUri(category, subcategory.getId()));
                    break;
                case WEB_VIEW:
                    final String path = getPathForSubcategory(subcategory);
                    // Only the first path is checked, and the substring may occur anywhere in it
                    // to select the video fragment.
                    if (path.contains(".m3u")) {
                        // .m3u playlists are treated as live video streams
                        fragment = VideoFragment.newInstance(new MlnNavUri(category, subcategory.getId()),
                            path);
                    } else {
                        fragment = WebViewFragment.newInstance(new MlnNavUri(category, subcategory
                                .getId()), path);
                    }
                    break;
                case TRAFFIC:
                    fragment = TrafficFragment.newInstance(new MlnNavUri(category, subcategory.getId()));
                    break;
                case SLIDESHOW:
                    fragment = GalleryStreamFragment.newInstance(new MlnNavUri(category, subcategory.getId()), true);
                    break;
                case MULTI_SLIDESHOW:
                    fragment = MixedStreamFragment.newInstance(new MlnNavUri(category, subcategory.getId()));
                    break;
                case VIDEO:
                    fragment = VideoStreamFragment.newInstance(new MlnNavUri(category, subcategory.getId()));
                    break;
                case WEATHER:
                    // Weather ignores the category and subcategory and is created with an absent
                    // optional argument.
                    fragment = WeatherForecastFragment.newInstance(Optional.absent());
                    break;
                case RADAR:
                    // Radar needs Google Play services; any result other than SUCCESS leaves the
                    // fragment null, so an UnsupportFragment is shown instead.
                    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                        fragment = MobileLocalNews.getWeatherModule().getRadarProvider().newRadarFragment(null);
                    }
                    break;

                case AUDIO_STREAM:
                    // Unlike the other cases, the navigation uri here takes the category id from
                    // the subcategory's parent rather than from the category argument.
                    fragment = StreamingAudioFragment.newInstance(new PlayableAudioEntry(getPathForSubcategory(subcategory), subcategory
                      .getImageUrl(), context.getString(R.string.streaming), subcategory.getName(), subcategory,
                      new MlnNavUri(subcategory.getParent().getId(), subcategory.getId())));
                    break;

                case UGC:
                    Optional<String> emailsOptional = MobileLocalNews.getSettingRetriever().getSettingForKey("UGC_EMAILS");
                    // A missing setting becomes an empty string, so the fragment always receives a
                    // non-null value.
                    String emails = emailsOptional.isPresent() ? emailsOptional.get() : "";
                    fragment = UGCFragment.newInstance(new MlnNavUri(category, subcategory.getId()), emails);
                    break;
                default:
                    break;
            }
        }

        // A null subcategory yields an UnsupportFragment with a null id, which its label then
        // shows as the text null.
        return fragment == null
                ? UnsupportFragment.newInstance(subcategory != null ? subcategory.getId() : null)
                : fragment;
    }

    private static String getPathForSubcategory(Subcategory subcategory) {
        // Returns the first path in the collection's iteration order, and throws
        // IllegalStateException if the subcategory has none.
        Iterator<String> subcatPaths = subcategory.getPaths().iterator();
        Preconditions.checkState(subcatPaths.hasNext(), "Subcategory found without a defined path " + subcategory);
        return subcatPaths.next();
    }

    private static final String INDEX_KEY = "index";
    /**
     * Placeholder page for subcategories the factory cannot build. The id to display is kept in
     * its arguments under INDEX_KEY, so it survives recreation.
     */
    public static class UnsupportFragment extends Fragment {

        public static UnsupportFragment newInstance(String index) {
            UnsupportFragment f = new UnsupportFragment();
            Bundle args = new Bundle();
            args.putString(INDEX_KEY, index);
            f.setArguments(args);
            return f;
        }

        public String getShownIndex() {
            // Throws NullPointerException if the fragment was created without newInstance, since
            // its arguments are then null.
            return getArguments().getString(INDEX_KEY);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle onSaveInstanceState) {
            // Without a container the fragment has no place in a view hierarchy, so no view is
            // built.
            if (container == null) {
                return null;
            }
            TextView text = new TextView(getActivity());
            // Converts 4 dp to pixels for the current display; for example, at a density of 2.0
            // this gives 8 px on each side.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getActivity().getResources().getDisplayMetrics());
            text.setPadding(padding, padding, padding, padding);
            text.setText("Unsupported " + getShownIndex());
            return text;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Adds one fixed entry, so the saved bundle always holds at least one key.
            outState.putString("FAKE_KEY", "FAKE_VALUE");
            super.onSaveInstanceState(outState);
        }
    }
}
