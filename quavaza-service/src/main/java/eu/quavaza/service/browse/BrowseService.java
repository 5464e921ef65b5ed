package eu.quavaza.service.browse;

import java.util.List;

import pl.edu.sybeto.synat.api.services.index.relations.model.PublicationDocument;
import pl.edu.sybeto.synat.api.services.index.relations.result.RelationIndexSearchResult;
import pl.edu.sybeto.synat.api.services.index.relations.result.RelationIndexSearchResultItem;

/**
 * Browses documents by their places in the hierarchies.
 */
public interface BrowseService {

	/**
	 * @return the document, or null for an unknown id
	 */
	PublicationDocument getDocumentById(String documentId);

	List<RelationIndexSearchResultItem> findAllChildren(String parentId, Hierarchy hierarchy);

	List<RelationIndexSearchResultItem> findAllChildren(String parentId);

	List<RelationIndexSearchResultItem> findAllChildren(String parentId, HierarchyLevel level, Attribute orderBy);

	int countAllChildren(String parentId, HierarchyLevel level);

	List<RelationIndexSearchResultItem> findAllOnLevel(HierarchyLevel level);

	int countAllOnLevel(HierarchyLevel level);

	RelationIndexSearchResult findOnLevelWithAttribute(HierarchyLevel level, Attribute name, String value, int offset,
			int pageSize);

	int countAllOnLevelWithAttribute(HierarchyLevel level, Attribute name, String value);

	/**
	 * Names that do not start with a to z are found under "^".
	 */
	RelationIndexSearchResult findByFirstLetter(String prefix, HierarchyLevel level, String parentId, int offset,
			int pageSize);
}
