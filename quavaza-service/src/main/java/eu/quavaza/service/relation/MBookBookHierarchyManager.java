/*
 * Accepts additions and deletions in the two-level "MBookBook" hierarchy (mbook above book) only
 * when the location's level id is one of those two names, without looking at the document. There
 * is nothing to preload, so isPrepared is always true and prepare is empty, and destroy clears the
 * hierarchy's levels via QuavazaRelationUtils on the stored index service.
 */
package eu.quavaza.service.relation;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.edu.sybeto.synat.api.services.index.relations.RelationIndexService;
import pl.edu.sybeto.synat.api.services.index.relations.model.HierarchyLocation;
import pl.edu.sybeto.synat.api.services.index.relations.model.PublicationDocument;

public class MBookBookHierarchyManager implements HierarchyManager {

	private static final Logger log = LoggerFactory.getLogger(MBookBookHierarchyManager.class);
	public static final String hierarchyId = "MBookBook";	
	/**
	 * Unlike the MBookArticle manager there is no article level, so an article location in this
	 * hierarchy is refused.
	 */
	private static final String[] levels = {"mbook", "book"};
	
	private RelationIndexService indexService = null;
	
	
	
	public MBookBookHierarchyManager(RelationIndexService ris) {
		indexService = ris;
	}
	
	@Override
	public boolean isPrepared() {
		return true;
	}

	@Override
	public void prepare() throws Exception {
	}

	@Override
	public void destroy() {
		QuavazaRelationUtils.deleteHierarchy(indexService, hierarchyId, levels);
	}

	@Override
	public boolean canAdd(PublicationDocument document, HierarchyLocation h) {
		// Exact string match against the two levels; any other or null level id yields false.
		return ArrayUtils.contains(levels, h.getLevelId());
	}

	@Override
	public boolean canDelete(PublicationDocument document, HierarchyLocation h) {
		return ArrayUtils.contains(levels, h.getLevelId());
	}

	@Override
	public void setRelationIndexService(RelationIndexService ris) {
		indexService = ris;		
	}

	@Override
	public String[] getHierarchyIds() {
		return new String[] {hierarchyId};
	}
	
	
}
