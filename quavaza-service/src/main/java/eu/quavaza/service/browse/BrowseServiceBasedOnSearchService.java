/*
 * Answers browse and count requests over a hierarchy of publication documents. It builds queries
 * with RelationToSearchApiConverter, runs them through the search facade on one configured index,
 * and converts the hits back. Writes use a per-thread index session: beginBatch opens it,
 * addDocuments may follow any number of times, and commitBatch or rollbackBatch ends it. Reads
 * either return one page with the total count or gather every page in findAll, while counts ask
 * only for the total. Failures surface as unchecked SearchException or GeneralServiceException.
 */
package eu.quavaza.service.browse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;

import pl.edu.sybeto.ceon.search.model.query.SearchQuery;
import pl.edu.sybeto.ceon.search.model.query.criteria.IdCriterion;
import pl.edu.sybeto.ceon.search.model.searching.ResultsFormat;
import pl.edu.sybeto.ceon.search.model.searching.SearchResult;
import pl.edu.sybeto.ceon.search.model.searching.SearchResults;
import pl.edu.sybeto.synat.api.services.index.fulltext.exception.SearchException;
import pl.edu.sybeto.synat.api.services.index.relations.model.PublicationDocument;
import pl.edu.sybeto.synat.api.services.index.relations.result.RelationIndexSearchResult;
import pl.edu.sybeto.synat.api.services.index.relations.result.RelationIndexSearchResultItem;
import pl.edu.sybeto.synat.common.exception.GeneralServiceException;
import pl.edu.sybeto.yadda.service2.exception.ServiceException;
import pl.edu.sybeto.yadda.service2.index.IIndexFacade;
import pl.edu.sybeto.yadda.service2.index.IIndexSessionFacade;
import pl.edu.sybeto.yadda.service2.search.ISearchFacade;

public class BrowseServiceBasedOnSearchService implements BrowseService, BrowseEditorService {

	/**
	 * The converter keeps only static constants, so one instance is shared by all calls and
	 * threads.
	 */
	private RelationToSearchApiConverter converter = new RelationToSearchApiConverter();

	private ISearchFacade searchFacade;
	private IIndexFacade indexFacade;

	private String indexName;
	/**
	 * Holds only the calling thread's open session, so batches on different threads stay separate;
	 * null means no batch is open on this thread.
	 */
	private ThreadLocal<IIndexSessionFacade> session = new ThreadLocal<IIndexSessionFacade>();
	
    @Override
	public PublicationDocument getDocumentById(String documentId) {
		try {
			SearchResults searchResult = searchFacade.search(indexName, byIdQuery(documentId), RelationToSearchApiConverter.FORMAT);
			// When nothing matches, null is returned; otherwise only the first hit is converted.
			// Every exception, runtime ones included, is rewrapped as SearchException.
			return searchResult.getCount() == 0 ? null : converter.convertToDocument(searchResult.getResults().get(0));
		} catch (Exception e) {
			throw new SearchException("Error when retrieving document " + documentId, e);
		}
	}

	@Override
	public List<RelationIndexSearchResultItem> findAllChildren(String parentId, Hierarchy hierarchy) {
		try {
			// Adds no order, so children come in index order; an empty parentId with a null
			// hierarchy adds no criterion at all.
			SearchQuery query = new SearchQuery();
			converter.addParentCriterion(query, parentId, hierarchy);
			return findAll(query, RelationToSearchApiConverter.FORMAT);
		} catch (Exception e) {
			throw new SearchException("Error when searching children of " + parentId + " in " + hierarchy + " hierarchy", e);
		}
	}

	@Override
	public List<RelationIndexSearchResultItem> findAllChildren(String parentId) {
		return findAllChildren(parentId, null, null);
	}
	
	public List<RelationIndexSearchResultItem> findAllChildren(String parentId, HierarchyLevel level) {
		return findAllChildren(parentId, level, null);
	}

	public List<RelationIndexSearchResultItem> findAllChildren(String parentId, Attribute orderBy) {
		return findAllChildren(parentId, null, orderBy);
	}
	
	@Override
	public List<RelationIndexSearchResultItem> findAllChildren(String parentId, HierarchyLevel level, Attribute orderBy) {
		// Only ServiceException is wrapped here; runtime exceptions from the converter or facade
		// pass through. An empty parentId falls back to the level alone, and when the level is
		// null too the query is unrestricted.
		SearchQuery query = new SearchQuery();
		converter.addParentCriterion(query, parentId, level); 
		converter.addOrder(query, orderBy);
		try {
			return findAll(query, RelationToSearchApiConverter.FORMAT);
		} catch (ServiceException e) {
			throw new GeneralServiceException(e, "Error during search (parentId: {}, level: {}, orderBy: {}))", parentId, level, orderBy);
		}		
	}

	@Override
	public int countAllChildren(String parentId, HierarchyLevel level) {
		SearchQuery query = new SearchQuery();
		// Uses the same filter as findAllChildren, so for an unchanged index the count equals the
		// length of that list.
		converter.addParentCriterion(query, parentId, level); 
		try {
			return count(query);
		} catch (ServiceException e) {
			throw new GeneralServiceException(e, "Error during count (parentId: {}, level: {}))", parentId, level);
		}		
	}
	
	@Override
	public List<RelationIndexSearchResultItem> findAllOnLevel(HierarchyLevel level) {
		SearchQuery query = new SearchQuery();
		converter.addLevelCriterion(query, level);
		converter.addOrder(query, Attribute.NAME);
		try {
			return findAll(query, RelationToSearchApiConverter.FORMAT);
		} catch (ServiceException e) {
			throw new GeneralServiceException(e, "Error during search (level: {})", level);
		} 
	}
	
	@Override
	public int countAllOnLevel(HierarchyLevel level) {
		SearchQuery query = new SearchQuery();
		converter.addLevelCriterion(query, level);
		try {
			return count(query);
		} catch (ServiceException e) {
			throw new GeneralServiceException(e, "Error during count (level: {})", level);
		} 
	}

	@Override
	public RelationIndexSearchResult findOnLevelWithAttribute(HierarchyLevel level, Attribute name, String value, int offset, int pageSize) {
		SearchQuery query = new SearchQuery();
		converter.addLevelCriterion(query, level);
		// Adds an exact match on the attribute to the level filter, and returns one page from
		// offset together with the total for paging.
		converter.addCriterion ( query, name, value);
		converter.addOrder(query, Attribute.NAME);
		try {
			return find(query, RelationToSearchApiConverter.FORMAT, offset, pageSize);
		} catch (ServiceException e) {
			throw new GeneralServiceException(e, "Error during search (level: {}, field: {}, value: {})", level, name, value);
		} 
	}

	@Override
	public int countAllOnLevelWithAttribute(HierarchyLevel level,
			Attribute name, String value) {
		SearchQuery query = new SearchQuery();
		converter.addLevelCriterion(query, level);
		converter.addCriterion ( query, name, value);
		try {
			return count(query);
		} catch (ServiceException e) {
			throw new GeneralServiceException(e, "Error during count (level: {}, field: {}, value: {})", level, name, value);
		} 	
	}

	@Override
	public RelationIndexSearchResult findByFirstLetter(String prefix, HierarchyLevel level, String parentId, int offset, int pageSize) {
		SearchQuery query = new SearchQuery();
		converter.addParentCriterion(query, parentId, level);
		converter.addNameFirstLetterCriterion(query, prefix);
		converter.addOrder(query, Attribute.NAME);
		try {
			return find(query, RelationToSearchApiConverter.FORMAT, offset, pageSize);
		} catch (ServiceException e) {
			throw new GeneralServiceException(e, "Error during search (level: {}, parentId: {}, prefix: {}))", level, parentId, prefix);
		}
	}

	@Override
	public void beginBatch() {
		// A second beginBatch on a thread without a commit or rollback in between is rejected.
		if (session.get() != null) {
			throw new GeneralServiceException("Index session is already opened");
		}
		try {
			// If connect fails the thread-local stays null, so beginBatch may simply be called
			// again.
			session.set(indexFacade.connect(indexName));
		} catch (Exception e) {
			throw new GeneralServiceException(e, "Index connection could not be opened");
		}
	}

	@Override
	public void commitBatch() {
		if (session.get() == null) {
			throw new GeneralServiceException("Index session does not exist");
		}
		try {
			session.get().commit();
		} catch (Exception e) {
			throw new GeneralServiceException(e, "Commit failed");
		} finally {
			// Cleared even when commit fails, so a failed batch cannot be retried or rolled back
			// here; the thread must start over with beginBatch.
			session.set(null);
		}
	}
	
	@Override
	public void rollbackBatch() {
		if (session.get() == null) {
			throw new GeneralServiceException("Index session does not exist");
		}
		try {
			session.get().rollback();
		} catch (Exception e) {
			throw new GeneralServiceException(e, "Rollback failed");
		} finally {
			session.set(null);		
		}
	}

	@Override
	public void addDocuments(List<PublicationDocument> documents) {
		if (session.get() == null) {
			throw new GeneralServiceException("Index session does not exist");
		}
		try {
			// Added documents become visible only after commitBatch; a failed add leaves the
			// session open, so the caller must still commit or roll back.
			session.get().add(converter.convertDocuments(documents));
		} catch (Exception e) {
			throw new GeneralServiceException(e, "Error when adding documents");
		}
		
	}
	
	
	private RelationIndexSearchResult find(SearchQuery query, ResultsFormat format, int offset, int pageSize) throws ServiceException {
		query.setFirst(offset);
		query.setSize(pageSize);
		SearchResults results = searchFacade.search(indexName, query, RelationToSearchApiConverter.FORMAT);
		return converter.convertResults(results);
	}

	/**
	 * Fetches every match in pages of 100, changing the given query's first and size. Example:
	 * with 250 matches the first search returns 100, and offset goes to 100 and then 200 for two
	 * more searches. The third page brings the list to 250 and ends the loop, and since 300 is not
	 * below 250 no fourth search runs. With no matches an empty list comes back after one search.
	 */
	private List<RelationIndexSearchResultItem> findAll(SearchQuery query, ResultsFormat format) throws ServiceException {
		query.setSize(100); 
		SearchResults searchResults = searchFacade.search(indexName, query, RelationToSearchApiConverter.FORMAT);
		List<RelationIndexSearchResultItem> result = new ArrayList<RelationIndexSearchResultItem>(searchResults.getCount());
		int offset = 0;
		while (result.size() < searchResults.getCount()) {
			for (SearchResult r : searchResults.getResults()) {
				result.add(converter.convertToItem(r));
			}
			offset += searchResults.getSize();
			if (offset < searchResults.getCount()) {
				query.setFirst(offset);
				searchResults = searchFacade.search(indexName, query, RelationToSearchApiConverter.FORMAT);
			}
		}
		return result;
	
	}
	
	private int count(SearchQuery query) throws ServiceException {
		// Asks for one hit with COUNT_FORMAT, which requests no fields, because only the total is
		// read.
		query.setSize(1);
		SearchResults results = searchFacade.search(indexName, query, RelationToSearchApiConverter.COUNT_FORMAT);
		return results.getCount();		
	}

	private SearchQuery byIdQuery(String documentId) {
		SearchQuery query = new SearchQuery();
		query.addCriterion(new IdCriterion(documentId));
		return query;
	}
	
	@Required
	public void setSearchFacade(ISearchFacade searchFacade) {
		this.searchFacade = searchFacade;
	}

	@Required
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	@Required
	public void setIndexFacade(IIndexFacade indexFacade) {
		this.indexFacade = indexFacade;
	}

}
