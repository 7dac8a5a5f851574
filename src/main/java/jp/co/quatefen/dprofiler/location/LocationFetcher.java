/*
 * Fetches one current location by blocking a worker thread on latches while the asynchronous
 * location calls are posted to the main looper. getLocation is the only public entry: it checks
 * Play services availability, connects a client, builds a location request, checks location
 * settings, then waits for one location update. Once past the availability check, its finally
 * block passes the client to disconnectClient. Each private step makes its own CountDownLatch of
 * count one and atomic holders that its callbacks fill, and a missed deadline becomes a
 * LocationException. An interrupted wait in any step reaches the caller as a LocationException
 * wrapping the InterruptedException.
 */
package jp.co.quatefen.dprofiler.location;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.b_2;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c_2;
import com.google.android.gms.common.api.h;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.d_2;
import com.google.android.gms.location.e_2;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 現在地を取得します。
 *
 */
public final class LocationFetcher {

    private static final String LOG_TAG = "dprofiler - lu";

    /**
     * Google Play servicesの利用可能チェック
     * @param context
     * @throws LocationException
     */
    private static void checkPlayServices(Context context) throws LocationException {
        // Fails before any client is built: any result other than ConnectionResult.SUCCESS becomes
        // a LocationException whose message comes from b_2.a().c for that same code.
        @SuppressWarnings("deprecation")
        int resultCode = b_2.a().a(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.e(LOG_TAG, "Google Play services is unavailable.");
            throw new LocationException(b_2.a().c(resultCode));
        }
        Log.d(LOG_TAG, "Google Play services is available.");
    }

    /**
     * GoogleApiClientの初期化
     * @param context
     * @param timeout タイムアウト時間(msec)
     * @return GoogleApiClient
     * @throws LocationException
     * @throws InterruptedException
     */
    private static @NonNull c_2 connectClient(Context context, long timeout) throws LocationException, InterruptedException {
        // The first connection callback to count down releases the wait below; later callbacks
        // find the latch at zero and release nothing, though they still write the holders.
        final CountDownLatch latch = new CountDownLatch(1);
        // Starts at -1 and only the onConnected callback sets SUCCESS, so a failed or suspended
        // connection is read as failure below.
        final AtomicInteger connectionStatusCode = new AtomicInteger(-1);
        // Message for the LocationException: the failure callback stores the ConnectionResult
        // text, and the suspension callback stores a fixed text for its cause.
        final AtomicReference<String> connectionMessage = new AtomicReference<>(null);
        c_2.c_3 onConnectionFailed = new c_2.c_3() {
            @Override
            public void a(@NonNull ConnectionResult connectionResult) {
                Log.d(LOG_TAG, "Google Play services is connection failed. (" + connectionResult + ")");
                connectionStatusCode.set(-1);
                connectionMessage.set(connectionResult.toString());
                latch.countDown();
            }
        };
        c_2.b_2 onConnected = new c_2.b_2() {
            @Override
            public void a(@Nullable Bundle bundle) {
                Log.d(LOG_TAG, "Google Play services is connected.");
                connectionStatusCode.set(ConnectionResult.SUCCESS);
                latch.countDown();
            }

            @Override
            public void a(int cause) {
                Log.d(LOG_TAG, "Google Play services is connection suspended. (" + cause + ")");
                // Every branch stores -1, so any suspension that wins the latch counts as a failed
                // connection; only the message differs, and the default branch covers every cause
                // other than 1 or 2.
                switch (cause) {
                    case 1:
                        // 接続が切断された
                        connectionStatusCode.set(-1);
                        connectionMessage.set("suspension cause informing that the service has been killed.");
                        break;
                    case 2:
                        // ピアデバイスとのコネクションロスト
                        connectionStatusCode.set(-1);
                        connectionMessage.set("suspension cause informing you that a peer device connection was lost.");
                        break;
                    default:
                        connectionStatusCode.set(-1);
                        connectionMessage.set("suspension cause informing.");
                }
                latch.countDown();
            }
        };
        c_2 client = new c_2.a_2(context)
                .a(onConnected)
                .a(onConnectionFailed)
                .a(e_2.a)
                .b();

        client.e();

        // Timeout is in milliseconds; on timeout or failure the client is disconnected here, as it
        // is not returned to the caller.
        if(latch.await(timeout, TimeUnit.MILLISECONDS)==false) {
            client.g();
            throw new LocationException("connection timeout.");
        } else {
            if(connectionStatusCode.get() != ConnectionResult.SUCCESS) {
                client.g();
                throw new LocationException(connectionMessage.get());
            }
        }
        // Only a client whose onConnected callback won the latch gets here; from now on the caller
        // holds it and must hand it to disconnectClient.
        return client;
    }

    /**
     * GoogleApiClientの切断
     * @param context
     * @param googleApiClient
     * @throws LocationException
     */
    private static void disconnectClient(Context context, c_2 googleApiClient) throws LocationException {
        // Accepts null, which getLocation passes when connectClient threw, and calls g() only when
        // i() returns true.
        if(googleApiClient != null && googleApiClient.i()) {
            googleApiClient.g();
        }
    }

    /**
     * [位置情報が変わったときに通知]を設定確認
     * @param context
     * @param client
     * @param request
     * @param handler
     * @param timeout タイムアウト時間(msec)
     * @param requestCode 未設定時の要求レスポンスコード
     * @param statusCodes 未設定時のステータスコード
     * @return 設定が満たされている場合true
     */
    private static boolean checkLocationSettings(
            final Context context
            , final c_2 client
            , final LocationRequest request
            , final Handler handler
            , final long timeout
            , final Integer requestCode
            , final int[] statusCodes)
            throws LocationException, InterruptedException {
        // Held weakly so the pending callback does not keep the context alive; if the context has
        // been collected, the resolution step is skipped.
        final WeakReference<Context> contextRef = new WeakReference<>(context);
        final CountDownLatch latch = new CountDownLatch(1);
        // Starts at -1 and only status 0 sets SUCCESS, so every other status makes the method
        // return false.
        final AtomicInteger resultState = new AtomicInteger(-1);
        final h callback = new h<LocationSettingsResult>() {
            @Override
            public void a(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.e();
                // Copies the raw status code into slot 0 of the caller's array before the switch,
                // so getLocation can tell which status caused a false result; a null or empty
                // array is ignored.
                if(statusCodes != null) {
                    if(statusCodes.length >= 1) {
                        int statusCode = status.f();
                        statusCodes[0] = statusCode;
                    }
                }
                final int statusCode = status.f();

                switch (statusCode) {
                    case 0:
                        // 端末の位置情報サービスが有効になっている
                        resultState.set(ConnectionResult.SUCCESS);
                        break;
                    case 6:
                        // 位置情報サービス利用設定OFF。[位置情報サービス利用確認ダイアログ]を表示させる
                        resultState.set(-1);
                        Log.d(LOG_TAG, "Location settings are not satisfied. (RESOLUTION_REQUIRED)");
                        // status.a is called only for a live Activity context with a non-null
                        // request code; the six-argument overload passes null, so calls from
                        // getLocation never reach it. A SendIntentException from that call is
                        // dropped and the result stays false.
                        Context context = contextRef.get();
                        if(context != null &&
                                context instanceof Activity &&
                                requestCode != null) {
                            try {
                                status.a((Activity) context, requestCode);
                            } catch (IntentSender.SendIntentException e) {
                            }
                        }
                        break;
                    case 8502:
                        resultState.set(-1);
                        Log.d(LOG_TAG, "Location settings are not satisfied. (SETTINGS_CHANGE_UNAVAILABLE)");
                        break;
                    default:
                        resultState.set(-1);
                        Log.d(LOG_TAG, "Location settings are not satisfied.");
                }
                latch.countDown();
            }
        };

        // The settings request is built and sent on the handler's thread while this thread blocks
        // on the latch; getLocation's handler uses the main looper, so calling this on the main
        // thread would leave the runnable queued until the timeout throws.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LocationSettingsRequest settingReq = new LocationSettingsRequest.a_2()
                        .a(request).a();
                Log.d(LOG_TAG, "request location setting.");
                e_2.d.a(client, settingReq)
                        .a(callback);
            }
        });
        // A timeout throws instead of returning false, so getLocation never reads the untouched
        // slot 0 as a settings answer.
        if(latch.await(timeout, TimeUnit.MILLISECONDS)==false) {
            throw new LocationException("request setting timeout.");
        }
        // Example: status 0 gives true; status 6 or 8502 gives false with that code left in
        // statusCodes[0].
        return resultState.get() == ConnectionResult.SUCCESS;
    }

    private static boolean checkLocationSettings(
            final Context context
            , final c_2 client
            , final LocationRequest request
            , final Handler handler
            , final long timeout
            , final int[] statusCodes)
            throws LocationException, InterruptedException {
        // Passes a null request code, which turns off the Activity resolution branch of the full
        // overload.
        return checkLocationSettings(context, client, request, handler, timeout, null, statusCodes);
    }

    /**
     * 位置情報を更新します。
     * @param context
     * @param client
     * @param request
     * @param handler
     * @param timeout
     * @return 取得した位置情報
     * @throws LocationException
     */
    private static Location requestLocationUpdate(
            final Context context
            , final c_2 client
            , final LocationRequest request
            , Handler handler
            , long timeout) throws LocationException, InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // The latch opens on the first callback, but a later callback that arrives before the get
        // below can replace the stored location.
        final AtomicReference<Location> lastLocation = new AtomicReference<>();
        final d_2 callback = new d_2() {
            @Override
            public void a(@NonNull Location location) {
                Log.d(LOG_TAG, "Google Play services is location changed. (" + location + ")");
                lastLocation.set(location);
                latch.countDown();
            }
        };

        // 位置情報の取得要求
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "request location update.");
                // The removal call in the finally block passes this same callback object, so it
                // must stay the one registered here.
                e_2.b.a(client, request, callback);
            }
        });
        try {
            // On timeout, the message appends the value of e_2.b.a(client) after "lastLocation=",
            // and the finally block still runs the removal.
            if(latch.await(timeout, TimeUnit.MILLISECONDS)==false) {
                // timeout
                throw new LocationException("location update is timeout. lastLocation=" + e_2.b.a(client));
            } else {
                return lastLocation.get();
            }
        } finally {
            // Runs on both the success path and the timeout path, so the registration made above
            // is undone; it is posted to the same handler and waited on for at most 10 000 ms.
            try {
                // 位置情報の取得要求解除
                final CountDownLatch latch2 = new CountDownLatch(1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "remove location update.");
                        e_2.b.a(client, callback);
                        latch2.countDown();
                    }
                });
                // A slow removal is only logged, never thrown, so it cannot replace the location
                // or the exception the try block already produced.
                if(latch2.await(10000L, TimeUnit.MILLISECONDS)==false) {
                    Log.d(LOG_TAG, "location update remove failed.");
                }
            } catch (InterruptedException e) {
                // An interruption while waiting for the removal is logged and swallowed for the
                // same reason.
                Log.d(LOG_TAG, "location update remove failed.", e);
            }
        }
    }

    /**
     * 現在地を取得します。
     * @param context
     * @param priority 位置情報の強度
     */
    @WorkerThread
    public static @Nullable Location getLocation(final Context context, int priority) throws LocationException {
        // play servicesが有効でない場合は処理をおこなわない
        checkPlayServices(context);

        // Stays null if connectClient throws, which is why disconnectClient accepts null.
        c_2 googleApiClient = null;
        try {
            // Google Api Clientの初期化
            googleApiClient = connectClient(context, 10*1000L);

            // connectClient has already thrown unless onConnected ran; this checks i() once more
            // before any request is built.
            if(googleApiClient.i()==false) {
                throw new LocationException("GoogleApi is unconnected.");
            }

            // 位置情報の取得
            final Handler handler = new Handler(Looper.getMainLooper());

            // LocationRequestの生成
            LocationRequest locationRequest = new LocationRequest();
            // The same request object is sent first to the settings check and then to the update
            // request, so both see these values.
            locationRequest.a(10 * 1000L);
            locationRequest.b(5 * 1000L);
            locationRequest.a(priority);

            // 位置情報設定チェック。設定状況すでに取得している場合でもリクエストをおこなう
            int[] settingsStatus = new int[1];
            // Waits up to 30 000 ms for the settings answer, which comes back through the one-slot
            // array that the callback fills before this returns.
            if(checkLocationSettings(context, googleApiClient, locationRequest, handler, 30000L, settingsStatus)==false) {
                // Status 6, which the settings check logs as RESOLUTION_REQUIRED, is let through
                // to the location request; any other non-success status throws with its code in
                // the message, for example "[8502]".
                if(settingsStatus[0]==6) {
                    // このレスポンスは推奨設定のためエラー扱いにせず強制的に取得を試みる
                    Log.d(LOG_TAG, "This setting is not recommended. Forcibly search location.");
                } else {
                    // NG設定
                    throw new LocationException("not configured is location setting. [" + settingsStatus[0] + "]");
                }
            }

            // Waits up to 60 000 ms for the first update; with the 10 000 ms connect wait and the
            // 30 000 ms settings wait, one call can block its worker thread for about 100 s, plus
            // up to 10 s for the removal.
            return requestLocationUpdate(context, googleApiClient, locationRequest, handler, 60 * 1000L);

        } catch (InterruptedException e) {
            // Every interrupted wait in the steps above reaches the caller only as a
            // LocationException with the InterruptedException as its cause.
            throw new LocationException(e);
        } finally {
            disconnectClient(context, googleApiClient);
        }
    }

}
