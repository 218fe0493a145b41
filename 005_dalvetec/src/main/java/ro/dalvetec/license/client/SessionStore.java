/*
 * Stores a license with its server, and the lock state.
 */
package ro.dalvetec.license.client;

public interface SessionStore {
  void store(String license, String server);
  void setLocked(boolean locked);
  String getLockOwner();
  String getLockedLicense();
}
