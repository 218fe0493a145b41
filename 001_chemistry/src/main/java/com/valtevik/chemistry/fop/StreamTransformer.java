package com.valtevik.chemistry.fop;

import javax.xml.transform.stream.StreamSource;

/**
 * Transform an input stream and produces an output stream.
 */
public interface StreamTransformer {
  /**
   * Transform the given input source and produce an output source.
   * 
   * @param is The input source.
   * 
   * @return The output source.
   * 
   * @throws TransformException Exception thrown on errors.
   */
  public StreamSource transform(StreamSource is)  throws TransformException;
}
