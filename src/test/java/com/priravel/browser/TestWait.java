package com.priravel.browser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until background work (AsyncTask, loaders, threads) has posted its result. */
public final class TestWait {
	private TestWait() {
	}

	public static void until(Callable<Boolean> done) throws Exception {
		// up to a minute: a loaded machine runs the background work slowly
		for (int i = 0; i < 6000 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
