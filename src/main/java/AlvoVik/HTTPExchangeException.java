package AlvoVik;

/**
 * A call to the authenticator service failed: no connection, no answer, or an HTTP error status.
 */
public class HTTPExchangeException extends RuntimeException {

    public HTTPExchangeException(String message) {
        super(message);
    }

    public HTTPExchangeException(String message, Throwable cause) {
        super(message, cause);
    }
}
