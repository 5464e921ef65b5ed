/*
 * Fills the "index.deduplication" index with entries carrying a year, a title and an
 * XStream-serialized DuplicateDocument. It then checks the similar item provider's lookup by id
 * and its search for a dated document and for an undated one.
 */
package eu.quavaza.service.deduplication;

import static org.junit.Assert.*;

import com.thoughtworks.xstream.XStream;

import eu.quavaza.service.ContextSupport;
import eu.quavaza.service.deduplication.model.DuplicateDocument;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.edu.sybeto.ceon.search.model.indexing.IndexDocument;
import pl.edu.sybeto.ceon.search.model.indexing.impl.IndexDocumentImpl;
import pl.edu.sybeto.yadda.service2.index.IIndexFacade;
import pl.edu.sybeto.yadda.service2.index.IIndexSessionFacade;

public class DeduplicationTest extends ContextSupport {

    static SimilarItemProvider<DuplicateDocument, DuplicateDocument> provider;
    static final String PREFIX = "urn:quavaza:doc:";

    /** An index entry; "12b" is a second entry for the document numbered 12. */
    static IndexDocument entry(String number, Integer year, String title) {
        IndexDocumentImpl doc = new IndexDocumentImpl();
        doc.setId(PREFIX + number);
        // Dropping the "b" makes entry "12b" serialize the same document id as entry 12, although
        // its index id differs.
        String id = PREFIX + number.replace("b", "");
        if (year != null) {
            doc.addField("year", year.toString());
        }
        if (title != null) {
            doc.addField("title", title);
        }
        // The serialized date is March 1 of the year. With no year, the date is null.
        doc.addField("serializedPublication", new XStream().toXML(new DuplicateDocument(id,
                year == null ? null : new GregorianCalendar(year, Calendar.MARCH, 1).getTime())));
        return doc;
    }

    @BeforeClass
    public static void fill() throws Exception {
        provider = bean("similarItemProvider", SimilarItemProvider.class);
        IIndexSessionFacade session = bean("indexFacade", IIndexFacade.class).connect("index.deduplication");
        List<IndexDocument> docs = new ArrayList<IndexDocument>();
        docs.add(entry("5", 2001, "A"));
        docs.add(entry("12", 2001, "B"));
        docs.add(entry("12b", 2001, "B again")); // same number as 12
        docs.add(entry("9", 2001, null));
        docs.add(entry("7", 1999, "C"));
        docs.add(entry("3", null, "D"));
        docs.add(entry("4", 3000, "E"));
        docs.add(entry("8", null, null));
        session.add(docs);
        // The added entries become searchable only after the commit.
        session.commit();
    }

    static List<String> ids(Iterable<DuplicateDocument> docs) {
        List<String> ids = new ArrayList<String>();
        for (DuplicateDocument d : docs) {
            ids.add(d.getQuavazaId());
        }
        return ids;
    }

    @Test
    public void findByIdReadsTheSerializedDocument() {
        DuplicateDocument d = provider.findById(PREFIX + "7");
        assertEquals(PREFIX + "7", d.getQuavazaId());
        assertNotNull(d.getPublicationDate());
        // An unknown id gives null rather than an exception.
        assertNull(provider.findById(PREFIX + "404"));
    }

    @Test
    public void findSameYearHighestNumberFirstAndTiesOnce() {
        DuplicateDocument item = new DuplicateDocument(PREFIX + "1", new GregorianCalendar(2001, Calendar.JUNE, 1).getTime());
        // Dates in the same year as June 2001 match, so entry 7 from 1999 is left out. Entries 12
        // and 12b count once. The order is numeric, so 12 comes before 9.
        assertEquals(List.of(PREFIX + "12", PREFIX + "9", PREFIX + "5"), ids(provider.find(item)));
    }

    @Test
    public void findWithoutDateTakesTitledDocumentsWithoutAPlausibleYear() {
        // With no date, the result holds the titled entries with no year (3) or a year of 3000
        // (4), but not the untitled entry 8.
        assertEquals(List.of(PREFIX + "4", PREFIX + "3"), ids(provider.find(new DuplicateDocument(PREFIX + "1", null))));
    }
}
