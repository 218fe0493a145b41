package ro.dalvetec.basic.io.zip;

import java.io.IOException;

/**
 * Thrown when an archive entry would be unpacked outside its target directory.
 */
public class TraversalPathException extends IOException {

  /**
   * Constructor.
   * 
   * @param message The message.
   */
  public TraversalPathException(String message) {
    super(message);
  }
}
