/* Stand-in for the outside synat API: a page of relation index items and the total count. */
package pl.edu.sybeto.synat.api.services.index.relations.result;

import java.io.Serializable;
import java.util.List;

public class RelationIndexSearchResult implements Serializable {
    private final List<RelationIndexSearchResultItem> items;
    private final int count;

    public RelationIndexSearchResult(List<RelationIndexSearchResultItem> items, int count) {
        this.items = items;
        this.count = count;
    }

    public List<RelationIndexSearchResultItem> getItems() {
        return items;
    }

    /** All matching documents, not only this page. */
    public int getCount() {
        return count;
    }
}
