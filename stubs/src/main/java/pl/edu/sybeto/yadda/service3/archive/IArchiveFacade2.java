/* Stand-in for the outside yadda API: the read side of the content archive. */
package pl.edu.sybeto.yadda.service3.archive;

import pl.edu.sybeto.yadda.service2.YaddaObjectID;
import pl.edu.sybeto.yadda.service2.exception.ServiceException;
import pl.edu.sybeto.yadda.service3.ArchiveObjectFacade;

public interface IArchiveFacade2 {

    /**
     * The object with the named parts (null: all parts) and their data.
     *
     * @throws pl.edu.sybeto.yadda.service2.exception.NotFoundException for an unknown id
     */
    ArchiveObjectFacade getObject(YaddaObjectID id, String[] partTypes, boolean withRemoved) throws ServiceException;

    /** Same as getObject with every part. */
    ArchiveObjectFacade getObjectWithAllParts(YaddaObjectID id, boolean withRemoved) throws ServiceException;
}
