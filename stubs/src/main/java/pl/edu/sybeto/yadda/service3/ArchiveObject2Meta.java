/* Stand-in for the outside yadda API: id and type of an archive object, as a batch saves it. */
package pl.edu.sybeto.yadda.service3;

import pl.edu.sybeto.yadda.service2.YaddaObjectID;

public class ArchiveObject2Meta {
    private final YaddaObjectID id;
    private String type;

    public ArchiveObject2Meta(YaddaObjectID id) {
        this.id = id;
    }

    public YaddaObjectID getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
