package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.search.Collector;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.TopScoreDocCollectorManager;

import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.collectors.TopDocsAndTotalHits;

/**
 * Collects every matching WebHelp page (one document each), best first, with their exact count.
 */
public class WebHelpResourcesCollectorManager implements CollectorManager<Collector, TopDocsAndTotalHits> {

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
    TopDocs topDocs = topDocsManager.reduce(topCollectors);
    return new TopDocsAndTotalHits(topDocs, topDocs.totalHits.value);
  }
}
