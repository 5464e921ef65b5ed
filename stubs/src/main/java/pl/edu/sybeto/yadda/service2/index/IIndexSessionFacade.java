/* Stand-in for the outside yadda API: an index session; its documents show after commit. */
package pl.edu.sybeto.yadda.service2.index;

import java.util.Collection;

import pl.edu.sybeto.ceon.search.model.indexing.IndexDocument;
import pl.edu.sybeto.yadda.service2.exception.ServiceException;

public interface IIndexSessionFacade {
    void add(Collection<IndexDocument> documents) throws ServiceException;

    void commit() throws ServiceException;

    void rollback() throws ServiceException;
}
