package eu.quavaza.service.annotation;

import java.io.Serializable;

/**
 * Limit, offset and sort of a query. A limit or offset of 0 leaves it out; sortBy is a SPARQL
 * order condition such as "?date" or "DESC(?date)", or null.
 */
public class QueryDTO implements Serializable {

	private final int limit;
	private final int offset;
	private final String sortBy;

	/**
	 * One or more order conditions over variables, as sortBy is put into the query text.
	 */
	private static final String ORDER_CONDITIONS = "(?i)\\s*((ASC|DESC)\\s*\\(\\s*\\?\\w+\\s*\\)\\s*|\\?\\w+\\s*)+";

	public QueryDTO(int limit, int offset, String sortBy) {
		if (sortBy != null && !sortBy.matches(ORDER_CONDITIONS)) {
			throw new IllegalArgumentException("sortBy is not a list of order conditions: " + sortBy);
		}
		this.limit = limit;
		this.offset = offset;
		this.sortBy = sortBy;
	}

	public int getLimit() {
		return limit;
	}

	public int getOffset() {
		return offset;
	}

	public String getSortBy() {
		return sortBy;
	}
}
