/** Stand-in for android.arch.lifecycle:livedata 1.1.1 (not available to the build). */
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
