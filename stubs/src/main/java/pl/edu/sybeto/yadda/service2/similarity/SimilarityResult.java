/* Stand-in for the outside yadda API: a similar document with its score and, when asked, its values. */
package pl.edu.sybeto.yadda.service2.similarity;

import java.io.Serializable;
import java.util.List;

public class SimilarityResult implements Serializable {
    private String id;
    private float score;
    private List<String> values;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
