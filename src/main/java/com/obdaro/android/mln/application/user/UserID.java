/*
 * Resolves a user identifier, preferring the Play Services advertising ID and otherwise using a
 * random UUID kept in shared preferences. getUuidHash does the blocking work. resolveId wraps it
 * in a Single that runs on the io scheduler, which satisfies the off-main-thread check.
 */
package com.obdaro.android.mln.application.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.tools.data.Preconditions;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

import rx.Single;
import rx.SingleSubscriber;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class UserID
{
	/**
	 * Blocks on Play Services, hence the main thread check. Falls back to a persisted random UUID
	 * when no advertising info is available; one call at a time, so concurrent first calls store
	 * one id.
	 */
	public static synchronized String getUuidHash(Context context, boolean isAdRelated) {
		Preconditions.checkNotMainThread("Unable to getUuid hash on main thread");
		AdvertisingIdClient.Info idInfo = null;
		// Any of the three caught failures leaves idInfo null and takes the persisted-UUID path.
		try {
			idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (IOException e) {
			Timber.w(e, "IOException while attempting to get advertising info from google play services");
		} catch (GooglePlayServicesNotAvailableException e) {
			Timber.w("Google Play Services is not available during attempt to get advertising info ConnectionResult errorCode = %s", e.errorCode);
		} catch (GooglePlayServicesRepairableException e) {
			Timber.w("Unable to connect to google play services due to configuration issues");
		}

		String uuidHash;
		if (idInfo != null) {
			// Only ad-related callers honour limit ad tracking and get the fixed placeholder;
			// other callers still receive the advertising ID.
			if (isAdRelated && idInfo.isLimitAdTrackingEnabled()) {
				uuidHash = "UNKNOWN_ID";
			} else {
				uuidHash = idInfo.getId();
			}
		} else {
			final SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(context);

			// Once a UUID is stored, later fallback calls return that same value. When advertising
			// info is available, the stored UUID is not consulted at all.
			uuidHash = Persistence.getUserId(sharedPreferences);

			if (uuidHash == null) {
				final String userUuid = UUID.randomUUID().toString();
				Persistence.setUserId(sharedPreferences, userUuid);
				uuidHash = userUuid;
			}
		}

		return uuidHash;
	}

	public static Single<String> resolveId(Context context, boolean isAdRelated) {
		return Single.create(new UuidOnSubscribe(context, isAdRelated)).subscribeOn(Schedulers.io());
	}

	private static class UuidOnSubscribe implements Single.OnSubscribe<String>
	{
		/**
		 * Held weakly so a pending Single does not keep the context reachable. If the context has
		 * been collected by the time the io thread runs, the Single fails instead of returning an
		 * id.
		 */
		private final WeakReference<Context> contextRef;
		private final boolean                isAdRelated;

		public UuidOnSubscribe(Context context, boolean isAdRelated) {
			contextRef = new WeakReference<>(context);
			this.isAdRelated = isAdRelated;
		}

		@Override
		public void call(SingleSubscriber<? super String> subscriber) {
			final Context context = contextRef.get();
			if (context == null) {
				if (!subscriber.isUnsubscribed()) {
					subscriber.onError(new RuntimeException("Unable to request UUID: Context no longer exists"));
				}
				return;
			}
			final String uuid = getUuidHash(context, isAdRelated);
			// The result is dropped if the subscriber has already unsubscribed.
			if (!subscriber.isUnsubscribed()) {
				subscriber.onSuccess(uuid);
			}
		}
	}
}
