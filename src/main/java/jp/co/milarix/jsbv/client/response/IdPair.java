/*
 * Holds an int type and two nullable Long ids. Type is stored but has no getter, so callers can
 * read only the two ids.
 */
package jp.co.milarix.jsbv.client.response;

public class IdPair {

    /**
     * ID種別
     */
    private final int type;
    /**
     * 連動ID
     */
    private final Long firstId;

    /**
     * マネージID
     */
    private final Long secondId;

    public IdPair(int type, Long firstId, Long secondId) {
        this.type = type;
        this.firstId = firstId;
        this.secondId = secondId;
    }

    public Long getFirstId() {
        return firstId;
    }

    public Long getSecondId() {
        return secondId;
    }
}
