/* Stand-in for the outside yadda API: deletes an archive object in a storage batch. */
package pl.edu.sybeto.yadda.service2.storage.operation;

import pl.edu.sybeto.yadda.service2.YaddaObjectID;

public class DeleteOperation extends StorageOperation {
    private final YaddaObjectID id;

    public DeleteOperation(YaddaObjectID id) {
        this.id = id;
    }

    public YaddaObjectID getId() {
        return id;
    }
}
