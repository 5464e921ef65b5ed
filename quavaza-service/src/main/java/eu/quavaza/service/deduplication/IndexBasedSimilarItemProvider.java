/*
 * Looks up deduplication records kept in the "index.deduplication" search index and rebuilds
 * DuplicateDocument objects from them by XStream-deserializing the stored "serializedPublication"
 * field. findById fetches one record by its index id. find builds an AND query keyed on
 * publication year to gather candidate duplicates of an item, and returns them ordered by the
 * numeric part of their quavaza id. Both methods use the injected search facade and the XStream
 * instance, which setXstream must supply before any record can be decoded. Both turn a
 * ServiceException from the search into a RuntimeException.
 */
package eu.quavaza.service.deduplication;

import com.thoughtworks.xstream.XStream;

import eu.quavaza.common.IdentifierTypeShortener;
import eu.quavaza.service.deduplication.model.DuplicateDocument;

import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import pl.edu.sybeto.ceon.search.model.query.SearchCriterion;
import pl.edu.sybeto.ceon.search.model.query.SearchOperator;
import pl.edu.sybeto.ceon.search.model.query.SearchQuery;
import pl.edu.sybeto.ceon.search.model.query.criteria.BooleanCriterion;
import pl.edu.sybeto.ceon.search.model.query.criteria.FieldCriterion;
import pl.edu.sybeto.ceon.search.model.query.criteria.FieldRangeCriterion;
import pl.edu.sybeto.ceon.search.model.searching.FieldRequest;
import pl.edu.sybeto.ceon.search.model.searching.ResultField;
import pl.edu.sybeto.ceon.search.model.searching.ResultsFormat;
import pl.edu.sybeto.ceon.search.model.searching.SearchResult;
import pl.edu.sybeto.ceon.search.model.searching.SearchResults;
import pl.edu.sybeto.yadda.service2.exception.ServiceException;
import pl.edu.sybeto.yadda.service2.search.ISearchFacade;

/**
 * This implementation provides similar items from index with deduplication information.
 *
 */
public class IndexBasedSimilarItemProvider implements SimilarItemProvider<DuplicateDocument, DuplicateDocument> {
    /**
     * Decodes the stored XML and stays null until setXstream is called, so it must be wired before
     * a lookup that finds a record.
     */
    private XStream xstream;

    @Autowired
    private ISearchFacade solrSearchFacade;
    
    private static final Logger log = LoggerFactory.getLogger(IndexBasedSimilarItemProvider.class);

    private final String deduplicationIndexName = "index.deduplication";

    //Calendar for easier year extracting, one per thread
    private static final ThreadLocal<Calendar> cal = ThreadLocal.withInitial(GregorianCalendar::new);

    /**
     * Asks the index for at most one record whose __ID__ equals id, and deserializes the first
     * value of its "serializedPublication" field. It returns null when nothing matches or the
     * record lacks that field.
     */
    @Override
    public DuplicateDocument findById(String id) {
        SearchQuery query = new SearchQuery();
        query.setSize(1);

        BooleanCriterion criterion = new BooleanCriterion();
        criterion.setOperator(SearchOperator.AND);

        SearchCriterion idCriterion = new FieldCriterion("__ID__", id);
        criterion.addCriterion(idCriterion);

        query.addCriterion(criterion);
        
        ResultsFormat format = new ResultsFormat(new FieldRequest("timestampCreated"), new FieldRequest("serializedPublication"));

        try {
            SearchResults results = solrSearchFacade.search(deduplicationIndexName, query, format);
            List<SearchResult> resultList = results.getResults();
            for (SearchResult searchResult:resultList) {
                log.debug("found = {}", searchResult.getDocId());
                for (ResultField resultField : searchResult.getFields()) {
                    if ("serializedPublication".equals(resultField.getName())) {
                        // Returning from inside both loops means any further fields or results are
                        // never read.
                        return (DuplicateDocument) xstream.fromXML(resultField.getValues()[0]);
                    }
                }

            }
            return null;
        } catch (ServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With a publication date, candidates are all records from the same calendar year. Without
     * one, candidates are records that have some title but no year between 0 and the current year.
     * Setting the size to Integer.MAX_VALUE asks for every match in one call.
     */
    @Override
    public SortedSet<DuplicateDocument> find(DuplicateDocument item) {
        SearchQuery query = new SearchQuery();
        query.setSize(Integer.MAX_VALUE);

        BooleanCriterion criterion = new BooleanCriterion();
        criterion.setOperator(SearchOperator.AND);

        if (item.getPublicationDate() != null) {
            //Include only documents with the same year as the publication date of the passed item
            cal.get().setTime(item.getPublicationDate());
            // setTime mutates the calendar, which is why each thread needs its own instance. The
            // year is read in the JVM's default time zone.
            String pubYear = Integer.toString(cal.get().get(Calendar.YEAR));
            criterion.addCriterion(new FieldCriterion("year", pubYear));
        } else {
            //we don't have date, thats mean that we should include only docs not having possible range of dates
            criterion.addCriterion(new FieldCriterion("title", "*"));

            // The NOT group drops every record whose year falls from 0 up to the current year, and
            // that upper bound is recomputed on each call.
            BooleanCriterion year = new BooleanCriterion();
            year.setOperator(SearchOperator.NOT);
            year.addCriterion(new FieldRangeCriterion("year", "0",
                    Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));
            criterion.addCriterion(year);
        }

        query.addCriterion(criterion);
        
        ResultsFormat format = new ResultsFormat(new FieldRequest("timestampCreated"), new FieldRequest("serializedPublication"));

        log.debug("Searching similar items for = {}", item.getQuavazaId());
        
        // Sorts by the numeric part of the quavaza id, highest first. For example, numeric parts 9
        // and 5 come out as 9, then 5. A non-numeric remainder throws NumberFormatException. Two
        // documents with the same number compare as equal, so only the first one added is kept.
        SortedSet<DuplicateDocument> items = new TreeSet<DuplicateDocument>(new Comparator<DuplicateDocument>() {
            // Negating the result never overflows, because Integer.compareTo returns only -1, 0 or
            // 1.
            @Override
            public int compare(DuplicateDocument o1, DuplicateDocument o2) {
                Integer o1Id = Integer.valueOf(IdentifierTypeShortener.cutUrnBeginning(o1.getQuavazaId()));
                Integer o2Id = Integer.valueOf(IdentifierTypeShortener.cutUrnBeginning(o2.getQuavazaId()));
                return -o1Id.compareTo(o2Id);
            }
        });
        
        try {
            SearchResults results = solrSearchFacade.search(deduplicationIndexName, query, format);
            List<SearchResult> resultList = results.getResults();
            for(SearchResult searchResult:resultList) {
                log.debug("found = {}",searchResult.getDocId());
                for(ResultField resultField:searchResult.getFields()) {
                    if ("serializedPublication".equals(resultField.getName())) {
                        // The set's comparator runs on each add, so an id that cannot be parsed
                        // throws here. It escapes find unwrapped, since it is not a
                        // ServiceException.
                        items.add((DuplicateDocument) xstream.fromXML(resultField.getValues()[0]));
                    }
                }
               
            }
            return items;
        } catch (ServiceException e) {
            // Wrapping the checked exception keeps the interface method free of a throws clause,
            // so callers see an unchecked failure instead.
            throw new RuntimeException(e);
        }
    }

    public void setXstream(XStream xstream) {
        this.xstream = xstream;
    }

}
