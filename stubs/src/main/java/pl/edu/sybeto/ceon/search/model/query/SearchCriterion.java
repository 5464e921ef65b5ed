/* Stand-in for the outside search API: a criterion of a search query. */
package pl.edu.sybeto.ceon.search.model.query;

public abstract class SearchCriterion {
    public enum CriterionType {
        FIELD, ID, RANGE, BOOLEAN
    }

    public abstract CriterionType getType();
}
