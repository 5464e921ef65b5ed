/*
 * Stand-in for the outside yadda catalog and its editor: an in-memory store of catalog objects
 * (id, timestamp, tags, typed text parts). Beans catalogFacade and editorFacade.
 */
package pl.edu.sybeto.yadda.service2.catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.edu.sybeto.yadda.service2.CatalogObject;
import pl.edu.sybeto.yadda.service2.CatalogObjectMeta;
import pl.edu.sybeto.yadda.service2.CatalogObjectPart;
import pl.edu.sybeto.yadda.service2.YaddaObjectID;
import pl.edu.sybeto.yadda.service2.editor.DeleteOperation;
import pl.edu.sybeto.yadda.service2.editor.EditorException;
import pl.edu.sybeto.yadda.service2.editor.EditorOperation;
import pl.edu.sybeto.yadda.service2.editor.IEditorFacade;
import pl.edu.sybeto.yadda.service2.editor.SaveOperation;

public class InMemoryCatalogFacade implements ICatalogFacade<String>, IEditorFacade<String> {

    private final Map<String, CatalogObject<String>> objects = new LinkedHashMap<String, CatalogObject<String>>();

    private static CatalogObject<String> copy(CatalogObject<String> source) {
        CatalogObject<String> copy = new CatalogObject<String>(source.getId());
        copy.setTimestamp(source.getTimestamp());
        copy.setTags(source.getTags().clone());
        for (CatalogObjectPart<String> part : source.getParts()) {
            copy.addPart(part);
        }
        return copy;
    }

    @Override
    public synchronized CatalogObject<String> getObject(YaddaObjectID id) {
        CatalogObject<String> stored = objects.get(id.getId());
        return stored == null ? null : copy(stored);
    }

    @Override
    public CatalogObjectMeta getObjectMetadata(YaddaObjectID id) {
        return getObject(id);
    }

    @Override
    public synchronized CatalogObjectPart<String> getPart(YaddaObjectID id, String type, String version) {
        CatalogObject<String> stored = objects.get(id.getId());
        return stored == null ? null : stored.getPart(type);
    }

    @Override
    public synchronized CountingIterator<CatalogObjectMeta> iterateObjects(String[] partTypes, Date from, Date to,
            String[] tags, boolean withRemoved) {
        final List<CatalogObjectMeta> found = new ArrayList<CatalogObjectMeta>();
        for (CatalogObject<String> object : objects.values()) {
            Date time = object.getTimestamp();
            boolean inRange = (from == null || !time.before(from)) && (to == null || !time.after(to));
            boolean hasPart = partTypes == null;
            for (String type : partTypes == null ? new String[0] : partTypes) {
                hasPart |= object.getPart(type) != null;
            }
            boolean tagged = tags == null || Arrays.asList(object.getTags()).containsAll(Arrays.asList(tags));
            if (inRange && hasPart && tagged) {
                CatalogObjectMeta meta = new CatalogObjectMeta();
                meta.setId(object.getId());
                meta.setTimestamp(time);
                meta.setTags(object.getTags().clone());
                meta.setPartTypes(object.getPartTypes());
                found.add(meta);
            }
        }
        final Iterator<CatalogObjectMeta> it = found.iterator();
        return new CountingIterator<CatalogObjectMeta>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public CatalogObjectMeta next() {
                return it.next();
            }

            public int count() {
                return found.size();
            }
        };
    }

    @Override
    public void save(CatalogObject<String> object, String[] typesToDrop) throws EditorException {
        save(object, typesToDrop, false);
    }

    @Override
    public synchronized void save(CatalogObject<String> object, String[] typesToDrop, boolean update)
            throws EditorException {
        if (object.getId() == null || object.getId().getId() == null) {
            throw new EditorException("catalog object has no id");
        }
        CatalogObject<String> stored = objects.get(object.getId().getId());
        CatalogObject<String> result = stored == null ? new CatalogObject<String>(object.getId()) : copy(stored);
        if (update) {
            Set<String> tags = new HashSet<String>(Arrays.asList(result.getTags()));
            tags.addAll(Arrays.asList(object.getTags()));
            result.setTags(tags.toArray(new String[0]));
            result.setTimestamp(new Date());
        } else {
            result.setTags(object.getTags().clone());
            result.setTimestamp(object.getTimestamp() != null ? object.getTimestamp() : new Date());
        }
        for (String type : typesToDrop == null ? new String[0] : typesToDrop) {
            result.removePart(type);
        }
        for (CatalogObjectPart<String> part : object.getParts()) {
            result.addPart(new CatalogObjectPart<String>(part.getType(),
                    part.getTimestamp() != null ? part.getTimestamp() : new Date(), part.getData()));
        }
        objects.put(object.getId().getId(), result);
    }

    @Override
    public synchronized void delete(YaddaObjectID id) throws EditorException {
        if (objects.remove(id.getId()) == null) {
            throw new EditorException("no catalog object " + id);
        }
    }

    @Override
    public synchronized void batch(List<EditorOperation> operations, EXECUTION_MODE mode) throws EditorException {
        for (EditorOperation operation : operations) {
            if (operation instanceof SaveOperation) {
                SaveOperation<String> save = (SaveOperation<String>) operation;
                save(save.getObject(), save.getTypesToDrop(), save.isUpdate());
            } else {
                delete(((DeleteOperation) operation).getObject());
            }
        }
    }
}
