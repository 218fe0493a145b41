package ro.dalvetec.textsearch.webhelp.faceting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.FacetLabel;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.FacetsConfigurationFileNotFoundException;
import ro.dalvetec.textsearch.TaxonomyIndexNotFoundException;

/**
 * Reads and prunes the JSON facets configuration kept in the taxonomy folder. The file is a JSON
 * object with one member per facet dimension, for example
 * <code>{"os": {"label": "Operating system"}, "product": {"label": "Product"}}</code>. Every
 * dimension is hierarchical ("product/printer/laser") and multi-valued.
 */
public class FacetsConfigUtils {

  /**
   * The logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(FacetsConfigUtils.class.getName());

  /**
   * The name of the facets configuration file in the taxonomy folder.
   */
  public static final String FACETS_CONFIG_FILE_NAME = "facets-config.json";

  /**
   * Reads and writes the JSON.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private FacetsConfigUtils() {
  }

  /**
   * Builds the facets configuration from the JSON file of the taxonomy folder.
   * 
   * @param taxonomyDir The taxonomy folder, may be <code>null</code>.
   * @return The configuration with every dimension of the file registered; none when there is no
   * folder or file.
   */
  public static FacetsConfig getFacetsConfig(File taxonomyDir) {
    // Dimensions that the file does not list are indexed too, but not counted.
    FacetsConfig config = new FacetsConfig() {
      // A dimension missing from the file gets this configuration, so a path such as
      // "admin/expert" or a second value on one page is accepted at indexing instead of rejected.
      @Override
      protected DimConfig getDefaultDimConfig() {
        DimConfig dimConfig = new DimConfig();
        dimConfig.hierarchical = true;
        dimConfig.multiValued = true;
        return dimConfig;
      }
    };
    // A null folder gives a configuration with only these defaults.
    File file = taxonomyDir == null ? null : new File(taxonomyDir, FACETS_CONFIG_FILE_NAME);
    if (file != null && file.isFile()) {
      try {
        // Only the member names are used; their values, such as "label", are ignored here.
        for (Iterator<String> dims = read(file).fieldNames(); dims.hasNext();) {
          String dim = dims.next();
          config.setHierarchical(dim, true);
          config.setMultiValued(dim, true);
        }
      } catch (IOException | ClassCastException e) {
        logger.error("The facets configuration could not be read: ", e);
      }
    }
    return config;
  }

  /**
   * Removes from the JSON facets configuration the dimensions that the taxonomy index does not hold.
   * 
   * @param taxonomyDir The taxonomy folder.
   * @throws TaxonomyIndexNotFoundException If there is no taxonomy index.
   * @throws FacetsConfigurationFileNotFoundException If there is no facets configuration file.
   */
  public static void filterFacets(File taxonomyDir)
      throws TaxonomyIndexNotFoundException, FacetsConfigurationFileNotFoundException {
    if (taxonomyDir == null || !taxonomyDir.isDirectory()) {
      throw new TaxonomyIndexNotFoundException("No taxonomy folder: " + taxonomyDir);
    }
    File file = new File(taxonomyDir, FACETS_CONFIG_FILE_NAME);
    // The taxonomy index and the JSON file share this folder. The directory is closed on every
    // path, including the throws below.
    try (Directory dir = FSDirectory.open(taxonomyDir.toPath())) {
      // The index is checked before the file, so a folder missing both reports the taxonomy index.
      if (!DirectoryReader.indexExists(dir)) {
        throw new TaxonomyIndexNotFoundException("No taxonomy index in " + taxonomyDir);
      }
      if (!file.isFile()) {
        throw new FacetsConfigurationFileNotFoundException("No facets configuration: " + file);
      }
      ObjectNode json = read(file);
      try (TaxonomyReader taxonomyReader = new DirectoryTaxonomyReader(dir)) {
        // The names are copied first because removing members while iterating fieldNames() would
        // change the object under the iterator.
        List<String> dims = new ArrayList<>();
        json.fieldNames().forEachRemaining(dims::add);
        for (String dim : dims) {
          // A dimension gets an ordinal once any page indexed a value for it. "unused" in the test
          // never does.
          if (taxonomyReader.getOrdinal(new FacetLabel(dim)) == TaxonomyReader.INVALID_ORDINAL) {
            json.remove(dim);
          }
        }
      }
      // The file is always rewritten, pretty printed, even when nothing was removed.
      MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, json);
    } catch (IOException | ClassCastException e) {
      // Failures are logged, not thrown. A failure before this write leaves the file as it was.
      logger.error("The facets configuration could not be filtered: ", e);
    }
  }

  /**
   * Throws ClassCastException when the top-level JSON value is not an object, for example an
   * array.
   */
  private static ObjectNode read(File file) throws IOException {
    return (ObjectNode) MAPPER.readTree(file);
  }
}
