package eu.quavaza.service.annotation;

import java.io.Serializable;
import java.util.Date;

/**
 * Simple implementation of IAnnotation
 * 
 */
public class Annotation implements IAnnotation, Serializable {
	/**
	 * Equality and hashing use only id; the other fields take no part in either.
	 */
	private String id, type, visibility, status;
	private AnnotationBody annotationBody;
	/**
	 * Creation time is kept as epoch milliseconds, so each getCreated call returns a new Date and
	 * changing that Date leaves this annotation unchanged.
	 */
	private long created;
	private String owner, target, primaryTarget;

	
	/**
	 * Creates instance of Annotation
	 * @param id - annotation ID
	 * @param type
	 * @param visibility
	 * @param status
	 * @param owner
	 * @param created
	 * @param target
	 * @param primaryTarget
	 * @param annotationBody
	 */
	public Annotation(String id, String type, String visibility, String status,
			String owner, long created, String target,
			String primaryTarget, AnnotationBody annotationBody) {
		this.id = id;
		this.type = type;
		this.visibility = visibility;
		this.status = status;
		this.annotationBody = annotationBody;
		this.created = created;
		this.owner = owner;
		this.target = target;
		this.primaryTarget = primaryTarget;
	}
	
	/* (non-Javadoc)
	 * @see eu.quavaza.service.annotation.IAnnotation#getOwner()
	 */
	public String getOwner(){
		return this.owner;
	}
	
	/* (non-Javadoc)
	 * @see eu.quavaza.service.annotation.IAnnotation#getTarget()
	 */
	public String getTarget(){
		return this.target;
	}
	
	/* (non-Javadoc)
	 * @see eu.quavaza.service.annotation.IAnnotation#getPrimaryTarget()
	 */
	public String getPrimaryTarget(){
		return this.primaryTarget;
	}
	
	/* (non-Javadoc)
	 * @see eu.quavaza.service.annotation.IAnnotation#getId()
	 */
	public String getId() {
		return id;
	}

	/* (non-Javadoc)
	 * @see eu.quavaza.service.annotation.IAnnotation#getCreated()
	 */
	public Date getCreated() {
		return new Date(created);
	}

	/* (non-Javadoc)
	 * @see eu.quavaza.service.annotation.IAnnotation#getStatus()
	 */
	public String getStatus() {
		return status;
	}

	/* (non-Javadoc)
	 * @see eu.quavaza.service.annotation.IAnnotation#getType()
	 */
	public String getType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see eu.quavaza.service.annotation.IAnnotation#getVisibility()
	 */
	public String getVisibility() {
		return visibility;
	}

	/* (non-Javadoc)
	 * @see eu.quavaza.service.annotation.IAnnotation#getAnnotationBody()
	 */
	public AnnotationBody getAnnotationBody() {
		return annotationBody;
	}

	/**
	 * Only status and body can change after construction, and neither affects equals or hashCode.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public void setAnnotationBody(AnnotationBody annotationBody) {
		this.annotationBody = annotationBody;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "Annotation{" + "id=" + id + ", type=" + type + ", visibility="
				+ visibility + ", status=" + status + ", created=" + created
				+ ", owner=" + owner + ", target=" + target
				+ ", primaryTarget=" + primaryTarget + ", body="
				+ annotationBody.getContent() + '}';
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Annotation other = (Annotation) obj;
		// Two annotations are equal exactly when their ids are equal, and two null ids count as
		// equal, whatever their content.
		if ((this.id == null) ? (other.id != null) : !this.id.equals(other.id)) {
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		int hash = 7;
		// Matches equals by hashing only id, e.g. a null id gives 79 * 7 = 553.
		hash = 79 * hash + (this.id != null ? this.id.hashCode() : 0);
		return hash;
	}
}
