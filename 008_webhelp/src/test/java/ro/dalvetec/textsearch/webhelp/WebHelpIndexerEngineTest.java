/*
 * Tests drive an indexing engine over a small XHTML site written into a fresh temporary folder:
 * each test builds the engine, indexes the pages listed in the site map and then checks search
 * hits, highlighting, facet counts, suggestions, pruning of the facets configuration or semantic
 * hits. The site map holds each page URL with a modification time, and tests change the site map
 * or the files to simulate edited, removed, broken or deleted pages. Embedding providers are stubs
 * that give fixed vectors to texts matching regular expressions, so vector similarities can be
 * worked out by hand.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FloatVectorValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.textsearch.IndexerEngine.IndexingResult;
import ro.dalvetec.textsearch.IndexerEngine.SearchSuggestion;
import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchResult;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbedding;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.webhelp.faceting.FacetsConfigUtils;
import ro.dalvetec.textsearch.xml.XMLOptions;

class WebHelpIndexerEngineTest {

  /**
   * JUnit creates a new folder for each test, so every test starts with no index and no taxonomy.
   */
  @TempDir
  Path tmp;

  private File indexDir;
  private File taxonomyDir;
  // Pages are indexed in the order they are written.
  private final Map<URL, Long> siteMap = new LinkedHashMap<>();

  @BeforeEach
  void pages() throws Exception {
    indexDir = tmp.resolve("index").toFile();
    // The taxonomy folder sits inside the index folder and is created before any index exists,
    // which is what the first filterFacets call relies on.
    taxonomyDir = new File(indexDir, "taxonomy");
    taxonomyDir.mkdirs();
    // FacetsConfigUtils reads only the member names, so empty objects are enough to register "os",
    // "product" and "unused"; no page uses "unused".
    Files.writeString(new File(taxonomyDir, FacetsConfigUtils.FACETS_CONFIG_FILE_NAME).toPath(),
        "{\"os\": {}, \"product\": {}, \"unused\": {}}");
    // The four pages split evenly: two linux and two windows, two under product/printer (one
    // laser, one inkjet) and two under scanner, so the expected counts below can be read off these
    // lines.
    page("install", "Installing the Printer", "setup, driver installation", "linux", "printer/laser",
        "To install the printer on Linux, connect the cable and run the installer.");
    page("configure", "Configuring the Network Printer", "network settings", "windows", "printer/inkjet",
        "Open the settings to configure the printer for the network.");
    page("jams", "Troubleshooting Paper Jams", "paper jam", "linux", "scanner",
        "Remove the jammed paper carefully, then close the tray.");
    // Only this page mentions "automobile", which makes it the single vehicle page for the
    // semantic tests.
    page("about", "What to Look For", "support", "windows", "scanner",
        "Read this before calling the support desk about your automobile.");
  }

  /**
   * Writing a page under an existing name overwrites the file and puts the same URL key again,
   * which keeps its position in the LinkedHashMap.
   */
  private URL page(String name, String title, String keywords, String os, String product, String body)
      throws Exception {
    Path file = tmp.resolve("site").resolve(name + ".html");
    Files.createDirectories(file.getParent());
    // Values are pasted into single-quoted attributes and text as they are, so arguments must not
    // contain quotes or markup characters; "zebra" appears only inside the nav and navbar
    // elements.
    Files.writeString(file, "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>" + title + "</title>"
        + "<meta name='keywords' content='" + keywords + "'/><meta name='facet-os' content='" + os + "'/>"
        + "<meta name='facet-product' content='" + product + "'/>"
        // A dimension the configuration does not list: indexed, not counted.
        + "<meta name='facet-audience' content='admin/expert'/></head><body>"
        + "<nav>Menu zebra</nav><div class='navbar top'>Navbar zebra</div><p>" + body + "</p></body></html>");
    URL url = file.toUri().toURL();
    siteMap.put(url, file.toFile().lastModified());
    return url;
  }

  private WebHelpIndexerEngine engine(IEmbeddingProvider provider) {
    IndexingOptions options = new IndexingOptions();
    options.setTaxonomyDirectoryFile(taxonomyDir);
    // The two selectors match the nav element and the div with class navbar, so the "zebra" text
    // is expected to stay out of the index; a null provider turns semantic search off.
    return new WebHelpIndexerEngine(indexDir, new XMLOptions(), options, siteMap,
        List.of("nav", "div.navbar"), provider);
  }

  private static List<String> titles(SearchResult result) {
    return result.getHits().stream().map(SearchResult.Hit::getTitle).collect(Collectors.toList());
  }

  /** Embeds a text as the vector of the first key (a regular expression of words) it has; none when it has none. */
  private static IEmbeddingProvider vectors(Map<String, float[]> vectors) {
    return new IEmbeddingProvider() {
      @Override
      public List<? extends IEmbedding> createEmbeddings(List<String> texts) {
        return texts.stream().map(t -> (IEmbedding) () -> vectors.entrySet().stream()
            .filter(e -> t.matches("(?s).*\\b(" + e.getKey() + ")\\b.*")).map(Map.Entry::getValue).findFirst().orElse(null))
            .collect(Collectors.toList());
      }

      @Override
      public boolean isSemanticSearchEnabled() {
        return true;
      }
    };
  }

  private static SearchOptions facets(String facets) {
    SearchOptions options = new SearchOptions();
    // The facet selection is a dimension followed by its path, such as "os/linux" or
    // "product/scanner".
    options.setFacets(facets);
    return options;
  }

  @Test
  void indexesIncrementally() throws Exception {
    WebHelpIndexerEngine engine = engine(null);
    // The second run finds the same modification times in the site map, so all four pages count as
    // unchanged.
    assertEquals(Map.of(IndexingResult.ADDED, 4), engine.index(null, null, null));
    assertEquals(Map.of(IndexingResult.UNCHANGED, 4), engine.index(null, null, null));

    URL changed = page("install", "Installing the Printer", "setup", "linux", "printer/laser", "Unpack the tractor.");
    // Rewriting a file can leave its modification time equal at file system precision, so adding
    // 1000 to the recorded time makes the change visible. Expected outcome: install updated, jams
    // removed, broken failed, configure and about unchanged.
    siteMap.put(changed, siteMap.get(changed) + 1000);
    siteMap.remove(tmp.resolve("site/jams.html").toUri().toURL());
    URL broken = tmp.resolve("site/broken.html").toUri().toURL();
    Files.writeString(tmp.resolve("site/broken.html"), "<html><body>not closed");
    siteMap.put(broken, 1L);
    List<URL> errors = new ArrayList<>();
    Map<IndexingResult, Integer> counts = engine.index(null, (url, e) -> errors.add(url), null);

    assertEquals(Map.of(IndexingResult.UPDATED, 1, IndexingResult.UNCHANGED, 2, IndexingResult.REMOVED, 1,
        IndexingResult.FAILED, 1), counts);
    assertEquals(List.of(broken), errors);
    // "tractor" exists only in the rewritten body; the rewrite also drops the "driver" keyword, so
    // its suggestion disappears.
    assertEquals(1, engine.search("tractor", new SearchOptions()).getHits().size());
    assertEquals(0, engine.search("jams", new SearchOptions()).getHits().size());
    assertTrue(engine.getSearchSuggestions("driver", new CompletionOptions()).isEmpty());
  }

  @Test
  void searchesWithSnippetsAndFacets() throws Exception {
    WebHelpIndexerEngine engine = engine(null);
    engine.index(null, null, null);

    SearchResult result = engine.search("printer", new SearchOptions());
    assertEquals(List.of("Installing the <span class=\"highlight\">Printer</span>",
        "Configuring the Network <span class=\"highlight\">Printer</span>"), titles(result));
    assertTrue(result.getHits().get(0).getSnippet().contains("install the <span class=\"highlight\">printer</span>"));
    assertEquals(List.of("printer"), result.getCleanSearchQueryTokens());
    // Hierarchical counting adds each hit to every ancestor: laser and inkjet give product/printer
    // 2. The audience dimension is absent because the configuration does not list it.
    assertEquals(Map.of("os/linux", 1, "os/windows", 1, "product/printer", 2, "product/printer/laser", 1,
        "product/printer/inkjet", 1), result.getFacetsToMatchingDocuments());
    assertEquals(0, engine.search("zebra", new SearchOptions()).getHits().size());
    // A keyword alone matches the content and keywords documents of one page: one hit, counted once.
    result = engine.search("driver", new SearchOptions());
    assertEquals(1, result.getHits().size());
    assertTrue(result.getHits().get(0).getSnippet().startsWith("To install the printer"));
    assertEquals(Map.of("os/linux", 1, "product/printer", 1, "product/printer/laser", 1),
        result.getFacetsToMatchingDocuments());

    // A selected value narrows the hits; the other values of its dimension are still counted.
    result = engine.search("printer", facets("os/linux"));
    assertEquals(List.of(siteMap.keySet().stream().filter(u -> u.getPath().endsWith("install.html"))
        .findFirst().get().toString()), result.getHits().stream().map(SearchResult.Hit::getUri).collect(Collectors.toList()));
    assertEquals(Map.of("os/linux", 1, "os/windows", 1, "product/printer", 1, "product/printer/laser", 1),
        result.getFacetsToMatchingDocuments());
    // "*:*" matches every page, and the scanner value narrows them to jams and about.
    assertEquals(2, engine.search("*:*", facets("product/scanner")).getHits().size());
  }

  @Test
  void retriesTooManyClausesWithConstantScores() throws Exception {
    WebHelpIndexerEngine engine = engine(null);
    engine.index(null, null, null);
    int max = IndexSearcher.getMaxClauseCount();
    // Words beginning with "c" (connect, cable, configure, carefully, close, calling...) outnumber
    // three clauses, yet every page holds one, so all four hits are expected. The finally block
    // restores the static limit shared by all tests.
    IndexSearcher.setMaxClauseCount(3);
    try {
      assertEquals(4, engine.search("c*", new SearchOptions()).getHits().size());
    } finally {
      IndexSearcher.setMaxClauseCount(max);
    }
  }

  @Test
  void dropsStaleHits() throws Exception {
    WebHelpIndexerEngine engine = engine(null);
    engine.index(null, null, null);
    // The file is deleted without indexing again, so the index still holds the page and the search
    // is expected to leave that hit out.
    Files.delete(tmp.resolve("site/configure.html"));

    assertEquals(List.of("Installing the <span class=\"highlight\">Printer</span>"),
        titles(engine.search("printer", new SearchOptions())));
    SearchOptions plain = new SearchOptions();
    plain.setHighlighting(false);
    assertEquals(List.of("Installing the Printer"), titles(engine.search("printer", plain)));
  }

  @Test
  void suggestsTitlesAndKeywords() throws Exception {
    WebHelpIndexerEngine engine = engine(null);
    // Before indexing there is nothing to suggest, and asking must not fail.
    assertTrue(engine.getSearchSuggestions("in", new CompletionOptions()).isEmpty());
    engine.index(null, null, null);

    // Suggestions come back lower-cased, the title first and then a word of the keywords.
    assertEquals(List.of("installing the printer", "installation"),
        engine.getSearchSuggestions("In", new CompletionOptions()).stream().map(SearchSuggestion::getText)
            .collect(Collectors.toList()));
    // "What to Look For" loses its trailing stop word; "for" alone is dropped.
    assertEquals(List.of("what to look"), engine.getSearchSuggestions("wh", new CompletionOptions()).stream()
        .map(SearchSuggestion::getText).collect(Collectors.toList()));
    assertTrue(engine.getSearchSuggestions("for", new CompletionOptions()).isEmpty());
  }

  @Test
  void filtersFacetsConfiguration() throws Exception {
    WebHelpIndexerEngine engine = engine(null);
    // An existing taxonomy folder with no index makes FacetsConfigUtils.filterFacets throw
    // TaxonomyIndexNotFoundException; the engine is expected to absorb it.
    engine.filterFacets(); // No taxonomy yet: logged.
    engine.index(null, null, null);
    engine.filterFacets();

    String config = Files.readString(new File(taxonomyDir, FacetsConfigUtils.FACETS_CONFIG_FILE_NAME).toPath());
    assertTrue(config.contains("\"os\"") && config.contains("\"product\""), config);
    // After indexing, "unused" has no label in the taxonomy and is removed, while os and product
    // are kept.
    assertFalse(config.contains("unused"), config);
  }

  @Test
  void searchesSemantically() throws Exception {
    List<String> embedded = new ArrayList<>();
    // Two concepts: vehicles and the rest.
    IEmbeddingProvider provider = new IEmbeddingProvider() {
      @Override
      public List<? extends IEmbedding> createEmbeddings(List<String> texts) {
        embedded.addAll(texts);
        // "<empty>" gets no vector; texts naming a car or automobile get [1, 0] and all others [0,
        // 1], so only the about page is near the query "car".
        return texts.stream().map(t -> (IEmbedding) () -> t.equals("<empty>") ? null
            : t.matches("(?s).*\\b(car|automobile)\\b.*") ? new float[] {1, 0} : new float[] {0, 1})
            .collect(Collectors.toList());
      }

      @Override
      public boolean isSemanticSearchEnabled() {
        return true;
      }
    };
    WebHelpIndexerEngine engine = engine(provider);
    engine.index(null, null, null);

    try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(indexDir.toPath()))) {
      // Vectors per document type, "+text" when the document keeps its text; no placeholder vectors.
      Map<String, Integer> vectors = new HashMap<>();
      for (LeafReaderContext leaf : reader.leaves()) {
        FloatVectorValues values = leaf.reader().getFloatVectorValues("text_embedding");
        while (values != null && values.nextDoc() != FloatVectorValues.NO_MORE_DOCS) {
          Document doc = leaf.reader().storedFields().document(values.docID());
          // Keys combine the stored document type with "+text" when the stored text field is
          // present; the expected map allows only four semantic documents without text and no
          // other vector-carrying type.
          vectors.merge(doc.get("__document_type__") + (doc.get("text") == null ? "" : "+text"), 1, Integer::sum);
        }
      }
      assertEquals(Map.of("semantic", 4), vectors);
    }
    SearchResult result = engine.search("car", new SearchOptions());
    assertEquals(List.of("What to Look For"), titles(result));
    // The query text itself goes through the provider before the vector search.
    assertTrue(embedded.contains("car"));
  }

  @Test
  void findsEverySemanticPageAboveTheThreshold() throws Exception {
    // The graph links the coupe page (0.775 for "sedan") only to the wagon page (0.437), and that to
    // the truck page (0.65), indexed first, where the search starts: a 0.7 traversal stops there.
    page("truck", "Trucks", "", "linux", "scanner", "A truck.");
    page("wagon", "Wagons", "", "linux", "scanner", "A wagon.");
    page("coupe", "Coupes", "", "linux", "scanner", "A coupe.");
    // The vectors have unit length, and the figures in the comment above match (1 + cosine) / 2:
    // sedan with coupe has cosine 0.55, giving 0.775; with truck 0.3, giving 0.65; with wagon
    // about -0.126, giving 0.437.
    WebHelpIndexerEngine engine = engine(vectors(Map.of("truck", new float[] {1, 0, 0},
        "wagon", new float[] {.5f, .5f, -.7071f}, "coupe", new float[] {0, 1, 0}, "sedan", new float[] {.3f, .55f, .7794f})));
    engine.index(null, null, null);

    assertEquals(List.of("Coupes"), titles(engine.search("sedan", new SearchOptions())));
  }

  @Test
  void countsAndNarrowsSemanticHitsByFacets() throws Exception {
    // The alternation gives "car" and "automobile" the same vector, while the other pages and the
    // titles get none.
    WebHelpIndexerEngine engine = engine(vectors(Map.of("car|automobile", new float[] {1, 0})));
    engine.index(null, null, null);

    // "car" finds the automobile page by its semantic document only, "automobile" by its text too.
    for (String query : List.of("car", "automobile")) {
      SearchResult result = engine.search(query, new SearchOptions());
      assertEquals(List.of("What to Look For"), titles(result));
      // Semantic hits are counted under the facets of their page like text hits, and the selection
      // narrows them the same way.
      assertEquals(Map.of("os/windows", 1, "product/scanner", 1), result.getFacetsToMatchingDocuments());
      assertEquals(List.of("What to Look For"), titles(engine.search(query, facets("os/windows"))));
      assertEquals(0, engine.search(query, facets("os/linux")).getHits().size());
    }
  }
}
