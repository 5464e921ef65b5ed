package eu.quavaza.service.similarity.gensim;

import java.util.Collection;

import pl.edu.sybeto.yadda.service2.similarity.SimilarityDocument;
import pl.edu.sybeto.yadda.service2.similarity.module.SimilarityException;
import pl.edu.sybeto.yadda.service2.similarity.module.SimilaritySession;

/**
 * A session of the gensim server for one language and category. Besides adding (buffering and
 * indexing at once), documents can be buffered first and the semantic model trained on them.
 */
public interface GensimSimilaritySession extends SimilaritySession {

    /**
     * @return true until the session is committed or rolled back
     */
    boolean isOpened();

    /**
     * Sends documents to the server without indexing them.
     */
    void bufferDocuments(Collection<SimilarityDocument> docs) throws SimilarityException;

    /**
     * Trains the semantic model on the documents of the session's language and category.
     */
    void train() throws SimilarityException;
}
