package com.obdaro.android.mln.app.presenter;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;

import java.util.List;

import static com.google.common.collect.Iterables.getFirst;

/**
 * Resolves the MlnUri a category screen is asked to show against the app's content and tells the
 * attached view which category to show and which of its subcategories to select: the uri's
 * subcategory, or the category's first one when the uri names only a category.
 */
public class ViewCategoryNavPresenter {

    public interface CategoryView {
        void configureForCategory(Category category, Subcategory subcategory);

        void onCategoryNotFound(MlnUri missingUri);

        void onSubcategoryNotFound(MlnUri missingUri);
    }

    @Nullable
    private MlnUri targetUri;
    @Nullable
    private CategoryView view;

    /**
     * Navigates to the uri: an attached view is configured for it at once, a view attached later
     * when it attaches.
     */
    public void setNavigation(MlnUri uri) {
        // Kept even while a view is attached, so a view attached later is navigated to the same
        // uri.
        targetUri = uri;
        if (view != null) {
            navigate(view, uri);
        }
    }

    /**
     * Records where the view now is (the user picked another subcategory), so that attaching again
     * brings it back there; the view is not configured again.
     */
    public void updateTargetUri(MlnUri uri) {
        targetUri = uri;
    }

    public void attachView(CategoryView view) {
        this.view = view;
        if (targetUri != null) {
            navigate(view, targetUri);
        }
    }

    public void detachView() {
        view = null;
    }

    /**
     * The content is looked up again on each call, so re-attaching uses the content as it is now.
     */
    private static void navigate(CategoryView view, MlnUri uri) {
        final ContentRetriever retriever = MobileLocalNews.getContentRetriever();
        // A subcategory filter takes precedence; the category filter then only decides which
        // not-found callback the view gets.
        if (uri.getSubcategoryFilter() != null) {
            final Subcategory subcategory = getFirst(MlnUris.getSubcategory(retriever, uri), null);
            if (subcategory != null) {
                view.configureForCategory(subcategory.getParent(), subcategory);
            } else if (uri.getCategoryFilter() != null && getFirst(MlnUris.getCategory(retriever, uri), null) == null) {
                view.onCategoryNotFound(uri);
            } else {
                view.onSubcategoryNotFound(uri);
            }
            return;
        }
        // With no category filter nothing is looked up, and the uri is reported as a missing
        // category.
        final Category category = uri.getCategoryFilter() == null ? null : getFirst(MlnUris.getCategory(retriever, uri), null);
        final List<Subcategory> subcategories = category == null ? null : category.getSubcategories();
        // A category with a null or empty subcategory list is reported as not found too, since the
        // view needs a subcategory to select.
        if (subcategories == null || subcategories.isEmpty()) {
            view.onCategoryNotFound(uri);
        } else {
            view.configureForCategory(category, subcategories.get(0));
        }
    }
}
