package ro.dalvetec.textsearch.completion;

/**
 * Options for completions and suggestions.
 */
public class CompletionOptions {

  /**
   * The maximum number of suggestions of each kind.
   */
  private int maxResults = 10;

  /**
   * @return The maximum number of suggestions of each kind.
   */
  public int getMaxResults() {
    return maxResults;
  }

  /**
   * @param maxResults The maximum number of suggestions of each kind.
   */
  public void setMaxResults(int maxResults) {
    // Stored unchecked; zero or negative values are kept as given.
    this.maxResults = maxResults;
  }
}
