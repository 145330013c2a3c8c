/** Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not available to the build). */
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
