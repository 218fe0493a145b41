/*
 * Tests YamlJsonConverter in both directions, on strings and on files in a temporary folder. The
 * checks cover JSON indentation by spaces or tabs, key order, null values, one numbered output
 * file per YAML document, 1-based error positions, and rejection of text that is not strict JSON.
 */
package ro.dalvetec.yaml.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.yaml.validator.YAMLWellformedException;

class YamlJsonConverterTest {

  private final YamlJsonConverter converter = new YamlJsonConverter();

  @TempDir
  File dir;

  @Test
  void yamlTextToJsonKeepsOrderAndNulls() throws Exception {
    // Keys keep their YAML order (z before a), and ~ becomes null.
    assertEquals("{\n  \"z\": 1,\n  \"a\": [\n    \"x\",\n    null\n  ]\n}",
        converter.convertYamlToJson("z: 1\na: [x, ~]\n", 2, false));
    // With the tab flag set, each level is indented with one tab and the count of 2 is ignored.
    assertEquals("[\n\t{\n\t\t\"k\": \"v\"\n\t}\n]", converter.convertYamlToJson("- k: v\n", 2, true));
  }

  @Test
  void yamlFileWithSeveralDocumentsGivesNumberedJsonFiles() throws Exception {
    File in = new File(dir, "in.yaml");
    Files.writeString(in.toPath(), "name: 'a: b'\nn: ~\n---\n- 1.5\n");
    List<File> out = converter.convertYamlFileToJson(in.toURI().toURL(), new File(dir, "out/res.json"), 1, false);
    // Two YAML documents give res1.json and res2.json, in a folder that did not exist before. The
    // quoted 'a: b' stays a single string.
    assertEquals(List.of(new File(dir, "out/res1.json"), new File(dir, "out/res2.json")), out);
    assertEquals("{\n \"name\": \"a: b\",\n \"n\": null\n}", Files.readString(out.get(0).toPath()));
    assertEquals("[\n 1.5\n]", Files.readString(out.get(1).toPath()));
  }

  @Test
  void malformedYamlIsRefusedWithItsPosition() {
    YAMLWellformedException e = assertThrows(YAMLWellformedException.class,
        () -> converter.convertYamlToJson("a: 1\n b: [\n", 2, false));
    // The line and column are 1-based.
    assertEquals(2, e.getLine());
    assertEquals(3, e.getColumn());
  }

  @Test
  void jsonTextToYaml() throws Exception {
    // The YAML output starts with "---" and has no trailing newline.
    assertEquals("---\nz: 1\na:\n- 1\n- k: v\n  n: null",
        converter.convertJsonToYaml("{\"z\": 1,\n\t\"a\": [1, {\"k\": \"v\", \"n\": null}]}"));
  }

  @Test
  void jsonFileToYaml() throws Exception {
    File in = new File(dir, "in.json");
    Files.writeString(in.toPath(), "{\"a\": [true]}");
    File out = converter.convertJsonFileToYaml(in.toURI().toURL(), new File(dir, "sub/out.yaml"));
    assertEquals("---\na:\n- true", Files.readString(out.toPath()));
  }

  @Test
  void textThatIsNotJsonIsRefused() {
    // Both an unquoted name and trailing content after the value are expected to fail with
    // IOException.
    assertThrows(IOException.class, () -> converter.convertJsonToYaml("{a: b}"));
    assertThrows(IOException.class, () -> converter.convertJsonToYaml("{\"a\": 1} x"));
  }
}
