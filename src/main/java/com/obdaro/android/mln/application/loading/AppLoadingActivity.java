/*
 * Runs the loading chain: update settings, set the content, locate the device, then merge the
 * module loaders. On the main thread it applies those results, loads the front-page ads with the
 * ad module just applied, applies them too, and finishes. Each stage's results are collected into
 * a list and applied together only once every loader of that stage has completed. An error at any
 * point shows the error group, and retry runs the whole chain again. The static start time lets
 * every loader measure its time from the current attempt.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.location.ObservableLocationService;
import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import timber.log.Timber;

/**
 * Loads the app: its content and settings, then its push, weather, radar and ad modules, the
 * article template and the front page ads, and applies them all at once. Then it opens the screen
 * it was asked for, or the home screen, or returns RESULT_OK to the screen that started it for a
 * result. A failed load shows the error with retry and quit; quitting returns
 * {@link #RESULT_USER_EXIT} to such a screen, else ends the app.
 */
public class AppLoadingActivity extends AppCompatActivity {

    /**
     * The result code a screen that started this one for a result gets when the user quits.
     */
    public static final int RESULT_USER_EXIT = 42;
    /**
     * Prefixed with the class name so the extra key doesn't collide with other extras.
     */
    private static final String EXTRA_ORIGINAL_INTENT = AppLoadingActivity.class.getName() + ".ORIGINAL_INTENT";
    /**
     * The longest wait for a location fix before the loading goes on.
     */
    private static final int LOCATION_WAIT_SECONDS = 10;

    /**
     * Static, so getElapsedMs works without an instance. It is set when the class loads and reset
     * by each startLoading.
     */
    private static long loadStartMs = SystemClock.elapsedRealtime();

    /**
     * The running chain, cancelled in onDestroy.
     */
    private Subscription loading;
    private View progress;
    private View errorGroup;
    private TextView errorMessage;

    public static Intent newIntent(Context context) {
        return new Intent(context, AppLoadingActivity.class);
    }

    /**
     * The original intent is started once loading is done.
     */
    public static Intent newIntent(Context context, @Nullable Intent original) {
        final Intent intent = newIntent(context);
        // Without an original intent, finishing opens the home screen instead.
        if (original != null) {
            intent.putExtra(EXTRA_ORIGINAL_INTENT, original);
        }
        return intent;
    }

    /**
     * Milliseconds since the current load began.
     */
    public static long getElapsedMs() {
        // For example, a load started at 5000 ms of uptime reads 2350 at 7350 ms.
        return SystemClock.elapsedRealtime() - loadStartMs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_loading);
        progress = findViewById(R.id.loading_progress);
        errorGroup = findViewById(R.id.loading_error_group);
        errorMessage = findViewById(R.id.loading_error_message);
        findViewById(R.id.loading_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry starts over from the settings, not from the stage that failed.
                startLoading();
            }
        });
        findViewById(R.id.loading_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quit();
            }
        });
        startLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing keeps a load that finishes later from applying results or starting a
        // screen after this one is gone.
        if (loading != null) {
            loading.unsubscribe();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is treated as quitting, not as leaving the app half loaded.
        quit();
    }

    private void startLoading() {
        // Resetting here makes each retry's timings start from zero.
        loadStartMs = SystemClock.elapsedRealtime();
        progress.setVisibility(View.VISIBLE);
        // Hides the error of the previous attempt while this one runs.
        errorGroup.setVisibility(View.GONE);
        final MobileLocalNews app = MobileLocalNews.getInstance(this);
        final Context context = getApplicationContext();
        loading = app.updateAppSettings()
                .flatMap(new Func1<ContentWarden, Observable<List<LoadingResult>>>() {
                    @Override
                    public Observable<List<LoadingResult>> call(final ContentWarden warden) {
                        // The content is set before the location and the modules load.
                        app.setAppContent(warden);
                        return locate(context).flatMap(new Func1<Location, Observable<List<LoadingResult>>>() {
                            @Override
                            public Observable<List<LoadingResult>> call(Location location) {
                                // toList waits for every merged loader, so a single failing loader
                                // fails the whole stage.
                                return loadModules(context, warden, location).toList();
                            }
                        });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<List<LoadingResult>, Observable<List<LoadingResult>>>() {
                    @Override
                    public Observable<List<LoadingResult>> call(List<LoadingResult> results) {
                        // Applied on the main thread, before the ad requests read the ad module.
                        applyAll(results);
                        // The front page ads need the ad module that was just applied.
                        return AdRequestLoader.create(context, detectedOrDefaultLocation(), MobileLocalNews.getAdModule()).toList();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<LoadingResult>>() {
                    @Override
                    public void call(List<LoadingResult> results) {
                        applyAll(results);
                        // Runs only after both stages have been applied.
                        finishLoading(app);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        // Results already applied by an earlier stage stay applied; retry applies
                        // them again.
                        Timber.e(error, "Loading failed");
                        progress.setVisibility(View.GONE);
                        errorMessage.setText(getString(R.string.loading_failed));
                        errorGroup.setVisibility(View.VISIBLE);
                    }
                });
    }

    private Observable<LoadingResult> loadModules(final Context context, final ContentWarden warden, @Nullable final Location location) {
        final MobileLocalNews app = MobileLocalNews.getInstance(context);
        // Built right away, so its start time is the moment the modules begin, and it applies the
        // location even when that is null.
        final Observable<LoadingResult> located = Observable.just(new LoadingResult("Location", getElapsedMs(), new LoadingResult.Applier() {
            @Override
            public void applyLoadingResult(AppLoadingActivity activity) {
                app.setDetectedLocation(location);
            }
        }));
        // Deferred so the template is created and timed only on subscription, and an exception
        // thrown while creating it becomes an error of this stream instead of escaping
        // loadModules.
        final Observable<LoadingResult> template = Observable.defer(new Func0<Observable<LoadingResult>>() {
            @Override
            public Observable<LoadingResult> call() {
                final long startMs = getElapsedMs();
                try {
                    return ArticleTemplate.createInstance(MobileLocalNews.getNetworkService(), warden, warden)
                            .map(new Func1<ArticleTemplate, LoadingResult>() {
                                @Override
                                public LoadingResult call(final ArticleTemplate articleTemplate) {
                                    return new LoadingResult("ArticleTemplate", startMs, new LoadingResult.Applier() {
                                        @Override
                                        public void applyLoadingResult(AppLoadingActivity activity) {
                                            app.setArticleTemplate(articleTemplate);
                                        }
                                    });
                                }
                            });
                } catch (Exception e) {
                    return Observable.error(e);
                }
            }
        });
        // merge runs the loaders together, so the results come in the order the loaders finish,
        // and applyAll uses that order.
        return Observable.merge(located,
                PushModuleLoader.create(context, warden, warden),
                WeatherModuleLoader.create(context, warden, warden, location),
                AdModuleLoader.loader(context, warden),
                template);
    }

    /**
     * The device's location when the app may have it, else null; waits at most a few seconds.
     */
    private static Observable<Location> locate(final Context context) {
        if (!ObservableLocationService.hasPermission(context)) {
            // Without permission the modules load with a null location.
            return Observable.just(null);
        }
        return new ObservableLocationService(context).getLocation(LOCATION_WAIT_SECONDS, TimeUnit.SECONDS)
                .onErrorResumeNext(Observable.fromCallable(new Callable<Location>() {
                    @Override
                    public Location call() {
                        return ObservableLocationService.getLastLocation(context);
                    }
                }));
    }

    private static Location detectedOrDefaultLocation() {
        // The ad requests need a location, so the build's default coordinates stand in when none
        // was detected; the provider is only a label.
        Location location = MobileLocalNews.getDetectedLocation();
        if (location == null) {
            location = new Location(LocationManager.PASSIVE_PROVIDER);
            location.setLatitude(BuildConfig.DEFAULT_LATITUDE);
            location.setLongitude(BuildConfig.DEFAULT_LONGITUDE);
        }
        return location;
    }

    private void applyAll(List<LoadingResult> results) {
        for (LoadingResult result : results) {
            // Logs the time from a loader's start to its apply: a result started at 1200 ms and
            // applied at 2350 ms logs 1150.
            Timber.d("Applying %s, loaded in %d ms", result.getTag(), getElapsedMs() - result.getStartMs());
            result.apply(this);
        }
    }

    private void finishLoading(MobileLocalNews app) {
        // The theme tint comes from resources and is set on the app before any next screen opens.
        app.setAppThemeTint(new AppThemeTinter(ContextCompat.getColor(this, R.color.app_theme_tint),
                getResources().getBoolean(R.bool.app_theme_inverted)));
        final MLNSession session = MLNSession.getNewInstance(this);
        session.recordEvent(session.getEventFactory().createLoadingScreenViewEvent());
        // The app is marked loaded before the next screen starts.
        app.setLoadingComplete();
        // A screen that started this one for a result gets RESULT_OK and opens nothing new;
        // otherwise the original intent opens, or the home screen.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
        } else {
            final Intent original = getIntent().getParcelableExtra(EXTRA_ORIGINAL_INTENT);
            startActivity(original != null ? original : HomeScreenActivity.newIntent(this));
        }
        // Finishing keeps this screen out of the back stack of whatever opens next.
        finish();
    }

    private void quit() {
        // A screen waiting for a result learns that the user quit; otherwise the router is asked
        // to quit the app.
        if (getCallingActivity() != null) {
            setResult(RESULT_USER_EXIT);
        } else {
            startActivity(RouterActivity.newQuitIntent(this));
        }
        finish();
    }
}
