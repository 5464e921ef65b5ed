/* Stand-in for the outside search API: the document id. */
package pl.edu.sybeto.ceon.search.model.query.criteria;

import pl.edu.sybeto.ceon.search.model.query.SearchCriterion;

public class IdCriterion extends SearchCriterion {
    private final String id;

    public IdCriterion(String id) {
        this.id = id;
    }

    @Override
    public CriterionType getType() {
        return CriterionType.ID;
    }

    public String getId() {
        return id;
    }
}
