/*
 * Callbacks for one outcome: a result, an error, or a measured delay.
 */
package de.cymetix.android.lib.Interfaces;

public interface ResultListener<T> {
    void onSuccess(T result);

    void onError(Exception ex);

    void onMeasureDelay(long delay);
}
