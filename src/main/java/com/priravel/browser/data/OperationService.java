/*
 * Foreground service shell that OperationManager starts while operations are pending or running.
 * It publishes itself in instance from onCreate to onDestroy, so the manager can call
 * stopForeground.
 */
package com.priravel.browser.data;

import android.content.Intent;
import android.os.IBinder;

import jp.co.milarix.jsbv.service.NotifyingService;

public class OperationService extends NotifyingService {



	public static OperationService instance;



	private ServiceBinder.BinderStub binder = new ServiceBinder.BinderStub() {



	};



	@Override

	public void onCreate() {

		instance = this;

		super.onCreate();

	}



	@Override

	public void onDestroy() {

		instance = null;

		super.onDestroy();

	}



	@Override

	public void onLowMemory() {

		super.onLowMemory();

	}



	@Override

	public IBinder onBind(Intent intent) {

		return binder;

	}



	@Override

	public int onStartCommand(Intent intent, int flags, int startId) {

		// Not sticky: the system does not recreate the service after killing it.
		return START_NOT_STICKY;

	}



}
