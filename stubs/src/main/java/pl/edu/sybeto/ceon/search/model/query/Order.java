/* Stand-in for the outside search API: ascending order by a field. */
package pl.edu.sybeto.ceon.search.model.query;

public class Order {
    private final String field;

    public Order(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
