package eu.quavaza.service.storage;

import eu.quavaza.service.QuavazaServiceException;

import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;

/**
 * Read side of storage. fetchMetadataPart and fetchContentPart return null for a missing part. The
 * stream and file variants pass ownership to the caller, who must close the stream or release the
 * handle.
 */
public interface QuavazaStorage {

    /**
     * enumeration of possible metadata part types that can be pulled
     * along with the record to be fetched. Becouse fetching of metadata
     * can be expensive, use those to be fetch only parts required.
     */
    enum MetadataPartTypes {
        /**
         * Each value selects metadata parts fetched along with a record. Requesting fewer keeps
         * fetching cheaper, since loading metadata can be expensive.
         */
        SOURCES,
        ENHANCED,
        NLM,
        BASE_NLM,
        /**
         * ALL below is a single shared array. Writing into it would change what every later fetch
         * using ALL requests.
         */
        JOURNAL_AS_BWMETA;

        // this is frequent case
        public static MetadataPartTypes ALL[] = {SOURCES, ENHANCED, NLM, BASE_NLM, JOURNAL_AS_BWMETA};
    }

    /**
     * Fetches record specified by record unique id
     *
     * @param recordId
     * @param parts    list of metadata parts also fetched with record
     * @return
     * @throws QuavazaServiceException
     */
    ItemRecord fetchRecord(String recordId, MetadataPartTypes parts[]) throws QuavazaServiceException;

    /**
     * Fetches record specified by record unique id
     *
     * @param recordId
     * @param parts    list of metadata parts also fetched with record
     * @param lazy     if record exists then it is taken from cache
     * @return
     * @throws QuavazaServiceException
     */
    ItemRecord fetchRecord(String recordId, MetadataPartTypes parts[], boolean lazy) throws QuavazaServiceException;

    /**
     * Silently refreshes cache. If fetch fails returns given record
     *
     * @param record
     * @param parts
     * @return refreshed record
     */
    ItemRecord refreshRecord(ItemRecord record, MetadataPartTypes parts[]) throws QuavazaServiceException;

    /**
     * Fetches content of specified metadata part of the record.
     * Returns null if no such part exists.
     *
     * @param partId
     * @param recordId
     * @return
     */
    String fetchMetadataPart(String recordId, String partId) throws QuavazaServiceException;

    /**
     * Loads content of specified content part
     *
     * @param recordId
     * @param partId
     * @return return binary data of given part or null if part does
     * not exists
     */
    byte[] fetchContentPart(String recordId, String partId) throws QuavazaServiceException;

    /**
     * Returns InputStream object of specified content part
     *
     * @param recordId
     * @param partId
     * @return caller need to take care of stream closing
     */
    InputStream contentPartAsStream(String recordId, String partId) throws QuavazaServiceException;

    /**
     * Returns ContentFileHandle that contains content copied to local file
     *
     * @param recordId
     * @param partId
     * @return returned temporary file needs to be released by caller
     * @throws QuavazaServiceException
     */
    ContentFileHandle contentPartAsFile(String recordId, String partId) throws QuavazaServiceException;

    /**
     * Fetches QuavaZa records
     *
     * @param fromDate timestamp of the search start
     * @param toDate   timestamp of the search end
     * @param fields   list of metadata fields to be fetched
     * @return
     */
    Iterator<ItemRecord> iterateRecords(Date fromDate,
                                        Date toDate,
                                        MetadataPartTypes[] fields)
            throws QuavazaServiceException;

    /**
     * Fetches QuavaZa records
     *
     * @param fields   list of metadata fields to be fetched
     * @return
     */
    Iterator<ItemRecord> iterateRecords(MetadataPartTypes[] fields)
            throws QuavazaServiceException;
}
