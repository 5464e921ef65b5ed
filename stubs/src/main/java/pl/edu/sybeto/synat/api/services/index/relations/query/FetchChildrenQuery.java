/* Stand-in for the outside synat API: the children of a document in a hierarchy. */
package pl.edu.sybeto.synat.api.services.index.relations.query;

public class FetchChildrenQuery extends RelationIndexQuery {
    private final String parentId;
    private final String hierarchyId;

    public FetchChildrenQuery(String parentId, String hierarchyId) {
        this.parentId = parentId;
        this.hierarchyId = hierarchyId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getHierarchyId() {
        return hierarchyId;
    }
}
