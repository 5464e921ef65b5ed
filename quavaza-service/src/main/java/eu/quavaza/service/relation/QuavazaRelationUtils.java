package eu.quavaza.service.relation;

import java.util.ArrayList;
import java.util.List;

import pl.edu.sybeto.synat.api.services.index.relations.RelationIndexService;
import pl.edu.sybeto.synat.api.services.index.relations.query.FetchCustomObjectsQuery;
import pl.edu.sybeto.synat.api.services.index.relations.query.RelationDataType;
import pl.edu.sybeto.synat.api.services.index.relations.query.RelationIndexQuery;
import pl.edu.sybeto.synat.api.services.index.relations.query.criteria.RelationalCriterionBuilder;
import pl.edu.sybeto.synat.api.services.index.relations.result.RelationIndexSearchResultItem;

/**
 * Helpers the hierarchy managers share.
 */
public class QuavazaRelationUtils {

	/**
	 * Removes the documents on each of the levels of the hierarchy, level by level in the order
	 * given.
	 */
	public static void deleteHierarchy(RelationIndexService service, String hierarchyId, String[] levels) {
		for (String level : levels) {
			List<String> ids = new ArrayList<String>();
			for (RelationIndexSearchResultItem item : service.performSearch(new FetchCustomObjectsQuery(
					new RelationalCriterionBuilder().whereDocumentOnLevel(hierarchyId, level).getValue(),
					RelationDataType.NONE)).getItems()) {
				ids.add(item.getDocument().getId());
			}
			service.deleteDocuments(ids);
		}
	}

	/**
	 * @return how many documents the query finds
	 */
	public static int performSearchCount(RelationIndexService service, RelationIndexQuery query) {
		return service.performSearch(query).getCount();
	}
}
