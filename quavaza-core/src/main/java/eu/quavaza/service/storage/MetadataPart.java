package eu.quavaza.service.storage;

import java.util.Date;

/**
 * A null content means the part was not fetched; isFetched relies on this.
 */
public class MetadataPart extends AbstractRecordPart {
    protected String content;

    public MetadataPart(String eID, String partId, final String content, final Date timestamp) {
        super(eID, partId, timestamp);
        this.content = content;
    }

    /**
     * Same as the full constructor with a null timestamp.
     */
    public MetadataPart(String eID, String partId, final String content) {
        this(eID, partId, content, null);
    }

    /**
     * Returns content of the metadata part or null if content has not been fetched
     *
     * @return
     */
    public String getContent() {
        return content;
    }

    /**
     * Flag that identifies if content part has been fetched
     *
     * @return
     */
    public boolean isFetched() {
        return content != null;
    }

}
