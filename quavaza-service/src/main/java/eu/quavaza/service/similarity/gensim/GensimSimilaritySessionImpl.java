/*
 * Wraps one remote gensim session for a single language and category. The constructor opens it on
 * the server. buffer, index, delete and train calls then go out while it is open, and commit or
 * rollback closes it. Every modifying method checks that the session is open first. If the remote
 * call fails, the method rolls back before throwing, which also closes the session. Methods that
 * touch the open flag are synchronized, so one session's remote calls never overlap.
 */
package eu.quavaza.service.similarity.gensim;

import java.util.Collection;
import java.util.Date;

import net.razorvine.pyro.PyroProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.edu.sybeto.yadda.service2.similarity.SimilarityDocument;
import pl.edu.sybeto.yadda.service2.similarity.module.SimilarityException;

/**
 * The glue to bridge a Gensim server to YADDA similarity services
 */

public class GensimSimilaritySessionImpl implements GensimSimilaritySession {
    private static final Logger log = LoggerFactory.getLogger(GensimSimilaritySessionImpl.class);


    /**
     * Proxy to the remote gensim server
     */
    private PyroProxy serverProxy;

    /**
     * Built by GensimSimilarityModuleImpl as language + "_" + category and used only for logging
     * and getId.
     */
    private String sessionId;
    private String sessionLanguage;
    private String sessionCategory;
    /**
     * Starts true and becomes false only after a successful remote commit or rollback. It is never
     * set back to true.
     */
    private boolean isOpened;

    public GensimSimilaritySessionImpl(String sessionId, String sessionLanguage, String sessionCategory,
                                       PyroProxy serverProxy) throws SimilarityException {

        this.isOpened = true;
        this.serverProxy = serverProxy;
        try {
            // If the server refuses, the constructor throws, so no half-built session is handed
            // out.
            serverProxy.call("open_session", new Object[]{sessionLanguage, sessionCategory});
        } catch (Exception e) {
            log.trace("GENSIM:{}", e);
            throw new SimilarityException("Could not open similarity session for language=" + sessionLanguage + " and category=" + sessionCategory + " (" + e.getMessage() + ")", e);
        }

        this.sessionId = sessionId;
        this.sessionLanguage = sessionLanguage;
        this.sessionCategory = sessionCategory;
    }

    @Override
    public synchronized void addDocuments(Collection<SimilarityDocument> docs) throws SimilarityException {
        log.debug("received request to index " + docs.size() + " documents");

        if (!isOpened()) {
            throw new SimilarityException("Must open a session before modifying an index");
        }

        try {
            // Documents are buffered and then indexed straight away, unlike bufferDocuments, which
            // only buffers.
            serverProxy.call("buffer", new Object[]{docs, sessionLanguage, sessionCategory});
            serverProxy.call("index", new Object[]{sessionLanguage, sessionCategory});
        } catch (Exception e) {
            // If the rollback itself fails, its exception propagates instead of the one below.
            rollback();
            throw new SimilarityException("Could not index documents", e);
        }
    }


    @Override
    public synchronized void deleteDocuments(Collection<String> ids) throws SimilarityException {
        log.debug("received request to delete " + ids.size() + " documents");

        if (!isOpened()) {
            throw new SimilarityException("Must open a session before modifying an index");
        }

        try {
            serverProxy.call("delete_documents", new Object[]{ids});
        } catch (Exception e) {
            rollback();
            throw new SimilarityException("Could not delete documents", e);
        }
    }


    @Override
    public synchronized void commit() throws SimilarityException {
        log.info("committing changes to index " + sessionId);

        if (!isOpened()) {
            throw new SimilarityException("Must open a session before modifying an index");
        }

        try {
            serverProxy.call("commit", new Object[]{sessionLanguage, sessionCategory});
            // The session closes only once the remote commit succeeds. On failure, rollback closes
            // it instead.
            this.isOpened = false;
        } catch (Exception e) {
            rollback();
            throw new SimilarityException("Could not commit session", e);
        }
    }


    @Override
    public synchronized void rollback() throws SimilarityException {
        log.info("rolling back changes to index " + sessionId);

        try {
            serverProxy.call("rollback", new Object[]{sessionLanguage, sessionCategory});
            this.isOpened = false;
        } catch (Exception e) {
            throw new SimilarityException("Could not rollback session", e);
        }
    }


    @Override
    public synchronized boolean isOpened() {
        return this.isOpened;
    }


    @Override
    public synchronized boolean isExpired() {
        // Expiry depends only on the open state, which is what the module uses to replace or evict
        // sessions.
        return !isOpened();
    }


    @Override
    public String getId() {
        return this.sessionId;
    }

    @Override
    public Date getExpirationDate() {
        // No time-based expiry exists here, so no date is given.
        return null;
    }


    @Override
    public synchronized void bufferDocuments(Collection<SimilarityDocument> docs) throws SimilarityException {
        log.debug("received request to buffer " + docs.size() + " documents");

        if (!isOpened()) {
            throw new SimilarityException("Must open a session before modifying an index");
        }

        try {
            serverProxy.call("buffer", new Object[]{docs, sessionLanguage, sessionCategory});
        } catch (Exception e) {
            rollback();
            throw new SimilarityException("Could not buffer documents", e);
        }
    }

    @Override
    public synchronized void train() throws SimilarityException {
        log.debug("received request to train model");

        if (!isOpened()) {
            throw new SimilarityException("Must open a session before modifying an index");
        }

        try {
            serverProxy.call("train", new Object[]{sessionLanguage, sessionCategory});
        } catch (Exception e) {
            rollback();
            throw new SimilarityException("Could not train semantic model", e);
        }
    }
}
