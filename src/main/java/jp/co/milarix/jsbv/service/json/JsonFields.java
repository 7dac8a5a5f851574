package jp.co.milarix.jsbv.service.json;

import org.json.JSONObject;

/**
 * Optional fields of server JSON: null when the key is absent or JSON null.
 */
public final class JsonFields {

	private JsonFields() {
	}

	public static String getStringOrNull(JSONObject json, String key) {
		if (json.isNull(key)) {
			return null;
		}
		return json.optString(key);
	}

	public static Long getLongOrNull(JSONObject json, String key) {
		if (json.isNull(key)) {
			return null;
		}
		return json.optLong(key);
	}
}
