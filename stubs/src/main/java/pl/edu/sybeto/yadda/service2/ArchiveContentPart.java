/* Stand-in for the outside yadda API: an archive part with its bytes, as a batch saves it. */
package pl.edu.sybeto.yadda.service2;

public class ArchiveContentPart extends ArchiveContentPartMeta {
    private final byte[] data;

    public ArchiveContentPart(String type, String mimeType, byte[] data) {
        this.type = type;
        this.mimeType = mimeType;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
