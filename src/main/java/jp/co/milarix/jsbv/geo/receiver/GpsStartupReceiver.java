/*
 * Starts location handling through GpsLocationStarter once the device finishes booting. Every
 * other broadcast is ignored.
 */
package jp.co.milarix.jsbv.geo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.milarix.jsbv.geo.sync.GpsLocationStarter;

/**
* Android起動時に呼び出されて、GPS連携サービスを実行する。
*/
public class GpsStartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Runs only for the boot-completed broadcast.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return;
        }
        new GpsLocationStarter(context).start();
    }
}
