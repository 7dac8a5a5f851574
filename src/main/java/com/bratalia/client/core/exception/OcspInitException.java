package com.bratalia.client.core.exception;

import com.bratalia.client.core.error.OcspException;

public class OcspInitException extends OcspException {

    public OcspInitException(String message) {
        super(message);
    }

    public OcspInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
