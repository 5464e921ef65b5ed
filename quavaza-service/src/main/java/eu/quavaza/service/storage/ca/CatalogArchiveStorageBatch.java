/*
 * Queues record changes in two lists and sends them only on commit: catalog saves and deletes go
 * to the editor facade, while archive content saves and deletes go to the storage facade.
 * removeRecord asks the archive at queue time whether content exists. saveRecord reads each
 * content file into memory as soon as it is queued, so those files must exist then rather than at
 * commit. commit sends the editor batch first and sends the storage batch only if the editor batch
 * succeeds.
 */
package eu.quavaza.service.storage.ca;

import de.schlichtherle.io.FileInputStream;

import eu.quavaza.service.QuavazaServiceException;
import eu.quavaza.service.storage.ContentPart;
import eu.quavaza.service.storage.ItemRecord;
import eu.quavaza.service.storage.MetadataPart;
import eu.quavaza.service.storage.StorageBatch;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.edu.sybeto.yadda.service2.ArchiveContentPart;
import pl.edu.sybeto.yadda.service2.ArchiveContentPartMeta;
import pl.edu.sybeto.yadda.service2.CatalogObject;
import pl.edu.sybeto.yadda.service2.CatalogObjectPart;
import pl.edu.sybeto.yadda.service2.YaddaObjectID;
import pl.edu.sybeto.yadda.service2.catalog.ICatalogFacade;
import pl.edu.sybeto.yadda.service2.editor.EditorException;
import pl.edu.sybeto.yadda.service2.editor.EditorOperation;
import pl.edu.sybeto.yadda.service2.editor.IEditor;
import pl.edu.sybeto.yadda.service2.editor.IEditorFacade;
import pl.edu.sybeto.yadda.service2.editor.SaveOperation;
import pl.edu.sybeto.yadda.service2.exception.NotFoundException;
import pl.edu.sybeto.yadda.service2.exception.ServiceException;
import pl.edu.sybeto.yadda.service2.storage.IStorage;
import pl.edu.sybeto.yadda.service2.storage.operation.DeleteOperation;
import pl.edu.sybeto.yadda.service2.storage.operation.StorageOperation;
import pl.edu.sybeto.yadda.service3.ArchiveObject2Meta;
import pl.edu.sybeto.yadda.service3.ArchiveObjectFacade;
import pl.edu.sybeto.yadda.service3.ArchiveObjectPath;
import pl.edu.sybeto.yadda.service3.archive.IArchiveFacade2;
import pl.edu.sybeto.yadda.service3.storage.IStorageFacade2;
import pl.edu.sybeto.yadda.service3.storage.operation.Save2Operation;
import pl.edu.sybeto.yadda.service3.storage.operation.SavePolicy;

/**
 * Implementation of {@link StorageBatch} interface.
 * 
 * Metadata operations are collected and committed to the editor facade in
 * bulk mode, while content operations ({@link StorageOperation}) are
 * committed to the storage facade in bulk mode.
 */
public class CatalogArchiveStorageBatch implements StorageBatch {

	/**
	 * Size of block used to perform reading of {@link FileInputStream}
	 */
	protected final int readingBlockSize = 16384;

	// collaborators ///////////////////////////////////////////////////////

	protected final IEditorFacade<String> editor;

	protected final ICatalogFacade<String> catalog;

	protected final IStorageFacade2 storage;

	protected final IArchiveFacade2 archive;

	// states //////////////////////////////////////////////////////////////

	protected final List<EditorOperation> editorOperations;

	/**
	 * Filled by removeRecord, both saveContentPart methods and saveRecord, in call order; commit
	 * does not empty this list or editorOperations, so committing twice sends the same operations
	 * again.
	 */
	protected final List<StorageOperation> storageOperations;

	/**
	 * Default charset used when string content of a part is transformed to
	 * an array of bytes
	 */
	final protected String defaultCharset;

	/**
	 * Basic constructor of a batch operation
	 * 
	 * @param defaultCharset is a charset used to encode string content into array of bytes 
	 */
	public CatalogArchiveStorageBatch(IEditorFacade<String> editor,
			ICatalogFacade<String> catalog, IStorageFacade2 storage,
			IArchiveFacade2 archive, String defaultCharset) {
		super();
		this.editor = editor;
		this.catalog = catalog;
		this.storage = storage;
		this.archive = archive;
		this.editorOperations = new ArrayList<EditorOperation>();
		this.storageOperations = new ArrayList<StorageOperation>();
		this.defaultCharset = defaultCharset;
	}

	// StorageBatch ////////////////////////////////////////////////////////

	@Override
	public void removeRecord(String eID) throws QuavazaServiceException {
		/* we can delete content only if directory exists */
		YaddaObjectID yaddaId = new YaddaObjectID(eID);
		// A content delete is queued only when the archive returns an object for the id; a
		// NotFoundException or a null result skips it, but the catalog delete below is still
		// queued.
		try {
			ArchiveObjectFacade archObj = archive.getObject(yaddaId, null,
					false);
			if (archObj != null) {
				storageOperations.add(new DeleteOperation(yaddaId));
			}
		} catch (NotFoundException e) {
			/* we ignore it */
		} catch (ServiceException e) {
			throw new QuavazaServiceException(
					"unable to check whether content for " + eID
							+ " exists!", e);
		}
		// Fully qualified because the storage DeleteOperation, imported above, has the same simple
		// name.
		pl.edu.sybeto.yadda.service2.editor.DeleteOperation delOp = new pl.edu.sybeto.yadda.service2.editor.DeleteOperation();
		delOp.setObject(yaddaId);
		editorOperations.add(delOp);
	}

	@Override
	public void saveMetaPart(String eId, String partId, String metaContent)
			throws QuavazaServiceException {
			editorOperations.add(buildMetaPartSaveOp(eId, partId, metaContent));
	}

	@Override
	public void saveContentPart(String eId, String partId, String content,
			String mimeType) throws QuavazaServiceException {
		try {
			// The text is encoded with defaultCharset, so "é" under UTF-8 becomes two bytes; an
			// unknown charset name is rethrown as QuavazaServiceException and nothing is queued.
			storageOperations.add(buildContentPartSaveOp(eId, partId, mimeType,
					content.getBytes(defaultCharset), null));
		} catch (UnsupportedEncodingException e) {
			throw new QuavazaServiceException("invalid charset: "
					+ this.defaultCharset, e);
		}
	}

	@Override
	public void saveContentPart(String eId, String partId, byte[] content,
			String mimeType) throws QuavazaServiceException {
			storageOperations.add(buildContentPartSaveOp(eId, partId, mimeType,
					content, null));
	}

	/**
	 * Saves one part into an archive object of type DIRECTORY whose path is the record id; both
	 * callers here pass null for partsToDrop, so no other part is removed.
	 */
	protected StorageOperation buildContentPartSaveOp(String eId,
			String partId, String mime, byte[] contentData,
			String[] partsToDrop) throws QuavazaServiceException {
		ArchiveObject2Meta archObjectMeta = new ArchiveObject2Meta(
				new YaddaObjectID(eId));
		archObjectMeta.setType("DIRECTORY");
		return new Save2Operation(new ArchiveObjectPath(archObjectMeta.getId()),
				archObjectMeta, null, new ArchiveContentPart[] { new ArchiveContentPart(
				partId, mime, contentData) }, partsToDrop, null,
				SavePolicy.UPDATE_IF_EXISTS);
	}

	/**
	 * Builds a catalog object holding only this one part, not a whole record.
	 */
	protected EditorOperation buildMetaPartSaveOp(String eId, String partId,
			String content) throws QuavazaServiceException {
		CatalogObject<String> catObj = new CatalogObject<String>(
				new YaddaObjectID(eId));
		catObj.addPart(new CatalogObjectPart<String>(partId, content));
		return new SaveOperation<String>(catObj, null, true);
	}

	@Override
	public void saveRecord(ItemRecord update, String... partsToDrop)
			throws QuavazaServiceException {
		// Checked first so a record without an id queues neither operation.
		if (update.getId() == null) {
			throw new QuavazaServiceException(
					"item record identifier is not defined!");
		}
		CatalogObject<String> co = new CatalogObject<String>();
		co.setId(new YaddaObjectID(update.getId()));
		co.setTimestamp(update.getTimestamp());
		co.setTags(CatalogArchiveStorageHelper.buildTags(update)); 
		if (update.getMetadataParts() != null) {
			for (MetadataPart metaPart : update.getMetadataParts()) {
				// Each part keeps its own timestamp, next to the record timestamp set on the
				// object.
				co.addPart(new CatalogObjectPart<String>(metaPart.getPartId(),
						metaPart.getTimestamp(), metaPart.getContent()));
			}
		}
		SaveOperation<String> saveOp = new SaveOperation<String>();
		saveOp.setObject(co);
		// The same drop list goes to the catalog save here and to the archive save below, so a
		// dropped part id is removed from both stores.
		saveOp.setTypesToDrop(partsToDrop);

		editorOperations.add(saveOp);
		// A record with no content parts and no parts to drop queues only the catalog save; one
		// with no content but one part to drop still queues an archive save to remove it.
		if ((update.getContentParts() != null && update.getContentParts()
				.size() > 0) || partsToDrop.length > 0) {
			storageOperations.add(buildContentPartsSaveOp(update.getId(),
					update.getContentParts(), partsToDrop));
		}
	}

	protected StorageOperation buildContentPartsSaveOp(String eId,
			Collection<ContentPart> contentParts, String[] partsToDrop)
			throws QuavazaServiceException {
		ArchiveObject2Meta archObjectMeta = new ArchiveObject2Meta(
				new YaddaObjectID(eId));
		archObjectMeta.setType("DIRECTORY");

		ArchiveContentPart[] archContentParts = null;
		if (contentParts != null && contentParts.size() > 0) {
			archContentParts = new ArchiveContentPart[contentParts.size()];
			int idx = 0;
			for (ContentPart currentPart : contentParts) {
				// Reads the whole file named by getTargetFileName into a byte array in blocks of
				// readingBlockSize (16384) bytes.
				try {
					// here we pay for physical representation of content parts
					archContentParts[idx] = new ArchiveContentPart(currentPart
							.getPartId(), currentPart.getMime(),
							CatalogArchiveStorageHelper.readDataFromStream(
									readingBlockSize, new FileInputStream(
											currentPart.getTargetFileName())));
					// idx advances only after a successful read; any failure throws, so a returned
					// array never has null slots.
					++idx;
				} catch (FileNotFoundException e) {
					throw new QuavazaServiceException(
							"unable to read content for element " + eId
									+ " and part "
									+ currentPart.getPartId(), e);
				} catch (IOException e) {
					throw new QuavazaServiceException(
							"unable to read content for element " + eId
									+ " and part "
									+ currentPart.getPartId(), e);
				}
			}
		} else {
			// An empty array, not null, so a save that only drops parts still carries a valid part
			// list.
			archContentParts = new ArchiveContentPart[0];
		}

		return new Save2Operation(new ArchiveObjectPath(archObjectMeta.getId()),
				archObjectMeta, new ArchiveContentPartMeta[0],
				archContentParts, partsToDrop, null,
				SavePolicy.UPDATE_IF_EXISTS);
	}

	@Override
	public void commit() throws QuavazaServiceException {
		// The two batches are not one transaction: an EditorException stops before any content is
		// written, but a storage failure leaves the catalog changes already applied.
		try {
			// metadata operations are performed first
			if (editorOperations.size() > 0) {
				// SEQUENTIAL runs operations in queue order, so a delete queued before a save of
				// the same id runs first.
				editor.batch(editorOperations, IEditor.EXECUTION_MODE.SEQUENTIAL);
			}
			if (storageOperations.size() > 0) {
				storage.batch(storageOperations, IStorage.EXECUTION_MODE.SEQUENTIAL);
			}
		} catch (EditorException e) {
			throw new QuavazaServiceException(
					"exception occurred while performing editor batch!"
					+ " Content related operations will not be performed", e);
		} catch (ServiceException e) {
			// Reached only from the storage batch, since an editor failure is caught by the
			// EditorException clause above.
			throw new QuavazaServiceException(
					"exception occurred while writing content batch!"
							+ " Metadata related operations which were executed before will not be withdrawn!",
					e);
		}
	}

}
