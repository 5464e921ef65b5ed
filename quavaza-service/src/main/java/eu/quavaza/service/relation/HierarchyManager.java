package eu.quavaza.service.relation;

import pl.edu.sybeto.synat.api.services.index.relations.RelationIndexService;
import pl.edu.sybeto.synat.api.services.index.relations.model.HierarchyLocation;
import pl.edu.sybeto.synat.api.services.index.relations.model.PublicationDocument;

/**
 * General interface for all objects which should check 
 * if document can be added/deleted to/from {@link RelationIndexService}
 */
public interface HierarchyManager {
	public boolean isPrepared();
	public void prepare() throws Exception;	
	public void destroy();	
	public boolean canAdd(PublicationDocument document, HierarchyLocation h);	
	public boolean canDelete(PublicationDocument document, HierarchyLocation h);
	public void setRelationIndexService(RelationIndexService relationIndexService);
	/**
	 * Each returned id routes documents to this manager. canAdd and canDelete are then called once
	 * for every location the document has in that hierarchy.
	 */
	public String[] getHierarchyIds();
}
