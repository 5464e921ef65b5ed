/*
 * Stand-in for the outside yadda categorization service: fills a missing language and category
 * from its settings. Bean similarityCategorizationFacade.
 */
package pl.edu.sybeto.yadda.service2.similarity.module;

import pl.edu.sybeto.yadda.service2.similarity.SimilarityDocument;

public class SettingsCategorizationFacade implements ISimilarityCategorizationFacade {
    private String language = "en";
    private String category = "general";

    @Override
    public SimilarityDocument categorize(SimilarityDocument document) {
        return new SimilarityDocument(document.getId(),
                document.getLanguage() != null ? document.getLanguage() : language,
                document.getCategory() != null ? document.getCategory() : category, document.getText());
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
