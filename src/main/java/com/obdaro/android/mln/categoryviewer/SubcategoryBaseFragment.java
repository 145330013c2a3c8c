/*
 * Resolves a navigation uri to a category and subcategory id pair, passes the pair to fragments
 * through their argument bundle, and tracks when such a fragment is shown to the user.
 * createArguments builds the bundle that onCreate later reads; after a recreation the ids come
 * back from the saved state instead. setUserVisibleHint and onActivityCreated call
 * refreshVisibility, while onResume only resyncs the flag. refreshVisibility tells the hosting
 * ViewCategoryActivity which fragment is showing and records the subcategory's last-access time.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import timber.log.Timber;

public abstract class SubcategoryBaseFragment extends Fragment {

  public static final String TAG = SubcategoryBaseFragment.class.getSimpleName();
  public static final String CAT_ID_KEY = SubcategoryBaseFragment.class.getCanonicalName() + ".CAT_ID";
  public static final String SUBCAT_ID_KEY = SubcategoryBaseFragment.class.getCanonicalName() + ".SUBCAT_ID";

  /**
   * Populates a fragment argument bundle with mln uri menu data.
   * Throws an exception if the uri cannot be mapped to the category & subcategory
   *
   * @param uri The Uri of the page we are supporting
   */
  public static Bundle createArguments(MlnUri uri) {
    // Takes the first category from the content retriever that the uri's category filter accepts.
    // The subcategory is then searched only within that category, so both must resolve or an
    // IllegalArgumentException is thrown.
    final Optional<Category> categoryOptional = FluentIterable.from(MobileLocalNews.getContentRetriever().getCategories()).firstMatch(RxDataUtils.filterAsPredicate(uri.getCategoryFilter()));
    final Category category;
    if (categoryOptional.isPresent()) {
      category = categoryOptional.get();
    } else {
      throw new IllegalArgumentException("Unable to find category from mln uri " + uri.asStringUrl());
    }
    final Optional<Subcategory> subcategoryOptional = FluentIterable.from(category.getSubcategories()).firstMatch(RxDataUtils.filterAsPredicate(uri.getSubcategoryFilter()));
    final Subcategory subcategory;
    if (subcategoryOptional.isPresent()) {
      subcategory = subcategoryOptional.get();
    } else {
      throw new IllegalArgumentException("Unable to find subcategory from mln uri " + uri.asStringUrl());
    }
    Bundle args = new Bundle();
    args.putString(CAT_ID_KEY, category.getId());
    args.putString(SUBCAT_ID_KEY, subcategory.getId());
    return args;
  }

  private String mCategoryId;
  private String mSubcategoryId;
  /**
   * True only when onCreate found both ids; while false, contentBecomesVisible is skipped and no
   * last-access time is stored.
   */
  private boolean mIsConfigured = false;

  /**
   * Tracks the visibility status of this fragment
   */
  private boolean mIsVisible = false;

  protected abstract SubcategoryType getSubcatType();

  protected String getCategoryId() {
    return mCategoryId;
  }

  protected String getSubcategoryId() {
    return mSubcategoryId;
  }

  protected boolean isVisibleToUser() {
    return mIsVisible;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle whereIFrom;
    // A non-empty saved state wins over the arguments, because onSaveInstanceState writes the ids
    // there; a null or empty bundle falls back to the arguments, which must not be null.
    if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
      whereIFrom = savedInstanceState;
    } else {
      whereIFrom = getArguments();
      // Arguments should be populated by {@link createArguments(MlnUri uri)}
      Preconditions.checkNotNull(whereIFrom, "You must create this fragment with arguments");
    }

    mCategoryId = whereIFrom.getString(CAT_ID_KEY);
    mSubcategoryId = whereIFrom.getString(SUBCAT_ID_KEY);
    if (mCategoryId == null || mSubcategoryId == null) {
      mIsConfigured = false;
    } else {
      mIsConfigured = true;
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // only refresh visibility if the user was already visible
    // before the activity creation
    if(mIsVisible) {
      // setUserVisibleHint can arrive before an activity is attached, and then refreshVisibility
      // does nothing; this replays the pending visible state once the activity exists.
      refreshVisibility();
    }
  }

  /**
   * Reads the hint the framework may have set while paused, but neither calls refreshVisibility
   * nor stores a timestamp.
   */
  @Override
  public void onResume() {
    super.onResume();
    // refresh visibility status if needed
    mIsVisible = getUserVisibleHint();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString(CAT_ID_KEY,mCategoryId);
    outState.putString(SUBCAT_ID_KEY,mSubcategoryId);
    super.onSaveInstanceState(outState);
  }


  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    mIsVisible = isVisibleToUser;
    refreshVisibility();
  }

  protected void contentBecomesVisible() {
    Timber.d("contentBecomesVisible " + mCategoryId + " : " + mSubcategoryId + " -> " + mIsVisible);
    // Stores the current clock time as the last access of this subcategory id; throws
    // NullPointerException if called while detached.
    final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(Preconditions.checkNotNull(getActivity(), TAG + "is visible without being connected to an Activity"));
    final long now = MobileLocalNews.getClock().timestamp();
    Persistence.setContentLastAccessed(prefs,getSubcategoryId(),now);
  }

  private void refreshVisibility() {
    // The cast requires the host to be a ViewCategoryActivity, and a ClassCastException results
    // otherwise. Nothing happens while detached or hidden.
    final ViewCategoryActivity activity = (ViewCategoryActivity) getActivity();
    if (activity != null && mIsVisible) {
      activity.setVisibleFragment(this);
      if (mIsConfigured) {
        contentBecomesVisible();
      }
    }
  }
}
