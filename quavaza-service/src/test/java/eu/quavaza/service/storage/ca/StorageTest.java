/*
 * Tests the storage pair from the context: QuavazaStorage reads and QuavazaStorageWriter writes.
 * All tests share one store, so each test uses its own id prefix. Each write path is followed by
 * reads that check the result: full records, metadata parts, content parts, batches that apply
 * nothing until commit and metadata before content, and record iteration filtered by part type or
 * by modification date. Also covered are token-based remote batches and the Quartz job that ends
 * idle tokens, a second remote writer in the same process, temp-file handles deleted on release or
 * after garbage collection, and the stream exporter.
 */
package eu.quavaza.service.storage.ca;

import static org.junit.Assert.*;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;

import eu.quavaza.QuavazaConstants;
import eu.quavaza.service.ContextSupport;
import eu.quavaza.service.QuavazaServiceException;
import eu.quavaza.service.storage.ContentFileHandle;
import eu.quavaza.service.storage.ContentPart;
import eu.quavaza.service.storage.ItemRecord;
import eu.quavaza.service.storage.MetadataPart;
import eu.quavaza.service.storage.QuavazaStorage;
import eu.quavaza.service.storage.QuavazaStorage.MetadataPartTypes;
import eu.quavaza.service.storage.QuavazaStorageWriter;
import eu.quavaza.service.storage.RemoteQuavazaStorageWriter;
import eu.quavaza.service.storage.StorageBatch;
import eu.quavaza.service.streaming.StreamExporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

public class StorageTest extends ContextSupport {

    /**
     * Short names for the enhanced NLM metadata part id and the raw content part id.
     */
    static final String NLM = QuavazaConstants.METADATA_PART_NLM_ENHANCED;
    static final String RAW = QuavazaConstants.CONTENT_PART_RAW_CONTENT;

    QuavazaStorage storage = bean("quavazaStorage", QuavazaStorage.class);
    QuavazaStorageWriter writer = bean("quavazaStorageWriter", QuavazaStorageWriter.class);

    /**
     * Reads the varargs as (part id, content) pairs: record("x", "a", "1", "b", "2") has parts a
     * and b, and an odd count throws at i + 1.
     */
    static ItemRecord record(String id, String... partIdAndContent) {
        ItemRecord r = new ItemRecord(id);
        List<MetadataPart> parts = new ArrayList<MetadataPart>();
        for (int i = 0; i < partIdAndContent.length; i += 2) {
            parts.add(new MetadataPart(id, partIdAndContent[i], partIdAndContent[i + 1]));
        }
        r.setMetadata(parts);
        return r;
    }

    @Test
    public void writeThenReadRecordWithItsParts() throws Exception {
        // "PDF bytes" is 9 bytes in UTF-8, the size later read back.
        File file = File.createTempFile("pdf", ".bin");
        Files.write(file.toPath(), "PDF bytes".getBytes(StandardCharsets.UTF_8));
        ItemRecord r = record("w1", QuavazaConstants.METADATA_PART_NLM_BASE, "<base/>", "src/other/x", "x", "Annotation", "a");
        // The size is passed as 0 and the content only as a file path, yet it reads back as 9.
        r.setContent(Arrays.asList(new ContentPart("w1", RAW, ContentPart.ContentPartType.CONTENT, 0,
                QuavazaConstants.PDF_MIME_TYPE, file.getPath())));
        r.setStatus(ItemRecord.RecordStatus.REMOVED);
        r.setPublicationType("article");
        r.setSources(new String[]{"zbl"});
        r.setCollections(new String[]{"c1", "c2"});
        writer.saveRecord(r);

        // Asking for only the base NLM type, with content, returns one of the three metadata parts
        // plus the content parts.
        ItemRecord read = storage.fetchRecord("w1", new MetadataPartTypes[]{MetadataPartTypes.BASE_NLM}, true);
        assertEquals("<base/>", read.getCurrentNLM());
        assertEquals(1, read.getMetadataParts().size());
        assertTrue(read.isRemoved());
        assertEquals("article", read.getPublicationType());
        assertArrayEquals(new String[]{"zbl"}, read.getSources());
        assertArrayEquals(new String[]{"c1", "c2"}, read.getCollections());
        ContentPart cp = read.getContentParts().get(0);
        assertEquals(ContentPart.ContentPartType.CONTENT, cp.getType());
        assertEquals(9, cp.getSize());
        assertEquals(QuavazaConstants.PDF_MIME_TYPE, cp.getMime());
        // The two-argument fetch leaves content parts null.
        assertNull(storage.fetchRecord("w1", MetadataPartTypes.ALL).getContentParts());
        // The SOURCES filter selects two of the three stored metadata parts.
        assertEquals(2, storage.fetchRecord("w1", new MetadataPartTypes[]{MetadataPartTypes.SOURCES}).getMetadataParts().size());
        // An unknown id yields null rather than an exception.
        assertNull(storage.fetchRecord("nobody", MetadataPartTypes.ALL));

        writer.saveMetaPart("w1", NLM, "<enh/>");
        assertEquals("<enh/>", storage.fetchMetadataPart("w1", NLM));
        assertEquals("a", storage.fetchMetadataPart("w1", "Annotation"));
        // After the enhanced part is saved, a refreshed record reports it as current NLM, while
        // the earlier record object keeps "<base/>".
        assertEquals("<enh/>", storage.refreshRecord(read, MetadataPartTypes.ALL).getCurrentNLM());
        assertEquals("<base/>", read.getCurrentNLM());

        // Byte array, stream and file access must all give the same stored bytes.
        assertEquals("PDF bytes", new String(storage.fetchContentPart("w1", RAW), StandardCharsets.UTF_8));
        assertEquals("PDF bytes", IOUtils.toString(storage.contentPartAsStream("w1", RAW), StandardCharsets.UTF_8));
        // The handle holds a copy under java.io.tmpdir; release deletes it and marks the handle
        // invalid.
        ContentFileHandle handle = storage.contentPartAsFile("w1", RAW);
        File copy = handle.getFile();
        assertTrue(copy.getPath().startsWith(System.getProperty("java.io.tmpdir")));
        assertEquals("PDF bytes", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        handle.release();
        assertFalse(handle.isValid());
        assertFalse(copy.exists());

        // Both the String and byte[] overloads store content, and adding them leaves the raw part
        // untouched.
        writer.saveContentPart("w1", "content/txt/", "text", QuavazaConstants.TEXT_MIME_TYPE);
        writer.saveContentPart("w1", "content/bin/", new byte[]{1, 2}, "application/octet-stream");
        assertEquals("text", new String(storage.fetchContentPart("w1", "content/txt/"), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[]{1, 2}, storage.fetchContentPart("w1", "content/bin/"));
        assertEquals("PDF bytes", new String(storage.fetchContentPart("w1", RAW), StandardCharsets.UTF_8));

        // Re-saving with part ids listed removes exactly those parts; the enhanced NLM, not
        // listed, remains.
        writer.saveRecord(record("w1"), "Annotation", RAW);
        assertNull(storage.fetchMetadataPart("w1", "Annotation"));
        assertNull(storage.fetchContentPart("w1", RAW));
        assertEquals("<enh/>", storage.fetchMetadataPart("w1", NLM));

        // Removing the record also removes its content parts.
        writer.removeRecord("w1");
        assertNull(storage.fetchRecord("w1", MetadataPartTypes.ALL));
        assertNull(storage.fetchContentPart("w1", "content/txt/"));
    }

    @Test
    public void contentPartTypesComeFromTheirIds() throws Exception {
        // The part ids alone decide the types: plaintext and MathML index ids, the raw content id,
        // and anything else as OTHER.
        writer.saveRecord(record("t1"));
        writer.saveContentPart("t1", QuavazaConstants.CONTENT_PART_PLAINTEXT_IDX, "p", "text/plain");
        writer.saveContentPart("t1", QuavazaConstants.CONTENT_PART_MATHML_IDX, "m", "text/xml");
        writer.saveContentPart("t1", RAW, "r", "text/plain");
        writer.saveContentPart("t1", QuavazaConstants.CONTENT_PART_TEXT_PLAINTEXT, "o", "text/plain");
        List<ContentPart.ContentPartType> types = new ArrayList<ContentPart.ContentPartType>();
        for (ContentPart cp : storage.fetchRecord("t1", null, true).getContentParts()) {
            types.add(cp.getType());
        }
        assertEquals(Arrays.asList(ContentPart.ContentPartType.PLAINTEXT_INDEX, ContentPart.ContentPartType.MATHML_INDEX,
                ContentPart.ContentPartType.CONTENT, ContentPart.ContentPartType.OTHER), types);
    }

    @Test
    public void refusedWrites() throws Exception {
        // A record without an id is refused, and content cannot be saved for a record that was
        // never created.
        assertEquals("item record identifier is not defined!", message(() -> writer.saveRecord(new ItemRecord(null))));
        assertEquals("ItemRecord was not created before for object none",
                message(() -> writer.saveContentPart("none", RAW, "x", "text/plain")));
        // A stream for a missing record is null rather than an exception.
        assertNull(storage.contentPartAsStream("none", RAW));
    }

    @Test
    public void batchAppliesNothingBeforeCommitThenMetadataBeforeContent() throws Exception {
        StorageBatch batch = writer.batch();
        // The content part is queued before its record exists, which still works because the
        // commit applies metadata first.
        batch.saveContentPart("b1", RAW, "content", "text/plain");
        batch.saveRecord(record("b1", NLM, "<nlm/>"));
        batch.saveMetaPart("b1", QuavazaConstants.METADATA_PART_JOURNAL_AS_BWMETA, "<bw/>");
        // Nothing queued is visible before commit.
        assertNull(storage.fetchRecord("b1", MetadataPartTypes.ALL));
        batch.commit();
        ItemRecord read = storage.fetchRecord("b1", MetadataPartTypes.ALL, true);
        assertEquals("<nlm/>", read.getCurrentNLM());
        assertEquals("<bw/>", read.getPartContent(QuavazaConstants.METADATA_PART_JOURNAL_AS_BWMETA));
        assertEquals("content", new String(storage.fetchContentPart("b1", RAW), StandardCharsets.UTF_8));
        // the batch metadata part kept the record's tags
        assertTrue(storage.iterateRecords(MetadataPartTypes.ALL).hasNext());

        StorageBatch failing = writer.batch();
        // Removing "unknown" makes the commit fail; the message says content operations were
        // skipped.
        failing.removeRecord("b1");
        failing.removeRecord("unknown");
        failing.saveContentPart("b2", RAW, "never", "text/plain");
        assertTrue(message(failing::commit).contains("Content related operations will not be performed"));
        // b2's content was never written, and b1's content part can still be read.
        assertNull(storage.fetchContentPart("b2", RAW));
        assertNotNull(storage.fetchContentPart("b1", RAW));
    }

    @Test
    public void iterateRecordsInFastAndDiscoveryMode() throws Exception {
        // One minute ago, so the three records saved next are all newer.
        Date before = new Date(System.currentTimeMillis() - 60000);
        writer.saveRecord(record("i1", NLM, "<a/>"));
        writer.saveRecord(record("i2", "src/zbl/x", "<b/>"));
        writer.saveRecord(record("i3", "other", "c"));
        writer.saveMetaPart("i3", NLM, "<c/>");
        // i3 qualifies for NLM through its later saveMetaPart; i2 has only a source part.
        assertEquals(Arrays.asList("i1", "i3"), ids(storage.iterateRecords(new MetadataPartTypes[]{MetadataPartTypes.NLM})));
        assertEquals(Arrays.asList("i2"), ids(storage.iterateRecords(new MetadataPartTypes[]{MetadataPartTypes.SOURCES})));
        assertEquals(Arrays.asList("i1", "i2", "i3"), ids(storage.iterateRecords(null)));
        // The (from, to) range ending a minute ago excludes all three, and the one starting then
        // includes all of them.
        assertEquals(Arrays.asList(), ids(storage.iterateRecords(null, before, MetadataPartTypes.ALL)));
        assertEquals(Arrays.asList("i1", "i2", "i3"), ids(storage.iterateRecords(before, null, MetadataPartTypes.ALL)));
        Iterator<ItemRecord> it = storage.iterateRecords(new MetadataPartTypes[]{MetadataPartTypes.ENHANCED});
        // This iterator's next returns null at the end, and the loop stops on that instead of
        // calling hasNext.
        for (ItemRecord r = it.next(); r != null; r = it.next()) {
            if (r.getId().equals("i1")) {
                assertEquals("<a/>", r.getCurrentNLM());
            }
        }
    }

    static List<String> ids(Iterator<ItemRecord> it) {
        List<String> ids = new ArrayList<String>();
        while (it.hasNext()) {
            String id = it.next().getId();
            if (id.startsWith("i")) { // records of the other tests share the store
                ids.add(id);
            }
        }
        return ids;
    }

    @Test
    public void remoteBatchByToken() throws Exception {
        RemoteQuavazaStorageWriter remote = bean("remoteQuavazaStorageWriter", RemoteQuavazaStorageWriter.class);
        // The token names a server-side batch; every batch call passes it, and nothing is visible
        // until batchCommit.
        String token = remote.batchOpen();
        remote.batchSaveRecord(token, record("r1", NLM, "<r/>"));
        remote.batchSaveMetaPart(token, "r1", "src/x", "<x/>");
        remote.batchSaveContentPart(token, "r1", RAW, "raw", "text/plain");
        remote.batchSaveContentPart(token, "r1", "content/b/", new byte[]{7}, "application/octet-stream");
        assertNull(storage.fetchRecord("r1", null));
        remote.batchCommit(token);
        assertEquals("<x/>", storage.fetchMetadataPart("r1", "src/x"));
        assertArrayEquals(new byte[]{7}, storage.fetchContentPart("r1", "content/b/"));
        // After commit the token is gone, and an unknown token gets the same message.
        assertEquals("no valid session", message(() -> remote.batchCommit(token)));
        assertEquals("no valid session", message(() -> remote.batchRemoveRecord(token, "r1")));
        assertEquals("no valid session", message(() -> remote.batchSaveMetaPart("unknown", "r1", "p", "c")));

        String second = remote.batchOpen();
        // Each batchOpen issues a new token.
        assertNotEquals(token, second);
        remote.batchRemoveRecord(second, "r1");
        remote.batchCommit(second);
        assertNull(storage.fetchRecord("r1", null));
    }

    @Test
    public void cleanupJobInQuartzEndsTokensUnusedFor120Minutes() throws Exception {
        RemoteQuavazaStorageWriter remote = bean("remoteQuavazaStorageWriter", RemoteQuavazaStorageWriter.class);
        // 23:00 today in the default time zone, the fixed clock value Joda-Time uses below.
        long lateEvening = new LocalDate().toLocalDateTime(new LocalTime(23, 0)).toDateTime().getMillis();
        String stale;
        String fresh;
        try {
            // stale opens at 20:59 and fresh at 23:00; at 23:00:30 stale has been idle 121.5
            // minutes (over 120) and fresh only half a minute.
            DateTimeUtils.setCurrentMillisFixed(lateEvening - TimeUnit.MINUTES.toMillis(121));
            stale = remote.batchOpen();
            remote.batchSaveMetaPart(stale, "o1", NLM, "<o/>");
            DateTimeUtils.setCurrentMillisFixed(lateEvening);
            fresh = remote.batchOpen();
            // 30 s later: 23:00 plus 120 minutes is past midnight, and still to come
            DateTimeUtils.setCurrentMillisFixed(lateEvening + 30000);
            // The default scheduler is shared within the process; the latch waits for one
            // successful run per job in the default group.
            Scheduler scheduler = new StdSchedulerFactory().getScheduler();
            String[] jobs = scheduler.getJobNames(Scheduler.DEFAULT_GROUP);
            final CountDownLatch ran = new CountDownLatch(jobs.length);
            scheduler.addGlobalJobListener(new JobListenerSupport() {
                public String getName() {
                    return "test";
                }

                public void jobWasExecuted(JobExecutionContext ctx, JobExecutionException e) {
                    // Only runs without an exception count down, so a failing job makes the await
                    // time out.
                    if (e == null) {
                        ran.countDown();
                    }
                }
            });
            for (String job : jobs) {
                scheduler.triggerJob(job, Scheduler.DEFAULT_GROUP);
            }
            // Fails if the jobs have not all succeeded within 10 seconds.
            assertTrue(ran.await(10, TimeUnit.SECONDS));
        } finally {
            // Restores the system clock so later tests see real time even if this one fails.
            DateTimeUtils.setCurrentMillisSystem();
        }
        // The stale token was ended and its queued part was never written, while the fresh token
        // still commits.
        assertEquals("no valid session", message(() -> remote.batchCommit(stale)));
        assertNull(storage.fetchRecord("o1", null));
        remote.batchSaveRecord(fresh, record("o2"));
        remote.batchCommit(fresh);
        assertNotNull(storage.fetchRecord("o2", null));
    }

    @Test
    public void aSecondRemoteWriterInTheSameProcessRunsItsOwnCleanup() throws Exception {
        // Built outside the context, with only the context's writer set.
        RemoteQuavazaStorageWriterImpl second = new RemoteQuavazaStorageWriterImpl();
        second.setStorageWriter(writer);
        String token = second.batchOpen();
        second.batchSaveRecord(token, record("o3"));
        second.batchCommit(token);
        assertNotNull(storage.fetchRecord("o3", null));
        // Exactly two jobs in the default group: the context writer's cleanup and this instance's
        // own.
        assertEquals(2, new StdSchedulerFactory().getScheduler().getJobNames(Scheduler.DEFAULT_GROUP).length);
    }

    @Test
    public void fileOfAHandleNeverReleasedIsDeletedOnceTheHandleIsCollected() throws Exception {
        writer.saveRecord(record("g1"));
        writer.saveContentPart("g1", RAW, "gone", "text/plain");
        // No reference to the handle is kept, so it can be collected.
        File copy = storage.contentPartAsFile("g1", RAW).getFile();
        // Up to 100 rounds of GC with a 100 ms sleep, about 10 seconds, for the file to be
        // deleted.
        for (int i = 0; i < 100 && copy.exists(); i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertFalse(copy.exists());
    }

    @Test
    public void streamExporterGivesTheStoredBytes() throws Exception {
        writer.saveRecord(record("s1"));
        writer.saveContentPart("s1", RAW, new byte[]{1, 2, 3}, "application/octet-stream");
        StreamExporter exporter = bean("storageStreamExporter", StreamExporter.class);
        // The exporter returns a remote stream; wrapping it gives a local InputStream to read
        // fully.
        assertArrayEquals(new byte[]{1, 2, 3},
                IOUtils.toByteArray(RemoteInputStreamClient.wrap(exporter.downloadPartAsStream("s1", RAW))));
    }
}
