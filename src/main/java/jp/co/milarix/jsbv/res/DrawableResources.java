package jp.co.milarix.jsbv.res;

import jp.co.milarix.jsbv.R;

/**
 * Aliases of the drawable ids used for notifications.
 */
public final class DrawableResources {

	public static final int ic_stat_jsbv_icon = R.drawable.ic_stat_jsbv_icon;

	private DrawableResources() {
	}
}
