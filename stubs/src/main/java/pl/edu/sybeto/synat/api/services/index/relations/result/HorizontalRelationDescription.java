/* Stand-in for the outside synat API: the relation by which a result item was reached. */
package pl.edu.sybeto.synat.api.services.index.relations.result;

import java.io.Serializable;

import pl.edu.sybeto.synat.api.services.index.relations.query.RelationDirection;

public class HorizontalRelationDescription implements Serializable {
    public HorizontalRelationDescription(String relationId, String relatedId, RelationDirection direction) {
    }
}
