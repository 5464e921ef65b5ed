/*
 * Extends the Pyro proxy so that a remote call failing with a SocketException is retried exactly
 * once on a fresh connection. Other exceptions, and a second failure, go to the caller unchanged.
 */
package eu.quavaza.service.similarity.gensim;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import net.razorvine.pickle.PickleException;
import net.razorvine.pyro.PyroException;
import net.razorvine.pyro.PyroProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A PyroProxy that closes the connection and retries the call once after a socket error.
 */
public class ProxyReconnect extends PyroProxy {

    private static final Logger log = LoggerFactory.getLogger(ProxyReconnect.class);

    public ProxyReconnect() {
        super();
    }

    public ProxyReconnect(String hostname, int port, String objectid) throws UnknownHostException, IOException {
        super(hostname, port, objectid);

    }

    @Override
    public Object call(String method, Object... arguments) throws PickleException, PyroException, IOException {

        Object retval;
        try {
            // Only a SocketException triggers the retry; PyroException, PickleException and other
            // IOExceptions propagate at once.
            retval = super.call(method, arguments);
        } catch (SocketException e) {
            log.info("detected socket error; re-trying the remote call");
            // close discards the broken connection before the single retry; a failure of the retry
            // itself is not caught.
            close();
            retval = super.call(method, arguments);
        }
        return retval;
    }
}
