/* Stand-in for the outside yadda API: an archive part read as a stream. getData gives the same stream each call. */
package pl.edu.sybeto.yadda.service2;

import java.io.InputStream;

public class ArchiveContentPartFacade extends ArchiveContentPartMeta {
    private final long size;
    private final InputStream data;

    public ArchiveContentPartFacade(String type, String mimeType, long size, InputStream data) {
        this.type = type;
        this.mimeType = mimeType;
        this.size = size;
        this.data = data;
    }

    /** Size in bytes, or -1 where not known yet. */
    public long getSize() {
        return size;
    }

    public InputStream getData() {
        return data;
    }
}
