package com.valtevik.zendesk.settings;

/**
 * The settings that say where and how the articles are published, with names resolved to IDs.
 */
public class ProcessedSettingsForHelpCenterUpdate {

  private final long sectionID;
  private final long permissionGroupID;
  private final boolean createDrafts;

  /**
   * @param sectionID The section that holds the articles.
   * @param permissionGroupID The permission group of new articles.
   * @param createDrafts <code>true</code> to create new articles as drafts.
   */
  ProcessedSettingsForHelpCenterUpdate(long sectionID, long permissionGroupID, boolean createDrafts) {
    this.sectionID = sectionID;
    this.permissionGroupID = permissionGroupID;
    this.createDrafts = createDrafts;
  }

  /**
   * @return The section that holds the articles.
   */
  public long getSectionID() {
    return sectionID;
  }

  /**
   * @return The permission group of new articles.
   */
  public long getPermissionGroupID() {
    return permissionGroupID;
  }

  /**
   * @return <code>true</code> to create new articles as drafts.
   */
  public boolean isCreateDrafts() {
    return createDrafts;
  }
}
