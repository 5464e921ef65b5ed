/* Stand-in for the outside search API: a field holds a value ("*": any value). */
package pl.edu.sybeto.ceon.search.model.query.criteria;

import pl.edu.sybeto.ceon.search.model.query.SearchCriterion;

public class FieldCriterion extends SearchCriterion {
    private String field;
    private String value;

    public FieldCriterion(String field, String value) {
        this.field = field;
        this.value = value;
    }

    @Override
    public CriterionType getType() {
        return CriterionType.FIELD;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
