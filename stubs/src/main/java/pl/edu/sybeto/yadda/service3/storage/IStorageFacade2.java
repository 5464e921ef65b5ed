/* Stand-in for the outside yadda API: the write side of the content archive. */
package pl.edu.sybeto.yadda.service3.storage;

import java.util.List;

import pl.edu.sybeto.yadda.service2.YaddaObjectID;
import pl.edu.sybeto.yadda.service2.exception.ServiceException;
import pl.edu.sybeto.yadda.service2.storage.IStorage;
import pl.edu.sybeto.yadda.service2.storage.operation.StorageOperation;
import pl.edu.sybeto.yadda.service3.ArchiveObjectFacade;
import pl.edu.sybeto.yadda.service3.storage.operation.SavePolicy;

public interface IStorageFacade2 {

    /** Same as the five-argument form with UPDATE_IF_EXISTS. */
    YaddaObjectID saveObject(String path, ArchiveObjectFacade object, String[] partsToDrop, String[] tags)
            throws ServiceException;

    /**
     * Reads the object's part streams and writes them over the stored parts, removes partsToDrop;
     * the other stored parts stay. Gives the object's id.
     */
    YaddaObjectID saveObject(String path, ArchiveObjectFacade object, String[] partsToDrop, String[] tags,
            SavePolicy policy) throws ServiceException;

    /** @throws pl.edu.sybeto.yadda.service2.exception.NotFoundException for an unknown id */
    void deleteObject(YaddaObjectID id) throws ServiceException;

    /** Runs the operations in order; the first failure stops the batch. */
    void batch(List<StorageOperation> operations, IStorage.EXECUTION_MODE mode) throws ServiceException;
}
