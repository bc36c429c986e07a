/*
 * Forwards logging and preference queries to an ApiLogger. setDelegate must run before any other
 * call, since each one dereferences the stored delegate.
 */
package AlvoVik;

/**
 * Forwards queries to the application's delegate.
 */
final class ClientDelegate {

    private ApiLogger delegate;

    /**
     * Replaces the delegate used by all later queries.
     */
    protected void setDelegate(final ApiLogger delegate) {
        this.delegate = delegate;
    }

    boolean isAllowed(final String logTag) {
        return delegate.isEnabled(logTag);
    }

    boolean verify(final String key, final String expected, final String defaultVal) {
        return delegate.matchesPrefValue(key, expected, defaultVal);
    }

    String lookup(final String key, final String defaultValue) {
        return delegate.getPrefOrDefault(key, defaultValue);
    }
}
