/*
 * Binds an alert presenter's output to one stream row: a title, an icon loaded from a URL or
 * picked by type, a background image darkened through a wrapping FilterDrawable, and a tint taken
 * from either the stream's base colour or the alert's severity. The tint lives in baseTint and
 * tintColor, and setActiveTint reapplies it to the background, the icon backing and the foreground
 * views. The background image loads asynchronously, so its callback moves the loaded drawable into
 * darkenDrawable and tints again once it arrives. Clicks go to the presenter, and
 * launchClickAction and launchUri start activities from the row's context.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.AlertPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.AppAlertView;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.ixrotor.android.mln.views.drawable.FilterDrawable;
import com.ixrotor.android.mln.views.picasso.WeakCallback;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AppAlertViewHolder extends PresentableViewHolder<AppAlertView, AlertPresenter> implements AppAlertView, StreamTintHook.Tintable, View.OnClickListener {

	public static final ViewHolderFactory<AppAlertViewHolder> FACTORY = new ViewHolderFactory<AppAlertViewHolder>() {
		@NonNull
		@Override
		public AppAlertViewHolder createViewHolder(@NonNull ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_layout, parent, false);
			return new AppAlertViewHolder(view);
		}

		@NonNull
		@Override
		public Class<AppAlertViewHolder> getViewHolderType() {
			return AppAlertViewHolder.class;
		}
	};

	/**
	 * 255 * 0.64 = 163.2, which truncates to an alpha of 163 for the icon's backing drawable.
	 */
	private final int ALPHA_ICON_BACKGROUND = (int) (255 * 0.64);
	/**
	 * Black at alpha 102 (255 * 0.40) serves as the darkening filter colour and as the overlay
	 * composited on the tint when there is no image.
	 */
	private final int COLOR_BACKGROUND_DARKEN = ColorUtils.setAlphaComponent(Color.BLACK, (int) (255 * 0.40));

	/**
	 * On success, the image Picasso just set is wrapped in darkenDrawable so the darken filter
	 * covers it. On error, tinting again leaves the solid composite colour showing.
	 */
	private final Callback backgroundCallback = new Callback() {
		@Override
		public void onSuccess() {
			// This must be read before setImageDrawable below replaces the view's drawable with
			// the wrapper.
			Drawable backgroundImage = backgroundView.getDrawable();
			backgroundView.setImageDrawable(darkenDrawable);
			darkenDrawable.setSourceDrawable(backgroundImage);
			tintBackgroundImage();
		}

		@Override
		public void onError(Exception e) {
			tintBackgroundImage();
		}
	};

	private final ImageView backgroundView;
	private final ImageView iconView;
	private final TextView titleView;
	private final FilterDrawable darkenDrawable;

	/**
	 * baseTint holds the stream tint from setTint so that setSeverity(null) can restore it.
	 */
	@ColorInt
	private int baseTint;
	/**
	 * tintColor is the colour actually applied, either baseTint or a severity colour.
	 */
	@ColorInt
	private int tintColor;

	public AppAlertViewHolder(View itemView) {
		super(itemView);

		backgroundView = itemView.findViewById(R.id.alert_background);
		iconView = itemView.findViewById(R.id.alert_icon);
		titleView = itemView.findViewById(R.id.alert_text);

		// One wrapper per holder, reused for every background this row shows.
		darkenDrawable = new FilterDrawable(new PorterDuffColorFilter(COLOR_BACKGROUND_DARKEN, PorterDuff.Mode.DARKEN));

		itemView.setOnClickListener(this);
	}

	@Override
	public void setSeverity(@Nullable Severity severity) {
		// A null severity falls back to the stream tint. LOW, MEDIUM and HIGH map to green, yellow
		// and red.
		setActiveTint(severity == null ? baseTint : getTintForSeverity(severity));
	}

	@Override
	public void setIcon(@Nullable String icon) {
		if (icon != null) {
			Picasso.get().load(icon)
							.resizeDimen(R.dimen.alert_icon_size, R.dimen.alert_icon_size)
							.centerInside().into(iconView);
		} else {
			// Cancelling stops an earlier pending load from filling the icon after it has been
			// cleared.
			Picasso.get().cancelRequest(iconView);
			iconView.setImageDrawable(null);
		}
	}

	@Override
	public void setIcon(@Nullable Icon icon) {
		if (icon != null) {
			iconView.setImageResource(getIconForType(icon));
		} else {
			iconView.setImageDrawable(null);
		}
	}

	@Override
	public void setBackground(@Nullable String backgroundImage) {
		// Cancelling first keeps a load started for an earlier bind from completing into this row.
		Picasso.get().cancelRequest(backgroundView);
		if (backgroundImage == null) {
			backgroundView.setImageDrawable(null);
			// The wrapper drops its previous image, so tintBackgroundImage below finds no source
			// and uses the solid colour.
			darkenDrawable.setSourceDrawable(null);
		} else {
			Picasso.get().load(backgroundImage).fit().centerCrop().into(backgroundView, new WeakCallback(backgroundCallback));
		}
		// Tints at once: with no image yet, the row shows the composite colour until the callback
		// fires.
		tintBackgroundImage();
	}

	@Override
	public void setAlertTitle(String titleText) {
		titleView.setText(titleText);
	}

	@Override
	public void launchClickAction(ClickAction action) {
		Context context = itemView.getContext();
		context.startActivity(MlnUriIntents.forScreen(context, action.getScreenType(), action.getContentUri()));
	}

	@Override
	public void launchUri(MlnUri... uris) {
		Context context = itemView.getContext();
		ImmutableList.Builder<Intent> intents = ImmutableList.builder();
		for (MlnUri uri : uris) {
			intents.add(MlnUriIntents.forUri(context, uri));
		}
		List<Intent> intentList = intents.build();
		if (intentList.isEmpty()) {
			throw new IllegalStateException("Can't launch an empty uri");
		} else if (intentList.size() == 1) {
			context.startActivity(intentList.get(0));
		} else {
			MlnUriIntents.launchIntents(context, intentList);
		}
	}

	@Override
	public void setTint(@ColorInt int tint) {
		baseTint = tint;
		setActiveTint(baseTint);
	}

	@Override
	public void onClick(View v) {
		@Nullable AlertPresenter presenter = getPresenter();
		if (presenter != null) {
			presenter.launchAlert();
		}
	}

	/**
	 * Records the colour before the two helpers run, because both read tintColor.
	 */
	private void setActiveTint(@ColorInt int tint) {
		tintColor = tint;
		tintBackgroundImage();
		tintIconBackground();
		new AppThemeTinter(tint, false).tintForeground(itemView);
	}

	private void tintIconBackground() {
		Drawable backgroundDrawable = iconView.getBackground();
		if (backgroundDrawable != null) {
			backgroundDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
			backgroundDrawable.setAlpha(ALPHA_ICON_BACKGROUND);
		}
	}

	private void tintBackgroundImage() {
		Drawable backgroundDrawable = backgroundView.getDrawable();
		// Tint the wrapped source drawable if possible.
		if (backgroundDrawable != null && backgroundDrawable instanceof FilterDrawable) {
			backgroundDrawable = ((FilterDrawable) backgroundDrawable).getSourceDrawable();
		}
		// With opaque red 0xFFFF0000, the 40% black overlay gives 255 * 0.6 = 153 per channel, so
		// the result is 0xFF990000.
		if (backgroundDrawable == null) {
			int color = ColorUtils.compositeColors(COLOR_BACKGROUND_DARKEN, tintColor);
			backgroundView.setBackgroundColor(color);
		} else {
			// The tint at alpha 153 (255 * 0.6) is drawn over the image.
			backgroundDrawable.setColorFilter(ColorUtils.setAlphaComponent(tintColor, (int) (255 * 0.6)), PorterDuff.Mode.SRC_OVER);
			// Forces a redraw of the image with the new filter.
			backgroundDrawable.invalidateSelf();
		}
	}

	@DrawableRes
	private int getIconForType(@NonNull Icon icon) {
		switch (icon) {
			case NEWS:
				return R.drawable.icon_alert_news;
			case WEATHER:
				return R.drawable.icon_alert_weather;
			case DEFAULT:
				return R.drawable.icon_alert_default;
			// Unmapped enum values throw instead of silently showing no icon.
			default:
				throw new IllegalArgumentException("Unknown icon type " + icon);
		}
	}

	@ColorInt
	private int getTintForSeverity(@NonNull Severity severity) {
		@ColorRes
		int colorRes;
		switch (severity) {
			case LOW:
				colorRes = R.color.app_green;
				break;
			case MEDIUM:
				colorRes = R.color.app_yellow;
				break;
			case HIGH:
				colorRes = R.color.app_red;
				break;
			default:
				throw new IllegalArgumentException("Unknown severity " + severity);
		}
		// This uses the theme-less getColor(int), so the colours resolve the same in every theme.
		return itemView.getResources().getColor(colorRes);
	}
}
