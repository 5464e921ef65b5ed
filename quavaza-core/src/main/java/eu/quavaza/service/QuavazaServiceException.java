package eu.quavaza.service;

/**
 * Checked exception of every storage and service call.
 */
public class QuavazaServiceException extends Exception {

    public QuavazaServiceException(String message) {
        super(message);
    }

    public QuavazaServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public QuavazaServiceException(Throwable cause) {
        super(cause);
    }
}
