/* Stand-in for the outside yadda API: saves a catalog object in an editor batch. */
package pl.edu.sybeto.yadda.service2.editor;

import pl.edu.sybeto.yadda.service2.CatalogObject;

public class SaveOperation<T> extends EditorOperation {
    private CatalogObject<T> object;
    private String[] typesToDrop;
    private boolean update;

    public SaveOperation() {
    }

    public SaveOperation(CatalogObject<T> object, String[] typesToDrop, boolean update) {
        this.object = object;
        this.typesToDrop = typesToDrop;
        this.update = update;
    }

    public CatalogObject<T> getObject() {
        return object;
    }

    public void setObject(CatalogObject<T> object) {
        this.object = object;
    }

    public String[] getTypesToDrop() {
        return typesToDrop;
    }

    public void setTypesToDrop(String[] typesToDrop) {
        this.typesToDrop = typesToDrop;
    }

    public boolean isUpdate() {
        return update;
    }
}
