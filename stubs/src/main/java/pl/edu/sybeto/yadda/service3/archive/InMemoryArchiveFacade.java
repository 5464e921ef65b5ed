/*
 * Stand-in for the outside yadda archive and its storage: an in-memory store of archive objects
 * (type, typed byte parts with mime types). Beans archiveFacade and storageFacade.
 */
package pl.edu.sybeto.yadda.service3.archive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.edu.sybeto.yadda.service2.ArchiveContentPart;
import pl.edu.sybeto.yadda.service2.ArchiveContentPartFacade;
import pl.edu.sybeto.yadda.service2.YaddaObjectID;
import pl.edu.sybeto.yadda.service2.exception.NotFoundException;
import pl.edu.sybeto.yadda.service2.exception.ServiceException;
import pl.edu.sybeto.yadda.service2.storage.IStorage;
import pl.edu.sybeto.yadda.service2.storage.operation.DeleteOperation;
import pl.edu.sybeto.yadda.service2.storage.operation.StorageOperation;
import pl.edu.sybeto.yadda.service3.ArchiveObjectFacade;
import pl.edu.sybeto.yadda.service3.storage.IStorageFacade2;
import pl.edu.sybeto.yadda.service3.storage.operation.Save2Operation;
import pl.edu.sybeto.yadda.service3.storage.operation.SavePolicy;

public class InMemoryArchiveFacade implements IArchiveFacade2, IStorageFacade2 {

    private static class StoredObject {
        String type;
        YaddaObjectID parentId;
        final Map<String, String> mimeTypes = new HashMap<String, String>();
        final Map<String, byte[]> data = new LinkedHashMap<String, byte[]>();
    }

    private final Map<YaddaObjectID, StoredObject> objects = new HashMap<YaddaObjectID, StoredObject>();

    @Override
    public synchronized ArchiveObjectFacade getObject(YaddaObjectID id, String[] partTypes, boolean withRemoved)
            throws ServiceException {
        StoredObject stored = objects.get(id);
        if (stored == null) {
            throw new NotFoundException("no archive object " + id);
        }
        ArchiveObjectFacade result = new ArchiveObjectFacade();
        result.setId(id);
        result.setType(stored.type);
        result.setParentId(stored.parentId);
        for (Map.Entry<String, byte[]> part : stored.data.entrySet()) {
            if (partTypes == null || Arrays.asList(partTypes).contains(part.getKey())) {
                result.addPart(new ArchiveContentPartFacade(part.getKey(), stored.mimeTypes.get(part.getKey()),
                        part.getValue().length, new ByteArrayInputStream(part.getValue())));
            }
        }
        return result;
    }

    @Override
    public ArchiveObjectFacade getObjectWithAllParts(YaddaObjectID id, boolean withRemoved) throws ServiceException {
        return getObject(id, null, withRemoved);
    }

    @Override
    public YaddaObjectID saveObject(String path, ArchiveObjectFacade object, String[] partsToDrop, String[] tags)
            throws ServiceException {
        return saveObject(path, object, partsToDrop, tags, SavePolicy.UPDATE_IF_EXISTS);
    }

    @Override
    public synchronized YaddaObjectID saveObject(String path, ArchiveObjectFacade object, String[] partsToDrop,
            String[] tags, SavePolicy policy) throws ServiceException {
        StoredObject stored = stored(object.getId(), object.getType(), partsToDrop);
        stored.parentId = object.getParentId();
        for (ArchiveContentPartFacade part : object.getParts()) {
            try {
                stored.data.put(part.getType(), read(part.getData()));
            } catch (IOException e) {
                throw new ServiceException("unable to read part " + part.getType(), e);
            }
            stored.mimeTypes.put(part.getType(), part.getMimeType());
        }
        return object.getId();
    }

    private StoredObject stored(YaddaObjectID id, String type, String[] partsToDrop) {
        StoredObject stored = objects.get(id);
        if (stored == null) {
            stored = new StoredObject();
            objects.put(id, stored);
        }
        stored.type = type;
        for (String drop : partsToDrop == null ? new String[0] : partsToDrop) {
            stored.data.remove(drop);
            stored.mimeTypes.remove(drop);
        }
        return stored;
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Override
    public synchronized void deleteObject(YaddaObjectID id) throws ServiceException {
        if (objects.remove(id) == null) {
            throw new NotFoundException("no archive object " + id);
        }
    }

    @Override
    public synchronized void batch(List<StorageOperation> operations, IStorage.EXECUTION_MODE mode)
            throws ServiceException {
        for (StorageOperation operation : operations) {
            if (operation instanceof DeleteOperation) {
                deleteObject(((DeleteOperation) operation).getId());
            } else {
                Save2Operation save = (Save2Operation) operation;
                StoredObject stored = stored(save.getObject().getId(), save.getObject().getType(), save.getPartsToDrop());
                for (ArchiveContentPart part : save.getParts()) {
                    stored.data.put(part.getType(), part.getData());
                    stored.mimeTypes.put(part.getType(), part.getMimeType());
                }
            }
        }
    }
}
