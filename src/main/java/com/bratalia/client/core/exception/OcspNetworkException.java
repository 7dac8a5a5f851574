package com.bratalia.client.core.exception;

import com.bratalia.client.core.error.OcspException;

public class OcspNetworkException extends OcspException {

    public OcspNetworkException(String message) {
        super(message);
    }

    public OcspNetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
