/* Stand-in for the outside yadda API: type and mime type of an archive part. */
package pl.edu.sybeto.yadda.service2;

public class ArchiveContentPartMeta {
    protected String type;
    protected String mimeType;

    public String getType() {
        return type;
    }

    public String getMimeType() {
        return mimeType;
    }
}
