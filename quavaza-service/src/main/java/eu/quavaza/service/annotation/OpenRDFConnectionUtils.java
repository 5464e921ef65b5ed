package eu.quavaza.service.annotation;

import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens and closes repository connections.
 */
public class OpenRDFConnectionUtils {

	private static final Logger log = LoggerFactory.getLogger(OpenRDFConnectionUtils.class);

	public static RepositoryConnection getConnection(Repository repository) throws RepositoryException {
		return repository.getConnection();
	}

	/**
	 * Closes the connection, if any, logging a failure instead of throwing it.
	 */
	public static void closeQuietly(RepositoryConnection con) {
		if (con != null) {
			try {
				con.close();
			} catch (RepositoryException e) {
				log.warn("unable to close repository connection", e);
			}
		}
	}

	/**
	 * Rolls back the connection, if any, logging a failure instead of throwing it.
	 */
	public static void rollback(RepositoryConnection con) {
		if (con != null) {
			try {
				con.rollback();
			} catch (RepositoryException e) {
				log.warn("unable to roll back repository connection", e);
			}
		}
	}
}
