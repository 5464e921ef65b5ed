package eu.quavaza.service.storage;

import eu.quavaza.service.QuavazaServiceException;

/**
 * Storage writer for remote callers: a batch is addressed by the token that batchOpen gives.
 */
public interface RemoteQuavazaStorageWriter extends AbstractQuavazaStorageWriter {

    /**
     * Opens a batch.
     *
     * @return token of the batch
     */
    String batchOpen();

    /**
     * Applies the batch; the token is no longer valid afterwards.
     */
    void batchCommit(String batchToken) throws QuavazaServiceException;

    void batchRemoveRecord(String batchToken, String eID) throws QuavazaServiceException;

    void batchSaveRecord(String batchToken, ItemRecord update, String... partsToDrop) throws QuavazaServiceException;

    void batchSaveMetaPart(String batchToken, String eId, String partId, String metaContent)
            throws QuavazaServiceException;

    void batchSaveContentPart(String batchToken, String eId, String partId, String content, String mimeType)
            throws QuavazaServiceException;

    void batchSaveContentPart(String batchToken, String eId, String partId, byte[] content, String mimeType)
            throws QuavazaServiceException;
}
