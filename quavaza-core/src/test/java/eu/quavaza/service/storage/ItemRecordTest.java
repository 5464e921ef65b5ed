/*
 * Checks three rules of ItemRecord. Part lookup returns the first part with a matching id.
 * getCurrentNLM prefers a fetched enhanced NLM and falls back to the base one. clone copies the
 * arrays and lists but keeps the same part objects.
 */
package eu.quavaza.service.storage;

import static org.junit.Assert.*;

import eu.quavaza.QuavazaConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ItemRecordTest {

    /**
     * The parts are wrapped in an ArrayList because Arrays.asList is fixed-size, and the clone
     * test later clears the record's list.
     */
    static ItemRecord record(MetadataPart... parts) {
        ItemRecord r = new ItemRecord("id1");
        r.setMetadata(new ArrayList<MetadataPart>(Arrays.asList(parts)));
        return r;
    }

    @Test
    public void getPartFirstMatchWinsAndNoPartsGivesNull() {
        MetadataPart first = new MetadataPart("id1", "p", "one");
        // "p" occurs twice, after a "q" part; getPart follows list order, so the first "p" ("one")
        // wins over "two".
        ItemRecord r = record(new MetadataPart("id1", "q", "zero"), first, new MetadataPart("id1", "p", "two"));
        assertSame(first, r.getPart("p"));
        assertNull(r.getPart("missing"));
        // A record whose metadata was never set gives null, not an exception.
        assertNull(new ItemRecord("id2").getPart("p"));
    }

    @Test
    public void currentNlmPrefersEnhancedAndFallsBackToBase() {
        MetadataPart base = new MetadataPart("id1", QuavazaConstants.METADATA_PART_NLM_BASE, "base");
        assertEquals("base", record(base).getCurrentNLM());
        MetadataPart enhanced = new MetadataPart("id1", QuavazaConstants.METADATA_PART_NLM_ENHANCED, "enh");
        assertEquals("enh", record(base, enhanced).getCurrentNLM());
        // an enhanced part that was not fetched falls back too
        MetadataPart notFetched = new MetadataPart("id1", QuavazaConstants.METADATA_PART_NLM_ENHANCED, null);
        // The enhanced part comes first but has null content, so the base part's "base" is
        // returned instead.
        assertEquals("base", record(notFetched, base).getCurrentNLM());
        // With an empty metadata list there is no NLM at all, and the result is null.
        assertNull(record().getCurrentNLM());
    }

    @Test
    public void cloneCopiesArraysAndListsButSharesParts() {
        MetadataPart part = new MetadataPart("id1", "p", "c");
        ItemRecord r = record(part);
        ContentPart cp = new ContentPart("id1", "content/x/", ContentPart.ContentPartType.CONTENT, 3, "text/plain", null);
        r.setContent(new ArrayList<ContentPart>(Arrays.asList(cp)));
        r.setSources(new String[]{"s1"});
        r.setCollections(new String[]{"c1"});
        r.setPublicationType("article");

        // The clone is taken after every field is set, and only the original is changed
        // afterwards.
        ItemRecord c = r.clone();
        r.getSources()[0] = "changed";
        r.getCollections()[0] = "changed";
        ((List<MetadataPart>) r.getMetadataParts()).clear();
        r.getContentParts().clear();

        assertEquals("s1", c.getSources()[0]);
        assertEquals("c1", c.getCollections()[0]);
        assertSame(part, c.getPart("p"));
        assertSame(cp, c.getContentParts().get(0));
        assertEquals("article", c.getPublicationType());
        // The clone holds the same ContentPart object as the original, so a size change made
        // through the original shows in the clone.
        cp.setSize(10);
        assertEquals(10, c.getContentParts().get(0).getSize());
    }
}
