/*
 * Holds one stored record in memory: its id, version, status, timestamp, source and collection
 * names, publication type, and lists of metadata and content parts. The part lists and the arrays
 * stay null until they are set, and readers such as getPart handle a null metadata list. Metadata
 * lookups go through getPart, which getPartContent, getBaseNLM and getCurrentNLM build on, so
 * resolving the NLM is a chain of part-id searches. clone gives a copy whose arrays and lists can
 * be changed without touching the original, though the part objects themselves are shared.
 */
package eu.quavaza.service.storage;

import eu.quavaza.QuavazaConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ItemRecord implements Cloneable {

    public enum RecordStatus {
        REMOVED,
        READY
    }

    /**
     * Both constructors overwrite this initializer, because each one always assigns status.
     */
    RecordStatus status = RecordStatus.READY;

    protected List<MetadataPart> metadata;
    protected List<ContentPart> content;
    protected Date timestamp;
    protected String id;
    protected String[] sources;
    protected String[] collections;
    private String publicationType;

    protected int version;

    public ItemRecord(final String id, int version, final RecordStatus status) {
        this.id = id;
        this.version = version;
        this.status = status;
    }

    public ItemRecord(final String id) {
        this(id, 0, RecordStatus.READY);
    }

    /**
     * Returns unique QuavaZa id
     *
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * Last record modification timestamp
     *
     * @return
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * List of parts that are available within this record
     *
     * @return
     */
    public List<ContentPart> getContentParts() {
        return content;
    }

    public Collection<MetadataPart> getMetadataParts() {
        // Returns the live list, or null if setMetadata was never called; changes made through it
        // affect this record.
        return metadata;
    }

    /**
     * Helper method to identify record status
     *
     * @return
     */
    public boolean isRemoved() {
        return status == RecordStatus.REMOVED;
    }

    public String[] getCollections() {
        return collections;
    }


    public String[] getSources() {
        return sources;
    }

    public RecordStatus getStatus() {
        return status;
    }

    public int getVersion() {
        return version;
    }


    /**
     * Returns metadata content record with partId or null if part is missing
     *
     * @param partId
     * @return
     */
    public MetadataPart getPart(String partId) {
        // A linear scan that returns the first part whose id equals partId, so when ids are
        // duplicated the earlier part wins. A null partId throws NullPointerException as soon as
        // the list has any entry.
        MetadataPart res = null;
        if (metadata != null) {
            for (MetadataPart part : metadata) {
                if (partId.equals(part.getPartId())) {
                    res = part;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Returns metadata content of given part
     *
     * @param partId
     * @return
     */
    public String getPartContent(String partId) {
        // A null result covers two cases: no part has that id, or the matching part's content was
        // never fetched.
        MetadataPart part = getPart(partId);
        if (part != null)
            return part.getContent();
        return null;
    }

    /**
     * Returns base NLM file
     *
     * @return
     */
    public String getBaseNLM() {
        return getPartContent(QuavazaConstants.METADATA_PART_NLM_BASE);
    }

    /**
     * Returns current enhanced NLM
     *
     * @return
     */
    public String getCurrentNLM() {
        // Prefers the enhanced NLM and falls back to the base one. For example, if only
        // "src/QuavaZa/nlm" was fetched, that base content is returned; null only when neither has
        // content.
        String nlm = getPartContent(QuavazaConstants.METADATA_PART_NLM_ENHANCED);
        if (nlm == null) {
            nlm = getBaseNLM();
        }
        return nlm;
    }


    public String getPublicationType() {
        return publicationType;
    }

    public void setPublicationType(final String publicationType) {
        this.publicationType = publicationType;
    }

    public void setStatus(final RecordStatus status) {
        this.status = status;
    }

    public void setMetadata(final List<MetadataPart> metadata) {
        this.metadata = metadata;
    }

    public void setContent(final List<ContentPart> content) {
        this.content = content;
    }

    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setSources(final String[] sources) {
        this.sources = sources;
    }

    public void setCollections(final String[] collections) {
        this.collections = collections;
    }

    @Override
    public ItemRecord clone() {
        // Id, version, status, timestamp and publication type are carried over as they are, so the
        // Date object is shared rather than duplicated.
        ItemRecord cloned = new ItemRecord(id, version, status);

        cloned.setTimestamp(timestamp);
        cloned.setPublicationType(publicationType);

        if (sources != null) {
            // Fresh arrays mean edits to the clone's sources or collections leave the original's
            // intact; a null array stays null in the clone.
            String clonedSource[] = new String[sources.length];
            System.arraycopy(sources, 0, clonedSource, 0, sources.length);
            cloned.setSources(clonedSource);
        }

        if (collections != null) {
            String clonedColl[] = new String[collections.length];
            System.arraycopy(collections, 0, clonedColl, 0, collections.length);
            cloned.setCollections(clonedColl);
        }
        if (metadata != null) {
            // A new list over the same MetadataPart objects, so adding or removing parts is
            // independent while the parts themselves are shared.
            cloned.setMetadata(new ArrayList<MetadataPart>(metadata));
        }

        if (content != null) {
            cloned.setContent(new ArrayList<ContentPart>(content));
        }

        return cloned;
    }
}
