/*
 * Integration tests of the "gensimSimilarityModule" bean against a running gensim server, with
 * every test starting from an emptied server. They check that sessions are cached under a
 * "language_category" key until a commit marks them expired. They also cover indexing and querying
 * by stored id or by free text with a score threshold and optional text values, the split between
 * buffering, training and adding, deletion, rollback, documents with no language or category, a
 * 50-result cap, and dropping an index. The last test routes a ProxyReconnect through a local
 * forwarder that resets the first connection, to show the proxy retries once.
 */
package eu.quavaza.service.similarity.gensim;

import static org.junit.Assert.*;

import eu.quavaza.service.ContextSupport;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.razorvine.pyro.NameServerProxy;
import net.razorvine.pyro.PyroURI;

import org.junit.Before;
import org.junit.Test;

import pl.edu.sybeto.yadda.service2.similarity.SimilarityDocument;
import pl.edu.sybeto.yadda.service2.similarity.SimilarityQuery;
import pl.edu.sybeto.yadda.service2.similarity.SimilarityResult;
import pl.edu.sybeto.yadda.service2.similarity.module.SimilaritySession;

/**
 * Runs against the gensim stand-in that stubs/gensim/run_server.sh starts.
 */
public class SimilarityTest extends ContextSupport {

    /**
     * JUnit makes a new instance per test, so this field is looked up again for each one, always
     * from the same context.
     */
    GensimSimilarityModule module = bean("gensimSimilarityModule", GensimSimilarityModule.class);

    @Before
    public void startFromAnEmptyServer() throws Exception {
        // Results from earlier tests would otherwise leak into the id lists these tests compare.
        module.dropAllDocuments();
    }

    /**
     * Every test document is English; only the category varies.
     */
    static SimilarityDocument doc(String id, String category, String text) {
        return new SimilarityDocument(id, "en", category, text);
    }

    /**
     * Either id names a stored document to compare against, with a null document, or the document
     * holds free text, with a null id; values asks for each hit's text.
     */
    static SimilarityQuery query(String id, SimilarityDocument document, float minimalScore, boolean values) {
        SimilarityQuery q = new SimilarityQuery();
        q.setId(id);
        q.setDocument(document);
        q.setMinimalScore(minimalScore);
        q.setReturnValues(values);
        return q;
    }

    /**
     * Keeps the module's ranking order, which several assertions depend on.
     */
    List<String> similar(SimilarityQuery q) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (SimilarityResult r : module.findSimilar(q)) {
            ids.add(r.getId());
        }
        return ids;
    }

    @Test
    public void sessionsAreReusedUntilTheyExpire() throws Exception {
        SimilaritySession session = module.openSession("en", "s");
        // Opening the same language and category again returns the cached object, reachable under
        // the key "en_s".
        assertSame(session, module.openSession("en", "s"));
        assertSame(session, module.getSession("en_s"));
        assertSame(session, module.getSessions().get("en_s"));
        module.expireOldSessions();
        // An open, uncommitted session survives expireOldSessions.
        assertSame(session, module.getSession("en_s"));
        session.commit();
        assertTrue(session.isExpired());
        // Once commit has marked the session expired, this call evicts it, so a later open builds
        // a new object.
        module.expireOldSessions();
        assertEquals("Session [en_s] does not exist", message(() -> module.getSession("en_s")));
        assertNotSame(session, module.openSession("en", "s"));
        assertEquals("Not implemented in this scenario.", message(() -> module.openSession()));
        // The evicted session object refuses further adds and commits.
        assertEquals("Must open a session before modifying an index",
                message(() -> session.addDocuments(Arrays.asList(doc("x", "s", "x")))));
        assertEquals("Must open a session before modifying an index", message(() -> session.commit()));
    }

    @Test
    public void fillAnIndexAndFindSimilar() throws Exception {
        GensimSimilaritySession session = (GensimSimilaritySession) module.openSession("en", "math");
        session.addDocuments(Arrays.asList(doc("d1", "math", "prime numbers and their factorization"),
                doc("d2", "math", "factorization of large prime numbers"),
                doc("d3", "math", "teaching methods in the classroom")));
        // d2 shares "prime", "numbers" and "factorization" with d1, so it ranks first; with values
        // requested it carries d2's text.
        List<SimilarityResult> results = module.findSimilar(query("d1", null, 0.1f, true));
        assertEquals("d2", results.get(0).getId());
        assertTrue(results.get(0).getScore() > 0.1f);
        assertEquals(Arrays.asList("factorization of large prime numbers"), results.get(0).getValues());
        // At 0.1 only d2 clears the threshold, d1 itself is not returned, and without values the
        // values list is null.
        assertEquals(Arrays.asList("d2"), similar(query("d1", null, 0.1f, false)));
        assertNull(module.findSimilar(query("d1", null, 0.1f, false)).get(0).getValues());
        // A threshold of 0 admits all three documents against a text query.
        assertEquals(3, similar(query(null, doc("q", "math", "classroom prime"), 0f, false)).size());

        // Buffering and then training leaves d4 out of the index, as the next assertion shows.
        session.bufferDocuments(Arrays.asList(doc("d4", "math", "prime gaps")));
        session.train();
        // "gaps" is only in the buffered d4, which is not indexed yet
        assertEquals(Arrays.asList(), similar(query(null, doc("q", "math", "gaps"), 0.01f, false)));
        SimilarityQuery numbers = query(null, doc("q", "math", "prime numbers"), 0f, false);
        List<SimilarityResult> trained = module.findSimilar(numbers);
        assertFalse(similar(query("d1", null, 0f, false)).contains("d4"));
        // The add indexes d5 and also the buffered d4, as the later "gaps" query returning both
        // shows.
        session.addDocuments(Arrays.asList(doc("d5", "math", "twin prime gaps")));
        // the stored documents score as they did right after training
        List<SimilarityResult> added = module.findSimilar(numbers);
        // With the new documents removed, the remaining hits must match the post-training ranking
        // and scores to within 1e-6, so adding did not retrain.
        added.removeIf(r -> Arrays.asList("d4", "d5").contains(r.getId()));
        assertEquals(trained.size(), added.size());
        for (int i = 0; i < trained.size(); i++) {
            assertEquals(trained.get(i).getId(), added.get(i).getId());
            assertEquals(trained.get(i).getScore(), added.get(i).getScore(), 1e-6);
        }
        assertEquals(Arrays.asList("d4", "d5"), similar(query(null, doc("q", "math", "gaps"), 0.1f, false)));
        // Deletion is visible to queries before any commit.
        session.deleteDocuments(Arrays.asList("d5"));
        assertEquals(Arrays.asList("d4"), similar(query(null, doc("q", "math", "gaps"), 0.1f, false)));
        session.commit();

        // After the commit a new session for the same key is opened.
        SimilaritySession second = module.openSession("en", "math");
        second.addDocuments(Arrays.asList(doc("d6", "math", "classroom teaching of primes")));
        assertTrue(similar(query("d3", null, 0.1f, false)).contains("d6"));
        // Rollback undoes d6, added by this session, but keeps d4 committed by the earlier one.
        second.rollback();
        assertEquals(Arrays.asList(), similar(query("d6", null, 0f, false)));
        assertFalse(similar(query("d3", null, 0f, false)).contains("d6"));
        assertTrue(similar(query("d3", null, 0f, false)).contains("d4"));
    }

    @Test
    public void documentWithoutLanguageOrCategoryIsCategorizedFirst() throws Exception {
        SimilaritySession session = module.openSession("en", "general");
        session.addDocuments(Arrays.asList(doc("g1", "general", "weather report"), doc("g2", "general", "sports news")));
        session.commit();
        // No id, language or category is set; the test expects the module to place the text among
        // the "general" documents and match g1.
        SimilarityDocument plain = new SimilarityDocument();
        plain.setText("the weather");
        assertEquals(Arrays.asList("g1"), similar(query(null, plain, 0.1f, false)));
    }

    @Test
    public void atMostFiftyResults() throws Exception {
        List<SimilarityDocument> docs = new ArrayList<SimilarityDocument>();
        // 55 documents all share "same words", so every one scores above the threshold of 0 and
        // only a cap can cut the list.
        for (int i = 0; i < 55; i++) {
            docs.add(doc("m" + i, "many", "same words " + i));
        }
        module.openSession("en", "many").addDocuments(docs);
        assertEquals(50, similar(query(null, doc("q", "many", "same words"), 0f, false)).size());
    }

    @Test
    public void dropAndPing() throws Exception {
        SimilaritySession session = module.openSession("en", "drop");
        session.addDocuments(Arrays.asList(doc("p1", "drop", "alpha beta"), doc("p2", "drop", "alpha gamma"),
                doc("p3", "drop", "delta epsilon")));
        session.commit();
        // p1 shares only "alpha" with p2; p3 shares nothing, so 0.01 leaves just p2.
        assertEquals(Arrays.asList("p2"), similar(query("p1", null, 0.01f, false)));
        // Dropping by language and category empties that index, so querying by p1 then finds
        // nothing.
        module.dropDocuments("en", "drop");
        assertEquals(Arrays.asList(), similar(query("p1", null, 0f, false)));
        // Ping still works on the emptied server; it would throw if the server did not answer.
        module.ping();
    }

    @Test
    public void proxyRetriesOnceAfterASocketError() throws Exception {
        assertTrue("the connection's proxy reconnects", PyroProxyConnection.connect() instanceof ProxyReconnect);
        PyroURI server = NameServerProxy.locateNS("127.0.0.1").lookup("gensim.server");
        final AtomicInteger connections = new AtomicInteger();
        // Port 0 picks a free port; closing the socket at the end of this block makes accept
        // throw, which ends the thread.
        try (final ServerSocket forwarder = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket client = forwarder.accept();
                        if (connections.incrementAndGet() == 1) {
                            // A zero linger time makes close send a reset rather than a normal
                            // close, so the proxy's first call fails with a socket error.
                            client.setSoLinger(true, 0); // reset the first connection
                            client.close();
                        } else {
                            // Later connections are piped both ways to the real server on separate
                            // threads.
                            Socket upstream = new Socket(server.host, server.port);
                            pump(client.getInputStream(), upstream.getOutputStream());
                            pump(upstream.getInputStream(), client.getOutputStream());
                        }
                    }
                } catch (Exception closed) {
                    // the forwarder was closed
                }
            }).start();
            ProxyReconnect proxy = new ProxyReconnect("127.0.0.1", forwarder.getLocalPort(), server.objectid);
            assertEquals(Boolean.TRUE, proxy.call("ping"));
            // Exactly two connections, one reset and one retry, so the proxy reconnected once and
            // not more.
            assertEquals(2, connections.get());
            proxy.close();
        }
    }

    /**
     * Copies one direction until either side closes; as a daemon the thread cannot keep the JVM
     * alive.
     */
    static void pump(final InputStream in, final OutputStream out) {
        Thread t = new Thread(() -> {
            try {
                in.transferTo(out);
            } catch (Exception ignored) {
                // one side closed
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
