package ro.dalvetec.textsearch.html;

import org.apache.lucene.document.Document;

import ro.dalvetec.textsearch.FieldConstants;

/**
 * Sizes the batches of texts sent to an embeddings provider.
 */
public class BufferedEmbedder {

  /**
   * About this many characters make one token.
   */
  private static final int CHARS_PER_TOKEN = 4;

  private BufferedEmbedder() {
  }

  /**
   * Estimates the number of tokens of the embeddable fields of a document.
   * 
   * @param doc The document.
   * @return The estimated number of tokens.
   */
  public static int getTokenNumberEstimations(Document doc) {
    int chars = 0;
    for (String field : FieldConstants.EMBEDDABLE_FIELDS) {
      String value = doc.get(field);
      chars += value == null ? 0 : value.length();
    }
    // Rounds up: 9 characters give (9 + 3) / 4 = 3 tokens; fields that are absent count as 0
    // characters.
    return (chars + CHARS_PER_TOKEN - 1) / CHARS_PER_TOKEN;
  }
}
