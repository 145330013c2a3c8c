/*
 * Drives a single live-tile alert cell in a stream. It shows the alert held in the stream data on
 * an attached view, and it asks the alert interactor for a fresh alert on prepare, on attach and
 * on each refresh emission; the answer comes back through onLiveTileAlert or onNoAlertFound. An
 * alert that has ended removes the cell, one that has already started is shown at once, and one
 * that starts later is handed to the delay interactor, which calls back onDelayComplete. The view
 * is held weakly, and detach cancels the refresh subscription, the pending request and the delay.
 * A prep listener parked during prepare is completed once, when an alert becomes showable.
 */
package com.obdaro.android.mln.app.ui.stream.presenters.alerts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.interactor.DelayInteractor;
import com.obdaro.android.mln.app.interactor.LiveTileAlertInteractor;
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.LiveTileAlert;
import com.obdaro.mlndata.alerts.utility.AppAlerts;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.base.Optional;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

public class LiveTilePresenter implements AlertPresenter,Preparable,LiveTileAlertInteractor.AlertReceiver, DelayInteractor.Receiver<LiveTileAlert> {
  private final Observable<String> refreshObservable;
  private final LiveTileAlertInteractor alertInteractor;
  private final DelayInteractor<LiveTileAlert> delayInteractor;
  private Subscription refreshSubscription;
  /**
   * Set only when prepare found nothing showable and cleared once onPrepComplete is sent, so
   * non-null means a prep is still waiting; onLiveTileAlert also uses it to choose between
   * delaying and clearing a future alert.
   */
  private @Nullable PrepListener prepListener;

  /**
   * Starts empty so get() returns null before attach and after detach; every view call below
   * checks for null first.
   */
  private WeakReference<AppAlertView> viewRef = new WeakReference<>(null);
  private LiveTileStreamData streamData;

  public LiveTilePresenter(LiveTileStreamData streamData, Observable<String> refreshObservable, LiveTileAlertInteractor alertInteractor, DelayInteractor<LiveTileAlert> delayInteractor) {
    this.streamData = streamData;
    this.refreshObservable = refreshObservable;
    this.alertInteractor = alertInteractor;
    this.delayInteractor = delayInteractor;
  }

  @Override
  public void launchAlert() {
    LiveTileAlert liveTileAlert = streamData.getAlert();
    MlnUri uri = liveTileAlert != null ? liveTileAlert.getTargetUri() : null;
    AppAlertView view = viewRef.get();
    if (uri != null && view != null) {
      view.launchUri(uri);
    }
  }



  @Override
  public void dismissAlert() {
    throw new IllegalStateException("Live Tile Alerts aren't dismissible");
  }

  @Override
  public void prepare(@NonNull PrepListener prepListener) {
    LiveTileAlert liveTileAlert = streamData.getAlert();
    if (liveTileAlert == null || !AppAlerts.shouldShowAlert(liveTileAlert, DateTime.now())) {
      streamData.setAlert(null);
      this.prepListener = prepListener;
      this.prepListener.onPrepBackgrounded();
    } else {
      showAlert(liveTileAlert);
      prepListener.onPrepComplete();
    }
    // Runs in both branches, so even a showable cached alert is refreshed; this also cancels any
    // pending delay.
    requestAlertUpdate();
  }

  @Override
  public void cancelPrepare() {
    alertInteractor.cancelRequest();
    delayInteractor.cancel();
  }

  @Override
  public void attachView(AppAlertView view) {
    // Detaching first drops the old refresh subscription and pending work, so a second attach
    // never leaves two subscriptions running.
    if (viewRef.get() != null) {
      detach();
    }
    viewRef = new WeakReference<>(view);
    LiveTileAlert liveTileAlert = streamData.getAlert();
    if (liveTileAlert == null || !AppAlerts.shouldShowAlert(liveTileAlert, DateTime.now())) {
      requestAlertUpdate();
    } else {
      showAlert(liveTileAlert);
    }

    // Each emission starts a new request; errors are only logged, and in RxJava an error ends the
    // subscription, so later refreshes after an error are not seen.
    refreshSubscription = refreshObservable
        .subscribe(
            new Action1<String>() {
              @Override
              public void call(String refresh) {
                requestAlertUpdate();
              }
            }, new Action1<Throwable>() {
              @Override
              public void call(Throwable e) {
                Timber.e(e, "Refresh subscription in live tile alert failed");
              }
            }
        );
  }

  @Override
  public void detach() {
    viewRef = new WeakReference<>(null);
    if (refreshSubscription != null) {
      refreshSubscription.unsubscribe();
      refreshSubscription = null;
    }
    delayInteractor.cancel();
    alertInteractor.cancelRequest();
  }

  @Override
  public Class<AppAlertView> getViewType() {
    return AppAlertView.class;
  }

  @Override
  public void onDelayComplete(LiveTileAlert data) {
    streamData.setAlert(data);

    if (!AppAlerts.shouldShowAlert(data, DateTime.now())) {
      Timber.d("tile alert shouldn't be show after delay" +
          " alert = %s , now = %s",data.getStartDisplay().get(),DateTime.now());
      clearAlert();
    }else{

      Timber.d("showing delayed alert and telling the prepListener we are ready");
      showAlert(data);
      completePrepListener();
    }
  }
  @Override
  public void onLiveTileAlert(LiveTileAlert alertData) {
    DateTime startDate = alertData.getStartDisplay().orNull();
    DateTime endDate = alertData.getEndDisplay().orNull();
    if (endDate != null && !endDate.isAfterNow()) {
      Timber.d("Clearing expired live tile alert");
      clearAlert();
    } else if(startDate==null || !startDate.isAfterNow()){
      Timber.d("Showing live alert");
      streamData.setAlert(alertData);
      showAlert(alertData);
      completePrepListener();
    }else{
      if(prepListener!=null){
        // The cell holds no alert while waiting, so onDelayComplete is what stores it.
        streamData.setAlert(null);
        Duration delayTime = new Duration(DateTime.now(),startDate);
        delayInteractor.startDelay(this, alertData, delayTime.getStandardSeconds()+1, TimeUnit.SECONDS);
        Timber.d("Delaying live tile alert that starts in %d seconds",delayTime.getStandardSeconds());
      }else{
        Timber.d("Clearing existing alert because the new alert hasn't started yet");
        clearAlert();
      }
    }
  }

  @Override
  public void onNoAlertFound() {
    clearAlert();
  }

  /**
   * Does nothing without a view; severity is always cleared, the background may be null, and a
   * missing icon URI falls back to the default icon.
   */
  private void showAlert(LiveTileAlert liveTileAlert) {
    AppAlertView view = viewRef.get();
    if (view != null) {
      view.setAlertTitle(liveTileAlert.getTitle());
      view.setBackground(liveTileAlert.getBackgroundImageUri().orNull());
      view.setSeverity(null);
      Optional<String> iconUri = liveTileAlert.getIconUri();
      if (iconUri.isPresent()) {
        view.setIcon(iconUri.get());
      } else {
        view.setIcon(AppAlertView.Icon.DEFAULT);
      }
    }
  }

  private void requestAlertUpdate() {
    // Cancelling first drops a pending delayed alert in favour of the fresh response.
    delayInteractor.cancel();
    alertInteractor.requestLiveTileAlert(this);
  }

  /**
   * Wipes the stored alert and then asks the stream data to remove its own item.
   */
  private void clearAlert() {
    streamData.setAlert(null);
    streamData.removeSelf();
  }


  /**
   * Nulling after the call means a listener is completed at most once, even if several alerts
   * arrive.
   */
  private void completePrepListener() {
    if(prepListener!=null) {
      prepListener.onPrepComplete();
      prepListener = null;
    }
  }

  /**
   * All presenters share one service and refresh observable, but each gets its own new interactor
   * and delay instances, so one presenter's cancel calls act on its own objects.
   */
  public static class Factory implements StreamAdapter.PresenterFactory<LiveTileStreamData, AppAlertView, AlertPresenter> {
    private final AppAlertService service;
    private final Observable<String> refreshObservable;

    public Factory(AppAlertService service, Observable<String> refreshObservable) {
      this.service = service;
      this.refreshObservable = refreshObservable;
    }

    @Override
    @NonNull
    public LiveTilePresenter createPresenter(@NonNull LiveTileStreamData data) {
      return new LiveTilePresenter(data, refreshObservable, new LiveTileAlertInteractor.Impl(
          service), new DelayInteractor.Impl<LiveTileAlert>());
    }

    @Override
    public boolean canCreate(@NonNull LiveTileStreamData data) {
      return true;
    }


  }
}
