package eu.quavaza.service.search;

import pl.edu.sybeto.yadda.service2.search.SearchIndexRequest;

/**
 * Rewrites a search request before it is run.
 */
public interface SearchIndexRequestProcessor {

    /**
     * @return the request to run, which may be the given one changed in place
     */
    SearchIndexRequest processRequest(SearchIndexRequest request);
}
