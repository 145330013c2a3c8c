package com.ixrotor.android.mln.streams.adapter;

import android.support.annotation.NonNull;

/**
 * What a stream adapter is extended with: for each kind of data, how to present it and the cells
 * that show it.
 */
public final class StreamAdapter {

    /**
     * Never instantiated; only holds the nested types.
     */
    private StreamAdapter() {
    }

    public interface PresenterFactory<DATA, VIEW, PRESENTER extends ListPresenter<VIEW>> {

        @NonNull
        PRESENTER createPresenter(@NonNull DATA data);

        /**
         * Asked before createPresenter: Extension.accepts passes on only data this returns true
         * for.
         */
        boolean canCreate(@NonNull DATA data);
    }

    /**
     * Presents items of the data class with the presenter factory, in cells from the view holder
     * factory.
     */
    public static class Extension<DATA> {
        private final Class<DATA> dataClass;
        private final PresenterFactory<? super DATA, ?, ?> presenterFactory;
        private final ViewHolderFactory<?> viewHolderFactory;

        public Extension(Class<DATA> dataClass, PresenterFactory<? super DATA, ?, ?> presenterFactory,
                         ViewHolderFactory<?> viewHolderFactory) {
            this.dataClass = dataClass;
            this.presenterFactory = presenterFactory;
            this.viewHolderFactory = viewHolderFactory;
        }

        /**
         * True for an item of this extension's data class that its presenter factory can present.
         */
        public boolean accepts(Object data) {
            // isInstance is tested first, so the cast cannot throw and canCreate only sees
            // instances of dataClass.
            return dataClass.isInstance(data) && presenterFactory.canCreate(dataClass.cast(data));
        }

        public ListPresenter<?> createPresenter(Object data) {
            // Pass only data that accepts returned true for; other data makes the cast throw
            // ClassCastException.
            return presenterFactory.createPresenter(dataClass.cast(data));
        }

        public ViewHolderFactory<?> getViewHolderFactory() {
            return viewHolderFactory;
        }
    }
}
