package eu.quavaza.service.deduplication;

import java.util.SortedSet;

/**
 * Provides items similar to a given one.
 *
 * @param <T> the item asked about
 * @param <R> the similar items found
 */
public interface SimilarItemProvider<T, R> {

	/**
	 * @return the item stored under the id, or null
	 */
	R findById(String id);

	/**
	 * @return the candidates similar to the item
	 */
	SortedSet<R> find(T item);
}
