package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FloatVectorSimilarityQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.completion.CompletionEngineUtil;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbedding;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;

/**
 * Builds the queries of a WebHelp search: the text (query parser syntax, all words required) in
 * the title, keywords and text, plus the pages whose embedding is close to the text's when an
 * embeddings provider is on, narrowed by the selected facets.
 */
public class WebHelpQueryBuilder {

  /**
   * The least similarity, (1 + cosine) / 2, of a page found by its embedding.
   */
  private static final float MIN_SEMANTIC_SIMILARITY = 0.7f;

  private final String text;
  private final Analyzer analyzer;
  private final SearchOptions searchOptions;
  private final boolean scoreExpandedTerms;
  private final IEmbeddingProvider embeddingProvider;

  /**
   * The parsed text.
   */
  private Query textQuery;

  /**
   * Constructor.
   * 
   * @param text The searched text.
   * @param analyzer The searching analyzer.
   * @param searchOptions The search options.
   * @param scoreExpandedTerms <code>true</code> to score each term a wildcard or prefix expands to
   * (may throw too many clauses), <code>false</code> to give them a constant score.
   * @param embeddingProvider The embeddings provider, may be <code>null</code>.
   */
  public WebHelpQueryBuilder(String text, Analyzer analyzer, SearchOptions searchOptions,
      boolean scoreExpandedTerms, IEmbeddingProvider embeddingProvider) {
    this.text = text;
    this.analyzer = analyzer;
    this.searchOptions = searchOptions;
    this.scoreExpandedTerms = scoreExpandedTerms;
    this.embeddingProvider = embeddingProvider;
  }

  /**
   * @return The search query.
   * @throws ParseException If the text cannot be parsed.
   */
  public Query build() throws ParseException {
    Query query = buildHighlightQuery();
    // Without a provider, with semantic search off, or without a vector, the text query alone is
    // used.
    if (embeddingProvider != null && embeddingProvider.isSemanticSearchEnabled()) {
      List<? extends IEmbedding> embeddings = embeddingProvider.createEmbeddings(List.of(text));
      float[] vector = embeddings == null || embeddings.isEmpty() ? null : embeddings.get(0).getVector();
      if (vector != null) {
        // Both clauses are SHOULD, so pages found only by their embedding are hits too, and pages
        // matching both score higher.
        BooleanQuery.Builder hybrid = new BooleanQuery.Builder().add(query, Occur.SHOULD);
        for (String field : FieldConstants.EMBEDDING_FIELDS) {
          // Walks the whole graph: with the result similarity as the traversal similarity, the search
          // stops at the pages below it and misses those above it beyond them.
          hybrid.add(new FloatVectorSimilarityQuery(field, vector, Float.NEGATIVE_INFINITY, MIN_SEMANTIC_SIMILARITY), Occur.SHOULD);
        }
        query = hybrid.build();
      }
    }
    return query;
  }

  /**
   * @return The text query alone, whose terms are highlighted.
   * @throws ParseException If the text cannot be parsed.
   */
  public Query buildHighlightQuery() throws ParseException {
    if (textQuery == null) {
      MultiFieldQueryParser parser = new MultiFieldQueryParser(
          new String[] {FieldConstants.TITLE, FieldConstants.KEYWORDS, FieldConstants.TEXT}, analyzer,
          Map.of(FieldConstants.TITLE, 3f, FieldConstants.KEYWORDS, 2f, FieldConstants.TEXT, 1f));
      // Words without an operator are all required.
      parser.setDefaultOperator(QueryParser.Operator.AND);
      if (scoreExpandedTerms) {
        parser.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_REWRITE);
      }
      // Parsed once and kept, so the search and the highlighting use the same query.
      textQuery = parser.parse(text);
    }
    return textQuery;
  }

  /**
   * @param query A query.
   * @return The query narrowed by the facets selected in the search options.
   */
  public Query addFacets(Query query) {
    String facets = searchOptions.getFacets();
    // "".split(";") gives one empty entry, which would drill down on an empty dimension.
    return addFacets(query, facets.isEmpty() ? List.of() : Arrays.asList(facets.split(";")));
  }

  /**
   * @param query A query.
   * @param facets Facets, as "dim/path/...": values of one dimension are alternatives, dimensions
   * all apply.
   * @return The query narrowed by the facets.
   */
  public Query addFacets(Query query, List<String> facets) {
    if (facets.isEmpty()) {
      return query;
    }
    // The default configuration keeps the default index field, which the facets are indexed in.
    DrillDownQuery drillDown = new DrillDownQuery(new FacetsConfig(), query);
    for (String facet : facets) {
      String[] path = facet.split("/");
      // "os/linux" gives dimension "os" and path ["linux"]; an entry without "/" gives an empty
      // path, the whole dimension.
      drillDown.add(path[0], Arrays.copyOfRange(path, 1, path.length));
    }
    return drillDown;
  }

  /**
   * @return A pattern matching the words that start with the analyzed query terms, or
   * <code>null</code> when there are none.
   * @throws IOException If the text cannot be analyzed.
   */
  public Pattern getTermMatchingPattern() throws IOException {
    List<String> quoted = new ArrayList<>();
    // Analyzed terms (stems) are used, so the pattern also matches longer words that start with
    // them.
    for (String term : CompletionEngineUtil.tokenizeString(text, analyzer, FieldConstants.TEXT, false, null)) {
      quoted.add(Pattern.quote(term));
    }
    // Quoting keeps regex characters in terms literal; (?iU) makes the match ignore case and lets
    // \b and \w cover non-ASCII letters.
    return quoted.isEmpty() ? null : Pattern.compile("(?iU)\\b(?:" + String.join("|", quoted) + ")\\w*");
  }
}
