/* Stand-in for the outside search API: the fields a search gives back. */
package pl.edu.sybeto.ceon.search.model.searching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResultsFormat {
    private final List<FieldRequest> fields;

    public ResultsFormat(FieldRequest... fields) {
        this.fields = new ArrayList<FieldRequest>(Arrays.asList(fields));
    }

    public List<FieldRequest> getFields() {
        return fields;
    }
}
