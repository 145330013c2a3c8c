package com.obdaro.android.tools.rx;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * A named event bus: what is sent reaches everyone observing at that time. Buses are kept by
 * name, so everyone asking for a name shares one bus.
 */
public final class RxBus<T> {

    /**
     * Only used inside the synchronized publishBus. A bus is never removed, so it lives as long as
     * the process.
     */
    private static final Map<String, RxBus<?>> BUSES = new HashMap<>();

    /**
     * Serialized so send may be called from several threads at once. PublishSubject replays
     * nothing, so a late observer misses earlier events.
     */
    private final Subject<T, T> subject = new SerializedSubject<>(PublishSubject.<T>create());

    private RxBus() {
    }

    /**
     * The bus of that name; a name must always be used with the same event type.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> RxBus<T> publishBus(String name) {
        RxBus<?> bus = BUSES.get(name);
        if (bus == null) {
            bus = new RxBus<T>();
            BUSES.put(name, bus);
        }
        // Unchecked: a name reused with another type only fails where an event is cast.
        return (RxBus<T>) bus;
    }

    public Observable<T> asObservable() {
        return subject.asObservable();
    }

    public void send(T event) {
        subject.onNext(event);
    }
}
