/*
 * Tests the annotation service from the shared Spring context: adding, reading, updating and
 * querying annotations, raw SPARQL, a storage failure, link checks against a local HTTP server,
 * and the whole life of a personal list. Every test in the class works on one store, because the
 * context starts once per class. So each test either uses its own user and document URNs, or
 * filters on values that no other test writes.
 */
package eu.quavaza.service.annotation;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import eu.quavaza.service.ContextSupport;
import eu.quavaza.service.QuavazaServiceException;
import eu.quavaza.service.storage.QuavazaStorageWriter;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import pl.edu.sybeto.yadda.common.pagination.PaginationResult;

public class AnnotationTest extends ContextSupport {

    /**
     * ALICE is used by several tests. No test counts annotations by ALICE's creator, so those
     * tests do not disturb each other.
     */
    static final String ALICE = "urn:user:alice", BOB = "urn:user:bob";
    static final String PUBLIC = "urn:visibility:public", PRIVATE = "urn:visibility:private";

    AnnotationService service = bean("annotationService", AnnotationService.class);

    /** Adds are kept apart in time, so the date filters tell them apart. */
    String add(String user, String primaryTarget, String type, String body, String visibility) throws Exception {
        Thread.sleep(2);
        // Every annotation made here targets the "#p1" fragment of its primary target and has
        // language en and status new. Later criteria queries depend on these fixed values.
        return service.addAnnotation(user, primaryTarget, primaryTarget + "#p1", type, body, "text/plain",
                "urn:lang:en", visibility, "urn:state:new");
    }

    static List<String> ids(PaginationResult<? extends IAnnotation> result) {
        List<String> ids = new ArrayList<String>();
        for (IAnnotation a : result.getItems()) {
            ids.add(a.getId());
        }
        // The total must equal the number of returned items, so each query checked through this
        // helper must return its whole match set in one page, or a page whose total counts only
        // what it holds.
        assertEquals(ids.size(), result.getTotal());
        return ids;
    }

    @Test
    public void addGetAndUpdateAnnotation() throws Exception {
        long before = System.currentTimeMillis();
        String id = add(ALICE, "urn:doc:1", "urn:type:comment", "Nice proof", PUBLIC);
        IAnnotation a = service.getAnnotation(id);
        assertEquals(ALICE, a.getOwner());
        assertEquals("urn:doc:1", a.getPrimaryTarget());
        assertEquals("urn:doc:1#p1", a.getTarget());
        assertEquals("Nice proof", a.getAnnotationBody().getContent());
        assertEquals(PUBLIC, a.getVisibility());
        assertEquals("urn:state:new", a.getStatus());
        // The creation date must not be earlier than the clock reading taken just before the add.
        assertFalse(a.getCreated().before(new Date(before)));

        // The second argument and the mime type are null. The assertions only read back body,
        // status, target, type, language and visibility.
        assertTrue(service.updateAnnotation(id, null, "urn:doc:1#p9", "urn:type:erratum", "Wrong proof", null,
                "urn:lang:pl", PRIVATE, "urn:state:done"));
        IAnnotation updated = service.getAnnotation(id);
        assertEquals("Wrong proof", updated.getAnnotationBody().getContent());
        assertEquals("urn:state:done", updated.getStatus());
        assertEquals(Arrays.asList(id), ids(service.getAnnotationsByTarget("urn:doc:1#p9")));
        assertEquals(Arrays.asList(id), ids(service.getAnnotations(null, null, null, "urn:type:erratum", "urn:lang:pl",
                PRIVATE, "urn:state:done", null, null)));
        // After the update, the old "#p1" target matches nothing. This shows that the update
        // replaces the target instead of adding a second one.
        assertEquals(0, service.getAnnotationsByTarget("urn:doc:1#p1").getTotal());
    }

    @Test
    public void findByEachCriterionDateRangeAndPage() throws Exception {
        final String CAROL = "urn:user:carol", DAVE = "urn:user:dave"; // no other test's annotations
        Date start = new Date();
        String a1 = add(CAROL, "urn:doc:2", "urn:type:comment", "one", PUBLIC);
        String a2 = add(DAVE, "urn:doc:2", "urn:type:question", "two", PRIVATE);
        // This sleep puts a2 strictly before middle. The sleep inside add then puts a3 strictly
        // after middle.
        Thread.sleep(2);
        Date middle = new Date();
        String a3 = add(CAROL, "urn:doc:3", "urn:type:comment", "three", PUBLIC);

        // With CAROL's a1 and a3, the arguments (1, 0) in descending order keep only the newer a3,
        // and (0, 1) in ascending order also leave a3. So the first argument acts as a cap and the
        // second as a skip.
        assertEquals(Arrays.asList(a1, a3), ids(service.getAnnotationsByCreator(CAROL, new QueryDTO(0, 0, "?date"))));
        assertEquals(Arrays.asList(a3), ids(service.getAnnotationsByCreator(CAROL, new QueryDTO(1, 0, "DESC(?date)"))));
        assertEquals(Arrays.asList(a3), ids(service.getAnnotationsByCreator(CAROL, new QueryDTO(0, 1, "?date"))));
        // No order is requested here, so the two sets are compared as sets.
        assertEquals(new HashSet<String>(Arrays.asList(a1, a2)), new HashSet<String>(ids(service.getAnnotationsByPrimaryTarget("urn:doc:2"))));
        // visibility and language are stored as resources, so they are found as resources
        assertEquals(Arrays.asList(a2), ids(service.getAnnotations(null, "urn:doc:2", null, null, "urn:lang:en", PRIVATE, null, null, null)));
        assertEquals(Arrays.asList(a2), ids(service.getAnnotations(DAVE, null, null, "urn:type:question", null, null, "urn:state:new", null, null)));
        // The range from start to middle holds a1 and a2 but not a3. The added QueryDTO fixes
        // their order by date.
        assertEquals(Arrays.asList(a1, a2), ids(service.getAnnotations(null, null, null, null, null, null, null, start, middle,
                new QueryDTO(0, 0, "?date"))));
        // The range has only a lower bound. Annotations from tests run earlier are older than
        // start, so only a3 falls after middle.
        assertEquals(Arrays.asList(a3), ids(service.getAnnotations(null, null, null, null, null, null, null, middle, null)));
        // With every criterion null, the result is empty rather than every annotation.
        assertEquals(0, service.getAnnotations(null, null, null, null, null, null, null, null, null).getTotal());
    }

    @Test
    public void plainSparqlQuerySelectsAnnotationsByCreator() throws Exception {
        final String FRANK = "urn:user:frank";
        String a1 = add(FRANK, "urn:doc:8", "urn:type:comment", "first", PUBLIC);
        String a2 = add(FRANK, "urn:doc:9", "urn:type:question", "second", PRIVATE);
        add(BOB, "urn:doc:8", "urn:type:comment", "other creator", PUBLIC);
        List<String> found = ids(service.getAnnotationsSPARQL(
                "SELECT ?annotation WHERE { ?annotation <" + AnnotationService.NAMESPACE_DC + "creator> <" + FRANK + "> }"));
        // The size is checked apart from the set, so that a row repeated by the query would fail
        // the test.
        assertEquals(2, found.size());
        assertEquals(new HashSet<String>(Arrays.asList(a1, a2)), new HashSet<String>(found));
    }

    @Test
    public void valuesWithCharactersThatAQueryRefusesAreFound() throws Exception {
        // The "|" in this user URN is the character under test. Finding by creator and listing by
        // owner must both still match it.
        final String ERIN = "urn:user:erin|2";
        String a = add(ERIN, "urn:doc:6", "urn:type:comment", "odd ids", PUBLIC);
        assertEquals(Arrays.asList(a), ids(service.getAnnotationsByCreator(ERIN)));
        String list = service.createPersonalList("odd", PUBLIC, ERIN, "en");
        assertEquals(Arrays.asList(list), service.getPersonalLists(null, null, ERIN, null).getItems());
    }

    @Test
    public void listsCreatedAtOnceGetTheirOwnIds() throws Exception {
        HashSet<String> lists = new HashSet<String>();
        for (int i = 0; i < 20; i++) {
            lists.add(service.createPersonalList("list " + i, PUBLIC, "urn:user:gina", "en"));
        }
        // Twenty lists created back to back must give twenty distinct ids, and all of them must be
        // found for the owner.
        assertEquals(20, lists.size());
        assertEquals(20, service.getPersonalLists(null, null, "urn:user:gina", null).getTotal());
    }

    @Test
    public void annotationWhoseBodyIsNotStoredIsNotAdded() throws Exception {
        // This proxy throws on every method of the writer. It replaces the writer of the shared
        // service bean for this test only.
        service.setStorageWriter((QuavazaStorageWriter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{QuavazaStorageWriter.class}, (proxy, method, args) -> {
                    throw new QuavazaServiceException("archive down");
                }));
        try {
            assertTrue(message(() -> add("urn:user:hugo", "urn:doc:7", "urn:type:comment", "lost", PUBLIC))
                    .startsWith("Adding annotation"));
            // The failed add must leave no annotation behind, so the body and the annotation are
            // stored together or not at all.
            assertEquals(0, service.getAnnotationsByCreator("urn:user:hugo").getTotal());
        } finally {
            // The Spring writer is put back even when an assertion fails, so later tests in the
            // class store normally.
            service.setStorageWriter(bean("quavazaStorageWriter", QuavazaStorageWriter.class));
        }
    }

    @Test
    public void linksThatDoNotAnswerAreReported() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            // A length of -1 sends headers with no body. No context is registered for "/missing",
            // so the server answers 404 there.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String body = "see " + base + "/ok and\t" + base + "/missing\nor www.x.org ok";
            assertEquals(new HashSet<String>(Arrays.asList(base + "/ok", base + "/missing", "http://www.x.org")),
                    new HashSet<String>(Arrays.asList(service.extractUris(body))));
            String id = add(ALICE, "urn:doc:4", "urn:type:comment", "see " + base + "/ok and " + base + "/missing", PUBLIC);
            // Only the link that does not answer with success is reported back.
            assertEquals(Arrays.asList(base + "/missing"), service.checkUrisFromAnnotation(id));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void personalLists() throws Exception {
        long before = System.currentTimeMillis();
        String list = service.createPersonalList("Reading \"list\"", PUBLIC, ALICE, "en");
        assertEquals(ALICE, service.getPersonalListOwner(list));
        // At creation, the publisher is expected to be the same as the owner.
        assertEquals(ALICE, service.getPersonalListPublisher(list));
        assertEquals("Reading \"list\"", service.getPersonalListTitle(list));
        assertEquals(PUBLIC, service.getPersonalListVisibility(list));
        assertEquals("en", service.getPersonalListLanguage(list));
        assertFalse(service.getPersonalListCreationDate(list).before(new Date(before)));
        assertEquals(Arrays.asList(list), service.getPersonalLists("Reading \"list\"", null, null, null).getItems());
        assertEquals(Arrays.asList(list), service.getPersonalLists(null, PUBLIC, ALICE, null).getItems());
        // A query with every criterion null finds no list.
        assertEquals(0, service.getPersonalLists(null, null, null, null).getTotal());

        String a = add(ALICE, "urn:doc:5", "urn:type:comment", "in list", PUBLIC);
        String b = add(ALICE, "urn:doc:5", "urn:type:comment", "also in list", PUBLIC);
        service.addToPersonalList(list, a);
        // Adding the same annotation twice leaves it in the content once.
        service.addToPersonalList(list, a);
        assertEquals(Arrays.asList(a), ids(service.getPersonalListContent(list)));
        assertTrue(service.sharePersonalList(list, BOB));
        // Sharing with a user who already has the list returns false.
        assertFalse(service.sharePersonalList(list, BOB));
        assertEquals(Arrays.asList(BOB), service.getPersonalListSharers(list).getItems());
        // The fourth criterion selects lists shared with that user.
        assertEquals(Arrays.asList(list), service.getPersonalLists(null, null, null, BOB).getItems());
        assertTrue(service.unsharePersonalList(list, BOB));
        assertEquals(0, service.getPersonalListSharers(list).getTotal());

        // The update sets the title, visibility and owner, and replaces the content with b alone,
        // so a is gone.
        assertTrue(service.updatePersonalList(list, "Renamed", PRIVATE, BOB, new IAnnotation[]{service.getAnnotation(b)}));
        assertEquals("Renamed", service.getPersonalListTitle(list));
        assertEquals(Arrays.asList(list), service.getPersonalLists(null, PRIVATE, BOB, null).getItems());
        assertEquals(Arrays.asList(b), ids(service.getPersonalListContent(list)));
        assertTrue(service.removeFromPersonalList(list, b));
        assertFalse(service.removeFromPersonalList(list, b));

        assertTrue(service.deletePersonalList(list));
        // After the delete, reading the title gives null, and a second delete returns false.
        assertNull(service.getPersonalListTitle(list));
        assertFalse(service.deletePersonalList(list));
        assertFalse(service.sharePersonalList("urn:list:none", BOB));
    }
}
