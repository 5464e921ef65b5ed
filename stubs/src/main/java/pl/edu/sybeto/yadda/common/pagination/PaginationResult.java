/* Stand-in for the outside yadda API: a page of items and the total count. */
package pl.edu.sybeto.yadda.common.pagination;

import java.io.Serializable;
import java.util.List;

public class PaginationResult<T> implements Serializable {
    private final int total;
    private final List<T> items;

    public PaginationResult(int total, List<T> items) {
        this.total = total;
        this.items = items;
    }

    public int getTotal() {
        return total;
    }

    public List<T> getItems() {
        return items;
    }
}
