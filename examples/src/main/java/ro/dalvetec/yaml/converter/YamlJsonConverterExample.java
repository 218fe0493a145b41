package ro.dalvetec.yaml.converter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import ro.dalvetec.yaml.validator.YAMLWellformedException;

/**
 * Example: converts a JSON file to YAML, or a YAML file to JSON (one file per YAML document).
 * <p>
 * Arguments: {@code <input.json|input.yaml> <output file|-> [spaces|tab]}. With "-" the result is
 * printed instead (of a YAML input, its first document only).
 */
public class YamlJsonConverterExample {

  /**
   * @param args The input file, the output file or "-", and the JSON indent: a number of spaces
   *          (default 2) or "tab".
   * @throws IOException When a file cannot be read or written.
   */
  public static void main(String[] args) throws IOException {
    File in = new File(args[0]);
    // Only a .json name, in any letter case, selects JSON to YAML; any other name is read as YAML.
    // Locale.ROOT keeps the lower-casing independent of the default locale.
    boolean toYaml = in.getName().toLowerCase(Locale.ROOT).endsWith(".json");
    boolean tabs = args.length > 2 && "tab".equals(args[2]);
    // The third argument is "tab" or a number of spaces; anything else throws
    // NumberFormatException.
    int spaces = args.length > 2 && !tabs ? Integer.parseInt(args[2]) : 2;
    YamlJsonConverter converter = new YamlJsonConverter();
    try {
      // With no output argument the result is printed, as with "-".
      if (args.length < 2 || "-".equals(args[1])) {
        String text = Files.readString(in.toPath());
        System.out.println(toYaml ? converter.convertJsonToYaml(text) : converter.convertYamlToJson(text, spaces, tabs));
      } else {
        List<File> written = toYaml ? List.of(converter.convertJsonFileToYaml(in.toURI().toURL(), new File(args[1])))
            : converter.convertYamlFileToJson(in.toURI().toURL(), new File(args[1]), spaces, tabs);
        for (File file : written) {
          System.out.println("== " + file + "\n" + Files.readString(file.toPath()));
        }
      }
    } catch (YAMLWellformedException e) {
      // Line and column are -1 when the parser gave no position.
      System.out.println("Malformed YAML at line " + e.getLine() + ", column " + e.getColumn() + ": " + e.getMessage());
    } catch (IOException e) {
      System.out.println("Not converted: " + e.getMessage());
    }
  }
}
