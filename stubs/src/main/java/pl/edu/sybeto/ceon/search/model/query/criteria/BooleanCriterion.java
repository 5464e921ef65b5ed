/* Stand-in for the outside search API: criteria joined by an operator (NOT: none of them holds). */
package pl.edu.sybeto.ceon.search.model.query.criteria;

import java.util.ArrayList;
import java.util.List;

import pl.edu.sybeto.ceon.search.model.query.SearchCriterion;
import pl.edu.sybeto.ceon.search.model.query.SearchOperator;

public class BooleanCriterion extends SearchCriterion {
    private SearchOperator operator = SearchOperator.AND;
    private final List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();

    @Override
    public CriterionType getType() {
        return CriterionType.BOOLEAN;
    }

    public SearchOperator getOperator() {
        return operator;
    }

    public void setOperator(SearchOperator operator) {
        this.operator = operator;
    }

    public void addCriterion(SearchCriterion criterion) {
        criteria.add(criterion);
    }

    public List<SearchCriterion> getCriteria() {
        return criteria;
    }
}
