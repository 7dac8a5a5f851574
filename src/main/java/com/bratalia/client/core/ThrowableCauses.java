package com.bratalia.client.core;

class ThrowableCauses {

    /**
     * Returns true if one of the causes of the provided exception is of type causeType.
     *
     * @param exception        throwable to check causes for the given type.
     * @param exceptionCauseType the type to check against.
     * @return true if one of the causes of the exception is of type causeType, false otherwise
     */
    static boolean hasCauseOfType(Throwable exception, Class<?> exceptionCauseType) {
        // Walks the cause chain, not the exception itself. It needs an exact class match, so
        // subclasses do not count, and it stops at a cause that is its own cause.
        for (; ; ) {
            Throwable cause = exception.getCause();
            if (cause == null || exception == cause) {
                return false;
            }
            if (cause.getClass() == exceptionCauseType) {
                return true;
            }
            exception = cause;
        }
    }
}
