package ro.dalvetec.yaml.converter;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.oxygen.JSONUtil;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.yaml.validator.YAMLValidator;
import ro.dalvetec.yaml.validator.YAMLWellformedException;

/**
 * Converter for YAML/JSON formats..
 * 
 */
public class YamlJsonConverter {

  /**
   * Convert the yaml content into a json string.
   * 
   * @param yamlContent The YAML content.
   * @param indentSpaces The number of spaces used for indent.
   * @param useTabs Indent using Tab (yes) or spaces(no).
   * 
   * @return The json content.
   * @throws YAMLWellformedException In case the input Yaml is malformed.
   */
  public String convertYamlToJson(String yamlContent, int indentSpaces, boolean useTabs) throws YAMLWellformedException {
    final Reader reader = new StringReader(yamlContent);
    List<Object> yamlDocuments = YAMLValidator.loadYaml(reader);
    // Only the first document is converted; any further documents in the content are dropped from
    // the returned string.
    return convertYamlDocumentToJson(yamlDocuments.get(0), indentSpaces, useTabs);
  }

  /**
   * Convert the content of the input yaml file to the destination output Json file.
   * 
   * @param inputYamlFile The source file to be converted.
   * @param outputJsonFile The destination where to store the result.
   * @param indentSpaces The number of spaces used for indent.
   * @param useTabs Indent using Tab (yes) or spaces(no).
   * @return The list of output files if the input Yaml file has multiple documents.
   * @throws IOException In case IO error occurs.
   * @throws YAMLWellformedException In case the input Yaml is malformed.
   */
  public List<File> convertYamlFileToJson(URL inputYamlFile, File outputJsonFile, int indentSpaces, boolean useTabs)
      throws IOException, YAMLWellformedException {
    String yamlContent = IOUtil.readURL(inputYamlFile, "UTF-8");
    Reader reader = new StringReader(yamlContent);
    List<Object> yamlDocuments = YAMLValidator.loadYaml(reader);
    // Directories are created only when the target does not exist yet and has a parent; a bare
    // file name relies on the current directory.
    if (!outputJsonFile.exists() && outputJsonFile.getParentFile() != null) {
      // Make sure the parent folder exists
      outputJsonFile.getParentFile().mkdirs();
    }

    return convertYamlDocumentsToJson(yamlDocuments, outputJsonFile, indentSpaces, useTabs);
  }

  /**
   * Converts a list of yaml documents into a list with json files.
   * 
   * @param yamlDocuments The list of documents in a yaml file.
   * @param outputJsonFile The destination JSON file.
   * @param indentSpaces The number of spaces used for indent.
   * @param useTabs Indent using Tab (yes) or spaces(no).
   * 
   * @return Output file list if there are multiple documents in a yaml file.
   * @throws IOException
   */
  public List<File> convertYamlDocumentsToJson(List<Object> yamlDocuments, File outputJsonFile,
      int indentSpaces, boolean useTabs) throws IOException {
    File path = outputJsonFile.getParentFile();
    // Every ".json" occurrence is removed, not only a trailing one, so "a.json.json" yields prefix
    // "a" and numbered names like "a1.json".
    String prefix = outputJsonFile.getName().replace(".json", "");
    int i = 0;
    String jsonContent;
    String newFileName;

    // Used only when there are multiple documents, each one gets a numbered file
    String numberedNamePattern = prefix + "%d.json";

    List<File> outputList = new ArrayList<File>();
    for (Object yamlDocument : yamlDocuments) {
      jsonContent = convertYamlDocumentToJson(yamlDocument, indentSpaces, useTabs);
      // The single-document check uses the whole list size, so one document keeps the exact
      // requested name while two or more become prefix1.json, prefix2.json and so on; an empty
      // list writes nothing and returns an empty list.
      if (yamlDocuments.size() == 1) {
        newFileName = outputJsonFile.getName();
      } else {
        i++;
        newFileName = String.format(numberedNamePattern, i);
      }

      // The parameter is reused as the current target, which is why the name and parent were
      // captured before the loop.
      outputJsonFile = new File(path, newFileName);

      IOUtil.saveInURLWithUTF8(outputJsonFile.toURI().toURL(), jsonContent);
      outputList.add(outputJsonFile);
    }

    return outputList;

  }

  /**
   * Convert an yaml document into json.
   * 
   * @param yamlDocument The source document.
   * @param indentSpaces The number of spaces used for indent.
   * @param useTabs Indent using Tab (yes) or spaces(no).
   * 
   * @return The json string content.
   */
  private String convertYamlDocumentToJson(Object yamlDocument, int indentSpaces, boolean useTabs) {
    String content = "";
    if (yamlDocument instanceof Map) {
      // Json Object mappable directly on Map<>
      content = new JSONObject((Map) yamlDocument).toString(indentSpaces, false, useTabs);
    } else {
      if (yamlDocument instanceof List) {
        // Json Array..
        content = new JSONArray((List) yamlDocument).toString(indentSpaces, false, useTabs);
      } else if (yamlDocument instanceof String) {
        // A string scalar becomes a quoted JSON string.
        content = '"' + new String(JsonStringEncoder.getInstance().quoteAsString((String) yamlDocument)) + '"';
      } else {
        // Other scalars and null are emitted with String.valueOf, so a null document becomes the
        // text "null".
        content = String.valueOf(yamlDocument);
      }
    }
    return content;
  }

  /**
   * Convert a json content to yaml.
   * 
   * @param jsonContent The json content.
   * @return The yaml content.
   * @throws IOException
   */
  public String convertJsonToYaml(String jsonContent) throws IOException {
    try {
      // "While scanning for the next token, found character that cannot start any token."
      // The reason for the error is because the Tab Character is not valid in Yaml(the SnakeYaml
      // behave different than Yaml specification by not allowing this kind of input). Converting
      // it to space is ok.
      jsonContent = escapeTabChar(jsonContent);

      // Parsing here only checks that the input is JSON; the result is discarded and a
      // JSONException is rethrown below as an IOException.
      JSONUtil.createJsonInstance(jsonContent);
      DumperOptions dumperOptions = new DumperOptions();
      // Each dump starts with an explicit "---" document marker.
      dumperOptions.setExplicitStart(true);
      dumperOptions.setWidth(100); // Make sure text lines don't grow too long.
      dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

      // Configure the loading to raise the code point limit to 500MB
      LoaderOptions loaderOptions = new LoaderOptions();
      // 500 * 1024 * 1024 = 524288000 code points, which still fits in an int.
      loaderOptions.setCodePointLimit(500 * 1024 * 1024);

      Yaml yaml = new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions),
          dumperOptions, loaderOptions);

      // Loading the JSON text as YAML works because JSON is treated as YAML flow syntax; trim
      // removes the trailing newline of the dump.
      return yaml.dump(yaml.load(jsonContent)).trim();
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  /**
   * Convert the content of the input JSON file to the destination output YAML file.
   * 
   * @param inputJsonFile The source file to be converted.
   * @param outputYamlFile The destination where to store the result.
   * @return Output file.
   * @throws IOException In case IO error occurs.
   */
  public File convertJsonFileToYaml(URL inputJsonFile, File outputYamlFile) throws IOException {
    String jsonContent = IOUtil.readURL(inputJsonFile, "UTF-8");
    String yamlContent = convertJsonToYaml(jsonContent);
    // Same parent-folder rule as for the YAML-to-JSON file conversion.
    if (!outputYamlFile.exists() && outputYamlFile.getParentFile() != null) {
      // Make sure the parent folder exists
      outputYamlFile.getParentFile().mkdirs();
    }
    IOUtil.saveInURLWithUTF8(outputYamlFile.toURI().toURL(), yamlContent);

    return outputYamlFile;
  }

  /**
   * The Tab character is not allowed, so convert it to space.
   * 
   * @param content Current content.
   * @return Without Tab.
   */
  private String escapeTabChar(String content) {
    // A null input is returned unchanged.
    if (content != null) {
      if (content.contains("\t")) {
        content = content.replace('\t', ' ');
      }
    }

    return content;
  }
}
