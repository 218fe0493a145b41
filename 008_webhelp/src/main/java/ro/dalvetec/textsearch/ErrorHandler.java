package ro.dalvetec.textsearch;

import java.net.URL;

/**
 * Receives the errors met while indexing resources.
 */
public interface ErrorHandler {

  /**
   * Reports a resource that could not be indexed.
   * 
   * @param url The resource.
   * @param ex The error.
   */
  void error(URL url, Exception ex);
}
