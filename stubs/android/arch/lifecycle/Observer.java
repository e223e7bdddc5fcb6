/*
 * Stand-in for android.arch.lifecycle's Observer (artifact not served).
 */
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
