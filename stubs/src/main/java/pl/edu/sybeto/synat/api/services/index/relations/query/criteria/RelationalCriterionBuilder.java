/* Stand-in for the outside synat API: builds a relational criterion. */
package pl.edu.sybeto.synat.api.services.index.relations.query.criteria;

public class RelationalCriterionBuilder {
    private RelationalCriterion value;

    public RelationalCriterionBuilder whereDocumentOnLevel(String hierarchyId, String levelId) {
        value = new RelationalCriterion(hierarchyId, levelId);
        return this;
    }

    public RelationalCriterion getValue() {
        return value;
    }
}
