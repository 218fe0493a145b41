package ro.dalvetec.textsearch;

/**
 * Options for searching.
 */
public class SearchOptions {

  /**
   * <code>true</code> to highlight the query terms in the hits.
   */
  private boolean highlighting = true;

  /**
   * The selected facets, "dim/path" entries separated by ";".
   */
  private String facets = "";

  /**
   * @return <code>true</code> to highlight the query terms in the hits.
   */
  public boolean isHighlighting() {
    return highlighting;
  }

  /**
   * @param highlighting <code>true</code> to highlight the query terms in the hits.
   */
  public void setHighlighting(boolean highlighting) {
    // Highlighting is on until turned off.
    this.highlighting = highlighting;
  }

  /**
   * @return The selected facets, "dim/path" entries separated by ";", for example
   * "os/linux;product/printer/laser". Empty when none is selected.
   */
  public String getFacets() {
    return facets;
  }

  /**
   * @param facets The selected facets, "dim/path" entries separated by ";".
   */
  public void setFacets(String facets) {
    // Each ";" entry is split on "/" into a dimension and a path; an empty string adds no
    // drill-down.
    this.facets = facets;
  }
}
