package ro.dalvetec.textsearch.webhelp.embeddings;

/**
 * The embedding of one text.
 */
public interface IEmbedding {

  /**
   * @return The vector, unit length, or <code>null</code> when the text could not be embedded.
   */
  float[] getVector();
}
