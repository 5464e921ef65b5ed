/* Stand-in for the outside yadda API: an iterator that knows how many elements it walks. */
package pl.edu.sybeto.yadda.service2.catalog;

import java.util.Iterator;

public interface CountingIterator<T> extends Iterator<T> {
    int count();
}
