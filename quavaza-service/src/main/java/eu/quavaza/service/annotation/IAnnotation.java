/*
 * Read-only view of an annotation: id, owner, targets, creation time, status, type, visibility and
 * body.
 */
package eu.quavaza.service.annotation;

import java.util.Date;

/**
 * An annotation of a target resource.
 */
public interface IAnnotation {

	String getId();

	String getOwner();

	String getTarget();

	String getPrimaryTarget();

	Date getCreated();

	String getStatus();

	String getType();

	String getVisibility();

	AnnotationBody getAnnotationBody();
}
