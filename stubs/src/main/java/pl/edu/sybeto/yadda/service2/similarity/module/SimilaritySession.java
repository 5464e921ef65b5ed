/* Stand-in for the outside yadda API: a session that changes a similarity index. */
package pl.edu.sybeto.yadda.service2.similarity.module;

import java.util.Collection;
import java.util.Date;

import pl.edu.sybeto.yadda.service2.similarity.SimilarityDocument;

public interface SimilaritySession {
    String getId();

    void addDocuments(Collection<SimilarityDocument> docs) throws SimilarityException;

    void deleteDocuments(Collection<String> ids) throws SimilarityException;

    void commit() throws SimilarityException;

    void rollback() throws SimilarityException;

    /** An expired session takes no more changes. */
    boolean isExpired();

    /** Null when the session does not expire by time. */
    Date getExpirationDate();
}
