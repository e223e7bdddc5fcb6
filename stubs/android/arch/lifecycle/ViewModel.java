/*
 * Stand-in for android.arch.lifecycle's ViewModel (its artifact is not served): support-fragment
 * and loader 28.0.0 load it. Only the members those libraries call.
 */
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
