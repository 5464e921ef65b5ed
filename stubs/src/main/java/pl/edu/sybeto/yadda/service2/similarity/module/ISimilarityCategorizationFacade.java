/* Stand-in for the outside yadda API: finds the language and category of a document. */
package pl.edu.sybeto.yadda.service2.similarity.module;

import pl.edu.sybeto.yadda.service2.exception.ServiceException;
import pl.edu.sybeto.yadda.service2.similarity.SimilarityDocument;

public interface ISimilarityCategorizationFacade {
    /** The document with its language and category filled in. */
    SimilarityDocument categorize(SimilarityDocument document) throws ServiceException;
}
