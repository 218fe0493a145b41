package com.valtevik.chemistry.fop;

import com.valtevik.chemistry.PDFResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.stream.StreamSource;

/**
 * Writes a PDF stream to the transformation result.
 */
public class PdfStreamWriter implements StreamTransformer {

  private PDFResult result;

  /**
   * Constructor.
   * 
   * @param result The transformation result.
   */
  public PdfStreamWriter(PDFResult result) {
    this.result = result;
  }

  /**
   * @see com.valtevik.chemistry.fop.StreamTransformer#transform(javax.xml.transform.stream.StreamSource)
   */
  @Override
  public StreamSource transform(StreamSource source) throws TransformException {
    try (InputStream inputStream = source.getInputStream()) {
      copyToOutput(inputStream);
    } catch (IOException e) {
      throw new TransformException("Cannot write PDF content", e);
    }
    // Returns null because this is the last stage: the bytes go straight to the result stream.
    return null;
  }

  /**
   * Copy the data to the output.
   * @param stream The data to copy.
   * @throws IOException Problems on input-output streams.
   */
  private void copyToOutput(InputStream stream) throws IOException {
    byte[] b = new byte[4096];
    // The result output stream is closed after the copy, so each transform call consumes it.
    try (OutputStream outputStream = result.getOutputStream()) {
      int read;
      // read returns -1 at end of stream; a read of zero bytes just loops again.
      while ((read = stream.read(b)) >= 0) {
        outputStream.write(b, 0, read);
      }
    }
  }

}
