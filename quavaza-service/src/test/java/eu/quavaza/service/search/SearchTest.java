/*
 * Exercises the math search path through the context's beans. The class setup converts the LaTeX
 * formula $x^2$ to MathML and indexes three documents into "index.math": the MathML, the literal
 * text x^2 and an unconvertible LaTeX value. Searches through the "searchService" bean then check
 * three things: a LaTeX query finds the MathML document, other values match as typed, and the
 * caller's request object is left as it was. Two further tests cover
 * ChainSearchIndexRequestProcessor ordering and copying, and check that QuavazaSearchServiceImpl
 * forwards every ISearchService call to its backing service.
 */
package eu.quavaza.service.search;

import static org.junit.Assert.*;

import eu.quavaza.service.ContextSupport;
import eu.quavaza.tex.TexToNlm;
import eu.quavaza.tex.tools.TexToNlmResultConverter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.edu.sybeto.ceon.search.model.indexing.IndexDocument;
import pl.edu.sybeto.ceon.search.model.indexing.impl.IndexDocumentImpl;
import pl.edu.sybeto.ceon.search.model.query.MultiSearchQuery;
import pl.edu.sybeto.ceon.search.model.query.SearchQuery;
import pl.edu.sybeto.ceon.search.model.query.criteria.FieldCriterion;
import pl.edu.sybeto.ceon.search.model.searching.FieldRequest;
import pl.edu.sybeto.ceon.search.model.searching.ResultsFormat;
import pl.edu.sybeto.ceon.search.model.searching.SearchResult;
import pl.edu.sybeto.yadda.service2.GenericRequest;
import pl.edu.sybeto.yadda.service2.GetFeaturesRequest;
import pl.edu.sybeto.yadda.service2.common.ParameterRequest;
import pl.edu.sybeto.yadda.service2.index.IIndexFacade;
import pl.edu.sybeto.yadda.service2.index.IIndexSessionFacade;
import pl.edu.sybeto.yadda.service2.search.AddFilterDefinitionRequest;
import pl.edu.sybeto.yadda.service2.search.ISearchService;
import pl.edu.sybeto.yadda.service2.search.IndexTermsRequest;
import pl.edu.sybeto.yadda.service2.search.MoreLikeThisIndexRequest;
import pl.edu.sybeto.yadda.service2.search.QueryIndexesRequest;
import pl.edu.sybeto.yadda.service2.search.SearchIndexRequest;
import pl.edu.sybeto.yadda.service2.search.SearchRequest;

public class SearchTest extends ContextSupport {

    /**
     * An unclosed fraction between dollar signs; the tests expect it to be searched exactly as
     * typed because it cannot be converted.
     */
    static final String BAD = "$\\frac{1}{$";
    /**
     * Static so the value converted once in index() is available to every test.
     */
    static String mathMl;

    /**
     * Each indexed document carries only the math formula field, so a search matches purely on
     * that value.
     */
    static IndexDocument formula(String id, String value) {
        IndexDocumentImpl doc = new IndexDocumentImpl();
        doc.setId(id);
        doc.addField(QuavazaSearchUtils.MATH_FORMULA_FIELD, value);
        return doc;
    }

    @BeforeClass
    public static void index() throws Exception {
        // The MathML stored under id "mml" is what a "$x^2$" query must reach after conversion.
        mathMl = new TexToNlmResultConverter().selectMml(new TexToNlm().convertFormula("$x^2$"));
        // All three documents go in one batch with a single commit, and @BeforeClass runs this
        // before any test searches.
        IIndexSessionFacade session = bean("indexFacade", IIndexFacade.class).connect("index.math");
        session.add(Arrays.asList(formula("mml", mathMl), formula("plain", "x^2"), formula("bad", BAD)));
        session.commit();
    }

    /**
     * Builds exactly one subquery holding one FieldCriterion; value() and append() rely on that
     * shape by reading index 0 at each level.
     */
    static SearchIndexRequest request(String value) {
        SearchQuery query = new SearchQuery();
        query.addCriterion(new FieldCriterion(QuavazaSearchUtils.MATH_FORMULA_FIELD, value));
        MultiSearchQuery multi = new MultiSearchQuery();
        multi.addSubquery(query);
        return new SearchIndexRequest("index.math", multi, new ResultsFormat(new FieldRequest("formula")));
    }

    /**
     * Doc ids come back in the order the service returns results.
     */
    static List<String> search(ISearchService service, SearchIndexRequest request) {
        List<String> ids = new ArrayList<String>();
        for (SearchResult r : service.search(request).getResults().getResults()) {
            ids.add(r.getDocId());
        }
        return ids;
    }

    /**
     * Casts the first criterion, so it throws ClassCastException if something other than a
     * FieldCriterion sits there.
     */
    static String value(SearchIndexRequest request) {
        return ((FieldCriterion) request.getQuery().getSubqueries().get(0).getCriteria().get(0)).getValue();
    }

    @Test
    public void latexFormulaFindsItsMathMl() {
        // The MathML itself is the failure message, so a bad conversion shows its output.
        assertTrue(mathMl, mathMl.startsWith("<mml:math") && mathMl.contains("<mml:msup>"));
        ISearchService service = bean("searchService", ISearchService.class);
        SearchIndexRequest request = request("$x^2$");
        // Exactly ["mml"]: neither the literal "plain" nor the "bad" document may match the
        // converted query.
        assertEquals(Arrays.asList("mml"), search(service, request));
        assertEquals("the caller's request is unchanged", "$x^2$", value(request));
    }

    @Test
    public void valuesThatAreNotLatexOrDoNotConvertAreSearchedAsTheyWere() {
        ISearchService service = bean("searchService", ISearchService.class);
        // Without dollar delimiters the value is not converted and matches only the document
        // stored with that literal text.
        assertEquals(Arrays.asList("plain"), search(service, request("x^2")));
        assertEquals(Arrays.asList("bad"), search(service, request(BAD)));
    }

    @Test
    public void chainRunsProcessorsInOrderOnACopy() {
        ChainSearchIndexRequestProcessor chain = new ChainSearchIndexRequestProcessor();
        // Both processors change the criterion in place, so "v" becomes "v1" and then "v12" only
        // if they run first then second.
        SearchIndexRequestProcessor first = r -> append(r, "1");
        SearchIndexRequestProcessor second = r -> append(r, "2");
        chain.setProcessors(Arrays.asList(first, second));
        SearchIndexRequest original = request("v");
        SearchIndexRequest processed = chain.processRequest(original);
        assertEquals("v12", value(processed));
        // The original still reads "v", so the chain handed its processors a copy rather than the
        // caller's request.
        assertEquals("v", value(original));
    }

    static SearchIndexRequest append(SearchIndexRequest r, String suffix) {
        FieldCriterion c = (FieldCriterion) r.getQuery().getSubqueries().get(0).getCriteria().get(0);
        c.setValue(c.getValue() + suffix);
        return r;
    }

    @Test
    public void everyCallReachesTheBackingServiceUnchanged() throws Exception {
        final List<Object> received = new ArrayList<Object>();
        // A dynamic proxy records the first argument of every call and returns null, since no
        // result is read.
        ISearchService backend = (ISearchService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISearchService.class}, (proxy, method, args) -> {
                    received.add(args[0]);
                    return null;
                });
        QuavazaSearchServiceImpl service = new QuavazaSearchServiceImpl();
        service.setSearchService(backend);
        // One request object per ISearchService overload, including a LaTeX SearchIndexRequest
        // that must reach the backend as it was given.
        Object[] requests = {new GetFeaturesRequest(), new GenericRequest(), new AddFilterDefinitionRequest(),
                new ParameterRequest<String>("f"), new SearchRequest(), new QueryIndexesRequest(), request("$x$"),
                new MoreLikeThisIndexRequest(), new IndexTermsRequest()};
        for (Object request : requests) {
            for (Method m : ISearchService.class.getMethods()) {
                // Exact class equality picks the overload declared for that request type; a
                // subclass would not match.
                if (m.getParameterTypes()[0] == request.getClass()) {
                    m.invoke(service, request);
                }
            }
        }
        // Requires one recorded argument per request, in the same order and equal to what was
        // sent.
        assertEquals(Arrays.asList(requests), received);
    }
}
