/* Stand-in for the outside synat API: the relation index over hierarchies. */
package pl.edu.sybeto.synat.api.services.index.relations;

import java.util.Collection;

import pl.edu.sybeto.synat.api.services.index.relations.model.RelationIndexDocument;
import pl.edu.sybeto.synat.api.services.index.relations.model.RelationIndexSchema;
import pl.edu.sybeto.synat.api.services.index.relations.query.RelationIndexQuery;
import pl.edu.sybeto.synat.api.services.index.relations.result.RelationIndexSearchResult;

public interface RelationIndexService {
    String getServiceId();

    /** Changes outside a batch apply at once; inside one, on commit. */
    void addDocuments(RelationIndexDocument... documents);

    void addDocuments(Collection<RelationIndexDocument> documents);

    void deleteDocuments(String... documentIdentifiers);

    void deleteDocuments(Collection<String> documentIdentifiers);

    /** Null for an unknown id. */
    RelationIndexDocument getDocumentById(String documentId);

    RelationIndexSearchResult performSearch(RelationIndexQuery query);

    /** The same search, for the caller the token names. */
    RelationIndexSearchResult performSearch(RelationIndexQuery query, String token);

    /** Throws IllegalArgumentException for a query the index cannot run. */
    void validateQuery(RelationIndexQuery query);

    void beginBatch();

    void commitBatch();

    void rollbackBatch();

    RelationIndexSchema getIndexSchema();

    /** Must run before the first search. */
    void configureIndex(Object... parameters);
}
