/* Stand-in for the outside yadda API: a catalog object with its typed text parts. */
package pl.edu.sybeto.yadda.service2;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CatalogObject<T> extends CatalogObjectMeta {
    private final Map<String, CatalogObjectPart<T>> parts = new LinkedHashMap<String, CatalogObjectPart<T>>();

    public CatalogObject() {
    }

    public CatalogObject(YaddaObjectID id) {
        this.id = id;
    }

    /** A part of a type already held replaces it. */
    public void addPart(CatalogObjectPart<T> part) {
        parts.put(part.getType(), part);
    }

    public Collection<CatalogObjectPart<T>> getParts() {
        return parts.values();
    }

    public CatalogObjectPart<T> getPart(String type) {
        return parts.get(type);
    }

    public void removePart(String type) {
        parts.remove(type);
    }

    @Override
    public String[] getPartTypes() {
        return parts.keySet().toArray(new String[0]);
    }
}
