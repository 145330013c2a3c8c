package com.obdaro.android.mln.app.data;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * A weather state that tells its observers when it changes.
 */
public class ObservableWeatherState extends CurrentWeatherState {

    private final BehaviorSubject<ObservableWeatherState> changes = BehaviorSubject.create();

    private ObservableWeatherState(CurrentWeatherState state) {
        super(state);
        changes.onNext(this);
    }

    public static ObservableWeatherState wrap(CurrentWeatherState state) {
        return state instanceof ObservableWeatherState ? (ObservableWeatherState) state : new ObservableWeatherState(state);
    }

    /**
     * Emits this state now and after each change.
     */
    public Observable<ObservableWeatherState> observeChanges() {
        return changes.asObservable();
    }

    @Override
    protected void onChanged() {
        changes.onNext(this);
    }
}
