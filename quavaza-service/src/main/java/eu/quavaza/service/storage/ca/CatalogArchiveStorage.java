package eu.quavaza.service.storage.ca;

import eu.quavaza.service.QuavazaServiceException;
import eu.quavaza.service.storage.ContentFileHandle;
import eu.quavaza.service.storage.QuavazaStorage;
import eu.quavaza.service.storage.ItemRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;

import pl.edu.sybeto.yadda.service2.ArchiveContentPartFacade;
import pl.edu.sybeto.yadda.service2.CatalogObject;
import pl.edu.sybeto.yadda.service2.CatalogObjectMeta;
import pl.edu.sybeto.yadda.service2.CatalogObjectPart;
import pl.edu.sybeto.yadda.service2.YaddaObjectID;
import pl.edu.sybeto.yadda.service2.catalog.CatalogException;
import pl.edu.sybeto.yadda.service2.catalog.CountingIterator;
import pl.edu.sybeto.yadda.service2.catalog.ICatalogFacade;
import pl.edu.sybeto.yadda.service2.exception.NotFoundException;
import pl.edu.sybeto.yadda.service2.exception.ServiceException;
import pl.edu.sybeto.yadda.service3.ArchiveObjectFacade;
import pl.edu.sybeto.yadda.service3.archive.IArchiveFacade2;

/**
 * Catalog-Archive storage implementation.
 */
public class CatalogArchiveStorage implements QuavazaStorage, InitializingBean,
		DisposableBean {

	
	
	Logger log = LoggerFactory.getLogger(this.getClass());

	// collaborators ////////////////////////////////////////////////////////

	/**
	 * Catalog which stores metadata
	 */
	protected ICatalogFacade<String> catalog;

	/**
	 * Archive which stores content
	 */
	protected IArchiveFacade2 archive;

	// operating mode ///////////////////////////////////////////////////////

	/**
	 * Size of block while reading file into the stream
	 */
	protected int readingBlockSize = 16384;

	/**
	 * Handles created by contentPartAsFile are registered here; the cleanup task reads their
	 * references from this queue once the handles become phantom reachable.
	 */
	protected ReferenceQueue<BasicContentFileHandle> refQueue;
	/**
	 * Holds each PhantomReference strongly until the cleanup task has processed it, because a
	 * reference object that is itself collected is never enqueued.
	 */
	protected Set<PhantomReference<BasicContentFileHandle>> refSet;
	/**
	 * Wait in milliseconds for each queue poll. It also bounds how long the cleanup task takes to
	 * notice the stop flag after destroy(): up to 10 s by default.
	 */
	protected long refQueueTimeout = 10000L;

	protected TaskExecutor cleanupTaskExecutor = new SimpleAsyncTaskExecutor("CAS-cleanup-");


	/** utility fields **/
	protected final AtomicBoolean stopCleanupFlag = new AtomicBoolean(false);
	
	/**
	 * Folder where temporary content files are written.
	 */
	protected String tempContentFolder;

	/**
	 * Last number that ended a temporary file name: the time in milliseconds, or one more than the
	 * number before.
	 */
	private static final AtomicLong lastFileNumber = new AtomicLong();

	/**
	 * File handle returned by contentPartAsFile. Once released, getFile() throws and isValid() is
	 * false.
	 */
	class BasicContentFileHandle implements ContentFileHandle {
		boolean wasReleased;
		final File file;

		public BasicContentFileHandle(File file) {
			super();
			this.file = file;
			this.wasReleased = false;
		}

		@Override
		public File getFile() {
			if (!wasReleased) {
				return file;
			} else {
				throw new IllegalStateException();
			}
		}

		@Override
		public boolean isValid() {
			return !wasReleased;
		}

		@Override
		public void release() {
			// Release is idempotent: only the first call deletes the file.
			if (!wasReleased) {
				if (file != null) {
					if (file.exists()) {
						file.delete();
					}
				}
				wasReleased = true;
			}
		}

	}

	/**
	 * Phantom reference to a handle that keeps the handle's file, since the handle itself can no
	 * longer be reached once the reference is enqueued.
	 */
	static class ContentFileReference extends PhantomReference<BasicContentFileHandle> {
		final File file;

		ContentFileReference(BasicContentFileHandle handle, ReferenceQueue<BasicContentFileHandle> queue) {
			super(handle, queue);
			this.file = handle.file;
		}
	}
	
	/**
	 * Initialisation of instance fields
	 */
	public CatalogArchiveStorage() {
		this.refQueue = new ReferenceQueue<>();
		// Synchronized because callers of contentPartAsFile add to this set while the cleanup
		// thread removes from it.
		this.refSet = Collections.synchronizedSet(new HashSet<PhantomReference<BasicContentFileHandle>>());
		// default folder name
		this.tempContentFolder = System.getProperty("java.io.tmpdir") + File.separatorChar + "content_tmp";
	}
	
	/**
	 * Task which takes care of deleting files left after using 
	 * {@link ContentFileHandle} implementations. 
	 */
	class CleanupTask implements	Runnable {

		final AtomicBoolean stopCleanupFlag;

		public CleanupTask(AtomicBoolean stopCleanupFlag) {
			super();
			this.stopCleanupFlag = stopCleanupFlag;
		}

		@Override
		public void run() {
			// Runs until destroy() sets the shared flag. After that, files of handles collected
			// later are not removed by this task.
			while (!stopCleanupFlag.get()) {
				try {
					Reference<? extends BasicContentFileHandle> ref = 
											refQueue.remove(refQueueTimeout);
					if (ref != null) {
						try {
							// PhantomReference.get() always returns null, so the handle's file is
							// read from the reference.
							File file = ((ContentFileReference) ref).file;
							// Handles already released have deleted their files, so nothing is
							// deleted a second time here.
							if (file != null) {
								if (file.exists()) {
									log.debug("removing file: "
											+ file.getAbsolutePath());
									// The file path is tempContentFolder/eId/partId/millis, so the
									// parent is the part directory and the grandparent is the
									// element directory.
									String parentDirName = file.getParent();
									File parentDir = new File(parentDirName);
									String grandparentDirName = parentDir.getParent();
									File grandparentDir = new File(grandparentDirName);
									file.delete();
									try {
										// File.delete() on a directory succeeds only when it is
										// empty, so directories still shared with other files
										// stay. Because of short-circuiting, the element directory
										// is tried only after the part directory was removed.
										if (parentDir.delete() && grandparentDir.delete()) {
											log.debug("removed directories: " + parentDirName + " and " + grandparentDirName);
										}
									} catch (SecurityException e) {
										// we do not care about it
									}
								}
							}
							// we clear it anyway
							ref.clear();
							// Dropping the entry lets the reference object itself be collected.
							refSet.remove(ref);
						} catch (Exception e) {
							log.error("exception occurred when handling reference to BasicContentFileHandle", e);
						}
					}
				} catch (Exception e) {
					log.error(
							"Exception occurred when waiting for reference entry in queue",
							e);
				}
			}
			log.debug(CleanupTask.class.getName() + " has finished its job");
		}
	}

	// InitializingBean /////////////////////////////////////////////////////

	@Override
	public void afterPropertiesSet() throws Exception {
		log.debug("initializing bean " + this.getClass().getName() + " by starting cleaning thread");
		// Starts exactly one cleanup task per call. The default executor runs it on a new thread.
		this.cleanupTaskExecutor.execute(new CleanupTask(this.stopCleanupFlag));
	}

	// DisposableBean ///////////////////////////////////////////////////////

	@Override
	public void destroy() throws Exception {
		log.debug("finalizing bean " + this.getClass().getName() + " by stopping cleaning thread");
		// Only signals the task; it ends after its current queue wait returns.
		this.stopCleanupFlag.set(true);
	}

	// QuavazaStorage /////////////////////////////////////////////////////////

	@Override
	public ItemRecord fetchRecord(String eID,
			MetadataPartTypes[] metaToBeFetched) throws QuavazaServiceException {
		return fetchRecord(eID, metaToBeFetched, false);
	}

	@Override
	// TODO: extract YaddaException from QuavazaServiceException
	public ItemRecord fetchRecord(String eID,
			MetadataPartTypes[] metaToBeFetched, boolean fetchContentInfo)
			throws QuavazaServiceException {
		try {
			YaddaObjectID id = new YaddaObjectID(eID);
			CatalogObject<String> catalogObj = catalog.getObject(id);
			// An unknown id yields null, not an exception.
			if (catalogObj == null) {
				return null;
			}
			ItemRecord result = CatalogArchiveStorageHelper.buildRecord(
					catalogObj, metaToBeFetched);
			try {
				// If the archive has no object for this id, NotFoundException leaves the
				// metadata-only record as the result.
				return fetchContentInfo ? CatalogArchiveStorageHelper
						.processContentParts(result, archive
								.getObjectWithAllParts(id, false).getParts())
						: result;
			} catch (NotFoundException e) {
				// we return result anyway
			} catch (ServiceException e) {
				throw new QuavazaServiceException(
						"exception occurred when fetching content information",
						e);
			}

			return result;
		} catch (CatalogException e) {
			throw new QuavazaServiceException("unable to retrieve item record for id "
					+ eID, e);
		}
	}

	@Override
	public ItemRecord refreshRecord(ItemRecord record,
			MetadataPartTypes[] required) throws QuavazaServiceException {
		try {
			CatalogObject<String> catalogObj = catalog.getObject(new YaddaObjectID(
					record.getId()));
			if (catalogObj == null) {
				throw new QuavazaServiceException("unable to refresh record "
						+ record.getId() + ", no such entry found in storage!");
			}
			// Applies the parts to a clone of the record, not to the argument itself. A missing
			// catalog entry is reported as an exception, unlike fetchRecord.
			return CatalogArchiveStorageHelper.processParts(record.clone(),
					required, catalogObj.getParts());
		} catch (CatalogException e) {
			throw new QuavazaServiceException("unable to retrieve item record for id "
					+ record.getId(), e);
		}
	}

	@Override
	public String fetchMetadataPart(String eID, String partId)
			throws QuavazaServiceException {
		try {
			CatalogObjectPart<String> part = catalog.getPart(new YaddaObjectID(
					eID), partId, null);
			// A missing part gives null.
			return part != null ? part.getData() : null;
		} catch (CatalogException e) {
			throw new QuavazaServiceException("unable to retrieve part " + partId
					+ " from record " + eID, e);
		}
	}

	@Override
	public ContentFileHandle contentPartAsFile(String eID, String partId)
			throws QuavazaServiceException {
		ArchiveContentPartFacade part = fetchContentFromArchive(eID, partId);
		if (part != null) {
			try {
				// The path ends in the current time in milliseconds, or one more than the last file's
				// number, so repeated requests for the same part get separate files.
				File targetFile = new File(generateTargetFilePath(eID, partId,
						part));
				// automatic creation of parent directories
				targetFile.getParentFile().mkdirs();
				
				// File streams are copied channel to channel. Any other stream goes through
				// IOUtils.copy, and the part stream is closed afterwards.
				if (part.getData() instanceof FileInputStream) {
					FileChannel srcChannel = null, destChannel = null;
					try {
						srcChannel = ((FileInputStream) part.getData()).getChannel();
						destChannel = new FileOutputStream(targetFile).getChannel();
						destChannel.transferFrom(srcChannel, 0, srcChannel.size());
					} finally {
						if (srcChannel != null) {
							srcChannel.close();
						}
						if (destChannel != null) {
							destChannel.close();
						}
					}
				} else {
					FileOutputStream fos = new FileOutputStream(targetFile);
					try {
						IOUtils.copy(part.getData(), fos);
					} finally {
						part.getData().close();
						fos.flush();
						fos.close();
					}
				}
				// we assume that file was written correctly 
				BasicContentFileHandle handle = new BasicContentFileHandle(
						targetFile);
				// Registering a phantom reference lets the cleanup task delete the file after the
				// handle is garbage collected without release() having been called.
				refSet.add(new ContentFileReference(handle, refQueue));
				return handle;
			} catch (FileNotFoundException e) {
				throw new QuavazaServiceException("unable to create output file!",
						e);
			} catch (IOException e) {
				throw new QuavazaServiceException("unable to write output file!",
						e);
			}
		}
		// Null when the archive has no such object.
		return null;
	}

	/**
	 * Internal method used as a support for {@link #contentPartAsFile} method. 
	 * Generates target file path for physical representation of content part 
	 * identified by given id.  
	 */
	protected String generateTargetFilePath(String eId, String partId,
											ArchiveContentPartFacade part) {
		// for now we do not implement any hierarchy algorithms
		// TODO: replace it!
		StringBuffer strBuff = new StringBuffer(this.tempContentFolder);
		strBuff.append(File.separatorChar);
		strBuff.append(normalizeElementId(eId));
		strBuff.append(File.separatorChar);
		strBuff.append(normalizePartId(partId));
		strBuff.append(File.separatorChar);
		// Example: element "e1", part "pdf" and time 1000 give <tempContentFolder>/e1/pdf/1000.
		strBuff.append(lastFileNumber.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
		return strBuff.toString();
	}

	/**
	 * Helper method. By default, no action is taken
	 */
	protected String normalizeElementId(String eId) {
		// Returned unchanged, so separator characters in the element id add path levels.
		return eId;
	}

	/**
	 * Helper method. Basic action.
	 */
	protected String normalizePartId(String partId) {
		// Keeps the part id to a single path level. On a system using '/', "a/b" becomes "a_b".
		return partId.replace(File.separatorChar, '_');
	}
	
	@Override
	public InputStream contentPartAsStream(String eID, String partId)
			throws QuavazaServiceException {
		ArchiveContentPartFacade part = fetchContentFromArchive(eID, partId);
		// The caller receives the archive stream directly and is responsible for closing it.
		return part != null ? part.getData() : null;
	}

	@Override
	public byte[] fetchContentPart(String id, String partId)
			throws QuavazaServiceException {
		// FIXME: how about streaming?
		ArchiveContentPartFacade part = fetchContentFromArchive(id, partId);
		if (part != null && part.getData() != null) {
			try {
				// Reads the whole part into memory in blocks of readingBlockSize bytes.
				return CatalogArchiveStorageHelper.readDataFromStream(
						readingBlockSize, part.getData());
			} catch (IOException e) {
				throw new QuavazaServiceException(
						"unable to read stream of content part " + partId
								+ " for object " + id, e);
			}
		} else {
			return null;
		}
	}

	/**
	 * method encapsulating communication with archive 
	 */
	protected ArchiveContentPartFacade fetchContentFromArchive(String id,
			String partId) throws QuavazaServiceException {
		try {
			ArchiveObjectFacade archObj = archive.getObject(new YaddaObjectID(
					id), new String[] { partId }, false);
			return archObj.getPart(partId);
		} catch (NotFoundException e) {
			return null;
		} catch (ServiceException e) {
			throw new QuavazaServiceException("unable to fetch content part "
					+ partId + " for object " + id, e);
		}
	}

	@Override
	public Iterator<ItemRecord> iterateRecords(Date from, Date to,
			MetadataPartTypes[] metaToBeFetched) throws QuavazaServiceException {
		try {
			// When only explicit parts are requested, the catalog filters by their part ids, so
			// every returned object is usable. Otherwise all objects tagged "$item_rec$" are
			// scanned and filtered in the iterator.
			if (CatalogArchiveStorageHelper
					.explicitPartsOnly(metaToBeFetched)) {
				log.info("creating iterator working in fast performance mode");
				return new ItemRecordIterator(catalog.iterateObjects(
						CatalogArchiveStorageHelper
								.translateToCatalogPartIds(metaToBeFetched),
						from, to, new String[] { CatalogArchiveStorageHelper.ITEM_RECORD_TAG }, 
						false),
						metaToBeFetched, true);
			} else {
				log.info("creating iterator working in element discovery mode");
				return new ItemRecordIterator(catalog.iterateObjects(null, from,
						to, new String[] { CatalogArchiveStorageHelper.ITEM_RECORD_TAG }, false),
						metaToBeFetched, false);
			}
		} catch (CatalogException e) {
			throw new QuavazaServiceException(e);
		}
	}


	@Override
	public Iterator<ItemRecord> iterateRecords(
			MetadataPartTypes[] metaToBeFetched) throws QuavazaServiceException {
		// Null dates are passed for both ends of the range.
		return iterateRecords(null, null, metaToBeFetched);
	}

	/**
	 * Custom merging iterator which operates on underlying catalog-based iterator which is needed as we decided 
	 * not to return empty {@link eu.quavaza.service.storage.ItemRecord} instances in this iterator.
	 */
	protected class ItemRecordIterator implements CountingIterator<ItemRecord> {
		// underlying catalog iteration facility
		private final CountingIterator<CatalogObjectMeta> catIt;
		// set of parts which are needed 
		private final MetadataPartTypes[] metaToBeFetched;
		// flag which indicates that every ItemRecord has to be included in processing
		private final boolean allElementsApplicable;
		// current ItemRecord object
		private ItemRecord currentRecord = null;
		// if true - the next ItemRecord has already been fetched into currentRecord
		private boolean nextCheckPerformed = false;

		/**
		 * @param allElementsApplicable
		 *            if true, then every {@link CatalogObjectMeta} object
		 *            returned by 'catIt' is suitable
		 */
		public ItemRecordIterator(CountingIterator<CatalogObjectMeta> catIt,
				MetadataPartTypes[] metaToBeFetched, boolean allElementsApplicable) {
			this.catIt = catIt;
			this.metaToBeFetched = metaToBeFetched;
			this.allElementsApplicable = allElementsApplicable;
		}

		@Override
		public boolean hasNext() {
			// Prefetches one record and caches it, so repeated hasNext() calls do not advance the
			// catalog iterator.
			if (!nextCheckPerformed) {
				currentRecord = getNextInternal();
				nextCheckPerformed = true;
			}
			return currentRecord != null;
		}

		@Override
		public ItemRecord next() {
			if (!nextCheckPerformed) {
				// we call it in order to force catalog to iterate to
				// next element.
				hasNext();
			}
			nextCheckPerformed = false;
			// At the end of the iteration this returns null rather than throwing
			// NoSuchElementException.
			return currentRecord;
		}

		protected ItemRecord getNextInternal() {
			while (catIt.hasNext()) {
				CatalogObjectMeta currentCatObj = catIt.next();
				// we return full record
				if (metaToBeFetched == null) {
					return CatalogArchiveStorageHelper
							.buildRecord(currentCatObj);
				}
				// Objects with none of the requested part types are skipped, which is how empty
				// records are kept out.
				if (!allElementsApplicable
						&& !CatalogArchiveStorageHelper
								.atLeastOnePartApplicable(metaToBeFetched,
										currentCatObj.getPartTypes())) {
					continue;
				}
				try {
					// Costs one extra catalog lookup per returned record to load the part
					// contents.
					return CatalogArchiveStorageHelper
							.processParts(CatalogArchiveStorageHelper
									.buildRecord(currentCatObj), metaToBeFetched,
									catalog.getObject(currentCatObj.getId())
											.getParts());
				} catch (CatalogException e) {
					// we expect access to this object to succeed
					throw new RuntimeException(
							"unexpected exception when retrieving catalog parts for object: "
									+ currentCatObj.getId());
				}
			}
			return null;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException(
					"removal is unsupported when iterating over ItemRecord objects");
		}

		@Override
		public int count() {
			// This is the underlying catalog iterator's count, not the number of records left
			// after this iterator's filtering.
			return this.catIt.count();
		}
	}

	// setters //////////////////////////////////////////////////////////////

	public void setCatalog(ICatalogFacade<String> catalog) {
		this.catalog = catalog;
	}

	public void setArchive(IArchiveFacade2 archive) {
		this.archive = archive;
	}

	public void setReadingBlockSize(int readingBlockSize) {
		this.readingBlockSize = readingBlockSize;
	}

	public void setTempContentFolder(String tempContentFolder) {
		this.tempContentFolder = tempContentFolder;
	}

	public void setRefQueueTimeout(long refQueueTimeout) {
		this.refQueueTimeout = refQueueTimeout;
	}

	public void setCleanupTaskExecutor(TaskExecutor cleanupTaskExecutor) {
		this.cleanupTaskExecutor = cleanupTaskExecutor;
	}
}
