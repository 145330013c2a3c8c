/*
 * Shows one content category as a row of tabs over a ViewPager, one page per subcategory, and also
 * hosts a full-screen theater view and a video player's controls. onCreate reads a target MlnUri
 * from saved state or the launching intent, hands it to a ViewCategoryNavPresenter, and builds the
 * toolbar, tabs and theater fragment. The presenter, attached in onStart and detached in onStop,
 * calls configureForCategory with the resolved category, or one of the not-found callbacks.
 * Selecting a page, from the tabs, the pager or the presenter, funnels into
 * setSelectedSubcategory. That method keeps the current subcategory, toolbar scrolling, tint,
 * fullscreen rules, ad targeting and the presenter's target URI in step.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.mediation.AdTargeting;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.fragment.TheaterFragment;
import com.obdaro.android.mln.app.presenter.ViewCategoryNavPresenter;
import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment;
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity;
import com.obdaro.android.mln.application.AudioEnabledActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.generic.AppOpenEvent;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class ViewCategoryActivity extends AudioEnabledActivity
        implements ViewCategoryNavPresenter.CategoryView,
        AdapterView.OnItemSelectedListener,
        TheaterFragment.Listener,
        WebViewFragment.Host,
        PlayerActivity {
    /**
     * The same key serves as the launch intent extra and the saved-state entry, so getTargetUri
     * can read either source the same way.
     */
    public static final String
            EXTRA_TARGET_URI = ViewCategoryActivity.class.getSimpleName() + ".EXTRA_TARGET_URI";
    private static final String TAG = ViewCategoryActivity.class.getSimpleName();
    private SubcategoryViewPager mContentViewPager = null;
    private Subcategory mSubcategory;
    private Category mCategory;
    private SubcategoryPagerAdapter mSubcategoryContentAdapter = null;
    /**
     * Pager index of the last handled selection. -1 means nothing has been selected yet, and
     * setSelectedSubcategory compares against it to skip repeat calls.
     */
    private int mExistingPosition = -1;
    private ViewCategoryNavPresenter navPresenter;
    /**
     * Set from outside through setVisibleFragment. Back handling and the PlayerActivity methods
     * read it to reach the page on screen.
     */
    private Optional<Fragment> mVisibleFragment = Optional.absent();
    private TheaterFragment theaterFragment;
    /**
     * Keeps the URI the activity was opened with, so onSaveInstanceState can save it if no
     * subcategory has been selected yet.
     */
    private MlnUri initialUri = null;
    private FullscreenManager fullscreenManager;
    private SubcategoryType mCurrentSubcategoryType;
    private boolean isToolbarScrollable = false;
    /**
     * The decor view's system UI flags captured when the theater goes full screen, restored when
     * it hides.
     */
    private int savedUiProperties;
    private View contentView;
    private AppBarLayout appbarLayout;
    private TextView title;
    private TabLayout tabLayout;
    private ViewGroup toolbarFrame;
    private Toolbar toolbar;

    /**
     * Rejects a null URI at creation time, so a bad call fails here rather than later in onCreate.
     */
    public static Intent newIntent(Context context, @NonNull MlnUri targetUri) {
        checkNotNull(targetUri, "Unable to create ViewCategoryActivity with a null MlnUri");
        Intent intent = new Intent(context, ViewCategoryActivity.class);
        intent.putExtra(EXTRA_TARGET_URI, targetUri);
        return intent;
    }


    @Nullable
    public MlnUri getInitialUri() {
        return initialUri;
    }

    @Nullable
    private MlnUri getTargetUri(Bundle inState) {
        final Bundle sourceToRead;
        if (inState != null) {
            Timber.d("Restoring category configuration from saved state");
            sourceToRead = inState;
        } else {
            Timber.d("No saved state found, Initializing configuration from intent extras");
            sourceToRead = getIntent().getExtras();
        }

        return sourceToRead != null ? (MlnUri) sourceToRead.getSerializable(EXTRA_TARGET_URI) : null;
    }

    @Override
    public void configureForCategory(final Category category,
                                     final Subcategory defaultSubcat) {
        // Objects.equal is null-safe. Repeat calls with the same category and default subcategory
        // leave the pager and the selection untouched.
        if (!Objects.equal(mCategory, category) || !Objects.equal(mSubcategory, defaultSubcat)) {
            mCategory = checkNotNull(category);

            setTitle(null);
            title.setText(mCategory.getName());

            final List<Subcategory> subcategories = category.getSubcategories();
            // A category without subcategories fails fast with IllegalStateException, because the
            // pager and the selection below need at least one page.
            checkState(!subcategories.isEmpty(), "Cannot start category viewer on category with no subcategories");

            setupMainPanePager(subcategories);
            // indexOf returns -1 if defaultSubcat is not in the list. While mExistingPosition is
            // still -1, setSelectedSubcategory then does nothing.
            setSelectedSubcategory(subcategories.indexOf(defaultSubcat), defaultSubcat);
            if (!willDisplayMultipleSubcategories(subcategories)) {
                tabLayout.setVisibility(View.GONE);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
            }
            // Only the flag changes here. The toolbar layout itself was already set by
            // setSelectedSubcategory.
            if ((defaultSubcat.getSubcategoryType() == SubcategoryType.SLIDESHOW ||
                    defaultSubcat.getSubcategoryType() == SubcategoryType.VIDEO)
                    && subcategories.size() <= 1) {

                isToolbarScrollable = false;
            }

            configureAdRequest();
        }
    }

    private boolean willDisplayMultipleSubcategories(List<Subcategory> subcategories) {
        return subcategories.size() > 1;
    }

    /**
     * The pager view is looked up once and reused. Each call replaces its adapter with one built
     * for the given subcategories.
     */
    private void setupMainPanePager(List<Subcategory> subcategories) {
        if (null == mContentViewPager) {
            mContentViewPager = findViewById(R.id.pager);
        }
        // Listeners are cleared first so that reconfiguring for another category does not stack a
        // second listener that calls setSelectedSubcategory again for every page change.
        mContentViewPager.clearOnPageChangeListeners();

        mContentViewPager.addOnPageChangeListener(new SubcategoryPagerChangeListener(this));
        mSubcategoryContentAdapter = new SubcategoryPagerAdapter(this, getSupportFragmentManager(), mCategory.getId(), subcategories);

        mContentViewPager.setAdapter(mSubcategoryContentAdapter);

        // Rebuilds the tabs from the new adapter and keeps tab selection and pager position in
        // sync.
        tabLayout.setupWithViewPager(mContentViewPager);
    }

    void configureAdRequest() {
        // Nothing is requested until a subcategory has been selected, because the targeting is
        // derived from it together with the detected location.
        if (mSubcategory != null) {
            configureAdRequest(ContextId.CATEGORY, AdTargeting.fromSubcategory(mSubcategory, MobileLocalNews.getDetectedLocation()));
        }
    }

    @Nullable
    @Override
    public Integer getAudioFrameId() {
        return R.id.audio_dash_frame;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only marks the activity as finishing and does not return, so the isFinishing
        // check below is what actually stops setup when no target URI exists.
        final MlnUri targetUri = getTargetUri(savedInstanceState);
        if (null == targetUri) {
            finish();
        }

        if (isFinishing()) {
            return;
        }

        navPresenter = new ViewCategoryNavPresenter();
        // When isExpiring() is true, no views, theater fragment or fullscreen manager are set up.
        // onStart repeats the check, and onStop and onDestroy test for null.
        if(!isExpiring()){
            initialUri = targetUri;
            navPresenter.setNavigation(targetUri);
            // Launch events are recorded only on a fresh start from the launcher, not after
            // recreation. One event is recorded for each category the URI resolves to.
            if (savedInstanceState == null && RouterActivity.isFromLauncher(getIntent())) {
                final MLNSession session = MLNSession.getExistingInstance(this);
                for (Category category : MlnUris.getCategory(MobileLocalNews.getContentRetriever(), targetUri)) {
                    session.recordEvent(AppOpenEvent.fromLauncherToCategory(session.getClock().timestamp(), category.getName()));
                }
            }

            setContentView(R.layout.categoryviewer_layout);
            final AppThemeTinter appThemeTinter = MobileLocalNews.getAppThemeTinter();

            // The toolbar stub is inflated with the theme tinter's inflater before any toolbar
            // views are looked up, since those views exist only after inflation.
            final ViewStub toolbarStub = findViewById(R.id.toolbar_stub);
            toolbarStub.setLayoutInflater(appThemeTinter.inflater(this));
            toolbarStub.inflate();

            appbarLayout = findViewById(R.id.appbar);
            toolbar = findViewById(R.id.toolbar);
            title = findViewById(R.id._title);
            toolbarFrame = findViewById(R.id.toolbar_frame);
            tabLayout = findViewById(R.id.navigation_tabs);
            contentView = findViewById(R.id.contentLayout);

            final FragmentManager fragmentManager = getSupportFragmentManager();
            // The theater fragment is declared in the layout. getChromeClient, onShowStateChanged
            // and onBackPressed all depend on it being found here.
            theaterFragment = (TheaterFragment) fragmentManager.findFragmentById(R.id.theater_fragment);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            appThemeTinter.tintActivity(this, toolbar);

            appThemeTinter.tintAppBar(appbarLayout, tabLayout);


            // Created last. getSystemService hands it to anything that asks for the fullscreen
            // service name.
            fullscreenManager = new FullscreenManager(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The manager may never have been created if onCreate returned early, and it is nulled so
        // getSystemService stops returning a cleared instance.
        if (fullscreenManager != null) {
            fullscreenManager.clear();
            fullscreenManager = null;
        }
    }

    @Override
    public DefaultChromeClient getChromeClient() {
        return theaterFragment.getChromeClient();
    }


    @Override
    public void onShowStateChanged(final boolean shouldShow) {
        View theaterView = checkNotNull(theaterFragment.getView(),
                "TheaterFragment needs to have a view or it won't be able to show content");
        if (shouldShow) {
            theaterView.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            savedUiProperties = getWindow().getDecorView().getWindowSystemUiVisibility();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);

        } else {
            theaterView.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getWindow().getDecorView().setSystemUiVisibility(savedUiProperties);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!isExpiring()) {
            //noinspection unchecked
            navPresenter.attachView(this);
            // The manager is created only when onCreate passed the same isExpiring check, so it is
            // used only under that guard.
            fullscreenManager.restart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both may be null when onCreate returned before creating them.
        if (navPresenter != null) {
            navPresenter.detachView();
        }

        if (fullscreenManager != null) {
            fullscreenManager.stop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // always write a placeholder entry into the saved state
        savedState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(savedState);

        // Once a subcategory is selected, the saved target points at its parent category and its
        // own id, so recreation reopens the tab the user was on. getTargetUri reads this entry
        // back.
        if (null == mSubcategory) {
            //we haven't been initialized, save the original request
            savedState.putSerializable(EXTRA_TARGET_URI, initialUri);
        } else {
            //we've been initialized, save the current subcategory target
            savedState.putSerializable(EXTRA_TARGET_URI, new MlnNavUri(mSubcategory.getParent().getId(), mSubcategory.getId()));
        }

    }

    /**
     * Reached from the pager listener, the tabs' item selection and configureForCategory. The
     * position guard makes duplicate notifications for the same page a no-op.
     */
    public void setSelectedSubcategory(final int position, final Subcategory subcategory) {
        if (position != mExistingPosition) {
            // Updated before setCurrentItem below, so any onPageSelected callback that call
            // triggers comes back with the same position and returns at once.
            mExistingPosition = position;

            mSubcategory = subcategory;

            // Keeps the presenter's target in step with the visible tab.
            navPresenter.updateTargetUri(new MlnNavUri(mCategory.getId(), subcategory.getId()));

            MLNSession session = MLNSession.getExistingInstance(this);
            session.recordEvent(session.getEventFactory().createSubcategoryViewEvent(mCategory, subcategory));

            // The listed content types pin the toolbar fully expanded. Every other type lets it
            // scroll away with the content.
            switch (subcategory.getSubcategoryType()) {
                default:
                    setToolbarScrollable(true);
                    break;
                case RADAR:
                case WEATHER:
                case TRAFFIC:
                case SLIDESHOW:
                case WEB_VIEW:
                case UGC:
                case AUDIO_STREAM:
                case VIDEO:
                    setToolbarScrollable(false);
                    break;
            }


            Fragment fragment = mSubcategoryContentAdapter.getItem(position);
            // The fragment decides whether rotation is allowed. The manager is reset per
            // subcategory id with the negated answer.
            fullscreenManager.reset(subcategory.getId(), !FullscreenManagerService.Util.allowsRotation(fragment));

            mContentViewPager.setCurrentItem(position, false);

            mCurrentSubcategoryType = subcategory.getSubcategoryType();
            // Runs after mCurrentSubcategoryType is assigned, so the rebuilt options menu sees the
            // new type.
            invalidateOptionsMenu();

            // Video and slideshow pages get a black toolbar, tabs and status bar. All other types
            // get the theme colours.
            switch (subcategory.getSubcategoryType()){
                case VIDEO:
                case SLIDESHOW:
                    darkTint();
                    break;
                default:
                    normalTint();
                    break;
            }

            configureAdRequest();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        setSelectedSubcategory(pos, mSubcategoryContentAdapter.getSubcategory(pos));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Scrolling uses scroll, enter-always and exit-until-collapsed flags on the toolbar frame.
     * Flags of 0 pin it, and setExpanded(true) brings back a toolbar that had already collapsed.
     * setLayoutParams re-applies the edited params so the change takes effect.
     */
    private void setToolbarScrollable(final boolean isScrollable) {
        final AppBarLayout.LayoutParams params = ((AppBarLayout.LayoutParams) toolbarFrame.getLayoutParams());
        if(isScrollable) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        } else {
            params.setScrollFlags(0);
            appbarLayout.setExpanded(true);
        }
        toolbarFrame.setLayoutParams(params);
        isToolbarScrollable = isScrollable;
    }

    @Override
    public void onCategoryNotFound(MlnUri missingUri) {
        finish();
    }

    @Override
    public void onSubcategoryNotFound(MlnUri missingUri) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The theater is hidden first if running. When the visible fragment is exactly
        // VideoStreamFragment (subclasses do not match), its backPressed result overwrites
        // handled. A false from it therefore still lets the default back action run, even after
        // the theater was hidden.
        boolean handled = false;
        if (theaterFragment.getShowIsRunning()) {
            theaterFragment.onHideCustomView();
            handled = true;
        }
        final Optional<Fragment> visibleFragment = getVisibleFragment();
        if (visibleFragment.isPresent() && visibleFragment.get().getClass() == VideoStreamFragment.class) {
            handled = ((VideoStreamFragment) visibleFragment.get()).backPressed();
        }
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Only the home (up) button is handled, by closing the activity. Other items return false
        // without calling super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public Object getSystemService(@NonNull String name) {
        // Exposes the fullscreen manager through the Context service lookup, so code holding only
        // a Context can reach it. This returns null before the manager is created or after
        // onDestroy.
        if (FullscreenManagerService.Util.SERVICE_NAME.equals(name)) {
            return fullscreenManager;
        }

        return super.getSystemService(name);
    }

    public void setVisibleFragment(Fragment fragment) {
        // Passing null clears the visible fragment, so the player and back handling fall back to
        // their defaults.
        this.mVisibleFragment = Optional.fromNullable(fragment);
    }

    public Optional<Fragment> getVisibleFragment() {
        return mVisibleFragment;
    }

    /**
     * Static with a weak reference so the pager's listener does not keep a destroyed activity
     * alive. Callbacks after collection are ignored.
     */
    private static class SubcategoryPagerChangeListener implements ViewPager.OnPageChangeListener {

        private WeakReference<ViewCategoryActivity> wActivity;

        public SubcategoryPagerChangeListener(ViewCategoryActivity activity) {
            wActivity = new WeakReference<>(activity);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            //do nothing
        }

        @Override
        public void onPageSelected(int position) {
            ViewCategoryActivity activity = wActivity.get();
            if (activity != null) {
                activity.setSelectedSubcategory(position, activity.mSubcategoryContentAdapter.getSubcategory(position));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            //do nothing
        }
    }

    private void normalTint() {
        final AppThemeTinter appThemeTinter = MobileLocalNews.getAppThemeTinter();
        int bgColor, textColor, iconColor, tabTextColor;
        // An inverted theme puts the theme colour behind white icons. Otherwise the action bar
        // colour resource is used with black icons and gray status text.
        if (appThemeTinter.isInverted()) {
            bgColor = appThemeTinter.getColor();
            iconColor = Color.WHITE;
            textColor = appThemeTinter.getDarkColor();
            tabTextColor = Color.parseColor("#bbFFFFFF");
        } else {
            bgColor = getResources().getColor(R.color.action_bar_color);
            iconColor = Color.BLACK;
            textColor = Color.GRAY;
            tabTextColor = Color.parseColor("#bb121212");
        }
        // The same invert colour is passed to toolbar, tabs and menu so all three match.
        Integer invertColor = appThemeTinter.getInvertColor();
        AppThemeTinter.colorizeToolbar(toolbar, new ColorDrawable(bgColor), invertColor, iconColor, this);
        AppThemeTinter.colorizeTabLayout(tabLayout, new ColorDrawable(bgColor), tabTextColor, iconColor, invertColor);
        AppThemeTinter.colorizeMenu(toolbar.getMenu(), invertColor);
        AppThemeTinter.colorizeStatusBar(textColor, false, this);
    }

    private void darkTint() {
        AppThemeTinter.colorizeToolbar(toolbar, new ColorDrawable(Color.BLACK), Color.WHITE, Color.WHITE, this);
        AppThemeTinter.colorizeTabLayout(tabLayout, new ColorDrawable(Color.BLACK), Color.GRAY, Color.WHITE, Color.WHITE);
        AppThemeTinter.colorizeMenu(toolbar.getMenu(), Color.WHITE);
        AppThemeTinter.colorizeStatusBar(Color.BLACK, true, this);
    }

    /**
     * The PlayerActivity methods forward to the visible fragment only when it is exactly
     * VideoStreamFragment. Otherwise they do nothing.
     */
    @Override
    public void previous() {
        final Optional<Fragment> visibleFragment = getVisibleFragment();
        if (visibleFragment.isPresent() && visibleFragment.get().getClass() == VideoStreamFragment.class) {
            ((VideoStreamFragment) visibleFragment.get()).previous();
        }
    }

    @Override
    public void next() {
        final Optional<Fragment> visibleFragment = getVisibleFragment();
        if (visibleFragment.isPresent() && visibleFragment.get().getClass() == VideoStreamFragment.class) {
            ((VideoStreamFragment) visibleFragment.get()).next();
        }
    }

    @Override
    public void returnToStream(@NotNull String id) {
        final Optional<Fragment> visibleFragment = getVisibleFragment();
        if (visibleFragment.isPresent() && visibleFragment.get().getClass() == VideoStreamFragment.class) {
            ((VideoStreamFragment) visibleFragment.get()).returnToStream(id);
        }
    }

    @Override
    public boolean getAutoPlay() {
        // Reports false whenever no VideoStreamFragment is visible.
        final Optional<Fragment> visibleFragment = getVisibleFragment();
        if (visibleFragment.isPresent() && visibleFragment.get().getClass() == VideoStreamFragment.class) {
            return ((VideoStreamFragment) visibleFragment.get()).getAutoPlay();
        }
        return false;
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        final Optional<Fragment> visibleFragment = getVisibleFragment();
        if (visibleFragment.isPresent() && visibleFragment.get().getClass() == VideoStreamFragment.class) {
            ((VideoStreamFragment) visibleFragment.get()).setAutoPlay(autoPlay);
        }
    }
}
