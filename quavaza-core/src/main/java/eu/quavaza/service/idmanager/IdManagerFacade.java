package eu.quavaza.service.idmanager;

import eu.quavaza.service.QuavazaServiceException;

import java.util.Collection;

import pl.edu.sybeto.yadda.bean.Configurable;

/**
 * Facade over identifier management. Every operation reports failure through QuavazaServiceException
 * rather than through a return value.
 */
public interface IdManagerFacade extends Configurable {
	
	/**
	 * Queries for duplicates of given service on given identifiers
	 * @param identifiers identifiers of specific document
	 * @return IdQueryResult containing states of identifieres
	 */
	IdQueryResult queryId(Collection<Identifier> identifiers) throws QuavazaServiceException;
	
	/**
	 * Forces new unique eud-id to be assigned ranging over given set of identifiers
	 * @param identifiers set of identifiers that must be represented by the new eud-id.
	 * @return id
	 */
	Identifier requestId(Collection<Identifier> identifiers) throws QuavazaServiceException;
	
	/**
	 * Only for admin use, mark identifiers as representing same document
	 * @param identifiers
	 */
	void mergeIds(Collection<Identifier> identifiers, Identifier keepIdentifier) throws QuavazaServiceException;
	
    /**
	 * Updates identifiers that are representing given quavazaId as representing same document
	 * @param quavazaId
	 * @param identifiers
	 * @param action representing action that should be performed
	 */
	void updateIdentifiers(Identifier quavazaId, Collection<Identifier> identifiers,Action action) throws QuavazaServiceException;

    /**
     * Selects the operation updateIdentifiers applies to the identifiers tied to one quavaza id.
     * Callers pass it alongside the identifier collection.
     */
    enum Action {
	    SPLIT,
        SUBSTRACT,
        ADD
    }
}
