package ro.dalvetec.textsearch;

import java.io.File;
import java.util.List;

/**
 * Options for indexing.
 */
public class IndexingOptions {

  /**
   * The folder of the facet taxonomy, <code>null</code> for no facets.
   */
  private File taxonomyDirectoryFile;

  /**
   * The stop words, <code>null</code> for those of the language.
   */
  private List<String> stopWords;

  /**
   * The language of the indexed content.
   */
  private String lang = "en";

  /**
   * @return The folder of the facet taxonomy, <code>null</code> for no facets.
   */
  public File getTaxonomyDirectoryFile() {
    return taxonomyDirectoryFile;
  }

  /**
   * @param taxonomyDirectoryFile The folder of the facet taxonomy, <code>null</code> for no facets.
   */
  public void setTaxonomyDirectoryFile(File taxonomyDirectoryFile) {
    this.taxonomyDirectoryFile = taxonomyDirectoryFile;
  }

  /**
   * @return The stop words, <code>null</code> for those of the language.
   */
  public List<String> getStopWords() {
    return stopWords;
  }

  /**
   * @param stopWords The stop words, <code>null</code> for those of the language.
   */
  public void setStopWords(List<String> stopWords) {
    // The list is stored as given, not copied, so later changes to it by the caller show here.
    this.stopWords = stopWords;
  }

  /**
   * @return The language of the indexed content, for example "en".
   */
  public String getLang() {
    return lang;
  }

  /**
   * @param lang The language of the indexed content, for example "en".
   */
  public void setLang(String lang) {
    // Stored unchecked; null is kept as given.
    this.lang = lang;
  }
}
