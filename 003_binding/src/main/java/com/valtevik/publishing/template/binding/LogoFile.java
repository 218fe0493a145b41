package com.valtevik.publishing.template.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * FIELD access makes JAXB bind the private fields directly, so the attribute names below come from
 * the field annotations and the getters play no part in binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LogoFile {
	@XmlAttribute(name="file")
	private String filePath;

	@XmlAttribute(name="target-url")
	private String targetURL;

	@XmlAttribute(name="new-tab")
	private boolean inNewTab;

	@XmlAttribute(name="alt")
	private String alt;

	/**
	 *JAXB
	 */
	protected LogoFile (){
	}

	/**
	 * Constructor.
	 * 
	 * @param other The object to clone.
	 */
	public LogoFile(LogoFile other) {
	  // Every field is a String or a primitive, so this copy shares no mutable state with the
	  // source object; a null argument throws a NullPointerException.
	  this(other.filePath, other.targetURL, other.inNewTab, other.alt);
	}

	/**
	 * Constructor.
	 * 
	 * @param filePath File path.
	 * @param targetURL Target URL.
	 * @param inNewTab Open in new tab.
	 * @param alt Alternative text.
	 */
	public LogoFile(String filePath, String targetURL, boolean inNewTab, String alt) {
	  super();
    this.filePath = filePath;
    this.targetURL = targetURL;
    this.inNewTab = inNewTab;
    this.alt = alt;
  }

  /**
   * @return File path.
   */
  public String getFilePath() {
    return filePath;
  }

  /**
   * @return Target URL.
   */
  public String getTargetURL() {
    return targetURL;
  }

  /**
   * @return Open in new tab.
   */
  public boolean getInNewTab() {
    return inNewTab;
  }

  /**
   * @return Alternative text.
   */
  public String getAlt() {
    return alt;
  } 
}
