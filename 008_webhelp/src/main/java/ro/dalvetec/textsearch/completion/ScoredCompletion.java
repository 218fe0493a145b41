package ro.dalvetec.textsearch.completion;

import java.util.Arrays;

/**
 * A completion candidate made of tokens, with a score. Equal when the tokens are equal.
 */
public class ScoredCompletion {

  /**
   * The tokens.
   */
  private String[] tokens;

  /**
   * The score, higher is better.
   */
  private final int score;

  /**
   * Constructor.
   * 
   * @param tokens The tokens.
   * @param score The score, higher is better.
   */
  public ScoredCompletion(String[] tokens, int score) {
    this.tokens = tokens;
    this.score = score;
  }

  /**
   * @return The tokens.
   */
  public String[] getTokens() {
    return tokens;
  }

  /**
   * @param tokens The tokens.
   */
  public void setTokens(String[] tokens) {
    // The hash follows the tokens, so replace them only while the completion is outside hash sets
    // and maps.
    this.tokens = tokens;
  }

  /**
   * @return The score, higher is better.
   */
  public int getScore() {
    return score;
  }

  @Override
  public boolean equals(Object obj) {
    // The score is left out, so the same tokens with different scores count as one candidate.
    return obj instanceof ScoredCompletion && Arrays.equals(tokens, ((ScoredCompletion) obj).tokens);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(tokens);
  }

  @Override
  public String toString() {
    return String.join(" ", tokens);
  }
}
