package jp.co.milarix.jsbv.error;

/**
 * Common bases of the checked errors of jsbv, so callers can catch them together.
 */
public final class JsbvErrors {

    private JsbvErrors() {
    }

    /**
     * Base of the errors raised while reading another application's content provider.
     */
    public abstract static class ProviderException extends Exception {
        protected ProviderException() {
        }

        protected ProviderException(Throwable throwable) {
            super(throwable);
        }
    }
}
