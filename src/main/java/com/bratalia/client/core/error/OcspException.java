package com.bratalia.client.core.error;

/**
 * Common base of the errors the OCSP check raises.
 */
public class OcspException extends Exception {

    public OcspException(String message) {
        super(message);
    }

    public OcspException(String message, Throwable cause) {
        super(message, cause);
    }
}
