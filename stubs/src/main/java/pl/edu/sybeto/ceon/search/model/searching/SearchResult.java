/* Stand-in for the outside search API: one hit. */
package pl.edu.sybeto.ceon.search.model.searching;

import java.util.List;

public class SearchResult {
    private final String docId;
    private final List<ResultField> fields;

    public SearchResult(String docId, List<ResultField> fields) {
        this.docId = docId;
        this.fields = fields;
    }

    public String getDocId() {
        return docId;
    }

    public List<ResultField> getFields() {
        return fields;
    }
}
