/* Stand-in for the outside synat API: one document of a relation index result. */
package pl.edu.sybeto.synat.api.services.index.relations.result;

import java.io.Serializable;

import pl.edu.sybeto.synat.api.services.index.relations.model.RelationIndexDocument;

public class RelationIndexSearchResultItem implements Serializable {
    private final RelationIndexDocument document;

    public RelationIndexSearchResultItem(RelationIndexDocument document, HorizontalRelationDescription relation) {
        this.document = document;
    }

    public RelationIndexDocument getDocument() {
        return document;
    }
}
