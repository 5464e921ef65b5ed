/*
 * Stores item records in two backends under one YaddaObjectID built from the record id: catalog
 * metadata goes through the editor and catalog facades, and binary content parts go through the
 * archive and storage facades. saveRecord builds a CatalogObject from the record, saves it with
 * the editor, then writes content parts or drops as one DIRECTORY archive object. Single
 * content-part saves may first check the catalog record, then add the part to the existing archive
 * object or create a new one. removeRecord clears storage and then the catalog. The facades come
 * in through setters and must be set before any call.
 */
package eu.quavaza.service.storage.ca;

import de.schlichtherle.io.FileInputStream;

import eu.quavaza.service.QuavazaServiceException;
import eu.quavaza.service.storage.ContentPart;
import eu.quavaza.service.storage.QuavazaStorageWriter;
import eu.quavaza.service.storage.ItemRecord;
import eu.quavaza.service.storage.MetadataPart;
import eu.quavaza.service.storage.StorageBatch;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;

import org.apache.velocity.util.StringUtils;

import pl.edu.sybeto.yadda.service2.CatalogObject;
import pl.edu.sybeto.yadda.service2.CatalogObjectPart;
import pl.edu.sybeto.yadda.service2.YaddaObjectID;
import pl.edu.sybeto.yadda.service2.catalog.CatalogException;
import pl.edu.sybeto.yadda.service2.catalog.ICatalogFacade;
import pl.edu.sybeto.yadda.service2.editor.EditorException;
import pl.edu.sybeto.yadda.service2.editor.IEditorFacade;
import pl.edu.sybeto.yadda.service2.exception.NotFoundException;
import pl.edu.sybeto.yadda.service2.exception.ServiceException;
import pl.edu.sybeto.yadda.service3.ArchiveObjectFacade;
import pl.edu.sybeto.yadda.service3.ArchiveObjectPath;
import pl.edu.sybeto.yadda.service3.archive.IArchiveFacade2;
import pl.edu.sybeto.yadda.service3.storage.IStorageFacade2;
import pl.edu.sybeto.yadda.service3.storage.operation.SavePolicy;

public class CatalogArchiveStorageWriter implements QuavazaStorageWriter {
	
	/**
	 * Joins item id and part id in buildPartId; for example, "a" and "b" give "a#b".
	 */
	public static final String PART_ID_DELIM = "#";
	
	protected IEditorFacade<String> editor;
	protected ICatalogFacade<String> catalog;
	
	protected IStorageFacade2 storage;
	protected IArchiveFacade2 archive;
	
	/**
	 * Encodes String content in saveContentPart and is passed to each batch; an unknown charset
	 * name fails only when content is encoded.
	 */
	protected String defaultCharset = "utf8";
	
	/**
	 * When true, the single-part saves refuse to write unless the catalog holds metadata for the
	 * id; saveContentParts, reached from saveRecord, never checks.
	 */
	protected boolean checkItemRecordBeforeSavingContent = true;
	

	@Override
	public StorageBatch batch() {
		// The batch receives the references these fields hold now, so setters called later do not
		// reach batches already created.
		return new CatalogArchiveStorageBatch(editor, catalog, storage, archive, defaultCharset);
	}

	@Override
	public void removeRecord(String eID) throws QuavazaServiceException {
		
		try {
			try {
				YaddaObjectID yaddaId = new YaddaObjectID(eID);
				// check to see if archive object actually exists. if so, delete it
				if (archive.getObject(yaddaId, null, false)!=null) {
					storage.deleteObject(yaddaId);
				}
			} catch (NotFoundException e) {
				// do nothing
			} 
			editor.delete(new YaddaObjectID(eID));
		} catch (EditorException e) {
			throw new QuavazaServiceException(e);
		} catch (ServiceException e) {
			throw new QuavazaServiceException(e);
		}
		
	}

	@Override
	public void saveRecord(ItemRecord update, String ...partsToDrop) throws QuavazaServiceException {
		
		try {
			
			// Checked before anything is built, so a record without an id writes to neither
			// backend.
			if (update.getId() == null) {
				throw new QuavazaServiceException("item record identifier is not defined!");
			}
			
			CatalogObject<String> co = new CatalogObject<String>();
			co.setId(new YaddaObjectID(update.getId()));
			co.setTimestamp(update.getTimestamp());
			co.setTags(CatalogArchiveStorageHelper.buildTags(update));
			
			
			if (update.getMetadataParts() != null) {
				for (MetadataPart metaPart : update.getMetadataParts()) {
					co.addPart(new CatalogObjectPart(metaPart.getPartId(), metaPart.getTimestamp(), metaPart.getContent()));			
				}
			}
			
			// The same partsToDrop names are also passed on to storage below, so one name drops
			// the part in both backends.
			editor.save(co, partsToDrop, false);
			
			// partsToDrop must not be null; a varargs call with no names gives an empty array. The
			// catalog is already saved here, so a failure in storage leaves the new catalog record
			// in place.
			if ((update.getContentParts() != null && update.getContentParts().size() > 0) || partsToDrop.length > 0) {
				saveContentParts(update.getId(), update.getContentParts(), partsToDrop);
			}
		} catch (CatalogException ex) {
			throw new QuavazaServiceException(ex);
		}
		
	}

	@Override
	public void saveMetaPart(String eId, String partId, String metaContent) throws QuavazaServiceException {
		saveMetaPartInternal(eId, partId, metaContent);
	}

	@Override
	public void saveContentPart(String eId, String partId, String content, String mimeType) throws QuavazaServiceException {
		
		try {
			
			// TODO: consider using with charset encoding dedicated Reader instead
			saveContentPart(eId, partId, mimeType, new BufferedInputStream(new ByteArrayInputStream(content.getBytes(defaultCharset))));
			
		} catch (UnsupportedEncodingException e) {
			throw new QuavazaServiceException("invalid charset: " + defaultCharset, e);
		}
		
	}

	@Override
	public void saveContentPart(String eId, String partId, byte[] content, String mimeType) throws QuavazaServiceException {
		
		saveContentPart(eId, partId, mimeType, new BufferedInputStream(new ByteArrayInputStream(content)));
		
	}
	
	
	protected void saveMetaPartInternal(String eId, String partId, String content) throws QuavazaServiceException {
		
		try {
			// The stored object is read first so the new part joins its existing parts; a missing
			// object is an error and nothing is created.
			CatalogObject<String> catObj  = catalog.getObject(new YaddaObjectID(eId));
			if (catObj == null) {
				throw new QuavazaServiceException("catalog object for id " + eId + " does not exist!");
			}
			
			catObj.addPart(new CatalogObjectPart(partId, content));
			editor.save(catObj, null);
			
		} catch (CatalogException e) {
			throw new QuavazaServiceException("unable to retrieve or save catalog object for id " + eId, e);
		}
		
	}
	
	/**
	 * Stores each part as its own child archive object under a root DIRECTORY object, and creates
	 * the root when the lookup throws NotFoundException.
	 */
	@Deprecated
	protected void saveContentPartWithinNestedObjects(String eId, String partId, String mime, InputStream contentInputStream) throws QuavazaServiceException {
		
		YaddaObjectID parentId;
		
		try {
		
			parentId = archive.getObject(new YaddaObjectID(eId), new String[] {}, false).getId();
		
		} catch (NotFoundException e) {
			
			ArchiveObjectFacade rootObj = new ArchiveObjectFacade();
			rootObj.setId(new YaddaObjectID(eId));
			rootObj.setType("DIRECTORY");
			
			try {
				parentId = storage.saveObject((new ArchiveObjectPath(rootObj.getId())).encode(), rootObj, null, null);
			} catch (ServiceException ex) {
				throw new QuavazaServiceException("exception ocurred when saving root object for id " + eId, ex);
			}
		
		} catch (ServiceException e) {
			throw new QuavazaServiceException("unable to get root archive object for id " + eId, e);
		}
		
		
		ArchiveObjectFacade partObject = new ArchiveObjectFacade();
		// The child id is built as eId#partId, while its storage path below splits eId/partId.
		partObject.setId(buildPartId(eId, partId));
		
		partObject.setParentId(parentId);
		partObject.setParentRelationName("part_root");
		partObject.addPart(partId, mime, contentInputStream);
		
		
		try {
			storage.saveObject((new ArchiveObjectPath(parentId, buildPartPath(eId, partId))).encode(), partObject, null, null);
		} catch (ServiceException e) {
			throw new QuavazaServiceException("unable to write part " + partId, e);
		}
		
	}
	
	protected void saveContentPart(String eId, String partId, String mime, InputStream contentInputStream) throws QuavazaServiceException {
		
		// Runs before any archive access, so a missing catalog record stops the write completely.
		if (this.checkItemRecordBeforeSavingContent && !checkItemRecordExists(eId)) {
			throw new QuavazaServiceException("ItemRecord was not created before for object " + eId);
		}
		
		try {
			// The existing archive object is fetched, the part is added, and the whole object is
			// saved back under its own id.
			ArchiveObjectFacade archObject = archive.getObject(new YaddaObjectID(eId), new String[] {}, false);
			
			archObject.addPart(partId, mime, contentInputStream);
			
			try {
				storage.saveObject((new ArchiveObjectPath(archObject.getId())).encode(), archObject, null, null);
			} catch (ServiceException e) {
				throw new QuavazaServiceException("unable to write part " + partId, e);
			}
		
		} catch (NotFoundException e) {
			
			// No archive object exists yet, so a new DIRECTORY object is saved holding only this
			// part.
			ArchiveObjectFacade archObject = new ArchiveObjectFacade();
			archObject.setId(new YaddaObjectID(eId));
			archObject.setType("DIRECTORY");
			archObject.addPart(partId, mime, contentInputStream);
			
			try {
				storage.saveObject( (new ArchiveObjectPath(archObject.getId()).encode()), archObject, null, null);
			} catch (ServiceException ex) {
				throw new QuavazaServiceException("exception ocurred when saving archive object for id " + eId, ex);
			}
		
		} catch (ServiceException e) {
			throw new QuavazaServiceException("unable to get root archive object for id " + eId, e);
		}

	}
	
	protected boolean checkItemRecordExists(String eId) throws QuavazaServiceException {
		try {
			// A record counts as existing when the catalog returns non-null metadata for the id.
			return (catalog.getObjectMetadata(new YaddaObjectID(eId)) != null);
		} catch (CatalogException e) {
			throw new QuavazaServiceException("exception occurred while checking existence of item record for id " + eId, e);
		}
	}
	
	protected void saveContentParts(String eId, Collection<ContentPart> contentParts, String[] partsToDrop) throws QuavazaServiceException {
		
		try {
			// The object is built fresh with only the new parts; it does not read the stored one,
			// so merging relies on SavePolicy.UPDATE_IF_EXISTS and the drop list.
			ArchiveObjectFacade archObject = new ArchiveObjectFacade();
			archObject.setId(new YaddaObjectID(eId));
			archObject.setType("DIRECTORY");
			
			if (contentParts != null) {
				for (ContentPart currentPart : contentParts) {
					
					// Each part is read from the file named by getTargetFileName. All files are
					// opened before saveObject, so one missing file aborts the save before
					// anything reaches storage.
					archObject.addPart(currentPart.getPartId(), currentPart.getMime(), new FileInputStream(currentPart.getTargetFileName()));
						
				}
			}
			
			storage.saveObject((new ArchiveObjectPath(archObject.getId())).encode(), archObject, partsToDrop, null, SavePolicy.UPDATE_IF_EXISTS);
			
		} catch (ServiceException ex) {
			throw new QuavazaServiceException("exception ocurred when saving archive object for id " + eId, ex);
		} catch (FileNotFoundException ex) {
			throw new QuavazaServiceException("unable to find content file when saving contents for object: " + eId, ex);
		}
		
	}
	
	
	
	@Deprecated
	protected YaddaObjectID buildPartId(String eId, String partId) {
		return new YaddaObjectID(eId + PART_ID_DELIM + partId);
	}
	
	@Deprecated
	protected String[] buildPartPath(String eId, String partId) {
		String delim = "/";
		// Splits on "/", so an eId that contains slashes adds segments; for example, eId "a/b" and
		// part "c" give "a", "b", "c".
		return StringUtils.split(eId + delim + partId, delim);
	}

	// ----------- SETTERS ------------------------------------------------------------------------------------
	
	public void setEditor(IEditorFacade<String> editor) {
		this.editor = editor;
	}

	public void setCatalog(ICatalogFacade<String> catalog) {
		this.catalog = catalog;
	}

	public void setStorage(IStorageFacade2 storage) {
		this.storage = storage;
	}

	public void setArchive(IArchiveFacade2 archive) {
		this.archive = archive;
	}

	public void setDefaultCharset(String defaultCharset) {
		this.defaultCharset = defaultCharset;
	}

	public void setCheckItemRecordBeforeSavingContent(
			boolean checkItemRecordBeforeSavingContent) {
		// Setting this to false lets single content parts be stored even when no catalog record
		// exists.
		this.checkItemRecordBeforeSavingContent = checkItemRecordBeforeSavingContent;
	}


}
