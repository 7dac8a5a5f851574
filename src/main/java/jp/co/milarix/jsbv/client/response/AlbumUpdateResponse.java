/*
 * Immutable result of an album update holding status, sync version and result type; only type and
 * version can be read, the version through getId.
 */
package jp.co.milarix.jsbv.client.response;

public class AlbumUpdateResponse {

    /**
     * HTTPステータスコード
     */
    private final int status;
    /**
     * サーバー同期バージョン
     */
    private final Long version;
    /**
     * 実行結果
     */
    private final int type;

    public AlbumUpdateResponse(int status, Long version, int type) {
        this.status = status;
        this.version = version;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Long getId() {
        return version;
    }
}
