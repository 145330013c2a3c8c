/*
 * Binds a category tile presenter's output to one stream tile: a title, a description, an image
 * loaded with Picasso, and a frame whose aspect ratio switches between wide and standard resource
 * values. The image is darkened only when a description is drawn over it. Clicks are forwarded to
 * the presenter if one is attached. navigateToCategory looks up the URI among the content
 * retriever's categories, records an open event and starts the category screen.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ColorInt;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.presenters.CategoryTilePresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.ixrotor.android.mln.views.AspectFrameLayout;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

public class CategoryViewHolder extends PresentableViewHolder<CategoryTilePresenter.TileView, CategoryTilePresenter>
	implements CategoryTilePresenter.TileView, StreamTintHook.Tintable, View.OnClickListener {

	public static final ViewHolderFactory<CategoryViewHolder> FACTORY = new ViewHolderFactory<CategoryViewHolder>() {
		@NonNull
		@Override
		public CategoryViewHolder createViewHolder(@NonNull ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.update_category_tile, parent, false);
			return new CategoryViewHolder(view);
		}

		@NonNull
		@Override
		public Class<CategoryViewHolder> getViewHolderType() {
			return CategoryViewHolder.class;
		}
	};

	private final TextView titleView;
	private final TextView descriptionView;
	private final AspectFrameLayout imageFrameView;
	private final ImageView imageView;

	public CategoryViewHolder(View itemView) {
		super(itemView);
		titleView = itemView.findViewById(R.id.title);
		descriptionView = itemView.findViewById(R.id.category_description);
		imageFrameView = itemView.findViewById(R.id.image_frame);
		imageView = itemView.findViewById(R.id.image);

		// The whole tile is the click target, not only the image or the title.
		itemView.setOnClickListener(this);
	}

	@Override
	public void setTitle(@Nullable String title) {
		titleView.setText(title);
	}

	@Override
	public void setDescription(@Nullable String description) {
		// Darken the image only if there is a description.
		if (!Strings.isNullOrEmpty(description)) {
			imageView.setColorFilter(AppThemeTinter.darkenFilter());
		} else {
			// Clearing matters on reuse, because a recycled tile may still carry the darken filter
			// from an earlier category with a description.
			imageView.setColorFilter(null);
		}
		descriptionView.setText(description);
	}

	@Override
	public void setImage(@Nullable String image) {
		// into() replaces any earlier request on this view, so a recycled tile shows only the
		// latest image. The placeholder shows until the load finishes.
		Picasso.get().load(image).placeholder(R.drawable.image_placeholder).fit().centerCrop().into(imageView);
	}

	@Override
	public void setWide(boolean wide) {
		@DimenRes
		int frameRatio = (wide) ? R.dimen.wide_image_ratio : R.dimen.standard_image_ratio;
		Resources res = itemView.getResources();
		TypedValue typedValue = new TypedValue();
		// resolveRefs = true follows resource references to the final value. The ratio resources
		// must be float-typed values for getFloat to read them.
		res.getValue(frameRatio, typedValue, true);
		imageFrameView.setRatio(typedValue.getFloat());
	}

	@Override
	public void navigateToCategory(MlnUri categoryUri) {
		// Look up the category matching the uri.
		Optional<Category> category = FluentIterable.from(
			MobileLocalNews.getContentRetriever().getCategories())
			.firstMatch(RxDataUtils.filterAsPredicate(categoryUri.getCategoryFilter()));
		// When no loaded category matches the URI's filter, the click does nothing: no event is
		// recorded and no screen opens.
		if (category.isPresent()) {
			Category cat = category.get();
			Context context = itemView.getContext();
			MLNSession session = MLNSession.getExistingInstance(context);
			// The open event is recorded before the activity starts, using the matched category
			// and not the URI.
			session.recordEvent(session.getEventFactory().createCategoryOpenEvent(cat));
			context.startActivity(MlnUriIntents.forCategory(context, categoryUri));
		}
	}

	@Override
	public void setTint(@ColorInt int tint) {
		// The title colour is set directly, and AppThemeTinter then tints the rest of the
		// foreground.
		titleView.setTextColor(tint);
		new AppThemeTinter(tint, false).tintForeground(itemView);
	}

	@Override
	public void onClick(View v) {
		// The presenter can be null when the holder is not bound, so the click is ignored then.
		@Nullable
		CategoryTilePresenter presenter = getPresenter();
		if (presenter != null) {
			presenter.launchNavigation();
		}
	}
}
