package com.valtevik.chemistry;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The destination of the PDF produced by a conversion.
 */
public interface PDFResult {
  /**
   * @return The stream that receives the PDF; it is closed after the PDF is written.
   * 
   * @throws IOException If the stream cannot be opened.
   */
  OutputStream getOutputStream() throws IOException;
}
