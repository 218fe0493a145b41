package ro.dalvetec.json;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;

/**
 * Example doing the editor's part: loads a rule matcher class by name and runs it on files.
 * <p>
 * Arguments: {@code <matcher class> <file>...}.
 */
public class RuleMatcherExample {

  /**
   * @param args The matcher class name, then the files to check.
   * @throws ReflectiveOperationException When the matcher cannot be created.
   * @throws IOException When a file cannot be opened.
   */
  public static void main(String[] args) throws ReflectiveOperationException, IOException {
    JSONAndYAMLRuleMatcherBase matcher =
        (JSONAndYAMLRuleMatcherBase) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    for (int i = 1; i < args.length; i++) {
      File file = new File(args[i]);
      try (Reader reader = Files.newBufferedReader(file.toPath())) {
        // Each reader is closed by the try before the next file is opened.
        boolean matches = matcher.matches(file.toURI().toString(), reader);
        System.out.println(file + ": " + (matches ? matcher.getDescription() : "no match"));
      }
    }
  }
}
