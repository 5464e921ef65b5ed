/* Stand-in for the outside yadda API: deletes a catalog object in an editor batch. */
package pl.edu.sybeto.yadda.service2.editor;

import pl.edu.sybeto.yadda.service2.YaddaObjectID;

public class DeleteOperation extends EditorOperation {
    private YaddaObjectID object;

    public YaddaObjectID getObject() {
        return object;
    }

    public void setObject(YaddaObjectID object) {
        this.object = object;
    }
}
