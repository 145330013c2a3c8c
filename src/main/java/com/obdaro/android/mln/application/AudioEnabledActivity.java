/*
 * Runs two features on top of an expiring screen. The banner path starts in configureAdRequest:
 * its mediator's non-null banners reach showBanner on the main thread. showBanner adds the banner
 * view to the screen's first CoordinatorLayout once, destroys the banner it replaces, and resumes
 * the new banner if the screen is resumed. onResume and onPause pass on to the current banner, and
 * onDestroy cancels the request and destroys the banner. Playback is watched from onStart to
 * onStop, and each update shows, refreshes or clears the audio controls in the subclass's frame.
 */
package com.obdaro.android.mln.application;

import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.mediation.AdResponse;
import com.obdaro.android.mln.ads.mediation.AdTargeting;
import com.obdaro.android.mln.ads.views.BannerAdView;
import com.obdaro.android.mln.audio.AudioService;
import com.obdaro.android.mln.audio.data.PlayableAudioEntry;
import com.google.common.base.Objects;
import com.ixrotor.android.mln.views.behavior.BottomBannerBehavior;

import java.util.ArrayDeque;
import java.util.Deque;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * A content screen with a bottom banner ad and the controls of the streaming audio:
 * <ul>
 * <li>{@link #configureAdRequest} mediates a banner for the screen's ad context and targeting and
 * shows it at the bottom of the screen's CoordinatorLayout (the first one in its layout), where a
 * {@link BottomBannerBehavior} keeps it out of the way of the views it dodges;</li>
 * <li>while {@link AudioService} plays or is paused, its controls show in the frame that
 * {@link #getAudioFrameId()} names; screens without one show none.</li>
 * </ul>
 */
public abstract class AudioEnabledActivity extends ExpirableActivity {

    /**
     * The context and targeting last asked for, kept so that a repeat of the same request can be
     * skipped.
     */
    @Nullable
    private ContextId adContextId;
    @Nullable
    private AdTargeting adTargeting;
    @Nullable
    private Subscription bannerSubscription;
    /**
     * Created the first time a banner arrives, then reused for every later banner.
     */
    @Nullable
    private BannerAdView bannerView;
    /**
     * The banner on screen. This activity owns it and destroys it when it is replaced or when the
     * activity is destroyed.
     */
    @Nullable
    private AdResponse.Banner bannerAd;
    /**
     * True between onResume and onPause, so a banner that arrives later can be resumed right away.
     */
    private boolean resumed;

    @Nullable
    private Subscription playbackSubscription;
    /**
     * The inflated controls now in the audio frame, or null when the frame shows none.
     */
    @Nullable
    private View audioControls;

    /**
     * The id of the frame the audio controls show in; null for none.
     */
    @Nullable
    public Integer getAudioFrameId() {
        // By default there is no frame, so playback updates do nothing.
        return null;
    }

    /**
     * Shows a banner for the context and targeting. Asking again for the same ones keeps the
     * banner that was asked for.
     */
    public void configureAdRequest(ContextId contextId, AdTargeting targeting) {
        // The context id is compared by identity and the targeting with equals. Since both fields
        // start null, a first call with a null context and null targeting returns without
        // requesting.
        if (contextId == adContextId && Objects.equal(targeting, adTargeting)) {
            return;
        }
        adContextId = contextId;
        adTargeting = targeting;
        // The earlier request is cancelled, so a late banner for the old context or targeting
        // can't replace the new one.
        if (bannerSubscription != null) {
            bannerSubscription.unsubscribe();
        }
        bannerSubscription = MobileLocalNews.getAdModule().getManager()
                .createBannerMediator(contextId, targeting)
                .request(this)
                .filter(new Func1<AdResponse.Banner, Boolean>() {
                    @Override
                    public Boolean call(AdResponse.Banner banner) {
                        // The mediator may emit null; only real banners go on to showBanner.
                        return banner != null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<AdResponse.Banner>() {
                    @Override
                    public void call(AdResponse.Banner banner) {
                        showBanner(banner);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The error ends this request, and any banner already shown stays.
                        Timber.w(throwable, "No banner for %s", adTargeting);
                    }
                });
    }

    /**
     * Looks again whether the banner has to get out of the way of a view it dodges.
     */
    public void checkBannerDodge() {
        if (bannerView != null) {
            bannerView.recheckDodge();
        }
    }

    private void showBanner(AdResponse.Banner banner) {
        // A banner that arrives while the screen finishes is destroyed instead of being shown.
        if (isFinishing()) {
            banner.onDestroy();
            return;
        }
        if (bannerView == null) {
            final CoordinatorLayout host = findCoordinator(findViewById(android.R.id.content));
            if (host == null) {
                Timber.w("%s has no CoordinatorLayout to show a banner in", getClass().getSimpleName());
                // A banner that can't be shown is destroyed here, because nothing else keeps it.
                banner.onDestroy();
                return;
            }
            bannerView = new BannerAdView(this);
            final CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            // The behaviour keeps the full-width bottom banner clear of the views it dodges;
            // checkBannerDodge asks it to look again.
            params.setBehavior(new BottomBannerBehavior());
            host.addView(bannerView, params);
        }
        if (bannerAd != null) {
            // The old banner is destroyed before the new one takes its place in the same view.
            bannerAd.onDestroy();
        }
        bannerAd = banner;
        bannerView.setAd(banner.getAdView(), banner.getDebugId());
        // A banner that arrives while paused is resumed later by onResume.
        if (resumed) {
            banner.onResume();
        }
    }

    @Nullable
    private static CoordinatorLayout findCoordinator(@Nullable View root) {
        // A breadth-first search, so the shallowest CoordinatorLayout wins. With content holding a
        // LinearLayout whose children are coordinator A and a FrameLayout containing coordinator
        // B, A is found; at equal depth the earlier child wins.
        final Deque<View> views = new ArrayDeque<>();
        if (root != null) {
            views.add(root);
        }
        while (!views.isEmpty()) {
            final View view = views.poll();
            if (view instanceof CoordinatorLayout) {
                return (CoordinatorLayout) view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Watching only between onStart and onStop keeps the controls updated while the screen is
        // visible.
        playbackSubscription = AudioService.watchPlayback(new Action1<AudioService.Playback>() {
            @Override
            public void call(AudioService.Playback playback) {
                showPlayback(playback);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is set after super.onResume and cleared before super.onPause, so it is true only
        // while the screen is fully resumed.
        resumed = true;
        if (bannerAd != null) {
            bannerAd.onResume();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (bannerAd != null) {
            bannerAd.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The controls keep their last state until onStart subscribes again.
        if (playbackSubscription != null) {
            playbackSubscription.unsubscribe();
            playbackSubscription = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling first means no banner can arrive after the current one is destroyed.
        if (bannerSubscription != null) {
            bannerSubscription.unsubscribe();
            bannerSubscription = null;
        }
        if (bannerAd != null) {
            bannerAd.onDestroy();
            bannerAd = null;
        }
        super.onDestroy();
    }

    private void showPlayback(AudioService.Playback playback) {
        final Integer frameId = getAudioFrameId();
        // The frame is looked up on each update; no frame id, or no view with that id, means
        // nothing is shown.
        final ViewGroup frame = frameId == null ? null : (ViewGroup) findViewById(frameId);
        if (frame == null) {
            return;
        }
        final PlayableAudioEntry entry = playback.getEntry();
        if (entry == null) {
            // No entry means nothing plays, so the frame is emptied and hidden, and the next entry
            // inflates fresh controls.
            frame.removeAllViews();
            frame.setVisibility(View.GONE);
            audioControls = null;
            return;
        }
        if (audioControls == null) {
            // Inflated once for as long as entries keep coming; later updates only change the
            // title and the button text.
            audioControls = getLayoutInflater().inflate(R.layout.audio_controls, frame, false);
            audioControls.findViewById(R.id.audio_play_pause).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The buttons don't act on playback directly. They send intents to
                    // AudioService, whose next playback update refreshes the controls.
                    startService(AudioService.newToggleIntent(AudioEnabledActivity.this));
                }
            });
            audioControls.findViewById(R.id.audio_stop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startService(AudioService.newStopIntent(AudioEnabledActivity.this));
                }
            });
            // The frame is emptied so the controls are its only child.
            frame.removeAllViews();
            frame.addView(audioControls);
        }
        ((TextView) audioControls.findViewById(R.id.audio_title)).setText(entry.getTitle());
        ((TextView) audioControls.findViewById(R.id.audio_play_pause)).setText(
                playback.getStatus() == AudioService.Playback.Status.PAUSED ? R.string.audio_play : R.string.audio_pause);
        // Shown on every update, so the frame becomes visible again after being hidden.
        frame.setVisibility(View.VISIBLE);
    }
}
