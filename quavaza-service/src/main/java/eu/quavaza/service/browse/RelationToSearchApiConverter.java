/*
 * Translates between publication documents and the search library's model. It adds criteria and
 * orderings to browse queries, rebuilds PublicationDocument objects from hits, and flattens
 * documents into IndexDocument fields for indexing. Hierarchy placement goes into f_ fields, some
 * holding compound values such as "LEVEL__parentId", and each attribute's sort key goes into a
 * sibling field with the "_sort" suffix. Indexing and querying share these encodings, so
 * convertDocuments and the criterion builders must change together.
 */
package eu.quavaza.service.browse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.edu.sybeto.ceon.search.model.indexing.IndexDocument;
import pl.edu.sybeto.ceon.search.model.indexing.impl.IndexDocumentImpl;
import pl.edu.sybeto.ceon.search.model.query.Order;
import pl.edu.sybeto.ceon.search.model.query.SearchCriterion;
import pl.edu.sybeto.ceon.search.model.query.SearchQuery;
import pl.edu.sybeto.ceon.search.model.query.criteria.FieldCriterion;
import pl.edu.sybeto.ceon.search.model.searching.FieldRequest;
import pl.edu.sybeto.ceon.search.model.searching.ResultField;
import pl.edu.sybeto.ceon.search.model.searching.ResultsFormat;
import pl.edu.sybeto.ceon.search.model.searching.SearchResult;
import pl.edu.sybeto.ceon.search.model.searching.SearchResults;
import pl.edu.sybeto.synat.api.services.common.Sortable;
import pl.edu.sybeto.synat.api.services.index.relations.model.HierarchyLocation;
import pl.edu.sybeto.synat.api.services.index.relations.model.PublicationDocument;
import pl.edu.sybeto.synat.api.services.index.relations.query.RelationDirection;
import pl.edu.sybeto.synat.api.services.index.relations.result.HorizontalRelationDescription;
import pl.edu.sybeto.synat.api.services.index.relations.result.RelationIndexSearchResult;
import pl.edu.sybeto.synat.api.services.index.relations.result.RelationIndexSearchResultItem;

public class RelationToSearchApiConverter {
	
	/**
	 * Joins an enum name and a document id in compound fields, e.g. level L and parent "doc1" give
	 * "L__doc1"; an id containing this separator cannot be decoded back.
	 */
	private static final String FIELD_VALUE_PART_SEPARATOR = "__";
	
	private static final Logger log = LoggerFactory.getLogger(RelationToSearchApiConverter.class);

	/**
	 * Bucket for names whose lowercased first character is outside a to z, and for empty names.
	 */
	public static final String OTHER_CHARACTER = "^";
	
	private static final HorizontalRelationDescription dummyRelation = new HorizontalRelationDescription("", "", RelationDirection.NORMAL);

	private static final String F_PARENT_ID = "f_parentId";
	private static final String F_HIERARCHY ="f_hierarchy";
	private static final String F_LEVEL = "f_level";
	private static final String F_NAME_FIRST_LETTER = "f_nameFirstLetter";
	private static final String F_PARENT_ID_HIERARCHY = "f_parentIdAndHierarchy";
	private static final String F_PARENT_ID_LEVEL= "f_parentIdAndLevel";
	
	
	/**
	 * Requested for every hit; it includes the compound parent-and-level field and the "_sort"
	 * variants that convertToDocument needs to rebuild hierarchy locations and sort keys.
	 */
	public static final ResultsFormat FORMAT = new ResultsFormat(
			new FieldRequest("type"),
			new FieldRequest("name"),
			new FieldRequest("authors"),
			new FieldRequest("abstract"),
			new FieldRequest("journal"),
			new FieldRequest("volume"),
			new FieldRequest("issue"),
			new FieldRequest("year"),
			new FieldRequest("source"),
			new FieldRequest("provider"),
			new FieldRequest("language"),
			new FieldRequest("languages"),
			new FieldRequest("msc"),
			new FieldRequest("pages"),			
			new FieldRequest("subText"),
			new FieldRequest("subTextNoTag"),
			new FieldRequest("issn"),
			new FieldRequest("oldIssnsTitles"),
			new FieldRequest("doi"),
			new FieldRequest("eissn"),			
			new FieldRequest("numberOfArticles"),
			new FieldRequest("numberOfIssues"),
			new FieldRequest("numberOfVolumes"),
			new FieldRequest("publicationDates"),
			new FieldRequest(F_PARENT_ID_LEVEL),
			new FieldRequest(sortableField("name")),
			new FieldRequest(sortableField("pages")),
			new FieldRequest(sortableField("year")),
			new FieldRequest(Attribute.JOURNAL_ID.getName())
			); 

	public static final ResultsFormat COUNT_FORMAT = new ResultsFormat(); 
	
	public enum SearchMode { REGULAR, COUNT_RESULTS }
	
	public RelationIndexSearchResult convertResults(SearchResults results) {
		// Items cover only this page, while the total comes from getCount, so callers can page
		// through more matches than one call returns.
		List<RelationIndexSearchResultItem> items = new ArrayList<RelationIndexSearchResultItem>(results.getSize());
		for (SearchResult r : results.getResults()) {
			items.add(convertToItem(r));
		}
		return new RelationIndexSearchResult(items, results.getCount());
	}

	public PublicationDocument convertToDocument(SearchResult searchResult) {
		PublicationDocument doc = new PublicationDocument(searchResult.getDocId());
		for (ResultField field : searchResult.getFields()) {
			String name = field.getName();
			// Each value becomes one hierarchy location, so a document placed in several
			// hierarchies gets several; any other field keeps only its first value.
			if (isParentIdAndLevelField(name)) {
				for (String value : field.getValues()) {
					doc.addHierarchyLocation(fromParentIdAndLevel(value));
				}
			} else {
				String value = field.getValues()[0];
				Sortable<String> sortable = null;
				// Merging with the attribute already built makes the result independent of field
				// order: "name"="Foo" and "name_sort"="foo" give value Foo with sort key foo
				// either way, and a field without a "_sort" partner keeps an empty sort key.
				if (isSortableVariant(name)) {
					// "_sort" field: its value becomes the sort key of the regular attribute
					name = regularField(name);
					sortable = doc.getAttributes().get(name);
					if (sortable == null) {
						sortable = new Sortable("", value);
					} else {
						sortable = new Sortable(sortable.getValue(), value);
					}					
				} else {
					sortable = doc.getAttributes().get(name);
					if (sortable == null) {
						sortable = new Sortable(value, "");
					} else {
						sortable = new Sortable(value, sortable.getSortKey());
					}						
				}
				doc.addAttribute(name, sortable);
			}
		}
		return doc;
	}

	private boolean isParentIdAndLevelField(String name) {
		return F_PARENT_ID_LEVEL.equals(name);
	}
	
	public RelationIndexSearchResultItem convertToItem(SearchResult searchResult) {
		return new RelationIndexSearchResultItem(convertToDocument(searchResult), dummyRelation);
	}
	
	public Collection<IndexDocument> convertDocuments(Collection<PublicationDocument> documents) {
		List<IndexDocument> result = new ArrayList<IndexDocument>(documents.size());
		for (PublicationDocument document : documents) {
			IndexDocumentImpl indexDoc = new IndexDocumentImpl();
			indexDoc.setId(document.getId());
			for (HierarchyLocation location : document.getHierarchyLocations()) {
				Hierarchy hierarchy = Hierarchy.fromName(location.getHierarchyId());
				HierarchyLevel level = HierarchyLevel.fromName(hierarchy, location.getLevelId());
				// Hierarchy and level are stored as enum names, one value per location, so a
				// document in several locations matches filters for any of them.
				indexDoc.addField(F_HIERARCHY, hierarchy(hierarchy));
				indexDoc.addField(F_LEVEL, level(level));
				String parentId = location.getAncestorId();
				if (StringUtils.isNotBlank(parentId)) {
					indexDoc.addField(F_PARENT_ID, parentId);
					indexDoc.addField(F_PARENT_ID_HIERARCHY, documentIdAndHierarchy(parentId, hierarchy));
					indexDoc.addField(F_PARENT_ID_LEVEL, documentIdAndLevel(parentId, level));
				} else {
					// A top-level location still gets a compound value with an empty id, e.g.
					// "L__", so fromParentIdAndLevel can restore it as a location without
					// ancestor; top-level queries use f_level instead.
					indexDoc.addField(F_PARENT_ID_LEVEL, documentIdAndLevel("", level));					
				}
			}
			for (String attr : document.getAttributes().keySet()) {
				Sortable<String> value = document.getAttributes().get(attr);
				indexDoc.addField(attr, value.getValue());
				// Only attributes that Attribute marks sortable get a "_sort" field, so addOrder
				// has sort values to use only for those.
				if (isSortableAttribute(attr)) {
					indexDoc.addField(sortableField(attr), value.getSortKey());
				}
				if (Attribute.NAME.getName().equals(attr)) {
					// add name first-letter special field
					String name = value.getSortKey();
					if (StringUtils.isEmpty(name)) {
						name = value.getValue();
					}
					String firstLetter;
					// The sort key wins over the display value, and its lowercased first character
					// is bucketed: "Algebra" gives "a", while "Über", "3D models" or an empty name
					// give "^", matching addNameFirstLetterCriterion.
					char letter = firstLetter(name).charAt(0); 
					if ('a' <= letter && letter <= 'z') {
						firstLetter = String.valueOf(letter);
					} else {
						firstLetter = OTHER_CHARACTER;
					}
					indexDoc.addField(F_NAME_FIRST_LETTER,  firstLetter);
				}
			}
			result.add(indexDoc);
		}
		
		return result;
	}

	private boolean isSortableAttribute(String attr) {
		// Names unknown to Attribute come back null and count as not sortable.
		Attribute attribute = Attribute.fromName(attr);
		return attribute == null ? false : attribute.isSortable();
	}
	
	public void addParentCriterion(SearchQuery query, String parentId, Hierarchy hierarchy) {
		SearchCriterion criterion = null;
		// Four cases: parent with hierarchy matches the compound "HIERARCHY__parentId" field,
		// parent alone matches f_parentId, hierarchy alone matches f_hierarchy, and neither leaves
		// the query unrestricted by this call.
		if (StringUtils.isNotEmpty(parentId)) {
			if (hierarchy != null) {
				criterion = new FieldCriterion(F_PARENT_ID_HIERARCHY, documentIdAndHierarchy(parentId, hierarchy));
			} else {
				criterion = new FieldCriterion(F_PARENT_ID, parentId);
			}
		} else {
			if (hierarchy != null) {
				criterion = new FieldCriterion(F_HIERARCHY, hierarchy(hierarchy));
			}
		}
		if (criterion != null) {
			query.addCriterion(criterion);
		}
	}
	
	public void addLevelCriterion(SearchQuery query, HierarchyLevel level) {
		if (level != null) {
			query.addCriterion(new FieldCriterion(F_LEVEL, level(level)));
		}		
	}
	
	public void addParentCriterion(SearchQuery query, String parentId, HierarchyLevel level) {
		// With a parent the level is folded into the compound field; without one only the level
		// filter applies, and a null level adds nothing.
		if (StringUtils.isNotEmpty(parentId)) {
			if (level != null) {
				query.addCriterion(new FieldCriterion(F_PARENT_ID_LEVEL, documentIdAndLevel(parentId, level)));
			} else {
				query.addCriterion(new FieldCriterion(F_PARENT_ID, parentId));
			}
		} else {
			addLevelCriterion(query, level);
		}		
	}
	
	public void addCriterion(SearchQuery query, Attribute attribute, String value) {
		query.addCriterion(new FieldCriterion(attribute.getName(), value));
	}
	
	public void addNameFirstLetterCriterion(SearchQuery query, String prefix) {
		if (StringUtils.isNotEmpty(prefix)) {
			if (prefix.length() > 1) {
				log.warn("prefix parameter longer than 1, only first letter will be used");
			}
			// Names that do not start with a to z are stored under OTHER_CHARACTER, so such a
			// prefix asks for that bucket.
			String letter = firstLetter(prefix);
			SearchCriterion criterion = new FieldCriterion(F_NAME_FIRST_LETTER,
					letter.charAt(0) >= 'a' && letter.charAt(0) <= 'z' ? letter : OTHER_CHARACTER);
			query.addCriterion(criterion);
		}
	}

	private String firstLetter(String prefix) {
		return StringUtils.isEmpty(prefix) ? OTHER_CHARACTER : prefix.toLowerCase().substring(0, 1);
	}
	
	public void addOrder(SearchQuery query, Attribute orderBy) {
		if (orderBy != null) { 
			// Sorting uses the attribute's "_sort" sibling, never the display value.
			String field = sortableField(orderBy.getName());
			query.addOrder(new Order(field));
		}
	}
		
	private String documentIdAndHierarchy(String documentId, Hierarchy hierarchy) {
		return hierarchy(hierarchy) + FIELD_VALUE_PART_SEPARATOR + documentId;
	}
	
	private String documentIdAndLevel(String documentId, HierarchyLevel level) {
		return level(level) + FIELD_VALUE_PART_SEPARATOR + documentId;
	}
	
	private HierarchyLocation fromParentIdAndLevel(String idAndLevel) {
		// Preserving empty tokens keeps "L__" as two parts with an empty second one, which becomes
		// a location without ancestor. A value that does not split into exactly two parts, such as
		// an id containing "__", is rejected, and valueOf also throws IllegalArgumentException for
		// an unknown level name.
		String[] split = StringUtils.splitByWholeSeparatorPreserveAllTokens(idAndLevel, FIELD_VALUE_PART_SEPARATOR);
		if (split != null && split.length == 2) {
			HierarchyLevel level = HierarchyLevel.valueOf(split[0]);
			String parentId = split[1];
			if (StringUtils.isBlank(parentId)) {
				return new HierarchyLocation(level.getHierarchy().getName(), level.getName());
			} else {
				return new HierarchyLocation(level.getHierarchy().getName(), level.getName(), parentId);
			}
		}
		throw new IllegalArgumentException("Unexpected value of " + F_PARENT_ID_LEVEL + " field: " + idAndLevel);
	}
	
	/**
	 * Enum constant names are what the index stores and what fromParentIdAndLevel reads back with
	 * valueOf, so renaming a constant breaks decoding of values already indexed.
	 */
	private String hierarchy(Hierarchy hierarchy) {
		return hierarchy.name();
	}
	
	private String level(HierarchyLevel level) {
		return level.name();
	}

	private static final String SORT_SUFFIX = "_sort";

	private static String sortableField(String attributeName) {
		return attributeName + SORT_SUFFIX;
	}

	private boolean isSortableVariant(String field) {
		return field.endsWith(SORT_SUFFIX);
	}

	private String regularField(String field) {
		// Strips the suffix, e.g. "year_sort" gives "year"; convertToDocument calls it only after
		// isSortableVariant returns true.
		if (isSortableVariant(field)) {
			return field.substring(0, field.length() - SORT_SUFFIX.length());
		}
		throw new IllegalArgumentException("Field " + field + " is not sortable field variant");
	}
}
