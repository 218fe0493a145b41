package com.valtevik.zendesk.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;

import net.sf.saxon.s9api.SaxonApiException;

import org.xml.sax.SAXException;
import org.zendesk.client.v2.Zendesk;
import org.zendesk.client.v2.model.hc.Translation;

import ro.dalvetec.basic.util.URLUtil;

/**
 * Helpers for publishing HTML files to a Zendesk Help Center.
 */
public class OxygenZendeskUtil {

  private OxygenZendeskUtil() {
  }

  /**
   * @param baseDir The folder to search, in subfolders too.
   * @param includeIndexHtml <code>false</code> to leave out the <code>index.html</code> of the
   *                         folder itself.
   * @return The HTML files, sorted by path, in the same (absolute or relative) form as the folder.
   * @throws IOException If the folder cannot be read.
   */
  public static List<File> getHTMLFiles(File baseDir, boolean includeIndexHtml) throws IOException {
    // Built from baseDir in the same form as the walked paths, so File.equals, which compares
    // paths as text, can find it.
    File indexHtml = new File(baseDir, "index.html");
    // The stream holds open directory handles until closed.
    try (Stream<Path> paths = Files.walk(baseDir.toPath())) {
      // Lower-cased first, so "A.HTM" matches as well as "a.html". Sorting is by Path order, and
      // only the top index.html is ever left out; d/index.html stays.
      return paths.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().matches(".*\\.html?"))
          .sorted()
          .map(Path::toFile)
          .filter(f -> includeIndexHtml || !f.equals(indexHtml))
          .collect(Collectors.toList());
    }
  }

  /**
   * @param files The HTML files.
   * @param indexHtml The table of contents.
   * @return The table of contents first (if it is one of the files), then the files in the order
   *         of its links, then the files it does not link, in their order.
   * @throws SaxonApiException If the table of contents cannot be parsed.
   * @throws ParserConfigurationException If no SAX parser can be made.
   * @throws SAXException If no SAX parser can be made.
   */
  public static List<File> getHtmlFilesSortedByIndex(List<File> files, File indexHtml)
      throws SaxonApiException, ParserConfigurationException, SAXException {
    // Normalized keys let a link such as "d/../a.html" find "a.html". The map keeps the files in
    // their given order.
    Map<Path, File> byPath = new LinkedHashMap<>();
    files.forEach(f -> byPath.put(f.toPath().normalize(), f));
    // A set keeps the first place of each file, so a page linked twice stays where it was first
    // linked and addAll later appends only the pages not yet placed.
    Set<File> sorted = new LinkedHashSet<>();
    if (byPath.containsKey(indexHtml.toPath().normalize())) {
      sorted.add(byPath.get(indexHtml.toPath().normalize()));
    }
    for (String href : new HtmlInfoExtractor(indexHtml).getAllCrossRefHrefs()) {
      // "d/b.html#s1" is looked up as "d/b.html".
      String path = URLUtil.uncorrect(href.replaceFirst("[#?].*", ""));
      // Links are resolved against the folder of the table of contents. Targets not in the list
      // are skipped.
      File file = byPath.get(indexHtml.toPath().resolveSibling(path).normalize());
      if (file != null) {
        sorted.add(file);
      }
    }
    sorted.addAll(files);
    // The returned list is unmodifiable.
    return List.copyOf(sorted);
  }

  /**
   * @param locale The locale.
   * @param articleID The article ID.
   * @param zendesk The Help Center client.
   * @return The translation of the article for the locale, or <code>null</code> if there is none.
   */
  public static Translation getTranslationForArticleLocale(String locale, long articleID, Zendesk zendesk) {
    return zendesk.showArticleTranslation(articleID, locale);
  }

  /**
   * @param path A file path.
   * @return The path with '/' for every '\'.
   */
  public static String rewritePathSeparators(String path) {
    return path.replace('\\', '/');
  }

  /**
   * @param ref A reference from a page.
   * @return <code>true</code> if it has a scheme (<code>http:</code>, <code>data:</code>,
   *         <code>mailto:</code>...) or starts with <code>//</code>.
   */
  public static boolean isRemoteResource(String ref) {
    // A scheme is a letter followed by letters, digits, '+', '.' or '-', then ':'. (?s) lets a
    // value with line breaks match. "img/logo.png" gives false, "//host/x" gives true.
    return ref.matches("(?s)([a-zA-Z][a-zA-Z0-9+.-]*:|//).*");
  }
}
