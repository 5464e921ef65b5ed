/* Stand-in for the outside yadda API: a failure of the catalog. */
package pl.edu.sybeto.yadda.service2.catalog;

import pl.edu.sybeto.yadda.service2.exception.ServiceException;

public class CatalogException extends ServiceException {
    public CatalogException(String message) {
        super(message);
    }
}
