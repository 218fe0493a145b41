package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.TopScoreDocCollectorManager;
import org.apache.lucene.search.TotalHits;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.collectors.TopDocsAndTotalHits;

/**
 * Collects every matching WebHelp page, best first, with their exact count. The documents of one
 * page (content, keywords, semantic) make one hit: its content document with their best score.
 */
public class WebHelpResourcesCollectorManager implements CollectorManager<Collector, TopDocsAndTotalHits> {

  /**
   * The searcher.
   */
  private final IndexSearcher searcher;

  /**
   * Collects the top documents.
   */
  private final TopScoreDocCollectorManager topDocsManager;

  /**
   * Constructor.
   * 
   * @param searcher The searcher.
   * @param searchOptions The search options.
   * @param withFacets Whether the engine counts facets for the hits; it counts them with its own collector.
   */
  public WebHelpResourcesCollectorManager(IndexSearcher searcher, SearchOptions searchOptions, boolean withFacets) {
    this.searcher = searcher;
    // Every document is kept, and at least 1 because the collector needs a positive size; the
    // MAX_VALUE threshold keeps the hit count exact.
    topDocsManager = new TopScoreDocCollectorManager(Math.max(1, searcher.getIndexReader().numDocs()), Integer.MAX_VALUE);
  }

  @Override
  public Collector newCollector() throws IOException {
    return topDocsManager.newCollector();
  }

  @Override
  public TopDocsAndTotalHits reduce(Collection<Collector> collectors) throws IOException {
    List<TopScoreDocCollector> topCollectors = new ArrayList<>();
    for (Collector collector : collectors) {
      topCollectors.add((TopScoreDocCollector) collector);
    }
    // Insertion order keeps the reduced order, so each page keeps the score of its first and best
    // document.
    Map<String, ScoreDoc> pages = new LinkedHashMap<>();
    StoredFields storedFields = searcher.storedFields();
    for (ScoreDoc scoreDoc : topDocsManager.reduce(topCollectors).scoreDocs) {
      String uri = storedFields.document(scoreDoc.doc, Set.of(FieldConstants.URI)).get(FieldConstants.URI);
      if (!pages.containsKey(uri)) {
        Query content = new BooleanQuery.Builder()
            .add(new TermQuery(new Term(FieldConstants.URI, uri)), Occur.FILTER)
            .add(new TermQuery(new Term(FieldConstants.DOCUMENT_TYPE, FieldConstants.CONTENT_TYPE)), Occur.FILTER)
            .build();
        // Each found page needs a content document; with several, the first by document order is
        // used.
        pages.put(uri, new ScoreDoc(searcher.search(content, 1).scoreDocs[0].doc, scoreDoc.score));
      }
    }
    ScoreDoc[] hits = pages.values().toArray(new ScoreDoc[0]);
    // The total is the number of pages, not of matching documents.
    return new TopDocsAndTotalHits(new TopDocs(new TotalHits(hits.length, TotalHits.Relation.EQUAL_TO), hits), hits.length);
  }
}
