/* Stand-in for the outside synat API: the documents a criterion selects. */
package pl.edu.sybeto.synat.api.services.index.relations.query;

import pl.edu.sybeto.synat.api.services.index.relations.query.criteria.RelationalCriterion;

public class FetchCustomObjectsQuery extends RelationIndexQuery {
    private final RelationalCriterion criterion;
    private final RelationDataType dataType;

    public FetchCustomObjectsQuery(RelationalCriterion criterion, RelationDataType dataType) {
        this.criterion = criterion;
        this.dataType = dataType;
    }

    public RelationalCriterion getCriterion() {
        return criterion;
    }

    public RelationDataType getDataType() {
        return dataType;
    }
}
