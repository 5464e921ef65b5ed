/* Stand-in for the outside yadda API: what the catalog knows of an object without its part data. */
package pl.edu.sybeto.yadda.service2;

import java.util.Date;

public class CatalogObjectMeta {
    protected YaddaObjectID id;
    protected Date timestamp;
    protected String[] tags = new String[0];
    private String[] partTypes = new String[0];

    public YaddaObjectID getId() {
        return id;
    }

    public void setId(YaddaObjectID id) {
        this.id = id;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags == null ? new String[0] : tags;
    }

    /** Ids of the parts the object holds. */
    public String[] getPartTypes() {
        return partTypes;
    }

    public void setPartTypes(String[] partTypes) {
        this.partTypes = partTypes;
    }
}
