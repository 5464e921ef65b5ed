/* Stand-in for the outside synat API: a document of the relation index. */
package pl.edu.sybeto.synat.api.services.index.relations.model;

import java.io.Serializable;

public abstract class RelationIndexDocument implements Serializable {
    private final String id;

    protected RelationIndexDocument(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
