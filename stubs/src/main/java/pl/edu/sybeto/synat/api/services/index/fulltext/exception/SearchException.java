/* Stand-in for the outside synat API: a failed search. */
package pl.edu.sybeto.synat.api.services.index.fulltext.exception;

public class SearchException extends RuntimeException {
    public SearchException(String message) {
        super(message);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
