package com.bratalia.client.core.exception;

import com.bratalia.client.core.error.OcspException;

public class OcspVerifyException extends OcspException {

    public OcspVerifyException(String message) {
        super(message);
    }

    public OcspVerifyException(String message, Throwable cause) {
        super(message, cause);
    }
}
