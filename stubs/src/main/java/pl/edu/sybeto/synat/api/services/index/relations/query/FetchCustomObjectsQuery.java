/* Stand-in for the outside synat API: the documents a criterion selects. */
package pl.edu.sybeto.synat.api.services.index.relations.query;

import pl.edu.sybeto.synat.api.services.index.relations.query.criteria.RelationalCriterion;

public class FetchCustomObjectsQuery extends RelationIndexQuery {
    private final RelationalCriterion criterion;

    public FetchCustomObjectsQuery(RelationalCriterion criterion, RelationDataType dataType) {
        this.criterion = criterion;
    }

    public RelationalCriterion getCriterion() {
        return criterion;
    }
}
