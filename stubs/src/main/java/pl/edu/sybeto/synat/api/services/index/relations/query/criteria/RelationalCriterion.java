/* Stand-in for the outside synat API: documents on a level of a hierarchy. */
package pl.edu.sybeto.synat.api.services.index.relations.query.criteria;

import java.io.Serializable;

public class RelationalCriterion implements Serializable {
    private final String hierarchyId;
    private final String levelId;

    public RelationalCriterion(String hierarchyId, String levelId) {
        this.hierarchyId = hierarchyId;
        this.levelId = levelId;
    }

    public String getHierarchyId() {
        return hierarchyId;
    }

    public String getLevelId() {
        return levelId;
    }
}
