/* Stand-in for the outside yadda API: an object id, with only the members this project calls. */
package pl.edu.sybeto.yadda.service2;

import java.io.Serializable;

public class YaddaObjectID implements Serializable {
    private final String id;

    public YaddaObjectID(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof YaddaObjectID && String.valueOf(id).equals(String.valueOf(((YaddaObjectID) o).id));
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
