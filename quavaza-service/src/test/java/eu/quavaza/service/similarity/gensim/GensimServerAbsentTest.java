package eu.quavaza.service.similarity.gensim;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import net.razorvine.pyro.Config;

import org.junit.Test;

import pl.edu.sybeto.yadda.service2.similarity.module.SimilarityException;

/**
 * With no name server where the connection looks, connect only logs, and the first call fails.
 */
public class GensimServerAbsentTest {

    @Test
    public void firstCallFailsWithSimilarityException() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            Config.NS_PORT = free.getLocalPort(); // nothing answers Pyro there
        }
        GensimSimilarityModuleImpl module = new GensimSimilarityModuleImpl();
        module.setServerProxy(PyroProxyConnection.connect());
        try {
            module.ping();
            fail();
        } catch (SimilarityException e) {
            assertEquals("Could not ping the server", e.getMessage());
        }
    }
}
