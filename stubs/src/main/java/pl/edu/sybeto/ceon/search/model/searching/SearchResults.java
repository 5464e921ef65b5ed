/* Stand-in for the outside search API: a page of hits and the total count. */
package pl.edu.sybeto.ceon.search.model.searching;

import java.util.List;

public class SearchResults {
    private final int count;
    private final List<SearchResult> results;

    public SearchResults(int count, List<SearchResult> results) {
        this.count = count;
        this.results = results;
    }

    /** All hits, not only this page. */
    public int getCount() {
        return count;
    }

    /** Hits on this page. */
    public int getSize() {
        return results.size();
    }

    public List<SearchResult> getResults() {
        return results;
    }
}
