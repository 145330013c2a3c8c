/*
 * Assembles the stream adapter's extension list, each entry pairing a stream data class with a
 * presenter factory and a view holder factory. Each method appends one or more entries to a single
 * ImmutableList builder and returns this, so callers chain the groups a screen needs and finish
 * with createExtensions, which returns the entries in the order they were added. Several methods
 * add more than one entry for the same data class, differing only in the flags handed to the
 * factories, such as span, image and summary, display format or tutorial kind. The builder is
 * never reset, so a later createExtensions call returns every earlier entry plus any added since.
 */
package com.obdaro.android.mln.app.ui.stream.util;

import android.content.SharedPreferences;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpAdStreamData;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpBoxAdPresenter;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpBoxAdViewHolder;
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpStreamAdViewHolder;
import com.obdaro.android.mln.ads.networks.facebook.FacebookBoxAdViewHolder;
import com.obdaro.android.mln.ads.networks.facebook.FacebookStreamAdPresenter;
import com.obdaro.android.mln.ads.networks.facebook.FacebookStreamAdViewHolder;
import com.obdaro.android.mln.ads.networks.facebook.FacebookStreamData;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnBoxAdPresenter;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnBoxAdViewHolder;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnFeedAdPresenter;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnFeedAdViewHolder;
import com.obdaro.android.mln.ads.networks.mln.stream.MlnStreamData;
import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData;
import com.obdaro.android.mln.ads.networks.nativo.stream.NativoStreamAdPresenter;
import com.obdaro.android.mln.ads.networks.nativo.stream.NativoStreamAdViewHolder;
import com.obdaro.android.mln.app.data.ObservableWeatherState;
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonData;
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonPresenter;
import com.obdaro.android.mln.app.fragment.pushsettings.buttons.ButtonViewHolder;
import com.obdaro.android.mln.app.fragment.pushsettings.text.TextData;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleStreamData;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeasePresenter;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeaseViewHolder;
import com.obdaro.android.mln.app.ui.stream.content.article.NotificationTeasePresenter;
import com.obdaro.android.mln.app.ui.stream.content.article.NotificationTeaseViewHolder;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeasePresenter;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseStreamData;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseViewHolder;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData;
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryCellPresenter;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryCellViewHolder;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellData;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellPresenter;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellViewHolder;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryImageData;
import com.obdaro.android.mln.app.ui.stream.presenters.CategoryTilePresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.FeaturedFeedPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherStreamPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.ContentAlertPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.LiveTilePresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperPresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperViewHolder;
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicPresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicViewHolder;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollableData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollablePresenter;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollableViewHolder;
import com.obdaro.android.mln.app.ui.stream.subscription.SubscriptionPresenter;
import com.obdaro.android.mln.app.ui.stream.subscription.SubscriptionViewHolder;
import com.obdaro.android.mln.app.ui.stream.video.VideoData;
import com.obdaro.android.mln.app.ui.stream.video.VideoPresenter;
import com.obdaro.android.mln.app.ui.stream.video.VideoViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.AppAlertViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.CategoryViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.FeaturedFeedViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.WeatherViewHolder;
import com.obdaro.android.mln.app.ui.weather.stream.items.TutorialPresenter;
import com.obdaro.android.mln.app.ui.weather.stream.items.TutorialStreamData;
import com.obdaro.android.mln.app.ui.weather.stream.items.TutorialViewHolder;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationPresenter;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationStreamData;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationViewHolder;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherUnitPresenter;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherUnitStreamData;
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherUnitViewHolder;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamRouter;

import java.util.List;

import rx.Observable;

public class StreamExtensionBuilder {
  /**
   * Uses the raw Extension type so entries with different data, presenter and view types can sit
   * in one list.
   */
  private ImmutableList.Builder<StreamAdapter.Extension> builder = new ImmutableList.Builder<>();

  /**
   * The shared preferences go only to the content alert presenter factory; this entry and
   * liveTileAlert both use AppAlertViewHolder.FACTORY, so both alert kinds share one view holder.
   */
  public StreamExtensionBuilder contentAlert(ContentAlertService alertService, Observable<String> refreshObservable,
                                             SharedPreferences sharedPreferences) {
    builder.add(new StreamAdapter.Extension<>(ContentAlertStreamData.class,
        new ContentAlertPresenter.Factory(alertService, refreshObservable, sharedPreferences),
        AppAlertViewHolder.FACTORY));
    return this;
  }

  public StreamExtensionBuilder liveTileAlert(AppAlertService alertService,
                                              Observable<String> refreshObservable) {
    builder.add(new StreamAdapter.Extension<>(LiveTileStreamData.class,
        new LiveTilePresenter.Factory(alertService, refreshObservable),
        AppAlertViewHolder.FACTORY));
    return this;
  }

  /**
   * Adds the stretched entry first and the unstretched one second, leaving two CategoryTileData
   * entries that differ only in the stretch flag.
   */
  public StreamExtensionBuilder categoryTile() {
    return categoryTile(true).categoryTile(false);
  }

  public StreamExtensionBuilder categoryTile(boolean stretch) {
    builder.add(new StreamAdapter.Extension<>(CategoryTileData.class,
        new CategoryTilePresenter.Factory(stretch),
        CategoryViewHolder.FACTORY));
    return this;
  }

  /**
   * Needs the mutable channel manager, not the read-only one that weatherLocationList takes.
   */
  public StreamExtensionBuilder weatherTile(WeatherModule weatherModule,
                                            ChannelManager.Mutable<WeatherContentChannel> weatherContentChannelMutable) {
    builder.add(new StreamAdapter.Extension<>(WeatherStreamData.class,
        new WeatherStreamPresenter.Factory(weatherModule, weatherContentChannelMutable),
        WeatherViewHolder.FACTORY));
    return this;
  }

  /**
   * spanSize reaches only the view holder factory; the presenter factory depends only on the
   * retriever.
   */
  public StreamExtensionBuilder featured(ContentRetriever retriever, int spanSize) {
    builder.add(new StreamAdapter.Extension<>(FeaturedStreamData.class,
        new FeaturedFeedPresenter.Factory(retriever),
        new FeaturedFeedViewHolder.Factory(spanSize)));
    return this;
  }

  /**
   * Adds five entries: DFP tile and full span, one MLN box entry, and Facebook tile and full span.
   * For DFP and Facebook the presenter flag is true exactly when it is paired with the full-span
   * view holder factory.
   */
  public StreamExtensionBuilder boxAd() {
    builder.add(new StreamAdapter.Extension<>(DfpAdStreamData.class,
        new DfpBoxAdPresenter.Factory(false),
        DfpBoxAdViewHolder.TILE_FACTORY));
    builder.add(new StreamAdapter.Extension<>(DfpAdStreamData.class,
        new DfpBoxAdPresenter.Factory(true),
        DfpBoxAdViewHolder.FULL_SPAN_FACTORY));

    builder.add(new StreamAdapter.Extension<>(MlnStreamData.Box.class,
        MlnBoxAdPresenter.FACTORY.INSTANCE,
        MlnBoxAdViewHolder.FACTORY.INSTANCE));

    builder.add(new StreamAdapter.Extension<>(FacebookStreamData.class,
        new FacebookStreamAdPresenter.Factory(false),
        FacebookBoxAdViewHolder.TILE_FACTORY));
    builder.add(new StreamAdapter.Extension<>(FacebookStreamData.class,
        new FacebookStreamAdPresenter.Factory(true),
        FacebookBoxAdViewHolder.FULL_SPAN_FACTORY));
    return this;
  }

  /**
   * Adds four entries, one per ad network; fullSpan reaches only the view holder factories, while
   * the DFP and Facebook presenter factories always get true here. Calling boxAd as well leaves
   * DfpAdStreamData and FacebookStreamData with three entries each.
   */
  public StreamExtensionBuilder streamAds(boolean fullSpan) {
    builder.add(new StreamAdapter.Extension<>(MlnStreamData.Feed.class,
        MlnFeedAdPresenter.FACTORY.INSTANCE,
        new MlnFeedAdViewHolder.Factory(fullSpan)));

    builder.add(new StreamAdapter.Extension<>(DfpAdStreamData.class,
        new DfpBoxAdPresenter.Factory(true),
        DfpStreamAdViewHolder.factory(fullSpan)));

    builder.add(new StreamAdapter.Extension<>(FacebookStreamData.class,
        new FacebookStreamAdPresenter.Factory(true),
        FacebookStreamAdViewHolder.factory(fullSpan)));
    builder.add(new StreamAdapter.Extension<>(NativoStreamData.class,
        NativoStreamAdPresenter.FACTORY,
        NativoStreamAdViewHolder.factory(fullSpan)));
    return this;
  }

  /**
   * Adds one entry per DisplayFormat constant, in the order values() returns them, so a new
   * constant is registered without changing this method.
   */
  public StreamExtensionBuilder imageTeaseCells() {
    for (GalleryTeaseStreamData.DisplayFormat format : GalleryTeaseStreamData.DisplayFormat.values()) {
      imageTeaseCell(format);
    }
    return this;
  }

  /**
   * The same format goes to both factories, so the presenter and the view holder of an entry
   * always agree on layout.
   */
  public StreamExtensionBuilder imageTeaseCell(GalleryTeaseStreamData.DisplayFormat displayFormat) {
    builder.add(new StreamAdapter.Extension<>(GalleryTeaseStreamData.class,
        new GalleryTeasePresenter.Factory(displayFormat),
        GalleryTeaseViewHolder.factory(displayFormat)));
    return this;
  }

  /**
   * Registers all four image and summary combinations, in the order both, image only, summary
   * only, neither, giving four ArticleStreamData entries.
   */
  public StreamExtensionBuilder articleCells() {
    return articleTease(true, true)
        .articleTease(true, false)
        .articleTease(false, true)
        .articleTease(false, false)
        ;
  }

  public StreamExtensionBuilder articleTease(boolean image, boolean summary) {

    builder.add(new StreamAdapter.Extension<>(ArticleStreamData.class,
        new ArticleTeasePresenter.Factory(image, summary),
        new ArticleTeaseViewHolder.Factory(image, summary)));
      return this;
  }

  /**
   * Pairs DateTopperData with the date factory; textCell below reuses the same view holder
   * factory.
   */
  public StreamExtensionBuilder dateTopper() {
    builder.add(new StreamAdapter.Extension<>(DateTopperData.class,
            new DateTopperPresenter.DateFactory(),
            new DateTopperViewHolder.Factory()));
    return this;
  }

  /**
   * TextData gets a text presenter factory but the date-topper view holder factory, so text cells
   * are drawn by the date-topper view holder.
   */
  public StreamExtensionBuilder textCell() {
    builder.add(new StreamAdapter.Extension<>(TextData.class,
            new DateTopperPresenter.TextFactory(),
            new DateTopperViewHolder.Factory()));
    return this;
  }

  public StreamExtensionBuilder buttonCell() {
    builder.add(new StreamAdapter.Extension<>(ButtonData.class,
            new ButtonPresenter.Factory(),
            new ButtonViewHolder.Factory()));
    return this;
  }

  /**
   * Registers PushTopicData with the subscription presenter; toggled reaches only the view holder
   * factory. pushTopicCard registers the same data class with a different presenter.
   */
  public StreamExtensionBuilder subscriptionCell(Boolean toggled) {
    builder.add(new StreamAdapter.Extension<>(PushTopicData.class,
            new SubscriptionPresenter.Factory(),
            new SubscriptionViewHolder.Factory(toggled)));
    return this;
  }

  /**
   * hasSubtitle goes to the presenter factory and hasImage to the view holder factory. Together
   * with articleCells this adds a fifth ArticleStreamData entry.
   */
  public StreamExtensionBuilder notificationTeaseCell(Boolean hasImage, Boolean hasSubtitle) {
    builder.add(new StreamAdapter.Extension<>(ArticleStreamData.class,
            new NotificationTeasePresenter.Factory(hasSubtitle),
            new NotificationTeaseViewHolder.Factory(hasImage)));
    return this;
  }

  public StreamExtensionBuilder scrollableCell() {
    builder.add(new StreamAdapter.Extension<>(ScrollableData.class,
            new ScrollablePresenter.Factory(),
            new ScrollableViewHolder.Factory()));
    return this;
  }

  /**
   * Second PushTopicData registration, using the push-topic presenter and view holder; toggled
   * again reaches only the view holder factory.
   */
  public StreamExtensionBuilder pushTopicCard(Boolean toggled) {
    builder.add(new StreamAdapter.Extension<>(PushTopicData.class,
            new PushTopicPresenter.Factory(),
            new PushTopicViewHolder.Factory(toggled)));
    return this;
  }

  /**
   * Gallery image cells use a new presenter factory per call but the view holder's shared static
   * FACTORY.
   */
  public StreamExtensionBuilder imageCell() {
    builder.add(new StreamAdapter.Extension<>(GalleryImageData.class,
            new GalleryCellPresenter.Factory(),
            GalleryCellViewHolder.FACTORY));
    return this;
  }

  /**
   * Gallery header cells follow the same pattern as imageCell, pairing a new presenter factory
   * with a shared static view holder factory.
   */
  public StreamExtensionBuilder headerCell() {
    builder.add(new StreamAdapter.Extension<>(GalleryHeaderCellData.class,
            new GalleryHeaderCellPresenter.Factory(),
            GalleryHeaderCellViewHolder.FACTORY));
    return this;
  }

  /**
   * The video view holder factory comes from an accessor method rather than a field, unlike the
   * other shared view holder factories.
   */
  public StreamExtensionBuilder videoCell() {
    builder.add(new StreamAdapter.Extension<>(VideoData.class,
            new VideoPresenter.Factory(),
            VideoViewHolder.getFACTORY()));
    return this;
  }

  /**
   * Adds two entries that share weatherState: location rows and the unit row. The selection
   * listener and BuildConfig.TEST_MODE go to the location view holder, the channel manager and
   * service to the location presenter, and the location adder only to the unit presenter.
   */
  public StreamExtensionBuilder weatherLocationList(WeatherLocationViewHolder.OnSelectedListener onLocationSelectedListener,
                                                    ObservableWeatherState weatherState,
                                                    ChannelManager<WeatherContentChannel> weatherContentChannelManager,
                                                    WeatherService service,
                                                    WeatherUnitPresenter.LocationAdder locationAdder) {
    builder.add(new StreamAdapter.Extension<>(WeatherLocationStreamData.class,
            new WeatherLocationPresenter.Factory(weatherState, weatherContentChannelManager, service),
            new WeatherLocationViewHolder.Factory(onLocationSelectedListener, BuildConfig.TEST_MODE)));

    builder.add(new StreamAdapter.Extension<>(WeatherUnitStreamData.class,
            new WeatherUnitPresenter.Factory(weatherState, locationAdder),
            new WeatherUnitViewHolder.Factory()));

    return this;
  }

  /**
   * Adds two TutorialStreamData entries, INFORM_ALERTS first and REQUEST_LOCATION second; each
   * gets its own view holder factory built from the same acceptor.
   */
  public StreamExtensionBuilder tutorials(StreamRouter.Acceptor acceptor) {
    builder.add(new StreamAdapter.Extension<>(TutorialStreamData.class,
            new TutorialPresenter.Factory(TutorialStreamData.INFORM_ALERTS),
            new TutorialViewHolder.Factory(acceptor)));
    builder.add(new StreamAdapter.Extension<>(TutorialStreamData.class,
            new TutorialPresenter.Factory(TutorialStreamData.REQUEST_LOCATION),
            new TutorialViewHolder.Factory(acceptor)));
    return this;
  }

  /**
   * Each call builds a new immutable list from everything added so far; entries added after a call
   * appear only in later lists.
   */
  public List<StreamAdapter.Extension> createExtensions() {
    return builder.build();
  }
}
