/* Stand-in for the outside synat API: where a document stands in a hierarchy (level, and the ancestor unless at the root). */
package pl.edu.sybeto.synat.api.services.index.relations.model;

import java.io.Serializable;

public class HierarchyLocation implements Serializable {
    private final String hierarchyId;
    private final String levelId;
    private final String ancestorId;

    public HierarchyLocation(String hierarchyId, String levelId) {
        this(hierarchyId, levelId, null);
    }

    public HierarchyLocation(String hierarchyId, String levelId, String ancestorId) {
        this.hierarchyId = hierarchyId;
        this.levelId = levelId;
        this.ancestorId = ancestorId;
    }

    public String getHierarchyId() {
        return hierarchyId;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getAncestorId() {
        return ancestorId;
    }
}
