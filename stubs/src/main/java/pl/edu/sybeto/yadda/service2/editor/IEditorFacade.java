/* Stand-in for the outside yadda API: the write side of the metadata catalog. */
package pl.edu.sybeto.yadda.service2.editor;

import java.util.List;

import pl.edu.sybeto.yadda.service2.CatalogObject;
import pl.edu.sybeto.yadda.service2.YaddaObjectID;

public interface IEditorFacade<T> extends IEditor {

    /** Same as save(object, typesToDrop, false). */
    void save(CatalogObject<T> object, String[] typesToDrop) throws EditorException;

    /**
     * Writes the object's parts over the stored ones and removes typesToDrop; the other stored parts
     * stay. With update the stored tags stay too and the object's tags are added; without it the
     * object's tags and timestamp replace the stored ones.
     */
    void save(CatalogObject<T> object, String[] typesToDrop, boolean update) throws EditorException;

    /** Fails for an unknown id. */
    void delete(YaddaObjectID id) throws EditorException;

    /** Runs the operations in order; the first failure stops the batch. */
    void batch(List<EditorOperation> operations, EXECUTION_MODE mode) throws EditorException;
}
