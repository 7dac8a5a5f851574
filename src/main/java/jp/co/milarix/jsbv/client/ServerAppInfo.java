/*
 * Plain holder for a server app's id, locale and two feature switches.
 */
package jp.co.milarix.jsbv.client;

public class ServerAppInfo {
	public long id;
	public String locale;
	public boolean geoEnabled;
	public boolean recognitionEnabled;
}
