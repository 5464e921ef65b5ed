/* Stand-in for the outside yadda API: the checked exception of its services. */
package pl.edu.sybeto.yadda.service2.exception;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
