/* Stand-in for the outside search API: a document to index, with multi-valued fields. */
package pl.edu.sybeto.ceon.search.model.indexing;

import java.util.List;
import java.util.Map;

public interface IndexDocument {
    String getId();

    Map<String, List<String>> getFields();
}
