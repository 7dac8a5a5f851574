/*
 * Contract for fetching one face image, by key and provider, into a local file on a worker thread,
 * reporting back a status code.
 */
package jp.co.milarix.jsbv.client;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.io.IOException;

public interface FaceDownloader {
	@WorkerThread
	@NonNull
	DownloadResult downloadFace(@NonNull String key, long providerId, @NonNull File localFile) throws IOException;

	public static interface DownloadResult {
		int getStatusCode();
	}
}
