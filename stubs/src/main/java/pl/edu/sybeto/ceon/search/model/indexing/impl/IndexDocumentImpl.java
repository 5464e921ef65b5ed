/* Stand-in for the outside search API: a document to index. */
package pl.edu.sybeto.ceon.search.model.indexing.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.edu.sybeto.ceon.search.model.indexing.IndexDocument;

public class IndexDocumentImpl implements IndexDocument {
    private String id;
    private final Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Adds one more value to the field. */
    public void addField(String name, String value) {
        List<String> values = fields.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            fields.put(name, values);
        }
        values.add(value);
    }

    @Override
    public Map<String, List<String>> getFields() {
        return fields;
    }
}
