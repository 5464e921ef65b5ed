package eu.quavaza.common;

import eu.quavaza.QuavazaConstants;

/**
 * Shortens identifiers to their local part.
 */
public class IdentifierTypeShortener {

    /**
     * Strips the quavaza document urn prefix: "urn:quavaza:doc:42" gives "42". Other ids come back
     * unchanged.
     */
    public static String cutUrnBeginning(String id) {
        if (id != null && id.startsWith(QuavazaConstants.ID_PREFIX_QUAVAZA_DOC)) {
            return id.substring(QuavazaConstants.ID_PREFIX_QUAVAZA_DOC.length());
        }
        return id;
    }
}
