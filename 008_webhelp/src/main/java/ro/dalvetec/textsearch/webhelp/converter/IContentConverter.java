package ro.dalvetec.textsearch.webhelp.converter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Converts the content of a resource before it is parsed as XHTML.
 */
public interface IContentConverter {

  /**
   * @param url The resource.
   * @param content Its content.
   * @return The converted content, well-formed XHTML.
   * @throws IOException If the content cannot be converted.
   */
  InputStream convert(URL url, InputStream content) throws IOException;
}
