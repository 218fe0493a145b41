package ro.dalvetec.textsearch.webhelp.embeddings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the outside embeddings model service that the product calls for semantic search.
 * It computes real vectors from the text, without a model: each lower case word is hashed to one
 * of the dimensions (with a hashed sign), its counts summed, and the vector normalised to unit
 * length. Texts that share words get close vectors; there is no meaning beyond the words. The
 * placeholder <code>&lt;empty&gt;</code>, sent for a document whose text is not embedded, gets no vector.
 */
public class HashingEmbeddingProvider implements IEmbeddingProvider {

  /**
   * The number of dimensions.
   */
  private final int dimensions;

  /**
   * Constructor.
   * 
   * @param dimensions The number of dimensions, at most 1024.
   */
  public HashingEmbeddingProvider(int dimensions) {
    this.dimensions = dimensions;
  }

  @Override
  public List<IEmbedding> createEmbeddings(List<String> texts) {
    List<IEmbedding> embeddings = new ArrayList<>();
    for (String text : texts) {
      float[] vector = new float[dimensions];
      for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
        if (!word.isEmpty()) {
          int hash = word.hashCode();
          vector[Math.floorMod(hash, dimensions)] += (hash & 0x40000000) == 0 ? 1 : -1;
        }
      }
      double norm = 0;
      for (float v : vector) {
        norm += v * v;
      }
      // A text with no letter or digit, such as "!!!", also gets no vector here, where a model
      // would embed it.
      if (norm == 0 || text.equals("<empty>")) {
        embeddings.add(() -> null);
      } else {
        float scale = (float) (1 / Math.sqrt(norm));
        for (int i = 0; i < dimensions; i++) {
          vector[i] *= scale;
        }
        embeddings.add(() -> vector);
      }
    }
    return embeddings;
  }

  @Override
  public boolean isSemanticSearchEnabled() {
    return true;
  }
}
