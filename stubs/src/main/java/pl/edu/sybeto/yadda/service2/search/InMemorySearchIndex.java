/*
 * Stand-in for the outside search and index services: named in-memory indexes of documents with
 * multi-valued fields. Beans searchFacade and indexFacade.
 */
package pl.edu.sybeto.yadda.service2.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.edu.sybeto.ceon.search.model.indexing.IndexDocument;
import pl.edu.sybeto.ceon.search.model.query.Order;
import pl.edu.sybeto.ceon.search.model.query.SearchCriterion;
import pl.edu.sybeto.ceon.search.model.query.SearchOperator;
import pl.edu.sybeto.ceon.search.model.query.SearchQuery;
import pl.edu.sybeto.ceon.search.model.query.criteria.BooleanCriterion;
import pl.edu.sybeto.ceon.search.model.query.criteria.FieldCriterion;
import pl.edu.sybeto.ceon.search.model.query.criteria.FieldRangeCriterion;
import pl.edu.sybeto.ceon.search.model.query.criteria.IdCriterion;
import pl.edu.sybeto.ceon.search.model.searching.FieldRequest;
import pl.edu.sybeto.ceon.search.model.searching.ResultField;
import pl.edu.sybeto.ceon.search.model.searching.ResultsFormat;
import pl.edu.sybeto.ceon.search.model.searching.SearchResult;
import pl.edu.sybeto.ceon.search.model.searching.SearchResults;
import pl.edu.sybeto.yadda.service2.index.IIndexFacade;
import pl.edu.sybeto.yadda.service2.index.IIndexSessionFacade;

public class InMemorySearchIndex implements ISearchFacade, IIndexFacade {

    /** The field name that a field criterion uses for the document id. */
    public static final String ID_FIELD = "__ID__";

    private final Map<String, Map<String, IndexDocument>> indexes = new HashMap<String, Map<String, IndexDocument>>();

    private synchronized Map<String, IndexDocument> index(String name) {
        Map<String, IndexDocument> index = indexes.get(name);
        if (index == null) {
            index = new LinkedHashMap<String, IndexDocument>();
            indexes.put(name, index);
        }
        return index;
    }

    @Override
    public SearchResults search(String indexName, SearchQuery query, ResultsFormat format) {
        final List<IndexDocument> hits = new ArrayList<IndexDocument>();
        synchronized (this) {
            for (IndexDocument doc : index(indexName).values()) {
                if (matchesAll(doc, query.getCriteria())) {
                    hits.add(doc);
                }
            }
        }
        // the first order decides, the later ones break its ties
        Comparator<IndexDocument> byOrders = (a, b) -> 0;
        for (final Order order : query.getOrders()) {
            byOrders = byOrders.thenComparing((IndexDocument d) -> first(d, order.getField()),
                    Comparator.nullsLast(Comparator.<String>naturalOrder()));
        }
        Collections.sort(hits, byOrders);
        List<SearchResult> page = new ArrayList<SearchResult>();
        long end = Math.min(hits.size(), (long) query.getFirst() + query.getSize());
        for (int i = query.getFirst(); i < end; i++) {
            IndexDocument doc = hits.get(i);
            List<ResultField> fields = new ArrayList<ResultField>();
            for (FieldRequest request : format.getFields()) {
                List<String> values = doc.getFields().get(request.getName());
                if (values != null) {
                    fields.add(new ResultField(request.getName(), values.toArray(new String[0])));
                }
            }
            page.add(new SearchResult(doc.getId(), fields));
        }
        return new SearchResults(hits.size(), page);
    }

    private static String first(IndexDocument doc, String field) {
        List<String> values = doc.getFields().get(field);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static boolean matchesAll(IndexDocument doc, List<SearchCriterion> criteria) {
        for (SearchCriterion criterion : criteria) {
            if (!matches(doc, criterion)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(IndexDocument doc, SearchCriterion criterion) {
        switch (criterion.getType()) {
        case ID:
            return doc.getId().equals(((IdCriterion) criterion).getId());
        case FIELD:
            FieldCriterion field = (FieldCriterion) criterion;
            if (ID_FIELD.equals(field.getField())) {
                return doc.getId().equals(field.getValue());
            }
            List<String> values = doc.getFields().get(field.getField());
            return values != null && ("*".equals(field.getValue()) ? !values.isEmpty() : values.contains(field.getValue()));
        case RANGE:
            FieldRangeCriterion range = (FieldRangeCriterion) criterion;
            for (String value : doc.getFields().getOrDefault(range.getField(), Collections.<String>emptyList())) {
                if (compare(range.getFrom(), value) <= 0 && compare(value, range.getTo()) <= 0) {
                    return true;
                }
            }
            return false;
        default:
            BooleanCriterion bool = (BooleanCriterion) criterion;
            if (bool.getOperator() == SearchOperator.AND) {
                return matchesAll(doc, bool.getCriteria());
            }
            boolean any = false;
            for (SearchCriterion inner : bool.getCriteria()) {
                any |= matches(doc, inner);
            }
            return bool.getOperator() == SearchOperator.OR ? any : !any;
        }
    }

    /** Numeric where both are numbers, else as text. */
    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    @Override
    public IIndexSessionFacade connect(final String indexName) {
        return new IIndexSessionFacade() {
            private final List<IndexDocument> pending = new ArrayList<IndexDocument>();

            public void add(Collection<IndexDocument> documents) {
                pending.addAll(documents);
            }

            public void commit() {
                synchronized (InMemorySearchIndex.this) {
                    for (IndexDocument doc : pending) {
                        index(indexName).put(doc.getId(), doc);
                    }
                }
                pending.clear();
            }

            public void rollback() {
                pending.clear();
            }
        };
    }
}
