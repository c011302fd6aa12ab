package uyun.ant.exception;

/**
 * Occurs when could not connect to Antcom or something error happens during connecting.
 *
 */
public class AntcomConnectionException extends RuntimeException {
    public AntcomConnectionException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is kept.
     */
    public AntcomConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
