package eu.quavaza.service.search;

import pl.edu.sybeto.ceon.search.model.query.criteria.FieldCriterion;

/**
 * Helpers of the search service.
 */
public class QuavazaSearchUtils {

    /**
     * The index field that holds math formulas, as MathML.
     */
    public static final String MATH_FORMULA_FIELD = "formula";

    public static boolean isMathFormulaCriterion(FieldCriterion criterion) {
        return MATH_FORMULA_FIELD.equals(criterion.getField());
    }
}
