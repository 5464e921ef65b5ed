/* Stand-in for the outside synat API: a publication with sortable attributes and hierarchy locations. */
package pl.edu.sybeto.synat.api.services.index.relations.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.edu.sybeto.synat.api.services.common.Sortable;

public class PublicationDocument extends RelationIndexDocument {
    private final Map<String, Sortable<String>> attributes = new LinkedHashMap<String, Sortable<String>>();
    private final List<HierarchyLocation> hierarchyLocations = new ArrayList<HierarchyLocation>();

    public PublicationDocument(String id) {
        super(id);
    }

    public void addAttribute(String name, Sortable<String> value) {
        attributes.put(name, value);
    }

    public Map<String, Sortable<String>> getAttributes() {
        return attributes;
    }

    public void addHierarchyLocation(HierarchyLocation location) {
        hierarchyLocations.add(location);
    }

    public List<HierarchyLocation> getHierarchyLocations() {
        return hierarchyLocations;
    }
}
