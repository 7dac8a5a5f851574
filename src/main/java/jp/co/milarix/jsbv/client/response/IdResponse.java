/*
 * Immutable holder for a single int id value.
 */
package jp.co.milarix.jsbv.client.response;

public class IdResponse {

    public final int id;

    public IdResponse(int id) {
        this.id = id;
    }
}
