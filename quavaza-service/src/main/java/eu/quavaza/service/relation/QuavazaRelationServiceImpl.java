/*
 * Fronts a RelationIndexService and vets each write against per-hierarchy HierarchyManagers before
 * passing it on, while reads, queries and batch calls go straight through.
 * setRelationServiceManagers must run first to fill both the id-to-manager map used for checks and
 * the ordered set used for lifecycle calls, and setRelationService must supply the index. prepare
 * then configures the index and gives every manager the same service before asking it to load its
 * data. A document or id that fails the check is dropped from the call and only logged, so callers
 * get no exception for refused items.
 */
package eu.quavaza.service.relation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.edu.sybeto.synat.api.services.index.relations.RelationIndexService;
import pl.edu.sybeto.synat.api.services.index.relations.model.HierarchyLocation;
import pl.edu.sybeto.synat.api.services.index.relations.model.PublicationDocument;
import pl.edu.sybeto.synat.api.services.index.relations.model.RelationIndexDocument;
import pl.edu.sybeto.synat.api.services.index.relations.model.RelationIndexSchema;
import pl.edu.sybeto.synat.api.services.index.relations.query.RelationIndexQuery;
import pl.edu.sybeto.synat.api.services.index.relations.result.RelationIndexSearchResult;
import pl.edu.sybeto.yadda.bean.Configurable;
import pl.edu.sybeto.yadda.bean.Problem;

public class QuavazaRelationServiceImpl implements QuavazaRelationService, Configurable {

	private static final Logger log = LoggerFactory.getLogger(QuavazaRelationServiceImpl.class);

	/**
	 * Hierarchy id to its manager; used by canAdd and canDelete to find who decides for a
	 * location.
	 */
	private Map<String, HierarchyManager> hierarchyManagersMap = new HashMap<String, HierarchyManager>();
	/**
	 * Distinct managers in registration order, used for prepare, isPrepared and destroy so each
	 * runs once even if it owns several hierarchy ids.
	 */
	private Set<HierarchyManager> hierarchyManagers = new LinkedHashSet<HierarchyManager>();
	
	private RelationIndexService relationService;
	
	@Override
	public void prepare() throws Exception {
		// Fails with IllegalArgumentException when setRelationService was never called.
		Validate.notNull(relationService);
		relationService.configureIndex(new Object[]{});			
		
		for (HierarchyManager hm : hierarchyManagers) {
			// The manager's own index reference is replaced here, so managers always write to the
			// same service this wrapper uses.
			hm.setRelationIndexService(relationService);
			hm.prepare();
		}
	}

	@Override
	public Problem[] isPrepared() {
		// One Problem per manager that is not ready; an empty array means all are prepared.
		List<Problem> l = new ArrayList<Problem>(hierarchyManagersMap.size());
		for (HierarchyManager hm : hierarchyManagers) {
				if (!hm.isPrepared()) 
					l.add(new Problem("Cannot start " + hm.getClass().toString() + " managing " + hm.getClass().toString()));
		}
		return l.toArray(new Problem[0]);
	}

	@Override
	public void destroy() throws Exception {
		for (HierarchyManager rm : hierarchyManagers) rm.destroy();
	}

	@Override
	public String getServiceId() {
		return relationService.getServiceId();
	}

	@Override
	public void addDocuments(RelationIndexDocument... documents) {
		// Refused documents are dropped and the rest are still sent, so one bad document does not
		// block the call.
		List<RelationIndexDocument> allowed = new ArrayList<RelationIndexDocument>(documents.length);
		for (RelationIndexDocument rid : documents) {
			if (!canAdd(rid)) {
				log.error("No right to add!");
			} else {
				allowed.add(rid);
			}
		}
		relationService.addDocuments(allowed.toArray(new RelationIndexDocument[allowed.size()]));		
	}

	@Override
	public void addDocuments(Collection<RelationIndexDocument> documents) {
		List<RelationIndexDocument> allowed = new ArrayList<RelationIndexDocument>(documents.size());
		for (RelationIndexDocument rid : documents) {
			if (!canAdd(rid)) {
				log.error("No right to add!");
			} else {
				allowed.add(rid);
			}
		}
		relationService.addDocuments(allowed);		
	}
	
	private boolean canAdd(RelationIndexDocument rid) {
		// Documents that are not PublicationDocument, and publications with no locations, are
		// always accepted.
		if (rid instanceof PublicationDocument) {
			PublicationDocument pd = (PublicationDocument) rid;
			for (HierarchyLocation h : pd.getHierarchyLocations()) {
					String hId = h.getHierarchyId();
					// One location in a hierarchy without a registered manager, or refused by its
					// manager, rejects the whole document.
					HierarchyManager hm = hierarchyManagersMap.get(hId);
					if (hm != null) {
						if (!(hm.canAdd(pd,h))) {
							log.warn("Cannot add to: {}", hId);
							return false;
						}						
					} else {
						log.warn("No sutable hierarchy manager for: {}", hId);
						return false;
					}
			}
		} 
		return true;
	}
	
	@Override
	public void deleteDocuments(String... documentIdentifiers) {
		List<String> allowed = new ArrayList<String>(documentIdentifiers.length);
		for (String id : documentIdentifiers) {
			if (!canDelete(id)) {
				log.error("No right to delete!");
			} else {
				allowed.add(id);
			}
		}
		relationService.deleteDocuments(allowed.toArray(new String[allowed.size()]));		
	}

	@Override
	public void deleteDocuments(Collection<String> documentIdentifiers) {
		List<String> allowed = new ArrayList<String>(documentIdentifiers.size());
		for (String id : documentIdentifiers) {
			if (!canDelete(id)) {
				log.error("No right to delete!");
			} else {
				allowed.add(id);
			}
		}
		relationService.deleteDocuments(allowed);		
	}
	
	private boolean canDelete(String id) {
		// The stored version decides; an unknown id returns no PublicationDocument and so is
		// allowed through to the index.
		RelationIndexDocument rid = relationService.getDocumentById(id);
		if (rid instanceof PublicationDocument) {
			PublicationDocument pd = (PublicationDocument) rid;
			for (HierarchyLocation h : pd.getHierarchyLocations()) {
					String hId = h.getHierarchyId();
					HierarchyManager hm = hierarchyManagersMap.get(hId);
					if (hm != null) {
						// Unlike canAdd, refusals here are not logged per hierarchy; only the
						// caller's generic error appears.
						if (!(hm.canDelete(pd,h))) {
							return false;
						}						
					} else {
						return false;
					}
			}
		} 
		return true;
	}

	@Override
	public RelationIndexSearchResult performSearch(RelationIndexQuery query) {
		log.debug("BEGIN SEARCH {}", query);
		RelationIndexSearchResult x = relationService.performSearch(query);
		log.debug("END SEARCH");
		return x;
	}
	
	@Override
	public RelationIndexSearchResult performSearch(RelationIndexQuery query, String token) {
		return relationService.performSearch(query, token);
	}

	@Override
	public void validateQuery(RelationIndexQuery query) {
		relationService.validateQuery(query);
		
	}

	@Override
	public void beginBatch() {
		relationService.beginBatch();
		
	}

	@Override
	public void commitBatch() {
		relationService.commitBatch();		
	}

	@Override
	public void rollbackBatch() {
		relationService.rollbackBatch();
		
	}

	@Override
	public RelationIndexSchema getIndexSchema() {
		return relationService.getIndexSchema();
	}

	@Override
	public void configureIndex(Object... parameters) {
		relationService.configureIndex(parameters);		
	}

	@Override
	public RelationIndexDocument getDocumentById(String documentId) {
		return relationService.getDocumentById(documentId);
	}

	public void setRelationService(RelationIndexService relationService) {
		this.relationService = relationService;
	}
	/**
	 * A manager listing several ids, like MSC, is registered under each; if two managers claim one
	 * id, the later one in the list wins in the map.
	 */
	public void setRelationServiceManagers(List <HierarchyManager> shm) {
		hierarchyManagersMap.clear();
		for (HierarchyManager rm : shm) {
			for (String hierarchyId : rm.getHierarchyIds()) {
				hierarchyManagersMap.put(hierarchyId, rm);
			}
		}
		// The set is rebuilt rather than cleared and filled, and duplicate managers in the list
		// collapse to one.
		hierarchyManagers = new LinkedHashSet<HierarchyManager>(shm);
	}
	
	
}
