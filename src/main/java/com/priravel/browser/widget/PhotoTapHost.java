package com.priravel.browser.widget;

/**
 * A host of the PhotoView
 */
public interface PhotoTapHost {

    /**
     * Set the click event to the PhotoView
     */
    void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener click);
}
