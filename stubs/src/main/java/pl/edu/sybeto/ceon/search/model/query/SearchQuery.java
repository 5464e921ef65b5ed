/* Stand-in for the outside search API: criteria (joined with AND), orders and the page asked for. */
package pl.edu.sybeto.ceon.search.model.query;

import java.util.ArrayList;
import java.util.List;

public class SearchQuery {
    private final List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();
    private final List<Order> orders = new ArrayList<Order>();
    private int first;
    private int size = 10;

    public void addCriterion(SearchCriterion criterion) {
        criteria.add(criterion);
    }

    public List<SearchCriterion> getCriteria() {
        return criteria;
    }

    public void addOrder(Order order) {
        orders.add(order);
    }

    public List<Order> getOrders() {
        return orders;
    }

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
