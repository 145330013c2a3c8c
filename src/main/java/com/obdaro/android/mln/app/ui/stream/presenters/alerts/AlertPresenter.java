package com.obdaro.android.mln.app.ui.stream.presenters.alerts;

import com.ixrotor.android.mln.streams.adapter.ListPresenter;

/**
 * Presents an alert cell: a tap opens what the alert is about; a dismissed alert leaves the stream.
 */
public interface AlertPresenter extends ListPresenter<AppAlertView> {

    void launchAlert();

    void dismissAlert();
}
