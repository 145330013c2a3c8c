package com.obdaro.android.mln.app.fragment;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.webfragments.SubcategoryBaseWebViewFragment;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;

import static com.google.common.collect.Iterables.getFirst;

/**
 * The traffic page of a traffic subcategory: the traffic map at the subcategory's path, a web page
 * whose location placeholders are filled as for any of the app's web pages.
 */
public class TrafficFragment extends SubcategoryBaseWebViewFragment {

    public static Fragment newInstance(MlnUri uri) {
        final TrafficFragment fragment = new TrafficFragment();
        fragment.setArguments(createArguments(uri));
        return fragment;
    }

    @Nullable
    @Override
    protected String getTargetUrl() {
        final Subcategory subcategory = getFirst(MlnUris.getSubcategory(MobileLocalNews.getContentRetriever(),
                new MlnNavUri(getCategoryId(), getSubcategoryId())), null);
        return subcategory == null ? null : getFirst(subcategory.getPaths(), null);
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.TRAFFIC;
    }
}
