package com.valtevik.zendesk.settings;

/**
 * The settings needed to connect to the Help Center.
 */
public class ProcessedInitializationSettings {

  private final String zendeskHost;
  private final String username;
  private final String token;

  /**
   * @param zendeskHost The Help Center URL, without a trailing '/'.
   * @param username The user name.
   * @param token The API token.
   */
  ProcessedInitializationSettings(String zendeskHost, String username, String token) {
    this.zendeskHost = zendeskHost;
    this.username = username;
    this.token = token;
  }

  /**
   * @return The Help Center URL, without a trailing '/'.
   */
  public String getZendeskHost() {
    return zendeskHost;
  }

  /**
   * @return The user name.
   */
  public String getUsername() {
    return username;
  }

  /**
   * @return The API token.
   */
  public String getToken() {
    return token;
  }
}
