package com.priravel.browser.util;

/**
 * Told on the pool thread once a job submitted to ImageLoader has finished.
 */
public interface ResultListener<T> {
    void onResult(LoadResult<T> result);
}
