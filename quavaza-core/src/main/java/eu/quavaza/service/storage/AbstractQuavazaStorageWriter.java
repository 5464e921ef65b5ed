package eu.quavaza.service.storage;

import eu.quavaza.service.QuavazaServiceException;

/**
 * Write side of storage, addressed by record id and part id. Every method reports failure through
 * QuavazaServiceException. The two saveContentPart overloads differ only in reading content from a
 * named file or taking the bytes directly.
 */
public interface AbstractQuavazaStorageWriter {
    /**
     * Removes record (marks as removed in repo) for given quavaza id
     *
     * @param recordId
     * @throws QuavazaServiceException if anything goes wrong
     */
    void removeRecord(String recordId) throws QuavazaServiceException;


    /**
     * Update record metadata
     * @param record
     * @throws QuavazaServiceException
     */
    void saveRecord(ItemRecord record, String... partIds) throws QuavazaServiceException;

    /**
     * Adds and/or updates existing record metadata with given content
     *
     * @param recordId
     * @param partId
     * @param content
     * @throws QuavazaServiceException
     */
    void saveMetaPart(String recordId, String partId, String content) throws QuavazaServiceException;

    /**
     * Adds and/or updates existing record content part ony from file.
     *
     * @param recordId
     * @param partId
     * @param filename
     * @param fileType
     * @throws QuavazaServiceException
     */
    void saveContentPart(String recordId, String partId, String filename, String fileType)
            throws QuavazaServiceException;

    /**
     * Adds and/or updates existing record content part from given bytes.
     *
     * @param recordId
     * @param partId
     * @param content
     * @param contentType
     * @throws QuavazaServiceException
     */
    void saveContentPart(String recordId, String partId, byte[] content, String contentType)
            throws QuavazaServiceException;

}
