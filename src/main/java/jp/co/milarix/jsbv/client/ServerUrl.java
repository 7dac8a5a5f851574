/*
 * Reads the override property on every call, so setting it at runtime takes effect on the next
 * resolve.
 */
package jp.co.milarix.jsbv.client;

/**
 * サーバーURLの差し替え。システムプロパティ jsbv.server が設定されている場合、
 * https://HOST/PATH を &lt;jsbv.server&gt;/HOST/PATH に置き換える。未設定ならURLはそのまま。
 */
public final class ServerUrl {

	public static final String PROPERTY = "jsbv.server";

	private ServerUrl() {
	}

	public static String resolve(String url) {
		String base = System.getProperty(PROPERTY);
		if (base == null || base.isEmpty() || url == null || !url.startsWith("https://")) {
			return url;
		}
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + "/" + url.substring("https://".length());
	}
}
