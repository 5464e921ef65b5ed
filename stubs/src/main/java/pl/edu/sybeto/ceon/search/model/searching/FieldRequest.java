/* Stand-in for the outside search API: a field asked for in the results. */
package pl.edu.sybeto.ceon.search.model.searching;

public class FieldRequest {
    private final String name;

    public FieldRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
