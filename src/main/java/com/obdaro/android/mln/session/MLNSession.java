/*
 * Owns the process-wide analytics session. The static getters build an instance under
 * sCreationLock: buildInstance picks a restored or fresh SessionInfo, attaches event recorders
 * according to remote settings and a bundled asset, and chooses a Paywall, after which the caller
 * either attaches a restored session or starts a new one. The instance fans lifecycle callbacks
 * and events out to each recorder in mRecorders; a CounterRecorder always comes first and backs
 * the count getters, while session-info getters delegate to mInfo. Events refresh mInfo's end
 * time, which isExpired measures from, and pauses queue background writes of mInfo until end
 * completes the persistence stream.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.DebugUtils;
import com.obdaro.android.mln.session.adobe.analytics.AdobeAnalyticsRecorder;
import com.obdaro.android.mln.session.adobe.analytics.AdobeSettingConfig;
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder;
import com.obdaro.android.mln.session.doapp.analytics.CounterRecorder;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsRecorder;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastAnalyticsRecorder;
import com.obdaro.android.mln.session.sentry.SentryManager;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.paywall.FailSafePaywall;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallService;
import com.obdaro.time.Clock;
import com.obdaro.time.SystemClock;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import io.sentry.Sentry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;

import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

import timber.log.Timber;

public class MLNSession implements MLNMetricCounter, ReadableSessionInfo, AdMetricCounter {
    /**
     * Ten minutes in milliseconds (1000 * 60 * 10 = 600000), in the unit isExpired takes for its
     * timeout argument.
     */
    public static final long APP_TIMEOUT_LENGTH = 1000 * 60 * 10;
    /**
     * The shared session, assigned by getExistingInstance and getNewInstance while they hold
     * sCreationLock.
     */
    private static MLNSession sInstance;
    /**
     * Guards instance creation and the static lifecycle listener; Java monitors are reentrant, so
     * startLifecycleListener can lock it again while getExistingInstance already holds it.
     */
    private static final Object sCreationLock = new Object();
    /**
     * One listener per process, created on start or attach when absent, and removed and cleared on
     * end.
     */
    private static MLNSessionLifecycleListener sLifecycleListener;
    /**
     * Set by recordNextLaunchReason and cleared only once recordActivityCreated finds a non-empty
     * launch reason, so it can stay set across several created activities.
     */
    private static AtomicBoolean shouldRecordNextLaunch = new AtomicBoolean(false);

    private final String appName;
    private final String appVersion;

    /**
     * Copy-on-write, so adding or removing a recorder during a fan-out loop doesn't throw; each
     * loop walks a snapshot taken when it began.
     */
    private List<EventRecorder> mRecorders;
    /**
     * Also the first entry of mRecorders, so it receives every event and lifecycle call and serves
     * the count getters.
     */
    private CounterRecorder mCountingRecorder;
    /**
     * Source for every session-info getter; its end time is what isExpired measures from.
     */
    private SessionInfo mInfo;
    private Clock mClock;

    private boolean mDebugMode = false;

    private MLNEventFactory mEventFactory = null;

    private Paywall mPaywall;

    private SessionPersistenceService sessionPersistenceService;

    private MLNSession(final Context context, final Clock newClock, final SessionInfo sessionInfo) {
        // A null clock falls back to the system clock; buildInstance always passes SystemClock.
        this.mClock = newClock == null ? SystemClock.getInstance() : newClock;
        this.mInfo = sessionInfo;

        this.mRecorders = new CopyOnWriteArrayList<>();
        this.mCountingRecorder = new CounterRecorder();
        this.mRecorders.add(mCountingRecorder);

        this.appName = "CNR";
        this.appVersion = "v" + BuildConfig.VERSION_NAME;

        this.mEventFactory = new MLNEventFactory(this);

        // A new service per session, so completing the old session's stream in end leaves the next
        // session's writes unaffected.
        this.sessionPersistenceService = new SessionPersistenceService();
    }

    private static MLNSession buildInstance(final Context context, final boolean forceStart) {
        synchronized (sCreationLock) {
            // Casts the application context, so the application class must be MobileLocalNews or
            // this throws ClassCastException.
            final MobileLocalNews minContext = (MobileLocalNews) context.getApplicationContext();
            final Clock sysClock = SystemClock.getInstance();
            final SettingRetriever settingRetriever = MobileLocalNews.getSettingRetriever();
            // make a session info to get the session id

            final SessionInfo lastSessionInfo = SessionInfo.getExistingMostRecentSession(context,
                    DataUtils.gson());
            // With forceStart true an existing persisted session is reused; if none exists, or
            // forceStart is false, a new SessionInfo is made from the clock and the last one
            // (possibly null). getExistingInstance passes true to restore, getNewInstance passes
            // false to always begin a fresh session.
            final MLNSession result = new MLNSession(minContext, sysClock,
                    lastSessionInfo == null || !forceStart ? SessionInfo.getNewSessionInfo(context,
                            sysClock, lastSessionInfo) : lastSessionInfo);
            // Attached on every build before the settings-driven recorders, so the order is
            // counter, debug, then whichever of admin GA, partner GA, ComScore, Adobe and
            // Quantcast are enabled.
            result.addRecorder(new DebugEventRecorder(sysClock));
            final Optional<String> adminAnalyticsKey = settingRetriever
                    .getSettingForKey("GOOGLE_ANALYTICS_NATIVE_ADMIN");
            final String adminAnalytics = adminAnalyticsKey.orNull();
            // A null or empty setting disables the admin recorder; the true passed below marks it
            // as admin, while the partner recorder further down passes false.
            if (!Strings.isNullOrEmpty(adminAnalytics)) {
                Timber.d("Enabling Admin Google Analytics");
                final Optional<EventRecorder> analyticsRecorder = createGoogleAnalyticsRecorder(
                        adminAnalytics, true);
                if (analyticsRecorder.isPresent()) {
                    Timber.d("Attaching Admin Google Analytics");
                    result.addRecorder(analyticsRecorder.get());
                } else {
                    Timber.d("Failed loading extension for Google Analytics");
                }
            } else {
                Timber.d("Disabling Admin Google Analytics");
            }
            final Optional<String> partnerAnalyticsKey = settingRetriever
                    .getSettingForKey("GOOGLE_ANALYTICS_NATIVE_PARTNER");
            final String partnerAnalytics = partnerAnalyticsKey.orNull();
            if (!Strings.isNullOrEmpty(partnerAnalytics)) {
                Timber.d("Enabling Partner Google Analytics");
                final Optional<EventRecorder> analyticsRecorder = createGoogleAnalyticsRecorder(
                        partnerAnalytics, false);
                if (analyticsRecorder.isPresent()) {
                    Timber.d("Attaching Partner Google Analytics");
                    result.addRecorder(analyticsRecorder.get());
                } else {
                    Timber.d("Failed loading extension for Google Analytics");
                }
            } else {
                Timber.d("Disabling Partner Google Analytics");
            }


            final Optional<String> comscoreClientIdSetting = settingRetriever
                    .getSettingForKey("COMSCORE_CLIENT_ID");
            final String comscoreClientIdValue = comscoreClientIdSetting.orNull();
            final Optional<String> comscorePubSecSetting = settingRetriever
                    .getSettingForKey("COMSCORE_PUB_SEC");
            final String comscorePubSecValue = comscorePubSecSetting.orNull();

            // ComScore needs both COMSCORE_CLIENT_ID and COMSCORE_PUB_SEC to be non-empty; either
            // one null or empty leaves it off.
            if (!(Strings.isNullOrEmpty(comscoreClientIdValue)) && (!Strings.isNullOrEmpty(comscorePubSecValue))) {
                Optional<EventRecorder> recorder = createComscoreRecorder(comscoreClientIdValue, comscorePubSecValue);
                if (recorder.isPresent()) {
                    result.addRecorder(recorder.get());
                    Timber.d("Attaching ComScore Analytics");
                } else {
                    Timber.d("Failed loading extension for ComScore Analytics");
                }
            } else {
                Timber.d("Disabling ComScore Analytics");
            }

            final Optional<String> adobeEnableSetting = settingRetriever
                    .getSettingForKey("ADOBE_METRICS_CONFIG");
            final String adobeAnalyticsEnableValue = adobeEnableSetting.orNull();
            if (!Strings.isNullOrEmpty(adobeAnalyticsEnableValue)) {
                final AdobeSettingConfig config = DataUtils.gson()
                        .fromJson(adobeAnalyticsEnableValue, AdobeSettingConfig.class);
                // The setting holds JSON parsed into AdobeSettingConfig; only a non-null config
                // reporting enabled goes on to read the bundled asset.
                if (config != null && config.isEnabled()) {
                    Timber.d("Adobe Analytics setting enable : true");
                    try {
                        String adbMobileConfigJson;
                        // try-with-resources closes the asset stream; a missing asset throws, the
                        // catch below logs it, and Adobe stays off.
                        try (InputStream adbMobileConfig = context.getAssets().open("ADBMobileConfig.json")) {
                            adbMobileConfigJson = IOUtils.toString(adbMobileConfig);
                        }
                        // The asset being empty or exactly DISABLED turns Adobe off even when the
                        // remote setting enables it.
                        if(Strings.isNullOrEmpty(adbMobileConfigJson) || "DISABLED".equals(adbMobileConfigJson)) {
                            Timber.d("Found empty or \"DISABLED\" Adobe Analytics config json");
                        } else {
                            Timber.d("Found Adobe Analytics config json");
                            result.addRecorder(createAdobeRecorder().get());
                        }
                    } catch(Exception e) {
                        Timber.d("Could not access assets to find Adobe Analytics config json");
                    }
                } else {
                    Timber.d("Adobe Analytics setting enable : false");
                }
            } else {
                Timber.d("Adobe Analytics setting not present, assuming false");
            }

            final Optional<String> quantcastIdKey = settingRetriever
                    .getSettingForKey("QUANTCAST_ID");
            final String quantcastId = quantcastIdKey.orNull();
            // Quantcast is attached only when the id is non-empty and Google Play services reports
            // SUCCESS; createQuantcastRecorder checks both.
            Optional<EventRecorder> quantcastRecorder = createQuantcastRecorder(context, quantcastId);
            if (quantcastRecorder.isPresent()) {
                Timber.d("Attaching Partner Quantcast Analytics");
                result.addRecorder(quantcastRecorder.get());
            } else {
                Timber.d("Failed loading extension for Quantcast Analytics");
            }
            // Keeps letters, digits and whitespace, then the next line turns whitespace into
            // underscores; for "CNR" both steps leave it unchanged, giving a directory named
            // CNR-paywall under the app files dir.
            final String baseNamespace = CharMatcher.JAVA_LETTER_OR_DIGIT.or(
                    CharMatcher.WHITESPACE).retainFrom("CNR");
            final String paywallNameSpace = CharMatcher.WHITESPACE.replaceFrom(baseNamespace, '_');

            final File paywallDir = new File(context.getFilesDir(), paywallNameSpace + "-paywall");
            // A failed mkdirs is ignored; each paywall service below receives the directory either
            // way.
            if (!paywallDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                paywallDir.mkdirs();
            }

            final SharedPreferences sharedPreferences = MobileLocalNews
                    .getSharedPreferences(context);

            // A local override from shared preferences wins over the remote config: OFF gives a
            // disabled service, DEBUG a debug one, anything else the configured service.
            AdvancedSettingsFragment.PaywallOverride paywallOverride =
                    AdvancedSettingsFragment.getPaywallOverride(sharedPreferences);

            if (paywallOverride.equals(AdvancedSettingsFragment.PaywallOverride.OFF)) {
                result.mPaywall = PaywallService.createDisabledService(paywallDir);
            } else if (paywallOverride.equals((AdvancedSettingsFragment.PaywallOverride.DEBUG))) {
                result.mPaywall = PaywallService.createDebugService(paywallDir);
            } else {
                // The config may be absent, in which case orNull passes null to PaywallService.
                final Optional<String> paywallConfig = settingRetriever.getSettingForKey("PAYWALL_CONFIG_OBJECT");
                // An HTTP client is built only on this path; the OFF and DEBUG services take just
                // the directory.
                final OkHttpClient paywallClient = minContext.buildHttpClient().build();
                try {
                    final PaywallService paywallServiceRaw = new PaywallService(
                            paywallConfig.orNull(), paywallDir, paywallClient
                    );
                    // Wrapped in FailSafePaywall for later use; this try only handles failures
                    // while constructing the raw service.
                    result.mPaywall = new FailSafePaywall(paywallServiceRaw);
                } catch (Exception exception) {
                    // Test builds rethrow the construction failure; other builds log it and fall
                    // back to a disabled paywall in the same directory.
                    if (BuildConfig.TEST_MODE) {
                        throw exception;
                    } else {
                        Timber.e(exception, "Failed to construct paywall, using disabled ");
                        result.mPaywall = PaywallService.createDisabledService(paywallDir);
                    }
                }
            }

            // Every branch above either assigns mPaywall or throws, so it is non-null here.
            Timber.d("PAYWALL Enabled: " + result.mPaywall.getStatus().isPaywallEnabled());

            // Test builds always run in debug mode, which also plants a Timber DebugTree when none
            // is present.
            if (BuildConfig.TEST_MODE) {
                result.setDebugMode(true);
            }

            return result;
        }
    }

    /**
     * Returns absent when the id is null or empty, or when Google Play services reports anything
     * but SUCCESS, even with a valid id.
     */
    private static Optional<EventRecorder> createQuantcastRecorder(Context context, @Nullable String quantcastId) {
        int googlePlayServicesAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (!Strings.isNullOrEmpty(quantcastId) && googlePlayServicesAvailability == ConnectionResult.SUCCESS) {
            return Optional.<EventRecorder>of(new QuantcastAnalyticsRecorder(quantcastId));
        }
        return Optional.absent();
    }

    private static Optional<EventRecorder> createAdobeRecorder() {
        return Optional.<EventRecorder>of(new AdobeAnalyticsRecorder());
    }

    private static Optional<EventRecorder> createComscoreRecorder(final String comscoreClientId,
                                                                  final String comscorePubSecValue) {
        return Optional.<EventRecorder>of(new ComscoreEventRecorder(comscoreClientId, comscorePubSecValue));
    }

    private static Optional<EventRecorder> createGoogleAnalyticsRecorder(
            final String analyticsKey,
            boolean isAdminAnalytics) {
        return Optional.<EventRecorder>of(new GoogleAnalyticsRecorder(analyticsKey, isAdminAnalytics));
    }

    /**
     * Picks a DSN and then configures Sentry; a null DSN skips both the debug utility init and the
     * Sentry setup.
     */
    public static void configureSentry(final Context context) {
        final String dsn;
        if(!"".isEmpty()) {
            Timber.i("Setting APP DSN to Debug override");
            dsn = "";
        } else if (BuildConfig.TEST_MODE && !"1892".equals(MobileLocalNews.getAppId())) {
            Timber.i("In test mode but not in the test app so we will only store events");
            dsn = null;
        } else {
            // Otherwise the DSN comes from the SENTRY_V2_DSN setting; if that is unset, orNull
            // yields null and configuration is skipped.
            Timber.i("Using DSN From settings");
            dsn = MobileLocalNews.getSettingRetriever()
                    .getSettingForKey("SENTRY_V2_DSN")
                    .orNull();
        }
        if (dsn != null) {
            DebugUtils.init(context);
            // Configures only while the stored client reports a null release, so repeated calls
            // are skipped once a release is set on it.
            if (Sentry.getStoredClient().getRelease() == null) {

                SentryManager.configureSentry(context, dsn, Looper.getMainLooper().getThread());
            }
        }
    }

    /**
     * Arms a one-shot flag; the next created activity whose intent carries a launch reason records
     * a push app-open event and disarms it.
     */
    public static void recordNextLaunchReason() {
        shouldRecordNextLaunch.set(true);
    }

    /**
     * Get the current session instance after creating/restoring one if needed.
     */
    public static MLNSession getExistingInstance(final Context context) {
        // Restoring attaches rather than starts, so recorders get attach instead of startSession;
        // later calls return the same instance without touching recorders again.
        synchronized (sCreationLock) {
            if (sInstance == null) {
                sInstance = buildInstance(context, true);
                sInstance.attachToContext(context);

                Timber.d("Existing Instance: Restored session instance %s", sInstance.getSessionId());
            }
            return sInstance;
        }
    }

    /**
     * Ends any current session first (listener removed, end time refreshed, recorders told,
     * persistence stream completed), then builds with forceStart false and starts the result.
     */
    public static MLNSession getNewInstance(final Context context) {
        synchronized (sCreationLock) {
            if (sInstance != null) {
                Timber.d("Creating new session and called end session for %s", sInstance.getSessionId());

                sInstance.end(context);
            }
            sInstance = buildInstance(context, false);
            Timber.d("New Instance: Created all new instance %s", sInstance.getSessionId());
            sInstance.start(context);
        }
        return sInstance;
    }

    /**
     * The start loop runs once, so a recorder added after start never receives startSession, only
     * the calls that come later.
     */
    public void addRecorder(EventRecorder recorder) {
        this.mRecorders.add(recorder);
    }

    /**
     * Starts the session.
     */
    public void start(Context context) {
        // The listener is ensured first, then mInfo's end time is refreshed from mClock before
        // recorders receive startSession with this session.
        startLifecycleListener(context);
        mInfo.updateEndTime(mClock);
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.startSession(context, appName, appVersion, this);
            }
        }
    }

    /**
     * Used when attaching activities to session that wasn't started originally
     */
    public void attachToContext(Context context) {
        // Unlike start, this doesn't refresh the end time, so a restored session keeps its saved
        // end time for isExpired.
        startLifecycleListener(context);
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.attach(context, appName, appVersion);
            }
        }
    }

    public void end(Context context) {
        // Order is listener removed, end time refreshed, recorders ended, then the persistence
        // stream completed, so the final refreshed state is what earlier-queued writes can still
        // serialize.
        endLifecycleListener(context);
        mInfo.updateEndTime(mClock);

        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.endSession(context, this);
            }
        }

        sessionPersistenceService.end();
    }

    /**
     * Only accessed in block synchronized via sCreationLock
     */
    private void startLifecycleListener(final Context context) {
        // Creates the process listener once; later starts or attaches reuse it until
        // endLifecycleListener clears it.
        synchronized (sCreationLock) {
            if (sLifecycleListener == null) {
                sLifecycleListener =
                        new MLNSessionLifecycleListener(MobileLocalNews.getInstance(context));
            }
        }
    }

    /**
     * Only accessed in block synchronized via sCreationLock
     */
    private void endLifecycleListener(Context context) {
        synchronized (sCreationLock) {
            if (sLifecycleListener != null) {
                // Callbacks are removed from the application before the field is cleared, so the
                // next start builds a fresh listener instead of reusing this one.
                sLifecycleListener.removeCallbacks(MobileLocalNews.getInstance(context));
                sLifecycleListener = null;
            }
        }
    }

    @Override
    public int getArticlesViewed() {
        // Counts come from mCountingRecorder, which receives the same fan-out of events and
        // lifecycle calls as every other recorder.
        return mCountingRecorder.getArticlesViewed();
    }

    @Override
    public int getBannerAdRotations() {
        return mCountingRecorder.getBannerAdRotations();
    }

    @Override
    public int getCategoriesVisited() {
        return mCountingRecorder.getCategoriesVisited();
    }

    public Clock getClock() {
        return mClock;
    }

    /**
     * Package-private; isExpired and every end-time refresh read whichever clock is set here.
     */
    void setClock(Clock timing) {
        this.mClock = timing;
    }

    @Override
    public Duration getDuration() {
        return mInfo.getDuration();
    }

    @Override
    public DateTime getEndDate() {
        return mInfo.getEndDate();
    }

    public MLNEventFactory getEventFactory(){
        return mEventFactory;
    }

    @Override
    public SessionInfo getLastSession() {
        return mInfo.getLastSession();
    }

    @Override
    public double getLatitude() {
        return mInfo.getLatitude();
    }

    @Override
    public double getLongitude() {
        return mInfo.getLongitude();
    }

    @Override
    public String getSessionId() {
        return mInfo.getSessionId();
    }

    @Override
    public DateTime getStartDate() {
        return mInfo.getStartDate();
    }

    @Override
    public int getSubcategoriesVisited() {
        return mCountingRecorder.getSubcategoriesVisited();
    }

    public boolean inDebugMode() {
        return mDebugMode;
    }

    @Override
    public boolean isClosed() {
        return mInfo.isClosed();
    }

    /**
     * Measures from the last end time to now; with timeoutDuration 600000 and the end 600001 ms
     * ago this returns true, while exactly 600000 ms ago returns false because the check is
     * strictly greater.
     */
    public boolean isExpired(final long timeoutDuration) {
        DateTime now = mClock.now();
        DateTime lastEnd = mInfo.getEndDate();
        Duration diff = new Duration(lastEnd, now);
        return diff.getMillis() > timeoutDuration;
    }

    /**
     * Only queues the write; the file is written later on an io-scheduler thread, using the
     * SessionInfo as it is at that moment.
     */
    public void queueStore(final Context context) {
        sessionPersistenceService.requestUpdate(context, DataUtils.gson(), mInfo);
    }

    public void recordActivityCreated(Activity activity) {
        if(shouldRecordNextLaunch.get()) {
            final String launchReason = RouterActivity.getLaunchReason(activity.getIntent());
            // With no launch reason the flag stays set, so the next created activity is checked
            // again.
            if(!Strings.isNullOrEmpty(launchReason)) {
                final Event pushAppOpenEvent = new MLNEventFactory(this).createPushAppOpenEvent(launchReason);
                recordEvent(pushAppOpenEvent);
                shouldRecordNextLaunch.set(false);
            }
        }
        // Recorders see onActivityCreated after any push app-open event above has already reached
        // them.
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityCreated(activity);
            }
        }
    }

    public void recordActivityDestroyed(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityDestroyed(activity);
            }
        }

    }

    public void recordActivityPaused(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityPaused(activity);
            }
        }
        // Every pause queues a write of the session info, after all recorders have been notified
        // of the pause.
        queueStore(activity);
    }

    public void recordActivityResumed(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityResumed(activity);
            }
        }
    }

    public void recordActivityStarted(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityStarted(activity);
            }
        }
    }

    public void recordActivityStopped(Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityStopped(activity);
            }
        }
    }

    public void recordEvent(Event event) {
        // Each event pushes the end time forward first, so isExpired measures from the latest
        // recorded event.
        mInfo.updateEndTime(mClock);

        if (!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onEvent(event);
            }
        }

    }

    public void removeRecorder(EventRecorder recorder) {
        this.mRecorders.remove(recorder);
    }

    public void setDebugMode(boolean toggle) {
        this.mDebugMode = toggle;
        // Passing false only clears the flag and leaves any planted DebugTree in place; passing
        // true plants a DebugTree only when the forest has none.
        if (toggle) {
            Boolean foundDebugTree = false;
            for (Timber.Tree tree : Timber.forest()) {
                if (tree instanceof Timber.DebugTree) {
                    foundDebugTree = true;
                    break;
                }
            }

            if (!foundDebugTree) {
                Timber.plant(new Timber.DebugTree());
                Timber.i("Planted new DebugTree!");
            }
        }
    }

    public Paywall getPaywall() {
        return mPaywall;
    }

    /**
     * Moves session writes off the caller's thread: requests go onto a bus observed on the io
     * scheduler, and observeOn delivers them one at a time in request order.
     */
    private static class SessionPersistenceService {


        /**
         * SerializedSubject lets requestUpdate be called from several threads while the subscriber
         * still receives one notification at a time.
         */
        private final Subject<SessionPersister, SessionPersister> updateBus = new SerializedSubject<>(
                PublishSubject.<SessionPersister>create()
        );

        /**
         * Subscribed when the service is constructed, so a PublishSubject, which drops items sent
         * while nothing is subscribed, has a subscriber before the first request arrives.
         */
        @SuppressWarnings("FieldCanBeLocal")
        private final Subscription updateSubscription = updateBus
                .observeOn(Schedulers.io())
                .subscribe(new Observer<SessionPersister>() {
                    @Override
                    public void onCompleted() {
                        Timber.i("Ending session persistence service");
                        // Completion sets ended and unsubscribes, so no writes run after this
                        // point.
                        ended = true;
                        updateSubscription.unsubscribe();
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Timber.e(e, "Failed to propagate session update");
                    }

                    @Override
                    public void onNext(SessionPersister sessionPersister) {
                        // Catching here keeps one failed write from surfacing as an error that
                        // would end the subscription and stop every later write.
                        try {
                            sessionPersister.run();
                        } catch (Throwable t) {
                            Timber.e(t, "Failed while attempting to run session persister %s", sessionPersister);
                        }
                    }
                });
        private boolean ended = false;

        public SessionPersistenceService() {

        }

        public void requestUpdate(final Context context,
                                  final Gson gson,
                                  final SessionInfo info) {
            if (ended) {
                Timber.e(new Throwable(), "skipping update request after persister has ended");
            }
            updateBus.onNext(new SessionPersister(context, gson, info));
        }

        public void end() {
            if (!ended) {
                updateBus.onCompleted();
            }
        }

        /**
         * One queued write: weak references to the application context and Gson so a pending write
         * doesn't keep them alive, and a strong reference to the SessionInfo, whose state is
         * serialized as it is when the write runs, not when it was queued.
         */
        private static class SessionPersister implements Runnable {
            private WeakReference<Context> wContext;
            private WeakReference<Gson> wGson;
            private SessionInfo mInfo;

            public SessionPersister(final Context context,
                                    final Gson gson,
                                    final SessionInfo info) {
                // Stores the application context rather than the activity passed from
                // recordActivityPaused, so the reference never points at an activity.
                wContext = new WeakReference<>(context.getApplicationContext());
                wGson = new WeakReference<>(gson);
                mInfo = info;
            }

            @Override
            public void run() {
                Context context = wContext.get();
                Gson gson = wGson.get();

                // If either weak referent was collected, the write is dropped without logging.
                if (context == null || gson == null || mInfo == null) {
                    // nothing to persist once the referents are gone
                    return;
                }
                // Creates missing parent directories and the file first; a failure is only logged
                // at debug level, and opening the stream below then reports its own error.
                final File sessionInfoFile = mInfo.getSessionInfoFile(context);
                if (!sessionInfoFile.exists()) {
                    try {
                        final File sessionDir = sessionInfoFile.getParentFile();
                        if (!sessionDir.exists()) {
                            sessionDir.mkdirs();
                        }
                        sessionInfoFile.createNewFile();
                    } catch (IOException e) {
                        Timber.d(e, "Could not create session file!");
                    }
                }

                FileOutputStream fos = null;
                try {
                    // FileOutputStream without append truncates, so the file holds only the latest
                    // JSON rather than a growing history.
                    fos = new FileOutputStream(sessionInfoFile);
                    final String asJSON = gson.toJson(mInfo);
                    // OutputStreamWriter without a charset argument encodes with the platform
                    // default charset.
                    OutputStreamWriter osw = new OutputStreamWriter(fos);
                    osw.write(asJSON);
                    osw.flush();
                    osw.close();
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    Timber.e(e, "Failed to write out session");
                } finally {
                    // Closes the file after a failed write too.
                    IOUtils.closeQuietly(fos);
                }
            }
        }
    }
}
