/*
 * Holds one compile-time switch, which parses to false here.
 */
package jp.co.milarix.jsbv;

public final class FeatureFlags {

	public static final boolean ENABLED = Boolean.parseBoolean("false");
}
