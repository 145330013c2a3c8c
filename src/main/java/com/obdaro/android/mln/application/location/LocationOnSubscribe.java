/*
 * Wraps LocationManager updates for one provider as an RxJava Observable. locate builds the
 * Observable and runs subscription and unsubscription on the main thread, where
 * requestLocationUpdates can use that thread's Looper. On subscribe, call checks the provider,
 * emits the last known fix if there is one, then registers a listener that feeds the same
 * serialized subscriber. While listening, the stream never completes on its own; it ends only by
 * unsubscribing, which removes the listener.
 */
package com.obdaro.android.mln.application.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.observers.SerializedSubscriber;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

public class LocationOnSubscribe implements Observable.OnSubscribe<Location>
{
	private final LocationManager manager;
	private final String          provider;
	private final int             minTime;
	private final int             minDistance;

	public static Observable<Location> locate(LocationManager manager, String provider, int minTime, int minDistance) {
		return Observable.create(new LocationOnSubscribe(manager, provider, minTime, minDistance))
			.subscribeOn(AndroidSchedulers.mainThread())
			.unsubscribeOn(AndroidSchedulers.mainThread());
	}

	private LocationOnSubscribe(LocationManager manager, String provider, int minTime, int minDistance) {
		this.manager = manager;
		this.provider = provider;
		this.minTime = minTime;
		this.minDistance = minDistance;
	}

	@Override
	public void call(Subscriber<? super Location> downstream) {
		// Serialized because fixes reach the subscriber from both this call and the listener
		// callbacks.
		final Subscriber<? super Location> subscriber = new SerializedSubscriber<>(downstream);
		if (manager.getProvider(provider) == null) {
			subscriber.onError(new IllegalArgumentException("Unknown provider: " + provider));
			return;
		}
		// A disabled provider completes with no items, not even its last known fix, so a merged
		// stream carries on with the other providers.
		if (!manager.isProviderEnabled(provider)) {
			Timber.d("Location provider %s is disabled.", provider);
			subscriber.onCompleted();
			return;
		}
		final Location lastKnownLocation = manager.getLastKnownLocation(provider);
		final LocationListener listener = new ObservableLocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (!subscriber.isUnsubscribed()) {
					Timber.d("Sending %s", location);
					subscriber.onNext(location);
				}
			}
		};
		// Cleanup is attached before the first onNext, so a downstream that unsubscribes on the
		// cached fix, for example take(1), still has the listener removed, and the check below
		// then skips registering it.
		subscriber.add(Subscriptions.create(new Action0() {
			@Override
			public void call() {
				Timber.d("Stopped listening for update");
				manager.removeUpdates(listener);
			}
		}));

		if (lastKnownLocation != null) {
			Timber.d("Sending last known %s", lastKnownLocation);
			subscriber.onNext(lastKnownLocation);
		}

		if (!subscriber.isUnsubscribed()) {
			Timber.d("Starting to listen for location on provider %s", provider);
			// minTime and minDistance are widened to long and float for the platform call.
			manager.requestLocationUpdates(provider, minTime, minDistance, listener);
		}
	}

	/**
	 * Only logs provider status changes; each subclass supplies onLocationChanged.
	 */
	private static abstract class ObservableLocationListener implements LocationListener
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Timber.d("Provider %s changed status to %d", provider, status);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Timber.d("Provider enabled: %s", provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Timber.d("PRovider disabled: %s", provider);
		}
	}
}
