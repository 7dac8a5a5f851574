package com.priravel.browser.data;

/**
 * Marks the item sources built over a cluster or month (ClusterAlbumSet, FolderMediaSet); an
 * ItemSource holds them as observers.
 */
public interface ClusterSource {
}
