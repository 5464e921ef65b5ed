/*
 * Finds the gensim similarity server through a Pyro name server on the local host and returns a
 * proxy to it, stored in a shared static field. Any failure is logged rather than thrown, and the
 * last stored proxy is returned.
 */
package eu.quavaza.service.similarity.gensim;

import net.razorvine.pyro.NameServerProxy;
import net.razorvine.pyro.PyroProxy;
import net.razorvine.pyro.PyroURI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.edu.sybeto.yadda.service2.similarity.module.SimilarityException;

public class PyroProxyConnection {
    private static final Logger log = LoggerFactory.getLogger(PyroProxyConnection.class);
    /**
     * Starts as a plain proxy, so connect never returns null even when the first lookup fails.
     */
    private static PyroProxy serverProxy = new PyroProxy();

    /* 
     * Returns PyroProxy instance for Python Remote Object (Gensim server)
     * 
     */
    public static PyroProxy connect() throws SimilarityException {
        log.info("locating Pyro name server");
        try {
            NameServerProxy ns = NameServerProxy.locateNS("127.0.0.1");
            ns.ping();

            log.info("creating Pyro proxy for gensim server");
            PyroURI uri = ns.lookup("gensim.server");
            ns.close();
            serverProxy = new ProxyReconnect(uri.host, uri.port, uri.objectid);
            // The new proxy is already stored, so it is kept and returned even if this ping fails.
            serverProxy.call("ping");
        } catch (Exception e) {
            log.info("cannot locate Pyro name server or running gensim similarity server (try run_server.sh)", e);
        }
        return serverProxy;
    }
}
