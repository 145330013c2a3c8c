/*
 * Builds the app-wide services once when the process starts and keeps them in static fields that
 * the rest of the app reads through static getters. onCreate reads stored device and app
 * properties, installs the time-zone provider and clock, and builds one shared HTTP client with an
 * optional disk cache and tester proxy; the image loader and the network service both use that
 * client. Content, settings, modules and the loading flag are filled in later by the loading flow
 * through the instance setters, and isLoadingComplete is what the base activity checks before
 * letting a screen start. The content and module getters throw until their setter has run, and
 * setAppId clears the content and the flag again.
 */
package com.obdaro.android.mln.application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.webkit.WebView;

import com.obdaro.android.common.FastDateTimeZoneProvider;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.ui.stream.util.StreamRoutes;
import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.warden.CategoryConverter;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.content.warden.MlnContentSource;
import com.obdaro.mlndata.network.OkHttpNetworkClient;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUserAgent;
import com.obdaro.time.Clock;
import com.obdaro.time.SystemClock;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.ixrotor.android.mln.streams.adapter.StreamRouter;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.UUID;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Also acts as the app-wide fallback for stream routes, so any context can reach it through the
 * application object.
 */
public class MobileLocalNews extends MultiDexApplication implements StreamRouter.Acceptor {

    @Override
    public void onTerminate() {
        super.onTerminate();
        // jodaInitSub is null unless assigned, so it is checked before unsubscribing and then
        // cleared.
        if (jodaInitSub != null) {
            jodaInitSub.unsubscribe();
        }
        jodaInitSub = null;
    }

    public static final String TAG = MobileLocalNews.class.getSimpleName();

    /**
     * Built from the simple class name, so renaming this class changes the preferences file name
     * and the keys, and previously stored values are no longer found.
     */
    public static final String SHARED_PREFS_NAME = TAG + ".shared-preferences";
    private static final String PREF_SAVED_APP_ID = TAG + ".SAVED_APP_ID";

    public static String getAppId() {
        return appId;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getPhoneModel() {
        return phoneModel;
    }

    public static int getStableSegmentId() {
        return stableSegmentId;
    }

    public static Location getDetectedLocation() { return detectedLocation; }

    public static ArticleTemplate getArticleTemplate() { return articleTemplate; }

    public static SharedPreferences getSharedPreferences(Context context) {
        // A null context fails here with a NullPointerException carrying this message rather than
        // deeper in the platform call.
        checkNotNull(context, "Cannot fetch shared preferences from a null context");
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getUUID(Context context) {
        // The first call creates a random UUID and stores it with apply(); later calls return the
        // stored value, so it stays the same until the app's data is cleared.
        SharedPreferences prefs = getSharedPreferences(context);
        String uuidString = prefs.getString("IXROTOR_UUID_KEY", null);
        if (null == uuidString) {
            UUID uuid = UUID.randomUUID();
            uuidString = uuid.toString();
            Timber.i("Creating new UUID:%s", uuidString);
            prefs.edit().putString("IXROTOR_UUID_KEY", uuidString).apply();
        }
        return uuidString;
    }

    public static Clock getClock() {
        return clock;
    }

    public static OkNetwork getNetworkService() {
        return networkService;
    }

    public static AppThemeTinter getAppThemeTinter() { return appThemeTinter; }

    /**
     * Stream cells' routes that no screen takes open what they name, app-wide.
     */
    @Override
    public boolean acceptRoute(Context context, Object route) {
        // Delegates to the shared StreamRoutes instance, whose return value tells the caller
        // whether the route was handled.
        return StreamRoutes.INSTANCE.acceptRoute(context, route);
    }

    public OkHttpClient.Builder buildHttpClient() {
        // Depends on httpClient, which is set in startServices during onCreate. OkHttp's
        // newBuilder shares the base client's connection pool and dispatcher, so derived clients
        // reuse its connections.
        return httpClient.newBuilder();
    }

    public static ContentRetriever getContentRetriever() {
        // Throws NullPointerException until setAppContent has run, and again after setAppId clears
        // it.
        return checkNotNull(content, "Content was accessed before being set");
    }

    public static SettingRetriever getSettingRetriever() {
        return checkNotNull(settings, "Settings were accessed before being set");
    }

    public static WeatherModule getWeatherModule() {
        return checkNotNull(weatherModule, "Weather module accessed before being set");
    }

    public static boolean isLoadingComplete() {
        // False from process start until setLoadingComplete; setAppId sets it back to false.
        return loadingComplete;
    }

    public static PushModule getPushModule() {
        return checkNotNull(pushModule, "Push module accessed before being set");
    }

    public static AdModule getAdModule() { return checkNotNull(adModule, "Ad module accessed before being set"); }

    public static MobileLocalNews getInstance(Context context) {
        // Casts the application context, so it only works while the manifest's application class
        // is this one; otherwise it throws ClassCastException.
        return (MobileLocalNews) context.getApplicationContext();
    }

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes, the upper bound for the network disk cache.
     */
    private static final int CACHE_SIZE_20MB = 20 * 1024 * 1024;

    /**
     * These statics live as long as the process; after the process is killed they are empty again
     * until onCreate and the loading flow refill them.
     */
    private static String appId;
    private static String osVersion;
    private static String phoneModel;
    private static int stableSegmentId;
    private static boolean loadingComplete;
    private static Clock clock;
    private static OkNetwork networkService;
    private static Location detectedLocation;
    private static ArticleTemplate articleTemplate;
    private static AppThemeTinter appThemeTinter;
    private static ContentRetriever content;
    private static SettingRetriever settings;
    private static WeatherModule weatherModule;
    private static PushModule pushModule;
    private static AdModule adModule;

    /**
     * Built in startServices; buildHttpClient and the image loader both depend on it.
     */
    private OkHttpClient httpClient;

    private Subscription jodaInitSub;
    private boolean webViewDebugEnabled;

    @Override
    public void onCreate() {
        // The order below matters: properties must be set before the stable id is logged, the
        // time-zone provider must be installed before any time zone is used, and startServices
        // must run before any network or image request.
        super.onCreate();
        // Timber only writes output when a tree is planted, so outside test mode these log calls
        // print nothing unless another tree is planted elsewhere.
        if (BuildConfig.TEST_MODE) {
            Timber.plant(new Timber.DebugTree());
        }
        //load properties
        setApplicationProperties();
        startJodaTime();
        startServices();
        // this enables debugging of internal webview, set to False to disable
        setWebviewDebugEnable(false);
        enableTooling();
        //Start Up Logs
        Timber.i("****************************************************************");
        Timber.i("Starting Ixrotor Mobile App");
        Timber.i("(AppID: %s, AppName: %s, Version: %s)", "YOUR_APP_ID", "SampleNews", "v" + BuildConfig.VERSION_NAME);
        Timber.i("****************************************************************");
        Timber.v("Stable id is %s", getStableSegmentId());

    }

    public void setAppId(String appId) {
        // clear immediately, but start async loading task
        content = null;
        loadingComplete = false;
        // put in persistence immediately also
        if (!Objects.equal(appId, getSavedAppId().orNull())) {
            getSharedPreferences(this).edit().putString(PREF_SAVED_APP_ID, appId).apply();
        }
        MobileLocalNews.appId = appId;
    }

    public Optional<String> getSavedAppId() {
        return Optional.fromNullable(getSharedPreferences(this).getString(PREF_SAVED_APP_ID, null));
    }

    public void setAppThemeTint(AppThemeTinter appThemeTinter) {
        MobileLocalNews.appThemeTinter = appThemeTinter;
    }

    public Observable<ContentWarden> updateAppSettings() {
        SharedPreferences prefs = getSharedPreferences(this);
        boolean showHidden = AdvancedSettingsFragment.shouldShowHiddenContent(prefs);
        // Radar content is filtered out later when Play Services is not available on this device.
        boolean hasPlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        // Reads the static network service and app id, so this must run after onCreate and after
        // any setAppId call.
        Observable<ContentWarden> wardenObservable = createWarden(
                MobileLocalNews.getNetworkService(),
                MobileLocalNews.getAppId(),
                showHidden,
                hasPlayServices
        );
        // subscribeOn moves the subscription work onto the io scheduler, keeping network work off
        // the caller's thread.
        return wardenObservable.subscribeOn(Schedulers.io());
    }

    public void setAppContent(ContentWarden warden) {
        Timber.i("Setting App Content from LoadingActivity");
        // The same warden serves as both the content and the settings retriever, so both getters
        // start working together.
        content = warden;
        settings = warden;
        startExceptionLogging();
    }

    public void setDetectedLocation(Location location) {
        // required location detection
        if (location != null) {
            Timber.i("Updating location to %s", location);
            detectedLocation = location;
        } else {
            Timber.i("Using default locations because location update was null");
        }
    }

    public void setArticleTemplate(ArticleTemplate articleTemplate) {
        this.articleTemplate = articleTemplate;
    }

    public void setLoadingComplete() {
        loadingComplete = true;
    }

    public void setWeatherModule(WeatherModule weatherModule) {
        // A null module fails here, not later at a getter.
        this.weatherModule = checkNotNull(weatherModule, "Major issue, cannot set weather module to null!");
    }

    public void setPushModule(PushModule pushModule) {
        this.pushModule = checkNotNull(pushModule, "Major issue, cannot set push module to null!");
    }

    public void setAdModule(AdModule adModule) {
        this.adModule = checkNotNull(adModule, "Major issue, cannot set ad module to null!");
    }


    private void setApplicationProperties() {
        SharedPreferences sharedPreferences = getSharedPreferences(this);

        // Removes every non-word character and keeps at most 30 characters. For example, "Pixel 3a
        // XL" becomes "Pixel3aXL", and a 40-character model name is cut to its first 30.
        String description = firstNonNull(Build.MODEL, "UnknownModel").replaceAll("\\W", "");
        if (description.length() > 30) {
            description = description.substring(0, 30);
        }
        try {
            description = URLEncoder.encode(description, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.d("Unable to encode device description: %s - %s", description, e.getMessage());
        }
        // Falls back to the default id when none has been saved by setAppId.
        final String appId = sharedPreferences.getString(PREF_SAVED_APP_ID, "YOUR_APP_ID");
        final String osVersion = firstNonNull(Build.VERSION.RELEASE, "UnknownVersion");
        final String phoneModel = description;
        final int stableSegmentId = Persistence.getStableSegmentationId(sharedPreferences);

        MobileLocalNews.appId = appId;
        MobileLocalNews.osVersion = osVersion;
        MobileLocalNews.phoneModel = phoneModel;
        MobileLocalNews.stableSegmentId = stableSegmentId;
    }

    /**
     * {@code true} when webView debug messages are being relayed to the log
     */
    public void setWebviewDebugEnable(boolean debugging) {
        // The WebView setting is process-wide and cannot be read back, so the field mirrors it for
        // getWebviewDebugEnable.
        WebView.setWebContentsDebuggingEnabled(debugging);
        webViewDebugEnabled = debugging;
    }

    /**
     * The current webview debugging setting
     */
    public boolean getWebviewDebugEnable() {
        return webViewDebugEnabled;
    }

    private void startJodaTime() {
        // Joda reads this property when it first loads its zone provider, so it must be set before
        // any DateTimeZone is used.
        System.setProperty("org.joda.time.DateTimeZone.Provider", FastDateTimeZoneProvider.class.getCanonicalName());
        clock = SystemClock.getInstance();
    }

    private void startExceptionLogging() {
        MLNSession.configureSentry(this);
    }

    private void startServices() {
        // Installs or updates the security provider asynchronously through Play Services. Either
        // result is only logged, and the client below is built without waiting for it.
        ProviderInstaller.installIfNeededAsync(getBaseContext(), new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                Timber.i("Installed Security Provider");
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent intent) {
                Timber.w("Failed to install Security provider RC=%d", errorCode);
            }
        });

        Cache diskCache = null;
        File networkCacheDir = CacheUtils.getCacheDir(this, "network");
        // getCacheDir may return null, and in that case the client runs without a disk cache.
        if (networkCacheDir != null) {
            diskCache = new Cache(networkCacheDir, CACHE_SIZE_20MB);
        }

        Proxy proxy = getProxy();
        if (proxy != null) {
            Timber.d("Starting network services with proxy at address %s", proxy.address());
        } else {
            Timber.d("Starting network services");
        }

        // In OkHttp a null proxy means the default proxy selector is used, so the tester proxy
        // only takes effect when getProxy returns one.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .addInterceptor(new OkUserAgent(Build.VERSION.RELEASE, "YOUR_APP_ID", "v" + BuildConfig.VERSION_NAME))
                .proxy(proxy);

        if (diskCache != null) {
            clientBuilder.cache(diskCache);
        }

        httpClient = clientBuilder.build();

        Picasso.Builder picassoBuilder = new Picasso.Builder(this);
        // Images go through the same client, so they share its disk cache, proxy and user-agent
        // interceptor.
        picassoBuilder.downloader(new OkHttp3Downloader(httpClient));

        // RGB_565 takes 2 bytes per pixel instead of 4 with ARGB_8888, which halves bitmap memory
        // but drops the alpha channel.
        picassoBuilder.defaultBitmapConfig(Bitmap.Config.RGB_565);

        if (BuildConfig.TOOLED_MODE) {
            picassoBuilder.loggingEnabled(true);
            picassoBuilder.indicatorsEnabled(true);
        }

        // Picasso's singleton can be set only once and before its first use; a second call throws
        // IllegalStateException.
        Picasso.setSingletonInstance(picassoBuilder.build());


        networkService = new OkHttpNetworkClient(httpClient);
    }

    private void enableTooling() {
        if (BuildConfig.TOOLED_MODE) {
            // Violations are only logged, so tooled builds report disk or network work on the main
            // thread and leaks without crashing.
            final StrictMode.ThreadPolicy tpb = new StrictMode.ThreadPolicy.Builder()
                    .detectAll().penaltyLog().build();
            StrictMode.setThreadPolicy(tpb);

            final StrictMode.VmPolicy vmb = new StrictMode.VmPolicy.Builder()
                    .detectAll().penaltyLog().build();
            StrictMode.setVmPolicy(vmb);
        }
    }

    @Nullable
    public Proxy getProxy() {
        SharedPreferences prefs = getSharedPreferences(this);
        Proxy proxy = null;
        // When the tester flag is on, host and port are both required. A missing value throws
        // NullPointerException, a non-numeric port throws NumberFormatException, and a port
        // outside 0 to 65535 makes InetSocketAddress throw IllegalArgumentException. With port
        // "8888", the resulting HTTP proxy uses port 8888.
        if (prefs.getBoolean(getString(R.string.PREFS_TESTER_ENABLE_PROXY), false)) {
            String host = prefs.getString(getString(R.string.PREFS_TESTER_PROXY_HOST), null);
            String port = prefs.getString(getString(R.string.PREFS_TESTER_PROXY_PORT), null);
            checkNotNull(host, "Must specify the proxy host to enable the proxy");
            checkNotNull(port, "Must specify the proxy port to enable the proxy");
            SocketAddress proxyAddress = new InetSocketAddress(host, Integer.parseInt(port));
            proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
        }
        return proxy;
    }

    private Observable<ContentWarden> createWarden(OkNetwork network, String appId, boolean showHiddenContent,
                                                   boolean supportsRadar) {
        // Dead categories are hidden unless hidden content is requested, and radar categories are
        // dropped when radar is unsupported. Empty, unknown and non-android categories are always
        // filtered.
        CategoryConverter categoryConverter = new CategoryConverter.Builder()
                .filterDead(!showHiddenContent)
                .filterEmpty(true)
                .filterDeviceTypes("android")
                .filterUnknown(true)
                .filterUnsupportedRadar(!supportsRadar)
                .build();
        MlnContentSource contentSource = new MlnContentSource(network, categoryConverter);

        return ContentWarden.createForApp(contentSource, appId, ContentWarden.AppType.ANDROID)
                            .doOnNext(new Action1<ContentWarden>() {
                                @Override
                                public void call(final ContentWarden warden) {
                                    // Only logs counts. For example, three categories with 2, 0
                                    // and 4 subcategories log 3 categories and 6 subcategories.
                                    int catCount = Iterables.size(warden.getCategories());
                                    int subcatCount = FluentIterable.from(warden.getCategories())
                                                                       .transformAndConcat(Categories.TO_SUBCATS)
                                                                       .size();

                                    Timber.i("**** ContentWarden created for AppId %s with %d categories and %d " +
                                                     "subcategories",
                                             appId, catCount, subcatCount
                                            );
                                }
                            });
    }

}
