package ro.dalvetec.textsearch.collectors;

import org.apache.lucene.search.TopDocs;

/**
 * The top documents found by a search, with the number of all the matching ones.
 */
public class TopDocsAndTotalHits {

  /**
   * The top documents.
   */
  private final TopDocs topDocs;

  /**
   * The number of matching documents.
   */
  private final long totalHits;

  /**
   * Constructor.
   * 
   * @param topDocs The top documents.
   * @param totalHits The number of matching documents.
   */
  public TopDocsAndTotalHits(TopDocs topDocs, long totalHits) {
    this.topDocs = topDocs;
    // The total may be larger than the number of top documents when only the best ones are kept;
    // in the WebHelp manager both are equal.
    this.totalHits = totalHits;
  }

  /**
   * @return The top documents.
   */
  public TopDocs getTopDocs() {
    return topDocs;
  }

  /**
   * @return The number of matching documents.
   */
  public long getTotalHits() {
    return totalHits;
  }
}
