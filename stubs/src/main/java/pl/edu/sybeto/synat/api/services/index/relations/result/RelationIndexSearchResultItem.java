/* Stand-in for the outside synat API: one document of a relation index result. */
package pl.edu.sybeto.synat.api.services.index.relations.result;

import java.io.Serializable;

import pl.edu.sybeto.synat.api.services.index.relations.model.RelationIndexDocument;

public class RelationIndexSearchResultItem implements Serializable {
    private final RelationIndexDocument document;
    private final HorizontalRelationDescription relation;

    public RelationIndexSearchResultItem(RelationIndexDocument document, HorizontalRelationDescription relation) {
        this.document = document;
        this.relation = relation;
    }

    public RelationIndexDocument getDocument() {
        return document;
    }

    public HorizontalRelationDescription getRelation() {
        return relation;
    }
}
