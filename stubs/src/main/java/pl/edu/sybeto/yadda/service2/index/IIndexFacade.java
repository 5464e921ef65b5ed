/* Stand-in for the outside yadda API: the write side of the search index. */
package pl.edu.sybeto.yadda.service2.index;

import pl.edu.sybeto.yadda.service2.exception.ServiceException;

public interface IIndexFacade {
    IIndexSessionFacade connect(String indexName) throws ServiceException;
}
