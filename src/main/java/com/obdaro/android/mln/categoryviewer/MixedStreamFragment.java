package com.obdaro.android.mln.categoryviewer;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.content.ContentStreamData;
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream of an article subcategory: each article as its stream cell (an article row or a
 * gallery tease, as its display type asks). A tap on a cell routes its click action, which opens
 * the article reader (or the gallery) on that article.
 */
public class MixedStreamFragment extends RefreshableSubcategoryBaseFragment {

    /**
     * Built in setupRefreshableView; updateRefreshableData assumes that already ran.
     */
    private StreamDataListAdapter adapter;

    public static Fragment newInstance(MlnUri uri) {
        final MixedStreamFragment fragment = new MixedStreamFragment();
        fragment.setArguments(createArguments(uri));
        return fragment;
    }

    @Override
    protected SubcategoryType getSubcatType() {
        final Subcategory subcategory = getSubcategory();
        // UNKNOWN until the subcategory is available.
        return subcategory == null ? SubcategoryType.UNKNOWN : subcategory.getSubcategoryType();
    }

    @Override
    protected String getLoggingTag() {
        // The runtime class, so subclasses log under their own name.
        return getClass().getSimpleName();
    }

    @Override
    public int getRefreshableViewLayoutId() {
        return R.layout.stream_list;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setupRefreshableView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // Raw cast to hand the builder's extension list to the adapter; the unchecked warning is
        // suppressed above.
        adapter = new StreamDataListAdapter((List) createExtensions());
        // The theme color is read once, when the list is set up.
        adapter.addHook(new StreamTintHook(MobileLocalNews.getAppThemeTinter().getColor()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void updateRefreshableData(List<Article> articles) {
        adapter.setData(toStream(articles));
        // Every update replaces and redraws the whole list.
        adapter.notifyDataSetChanged();
    }

    /**
     * The cells this stream shows.
     */
    protected List<StreamAdapter.Extension> createExtensions() {
        // Overrides must offer a cell for every kind of item toStream produces; the two go
        // together.
        return new StreamExtensionBuilder().articleCells().imageTeaseCells().createExtensions();
    }

    /**
     * The stream items of the articles, in their order.
     */
    protected List<StreamData> toStream(List<Article> articles) {
        // Exactly one item per article, in the articles' order.
        final List<StreamData> stream = new ArrayList<>(articles.size());
        for (Article article : articles) {
            stream.add(ContentStreamData.fromArticle(article));
        }
        return stream;
    }
}
