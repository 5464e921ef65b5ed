package eu.quavaza.service.streaming;

import com.healthmarketscience.rmiio.RemoteInputStream;

import eu.quavaza.service.QuavazaServiceException;

/**
 * Exports stored content parts as remote streams.
 */
public interface StreamExporter {

    /**
     * @return stream of the content part, which a client reads with RemoteInputStreamClient.wrap
     */
    RemoteInputStream downloadPartAsStream(String eID, String partId) throws QuavazaServiceException;
}
