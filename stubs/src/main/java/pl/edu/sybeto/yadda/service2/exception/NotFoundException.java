/* Stand-in for the outside yadda API: thrown for an id the service does not hold. */
package pl.edu.sybeto.yadda.service2.exception;

public class NotFoundException extends ServiceException {
    public NotFoundException(String message) {
        super(message);
    }
}
