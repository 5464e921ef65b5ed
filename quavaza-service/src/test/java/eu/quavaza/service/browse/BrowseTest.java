/*
 * Indexes three journals, 150 volumes and one book under journal j1 through the batch editor once
 * per class. It then checks how the browse service reads documents back, finds and counts children
 * and level members, filters by attribute and first letter, and reports batch session errors. One
 * bean, "browseService", serves both as the reader and as the editor.
 */
package eu.quavaza.service.browse;

import static org.junit.Assert.*;

import eu.quavaza.service.ContextSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.edu.sybeto.synat.api.services.common.Sortable;
import pl.edu.sybeto.synat.api.services.index.relations.model.HierarchyLocation;
import pl.edu.sybeto.synat.api.services.index.relations.model.PublicationDocument;
import pl.edu.sybeto.synat.api.services.index.relations.result.RelationIndexSearchResult;
import pl.edu.sybeto.synat.api.services.index.relations.result.RelationIndexSearchResultItem;
import pl.edu.sybeto.synat.common.exception.GeneralServiceException;

public class BrowseTest extends ContextSupport {

    static BrowseService browse;
    static BrowseEditorService editor;

    /**
     * Each document gets only a "name" attribute, with the given sort key, plus the given
     * locations.
     */
    static PublicationDocument doc(String id, String name, String sortKey, HierarchyLocation... locations) {
        PublicationDocument d = new PublicationDocument(id);
        d.addAttribute("name", new Sortable<String>(name, sortKey));
        for (HierarchyLocation l : locations) {
            d.addHierarchyLocation(l);
        }
        return d;
    }

    @BeforeClass
    public static void index() {
        browse = bean("browseService", BrowseService.class);
        // This is the same bean id as the line above, viewed through the editor interface.
        editor = bean("browseService", BrowseEditorService.class);
        List<PublicationDocument> docs = new ArrayList<PublicationDocument>();
        PublicationDocument journal = doc("j1", "Acta Math", "acta math", new HierarchyLocation("Journal", "journal"));
        // The sort key "x" given here is expected back as "", and "custom" is expected not to be
        // stored at all.
        journal.addAttribute("issn", new Sortable<String>("1234-5678", "x"));
        journal.addAttribute("custom", new Sortable<String>("c", "ignored"));
        docs.add(journal);
        docs.add(doc("j2", "Zentralblatt", "zentralblatt", new HierarchyLocation("Journal", "journal")));
        docs.add(doc("j3", "1-Dim", "1-dim", new HierarchyLocation("Journal", "journal")));
        for (int i = 0; i < 150; i++) {
            // The ids are zero-padded and the sort keys reversed. For example, v000 gets key "149"
            // and v149 gets "000", so ordering by name starts at v149.
            docs.add(doc(String.format("v%03d", i), "Vol " + i, String.format("%03d", 149 - i),
                    new HierarchyLocation("Journal", "volume", "j1")));
        }
        // The book sits under j1 in a different hierarchy. Together with the volumes, it makes
        // j1's 151 children.
        docs.add(doc("b1", "Book", "book", new HierarchyLocation("MBookArticle", "book", "j1")));
        editor.beginBatch();
        editor.addDocuments(docs);
        editor.commitBatch();
    }

    static List<String> ids(List<RelationIndexSearchResultItem> items) {
        List<String> ids = new ArrayList<String>();
        for (RelationIndexSearchResultItem item : items) {
            ids.add(item.getDocument().getId());
        }
        return ids;
    }

    @Test
    public void batchErrorsAndRollback() {
        // Before any batch is open, commit, rollback and add each fail with the same message.
        assertEquals("Index session does not exist", message(editor::commitBatch));
        assertEquals("Index session does not exist", message(editor::rollbackBatch));
        assertEquals("Index session does not exist", message(() -> editor.addDocuments(new ArrayList<PublicationDocument>())));
        editor.beginBatch();
        assertEquals("Index session is already opened", message(editor::beginBatch));
        editor.addDocuments(Arrays.asList(doc("gone", "Gone", "", new HierarchyLocation("Journal", "journal"))));
        // A document added inside a batch that is then rolled back cannot be read afterwards.
        editor.rollbackBatch();
        assertNull(browse.getDocumentById("gone"));
        assertNull(browse.getDocumentById("unknown"));
    }

    @Test
    public void documentReadBackWithSortKeysAndLocations() {
        PublicationDocument j1 = browse.getDocumentById("j1");
        assertEquals("Acta Math", j1.getAttributes().get("name").getValue());
        assertEquals("acta math", j1.getAttributes().get("name").getSortKey());
        assertEquals("1234-5678", j1.getAttributes().get("issn").getValue());
        assertEquals("", j1.getAttributes().get("issn").getSortKey());
        assertNull(j1.getAttributes().get("custom"));
        HierarchyLocation root = j1.getHierarchyLocations().get(0);
        assertEquals("Journal", root.getHierarchyId());
        assertEquals("journal", root.getLevelId());
        assertNull(root.getAncestorId());
        HierarchyLocation child = browse.getDocumentById("v007").getHierarchyLocations().get(0);
        assertEquals("volume", child.getLevelId());
        assertEquals("j1", child.getAncestorId());
    }

    @Test
    public void findAndCountChildrenPastOnePage() {
        // There are 151 children, enough to need more than one page of index results.
        assertEquals(151, browse.findAllChildren("j1").size());
        assertEquals(Arrays.asList("b1"), ids(browse.findAllChildren("j1", Hierarchy.MBOOK_ARTICLE)));
        List<String> ordered = ids(browse.findAllChildren("j1", HierarchyLevel.JOURNAL_VOLUME, Attribute.NAME));
        assertEquals(150, ordered.size());
        assertEquals("v149", ordered.get(0));
        assertEquals("v000", ordered.get(149));
        assertEquals(150, browse.countAllChildren("j1", HierarchyLevel.JOURNAL_VOLUME));
        // A null level counts children on any level, and j2 has none.
        assertEquals(0, browse.countAllChildren("j2", null));
    }

    @Test
    public void onLevelWithAttributeAndFirstLetter() {
        // The journals follow their sort keys, "1-dim", "acta math" and "zentralblatt", not their
        // names.
        assertEquals(Arrays.asList("j3", "j1", "j2"), ids(browse.findAllOnLevel(HierarchyLevel.JOURNAL_JOURNAL)));
        assertEquals(3, browse.countAllOnLevel(HierarchyLevel.JOURNAL_JOURNAL));
        // Only the exact value "Vol 5" matches, so names such as "Vol 50" are not counted.
        RelationIndexSearchResult page = browse.findOnLevelWithAttribute(HierarchyLevel.JOURNAL_VOLUME, Attribute.NAME, "Vol 5", 0, 10);
        assertEquals(1, page.getCount());
        assertEquals("v005", page.getItems().get(0).getDocument().getId());
        assertEquals(1, browse.countAllOnLevelWithAttribute(HierarchyLevel.JOURNAL_JOURNAL, Attribute.ISSN, "1234-5678"));

        // No journal is named "Zeta". Only its first letter matters, which picks j2 by its
        // "zentralblatt" key.
        RelationIndexSearchResult z = browse.findByFirstLetter("Zeta", HierarchyLevel.JOURNAL_JOURNAL, null, 0, 10);
        assertEquals(Arrays.asList("j2"), ids(z.getItems()));
        assertEquals(Arrays.asList("j3"), ids(browse.findByFirstLetter("^", HierarchyLevel.JOURNAL_JOURNAL, null, 0, 10).getItems()));
        // The volume names all start with "Vol", yet "^" returns all 150 of them. Their sort keys,
        // like j3's, start with a digit. Starting at 140 with a size of 20 leaves only the last 10
        // items, while the count stays at 150.
        RelationIndexSearchResult vols = browse.findByFirstLetter("^", HierarchyLevel.JOURNAL_VOLUME, "j1", 140, 20);
        assertEquals(10, vols.getItems().size());
        assertEquals(150, vols.getCount());
    }
}
