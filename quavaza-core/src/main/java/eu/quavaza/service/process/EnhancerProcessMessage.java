/*
 * Carries one record through enhancement by wrapping the source ItemRecord and collecting what the
 * steps fetch and produce. Fetched content file handles are cached by part id. New content parts,
 * each with its bytes, and new metadata parts build up in lists for a later writer. An enhanced
 * NLM, once set, replaces the record's own NLM for anyone who calls getMessageNLM.
 */
package eu.quavaza.service.process;

import eu.quavaza.service.storage.ContentFileHandle;
import eu.quavaza.service.storage.ContentPart;
import eu.quavaza.service.storage.ItemRecord;
import eu.quavaza.service.storage.MetadataPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnhancerProcessMessage {
    protected ItemRecord sourceRecord;
    protected Map<String, ContentFileHandle> fetchedContents;
    protected List<StoredContentPart> addedContentParts;
    protected List<MetadataPart> addedMetadataParts;
    protected String enhancedNLM;

    public EnhancerProcessMessage(ItemRecord sourceRecord) {
        this.fetchedContents = new HashMap<String, ContentFileHandle>();
        this.addedContentParts = new ArrayList<StoredContentPart>();
        this.addedMetadataParts = new ArrayList<MetadataPart>();
        this.sourceRecord = sourceRecord;
    }

    public String getId() {
        return sourceRecord.getId();
    }

    public List<StoredContentPart> getAddedContentParts() {
        return addedContentParts;
    }

    public void addContentPart(final ContentPart part, final byte[] content) {
        addedContentParts.add(new StoredContentPart(part, content));
    }


    public List<MetadataPart> getAddedMetadataParts() {
        return addedMetadataParts;
    }

    public void addMetadataPart(final MetadataPart part) {
        addedMetadataParts.add(part);
    }

    public void putFetchedPart(final String partId, final ContentFileHandle contentFile) {
        fetchedContents.put(partId, contentFile);
    }

    /**
     * Returns the cached handle, but a handle that is no longer valid is evicted and null is
     * returned, so callers see that part as missing.
     */
    public ContentFileHandle getFetchedPart(final String partId) {
        ContentFileHandle res = fetchedContents.get(partId);
        if (res != null && !res.isValid()) {
            fetchedContents.remove(partId);
            res = null;
        }
        return res;
    }

    /**
     * Calls release on every cached handle; the map entries are left in place.
     */
    public void releaseFetchedParts() {
        for (final ContentFileHandle contentFileHandle : fetchedContents.values()) {
            contentFileHandle.release();
        }
    }

    public ItemRecord getSourceRecord() {
        return sourceRecord;
    }

    public void setEnhancedNLM(String enhancedNLM) {
        this.enhancedNLM = enhancedNLM;
    }


    /**
     * A value that has been set wins. Otherwise this defers to the record, which tries
     * "enhanced/nlm" and then the base NLM, so the result is null only when all of these are
     * absent.
     */
    public String getMessageNLM() {
        if(enhancedNLM != null) {
            return enhancedNLM;
        }
        return sourceRecord.getCurrentNLM();
    }

    public boolean isNlmModified() {
        return enhancedNLM != null;
    }
}
