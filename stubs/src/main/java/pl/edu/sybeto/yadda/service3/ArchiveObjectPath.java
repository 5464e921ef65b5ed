/* Stand-in for the outside yadda API: the path of an archive object, a root id and path segments. */
package pl.edu.sybeto.yadda.service3;

import pl.edu.sybeto.yadda.service2.YaddaObjectID;

public class ArchiveObjectPath {
    private final YaddaObjectID root;
    private final String[] path;

    public ArchiveObjectPath(YaddaObjectID root) {
        this(root, new String[0]);
    }

    public ArchiveObjectPath(YaddaObjectID root, String[] path) {
        this.root = root;
        this.path = path;
    }

    /** The root id and the segments joined by '/'. */
    public String encode() {
        StringBuilder sb = new StringBuilder(root.getId());
        for (String segment : path) {
            sb.append('/').append(segment);
        }
        return sb.toString();
    }
}
