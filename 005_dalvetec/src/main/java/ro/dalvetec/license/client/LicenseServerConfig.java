/*
 * Holds the server type, main URL, user and key, plus an optional backup URL, user and key, for
 * reaching a license server. All fields are mutable through setters. Equality and hashing use only
 * the type and the three main fields, so two configurations that differ only in their backup
 * settings are equal.
 */
package ro.dalvetec.license.client;

import ro.dalvetec.basic.util.Equaler;

/**
 * This class keeps the information needed for http activation.
 */
public class LicenseServerConfig {

  /**
   * Starts as NO_SERVER, but every constructor call sets the type from its argument.
   */
  private ServerType serverType = ServerType.NO_SERVER;
  private String url;
  private String user;
  private String key;
  private String backupUrl;
  private String backupKey;
  private String backupUser;

  /**
   * A NO_SERVER configuration with no URL, user or key.
   */
  public static final LicenseServerConfig EMPTY =
      new LicenseServerConfig(ServerType.NO_SERVER, null, null, null);

  public LicenseServerConfig(ServerType type, String url, String user, String key) {
    this.serverType = type;
    this.url = url;
    this.user = user;
    this.key = key;
  }

  public ServerType getType() {
    return serverType;
  }

  public void setType(ServerType type) {
    this.serverType = type;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setBackupUrl(String backupUrl) {
    this.backupUrl = backupUrl;
  }

  public String getBackupUrl() {
    return backupUrl;
  }

  public String getBackupUser() {
    return backupUser;
  }

  public void setBackupUser(String backupUser) {
    this.backupUser = backupUser;
  }

  public String getBackupKey() {
    return backupKey;
  }

  public void setBackupKey(String backupKey) {
    this.backupKey = backupKey;
  }

  /**
   * Backup URL, user and key are not compared. A null url, user or key is handled by
   * Equaler.verifyEquals.
   */
  @Override
  public boolean equals(Object obj) {
    boolean equals = this == obj;
    if (!equals && obj != null && getClass() == obj.getClass()) {
      LicenseServerConfig other = (LicenseServerConfig) obj;
      equals = serverType == other.serverType
          && Equaler.verifyEquals(url, other.url)
          && Equaler.verifyEquals(user, other.user)
          && Equaler.verifyEquals(key, other.key);
    }
    return equals;
  }

  /**
   * Sums the hash codes of the same four fields equals compares and skips any that are null, so
   * equal objects get equal hashes.
   */
  @Override
  public int hashCode() {
    int hash = 0;
    if (serverType != null) {
      hash += serverType.hashCode();
    }
    if (url != null) {
      hash += url.hashCode();
    }
    if (user != null) {
      hash += user.hashCode();
    }
    if (key != null) {
      hash += key.hashCode();
    }
    return hash;
  }

  /**
   * Only HTTP_SERVER configurations print their details, and the key is never printed. Example:
   * type HTTP_SERVER, url "lic", user "u", no backup gives "URL: lic User: u".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (serverType == ServerType.HTTP_SERVER) {
      sb.append("URL: ").append(url);
      sb.append(" User: ").append(user);
      if (backupUrl != null) {
        sb.append("\nBackup URL: ").append(backupUrl);
        sb.append(" Backup User: ").append(backupUser);
      }
    } else {
      sb.append("No server...");
    }
    return sb.toString();
  }

  public enum ServerType {
    NO_SERVER,
    HTTP_SERVER;
  }
}
