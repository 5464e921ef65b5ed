package eu.quavaza.service.streaming;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;

import eu.quavaza.service.QuavazaServiceException;
import eu.quavaza.service.storage.QuavazaStorage;

public class StorageStreamExporter implements StreamExporter {
	
	protected QuavazaStorage quavazaStorage;

	@Override
	public RemoteInputStream downloadPartAsStream(String eID, String partId)
			throws QuavazaServiceException {
		// Wraps the storage stream so a remote client can read it over RMI; setQuavazaStorage must
		// have been called first.
		return new SimpleRemoteInputStream(quavazaStorage.contentPartAsStream(eID, partId));
	}

	public void setQuavazaStorage(QuavazaStorage quavazaStorage) {
		this.quavazaStorage = quavazaStorage;
	}
}
