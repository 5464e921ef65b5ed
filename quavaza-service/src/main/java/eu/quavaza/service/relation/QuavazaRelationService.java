package eu.quavaza.service.relation;

import pl.edu.sybeto.synat.api.services.index.relations.RelationIndexService;
import pl.edu.sybeto.yadda.bean.Configurable;

/**
 * Relation index whose documents are checked by the hierarchy managers before they are added or
 * deleted.
 */
public interface QuavazaRelationService extends RelationIndexService, Configurable {
}
