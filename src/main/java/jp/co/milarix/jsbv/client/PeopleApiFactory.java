/*
 * Supplies the FaceGroupDataSource in use, a new PeopleApiClient on every call.
 */
package jp.co.milarix.jsbv.client;

public class PeopleApiFactory {

    public static FaceGroupDataSource create() {
        return new PeopleApiClient();
    }

}
