/*
 * Stand-in for the outside synat relation index: documents by id in memory, searched by their
 * hierarchy locations. Bean relationIndexService.
 */
package pl.edu.sybeto.synat.api.services.index.relations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.edu.sybeto.synat.api.services.index.relations.model.HierarchyLocation;
import pl.edu.sybeto.synat.api.services.index.relations.model.PublicationDocument;
import pl.edu.sybeto.synat.api.services.index.relations.model.RelationIndexDocument;
import pl.edu.sybeto.synat.api.services.index.relations.model.RelationIndexSchema;
import pl.edu.sybeto.synat.api.services.index.relations.query.FetchChildrenQuery;
import pl.edu.sybeto.synat.api.services.index.relations.query.FetchCustomObjectsQuery;
import pl.edu.sybeto.synat.api.services.index.relations.query.RelationIndexQuery;
import pl.edu.sybeto.synat.api.services.index.relations.result.RelationIndexSearchResult;
import pl.edu.sybeto.synat.api.services.index.relations.result.RelationIndexSearchResultItem;

public class InMemoryRelationIndexService implements RelationIndexService {

    private final Map<String, RelationIndexDocument> documents = new LinkedHashMap<String, RelationIndexDocument>();
    /** Changes of the open batch, applied on commit; null when no batch is open. */
    private List<Runnable> batch;
    private boolean configured;
    private String serviceId = "relationIndexService";

    @Override
    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    private synchronized void apply(Runnable change) {
        if (batch != null) {
            batch.add(change);
        } else {
            change.run();
        }
    }

    @Override
    public void addDocuments(RelationIndexDocument... docs) {
        addDocuments(Arrays.asList(docs));
    }

    @Override
    public void addDocuments(Collection<RelationIndexDocument> docs) {
        final List<RelationIndexDocument> copy = new ArrayList<RelationIndexDocument>(docs);
        apply(() -> {
            for (RelationIndexDocument doc : copy) {
                documents.put(doc.getId(), doc);
            }
        });
    }

    @Override
    public void deleteDocuments(String... ids) {
        deleteDocuments(Arrays.asList(ids));
    }

    @Override
    public void deleteDocuments(Collection<String> ids) {
        final List<String> copy = new ArrayList<String>(ids);
        apply(() -> documents.keySet().removeAll(copy));
    }

    @Override
    public synchronized RelationIndexDocument getDocumentById(String documentId) {
        return documents.get(documentId);
    }

    @Override
    public synchronized RelationIndexSearchResult performSearch(RelationIndexQuery query) {
        validateQuery(query);
        List<RelationIndexSearchResultItem> items = new ArrayList<RelationIndexSearchResultItem>();
        for (RelationIndexDocument doc : documents.values()) {
            if (doc instanceof PublicationDocument && matches((PublicationDocument) doc, query)) {
                items.add(new RelationIndexSearchResultItem(doc, null));
            }
        }
        return new RelationIndexSearchResult(items, items.size());
    }

    private static boolean matches(PublicationDocument doc, RelationIndexQuery query) {
        for (HierarchyLocation location : doc.getHierarchyLocations()) {
            if (query instanceof FetchChildrenQuery) {
                FetchChildrenQuery children = (FetchChildrenQuery) query;
                if (location.getHierarchyId().equals(children.getHierarchyId())
                        && children.getParentId().equals(location.getAncestorId())) {
                    return true;
                }
            } else {
                FetchCustomObjectsQuery custom = (FetchCustomObjectsQuery) query;
                if (location.getHierarchyId().equals(custom.getCriterion().getHierarchyId())
                        && location.getLevelId().equals(custom.getCriterion().getLevelId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public RelationIndexSearchResult performSearch(RelationIndexQuery query, String token) {
        return performSearch(query);
    }

    @Override
    public void validateQuery(RelationIndexQuery query) {
        if (!configured) {
            throw new IllegalStateException("relation index is not configured");
        }
        if (!(query instanceof FetchChildrenQuery || query instanceof FetchCustomObjectsQuery)) {
            throw new IllegalArgumentException("unsupported query: " + query);
        }
    }

    @Override
    public synchronized void beginBatch() {
        if (batch != null) {
            throw new IllegalStateException("a batch is already open");
        }
        batch = new ArrayList<Runnable>();
    }

    @Override
    public synchronized void commitBatch() {
        List<Runnable> changes = batch;
        if (changes == null) {
            throw new IllegalStateException("no batch is open");
        }
        batch = null;
        for (Runnable change : changes) {
            change.run();
        }
    }

    @Override
    public synchronized void rollbackBatch() {
        batch = null;
    }

    @Override
    public RelationIndexSchema getIndexSchema() {
        return new RelationIndexSchema();
    }

    @Override
    public void configureIndex(Object... parameters) {
        configured = true;
    }
}
