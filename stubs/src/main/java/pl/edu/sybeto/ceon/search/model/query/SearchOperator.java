/* Stand-in for the outside search API: how a boolean criterion joins its criteria. */
package pl.edu.sybeto.ceon.search.model.query;

public enum SearchOperator {
    AND, OR, NOT
}
