/*
 * Unmarshals a logo element with JAXB and checks that the copy constructor carries over the file
 * path, target URL, new-tab flag and alt text.
 */
package com.valtevik.publishing.template.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

class LogoFileTest {

  @Test
  void logoAttributesAreBoundAndCopied() throws Exception {
    String xml = "<logo file='img/logo.png' target-url='https://example.com' new-tab='true' alt='Home'/>";
    // Unmarshalling with an explicit class binds the element whatever its name, with no root
    // element mapping needed.
    LogoFile logo = JAXBContext.newInstance(LogoFile.class).createUnmarshaller()
        .unmarshal(new StreamSource(new StringReader(xml)), LogoFile.class).getValue();
    LogoFile copy = new LogoFile(logo);
    assertEquals("img/logo.png", copy.getFilePath());
    assertEquals("https://example.com", copy.getTargetURL());
    assertTrue(copy.getInNewTab());
    assertEquals("Home", copy.getAlt());
  }
}
