/*
 * Pairs a ContentPart's description with its bytes, which is how
 * EnhancerProcessMessage.addContentPart stores each new content part.
 */
package eu.quavaza.service.process;

import eu.quavaza.service.storage.ContentPart;

public class StoredContentPart  {
    byte[] content;
    ContentPart meta;

    public ContentPart getMeta() {
        return meta;
    }

    public byte[] getContent() {
        return content;
    }

    public StoredContentPart(final ContentPart meta, final byte[] content) {
        this.content = content;
        this.meta = meta;
    }
}
