package ro.dalvetec.textsearch.highlighter;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Encoder;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;

/**
 * Makes highlighted snippets of found texts: a Lucene highlighter with its markup and encoder.
 */
public class HighlighterAndEncoder {

  /**
   * The analyzer of the highlighted fields.
   */
  private final Analyzer analyzer;

  /**
   * Markup put before a highlighted term.
   */
  private final String preTag;

  /**
   * Markup put after a highlighted term.
   */
  private final String postTag;

  /**
   * Encodes the text around the highlights.
   */
  private final Encoder encoder;

  /**
   * Constructor.
   * 
   * @param analyzer The analyzer of the highlighted fields.
   * @param preTag Markup put before a highlighted term.
   * @param postTag Markup put after a highlighted term.
   * @param encoder Encodes the text around the highlights.
   */
  public HighlighterAndEncoder(Analyzer analyzer, String preTag, String postTag, Encoder encoder) {
    this.analyzer = analyzer;
    this.preTag = preTag;
    this.postTag = postTag;
    this.encoder = encoder;
  }

  /**
   * Makes a snippet of a text with the query terms highlighted.
   * 
   * @param query The query.
   * @param field The field of the text.
   * @param text The text.
   * @return The best fragments joined by " ... ", or <code>null</code> if no term is found.
   * @throws IOException If the text cannot be analyzed.
   */
  public String getSnippet(Query query, String field, String text) throws IOException {
    // The scorer is bound to one query and field, so a new highlighter is made for each call.
    QueryScorer scorer = new QueryScorer(query, field);
    Highlighter highlighter = new Highlighter(new SimpleHTMLFormatter(preTag, postTag), encoder, scorer);
    // Fragments are about 150 characters, cut so a matched phrase is not split.
    highlighter.setTextFragmenter(new SimpleSpanFragmenter(scorer, 150));
    try {
      // At most two fragments are kept; an empty result means no query term was found in the text.
      String snippet = highlighter.getBestFragments(analyzer.tokenStream(field, text), text, 2, " ... ");
      return snippet.isEmpty() ? null : snippet;
    } catch (InvalidTokenOffsetsException e) {
      // Turned into an IOException so callers handle a single exception type.
      throw new IOException(e);
    }
  }

  /**
   * Encodes a text and highlights the parts matched by a pattern.
   * 
   * @param text The text.
   * @param pattern The pattern, may be <code>null</code>.
   * @return The encoded text.
   */
  public String highlight(String text, Pattern pattern) {
    // Encoding comes first so the inserted tags stay markup while the text around them is escaped.
    String encoded = encoder.encodeText(text);
    // quoteReplacement keeps "$" and "\" in the tags or matched text from being read as group
    // references.
    return pattern == null ? encoded
        : pattern.matcher(encoded).replaceAll(m -> Matcher.quoteReplacement(preTag + m.group() + postTag));
  }

  /**
   * @param text A text.
   * @return The text encoded.
   */
  public String encode(String text) {
    return encoder.encodeText(text);
  }
}
