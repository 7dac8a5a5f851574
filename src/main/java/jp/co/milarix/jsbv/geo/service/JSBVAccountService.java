/*
 * Syncs the cloud account settings only after the EULA has been accepted; null intents are
 * ignored, and any exception from the check or the sync is swallowed, so a failure ends the run
 * silently.
 */
package jp.co.milarix.jsbv.geo.service;

import android.content.Intent;

import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.sync.CloudSyncHelper;
import jp.co.milarix.jsbv.service.NotifyingIntentService;

/**
 * JSBVアカウント情報を同期するサービス.
 */
public class JSBVAccountService extends NotifyingIntentService {
	
	private static final String serviceName = "JSBVAccountService";
	
	public JSBVAccountService() {
		super(serviceName);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		try {
			if (PreferenceAccessor.getBoolean(getApplicationContext().getContentResolver(), 
					"eulaEnabled") == false) {
				return;
			}
			
			// アカウント情報の同期
			CloudSyncHelper.syncCloudSettings(getApplicationContext());
		} catch (Exception e) {
		}
	}
}
