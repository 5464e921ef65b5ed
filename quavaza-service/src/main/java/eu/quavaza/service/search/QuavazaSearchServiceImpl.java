/*
 * Wraps another ISearchService and forwards each call to it unchanged. The exception is the search
 * overload taking a SearchIndexRequest, which first passes the request through
 * searchRequestProcessor when one is set. That processor may rewrite criteria, for instance
 * turning TeX formulas into MathML, before the delegate sees them. searchService must be set
 * before any method is called; the processor may stay unset.
 */
package eu.quavaza.service.search;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.edu.sybeto.yadda.service2.GenericRequest;
import pl.edu.sybeto.yadda.service2.GenericResponse;
import pl.edu.sybeto.yadda.service2.GetFeaturesRequest;
import pl.edu.sybeto.yadda.service2.GetFeaturesResponse;
import pl.edu.sybeto.yadda.service2.GetVersionResponse;
import pl.edu.sybeto.yadda.service2.common.ParameterRequest;
import pl.edu.sybeto.yadda.service2.search.AddFilterDefinitionRequest;
import pl.edu.sybeto.yadda.service2.search.ISearchService;
import pl.edu.sybeto.yadda.service2.search.IndexTermsRequest;
import pl.edu.sybeto.yadda.service2.search.IndexTermsResponse;
import pl.edu.sybeto.yadda.service2.search.MoreLikeThisIndexRequest;
import pl.edu.sybeto.yadda.service2.search.QueryIndexesRequest;
import pl.edu.sybeto.yadda.service2.search.SearchIndexRequest;
import pl.edu.sybeto.yadda.service2.search.SearchRequest;
import pl.edu.sybeto.yadda.service2.search.SearchResponse;
import pl.edu.sybeto.yadda.service2.search.SearchResultsResponse;

public class QuavazaSearchServiceImpl implements ISearchService {
    
    private static final Logger log = LoggerFactory.getLogger(QuavazaSearchServiceImpl.class);
    
    /**
     * Receives every call, and stays null until setSearchService is called.
     */
    private ISearchService searchService;
    
    /**
     * Optional: while null, SearchIndexRequest searches reach the delegate exactly as given.
     */
    private SearchIndexRequestProcessor searchRequestProcessor;

    @Override
    public GetFeaturesResponse getFeatures(GetFeaturesRequest request) {
        return searchService.getFeatures(request);
    }

    @Override
    public GetVersionResponse getVersionResponse(GenericRequest request) {
        return searchService.getVersionResponse(request);
    }

    @Override
    public GenericResponse addFilterDefinition(AddFilterDefinitionRequest request) {
        return searchService.addFilterDefinition(request);
    }

    @Override
    public GenericResponse removeFilterDefinition(ParameterRequest<String> request) {
        return searchService.removeFilterDefinition(request);
    }

    /**
     * This overload, like the MoreLikeThisIndexRequest one, bypasses the processor entirely.
     */
    @Override
    public SearchResponse search(SearchRequest request) {
        return searchService.search(request);
    }

    @Override
    public SearchResponse query(QueryIndexesRequest request) {
        return searchService.query(request);
    }

    /**
     * The processor's return value, not the original request, is what reaches the delegate. A
     * processor may therefore either modify the given request or return a different one.
     */
    @Override
    public SearchResultsResponse search(SearchIndexRequest request) {
        SearchIndexRequest processedRequest;
        if (searchRequestProcessor == null) {
            processedRequest = request;
        } else {
            processedRequest = searchRequestProcessor.processRequest(request);
        }
        return searchService.search(processedRequest);
    }

    @Override
    public SearchResultsResponse search(MoreLikeThisIndexRequest moreLikeThisIndexRequest) {
        return searchService.search(moreLikeThisIndexRequest);
    }

    @Override
    public IndexTermsResponse terms(IndexTermsRequest indexTermsRequest) {
        return searchService.terms(indexTermsRequest);
    }

    /**
     * Must be called before any method is used, since every method dereferences this delegate.
     */
    public void setSearchService(ISearchService searchService) {
        this.searchService = searchService;
    }

    /**
     * Passing null switches preprocessing off again.
     */
    public void setSearchRequestProcessor(SearchIndexRequestProcessor searchRequestProcessor) {
        this.searchRequestProcessor = searchRequestProcessor;
    }
}
