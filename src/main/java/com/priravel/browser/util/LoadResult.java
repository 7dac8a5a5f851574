package com.priravel.browser.util;

/**
 * The pending or finished result of a job submitted to ImageLoader.
 */
public interface LoadResult<T> {
    /**
     * Waits until the job has finished and returns what it produced (null when cancelled).
     */
    T getResult();

    boolean isCancelled();

    void cancel();
}
