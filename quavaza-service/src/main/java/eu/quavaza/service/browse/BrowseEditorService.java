package eu.quavaza.service.browse;

import java.util.List;

import pl.edu.sybeto.synat.api.services.index.relations.model.PublicationDocument;

/**
 * Indexes documents for browsing, in a batch per thread.
 */
public interface BrowseEditorService {

	void beginBatch();

	void addDocuments(List<PublicationDocument> documents);

	void commitBatch();

	void rollbackBatch();
}
