/*
 * Serializable, immutable holder of an annotation's text, fixed at construction with no null
 * check.
 */
package eu.quavaza.service.annotation;

import java.io.Serializable;

/**
 * The text of an annotation.
 */
public class AnnotationBody implements Serializable {

	private final String content;

	public AnnotationBody(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
