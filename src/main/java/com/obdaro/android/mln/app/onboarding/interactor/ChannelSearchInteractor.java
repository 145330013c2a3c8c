/*
 * Turns the weather module's geo search, an Observable of channels, into one list delivered to a
 * receiver on the main thread. Impl keeps only the latest search in pending. A new search or
 * cancel() unsubscribes the earlier one, so its receiver is not called.
 */
package com.obdaro.android.mln.app.onboarding.interactor;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Finds the weather channels for a location and hands them to its receiver on the main thread.
 */
public interface ChannelSearchInteractor {

    interface Receiver {
        /**
         * The channels found, nearest first; empty when none was found or the search failed.
         */
        void onChannelsFound(List<WeatherContentChannel> channels);
    }

    void searchByGeo(Location location, Receiver receiver);

    void cancel();

    /**
     * Searches through the weather module, away from the main thread (its geocoding included).
     */
    class Impl implements ChannelSearchInteractor {
        private final Context context;
        private final WeatherModule module;
        private Subscription pending;

        public Impl(Context context, WeatherModule module) {
            // The application context is kept, so a long search holds no reference to the
            // activity.
            this.context = context.getApplicationContext();
            this.module = module;
        }

        @Override
        public void searchByGeo(final Location location, final Receiver receiver) {
            cancel();
            // defer makes module.searchByGeo itself run at subscription time, on the io scheduler,
            // instead of on the caller's thread.
            pending = Observable.defer(new Func0<Observable<WeatherContentChannel>>() {
                        @Override
                        public Observable<WeatherContentChannel> call() {
                            return module.searchByGeo(location, context);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .toList()
                    .onErrorReturn(new Func1<Throwable, List<WeatherContentChannel>>() {
                        @Override
                        public List<WeatherContentChannel> call(Throwable throwable) {
                            return Collections.emptyList();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<WeatherContentChannel>>() {
                        @Override
                        public void call(List<WeatherContentChannel> channels) {
                            // Cleared before calling back so that a search started from within the
                            // receiver keeps its own subscription.
                            pending = null;
                            receiver.onChannelsFound(channels);
                        }
                    });
        }

        @Override
        public void cancel() {
            if (pending != null) {
                pending.unsubscribe();
                pending = null;
            }
        }
    }
}
