/* Stand-in for the outside synat API: the relation by which a result item was reached. */
package pl.edu.sybeto.synat.api.services.index.relations.result;

import java.io.Serializable;

import pl.edu.sybeto.synat.api.services.index.relations.query.RelationDirection;

public class HorizontalRelationDescription implements Serializable {
    private final String relationId;
    private final String relatedId;
    private final RelationDirection direction;

    public HorizontalRelationDescription(String relationId, String relatedId, RelationDirection direction) {
        this.relationId = relationId;
        this.relatedId = relatedId;
        this.direction = direction;
    }

    public String getRelationId() {
        return relationId;
    }

    public String getRelatedId() {
        return relatedId;
    }

    public RelationDirection getDirection() {
        return direction;
    }
}
