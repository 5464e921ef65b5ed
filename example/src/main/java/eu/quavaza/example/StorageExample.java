/*
 * Runs one storage round trip through Spring-wired beans. It starts a context from the service and
 * stub XML files and takes the writer and the reader from it. It saves a record with a base NLM
 * metadata part, then stores a text content part under the same id. It reads the record back with
 * all metadata part types and prints its id, its current NLM and each content part's description
 * and bytes.
 */
package eu.quavaza.example;

import eu.quavaza.QuavazaConstants;
import eu.quavaza.service.storage.ContentPart;
import eu.quavaza.service.storage.ItemRecord;
import eu.quavaza.service.storage.MetadataPart;
import eu.quavaza.service.storage.QuavazaStorage;
import eu.quavaza.service.storage.QuavazaStorageWriter;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Saves a record with a metadata part and a content part, then reads both back.
 */
public class StorageExample {

    public static void main(String[] args) throws Exception {
        // Try-with-resources closes the context, and so shuts down its beans, when the run ends,
        // including when a call throws.
        try (ClassPathXmlApplicationContext context =
                new ClassPathXmlApplicationContext("quavaza-services.xml", "quavaza-stubs.xml")) {
            QuavazaStorageWriter writer = context.getBean("quavazaStorageWriter", QuavazaStorageWriter.class);
            QuavazaStorage storage = context.getBean("quavazaStorage", QuavazaStorage.class);

            // The id carries the document urn prefix, so cutUrnBeginning would turn it into "1".
            String id = QuavazaConstants.ID_PREFIX_QUAVAZA_DOC + "1";
            ItemRecord record = new ItemRecord(id);
            record.setMetadata(Collections.singletonList(new MetadataPart(id,
                    QuavazaConstants.METADATA_PART_NLM_BASE, "<article><title>On primes</title></article>")));
            writer.saveRecord(record);
            // The content part is a separate write addressed by the record id and a part id, not a
            // field of the record saved just above.
            writer.saveContentPart(id, QuavazaConstants.CONTENT_PART_RAW_CONTENT, "Every prime p > 2 is odd.",
                    QuavazaConstants.TEXT_MIME_TYPE);

            ItemRecord read = storage.fetchRecord(id, QuavazaStorage.MetadataPartTypes.ALL, true);
            System.out.println("record:   " + read.getId());
            System.out.println("metadata: " + read.getCurrentNLM());
            // The fetched record gives each part's id, mime type and size, and the loop reads that
            // part's bytes with a separate fetchContentPart call per part id.
            for (ContentPart part : read.getContentParts()) {
                byte[] content = storage.fetchContentPart(id, part.getPartId());
                System.out.println("content:  " + part.getPartId() + " (" + part.getMime() + ", " + part.getSize()
                        + " bytes) " + new String(content, StandardCharsets.UTF_8));
            }
        }
    }
}
