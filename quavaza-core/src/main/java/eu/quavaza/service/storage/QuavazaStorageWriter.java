package eu.quavaza.service.storage;

/**
 * Storage writer that can also collect writes into a batch.
 */
public interface QuavazaStorageWriter extends AbstractQuavazaStorageWriter {

    /**
     * Opens a batch: its writes reach storage only on {@link StorageBatch#commit()}.
     *
     * @return new batch
     */
    StorageBatch batch();
}
