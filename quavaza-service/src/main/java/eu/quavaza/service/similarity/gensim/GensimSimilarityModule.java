package eu.quavaza.service.similarity.gensim;

import java.util.List;
import java.util.Map;

import pl.edu.sybeto.yadda.service.search.filter.BooleanFilterDefinition;
import pl.edu.sybeto.yadda.service.search.filter.SimilarityFilterDefinition;
import pl.edu.sybeto.yadda.service2.similarity.SimilarityQuery;
import pl.edu.sybeto.yadda.service2.similarity.SimilarityResult;
import pl.edu.sybeto.yadda.service2.similarity.module.SimilarityException;
import pl.edu.sybeto.yadda.service2.similarity.module.SimilaritySession;

/**
 * Document similarity over a gensim server: indexes per language and category, filled in
 * sessions.
 */
public interface GensimSimilarityModule {

    /**
     * @return the documents similar to the query's id or document, with their scores
     */
    List<SimilarityResult> findSimilar(SimilarityQuery simQuery) throws SimilarityException;

    /**
     * Drops every index and the semantic models.
     */
    void dropAllDocuments() throws SimilarityException;

    void dropAllDocuments(boolean keepModels) throws SimilarityException;

    /**
     * Drops the index of the language and category, keeping its model.
     */
    void dropDocuments(String language, String category) throws SimilarityException;

    void dropDocuments(String language, String category, boolean keepModel) throws SimilarityException;

    void ping() throws SimilarityException;

    void addFilterDefinition(SimilarityFilterDefinition filterDefinition, boolean replace);

    void addFilterDefinition(BooleanFilterDefinition filterDef, boolean replace);

    void removeFilterDefinition(String name);

    /**
     * @return the open session of the language and category, or a new one
     */
    SimilaritySession openSession(String language, String category) throws SimilarityException;

    SimilaritySession openSession() throws SimilarityException;

    SimilaritySession getSession(String sessionId) throws SimilarityException;

    Map<String, SimilaritySession> getSessions();

    /**
     * Drops the sessions that were committed or rolled back.
     */
    void expireOldSessions();
}
