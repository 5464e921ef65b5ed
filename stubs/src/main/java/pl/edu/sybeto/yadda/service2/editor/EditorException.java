/* Stand-in for the outside yadda API: a failure of the catalog editor. */
package pl.edu.sybeto.yadda.service2.editor;

import pl.edu.sybeto.yadda.service2.catalog.CatalogException;

public class EditorException extends CatalogException {
    public EditorException(String message) {
        super(message);
    }
}
