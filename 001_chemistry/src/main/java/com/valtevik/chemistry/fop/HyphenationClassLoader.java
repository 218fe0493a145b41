package com.valtevik.chemistry.fop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Custom class loader used to access additional hyphenation pattern files. 
 */
public class HyphenationClassLoader extends URLClassLoader {
  /**
   * Directory with hyphenation pattern files.
   */
  private File hyphDirectory;
  /**
   * Prefix where the hyphenation patterns are stored in the JAR file (and also relative to the directory with custom sources). 
   */
  private static final String RESOURCE_PREFIX = "hyph/";

  /**
   * Constructor. Creates the class loader based on some initial classpath (represented by the parent classloader) and some directory with hyphenation patterns.
   * 
   * @param hyphDirectory The directory with additional hyphenation patterns.
   * @param parent Parent classloader.
   */
  public HyphenationClassLoader(File hyphDirectory, ClassLoader parent) {
    // The class loader has no URLs of its own, so everything that is not found in the hyphenation
    // directory comes from the parent.
    super(new URL[0], parent);
    this.hyphDirectory = hyphDirectory;
  }

  /*
   * @see java.lang.ClassLoader#getResourceAsStream(java.lang.String)
   */
  @Override
  public InputStream getResourceAsStream(String name) {
    InputStream is = null;
    
    if (name != null && name.startsWith(RESOURCE_PREFIX)) {
      // "hyph/en.xml" is looked up as "en.xml" directly under the hyphenation directory.
      File hyph = new File(hyphDirectory, name.substring(RESOURCE_PREFIX.length()));

      try {
        is = new FileInputStream(hyph);
      } catch (FileNotFoundException nofile) {
        // Fall back on the classloader to look among the embedded resources.
      }
    }
    
    // If no custom pattern file was found,
    // come back to the default implementation. 
    if (is == null) {
      is = super.getResourceAsStream(name);
    }
    
    return is;
  }
}
