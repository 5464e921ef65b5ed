/* Stand-in for the outside yadda API: the hits of an index search. */
package pl.edu.sybeto.yadda.service2.search;

import pl.edu.sybeto.ceon.search.model.searching.SearchResults;
import pl.edu.sybeto.yadda.service2.GenericResponse;

public class SearchResultsResponse extends GenericResponse {
    private final SearchResults results;

    public SearchResultsResponse(SearchResults results) {
        this.results = results;
    }

    public SearchResults getResults() {
        return results;
    }
}
