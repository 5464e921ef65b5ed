/* Stand-in for the outside yadda API: the read side of the search index. */
package pl.edu.sybeto.yadda.service2.search;

import pl.edu.sybeto.ceon.search.model.query.SearchQuery;
import pl.edu.sybeto.ceon.search.model.searching.ResultsFormat;
import pl.edu.sybeto.ceon.search.model.searching.SearchResults;
import pl.edu.sybeto.yadda.service2.exception.ServiceException;

public interface ISearchFacade {
    SearchResults search(String indexName, SearchQuery query, ResultsFormat format) throws ServiceException;
}
