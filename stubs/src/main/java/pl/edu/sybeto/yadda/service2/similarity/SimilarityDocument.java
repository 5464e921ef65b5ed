/* Stand-in for the outside yadda API: a document to compare, in a language and category. A bean: Pyro sends it as a dict. */
package pl.edu.sybeto.yadda.service2.similarity;

import java.io.Serializable;

public class SimilarityDocument implements Serializable {
    private String id;
    private String language;
    private String category;
    private String text;

    public SimilarityDocument() {
    }

    public SimilarityDocument(String id, String language, String category, String text) {
        this.id = id;
        this.language = language;
        this.category = category;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
