/* Stand-in for the outside yadda API: an archive object with its parts as streams. */
package pl.edu.sybeto.yadda.service3;

import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.edu.sybeto.yadda.service2.ArchiveContentPartFacade;
import pl.edu.sybeto.yadda.service2.YaddaObjectID;

public class ArchiveObjectFacade {
    private YaddaObjectID id;
    private YaddaObjectID parentId;
    private String type;
    private final Map<String, ArchiveContentPartFacade> parts = new LinkedHashMap<String, ArchiveContentPartFacade>();

    public YaddaObjectID getId() {
        return id;
    }

    public void setId(YaddaObjectID id) {
        this.id = id;
    }

    public YaddaObjectID getParentId() {
        return parentId;
    }

    public void setParentId(YaddaObjectID parentId) {
        this.parentId = parentId;
    }

    /** The stand-in keeps objects by id alone, so the relation name is not kept. */
    public void setParentRelationName(String parentRelationName) {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The size is not known until the storage reads the stream. */
    public void addPart(String partType, String mimeType, InputStream data) {
        addPart(new ArchiveContentPartFacade(partType, mimeType, -1, data));
    }

    public void addPart(ArchiveContentPartFacade part) {
        parts.put(part.getType(), part);
    }

    /** Null when the object holds no such part. */
    public ArchiveContentPartFacade getPart(String partType) {
        return parts.get(partType);
    }

    public Collection<ArchiveContentPartFacade> getParts() {
        return parts.values();
    }
}
