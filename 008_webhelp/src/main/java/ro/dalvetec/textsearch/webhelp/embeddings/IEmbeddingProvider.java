package ro.dalvetec.textsearch.webhelp.embeddings;

import java.util.List;

/**
 * Computes the embeddings of texts, for semantic search.
 */
public interface IEmbeddingProvider {

  /**
   * @param texts The texts.
   * @return One embedding for each text, in the order of the texts. Vectors are unit length, of at
   * most 1024 dimensions, and of the same size for every text.
   */
  List<? extends IEmbedding> createEmbeddings(List<String> texts);

  /**
   * @return <code>true</code> if semantic search is on.
   */
  boolean isSemanticSearchEnabled();
}
