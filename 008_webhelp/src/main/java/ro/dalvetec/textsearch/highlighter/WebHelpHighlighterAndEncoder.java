package ro.dalvetec.textsearch.highlighter;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.highlight.SimpleHTMLEncoder;

import ro.dalvetec.textsearch.SearchOptions;

/**
 * Highlighter for WebHelp pages: HTML snippets with the terms in <code>span class="highlight"</code>.
 */
public class WebHelpHighlighterAndEncoder extends HighlighterAndEncoder {

  /**
   * Constructor.
   * 
   * @param analyzer The analyzer of the highlighted fields.
   * @param searchOptions The search options.
   */
  public WebHelpHighlighterAndEncoder(Analyzer analyzer, SearchOptions searchOptions) {
    // The highlight tags are not encoded, while the text around them goes through the HTML
    // encoder.
    super(analyzer, "<span class=\"highlight\">", "</span>", new SimpleHTMLEncoder());
  }
}
