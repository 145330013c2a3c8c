/*
 * Shows a subcategory's articles in a RecyclerView inside a swipe-to-refresh layout and an
 * empty-state container. onCreateView inflates the shared layout and asks the subclass for the
 * list layout and its adapter setup. It then links the empty watcher to that adapter and shows the
 * spinner. A pull calls requestSubcategoryUpdate. The content callbacks pass articles to the
 * subclass, report empty content, and hide the spinner on completion or error. A ScrollMetric
 * exists only while a view exists for a non-null subcategory.
 */
package com.obdaro.android.mln.articles;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.ixrotor.android.mln.streams.util.EmptiableListContainer;
import com.ixrotor.android.mln.streams.util.EmptyRecyclerViewWatcher;

import java.util.List;

import timber.log.Timber;

/**
 * Subclasses give a layout whose root is a RecyclerView, attach the adapter in
 * setupRefreshableView, and receive each article list in updateRefreshableData.
 */
public abstract class RefreshableSubcategoryBaseFragment extends SubcategoryContentBaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mRefreshLayout;
    private EmptyRecyclerViewWatcher mEmptyWatcher;
    private EmptiableListContainer mEmptyListContainer;
    private RecyclerView mBaseRefreshableView;
    @Nullable
    private ScrollMetric scrollMetric;

    protected RecyclerView getRefreshableView() {
        return mBaseRefreshableView;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The shared layout must contain refreshLayout and emptyListContainer, or the lookups
        // below return null and later calls fail.
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.swipe_refresh_layout, container, false);
        mRefreshLayout = rootView.findViewById(R.id.refreshLayout);
        mEmptyListContainer = rootView.findViewById(R.id.emptyListContainer);
        mEmptyWatcher = new EmptyRecyclerViewWatcher(mEmptyListContainer);


        // The refresh layout supplies layout params, but the list is not attached here;
        // setContentView on the empty container places it. A layout root that is not a
        // RecyclerView throws ClassCastException.
        mBaseRefreshableView = (RecyclerView) inflater.inflate(getRefreshableViewLayoutId(), mRefreshLayout, false);
        mEmptyListContainer.setContentView(mBaseRefreshableView);
        // The list starts in the empty state until the first content arrives.
        mEmptyListContainer.onEmpty(true);


        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorSchemeColors(MobileLocalNews.getAppThemeTinter().getColor());
        setupRefreshableView(mBaseRefreshableView);

        //This must happen after we setupRefreshableView with its adapter
        mEmptyWatcher.setAdapter(mBaseRefreshableView.getAdapter());

        Subcategory subcategory = getSubcategory();
        if(subcategory != null){
            // Without a subcategory no metric is made, and onContentUpdated logs an error instead
            // of sending one.
            scrollMetric = new ScrollMetric(subcategory, mBaseRefreshableView);
        }
        // Only shows the spinner; a programmatic setRefreshing does not call onRefresh, so no
        // update is requested here.
        startRefresh();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The metric refers to the destroyed RecyclerView, so it is cleared and dropped; a new
        // view creates a fresh one.
        if(scrollMetric != null){
            scrollMetric.clear();
            scrollMetric= null;
        }
    }

    @Override
    public void onRefresh() {
        // SwipeRefreshLayout has already shown its spinner for the pull gesture;
        // onContentUpdateComplete or onContentUpdateError hides it.
        requestSubcategoryUpdate();
    }

    private void startRefresh() {
        mRefreshLayout.setRefreshing(true);
    }

    @LayoutRes
    public abstract int getRefreshableViewLayoutId();

    private void completeRefresh() {
        mRefreshLayout.setRefreshing(false);
    }

    public abstract void setupRefreshableView(RecyclerView recyclerView);
    public abstract void updateRefreshableData(List<Article> articles);

    @Override
    public void onContentUpdated() {
        List<Article> articles = getContentArticles();
        if(scrollMetric != null) {
            // The metric is sent before the subclass rebinds the list.
            scrollMetric.sendMetric();
        }else{
            Timber.e(new Throwable(),"ScrollMetric was null when content updated which can't happen unless subcategory is null");
        }
        updateRefreshableData(articles);

        // Only empty content changes the container state here. Slideshow and video subcategories
        // show it as an error, others as a plain message; getSubcategory() is assumed non-null.
        if(articles.isEmpty()) {
            //Videos and slideshows are reported as errors
            Boolean isError = getSubcategory().getSubcategoryType() == SubcategoryType.SLIDESHOW || getSubcategory().getSubcategoryType() == SubcategoryType.VIDEO;
            setError(EmptiableListContainer.ErrorType.CONTENT,isError);
        }
    }

    @Override
    public void onContentUpdateComplete() {
        super.onContentUpdateComplete();
        // The spinner is hidden here rather than in onContentUpdated, so it stays up until the
        // whole update ends.
        completeRefresh();
    }

    @Override
    public void onContentUpdateError() {
        // The failure path hides the spinner itself and shows the internet error, flagged as an
        // error only for slideshow and video subcategories.
        completeRefresh();
        Boolean isError = getSubcategory().getSubcategoryType() == SubcategoryType.SLIDESHOW || getSubcategory().getSubcategoryType() == SubcategoryType.VIDEO;
        setError(EmptiableListContainer.ErrorType.INTERNET, isError);
    }

    protected void setStatusMessageTo(String message) {
        mEmptyListContainer.setMessage(message);
    }

    public void setError(EmptiableListContainer.ErrorType error, Boolean isErrorMessage) {
        // The error view is tinted with the app theme color.
        mEmptyListContainer.setError(error, MobileLocalNews.getAppThemeTinter().getColor(),isErrorMessage);
    }

    public String getEmptyContentMessage() {
        return getString(R.string.no_content_available_message);
    }
}
