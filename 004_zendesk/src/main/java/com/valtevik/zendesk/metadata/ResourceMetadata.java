package com.valtevik.zendesk.metadata;

/**
 * What the metadata article remembers of one resource uploaded as an attachment.
 */
public class ResourceMetadata {

  /**
   * Zero until set.
   */
  private long attachmentID;
  /**
   * Null until set, so it matches no computed hash.
   */
  private String resourceFileMD5;

  /**
   * @return The ID of the attachment.
   */
  public long getAttachmentID() {
    return attachmentID;
  }

  /**
   * @param attachmentID The ID of the attachment.
   */
  public void setAttachmentID(long attachmentID) {
    this.attachmentID = attachmentID;
  }

  /**
   * @return The MD5 of the uploaded file, in upper-case hex.
   */
  public String getResourceFileMD5() {
    return resourceFileMD5;
  }

  /**
   * @param resourceFileMD5 The MD5 of the uploaded file, in upper-case hex.
   */
  public void setResourceFileMD5(String resourceFileMD5) {
    this.resourceFileMD5 = resourceFileMD5;
  }
}
