package ro.dalvetec.yaml.validator;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Loads and checks YAML content.
 */
public class YAMLValidator {

  /**
   * Loads all the documents of a YAML content.
   * 
   * @param reader The YAML content.
   * @return The documents, in order: maps, lists, scalars or null.
   * @throws YAMLWellformedException When the content is not well-formed YAML.
   */
  public static List<Object> loadYaml(Reader reader) throws YAMLWellformedException {
    LoaderOptions loaderOptions = new LoaderOptions();
    // Same 500MB code point limit as the JSON to YAML conversion.
    loaderOptions.setCodePointLimit(500 * 1024 * 1024);
    List<Object> documents = new ArrayList<>();
    try {
      // SafeConstructor builds only plain maps, lists and scalars. All documents are read before
      // returning, so an error in a later document discards the earlier ones.
      new Yaml(new SafeConstructor(loaderOptions)).loadAll(reader).forEach(documents::add);
    } catch (MarkedYAMLException e) {
      // The problem mark points at the error itself; the context mark is only a fallback.
      Mark mark = e.getProblemMark() != null ? e.getProblemMark() : e.getContextMark();
      // SnakeYAML marks are 0-based, so one is added to each.
      throw new YAMLWellformedException(e.getProblem(), mark == null ? -1 : mark.getLine() + 1,
          mark == null ? -1 : mark.getColumn() + 1, e);
    } catch (YAMLException e) {
      // Other YAML errors carry no position, hence -1.
      throw new YAMLWellformedException(e.getMessage(), -1, -1, e);
    }
    return documents;
  }
}
