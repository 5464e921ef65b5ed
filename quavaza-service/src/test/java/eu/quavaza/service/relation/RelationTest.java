/*
 * Tests the relation service, whose preparation loads an MSC classification. It checks the loaded
 * codes and the "not prepared" problem, and that adds and deletes happen only when every
 * location's manager accepts them. It also covers calls passed on to the index, batches, failing
 * classification files, and the teardown in which destroy, not closing the context, empties the
 * index except ROOT.
 */
package eu.quavaza.service.relation;

import static org.junit.Assert.*;

import eu.quavaza.service.ContextSupport;

import java.util.Arrays;

import org.jdom.JDOMException;
import org.junit.AfterClass;
import org.junit.Test;

import pl.edu.sybeto.synat.api.services.index.relations.RelationIndexService;
import pl.edu.sybeto.synat.api.services.index.relations.model.HierarchyLocation;
import pl.edu.sybeto.synat.api.services.index.relations.model.PublicationDocument;
import pl.edu.sybeto.synat.api.services.index.relations.model.RelationIndexDocument;
import pl.edu.sybeto.synat.api.services.index.relations.query.FetchChildrenQuery;
import pl.edu.sybeto.synat.api.services.index.relations.query.FetchCustomObjectsQuery;
import pl.edu.sybeto.synat.api.services.index.relations.query.RelationDataType;
import pl.edu.sybeto.synat.api.services.index.relations.query.RelationIndexQuery;
import pl.edu.sybeto.synat.api.services.index.relations.query.criteria.RelationalCriterionBuilder;
import pl.edu.sybeto.yadda.bean.Problem;

public class RelationTest extends ContextSupport {

    QuavazaRelationService service = bean("relationService", QuavazaRelationService.class);

    /**
     * Every location made here names the ancestor "parent".
     */
    static PublicationDocument doc(String id, String hierarchy, String level) {
        PublicationDocument d = new PublicationDocument(id);
        d.addHierarchyLocation(new HierarchyLocation(hierarchy, level, "parent"));
        return d;
    }

    static FetchCustomObjectsQuery onLevel(String hierarchy, String level) {
        return new FetchCustomObjectsQuery(new RelationalCriterionBuilder().whereDocumentOnLevel(hierarchy, level).getValue(),
                RelationDataType.NONE);
    }

    int count(RelationIndexQuery query) {
        return QuavazaRelationUtils.performSearchCount(service, query);
    }

    @Test
    public void prepareLoadsTheMscClassification() {
        assertNotNull(service.getDocumentById("ROOT"));
        // These counts come from the classification loaded at preparation, which is also the
        // source of the twelve category codes.
        assertEquals(2, count(new FetchChildrenQuery("97-XX", "MSC")));
        assertEquals(3, count(new FetchChildrenQuery("ROOT", "MSC")));
        assertEquals(12, count(onLevel("MSCArticle", "category")));
        PublicationDocument code = (PublicationDocument) service.getDocumentById("97-XX");
        assertEquals("97-XX", code.getAttributes().get("name").getValue());
        // The sort key of "97-XX" is expected without the "XX" tail.
        assertEquals("97-", code.getAttributes().get("name").getSortKey());
        PublicationDocument lp = (PublicationDocument) service.getDocumentById("46E30");
        // Formulas in code texts are stored as MathML markup.
        assertTrue(lp.getAttributes().get("subTextNoTag").getValue().contains("<mml:msup>"));
        // the classification here has fewer than 6000 codes, so the MSC manager is not ready
        Problem[] problems = service.isPrepared();
        // Exactly one problem is reported, and it comes from the MSC manager.
        assertEquals(1, problems.length);
        assertTrue(problems[0].getMessage().contains("MSCHierarchyManager"));
    }

    @Test
    public void addOnlyWhatEveryLocationsManagerAccepts() {
        PublicationDocument twoPlaces = doc("both", "Journal", "article");
        twoPlaces.addHierarchyLocation(new HierarchyLocation("MSCArticle", "doc", "11A41"));
        // The MSC level "3" location is refused, so the whole document is skipped even though its
        // Journal location is accepted.
        PublicationDocument refusedSecond = doc("half", "Journal", "article");
        refusedSecond.addHierarchyLocation(new HierarchyLocation("MSC", "3", "11Axx"));
        service.addDocuments(twoPlaces, refusedSecond, doc("jIssue", "Journal", "issue"), doc("jBad", "Journal", "chapter"),
                doc("unknown", "Conference", "paper"), doc("msc", "MSC", "1"));
        // The list overload follows the same rule. A MBookBook document is kept on level "book"
        // but not on level "article".
        service.addDocuments(Arrays.<RelationIndexDocument>asList(doc("mba", "MBookArticle", "article"),
                doc("mbb", "MBookBook", "article"), doc("mbbBook", "MBookBook", "book")));
        for (String id : new String[]{"both", "jIssue", "mba", "mbbBook"}) {
            assertNotNull(id, service.getDocumentById(id));
        }
        for (String id : new String[]{"half", "jBad", "unknown", "msc", "mbb"}) {
            assertNull(id, service.getDocumentById(id));
        }
    }

    @Test
    public void deleteOnlyWhatEveryLocationsManagerAccepts() {
        service.addDocuments(doc("d1", "Journal", "volume"), doc("d2", "MSCArticle", "doc"), doc("d3", "MBookBook", "mbook"));
        // The MSC code "11A41" is refused, and the unknown id causes no failure. Only d1 is
        // deleted.
        service.deleteDocuments("d1", "11A41", "no-such-id");
        // ROOT is refused here, while d2 is deleted. d3 is never asked for, so it stays.
        service.deleteDocuments(Arrays.asList("d2", "ROOT"));
        assertNull(service.getDocumentById("d1"));
        assertNull(service.getDocumentById("d2"));
        assertNotNull(service.getDocumentById("d3"));
        assertNotNull(service.getDocumentById("11A41"));
        assertNotNull(service.getDocumentById("ROOT"));
    }

    @Test
    public void passedOnCalls() {
        assertEquals("relationIndexService", service.getServiceId());
        assertNotNull(service.getIndexSchema());
        // The search goes straight to the index, and the token has no effect on the count.
        assertEquals(2, service.performSearch(new FetchChildrenQuery("97-XX", "MSC"), "token").getCount());
        try {
            // An empty query subclass is rejected with IllegalArgumentException.
            service.validateQuery(new RelationIndexQuery() {
            });
            fail();
        } catch (IllegalArgumentException expected) {
        }
        service.configureIndex();
        service.beginBatch();
        service.addDocuments(doc("rolled", "Journal", "journal"));
        service.rollbackBatch();
        service.beginBatch();
        service.addDocuments(doc("committed", "Journal", "journal"));
        // Inside a batch, added documents stay invisible until the commit.
        assertNull(service.getDocumentById("committed"));
        service.commitBatch();
        assertNull(service.getDocumentById("rolled"));
        assertNotNull(service.getDocumentById("committed"));
    }

    @Test
    public void mscNodeWithoutIdOrParentIdFailsPrepare() throws Exception {
        for (String file : new String[]{"msc-missing-id.xml", "msc-missing-parent-id.xml"}) {
            // A new manager is made for each file, over the same index bean, so one failure does
            // not affect the next.
            MSCHierarchyManager manager = new MSCHierarchyManager(bean("relationIndexService", RelationIndexService.class));
            manager.setClassificationFile(file);
            try {
                manager.prepare();
                fail(file);
            } catch (JDOMException expected) {
                assertTrue(expected.getMessage().startsWith("Missing '"));
            }
        }
    }

    /**
     * This method has the same signature as ContextSupport.closeContexts, so it shadows it. JUnit
     * runs only this one, and it closes the context itself.
     */
    @AfterClass
    public static void closeContexts() throws Exception {
        // Both beans are fetched before the close, because a closed context no longer hands out
        // beans.
        RelationIndexService index = bean("relationIndexService", RelationIndexService.class);
        QuavazaRelationService service = bean("relationService", QuavazaRelationService.class);
        service.addDocuments(doc("kept", "Journal", "article"));
        context.close();
        assertNotNull("closing the context empties nothing", index.getDocumentById("kept"));
        // Destroy removes the added documents and the MSC codes, but ROOT remains.
        service.destroy();
        assertNull(index.getDocumentById("kept"));
        assertNull(index.getDocumentById("97-XX"));
        assertEquals(0, index.performSearch(onLevel("MSCArticle", "category")).getCount());
        assertNotNull(index.getDocumentById("ROOT"));
    }
}
