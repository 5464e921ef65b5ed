/* Stand-in for the outside synat API: a value with the key it sorts by. */
package pl.edu.sybeto.synat.api.services.common;

import java.io.Serializable;

public class Sortable<T> implements Serializable {
    private final T value;
    private final String sortKey;

    public Sortable(T value, String sortKey) {
        this.value = value;
        this.sortKey = sortKey;
    }

    public T getValue() {
        return value;
    }

    public String getSortKey() {
        return sortKey;
    }
}
