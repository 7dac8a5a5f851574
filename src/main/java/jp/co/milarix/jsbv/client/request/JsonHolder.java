/*
 * Wraps one JSONObject in a final field; null is accepted.
 */
package jp.co.milarix.jsbv.client.request;

import org.json.JSONObject;

public class JsonHolder {

    public final JSONObject json;

    public JsonHolder(JSONObject json) {
        this.json = json;
    }
}
