/* Stand-in for the outside yadda API: the read side of the metadata catalog. */
package pl.edu.sybeto.yadda.service2.catalog;

import java.util.Date;

import pl.edu.sybeto.yadda.service2.CatalogObject;
import pl.edu.sybeto.yadda.service2.CatalogObjectMeta;
import pl.edu.sybeto.yadda.service2.CatalogObjectPart;
import pl.edu.sybeto.yadda.service2.YaddaObjectID;

public interface ICatalogFacade<T> {

    /** Null for an unknown id. */
    CatalogObject<T> getObject(YaddaObjectID id) throws CatalogException;

    /** Null for an unknown id. */
    CatalogObjectMeta getObjectMetadata(YaddaObjectID id) throws CatalogException;

    /** Null for an unknown id or part; a null version asks for the current one. */
    CatalogObjectPart<T> getPart(YaddaObjectID id, String type, String version) throws CatalogException;

    /**
     * Objects that hold at least one of the part types (null: any), whose timestamp lies in the
     * range (a null end is open) and that carry every tag.
     */
    CountingIterator<CatalogObjectMeta> iterateObjects(String[] partTypes, Date from, Date to, String[] tags,
            boolean withRemoved) throws CatalogException;
}
