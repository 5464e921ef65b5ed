/*
 * Describes one binary part of a record: its kind, its size in bytes, its MIME type and a
 * suggested file name. It also holds the record id, part id and timestamp kept by
 * AbstractRecordPart. Every field except the two ids and the timestamp can be changed after
 * construction.
 */
package eu.quavaza.service.storage;

import java.util.Date;

public class ContentPart extends AbstractRecordPart {
    public enum ContentPartType {CONTENT, PLAINTEXT_INDEX, MATHML_INDEX, OTHER}

    ContentPartType type;
    long size;
    String mime;
    String targetFileName;

    public ContentPart(String eID, String partId, final ContentPartType type, final long size, final String mime, final String targetFileName, final Date timestamp) {
        super(eID, partId, timestamp);
        this.type = type;
        this.size = size;
        this.mime = mime;
        this.targetFileName = targetFileName;
    }

    /**
     * Leaves the timestamp null, so getTimestamp returns null for parts built this way.
     */
    public ContentPart(String eID, String partId, final ContentPartType type, final long size, final String mime, final String targetFileName) {
        this(eID, partId, type, size, mime, targetFileName, null);
    }

    /**
     * Recommended mime type of the content
     *
     * @return
     */
    public String getMime() {
        return mime;
    }


    public void setMime(final String mime) {
        this.mime = mime;
    }

    /**
     * Size of content in bytes
     *
     * @return
     */
    public long getSize() {
        return size;
    }

    /**
     * The size is stored as given; nothing here checks it against the actual content length.
     */
    public void setSize(final long size) {
        this.size = size;
    }

    /**
     * Recommended target filename
     *
     * @return
     */
    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName(final String targetFileName) {
        this.targetFileName = targetFileName;
    }

    /**
     * Returns type of the content
     *
     * @return
     */
    public ContentPartType getType() {
        return type;
    }

    public void setType(final ContentPartType type) {
        this.type = type;
    }
}
