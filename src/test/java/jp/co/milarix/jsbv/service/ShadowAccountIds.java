package jp.co.milarix.jsbv.service;

import android.content.Context;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.request.StringPair;

/**
 * PackageVerifier refuses the companion app here, so the services' own account look-up stops at
 * the check. Tests begin behind it: the account is fetched with the device ids the check would
 * yield, through JsbvClient.fetchAccount.
 */
@Implements(className = "jp.co.milarix.jsbv.client.JsbvClient")
public class ShadowAccountIds {

	static StringPair ids;

	@Implementation
	protected static JSONObject getAccountJson(Context ctx) {
		try {
			return JsbvClient.fetchAccount(ctx, ids).body;
		} catch (Exception e) {
			return null;
		}
	}
}
