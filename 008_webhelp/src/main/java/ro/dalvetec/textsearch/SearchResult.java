package ro.dalvetec.textsearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The result of a search.
 */
public class SearchResult {

  /**
   * One found resource.
   */
  public static class Hit {
    /**
     * The fields are final, so a hit does not change after it is built.
     */
    private final String uri;
    private final String title;
    private final String snippet;
    private final float score;

    /**
     * Constructor.
     * 
     * @param uri The URL of the resource.
     * @param title The title, HTML, highlighted when highlighting is on.
     * @param snippet A fragment of the text, HTML, highlighted when highlighting is on.
     * @param score The score.
     */
    public Hit(String uri, String title, String snippet, float score) {
      this.uri = uri;
      this.title = title;
      this.snippet = snippet;
      // Title and snippet are already HTML, so they must be written out without escaping again.
      this.score = score;
    }

    /**
     * @return The URL of the resource.
     */
    public String getUri() {
      return uri;
    }

    /**
     * @return The title, HTML, highlighted when highlighting is on.
     */
    public String getTitle() {
      return title;
    }

    /**
     * @return A fragment of the text, HTML, highlighted when highlighting is on.
     */
    public String getSnippet() {
      return snippet;
    }

    /**
     * @return The score.
     */
    public float getScore() {
      return score;
    }
  }

  /**
   * The hits, best first.
   */
  private final List<Hit> hits = new ArrayList<>();

  /**
   * Facet path ("dim/label/...") to the number of matching documents.
   */
  private Map<String, Integer> facetsToMatchingDocuments = Collections.emptyMap();

  /**
   * The query tokens without stop words, to highlight in the pages.
   */
  private List<String> cleanSearchQueryTokens = Collections.emptyList();

  /**
   * @return The hits, best first. Modifiable.
   */
  public List<Hit> getHits() {
    // The same list is returned each time, so adding to it fills this result; keep it ordered best
    // first.
    return hits;
  }

  /**
   * @return Facet path ("dim/label/...") to the number of matching documents.
   */
  public Map<String, Integer> getFacetsToMatchingDocuments() {
    // Empty and immutable until set, so it must be replaced with the setter, never filled in
    // place.
    return facetsToMatchingDocuments;
  }

  /**
   * @param facetsToMatchingDocuments Facet path ("dim/label/...") to the number of matching documents.
   */
  public void setFacetsToMatchingDocuments(Map<String, Integer> facetsToMatchingDocuments) {
    this.facetsToMatchingDocuments = facetsToMatchingDocuments;
  }

  /**
   * @return The query tokens without stop words, to highlight in the pages.
   */
  public List<String> getCleanSearchQueryTokens() {
    return cleanSearchQueryTokens;
  }

  /**
   * @param cleanSearchQueryTokens The query tokens without stop words.
   */
  public void setCleanSearchQueryTokens(List<String> cleanSearchQueryTokens) {
    // Replaces the immutable empty default; the list is stored as given, not copied.
    this.cleanSearchQueryTokens = cleanSearchQueryTokens;
  }
}
