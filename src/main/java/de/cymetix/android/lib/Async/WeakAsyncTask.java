/*
 * Runs getResult on a background thread with the caller taken from a weak reference, and stores
 * any exception instead of throwing. On the main thread it reports the elapsed time through
 * onMeasureDelay, then routes the outcome to onSuccess or onError. Subclasses receive the caller
 * as a parameter in each hook, so they don't need to hold a strong reference to it.
 */
package de.cymetix.android.lib.Async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import de.cymetix.android.lib.Utils.Logger;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask that holds its caller weakly: the results are handed on only while the caller lives
 * (and, with a context set, while that context is not an activity that is finishing).
 */
public abstract class WeakAsyncTask<Params, Result, Caller> extends AsyncTask<Params, Void, Result> {
    private static final String TAG = "WeakAsyncTask";
    private final WeakReference<Caller> callerReference;
    private WeakReference<Context> contextReference;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background thread's
     * writes visible to onPostExecute.
     */
    private Exception error;
    /**
     * Taken when doInBackground starts, so time spent queued before running is not counted.
     */
    private long started;

    public WeakAsyncTask(Caller caller) {
        callerReference = new WeakReference<>(caller);
    }

    /**
     * Returns this so it can be chained before execute; without it only the caller's liveness is
     * checked.
     */
    public WeakAsyncTask<Params, Result, Caller> setContext(Context context) {
        contextReference = new WeakReference<>(context);
        return this;
    }

    protected abstract Result getResult(Caller caller, Params... params) throws Exception;

    protected void onSuccess(Caller caller, Result result) {
    }

    protected void onError(Caller caller, Exception ex) {
        Logger.warn(TAG, "onError() - " + ex);
    }

    protected void onMeasureDelay(Caller caller, long elapsed) {
    }

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        started = SystemClock.elapsedRealtime();
        Caller caller = callerReference.get();
        // A cleared weak reference stays cleared, so onPostExecute will also find the caller gone
        // and drop the null result.
        if (caller == null) {
            return null;
        }

        try {
            return getResult(caller, params);
        } catch (Exception ex) {
            // Kept for onError on the main thread instead of failing the worker thread.
            error = ex;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        Caller caller = callerReference.get();
        Context context = contextReference != null ? contextReference.get() : null;
        // A finishing activity context drops the result as well, so no hook runs for a closing
        // screen.
        if (caller == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            Logger.info(TAG, "onPostExecute() - Caller is gone, dropping result");
            return;
        }

        // Covers the background work plus the wait for delivery on the main thread.
        onMeasureDelay(caller, SystemClock.elapsedRealtime() - started);
        // The stored error, not a null result, chooses the branch, so a null success still reaches
        // onSuccess.
        if (error != null) {
            onError(caller, error);
        } else {
            onSuccess(caller, result);
        }
    }
}
