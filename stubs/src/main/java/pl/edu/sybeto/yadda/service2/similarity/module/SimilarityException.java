/* Stand-in for the outside yadda API: a failure of a similarity module. */
package pl.edu.sybeto.yadda.service2.similarity.module;

import pl.edu.sybeto.yadda.service2.exception.ServiceException;

public class SimilarityException extends ServiceException {
    public SimilarityException(String message) {
        super(message);
    }

    public SimilarityException(String message, Throwable cause) {
        super(message, cause);
    }
}
