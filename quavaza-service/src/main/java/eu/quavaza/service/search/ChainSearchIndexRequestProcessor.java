/*
 * Runs a search index request through the configured processors in list order, each one receiving
 * the previous one's output. The request is first deep-copied by an XStream XML round trip, so the
 * processors work on a copy rather than the caller's object. setProcessors must be called before
 * processRequest.
 */
package eu.quavaza.service.search;

import com.thoughtworks.xstream.XStream;

import java.util.List;

import pl.edu.sybeto.yadda.service2.search.SearchIndexRequest;

public class ChainSearchIndexRequestProcessor implements SearchIndexRequestProcessor {

    List<SearchIndexRequestProcessor> processors;

    @Override
    public SearchIndexRequest processRequest(SearchIndexRequest request) {
        // Serializing to XML and reading it back builds a new object graph; with an empty
        // processor list the copy itself is returned.
        SearchIndexRequest processedRequest = (SearchIndexRequest) new XStream().fromXML(new XStream().toXML(request));

        for (SearchIndexRequestProcessor processor: processors) {
            processedRequest = processor.processRequest(processedRequest);
        }

        return processedRequest;
    }

    public void setProcessors(List<SearchIndexRequestProcessor> processors) {
        this.processors = processors;
    }
}
