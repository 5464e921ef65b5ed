/*
 * Checked annotation failure; both constructors keep the underlying cause for the caller.
 */
package eu.quavaza.service.annotation;

/**
 * Failure of the annotation service.
 */
public class AnnotationServiceException extends Exception {

	public AnnotationServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public AnnotationServiceException(Throwable cause) {
		super(cause);
	}
}
