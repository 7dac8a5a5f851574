/*
 * Pairs an int code with a JSON body that may be null, as the @Nullable mark shows.
 */
package jp.co.milarix.jsbv.client.response;

import android.support.annotation.Nullable;

import org.json.JSONObject;

public class JsonResponse {

    public final int code;
    public final JSONObject body;

    public JsonResponse(int code, @Nullable JSONObject body) {
        this.code = code;
        this.body = body;
    }
}
