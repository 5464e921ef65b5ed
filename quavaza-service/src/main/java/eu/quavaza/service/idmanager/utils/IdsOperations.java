/*
 * Static helpers return the set difference and union of two collections as a new HashSet, leaving
 * both inputs unmodified.
 */
package eu.quavaza.service.idmanager.utils;

import java.util.Collection;
import java.util.HashSet;

public class IdsOperations {	
	public static <T> Collection<T> substract(Collection<T> aCollection, Collection<T> toSubstract) {
		// Copying into a HashSet drops duplicates and ordering; for example, [a, a, b] minus [b]
		// gives {a}.
		HashSet<T> result = new HashSet<T>(aCollection);
		result.removeAll(toSubstract);
		return result;
	}
	
	public static<T> Collection<T> add(Collection<T> aCollection, Collection<T> toAdd) {
		HashSet<T> result = new HashSet<T>(aCollection);
		result.addAll(toAdd);
		return result;
	}

}
