/*
 * Stand-in for android.arch.lifecycle's ViewModelStoreOwner (artifact not served), which
 * FragmentActivity and Fragment of support-fragment 28.0.0 implement.
 */
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
