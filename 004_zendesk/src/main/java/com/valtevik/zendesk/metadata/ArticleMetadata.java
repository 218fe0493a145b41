package com.valtevik.zendesk.metadata;

import java.util.Map;

/**
 * What the metadata article remembers of one published HTML file.
 */
public class ArticleMetadata {

  /**
   * Zero until set.
   */
  private long articleID;
  /**
   * In a full publish the metadata article holds position 0 and the pages follow from 1.
   */
  private long position;
  private String htmlFileMD5;
  /**
   * Null until set. Keys are decoded paths, so a link to img/doc%20file.pdf is kept under img/doc
   * file.pdf.
   */
  private Map<String, ResourceMetadata> resourcesMetadata;

  /**
   * @return The ID of the article made from the file.
   */
  public long getArticleID() {
    return articleID;
  }

  /**
   * @param articleID The ID of the article made from the file.
   */
  public void setArticleID(long articleID) {
    this.articleID = articleID;
  }

  /**
   * @return The position of the article in its section.
   */
  public long getPosition() {
    return position;
  }

  /**
   * @param position The position of the article in its section.
   */
  public void setPosition(long position) {
    this.position = position;
  }

  /**
   * @return The MD5 of the published file, in upper-case hex.
   */
  public String getHtmlFileMD5() {
    return htmlFileMD5;
  }

  /**
   * @param htmlFileMD5 The MD5 of the published file, in upper-case hex.
   */
  public void setHtmlFileMD5(String htmlFileMD5) {
    this.htmlFileMD5 = htmlFileMD5;
  }

  /**
   * @return The attachments of the article, by resource path relative to the base directory.
   */
  public Map<String, ResourceMetadata> getResourcesMetadata() {
    return resourcesMetadata;
  }

  /**
   * @param resourcesMetadata The attachments of the article, by resource path relative to the base
   *                          directory.
   */
  public void setResourcesMetadata(Map<String, ResourceMetadata> resourcesMetadata) {
    this.resourcesMetadata = resourcesMetadata;
  }
}
