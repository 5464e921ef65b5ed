/*
 * Holds the string constants shared across the code: an id type, part-id prefixes and the part ids
 * built from them, a document-id prefix and two MIME types. Part ids are formed by joining a
 * prefix to a suffix, so changing a prefix renames every part id built on it.
 */
package eu.quavaza;

public class QuavazaConstants {
    // general details
    public static final String ID_TYPE_QUAVAZA = "quavaza-id";
    public static final String CONTENT_PART_PREFIX = "content/";
    public static final String METADATA_PART_PREFIX_SOURCE = "src/";
    public static final String PART_PREFIX_ENHANCED = "enhanced/";
    public static final String PART_PREFIX_PLAINTEXT = "plaintext/";

    // the.real.parts
    public static final String CONTENT_PART_PLAINTEXT_IDX = CONTENT_PART_PREFIX + "plain_idx/";
    /**
     * Resolves to "content/mathml_idx/". The content-prefixed part ids keep a trailing slash,
     * unlike the enhanced and plaintext text ids.
     */
    public static final String CONTENT_PART_MATHML_IDX = CONTENT_PART_PREFIX + "mathml_idx/";
    public static final String CONTENT_PART_RAW_CONTENT = CONTENT_PART_PREFIX + "raw_content/";
    public static final String CONTENT_PART_TEXT_ENHANCED = PART_PREFIX_ENHANCED + "text";
    public static final String CONTENT_PART_TEXT_PLAINTEXT = PART_PREFIX_PLAINTEXT + "text";
    /**
     * This resolves to "src/QuavaZa/nlm", the id that ItemRecord.getBaseNLM looks up.
     */
    public static final String METADATA_PART_NLM_BASE = METADATA_PART_PREFIX_SOURCE + "QuavaZa/nlm";
    /**
     * Resolves to "enhanced/nlm". ItemRecord.getCurrentNLM reads this part first and falls back to
     * the base NLM only when this part has no content.
     */
    public static final String METADATA_PART_NLM_ENHANCED = PART_PREFIX_ENHANCED + "nlm";
    public static final String METADATA_PART_JOURNAL_AS_BWMETA = PART_PREFIX_ENHANCED + "journal_as_bwmeta";
    public static final String METADATA_PART_ZENTRALBLATT_FINAL = METADATA_PART_PREFIX_SOURCE + "zbl-fin/zbl";
    public static final String METADATA_PART_ZENTRALBLATT_EDITORIAL = METADATA_PART_PREFIX_SOURCE + "zbl-edt/zbl";

    // existing ids within base
    public static final String ID_PREFIX_QUAVAZA_DOC = "urn:quavaza:doc:";

    // mime types
    public static final String PDF_MIME_TYPE = "application/pdf";
    public static final String TEXT_MIME_TYPE = "text/plain";

}
