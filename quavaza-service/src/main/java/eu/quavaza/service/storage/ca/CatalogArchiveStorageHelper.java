/*
 * Converts catalog and archive objects to item records and builds the catalog tags for a record.
 * buildRecord(meta) parses the tags that buildTags writes, so both must keep the same prefixes and
 * value formats. Metadata filtering goes through fixedPartId and isOfAnyType. NLM, BASE_NLM and
 * JOURNAL_AS_BWMETA match one exact part id. Every other type matches by prefix: SOURCES by the
 * source prefix, and the rest by the enhanced prefix.
 */
package eu.quavaza.service.storage.ca;

import eu.quavaza.QuavazaConstants;
import eu.quavaza.service.storage.ContentPart;
import eu.quavaza.service.storage.ContentPart.ContentPartType;
import eu.quavaza.service.storage.ItemRecord;
import eu.quavaza.service.storage.ItemRecord.RecordStatus;
import eu.quavaza.service.storage.MetadataPart;
import eu.quavaza.service.storage.QuavazaStorage.MetadataPartTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.edu.sybeto.yadda.service2.ArchiveContentPartFacade;
import pl.edu.sybeto.yadda.service2.CatalogObject;
import pl.edu.sybeto.yadda.service2.CatalogObjectMeta;
import pl.edu.sybeto.yadda.service2.CatalogObjectPart;

/**
 * Translates between item records and catalog / archive objects. Record fields that have no place
 * of their own in the catalog (status, version, publication type, sources, collections) are kept
 * as tags, next to the {@link #ITEM_RECORD_TAG} that marks an object as an item record.
 */
public class CatalogArchiveStorageHelper {

	/**
	 * Each tag is a prefix followed directly by its value, for example "$version$3" or
	 * "$source$s1".
	 */
	public static final String ITEM_RECORD_TAG = "$item_rec$";
	static final String STATUS_TAG = "$status$";
	static final String VERSION_TAG = "$version$";
	static final String PUBLICATION_TYPE_TAG = "$pubtype$";
	static final String SOURCE_TAG = "$source$";
	static final String COLLECTION_TAG = "$collection$";

	/**
	 * Record with the metadata parts of the asked types, their content included.
	 */
	public static ItemRecord buildRecord(CatalogObject<String> catalogObj, MetadataPartTypes[] parts) {
		// The placeholder metadata built from the tags is replaced by the filtered parts with
		// their data; null types keep every part.
		return processParts(buildRecord(catalogObj), parts, catalogObj.getParts());
	}

	/**
	 * Record with every part the object holds, none of them fetched.
	 */
	public static ItemRecord buildRecord(CatalogObjectMeta meta) {
		// These defaults hold when no tag sets them, so a record saved with a null status reads
		// back as READY.
		int version = 0;
		RecordStatus status = RecordStatus.READY;
		String publicationType = null;
		List<String> sources = new ArrayList<String>();
		List<String> collections = new ArrayList<String>();
		// For status, version and publication type, a later tag overwrites an earlier one. Sources
		// and collections add up in tag order. Tags matching no prefix, such as the marker, are
		// skipped.
		for (String tag : meta.getTags()) {
			if (tag.startsWith(STATUS_TAG)) {
				// An unknown status name makes valueOf throw IllegalArgumentException, and a
				// non-numeric version makes parseInt throw NumberFormatException.
				status = RecordStatus.valueOf(tag.substring(STATUS_TAG.length()));
			} else if (tag.startsWith(VERSION_TAG)) {
				version = Integer.parseInt(tag.substring(VERSION_TAG.length()));
			} else if (tag.startsWith(PUBLICATION_TYPE_TAG)) {
				publicationType = tag.substring(PUBLICATION_TYPE_TAG.length());
			} else if (tag.startsWith(SOURCE_TAG)) {
				sources.add(tag.substring(SOURCE_TAG.length()));
			} else if (tag.startsWith(COLLECTION_TAG)) {
				collections.add(tag.substring(COLLECTION_TAG.length()));
			}
		}
		ItemRecord record = new ItemRecord(meta.getId().getId(), version, status);
		record.setTimestamp(meta.getTimestamp());
		record.setPublicationType(publicationType);
		record.setSources(sources.toArray(new String[0]));
		record.setCollections(collections.toArray(new String[0]));
		List<MetadataPart> metadata = new ArrayList<MetadataPart>();
		for (String partId : meta.getPartTypes()) {
			// Each part type becomes a part with null content, which lists what exists without
			// fetching it.
			metadata.add(new MetadataPart(record.getId(), partId, null));
		}
		record.setMetadata(metadata);
		return record;
	}

	/**
	 * Sets the record's metadata to the given parts of the required types (null: all), with their
	 * content.
	 */
	public static ItemRecord processParts(ItemRecord record, MetadataPartTypes[] required,
			Collection<CatalogObjectPart<String>> parts) {
		List<MetadataPart> metadata = new ArrayList<MetadataPart>();
		for (CatalogObjectPart<String> part : parts) {
			// A null filter keeps every part, while an empty array keeps none, because isOfAnyType
			// then finds no type to match.
			if (required == null || isOfAnyType(part.getType(), required)) {
				metadata.add(new MetadataPart(record.getId(), part.getType(), part.getData(), part.getTimestamp()));
			}
		}
		record.setMetadata(metadata);
		return record;
	}

	/**
	 * Sets the record's content to a description of each archive part.
	 */
	public static ItemRecord processContentParts(ItemRecord record, Collection<ArchiveContentPartFacade> parts) {
		List<ContentPart> content = new ArrayList<ContentPart>();
		for (ArchiveContentPartFacade part : parts) {
			content.add(new ContentPart(record.getId(), part.getType(), contentPartType(part.getType()),
					part.getSize(), part.getMimeType(), null));
		}
		record.setContent(content);
		return record;
	}

	static ContentPartType contentPartType(String partId) {
		// Exact index ids are tested before the content prefix, so they keep their index type even
		// if they also begin with that prefix.
		if (QuavazaConstants.CONTENT_PART_PLAINTEXT_IDX.equals(partId)) {
			return ContentPartType.PLAINTEXT_INDEX;
		} else if (QuavazaConstants.CONTENT_PART_MATHML_IDX.equals(partId)) {
			return ContentPartType.MATHML_INDEX;
		} else if (partId.startsWith(QuavazaConstants.CONTENT_PART_PREFIX)) {
			return ContentPartType.CONTENT;
		}
		return ContentPartType.OTHER;
	}

	/**
	 * Reads the whole stream in blocks of the given size, then closes it.
	 */
	public static byte[] readDataFromStream(int blockSize, InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] block = new byte[blockSize];
			// read may fill only part of the block, so only the first n bytes are copied; -1 marks
			// the end of the stream.
			for (int n; (n = in.read(block)) != -1; ) {
				out.write(block, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed even when a read throws.
			in.close();
		}
	}

	/**
	 * True only when every asked type names one fixed part id.
	 */
	public static boolean explicitPartsOnly(MetadataPartTypes[] types) {
		// A null or empty array gives false.
		if (types == null || types.length == 0) {
			return false;
		}
		for (MetadataPartTypes type : types) {
			// Any type without a fixed id, such as SOURCES or ALL, makes the answer false. {NLM,
			// BASE_NLM} gives true, while {NLM, SOURCES} gives false.
			if (fixedPartId(type) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The fixed part ids of the types; call only when {@link #explicitPartsOnly} holds.
	 */
	public static String[] translateToCatalogPartIds(MetadataPartTypes[] types) {
		String[] ids = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			// Ids keep the order of the types, and a type without a fixed id would give a null
			// entry.
			ids[i] = fixedPartId(types[i]);
		}
		return ids;
	}

	public static boolean atLeastOnePartApplicable(MetadataPartTypes[] types, String[] partIds) {
		// Returns at the first id that matches any type; an empty id array gives false.
		for (String partId : partIds) {
			if (isOfAnyType(partId, types)) {
				return true;
			}
		}
		return false;
	}

	public static String[] buildTags(ItemRecord record) {
		List<String> tags = new ArrayList<String>();
		// The marker always comes first, and the version is always written, even 0. For example,
		// version 2, status READY and source "s1" give ["$item_rec$", "$status$READY",
		// "$version$2", "$source$s1"].
		tags.add(ITEM_RECORD_TAG);
		if (record.getStatus() != null) {
			tags.add(STATUS_TAG + record.getStatus().name());
		}
		tags.add(VERSION_TAG + record.getVersion());
		if (record.getPublicationType() != null) {
			tags.add(PUBLICATION_TYPE_TAG + record.getPublicationType());
		}
		if (record.getSources() != null) {
			for (String source : record.getSources()) {
				tags.add(SOURCE_TAG + source);
			}
		}
		if (record.getCollections() != null) {
			for (String collection : record.getCollections()) {
				tags.add(COLLECTION_TAG + collection);
			}
		}
		return tags.toArray(new String[0]);
	}

	private static String fixedPartId(MetadataPartTypes type) {
		switch (type) {
		case NLM:
			return QuavazaConstants.METADATA_PART_NLM_ENHANCED;
		case BASE_NLM:
			return QuavazaConstants.METADATA_PART_NLM_BASE;
		case JOURNAL_AS_BWMETA:
			return QuavazaConstants.METADATA_PART_JOURNAL_AS_BWMETA;
		default:
			return null;
		}
	}

	private static boolean isOfAnyType(String partId, MetadataPartTypes[] types) {
		for (MetadataPartTypes type : types) {
			String fixed = fixedPartId(type);
			// A fixed type needs an exact id. A non-fixed type matches by prefix: the source
			// prefix for SOURCES, and the enhanced prefix for any other.
			if (fixed != null ? fixed.equals(partId)
					: partId.startsWith(type == MetadataPartTypes.SOURCES
							? QuavazaConstants.METADATA_PART_PREFIX_SOURCE : QuavazaConstants.PART_PREFIX_ENHANCED)) {
				return true;
			}
		}
		return false;
	}
}
