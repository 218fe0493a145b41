package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * Tokenizing helpers for completions and highlighting.
 */
public class CompletionEngineUtil {

  private CompletionEngineUtil() {
  }

  /**
   * Runs a text through an analyzer.
   * 
   * @param text The text.
   * @param analyzer The analyzer.
   * @param field The field whose analysis is used.
   * @param originalForms <code>true</code> for the lower case words as written in the text,
   * <code>false</code> for the analyzed terms (for example stems).
   * @param stopWords Tokens to leave out, may be <code>null</code>.
   * @return The distinct tokens, in text order.
   * @throws IOException If the analysis fails.
   */
  public static List<String> tokenizeString(String text, Analyzer analyzer, String field,
      boolean originalForms, List<String> stopWords) throws IOException {
    List<String> tokens = new ArrayList<>();
    try (TokenStream ts = analyzer.tokenStream(field, text)) {
      CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
      OffsetAttribute offset = ts.addAttribute(OffsetAttribute.class);
      // The stream must be reset before the first token and ended before it is closed.
      ts.reset();
      while (ts.incrementToken()) {
        // Offsets point into the original text, so a stemmed term such as "printer" comes back as
        // the written "Printers", lower cased.
        String token = originalForms
            ? text.substring(offset.startOffset(), offset.endOffset()).toLowerCase(Locale.ROOT) : term.toString();
        // Stop words are compared with the chosen form, and the first occurrence of a repeated
        // token wins.
        if ((stopWords == null || !stopWords.contains(token)) && !tokens.contains(token)) {
          tokens.add(token);
        }
      }
      ts.end();
    }
    return tokens;
  }

  /**
   * Makes the completion terms of a text: its lower case words, from each word to the end.
   * "Install the Printer" gives "install the printer", "the printer" and "printer".
   * 
   * @param text The text.
   * @return The completion terms.
   */
  public static List<String> completionTerms(String text) {
    // A leading separator gives an empty first word, which is skipped; an empty text gives no
    // terms.
    String[] words = text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
    List<String> terms = new ArrayList<>();
    StringBuilder suffix = new StringBuilder();
    // Built from the last word back, so the shortest suffix comes first: "printer", "the printer",
    // "install the printer".
    for (int i = words.length - 1; i >= 0; i--) {
      if (!words[i].isEmpty()) {
        suffix.insert(0, suffix.length() == 0 ? words[i] : words[i] + " ");
        terms.add(suffix.toString());
      }
    }
    return terms;
  }
}
