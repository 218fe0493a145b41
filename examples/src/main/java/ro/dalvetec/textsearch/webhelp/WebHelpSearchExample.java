package ro.dalvetec.textsearch.webhelp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.lucene.queryparser.classic.ParseException;

import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchResult;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.webhelp.embeddings.HashingEmbeddingProvider;
import ro.dalvetec.textsearch.webhelp.faceting.FacetsConfigUtils;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * Indexes a folder of XHTML pages, searches a query and prints the hits and facet counts, then the
 * suggestions for a prefix. A <code>facets-config.json</code> in the pages folder is copied to the
 * taxonomy folder, as the publishing step would. <code>nav</code> elements are not indexed; the
 * embeddings come from the hashing stand-in.
 * <p>
 * Arguments: {@code <pages folder> <index folder> <query> <prefix> [<selected facets "dim/a;dim2/b">]}.
 */
public class WebHelpSearchExample {

  /**
   * @param args The pages folder, the index folder, the query, the prefix and the selected facets.
   * @throws IOException When the pages or the index cannot be read or written.
   */
  public static void main(String[] args) throws IOException {
    File indexDir = new File(args[1]);
    File taxonomyDir = new File(indexDir, "taxonomy");
    Map<URL, Long> pages = new HashMap<>();
    try (Stream<Path> files = Files.walk(Path.of(args[0]))) {
      // String.matches tests the whole path, case-sensitively: .htm, .html, .xhtm and .xhtml pages
      // qualify.
      for (Path file : (Iterable<Path>) files.filter(f -> f.toString().matches(".*\\.x?html?"))::iterator) {
        // Each page is keyed by its URL, with its last-modified time.
        pages.put(file.toUri().toURL(), file.toFile().lastModified());
      }
    }
    Path facetsConfig = Path.of(args[0], FacetsConfigUtils.FACETS_CONFIG_FILE_NAME);
    if (Files.isRegularFile(facetsConfig)) {
      // Files.copy does not create parent folders, so the folder is made first; REPLACE_EXISTING
      // lets reruns overwrite the copy.
      taxonomyDir.mkdirs();
      Files.copy(facetsConfig, taxonomyDir.toPath().resolve(facetsConfig.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }
    IndexingOptions indexingOptions = new IndexingOptions();
    indexingOptions.setTaxonomyDirectoryFile(taxonomyDir);
    WebHelpIndexerEngine engine = new WebHelpIndexerEngine(indexDir, new XMLOptions(), indexingOptions, pages,
        List.of("nav"), new HashingEmbeddingProvider(256));

    // Page failures reach the callback and are printed.
    System.out.println("Indexed: " + engine.index(null, (url, e) -> System.out.println("Failed " + url + ": " + e), null));
    engine.filterFacets();

    SearchOptions searchOptions = new SearchOptions();
    // Selected facets are "dim/value" pairs separated by ";"; "" when none is given.
    searchOptions.setFacets(args.length > 4 ? args[4] : "");
    // An empty query comes as null from -Dexec.arguments=pages,index,,prefix.
    String query = args[2] == null ? "" : args[2];
    try {
      SearchResult result = engine.search(query, searchOptions);
      System.out.println("Hits for \"" + query + "\": " + result.getHits().size());
      for (SearchResult.Hit hit : result.getHits()) {
        System.out.println("  " + hit.getTitle() + "  <" + hit.getUri() + ">\n    " + hit.getSnippet());
      }
      System.out.println("Query tokens: " + result.getCleanSearchQueryTokens());
      // The TreeMap sorts the facets by name.
      System.out.println("Facets: " + new TreeMap<>(result.getFacetsToMatchingDocuments()));
    } catch (ParseException e) {
      // Lucene's parse messages can span several lines; only the first is printed.
      System.out.println("The query could not be parsed: " + e.getMessage().lines().findFirst().orElse(""));
    }
    System.out.println("Suggestions for \"" + args[3] + "\": " + engine.getSearchSuggestions(args[3], new CompletionOptions()));
  }
}
