package ro.dalvetec.textsearch.xml;

/**
 * Options for parsing the XML (XHTML) resources.
 */
public class XMLOptions {

  /**
   * <code>true</code> to load the external DTDs that the resources declare.
   */
  private boolean loadExternalDTD;

  /**
   * @return <code>true</code> to load the external DTDs that the resources declare.
   */
  public boolean isLoadExternalDTD() {
    // False until set, so by default the external DTDs are not loaded.
    return loadExternalDTD;
  }

  /**
   * @param loadExternalDTD <code>true</code> to load the external DTDs that the resources declare.
   */
  public void setLoadExternalDTD(boolean loadExternalDTD) {
    this.loadExternalDTD = loadExternalDTD;
  }
}
