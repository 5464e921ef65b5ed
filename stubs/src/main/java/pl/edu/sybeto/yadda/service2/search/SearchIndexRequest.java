/* Stand-in for the outside yadda API: a search of one index by a query of subqueries. */
package pl.edu.sybeto.yadda.service2.search;

import pl.edu.sybeto.ceon.search.model.query.MultiSearchQuery;
import pl.edu.sybeto.ceon.search.model.searching.ResultsFormat;
import pl.edu.sybeto.yadda.service2.GenericRequest;

public class SearchIndexRequest extends GenericRequest {
    private final String indexName;
    private final MultiSearchQuery query;
    private final ResultsFormat resultsFormat;

    public SearchIndexRequest(String indexName, MultiSearchQuery query, ResultsFormat resultsFormat) {
        this.indexName = indexName;
        this.query = query;
        this.resultsFormat = resultsFormat;
    }

    public String getIndexName() {
        return indexName;
    }

    public MultiSearchQuery getQuery() {
        return query;
    }

    public ResultsFormat getResultsFormat() {
        return resultsFormat;
    }
}
