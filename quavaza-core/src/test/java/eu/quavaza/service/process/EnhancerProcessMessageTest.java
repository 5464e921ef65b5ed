/*
 * Checks two behaviours of EnhancerProcessMessage. An NLM set on the message replaces the record's
 * base NLM and flags the message as modified. After releaseFetchedParts, a stored file handle can
 * no longer be looked up.
 */
package eu.quavaza.service.process;

import static org.junit.Assert.*;

import eu.quavaza.QuavazaConstants;
import eu.quavaza.service.storage.ContentFileHandle;
import eu.quavaza.service.storage.ItemRecord;
import eu.quavaza.service.storage.MetadataPart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EnhancerProcessMessageTest {

    @Test
    public void setEnhancedNlmWinsOverRecord() {
        ItemRecord r = new ItemRecord("id1");
        List<MetadataPart> parts = new ArrayList<MetadataPart>();
        parts.add(new MetadataPart("id1", QuavazaConstants.METADATA_PART_NLM_BASE, "base"));
        r.setMetadata(parts);
        EnhancerProcessMessage m = new EnhancerProcessMessage(r);
        // Before setEnhancedNLM is called, the message reads the record's base NLM part.
        assertEquals("base", m.getMessageNLM());
        m.setEnhancedNLM("new");
        assertEquals("new", m.getMessageNLM());
        assertTrue(m.isNlmModified());
    }

    @Test
    public void invalidFetchedHandleIsDroppedAndReportedAsNull() {
        EnhancerProcessMessage m = new EnhancerProcessMessage(new ItemRecord("id1"));
        // A one-element array lets the anonymous handle change its validity, because captured
        // locals must be effectively final.
        final boolean[] valid = {true};
        ContentFileHandle handle = new ContentFileHandle() {
            public File getFile() { return null; }
            public boolean isValid() { return valid[0]; }
            public void release() { valid[0] = false; }
        };
        m.putFetchedPart("p", handle);
        assertSame(handle, m.getFetchedPart("p"));
        m.releaseFetchedParts();
        assertNull(m.getFetchedPart("p"));
        // dropped: even a handle that turns valid again is gone
        valid[0] = true;
        assertNull(m.getFetchedPart("p"));
    }
}
