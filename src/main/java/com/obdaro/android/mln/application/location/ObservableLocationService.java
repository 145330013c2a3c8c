/*
 * Combines GPS and network location streams into a stream of best fixes and a one-shot lookup.
 * getLocationUpdates merges both providers from LocationOnSubscribe and folds them with scan, so
 * each emission is the better of the running best and the newest fix, as judged by
 * calculateBestLocation. getLocation bounds that stream by time, stops early at the first fix that
 * is recent and accurate enough, and emits the last best fix seen. The static helpers check
 * permissions and read the passive provider's cached fix.
 */
package com.obdaro.android.mln.application.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

import timber.log.Timber;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class ObservableLocationService
{
	/**
	 * An accuracy radius in metres and an age in milliseconds (two minutes): they mark a
	 * significant difference between two fixes and are the limits for a good enough fix.
	 */
	public static final int               MIN_SIGNIFICANT_ACCURACY_M = 1000;
	public static final long              MIN_SIGNIFICANT_TIME_MS    = 120000L;
	/**
	 * Reducer for scan. Without a seed, scan passes the first fix straight through, then calls
	 * this with the running best as previous and the new fix as current.
	 */
	private static final Func2<Location, Location, Location> GET_BEST_LOCATION = new Func2<Location, Location, Location>() {
		@Override
		public Location call(Location previous, Location current) {
			final Location best;
			if (previous != null && current != null) {
				best = calculateBestLocation(previous, current);
			} else {
				best = MoreObjects.firstNonNull(previous, current);
			}
			Timber.d("Best location was %s", best.equals(previous) ? "last" : "current");
			return best;
		}
	};

	private static final Func1<Location, Boolean> GOOD_ENOUGH_LOCATION  = new Func1<Location, Boolean>() {
		@Override
		public Boolean call(Location location) {
			final long timeDeltaMs = System.currentTimeMillis() - location.getTime();
			final int accuracyM = (int) location.getAccuracy();
			// The age is taken as an absolute value, so a fix timestamped up to two minutes ahead
			// of the clock also passes. Accuracy is truncated, so 999.9 m counts as 999 and
			// passes.
			final boolean isGood = Math.abs(timeDeltaMs) < MIN_SIGNIFICANT_TIME_MS && accuracyM < MIN_SIGNIFICANT_ACCURACY_M;
			Timber.d(
				"good enough location = %b, time delta is %s ns, accuracy is %s: location > %s",
				isGood,
				timeDeltaMs,
				accuracyM,
				location
			);
			return isGood;
		}
	};

	private final LocationManager manager;

	public ObservableLocationService(Context context) {
		this.manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static boolean hasPermission(Context context) {
		// Both the fine and the coarse permission must be granted.
		return ActivityCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
			   ActivityCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	@SuppressLint("MissingPermission")
	@RequiresPermission(anyOf = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION})
	public static Location getLastLocation(Context context) {
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
	}

	@SuppressLint("MissingPermission")
	@RequiresPermission(anyOf = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION})
	public Observable<Location> getLocationUpdates() {
		// distinctUntilChanged drops consecutive repeats, such as when scan keeps the previous
		// best after a worse fix. An unknown provider errors the whole merge, while a disabled one
		// just completes.
		return Observable.merge(
			LocationOnSubscribe.locate(manager, LocationManager.GPS_PROVIDER, 0, 0),
			LocationOnSubscribe.locate(manager, LocationManager.NETWORK_PROVIDER, 0, 0)
		).scan(GET_BEST_LOCATION).distinctUntilChanged();
	}

	@SuppressLint("MissingPermission")
	@RequiresPermission(anyOf = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION})
	public Observable<Location> getLocation(int amountOfTime, TimeUnit timeUnit) {
		final Observable<Location> locationUpdates = getLocationUpdates();
		// takeUntil emits the good enough fix and then completes. last() signals an error if the
		// time window closes with no fix at all.
		return locationUpdates.take(amountOfTime, timeUnit).takeUntil(GOOD_ENOUGH_LOCATION).last();
	}

	private static Location calculateBestLocation(Location left, Location right) {
		final long timeDelta = right.getTime() - left.getTime();
		final boolean isSignificantlyNewer = Math.abs(timeDelta) > MIN_SIGNIFICANT_TIME_MS;
		final boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use the new location
		// because the user has likely moved.
		// If the new location is more than two minutes older, it must be worse
		if (isSignificantlyNewer) {
			return isNewer ? right : left;
		}

		// Example: left is 30 m, right is 50 m and newer by one minute, from the same provider.
		// The delta of 20 is not more accurate but is under 1000, so right wins; if right came
		// from another provider, left would be kept.
		final int accuracyDelta = (int) (right.getAccuracy() - left.getAccuracy());
		final boolean isMoreAccurate = accuracyDelta < 0;
		final boolean isSignificantlyLessAccurate = accuracyDelta > MIN_SIGNIFICANT_ACCURACY_M;
		final boolean isFromSameProvider = Objects.equal(left.getProvider(), right.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		return ((isMoreAccurate)
				|| (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)) ? right : left;
	}

}
