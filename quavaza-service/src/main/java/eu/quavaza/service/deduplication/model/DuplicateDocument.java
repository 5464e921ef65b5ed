package eu.quavaza.service.deduplication.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A document of the deduplication index, stored whole (serialized) in its index entry.
 */
public class DuplicateDocument implements Serializable {

	private String quavazaId;
	private Date publicationDate;

	public DuplicateDocument(String quavazaId, Date publicationDate) {
		this.quavazaId = quavazaId;
		this.publicationDate = publicationDate;
	}

	public String getQuavazaId() {
		return quavazaId;
	}

	/**
	 * @return the date of publication, or null when not known
	 */
	public Date getPublicationDate() {
		return publicationDate;
	}
}
