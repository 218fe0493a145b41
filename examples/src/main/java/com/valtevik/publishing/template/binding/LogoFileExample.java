package com.valtevik.publishing.template.binding;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

/**
 * Example: binds the <code>logo</code> element of the XML file given on the command line to a
 * {@link LogoFile}, copies it and prints its fields.
 */
public class LogoFileExample {

  /**
   * @param args The XML file holding a <code>logo</code> element.
   * @throws Exception If the file cannot be bound.
   */
  public static void main(String[] args) throws Exception {
    // Unmarshalling to a declared type binds the root element to LogoFile whatever its root
    // annotation.
    LogoFile logo = JAXBContext.newInstance(LogoFile.class).createUnmarshaller()
        .unmarshal(new StreamSource(new File(args[0])), LogoFile.class).getValue();
    // The fields are printed from the copy, so they show what the copy constructor carries over.
    LogoFile copy = new LogoFile(logo);
    System.out.println("file=" + copy.getFilePath());
    System.out.println("target-url=" + copy.getTargetURL());
    System.out.println("new-tab=" + copy.getInNewTab());
    System.out.println("alt=" + copy.getAlt());
  }
}
