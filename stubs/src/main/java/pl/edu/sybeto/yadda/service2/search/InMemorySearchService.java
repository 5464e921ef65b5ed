/*
 * Stand-in for the outside search service: search(SearchIndexRequest) runs each subquery on the
 * in-memory index and gives their hits, each document once; the other calls answer plainly.
 * Bean searchServiceBackend.
 */
package pl.edu.sybeto.yadda.service2.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.edu.sybeto.ceon.search.model.query.SearchQuery;
import pl.edu.sybeto.ceon.search.model.searching.SearchResult;
import pl.edu.sybeto.ceon.search.model.searching.SearchResults;
import pl.edu.sybeto.yadda.service2.GenericRequest;
import pl.edu.sybeto.yadda.service2.GenericResponse;
import pl.edu.sybeto.yadda.service2.GetFeaturesRequest;
import pl.edu.sybeto.yadda.service2.GetFeaturesResponse;
import pl.edu.sybeto.yadda.service2.GetVersionResponse;
import pl.edu.sybeto.yadda.service2.common.ParameterRequest;
import pl.edu.sybeto.yadda.service2.exception.ServiceException;

public class InMemorySearchService implements ISearchService {

    private ISearchFacade searchFacade;

    @Override
    public SearchResultsResponse search(SearchIndexRequest request) {
        Map<String, SearchResult> hits = new LinkedHashMap<String, SearchResult>();
        try {
            for (SearchQuery query : request.getQuery().getSubqueries()) {
                for (SearchResult hit : searchFacade.search(request.getIndexName(), query, request.getResultsFormat())
                        .getResults()) {
                    hits.putIfAbsent(hit.getDocId(), hit);
                }
            }
        } catch (ServiceException e) {
            throw new IllegalStateException(e);
        }
        return new SearchResultsResponse(new SearchResults(hits.size(), new ArrayList<SearchResult>(hits.values())));
    }

    @Override
    public GetFeaturesResponse getFeatures(GetFeaturesRequest request) {
        return new GetFeaturesResponse();
    }

    @Override
    public GetVersionResponse getVersionResponse(GenericRequest request) {
        return new GetVersionResponse();
    }

    @Override
    public GenericResponse addFilterDefinition(AddFilterDefinitionRequest request) {
        return new GenericResponse();
    }

    @Override
    public GenericResponse removeFilterDefinition(ParameterRequest<String> request) {
        return new GenericResponse();
    }

    @Override
    public SearchResponse search(SearchRequest request) {
        return new SearchResponse();
    }

    @Override
    public SearchResponse query(QueryIndexesRequest request) {
        return new SearchResponse();
    }

    @Override
    public SearchResultsResponse search(MoreLikeThisIndexRequest request) {
        return new SearchResultsResponse(new SearchResults(0, new ArrayList<SearchResult>()));
    }

    @Override
    public IndexTermsResponse terms(IndexTermsRequest request) {
        return new IndexTermsResponse();
    }

    public void setSearchFacade(ISearchFacade searchFacade) {
        this.searchFacade = searchFacade;
    }
}
