package eu.quavaza.service.annotation;

import java.util.Date;

import pl.edu.sybeto.yadda.common.pagination.PaginationResult;

/**
 * Annotations of resources and personal lists of them. Users, targets, types, states, languages
 * and visibilities are URIs.
 */
public interface IAnnotationService {

	/**
	 * Releases the RDF store.
	 */
	void cleanUp() throws Exception;

	/**
	 * @return the id (URI) of the new annotation
	 */
	String addAnnotation(String userId, String primaryTarget, String target, String type, String body, String format,
			String language, String visibility, String state) throws AnnotationServiceException;

	/**
	 * Annotations that meet every criterion given (null: any), created after from and before to.
	 * With no criterion at all the result is empty.
	 */
	PaginationResult<? extends IAnnotation> getAnnotations(String userId, String primaryTarget, String target,
			String type, String language, String visibility, String state, Date from, Date to, QueryDTO queryDTO)
			throws AnnotationServiceException;

	/**
	 * Changes the values given (null: unchanged); a new state also changes the stored annotation's
	 * status.
	 */
	boolean updateAnnotation(String annotationURI, String primaryTarget, String target, String type, String body,
			String format, String language, String visibility, String state) throws AnnotationServiceException;

	String getPersonalListOwner(String collectionURI);

	String getPersonalListPublisher(String collectionURI);

	String getPersonalListTitle(String collectionURI);

	String getPersonalListVisibility(String collectionURI);

	String getPersonalListLanguage(String collectionURI);

	Date getPersonalListCreationDate(String collectionURI);

	/**
	 * Lists that meet every criterion given (null: any); with no criterion at all the result is
	 * empty.
	 */
	PaginationResult<String> getPersonalLists(String name, String visibility, String owner, String accessibleBy,
			QueryDTO queryDTO) throws AnnotationServiceException;

	PaginationResult<? extends IAnnotation> getPersonalListContent(String collectionURI)
			throws AnnotationServiceException;

	PaginationResult<? extends IAnnotation> getPersonalListContent(String collectionURI, QueryDTO queryDTO)
			throws AnnotationServiceException;

	/**
	 * @return false when there is no such list
	 */
	boolean deletePersonalList(String collectionURI) throws AnnotationServiceException;

	/**
	 * @return the id (URI) of the new list
	 */
	String createPersonalList(String name, String visibility, String owner, String language)
			throws AnnotationServiceException;

	boolean updatePersonalList(String collectionURI, String name, String visibility, String owner,
			IAnnotation[] annotations) throws AnnotationServiceException;

	void addToPersonalList(String collectionURI, String resourceURI) throws AnnotationServiceException;

	boolean removeFromPersonalList(String collectionURI, String resourceURI) throws AnnotationServiceException;

	/**
	 * @return false when there is no such list or it is shared with the user already
	 */
	boolean sharePersonalList(String collectionURI, String userID) throws AnnotationServiceException;

	boolean unsharePersonalList(String collectionURI, String userID) throws AnnotationServiceException;
}
