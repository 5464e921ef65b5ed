package eu.quavaza.service.storage;

import java.io.File;

/**
 * A content part copied to a local file. The caller releases it when done, which deletes the file.
 */
public interface ContentFileHandle {

    /**
     * The local file holding the content.
     */
    File getFile();

    /**
     * False once the handle was released.
     */
    boolean isValid();

    /**
     * Deletes the file; the handle is no longer valid afterwards.
     */
    void release();
}
