/*
 * Checked exception that location fetching throws; its three constructors only pass nothing, a
 * message or a cause to Exception.
 */
package jp.co.quatefen.dprofiler.location;

/**
 * ロケーションフェッチャでの現在地取得時の例外。
 */
@SuppressWarnings("WeakerAccess")
public class LocationException extends Exception {
    public LocationException() {
        super();
    }

    public LocationException(String message) {
        super(message);
    }

    public LocationException(Throwable cause) {
        super(cause);
    }
}
