package eu.quavaza.service.storage;

import java.util.Date;

/**
 * Common identity of a part: the owning record's eID and its partId, plus an optional timestamp.
 */
public abstract class AbstractRecordPart {

    protected Date timestamp;
    protected String eID;
    protected String partId;

    /**
     * Leaves the timestamp null, so getTimestamp returns null for parts built this way.
     */
    public AbstractRecordPart(String eID, String partId) {
        this.eID = eID;
        this.partId = partId;
    }

    protected AbstractRecordPart(String eID, String partId, Date timestamp) {
        this.eID = eID;
        this.partId = partId;
        this.timestamp = timestamp;
    }

    /**
     * Last part's modification timestamp
     *
     * @return
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Record's eID to wich the part belongs
     *
     * @return
     */
    public String geteID() {
        return eID;
    }

    /**
     * partId of the part
     *
     * @return
     */
    public String getPartId() {
        return partId;
    }

}
