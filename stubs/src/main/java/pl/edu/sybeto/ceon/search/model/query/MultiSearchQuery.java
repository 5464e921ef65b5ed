/* Stand-in for the outside search API: several queries run as one; their hits are joined. */
package pl.edu.sybeto.ceon.search.model.query;

import java.util.ArrayList;
import java.util.List;

public class MultiSearchQuery {
    private final List<SearchQuery> subqueries = new ArrayList<SearchQuery>();

    public void addSubquery(SearchQuery query) {
        subqueries.add(query);
    }

    public List<SearchQuery> getSubqueries() {
        return subqueries;
    }
}
