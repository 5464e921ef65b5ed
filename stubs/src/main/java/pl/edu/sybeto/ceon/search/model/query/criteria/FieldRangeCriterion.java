/* Stand-in for the outside search API: a field value within an inclusive range. */
package pl.edu.sybeto.ceon.search.model.query.criteria;

import pl.edu.sybeto.ceon.search.model.query.SearchCriterion;

public class FieldRangeCriterion extends SearchCriterion {
    private final String field;
    private final String from;
    private final String to;

    public FieldRangeCriterion(String field, String from, String to) {
        this.field = field;
        this.from = from;
        this.to = to;
    }

    @Override
    public CriterionType getType() {
        return CriterionType.RANGE;
    }

    public String getField() {
        return field;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
