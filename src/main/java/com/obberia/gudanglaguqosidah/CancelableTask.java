package com.obberia.gudanglaguqosidah;

/**
 * A background task that a screen keeps so that it can cancel it.
 */
public interface CancelableTask {
    /**
     * The signature matches Future.cancel and AsyncTask.cancel, so such tasks can implement it as
     * they are.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
