/* Stand-in for the outside yadda API: asks for the documents similar to a stored one (by id) or to a given document. */
package pl.edu.sybeto.yadda.service2.similarity;

import java.io.Serializable;

public class SimilarityQuery implements Serializable {
    private String id;
    private SimilarityDocument document;
    private float minimalScore;
    private boolean returnValues;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SimilarityDocument getDocument() {
        return document;
    }

    public void setDocument(SimilarityDocument document) {
        this.document = document;
    }

    public float getMinimalScore() {
        return minimalScore;
    }

    public void setMinimalScore(float minimalScore) {
        this.minimalScore = minimalScore;
    }

    public boolean isReturnValues() {
        return returnValues;
    }

    public void setReturnValues(boolean returnValues) {
        this.returnValues = returnValues;
    }
}
