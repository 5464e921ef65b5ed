/*
 * Adapts the YADDA similarity interfaces to a remote gensim server reached through a Pyro proxy.
 * Queries, drops and pings become single remote calls, and any failure comes back as a
 * SimilarityException. Sessions are keyed by language and category and kept in a shared
 * synchronized map. A session is reused while it is still open. It is replaced once it has been
 * committed or rolled back, and expireOldSessions removes such closed sessions. setServerProxy and
 * setSimilarityCategorizationFacade must be called before use.
 */
package eu.quavaza.service.similarity.gensim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.razorvine.pyro.PyroProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.edu.sybeto.yadda.service.search.filter.BooleanFilterDefinition;
import pl.edu.sybeto.yadda.service.search.filter.SimilarityFilterDefinition;
import pl.edu.sybeto.yadda.service2.exception.ServiceException;
import pl.edu.sybeto.yadda.service2.similarity.SimilarityDocument;
import pl.edu.sybeto.yadda.service2.similarity.SimilarityQuery;
import pl.edu.sybeto.yadda.service2.similarity.SimilarityResult;
import pl.edu.sybeto.yadda.service2.similarity.module.ISimilarityCategorizationFacade;
import pl.edu.sybeto.yadda.service2.similarity.module.SimilarityException;
import pl.edu.sybeto.yadda.service2.similarity.module.SimilaritySession;

/**
 * {@link GensimSimilarityModule} implementation.
 * <p/>
 * This is a wrapper for the gensim server. The find similar methods return lists.
 */
public class GensimSimilarityModuleImpl implements GensimSimilarityModule {
    private static final Logger log = LoggerFactory.getLogger(GensimSimilarityModuleImpl.class);

    /**
     * A limit on how many similar documents/vectors should be returned
     */
    public static final int MAX_RESULTS_SIZE = 50;

    /**
     * Every remote operation and every session created here share this one proxy.
     */
    private PyroProxy serverProxy;

    /**
     * A map that holds all opened sessions
     */
    private Map<String, SimilaritySession> sessions = Collections.synchronizedMap(new HashMap<String, SimilaritySession>(0));

    /**
     * Only used when a text query's document lacks a language or a category.
     */
    private ISimilarityCategorizationFacade similarityCategorizationFacade;

    /**
     * return a list of all the relevant items together with their scores
     */
    @Override
    public List<SimilarityResult> findSimilar(SimilarityQuery simQuery) throws SimilarityException {
        Collection<Object[]> sims;

        try {
            // A query with an id asks the server to compare against an already indexed document;
            // otherwise the document itself, which carries the text, is sent.
            if (simQuery.getId() != null) {
                log.debug("querying gensim server by document id");
                sims = (ArrayList<Object[]>) serverProxy.call("find_similar", new Object[]{simQuery.getId(), simQuery.getMinimalScore(),
                        MAX_RESULTS_SIZE, simQuery.isReturnValues()});
            } else {
                log.debug("querying gensim server by SimilarityDocument (=by text)");
                SimilarityDocument doc = simQuery.getDocument();
                // get language and category if missing
                if (doc.getLanguage() == null || doc.getCategory() == null) {
                    try {
                        doc = this.similarityCategorizationFacade.categorize(doc);
                    } catch (ServiceException e) {
                        throw new SimilarityException("Categorization of document (" + doc.getId() + ") failed", e);
                    }
                }
                sims = (ArrayList<Object[]>) serverProxy.call("find_similar", new Object[]{doc, simQuery.getMinimalScore(),
                        MAX_RESULTS_SIZE, simQuery.isReturnValues()});
            }
        } catch (Exception e) {
            throw new SimilarityException("Error querying server", e);
        }

        // each returned array holds id, score and values of one similar document
        List<SimilarityResult> result = new ArrayList<SimilarityResult>();
        // Each tuple is expected as [id, score, values], with the score arriving as a Double. For
        // example ["d7", 0.83, ["x"]] becomes id "d7", score 0.83f and values ["x"].
        for (Object[] t : sims) {
            SimilarityResult res = new SimilarityResult();
            res.setId((String) t[0]);
            double score = (Double) t[1];
            res.setScore((float) score);
            res.setValues((List<String>) t[2]);
            result.add(res);
        }
        return result;
    }

    @Override
    public void dropAllDocuments() throws SimilarityException {
        log.info("dropping all indexes and semantic models");
        // false means the semantic models are dropped along with the indexes.
        dropAllDocuments(false);
    }

    @Override
    public void dropAllDocuments(boolean keepModels) throws SimilarityException {
        try {
            serverProxy.call("drop_everything", new Object[]{keepModels});
        } catch (Exception e) {
            throw new SimilarityException("Could not drop all documents", e);
        }
    }

    @Override
    public void dropDocuments(String language, String category) throws SimilarityException {
        log.info("dropping all indexes under language " + language + " and category " + category);
        // true keeps the trained model for this language and category, so only the index is
        // removed.
        dropDocuments(language, category, true);
    }

    @Override
    public void ping() throws SimilarityException {
        try {
            serverProxy.call("ping", new Object[]{});
        } catch (Exception e) {
            throw new SimilarityException("Could not ping the server", e);
        }
    }

    @Override
    public void dropDocuments(String language, String category, boolean keepModel) throws SimilarityException {
        try {
            serverProxy.call("drop_index", new Object[]{language, category, keepModel});
        } catch (Exception e) {
            throw new SimilarityException("Could not drop index(es)", e);
        }
    }

    @Override
    public void addFilterDefinition(SimilarityFilterDefinition filterDefinition, boolean replace) {
    }

    @Override
    public void addFilterDefinition(BooleanFilterDefinition filterDef, boolean replace) {
    }

    @Override
    public void removeFilterDefinition(String name) {
    }

    @Override
    public SimilaritySession openSession(String language, String category) throws SimilarityException {
        log.debug("received request to open a new session for language " + language + " and category " + category);
        // Session ids repeat for the same pair, so the same language and category always reach the
        // same map entry.
        String sessionId = assignSessionId(language, category);

        SimilaritySession session;
        // Locking the synchronized map itself makes the check and the put one atomic step. Without
        // it, two callers could each create a session for the same id.
        synchronized (sessions) {
            // A closed session reports itself as expired, so after commit or rollback the next
            // request opens a new remote session under the same id.
            if (sessions.containsKey(sessionId) && !getSession(sessionId).isExpired()) {
                session = getSession(sessionId);
            } else {
                // The constructor makes the remote open_session call while the lock is held; if
                // that call fails, nothing is stored.
                session = new GensimSimilaritySessionImpl(sessionId, language, category, serverProxy);
                sessions.put(sessionId, session);
            }
        }
        return session;
    }

    @Override
    public SimilaritySession openSession() throws SimilarityException {
        // Sessions here need a language and a category, so the no-argument form always fails.
        throw new SimilarityException("Not implemented in this scenario.");
    }

    @Override
    public SimilaritySession getSession(String sessionId) throws SimilarityException {
        // An unknown id throws instead of returning null, so callers of getSession need no null
        // check.
        SimilaritySession sess = sessions.get(sessionId);
        if (sess != null) {
            return sess;
        } else {
            throw new SimilarityException("Session [" + sessionId + "] does not exist");
        }
    }

    @Override
    public Map<String, SimilaritySession> getSessions() {
        // This returns the live synchronized map, so callers iterating it must lock on it as
        // expireOldSessions does.
        return this.sessions;
    }

    /**
     * Creates a unique session ID
     *
     * @param language The language of the operating session
     * @param category The category of the operating session
     * @return The generated session ID
     */
    private String assignSessionId(String language, String category) {
        // For example "en" and "math" give "en_math". A null part appears as "null".
        return language + "_" + category;
    }

    @Override
    public void expireOldSessions() {
        // Iterator.remove is used under the map lock, so entries are removed safely while
        // iterating and no other thread changes the map meanwhile.
        synchronized (sessions) {
            Iterator<Map.Entry<String, SimilaritySession>> it = sessions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, SimilaritySession> entry = it.next();
                SimilaritySession session = entry.getValue();
                if (session.isExpired()) {
                    it.remove();
                }
            }
        }
    }

    public void setServerProxy(PyroProxy serverProxy) {
        this.serverProxy = serverProxy;
    }

    public void setSimilarityCategorizationFacade(
            ISimilarityCategorizationFacade similarityCategorizationFacade) {
        this.similarityCategorizationFacade = similarityCategorizationFacade;
    }
}
