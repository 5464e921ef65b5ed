/* Stand-in for the outside yadda API: the search service. */
package pl.edu.sybeto.yadda.service2.search;

import pl.edu.sybeto.yadda.service2.GenericRequest;
import pl.edu.sybeto.yadda.service2.GenericResponse;
import pl.edu.sybeto.yadda.service2.GetFeaturesRequest;
import pl.edu.sybeto.yadda.service2.GetFeaturesResponse;
import pl.edu.sybeto.yadda.service2.GetVersionResponse;
import pl.edu.sybeto.yadda.service2.common.ParameterRequest;

public interface ISearchService {
    GetFeaturesResponse getFeatures(GetFeaturesRequest request);

    GetVersionResponse getVersionResponse(GenericRequest request);

    GenericResponse addFilterDefinition(AddFilterDefinitionRequest request);

    GenericResponse removeFilterDefinition(ParameterRequest<String> request);

    SearchResponse search(SearchRequest request);

    SearchResponse query(QueryIndexesRequest request);

    SearchResultsResponse search(SearchIndexRequest request);

    SearchResultsResponse search(MoreLikeThisIndexRequest request);

    IndexTermsResponse terms(IndexTermsRequest request);
}
