/** Stand-in for android.arch.lifecycle:livedata-core 1.1.1 (not available to the build). */
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
