/*
 * Reports whether a server check on each of three fixed addresses returns 0, caching each code in
 * a process-wide singleton. The methods are synchronized, so concurrent callers wait for the first
 * check instead of repeating it, and they are annotated for worker-thread use.
 */
package jp.co.milarix.jsbv.helper;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.bratalia.client.core.OcspUtil;
import com.bratalia.client.core.error.OcspException;

public final class ServerChecker {
    private Integer jsbvResult = null;
    private Integer jsbvTaskResult = null;
    private Integer jsusResult = null;

    private ServerChecker() {
    }

    public static ServerChecker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @WorkerThread
    public synchronized boolean isJsbvReachable(Context context) {
        try {
            // A returned code, zero or not, is cached for the singleton's life; an OcspException
            // leaves the field null, so the next call tries again.
            if (jsbvResult == null) {
                jsbvResult = checkServer(context, "https://www.albums.service.example");
            }
            return jsbvResult == 0;
        } catch (OcspException e) {
            return false;
        }
    }

    @WorkerThread
    public synchronized boolean isJsbvTaskReachable(Context context) {
        try {
            if (jsbvTaskResult == null) {
                jsbvTaskResult = checkServer(context, "https://www.albumtasks.service.example");
            }
            return jsbvTaskResult == 0;
        } catch (OcspException e) {
            return false;
        }
    }

    @WorkerThread
    public synchronized boolean isJsusReachable(Context context) {
        try {
            if (jsusResult == null) {
                jsusResult = checkServer(context, "https://www.updates.service.example/updates");
            }
            return jsusResult == 0;
        } catch (OcspException e) {
            return false;
        }
    }

    private int checkServer(Context context, String url) throws OcspException {
        // init2 runs before every check, and the address goes through ServerUrl.resolve before
        // verification.
        OcspUtil.init2(context);
        return OcspUtil.verifyUrl2(jp.co.milarix.jsbv.client.ServerUrl.resolve(url), false);
    }

    /**
     * The holder class is initialized only on the first getInstance call, and class initialization
     * ensures the instance is created once.
     */
    private static class InstanceHolder {
        private static final ServerChecker INSTANCE = new ServerChecker();
    }
}
