/*
 * Stores annotations and personal lists. Each annotation object is serialized with XStream into a
 * storage record, read through storage and written through storageWriter. Its searchable
 * attributes (creator, targets, type, language, visibility, state, creation time, URIs found in
 * the body) are kept as statements in an RDF repository. Queries build SPARQL text from shared
 * prefixes, bind the parameter values, and turn each matching ?annotation URI back into an object
 * by reading its storage record. Personal lists exist only as repository statements: type
 * Collection, title, owner, aggregates and memberOf. The setters and init() must run before any
 * other call, because init() is where the repository used by every read and write is obtained.
 */
package eu.quavaza.service.annotation;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.CGLIBEnhancedConverter;
import com.thoughtworks.xstream.mapper.CGLIBMapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import eu.quavaza.service.QuavazaServiceException;
import eu.quavaza.service.storage.QuavazaStorage;
import eu.quavaza.service.storage.QuavazaStorageWriter;
import eu.quavaza.service.storage.ItemRecord;
import eu.quavaza.service.storage.MetadataPart;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PreDestroy;

import org.openrdf.OpenRDFException;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.MapBindingSet;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.repository.config.RepositoryConfig;
import org.openrdf.repository.config.RepositoryImplConfig;
import org.openrdf.repository.manager.RepositoryManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.edu.sybeto.yadda.bean.Configurable;
import pl.edu.sybeto.yadda.bean.Problem;
import pl.edu.sybeto.yadda.common.pagination.PaginationResult;

/**
 * Setup happens in init() and teardown in cleanUp(); the Configurable hooks prepare, isPrepared
 * and destroy do no work.
 */
public class AnnotationService implements IAnnotationService, Configurable {
	/**
	 * The Logger of this class.
	 */
	public static final Logger log = LoggerFactory.getLogger(AnnotationService.class);

	/**
	 * Namespaces that the URI_ local names below are appended to when statements are written or
	 * matched. NAMESPACE_QUAVAZA_TYPES has no SPARQL prefix, so queries write type URIs such as
	 * urn:quavaza:types:Annotation in full angle brackets.
	 */
	public static final String NAMESPACE_DC = "http://purl.org/dc/elements/1.1/";
	public static final String NAMESPACE_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public static final String NAMESPACE_OAC = "http://www.openannotation.org/ns/";
	public static final String NAMESPACE_QUAVAZA_RESOURCES = "http://quavaza.eu/";
	public static final String NAMESPACE_QUAVAZA_TYPES = "urn:quavaza:types:";
	public static final String NAMESPACE_XSD = "http://www.w3.org/2001/XMLSchema#";

	public static final String URI_LANGUAGE = "language";
	public static final String URI_CREATED = "created";
	public static final String URI_VISIBILITY = "visibility";
	public static final String URI_TYPE = "type";
	public static final String URI_ACCESSIBLE_BY = "accessibleBy";
	public static final String URI_PUBLISHER = "publisher";
	public static final String URI_ANNOTATES = "annotates";
	public static final String URI_TITLE = "title";
	public static final String URI_STATE = "state";
	public static final String URI_CREATOR = "creator";
	public static final String URI_HAS_TARGET = "hasTarget";
	public static final String URI_HAS_PRIMARY_TARGET = "hasPrimaryTarget";
	public static final String URI_AGGREGATES = "aggregates";
	public static final String URI_MEMBER_OF = "memberOf";
	public static final String URI_CONTAINS_URI = "containsUri";

	/**
	 * Prefix labels declared in SPARQL_PREFIX. eu maps to NAMESPACE_QUAVAZA_RESOURCES, so eu:state
	 * in a query is the same predicate as NAMESPACE_QUAVAZA_RESOURCES + URI_STATE used by the
	 * writers.
	 */
	public static final String PREFIX_DC = "dc";
	public static final String PREFIX_RDF = "rdf";
	public static final String PREFIX_OAC = "oac";
	public static final String PREFIX_EU = "eu";
	public static final String PREFIX_XSD = "xsd";

	/**
	 * Prepended to every generated query so the short names dc:, rdf:, oac:, eu: and xsd: resolve.
	 * Each declaration ends with the platform line separator, which SPARQL treats as whitespace.
	 */
	public static final String SPARQL_PREFIX = 	"PREFIX "+PREFIX_DC+": <"+NAMESPACE_DC+">"+System.getProperty("line.separator") +
			"PREFIX "+PREFIX_RDF+": <"+NAMESPACE_RDF+">"+System.getProperty("line.separator") +
			"PREFIX "+PREFIX_OAC+": <"+NAMESPACE_OAC+">"+System.getProperty("line.separator") +
			"PREFIX "+PREFIX_EU+": <"+NAMESPACE_QUAVAZA_RESOURCES+">"+System.getProperty("line.separator") +
			"PREFIX "+PREFIX_XSD+": <"+NAMESPACE_XSD+">"+System.getProperty("line.separator");

	/**
	 * storage holding the serialized annotations
	 */
	private QuavazaStorage storage;

	/**
	 * Write side of the storage: every save of a serialized annotation goes through it, while
	 * reads go through storage.
	 */
	private QuavazaStorageWriter storageWriter;

	/**
	 * Metadata part name under which the serialized annotation sits in its record. It is also the
	 * middle word of generated annotation ids and the local name of the annotation type URI;
	 * LIST_PART_ID plays the id role for lists.
	 */
	private static final String ANNOTATION_PART_ID = "Annotation";
	private static final String LIST_PART_ID = "List";

	/**
	 * This repository is created for storing all information except annotation content.
	 * The annotation has unique URI that is connected with annotation body that is stored in storage.
	 */
	private Repository repository;

	/**
	 * repository manager
	 */
	private RepositoryManager repositoryManager;

	/**
	 * Implementation config that init() registers under the id annotation-service.
	 */
	private RepositoryImplConfig repositoryTypeSpec;

	/**
	 * Base of generated annotation ids; changing it affects only annotations created afterwards.
	 */
	private String annotUriPrefix = "http://quavaza.eu/services/annotation/";

	private String collectionUriPrefix = "http://quavaza.eu/services/collection/";

	/**
	 * Matches words starting with www plus any one character (the dot is unescaped) and ending in
	 * a letter, digit or one of -+&@#/%=~_|. Because matches() needs the whole word to fit, a
	 * trailing period or comma makes the word fail.
	 */
	private String uriRegex="^(www.)[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";

	private String uriRegex_protocol="^(ftp|https?://)[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";

	/**
	 * Words must be strictly longer than this many characters before either pattern is tried.
	 */
	private final int uriMinLength=4;

	/**
	 * Last number given to an id: the time in milliseconds, or one more than the number before.
	 */
	private static final AtomicLong lastIdNumber = new AtomicLong();

	/**
	 * prepare and destroy do nothing, and isPrepared returns null without checking any state.
	 */
	@Override
	public void prepare() throws Exception {
		// do nothing
	}

	@Override
	public Problem[] isPrepared() {
		return null;
	}

	@Override
	public void destroy() throws Exception {
		// do nothing
	}

	/**
	 * Called on container shutdown. Each repository known to the manager is shut down in its own
	 * try block, so a failure is only logged and the remaining repositories and the manager itself
	 * are still shut down.
	 */
	@PreDestroy
	@Override
	public void cleanUp() throws Exception {
		// here clean up after service:
		// shutdown all repositories and repository manager
		for (Repository r : repositoryManager.getAllRepositories()) {
			try {
				r.getConnection().close();
				r.shutDown();
			} catch (Exception e) {
				log.info("exception occurred while shutting down {}", r, e);
			}
		}
		repositoryManager.shutDown();
	}

	/**
	 * Reads the Annotation metadata part of the storage record whose id is the given URI and turns
	 * its XML back into an Annotation. The XStream setup (CGLIBMapper plus CGLIBEnhancedConverter)
	 * is the same in every method here that reads or writes records, so XML written by one is
	 * readable by the others. Storage failures are wrapped in AnnotationServiceException.
	 */
	public IAnnotation getAnnotation(String resource) throws AnnotationServiceException {
		XStream xstream = new XStream() {

			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new CGLIBMapper(next);
			}
		};
		xstream.registerConverter(new CGLIBEnhancedConverter(xstream.getMapper(), xstream.getReflectionProvider()));
		// The key passed to storage is the URI's stringValue, the same text under which
		// addAnnotation and the update methods save the record.
		URI uri = new URIImpl(resource);

		try {
			String serializedAnnotation = storage.fetchMetadataPart(uri.stringValue(), ANNOTATION_PART_ID);
			return (Annotation)xstream.fromXML(serializedAnnotation);
		} catch (QuavazaServiceException e) {
			throw new AnnotationServiceException("Fetching annotation " + resource + " failed", e);
		}
	}

	/**
	 * @param storage {@link QuavazaStorage}
	 */
	public void setStorage(QuavazaStorage storage) {
		this.storage = storage;
	}

	public void setStorageWriter(QuavazaStorageWriter storageWriter) {
		this.storageWriter = storageWriter;
	}

	/**
	 * @param repositoryManager {@link RepositoryManager}
	 */
	public void setRepositoryManager(RepositoryManager repositoryManager) {
		this.repositoryManager = repositoryManager;
	}

	/**
	 * @param repositoryTypeSpec {@link RepositoryImplConfig}
	 */
	public void setRepositoryTypeSpec(RepositoryImplConfig repositoryTypeSpec) {
		this.repositoryTypeSpec = repositoryTypeSpec;
	}

	public String getAnnotationUriPrefix() {
		return annotUriPrefix;
	}

	public void setAnnotationUriPrefix(String uriPrefix) {
		this.annotUriPrefix = uriPrefix;
	}

	public String getCollectionUriPrefix() {
		return collectionUriPrefix;
	}

	/**
	 * Sets collectionUriPrefix, the base of ids made by generateCollectionId; only lists created
	 * afterwards use the new value.
	 */
	public void setPersonalListUriPrefix(String uriPrefix) {
		this.collectionUriPrefix = uriPrefix;
	}

	/**
	 * Must run after the setters and before any query or write, since this is the only place
	 * repository is assigned. Errors from initializing the manager and from adding the config are
	 * ignored. Any other exception is logged and a repository already assigned is shut down.
	 * Nothing is rethrown, so callers learn of a failure only from the log.
	 */
	public void init() throws Exception, RepositoryException {

		try {
			// initialize repository manager (if not initialized yet)
			repositoryManager.initialize();
		} catch (RepositoryException e) {

		}

		try {
			// Fixed id, so every call to init asks the manager for the same repository.
			String repositoryId = "annotation-service";
			RepositoryConfig repConfig = new RepositoryConfig(repositoryId, repositoryTypeSpec);
			try {
				repositoryManager.addRepositoryConfig(repConfig);
			} catch (Exception e) {

			}
			// The repository is looked up by id whether or not adding the config above succeeded,
			// so an id registered earlier is reused.
			repository = repositoryManager.getRepository(repositoryId);
		} catch (Exception ex) {
			log.error("Exception ocurred: ", ex);
			try {
				if (repository != null) {
					repository.shutDown();
				}
			} catch (Exception ex2) {

			}
		}
	}

	/**
	 * @return a new unique annotation id
	 */
	private String generateAnnotationId() {
		return annotUriPrefix + ANNOTATION_PART_ID + Long.toString(nextIdNumber());
	}

	private String generateCollectionId() {
		return collectionUriPrefix + LIST_PART_ID + Long.toString(nextIdNumber());
	}

	/**
	 * @return the time in milliseconds, or one more than the last number given to an id
	 */
	private static long nextIdNumber() {
		// Atomically takes the larger of the current time and last+1, so numbers strictly increase
		// across threads and instances in this JVM even when two calls fall in the same
		// millisecond. With last=1000, a call at time 1000 yields 1001, and a later call at time
		// 1500 yields 1500.
		return lastIdNumber.updateAndGet(last -> Math.max(last + 1, Calendar.getInstance().getTimeInMillis()));
	}

	public String[] extractUris(String text) {
		String[] words = text.split("[ \t\n]+");
		HashSet<String> uris = new HashSet<String>();
		for (String w : words) {
			if (w.length()>uriMinLength && w.matches(uriRegex)) {
				uris.add("http://" + w);
			} else if (w.length()>uriMinLength && w.matches(uriRegex_protocol)) {
				uris.add(w);
			}
		}
		String[] result = new String[uris.size()];
		int i = 0;
		for (String uri : uris) {
			result[i++] = uri;
		}
		return result;
	}

	/**
	 * Makes a live, blocking network request and treats the URI as reachable when a response code
	 * below 400 comes back. A code of -1 (no valid HTTP response), any 4xx or 5xx, a malformed
	 * URL, or any I/O error yields false. A connection that is not HTTP also yields false; an ftp
	 * URL, for instance, fails the cast.
	 */
	private boolean checkUri(String uri) {
		try {
			URL url = new URL(uri);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			int code=con.getResponseCode();
			con.disconnect();
			if (code==-1 || code>=400){
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns those eu:containsUri objects of the annotation (written by addAnnotation from its
	 * body) that checkUri reports unreachable. A repository error is logged and the URIs collected
	 * so far are returned, so an empty list can also mean nothing could be read.
	 */
	public List<String> checkUrisFromAnnotation(String annotUri) throws AnnotationServiceException {
		List<String> badUris = new ArrayList<String>();
		RepositoryConnection con = null;
		try {
			con = OpenRDFConnectionUtils.getConnection(repository);
			// The false argument excludes inferred statements, and the null object matches any
			// value.
			RepositoryResult<Statement> result = con.getStatements(new URIImpl(annotUri), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_CONTAINS_URI), null, false);
			while (result.hasNext()) {
				String uri = result.next().getObject().stringValue();
				if (! checkUri(uri)) {
					badUris.add(uri);
				}
			}
		} catch (OpenRDFException e) {
			log.error("Error during checkUrisFromAnnotation:", e);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
		return badUris;
	}

	/**
	 * Creates an annotation in two stores, in order: first the serialized object is saved as a
	 * storage record, then its attributes are written as statements and committed together. If the
	 * repository step fails its statements are rolled back, but the storage record already saved
	 * stays. userId, primaryTarget and language are always written as URIs; target, visibility,
	 * type and state are written only when non-null. Returns the generated id.
	 */
	@Override
	public String addAnnotation(String userId, String primaryTarget, String target, String type, String body, String format, String language, String visibility, String state) throws AnnotationServiceException {
		// create annotation object and generate id
		String annotId = generateAnnotationId();
		AnnotationBody annotBody = new AnnotationBody(body);
		// The same millisecond value goes into the object and, as a plain literal, into
		// dc:created, which the from/to filters in getAnnotations compare against.
		long date = System.currentTimeMillis();
		Annotation annot = new Annotation(annotId, type, visibility, state, userId, date, target, primaryTarget, annotBody);

		// serialize object as ItemRecord
		XStream xstream = new XStream() {

			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new CGLIBMapper(next);
			}
		};
		xstream.registerConverter(new CGLIBEnhancedConverter(xstream.getMapper(), xstream.getReflectionProvider()));
		// The record id and the metadata part's owner id are both annotId, so getAnnotation finds
		// the record by that same string.
		String serializedAnnot = xstream.toXML(annot);
		ItemRecord record = new ItemRecord(annotId);
		List<MetadataPart> metadata = new ArrayList<MetadataPart>();
		metadata.add(new MetadataPart(annotId, ANNOTATION_PART_ID, serializedAnnot));
		record.setMetadata(metadata);
		try {
			storageWriter.saveRecord(record);
		} catch (QuavazaServiceException e) {
			throw new AnnotationServiceException("Adding annotation with id " + annotId + " failed", e);
		}

		// URIs are extracted from the raw body so each one becomes an eu:containsUri statement
		// that checkUrisFromAnnotation can later test.
		String[] urisContained = extractUris(body);
		RepositoryConnection con = null;
		try {
			con = OpenRDFConnectionUtils.getConnection(repository);
			// add the extracted information about annotation to repository
			// type of resource that is created
			con.add(new StatementImpl(new URIImpl(annotId), new URIImpl(NAMESPACE_RDF + URI_TYPE), new URIImpl(NAMESPACE_QUAVAZA_TYPES + "Annotation")));
			// creator of annotation
			con.add(new StatementImpl(new URIImpl(annotId), new URIImpl(NAMESPACE_DC + URI_CREATOR), new URIImpl(userId)));
			// target of annotation
			if (target != null) {
				con.add(new StatementImpl(new URIImpl(annotId), new URIImpl(NAMESPACE_OAC + URI_HAS_TARGET), new URIImpl(target)));
			}
			// primary target of annotation
			con.add(new StatementImpl(new URIImpl(annotId), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_HAS_PRIMARY_TARGET), new URIImpl(primaryTarget)));
			// language of annotation
			con.add(new StatementImpl(new URIImpl(annotId), new URIImpl(NAMESPACE_DC + URI_LANGUAGE), new URIImpl(language)));
			//date of annotation
			con.add(new StatementImpl(new URIImpl(annotId), new URIImpl(NAMESPACE_DC + URI_CREATED), new LiteralImpl("" + date)));
			// visibility of annotation
			if (visibility != null) {
				con.add(new StatementImpl(new URIImpl(annotId), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_VISIBILITY), new URIImpl(visibility)));
			}
			// type of annotation
			if (type != null) {
				con.add(new StatementImpl(new URIImpl(annotId), new URIImpl(NAMESPACE_DC + URI_TYPE), new URIImpl(type)));
			}
			// state of annotation
			if (state != null) {
				con.add(new StatementImpl(new URIImpl(annotId), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_STATE), new URIImpl(state)));
			}
			// publisher of annotation
			con.add(new StatementImpl(new URIImpl(annotId), new URIImpl(NAMESPACE_DC + URI_PUBLISHER), new URIImpl(userId)));
			// URIs contained in body
			if (urisContained != null) {
				// A string the URIImpl constructor rejects throws IllegalArgumentException.
				// Catching it per item logs and skips just that URI instead of aborting the whole
				// annotation.
				for (String uri : urisContained) {
					try {
						con.add(new StatementImpl(new URIImpl(annotId), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_CONTAINS_URI), new URIImpl(uri)));
					} catch (IllegalArgumentException e) {
						log.warn("ExtractUris method did not add a valid URI: {}", uri);
					}
				}
			}

			// All statements above are committed together; on RepositoryException the catch rolls
			// back and wraps the error.
			con.commit();
		} catch (RepositoryException ex) {
			OpenRDFConnectionUtils.rollback(con);
			throw new AnnotationServiceException("Something failed while adding new annotation.", ex);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
		return annotId;
	}

	/**
	 * Convenience lookups that pass one criterion to getAnnotations with all others null. The
	 * variants without a QueryDTO pass QueryDTO(0, 0, null) instead.
	 */
	public PaginationResult<? extends IAnnotation> getAnnotationsByCreator(String creator, QueryDTO queryDTO) throws AnnotationServiceException {
		return getAnnotations(creator, null, null, null, null, null, null, null, null, queryDTO);
	}

	public PaginationResult<? extends IAnnotation> getAnnotationsByCreator(String creator) throws AnnotationServiceException {
		return getAnnotations(creator, null, null, null, null, null, null, null, null, new QueryDTO(0, 0, null));
	}

	public PaginationResult<? extends IAnnotation> getAnnotationsByTarget(String target, QueryDTO queryDTO) throws AnnotationServiceException {
		return getAnnotations(null, null, target, null, null, null, null, null, null, queryDTO);
	}

	public PaginationResult<? extends IAnnotation> getAnnotationsByTarget(String target) throws AnnotationServiceException {
		return getAnnotations(null, null, target, null, null, null, null, null, null, new QueryDTO(0, 0, null));
	}

	public PaginationResult<? extends IAnnotation> getAnnotationsByPrimaryTarget(String primaryTarget, QueryDTO queryDTO) throws AnnotationServiceException {
		return getAnnotations(null, primaryTarget, null, null, null, null, null, null, null, queryDTO);
	}

	public PaginationResult<? extends IAnnotation> getAnnotationsByPrimaryTarget(String primaryTarget) throws AnnotationServiceException {
		return getAnnotations(null, primaryTarget, null, null, null, null, null, null, null, new QueryDTO(0, 0, null));
	}

	/**
	 * Removes every statement in the repository and commits. Storage records are not touched, so
	 * serialized annotations remain but no query can find them. Does nothing before init() has set
	 * the repository.
	 */
	protected void clear() throws RepositoryException {
		if(repository != null) {
			RepositoryConnection con = OpenRDFConnectionUtils.getConnection(repository);
			try {
				con.clear();
				con.commit();
			} finally {
				OpenRDFConnectionUtils.closeQuietly(con);
			}
		}
	}

	/**
	 * Builds one SPARQL SELECT that requires every non-null criterion and hands it, with its
	 * bindings, to getAnnotationsSPARQL. When all nine criteria are null it returns an empty
	 * result without querying. Filter values are supplied as URI bindings rather than pasted into
	 * the text, so they must have the same URI form that addAnnotation stored; from and to are
	 * pasted in as millisecond numbers.
	 */
	@Override
	public PaginationResult<? extends IAnnotation> getAnnotations(String userId, String primaryTarget, String target, String type, String language, String visibility, String state, Date from, Date to, QueryDTO queryDTO) throws AnnotationServiceException {
		String query = SPARQL_PREFIX;
		MapBindingSet bindings = new MapBindingSet();
		query += "SELECT ?annotation ?date WHERE { ";
		//at least one parameter should not be null
		if ((userId == null) && 
				(primaryTarget == null) && 
				(target == null) &&
				(type == null) && 
				(language == null) &&
				(visibility == null) &&
				(state == null) &&
				(from == null) &&
				(to == null)) {
			return new PaginationResult<IAnnotation>(0, new ArrayList<IAnnotation>());
		} else {
			// Example with only userId set: the body is ?annotation rdf:type
			// <urn:quavaza:types:Annotation>. ?annotation dc:creator ?userId. ?annotation
			// dc:created ?date. With userId bound to the given URI, only annotations whose creator
			// statement equals it match.
			query += "?annotation rdf:type <" + NAMESPACE_QUAVAZA_TYPES + ANNOTATION_PART_ID + ">." + System.getProperty("line.separator");
			if (primaryTarget != null) {
				query += "?annotation " + PREFIX_EU + ":" + URI_HAS_PRIMARY_TARGET + " ?primaryTarget." + System.getProperty("line.separator");
				bindings.addBinding("primaryTarget", new URIImpl(primaryTarget));
			}
			if (target != null) {
				query += "?annotation " + PREFIX_OAC + ":" + URI_HAS_TARGET + " ?target." + System.getProperty("line.separator");
				bindings.addBinding("target", new URIImpl(target));
			}
			if (type != null) {
				query += "?annotation " + PREFIX_DC + ":" + URI_TYPE + " ?type." + System.getProperty("line.separator");
				bindings.addBinding("type", new URIImpl(type));
			}
			if (visibility != null) {
				query += "?annotation " + PREFIX_EU + ":" + URI_VISIBILITY + " ?visibility." + System.getProperty("line.separator");
				bindings.addBinding("visibility", new URIImpl(visibility));
			}
			if (language != null) {
				query += "?annotation " + PREFIX_DC + ":" + URI_LANGUAGE + " ?language." + System.getProperty("line.separator");
				bindings.addBinding("language", new URIImpl(language));
			}
			if (state != null) {
				query += "?annotation " + PREFIX_EU + ":" + URI_STATE + " ?state." + System.getProperty("line.separator");
				bindings.addBinding("state", new URIImpl(state));
			}
			if (userId != null) {
				query += "?annotation " + PREFIX_DC + ":" + URI_CREATOR + " ?userId." + System.getProperty("line.separator");
				bindings.addBinding("userId", new URIImpl(userId));
			}
			if (from != null) {
				// from and to both reuse the variable ?date, so when both are given the same
				// created value must pass both filters.
				query += "?annotation " + PREFIX_DC + ":" + URI_CREATED + " ?date. FILTER (?date>\""+from.getTime()+"\")";
			}
			if (to != null) {
				query += "?annotation " + PREFIX_DC + ":" + URI_CREATED + " ?date. FILTER (?date<\""+to.getTime()+"\" )";
			}
			// Without a date bound, the created pattern is still required, so ?date is always
			// bound and can be named in sortBy. An annotation with no dc:created statement never
			// matches.
			if ((from == null)&&(to == null)){
				query += "?annotation " + PREFIX_DC + ":" + URI_CREATED + " ?date "+System.getProperty("line.separator");
			}

			query += "}";
			// sortBy is appended as written and must be valid ORDER BY text, e.g. ?date gives
			// ORDER by ?date. Limit and offset are added only when positive, so zero values return
			// every match.
			if(queryDTO.getSortBy() != null) {
				query += " ORDER by " + queryDTO.getSortBy();
			}
			if(queryDTO.getLimit() > 0) {
				query += " LIMIT " + queryDTO.getLimit();
			}
			if(queryDTO.getOffset() > 0) {
				query += " OFFSET " + queryDTO.getOffset();
			}

			log.debug("SPARQL query ={}", query);
			return getAnnotationsSPARQL(query, bindings);
		}
	}

	/**
	 * Runs a caller-written query with no bindings. The query must project a variable named
	 * annotation and must include SPARQL_PREFIX if it uses the short prefixes.
	 */
	public PaginationResult<? extends IAnnotation> getAnnotationsSPARQL(String query) throws AnnotationServiceException {
		return getAnnotationsSPARQL(query, new MapBindingSet());
	}

	/**
	 * Evaluates the query with each binding fixed as a variable value, then loads each row's
	 * ?annotation through getAnnotation, one storage read per row. A row without that variable is
	 * logged and skipped, while a storage failure on any row aborts the whole call. The count
	 * given to PaginationResult is the number of rows returned in this page, not of all matches
	 * beyond a LIMIT.
	 */
	public PaginationResult<? extends IAnnotation> getAnnotationsSPARQL(String query, BindingSet bindings) throws AnnotationServiceException {
		List<IAnnotation> col = new ArrayList<IAnnotation>();
		RepositoryConnection con = null;
		try {
			log.debug("SPARQL query ={}", query);
			con = OpenRDFConnectionUtils.getConnection(repository);
			TupleQuery q = con.prepareTupleQuery(QueryLanguage.SPARQL, query);
			for (Binding binding : bindings) {
				q.setBinding(binding.getName(), binding.getValue());
			}
			TupleQueryResult r = q.evaluate();
			while (r.hasNext()) {
				BindingSet b = r.next();
				Value v = b.getValue("annotation");
				if (v != null) {
					col.add(getAnnotation(v.stringValue()));
				} else {
					log.error("Error during SPARQL querying:", query);
				}
			}
		} catch (RepositoryException e) {
			throw new AnnotationServiceException("Error during retrieving annotations, the query was " + query, e);
		} catch (MalformedQueryException e) {
			throw new AnnotationServiceException("Error during retrieving annotations, the query was " + query, e);
		} catch (QueryEvaluationException e) {
			throw new AnnotationServiceException("Error during retrieving annotations, the query was " + query, e);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
		return new PaginationResult<IAnnotation>(col.size(), col);
	}

	/**
	 * Same search with QueryDTO(0, 0, null), so no LIMIT or OFFSET is appended.
	 */
	public PaginationResult<? extends IAnnotation> getAnnotations(String userId, String primaryTarget, String target, String type, String language, String visibility, String state, Date from, Date to) throws AnnotationServiceException {
		return getAnnotations(userId, primaryTarget, target, type, language, visibility, state, from, to, new QueryDTO(0, 0, null));
	}

	/** 
	 * updates the annotation values in the repository.
	 */
	@Override
	public boolean updateAnnotation(String annotationURI, String primaryTarget, String target, String type, String body, String format, String language, String visibility, String state) throws AnnotationServiceException {
		// updated becomes true once any field is handled. Each repository attribute is replaced by
		// removing every statement with that predicate and adding the new one, so afterwards it
		// holds exactly one value. A null argument leaves its field unchanged; no argument value
		// clears a field.
		boolean updated = false;
		RepositoryConnection con = null;
		try {
			con = OpenRDFConnectionUtils.getConnection(repository);
			//update primary target
			if (primaryTarget != null) {
				con.remove(new URIImpl(annotationURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_HAS_PRIMARY_TARGET), null);
				con.add(new StatementImpl(new URIImpl(annotationURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_HAS_PRIMARY_TARGET), new URIImpl(primaryTarget)));
				updated = true;
			}
			//update target
			if (target != null) {
				con.remove(new URIImpl(annotationURI), new URIImpl(NAMESPACE_OAC + URI_HAS_TARGET), null);
				con.add(new StatementImpl(new URIImpl(annotationURI), new URIImpl(NAMESPACE_OAC + URI_HAS_TARGET), new URIImpl(target)));
				updated = true;
			}
			//update type
			if (type != null) {
				con.remove(new URIImpl(annotationURI), new URIImpl(NAMESPACE_DC + URI_TYPE), null);
				con.add(new StatementImpl(new URIImpl(annotationURI), new URIImpl(NAMESPACE_DC + URI_TYPE), new URIImpl(type)));
				updated = true;
			}
			//update body
			if (body != null) {
				// The body lives only in the storage record, so the stored object is read, given a
				// new AnnotationBody and saved back whole. A storage error is logged, this step
				// leaves updated unset, and the remaining fields still proceed. This write is
				// outside the repository transaction, and a later rollback does not undo it.
				try {
					XStream xstream = new XStream() {

						@Override
						protected MapperWrapper wrapMapper(MapperWrapper next) {
							return new CGLIBMapper(next);
						}
					};
					xstream.registerConverter(new CGLIBEnhancedConverter(xstream.getMapper(), xstream.getReflectionProvider()));
					URI uri = new URIImpl(annotationURI);
					String serializedAnnotation = storage.fetchMetadataPart(uri.stringValue(), ANNOTATION_PART_ID);
					Annotation a = (Annotation)xstream.fromXML(serializedAnnotation);

					a.setAnnotationBody(new AnnotationBody(body));
					String serializedAnnot = xstream.toXML(a);
					ItemRecord record = new ItemRecord(uri.stringValue());
					List<MetadataPart> metadata = new ArrayList<MetadataPart>();
					metadata.add(new MetadataPart(uri.stringValue(), ANNOTATION_PART_ID, serializedAnnot));
					record.setMetadata(metadata);
					storageWriter.saveRecord(record);
					updated = true;
				} catch (QuavazaServiceException e) {
					log.error("Error during retrieval annotation body", e);
				}
			}
			//update language
			if (language != null) {
				con.remove(new URIImpl(annotationURI), new URIImpl(NAMESPACE_DC + URI_LANGUAGE), null);
				con.add(new StatementImpl(new URIImpl(annotationURI), new URIImpl(NAMESPACE_DC + URI_LANGUAGE), new URIImpl(language)));
				updated = true;
			}
			//update visibility
			if (visibility != null) {
				con.remove(new URIImpl(annotationURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_VISIBILITY), null);
				con.add(new StatementImpl(new URIImpl(annotationURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_VISIBILITY), new URIImpl(visibility)));
				updated = true;
			}
			//update state
			if (state != null) {
				con.remove(new URIImpl(annotationURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_STATE), null);
				con.add(new StatementImpl(new URIImpl(annotationURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_STATE), new URIImpl(state)));
				// Rewrites the stored object so its status matches the new eu:state statement. It
				// runs after the body step and rereads the record, so a body saved there is kept.
				changeAnnotationStatus(annotationURI, state);
				updated = true;
			}
			// All remove/add pairs commit together; a RepositoryException rolls them back but
			// leaves any storage writes already made.
			con.commit();
		} catch (RepositoryException ex) {
			OpenRDFConnectionUtils.rollback(con);
			throw new AnnotationServiceException("Something failed while adding new annotation.", ex);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
		return updated;
	}

	/**
	 * change annotation status in the Annotation class
	 * @param annotationURI
	 * @param state
	 */
	private void changeAnnotationStatus(String annotationURI, String state) {
		// Reads the stored Annotation, sets its status and saves the record back. A storage error
		// is only logged, so the caller's repository update still commits while the stored status
		// stays as it was.
		try {
			XStream xstream = new XStream() {

				@Override
				protected MapperWrapper wrapMapper(MapperWrapper next) {
					return new CGLIBMapper(next);
				}
			};
			xstream.registerConverter(new CGLIBEnhancedConverter(xstream.getMapper(), xstream.getReflectionProvider()));
			URI uri = new URIImpl(annotationURI);
			String serializedAnnotation = storage.fetchMetadataPart(uri.stringValue(), ANNOTATION_PART_ID);
			Annotation a = (Annotation)xstream.fromXML(serializedAnnotation);

			a.setStatus(state);
			String serializedAnnot = xstream.toXML(a);
			ItemRecord record = new ItemRecord(uri.stringValue());
			List<MetadataPart> metadata = new ArrayList<MetadataPart>();
			metadata.add(new MetadataPart(uri.stringValue(), ANNOTATION_PART_ID, serializedAnnot));
			record.setMetadata(metadata);
			storageWriter.saveRecord(record);
		} catch (QuavazaServiceException e) {
			log.error("Error during retrieval annotation state", e);
		}
	}

	/**
	 * The list getters each read one attribute through getCollectionAttribute and return null when
	 * it is absent or the read fails.
	 */
	@Override 
	public String getPersonalListOwner(String collectionURI) {
		return getCollectionAttribute(collectionURI, NAMESPACE_DC + URI_CREATOR);
	}

	@Override
	public String getPersonalListPublisher(String collectionURI) {
		return getCollectionAttribute(collectionURI, NAMESPACE_DC + URI_PUBLISHER);
	}

	@Override
	public String getPersonalListTitle(String collectionURI) {
		return getCollectionAttribute(collectionURI, NAMESPACE_DC + URI_TITLE);
	}

	@Override
	public String getPersonalListVisibility(String collectionURI) {
		return getCollectionAttribute(collectionURI, NAMESPACE_QUAVAZA_RESOURCES + URI_VISIBILITY);
	}

	@Override
	public String getPersonalListLanguage(String collectionURI) {
		return getCollectionAttribute(collectionURI, NAMESPACE_DC + URI_LANGUAGE);
	}

	@Override
	public Date getPersonalListCreationDate(String collectionURI) {
		// dc:created holds decimal milliseconds written by createPersonalList, so "1500" becomes
		// new Date(1500). A non-numeric value makes Long.parseLong throw NumberFormatException.
		String created = getCollectionAttribute(collectionURI, NAMESPACE_DC + URI_CREATED);
		return created == null ? null : new Date(Long.parseLong(created));
	}

	/**
	 * Returns the string value of the first non-inferred statement for this subject and predicate;
	 * if several exist, which comes first is up to the repository. A RepositoryException is rolled
	 * back and swallowed, and null is returned, so null does not distinguish an absent attribute
	 * from a failure.
	 */
	private String getCollectionAttribute(String collectionURI, String attr) {
		RepositoryConnection con = null;
		try {
			con = OpenRDFConnectionUtils.getConnection(repository);	
			RepositoryResult<Statement> results = con.getStatements(new URIImpl(collectionURI), new URIImpl(attr), null, false);
			if (results.hasNext()) {
				Statement s = results.next();
				results.close();
				return s.getObject().stringValue();
			}
			con.commit();
		} catch (RepositoryException e) {
			OpenRDFConnectionUtils.rollback(con);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
		return null;
	}

	/**
	 * Lists, without paging, the user URIs that sharePersonalList linked to the list through
	 * eu:memberOf.
	 */
	public PaginationResult<String> getPersonalListSharers(String listURI) {
		return getPersonalListSharers(listURI, new QueryDTO(0,0,null));

	}

	/**
	 * ?list is bound to listURI, so only that list's eu:memberOf objects are returned. Any
	 * exception is logged and the users collected so far are returned, so an empty result can also
	 * mean the query failed.
	 */
	public PaginationResult<String> getPersonalListSharers(String listURI, QueryDTO queryDTO) {
		List<String> users = new ArrayList<String>();
		
		String query = SPARQL_PREFIX;
		query += "SELECT ?user WHERE { ";


		query += "?list " + PREFIX_EU + ":" + URI_MEMBER_OF + " ?user." + System.getProperty("line.separator");

		query += "}";
		if(queryDTO.getSortBy() != null) {
			query += " ORDER by " + queryDTO.getSortBy();
		}
		if(queryDTO.getLimit() > 0) {
			query += " LIMIT " + queryDTO.getLimit();
		}
		if(queryDTO.getOffset() > 0) {
			query += " OFFSET " + queryDTO.getOffset();
		}

		RepositoryConnection con = null;
		try {
			con = OpenRDFConnectionUtils.getConnection(repository);
			TupleQuery q = con.prepareTupleQuery(QueryLanguage.SPARQL, query);
			q.setBinding("list", new URIImpl(listURI));
			TupleQueryResult r = q.evaluate();
			while (r.hasNext()) {
				BindingSet b = r.next();
				Value v = b.getValue("user");
				if (v != null) {
					users.add(v.stringValue());
				}
			}
		} catch (Exception e) {
			log.error("Error during getCollections:", e);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
		return new PaginationResult<String>(users.size(), users);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PaginationResult<String> getPersonalLists(String name, String visibility, String owner, String accessibleBy, QueryDTO queryDTO) throws AnnotationServiceException {
		// Collects URIs of lists that match every non-null criterion; with all four null it
		// returns an empty result without querying.
		List<String> colURIs = new ArrayList<String>();

		String query = SPARQL_PREFIX;
		MapBindingSet bindings = new MapBindingSet();
		query += "SELECT ?collection WHERE { ";

		if ((name == null)&&(owner == null)&&(visibility == null)&&(accessibleBy==null)) {
			return new PaginationResult<String>(0, new ArrayList<String>());
		}
		query += "?collection rdf:type <" + NAMESPACE_QUAVAZA_TYPES + "Collection>." + System.getProperty("line.separator");
		// The title is matched as an exact plain literal, the form createPersonalList stores.
		// Backslashes are doubled before quotes are escaped, so the backslash added in front of a
		// quote is not doubled again: a"b\c becomes a\"b\\c.
		if (name != null) {
			// escape characters that would end the quoted literal
			String escapedName = name.replace("\\", "\\\\").replace("\"", "\\\"");
			query += "?collection " + PREFIX_DC + ":" + URI_TITLE + " \"" + escapedName + "\"." + System.getProperty("line.separator");
		}
		// visibility, owner and accessibleBy are bound as URIs. accessibleBy matches lists shared
		// with that user through eu:memberOf, not lists the user created.
		if (visibility != null) {
			query += "?collection " + PREFIX_EU + ":" + URI_VISIBILITY + " ?visibility." + System.getProperty("line.separator");
			bindings.addBinding("visibility", new URIImpl(visibility));
		}
		if (owner != null) {
			query += "?collection " + PREFIX_DC + ":" + URI_CREATOR + " ?owner." + System.getProperty("line.separator");
			bindings.addBinding("owner", new URIImpl(owner));
		}
		if (accessibleBy != null) {
			query += "?collection " + PREFIX_EU + ":" + URI_MEMBER_OF + " ?accessibleBy." + System.getProperty("line.separator");
			bindings.addBinding("accessibleBy", new URIImpl(accessibleBy));
		}

		query += "}";
		if(queryDTO.getSortBy() != null) {
			query += " ORDER by " + queryDTO.getSortBy();
		}
		if(queryDTO.getLimit() > 0) {
			query += " LIMIT " + queryDTO.getLimit();
		}
		if(queryDTO.getOffset() > 0) {
			query += " OFFSET " + queryDTO.getOffset();
		}

		// Unlike getPersonalListSharers, any exception here is wrapped and thrown rather than
		// logged.
		RepositoryConnection con = null;
		try {
			con = OpenRDFConnectionUtils.getConnection(repository);
			TupleQuery q = con.prepareTupleQuery(QueryLanguage.SPARQL, query);
			for (Binding binding : bindings) {
				q.setBinding(binding.getName(), binding.getValue());
			}
			TupleQueryResult r = q.evaluate();
			while (r.hasNext()) {
				BindingSet b = r.next();
				Value v = b.getValue("collection");
				if (v != null) {
					colURIs.add(v.stringValue());
				}
			}
		} catch (Exception e) {
			throw new AnnotationServiceException("Error during getCollections", e);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
		return new PaginationResult<String>(colURIs.size(), colURIs);

	}

	public PaginationResult<String> getPersonalLists(String name, String visibility, String owner, String accessibleBy) throws AnnotationServiceException {
		return getPersonalLists(name, visibility, owner, accessibleBy, new QueryDTO(0, 0, null));
	}

	@Override
	public PaginationResult<? extends IAnnotation> getPersonalListContent(String collectionURI) throws AnnotationServiceException {
		return getPersonalListContent(collectionURI, new QueryDTO(0, 0, null));
	}

	/**
	 * Returns the stored annotation objects that the list aggregates through eu:aggregates. Each
	 * aggregated URI is loaded with getAnnotation, so every member needs an Annotation part in
	 * storage; otherwise that call's exception ends the whole request. The count is the size of
	 * this page.
	 */
	@Override
	public PaginationResult<? extends IAnnotation> getPersonalListContent(String collectionURI, QueryDTO queryDTO) throws AnnotationServiceException {
		List<IAnnotation> colAnnots = new ArrayList<IAnnotation>();

		String query = SPARQL_PREFIX;
		query += "SELECT ?annotation WHERE { ";

		query += "?collection " + PREFIX_EU + ":" + URI_AGGREGATES + " ?annotation." + System.getProperty("line.separator");

		query += "}";
		if(queryDTO.getSortBy() != null) {
			query += " ORDER by " + queryDTO.getSortBy();
		}
		if(queryDTO.getLimit() > 0) {
			query += " LIMIT " + queryDTO.getLimit();
		}
		if(queryDTO.getOffset() > 0) {
			query += " OFFSET " + queryDTO.getOffset();
		}

		RepositoryConnection con = null;
		try {
			log.debug("query={}", query);
			con = OpenRDFConnectionUtils.getConnection(repository);
			TupleQuery q = con.prepareTupleQuery(QueryLanguage.SPARQL, query);
			q.setBinding("collection", new URIImpl(collectionURI));
			TupleQueryResult r = q.evaluate();
			while (r.hasNext()) {
				BindingSet b = r.next();
				Value v = b.getValue("annotation");
				if (v != null) {
					colAnnots.add(getAnnotation(v.stringValue()));
				}
			}
		} catch (RepositoryException e) {
			throw new AnnotationServiceException("Error during retrieving getAnnotationsFromCollection", e);
		} catch (MalformedQueryException e) {
			throw new AnnotationServiceException("Error during retrieving getAnnotationsFromCollection", e);
		} catch (QueryEvaluationException e) {
			throw new AnnotationServiceException("Error during retrieving getAnnotationsFromCollection", e);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
		return new PaginationResult<IAnnotation>(colAnnots.size(), colAnnots);
	}

	/**
	 * Deletes every statement whose subject is the list; the existence check also counts inferred
	 * statements. Statements elsewhere that mention the list, and the stored annotations, are left
	 * alone. Returns false when the list has no statements, or when a repository error occurs
	 * (rolled back and not rethrown).
	 */
	@Override
	public boolean deletePersonalList(String collectionURI) throws AnnotationServiceException {
		RepositoryConnection con = null;
		boolean ret = false;
		try {
			con = OpenRDFConnectionUtils.getConnection(repository);
			if (con.hasStatement(new URIImpl(collectionURI), null, null, true)) {
				con.remove(new URIImpl(collectionURI), null, null);
				ret = true;
				con.commit();
			}
		} catch (RepositoryException e) {
			OpenRDFConnectionUtils.rollback(con);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
		return ret;
	}

	/**
	 * Writes the new list's type, owner (as both creator and publisher), creation time, language,
	 * title and visibility in one commit. Language and title are plain literals, while owner and
	 * visibility are URIs. On a repository error the writes are rolled back and null is returned
	 * instead of an id.
	 */
	@Override
	public String createPersonalList(String name, String visibility, String owner, String language) throws AnnotationServiceException {
		String collUri = generateCollectionId();
		RepositoryConnection con = null;
		try {
			con = OpenRDFConnectionUtils.getConnection(repository);	
			// type of resource that is created
			con.add(new StatementImpl(new URIImpl(collUri), new URIImpl(NAMESPACE_RDF + URI_TYPE), new URIImpl(NAMESPACE_QUAVAZA_TYPES + "Collection")));
			// creator of collection
			con.add(new StatementImpl(new URIImpl(collUri), new URIImpl(NAMESPACE_DC + URI_CREATOR), new URIImpl(owner)));
			//date of collection creation
			con.add(new StatementImpl(new URIImpl(collUri), new URIImpl(NAMESPACE_DC + URI_CREATED), new LiteralImpl("" + System.currentTimeMillis())));
			// language of collection description
			con.add(new StatementImpl(new URIImpl(collUri), new URIImpl(NAMESPACE_DC + URI_LANGUAGE), new LiteralImpl(language)));
			//publisher
			con.add(new StatementImpl(new URIImpl(collUri), new URIImpl(NAMESPACE_DC + URI_PUBLISHER), new URIImpl(owner)));

			con.add(new StatementImpl(new URIImpl(collUri), new URIImpl(NAMESPACE_DC + URI_TITLE), new LiteralImpl(name)));
			con.add(new StatementImpl(new URIImpl(collUri), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_VISIBILITY), new URIImpl(visibility)));
			con.getStatements(null, null, new URIImpl(owner), true).close();

			con.commit();
		} catch (RepositoryException e) {
			collUri = null;
			OpenRDFConnectionUtils.rollback(con);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
		return collUri;
	}

	/**
	 * Replaces only attributes the list already has: title, visibility or owner is swapped only
	 * when a statement for it exists. Annotations are applied only when the list already
	 * aggregates something. Returns true if anything was replaced; a repository error is rolled
	 * back and rethrown wrapped.
	 */
	@Override
	public boolean updatePersonalList(String collectionURI, String name, String visibility, String owner, IAnnotation[] annotations) throws AnnotationServiceException {
		RepositoryConnection con = null;
		boolean updated = false;
		try {
			con = OpenRDFConnectionUtils.getConnection(repository);
			if (name != null) {
				if (con.hasStatement(new URIImpl(collectionURI), new URIImpl(NAMESPACE_DC + URI_TITLE), null, false)) {
					con.remove(new URIImpl(collectionURI), new URIImpl(NAMESPACE_DC + URI_TITLE), null);
					con.add(new URIImpl(collectionURI), new URIImpl(NAMESPACE_DC + URI_TITLE), new LiteralImpl(name));
					updated = true;
				}
			}
			if (visibility != null) {
				if (con.hasStatement(new URIImpl(collectionURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_VISIBILITY), null, false)) {
					con.remove(new URIImpl(collectionURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_VISIBILITY), null);
					con.add(new URIImpl(collectionURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_VISIBILITY), new URIImpl(visibility));
					updated = true;
				}
			}
			if (owner != null) {
				if (con.hasStatement(new URIImpl(collectionURI), new URIImpl(NAMESPACE_DC + URI_CREATOR), null, false)) {
					con.remove(new URIImpl(collectionURI), new URIImpl(NAMESPACE_DC + URI_CREATOR), null);
					con.add(new URIImpl(collectionURI), new URIImpl(NAMESPACE_DC + URI_CREATOR), new URIImpl(owner));
					updated = true;
				}
			}
			// When the list already has members, an empty array clears them all; a list with no
			// members ignores the array. Each new member goes through addToPersonalList, which
			// opens its own connection and commits separately from this method's commit.
			if (annotations != null) {
				if (con.hasStatement(new URIImpl(collectionURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_AGGREGATES), null, false)) {
					con.remove(new URIImpl(collectionURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_AGGREGATES), null);
					for (IAnnotation annot : annotations) {
						addToPersonalList(collectionURI, annot.getId());
					}
					updated = true;
				}
			}
			con.commit();
		} catch (RepositoryException e) {
			OpenRDFConnectionUtils.rollback(con);
			throw new AnnotationServiceException(e);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
		return updated;
	}

	/**
	 * Adds an eu:aggregates statement from the list to the resource unless that exact statement is
	 * already there; a repeat call commits nothing. Whether the list exists is not checked.
	 */
	@Override
	public void addToPersonalList(String collectionURI, String resourceURI) throws AnnotationServiceException {
		RepositoryConnection con = null;
		try {
			con = OpenRDFConnectionUtils.getConnection(repository);
			Statement s = new StatementImpl(new URIImpl(collectionURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_AGGREGATES), new URIImpl(resourceURI));
			if(!con.hasStatement(s, false)) {
				con.add(s);
				con.commit();
			}
		} catch (RepositoryException e) {
			OpenRDFConnectionUtils.rollback(con);
			throw new AnnotationServiceException(e);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
	}

	/**
	 * Returns true only when the exact aggregates statement existed and was removed; otherwise
	 * returns false without committing.
	 */
	@Override
	public boolean removeFromPersonalList(String collectionURI, String resourceURI) throws AnnotationServiceException {
		RepositoryConnection con = null;
		boolean success = false;
		try {
			con = OpenRDFConnectionUtils.getConnection(repository);
			Statement s = new StatementImpl(new URIImpl(collectionURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_AGGREGATES), new URIImpl(resourceURI));
			if(con.hasStatement(s, false)) {
				con.remove(s);
				con.commit();
				success = true;
			}
		} catch (RepositoryException e) {
			OpenRDFConnectionUtils.rollback(con);
			throw new AnnotationServiceException(e);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
		return success;
	}

	/**
	 * Shares only lists that are the subject of at least one statement. Returns false for an
	 * unknown list or when the user already has the eu:memberOf statement; repository errors are
	 * rolled back and rethrown wrapped.
	 */
	@Override
	public boolean sharePersonalList(String collectionURI, String userID) throws AnnotationServiceException {
		RepositoryConnection con = null;
		boolean success = false;
		try {
			con = OpenRDFConnectionUtils.getConnection(repository);
			if (con.hasStatement(new URIImpl(collectionURI), null, null, false)) {
				Statement s = new StatementImpl(new URIImpl(collectionURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_MEMBER_OF), new URIImpl(userID));
				if(!con.hasStatement(s, false)) {
					con.add(s);
					con.commit();
					success = true;
				}
			}

		} catch (RepositoryException e) {
			OpenRDFConnectionUtils.rollback(con);
			throw new AnnotationServiceException(e);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
		return success;
	}

	/**
	 * Removes the eu:memberOf statement from the list to the user and returns true only if it
	 * existed; whether the list exists is not checked.
	 */
	@Override
	public boolean unsharePersonalList(String collectionURI, String userID) throws AnnotationServiceException {
		RepositoryConnection con = null;
		boolean success = false;
		try {
			con = OpenRDFConnectionUtils.getConnection(repository);

			Statement s = new StatementImpl(new URIImpl(collectionURI), new URIImpl(NAMESPACE_QUAVAZA_RESOURCES + URI_MEMBER_OF), new URIImpl(userID));
			if(con.hasStatement(s, false)) {
				con.remove(s);
				con.commit();
				success = true;
			}

		} catch (RepositoryException e) {
			OpenRDFConnectionUtils.rollback(con);
			throw new AnnotationServiceException(e);
		} finally {
			OpenRDFConnectionUtils.closeQuietly(con);
		}
		return success;
	}
}
