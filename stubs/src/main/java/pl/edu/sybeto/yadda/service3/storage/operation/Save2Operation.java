/* Stand-in for the outside yadda API: saves an archive object in a storage batch. */
package pl.edu.sybeto.yadda.service3.storage.operation;

import pl.edu.sybeto.yadda.service2.ArchiveContentPart;
import pl.edu.sybeto.yadda.service2.ArchiveContentPartMeta;
import pl.edu.sybeto.yadda.service2.storage.operation.StorageOperation;
import pl.edu.sybeto.yadda.service3.ArchiveObject2Meta;
import pl.edu.sybeto.yadda.service3.ArchiveObjectPath;

/**
 * Carries the object, parts and partsToDrop into a storage batch; path, partsMeta, tags and policy
 * are ignored.
 */
public class Save2Operation extends StorageOperation {
    private final ArchiveObject2Meta object;
    private final ArchiveContentPart[] parts;
    private final String[] partsToDrop;

    public Save2Operation(ArchiveObjectPath path, ArchiveObject2Meta object, ArchiveContentPartMeta[] partsMeta,
            ArchiveContentPart[] parts, String[] partsToDrop, String[] tags, SavePolicy policy) {
        this.object = object;
        this.parts = parts;
        this.partsToDrop = partsToDrop;
    }

    public ArchiveObject2Meta getObject() {
        return object;
    }

    public ArchiveContentPart[] getParts() {
        return parts;
    }

    public String[] getPartsToDrop() {
        return partsToDrop;
    }
}
