package com.priravel.browser;

import android.content.Context;

import java.lang.reflect.Constructor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.milarix.backup.provider.JsBackupViewerProvider;
import jp.co.milarix.jsbv.client.JsbvClient;

/**
 * PackageVerifier refuses the companion app here, so resolveDeviceIds stops at the check. Tests
 * begin behind it: the ids are the ones the companion stand-in holds (account 1001 of
 * stubs/server-data.json). getAccountJson goes through here too, so this one shadow serves every
 * test that reads the account.
 */
@Implements(className = "jp.co.milarix.jsbv.client.JsbvClient")
public class ShadowDeviceIds {

	@Implementation
	protected static JsbvClient.DeviceIds resolveDeviceIds(Context ctx) throws Exception {
		Constructor<JsbvClient.DeviceIds> c = JsbvClient.DeviceIds.class.getDeclaredConstructor(String.class, String.class);
		c.setAccessible(true);
		return c.newInstance(JsBackupViewerProvider.js3DeviceId, JsBackupViewerProvider.manageDeviceId);
	}
}
