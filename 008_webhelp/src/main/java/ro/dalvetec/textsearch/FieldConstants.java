package ro.dalvetec.textsearch;

import java.util.List;

/**
 * Names of the fields of the indexed documents.
 */
public class FieldConstants {

  /**
   * The URL of the indexed resource, the key of its document.
   */
  public static final String URI = "__uri__";

  /**
   * The title of the resource, stored and searched.
   */
  public static final String TITLE = "__xml_title__";

  /**
   * The type of the document, set on every document.
   */
  public static final String DOCUMENT_TYPE = "__document_type__";

  /**
   * The document type of the document that holds a whole page, with its facets.
   */
  public static final String CONTENT_TYPE = "content";

  /**
   * The document type of the document that holds the keywords of a page, for their completions.
   */
  public static final String KEYWORDS_TYPE = "keywords";

  /**
   * The document type of the document whose text is embedded, then removed.
   */
  public static final String SEMANTIC_TYPE = "semantic";

  /**
   * The text content of the resource, stored and searched.
   */
  public static final String TEXT = "text";

  /**
   * The keywords of the resource, searched.
   */
  public static final String KEYWORDS = "keywords";

  /**
   * The last modified time of the resource when it was indexed.
   */
  public static final String LAST_MODIFIED = "__last_modified__";

  /**
   * Lower case title completion terms: the title from each of its words to its end.
   */
  public static final String TITLE_COMPLETION = "__lc_title_completion_terms__";

  /**
   * Lower case keyword completion terms: each keyword from each of its words to its end.
   */
  public static final String KEYWORDS_COMPLETION = "__lc_keywords_completion_terms__";

  /**
   * The fields whose text is embedded. Lines up by position with {@link #EMBEDDING_FIELDS}.
   */
  public static final List<String> EMBEDDABLE_FIELDS = List.of(TEXT);

  /**
   * The vector fields that hold the embeddings of {@link #EMBEDDABLE_FIELDS}, in the same order.
   */
  public static final List<String> EMBEDDING_FIELDS = List.of("text_embedding");

  /**
   * Holds only constants, so it has no instances. KEYWORDS and KEYWORDS_TYPE share the value
   * "keywords" without clashing: one is a field name, the other a value of the DOCUMENT_TYPE
   * field.
   */
  private FieldConstants() {
  }
}
