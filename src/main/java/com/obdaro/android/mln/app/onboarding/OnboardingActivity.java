package com.obdaro.android.mln.app.onboarding;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Shown once, over the first screen after loading, on a device and app with push: the push prompt,
 * then the topics to follow when there are any, then the weather location when the app has
 * weather alerts. Leaving it on its last page applies the choices.
 */
public class OnboardingActivity extends MLNBaseActivity {

    /**
     * Told when onboarding ends, so a page can report its last choices.
     */
    public interface CommitListener {
        void onCommitChanges(OnboardingActivity onboarding);
    }

    private static final String STATE_PAGE = "page";

    private final List<CommitListener> listeners = new ArrayList<>();
    private int page;
    /**
     * Null until a page reports its choice; at the end, null counts as opting out.
     */
    @Nullable
    private Boolean enablePush;
    private boolean hasChannels;

    /**
     * Null when there is nothing to onboard: done before, or no push on this app or device.
     */
    @Nullable
    public static Intent newIntent(Context context) {
        final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(context);
        final PushModule pushModule = MobileLocalNews.getPushModule();
        // Any one of these ends onboarding before it starts: already done, or no push on the app
        // or the device.
        if (Persistence.hasUserOnboarded(preferences) || !pushModule.doesAppSupportPush() || !pushModule.doesDeviceSupportPush()) {
            return null;
        }
        return new Intent(context, OnboardingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after the base onCreate, no layout or page is set
        // up.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_onboarding);
        // Only the page index is saved; after a restore the fragment manager brings back the shown
        // page, so it is not replaced again.
        page = savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_PAGE);
        if (savedInstanceState == null) {
            showPage();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, page);
    }

    /**
     * Rebuilt on every call. Page indexes follow this order: push, then topics when there are any,
     * then weather when the app has it. Without topics but with weather, page 1 is the weather
     * page.
     */
    private List<Fragment> pages() {
        final int tint = MobileLocalNews.getAppThemeTinter().getColor();
        final boolean hasWeather = PushModule.canCustomizeWeather(MobileLocalNews.getWeatherModule());
        final List<Fragment> pages = new ArrayList<>();
        pages.add(OnboardingChannelPushFragment.newInstance(hasWeather, tint));
        if (PushModule.canCustomizeTopics(MobileLocalNews.getPushModule())) {
            pages.add(OnboardingTopicSelectionFragment.newInstance(hasWeather, tint));
        }
        if (hasWeather) {
            pages.add(OnboardingWeatherLocationFragment.newInstance(tint));
        }
        return pages;
    }

    private void showPage() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.onboarding_container, pages().get(page))
                .commit();
    }

    public void addListener(CommitListener listener) {
        // A listener added more than once is still told only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * A later call overwrites the earlier values.
     */
    public void setPushUpdate(boolean enable, boolean hasChannels) {
        this.enablePush = enable;
        this.hasChannels = hasChannels;
    }

    /**
     * Moves to the next page, or ends onboarding after the last.
     */
    public void continueOnboarding() {
        // With three pages, pages 0 and 1 move on; leaving page 2 ends onboarding.
        if (page + 1 < pages().size()) {
            page++;
            showPage();
            return;
        }
        // Listeners run first, so the choices they report count. Iterating over a copy lets a
        // listener add listeners while this loop runs.
        for (CommitListener listener : new ArrayList<>(listeners)) {
            listener.onCommitChanges(this);
        }
        final MLNSession session = MLNSession.getExistingInstance(this);
        // Only an explicit true opts in; no report at all opts out.
        if (Boolean.TRUE.equals(enablePush)) {
            PushUtils.optIn(session);
        } else {
            PushUtils.optOut(session);
        }
        final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(this);
        // From now on, newIntent returns null.
        Persistence.setUserHasOnboarded(preferences, true);
        Persistence.setUserHasOnboardedWithChannels(preferences, hasChannels);
        finish();
    }
}
