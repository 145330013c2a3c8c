/*
 * Supplies one page per subcategory of a category to a SubcategoryViewPager and builds each page
 * through SubcategoryFragmentFactory. Created pages are remembered by position through weak
 * references, so a live fragment is reused rather than rebuilt. Before each pager update,
 * startUpdate lowers the pager's offscreen page limit when a neighbouring page is a web view or
 * traffic page.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This adapter manages subcategory pages
 */
public class SubcategoryPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Held weakly so the adapter does not keep the activity alive; once it is cleared, no new
     * pages can be built.
     */
    private WeakReference<Context> wContext;
    private List<Subcategory> mSubcategories;
    private String mCatId;

    private SparseArray<WeakReference<Fragment>> existingFragments = new SparseArray<>();

    /**
     * Use this constructor to build a new Activity adapter.
     *
     * @param activity the base activity holding the pager
     * @param fm the fragment manager
     */
    public SubcategoryPagerAdapter(Context activity,
                                   FragmentManager fm,
                                   String category,
                                   List<Subcategory> subcategories) {
        super(fm);
        mSubcategories = subcategories;
        mCatId = category;
        wContext = new WeakReference<>(activity);
    }

    @Override
    public int getCount() {
        return mSubcategories.size();
    }

    @Override
    public Fragment getItem(int position) {

        WeakReference<Fragment> fragmentWeakReference = existingFragments.get(position);
        Fragment fragment = fragmentWeakReference != null ? fragmentWeakReference.get() : null;

        Context context = wContext.get();

        // A cached fragment is returned even if the context is gone; with neither a cached
        // fragment nor a context, getItem returns null.
        if (fragment == null && context != null) {

            Subcategory subcategory = mSubcategories.get(position);
            fragment = SubcategoryFragmentFactory.createSubcategoryView(context, mCatId, subcategory);

            existingFragments.put(position, new WeakReference<>(fragment));
        }

        return fragment;
    }

    public Subcategory getSubcategory(int pos) {
        return mSubcategories.get(pos);
    }

    public SubcategoryType getSubcategoryType(int pos) {
        return mSubcategories.get(pos).getSubcategoryType();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public CharSequence getPageTitle(int pos) {
        return getSubcategory(pos).getName();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // The cast requires this adapter to be attached to a SubcategoryViewPager.
        SubcategoryViewPager pager = (SubcategoryViewPager) container;
        int currentPos = pager.getCurrentItem();
        int lastPos = mSubcategories.size() - 1;
        // The default limit is one page on each side. The neighbours below are clamped into range:
        // with 3 pages and current 2, the next position becomes 2, equal to current, so only
        // position 1 is checked; with no pages, both neighbours are 0.
        int offscreenPageLimit = 1;

        // Page Below (none below 0, as when there are no pages)
        int begin = Math.max(Math.min(currentPos + 1, lastPos), 0);
        // Page Above
        int end = Math.max(currentPos - 1, 0);

        // A neighbour equal to the current position is the current page itself and is not checked.
        // Either neighbour being WEB_VIEW or TRAFFIC sets the limit to 0; otherwise it stays 1.
        if (begin != currentPos) {
            SubcategoryType beginType = getSubcategoryType(begin);
            if (beginType.equals(SubcategoryType.WEB_VIEW) || beginType.equals(SubcategoryType.TRAFFIC)) {
                offscreenPageLimit = 0;
            }
        }

        if (end != currentPos) {
            SubcategoryType endType = getSubcategoryType(end);
            if (endType.equals(SubcategoryType.WEB_VIEW) || endType.equals(SubcategoryType.TRAFFIC)) {
                offscreenPageLimit = 0;
            }
        }

        pager.setOffscreenPageLimit(offscreenPageLimit);
    }
}
