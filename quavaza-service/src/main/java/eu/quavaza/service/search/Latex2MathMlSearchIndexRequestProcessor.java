/*
 * Rewrites math-formula criteria in a search index request before the search runs. processRequest
 * walks the criteria of each subquery and hands field criteria to processFieldCriterion. For
 * criteria that QuavazaSearchUtils marks as math and whose value is not empty, it tries to turn a
 * value starting with "$" from TeX into MathML through texConverter and then resultConverter. A
 * successful conversion replaces the criterion's value in place; otherwise the value is kept. The
 * same request object is returned, and each non-empty math value is written to a separate named
 * logger.
 */
package eu.quavaza.service.search;

import eu.quavaza.tex.TexToNlm;
import eu.quavaza.tex.tools.TexToNlmResultConverter;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.edu.sybeto.ceon.search.model.query.SearchCriterion;
import pl.edu.sybeto.ceon.search.model.query.SearchQuery;
import pl.edu.sybeto.ceon.search.model.query.criteria.FieldCriterion;
import pl.edu.sybeto.yadda.service2.search.SearchIndexRequest;

public class Latex2MathMlSearchIndexRequestProcessor implements SearchIndexRequestProcessor {

    private static final Logger log = LoggerFactory.getLogger(Latex2MathMlSearchIndexRequestProcessor.class);
    /**
     * A named logger rather than the class logger, so math query output can be configured apart
     * from ordinary debug logging.
     */
    private static final Logger mathLog = LoggerFactory.getLogger("eu.quavaza.service.search.math");

    private TexToNlm texConverter;

    private TexToNlmResultConverter resultConverter;

    @Override
    public SearchIndexRequest processRequest(SearchIndexRequest request) {

        // Only criteria held in the subqueries are visited; criteria set directly on the outer
        // query are not examined.
        for (SearchQuery searchQuery : request.getQuery().getSubqueries()) {
            for (SearchCriterion searchCriterion : searchQuery.getCriteria()) {
                if (isFieldCriterion(searchCriterion)) {
                    // The type check in isFieldCriterion is what makes this cast hold.
                    processFieldCriterion((FieldCriterion) searchCriterion);
                }
            }
        }

        return request;
    }

    private void processFieldCriterion(FieldCriterion fieldCriterion) {

        if (QuavazaSearchUtils.isMathFormulaCriterion(fieldCriterion)) {
            String mathFormula = fieldCriterion.getValue();
            if (StringUtils.isNotEmpty(mathFormula)) {
                // log all we get
                String convertedFormula = convertTexFormula(mathFormula);
                if (convertedFormula == null) {
                    // failed to convert, log as it was
                    mathLog.info("{}", mathFormula);
                } else {
                    // mml converted
                    fieldCriterion.setValue(convertedFormula);
                    mathLog.info("{}\n\tconverted from TEX input: {}", convertedFormula, mathFormula);
                }
                log.debug("Math search query: {}", fieldCriterion.getValue());

            }
        }
    }

    /**
     * Returns MathML, or null when the input does not start with "$" or the conversion throws. For
     * example, "x^2" is left alone, while "$x^2$" is sent to the converter. Catching every
     * exception means a failing converter leaves the raw TeX in place instead of failing the
     * search.
     */
    private String convertTexFormula(String input) {
        String result = null;
        if (input.startsWith("$")) {
            try {
                Element conversionResult = texConverter.convertFormula(input);
                result = resultConverter.selectMml(conversionResult);
                log.debug("Converted from LaTeX {} to MathML {}", input, result);

            } catch (Exception e) {
                log.error("Error during converting LaTeX to MathML. Please check tralics configuration.", e);
            }
        }
        return result;
    }

    private boolean isFieldCriterion(SearchCriterion searchCriterion) {
        return SearchCriterion.CriterionType.FIELD.equals(searchCriterion.getType());
    }

    public void setTexConverter(TexToNlm texConverter) {
        this.texConverter = texConverter;
    }

    public void setResultConverter(TexToNlmResultConverter resultConverter) {
        this.resultConverter = resultConverter;
    }
}
