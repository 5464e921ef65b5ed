package eu.quavaza.service.storage;

import eu.quavaza.service.QuavazaServiceException;

/**
 * Collects writes; nothing reaches storage before commit.
 */
public interface StorageBatch extends AbstractQuavazaStorageWriter {

    /**
     * Applies the collected writes.
     *
     * @throws QuavazaServiceException if anything goes wrong
     */
    void commit() throws QuavazaServiceException;
}
