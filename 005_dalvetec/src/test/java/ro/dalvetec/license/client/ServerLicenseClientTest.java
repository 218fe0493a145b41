package ro.dalvetec.license.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ro.dalvetec.license.client.LicenseServerConfig.ServerType;
import ro.dalvetec.stubs.licenseserver.RefusingLicenseServer;

/**
 * The floating licence client against the refusing licence server stand-in.
 */
class ServerLicenseClientTest {

  /**
   * The refusing server.
   */
  private static RefusingLicenseServer server;

  @BeforeAll
  static void startServer() throws Exception {
    server = new RefusingLicenseServer(0);
  }

  @AfterAll
  static void stopServer() {
    server.close();
  }

  /**
   * @param store The session store, <code>null</code> for none.
   * @return A client of the stand-in with no user configured.
   */
  private static LicenseClient client(SessionStore store) {
    // An HTTP server with no user or key. A null store means there is no earlier session.
    return LicenseClientFactory.createClient(
        new LicenseServerConfig(ServerType.HTTP_SERVER, server.getUrl(), null, null), store, null, null, false);
  }

  /**
   * @return A store holding a session from an earlier run.
   */
  private static SessionStore storedSession() {
    return new SessionStore() {
      @Override
      public void store(String license, String server) {
        // Nothing
      }
      @Override
      public void setLocked(boolean locked) {
        // Nothing
      }
      @Override
      public String getLockOwner() {
        // An owner and a locked licence make the client keep this session alive instead of asking
        // for a new one.
        return "s1";
      }
      @Override
      public String getLockedLicense() {
        return "Registration_Name=Jo Doe\n";
      }
    };
  }

  /**
   * The request is refused with the server's reason.
   */
  @Test
  void requestRefusedWithReason() {
    LicenseException refused = assertThrows(LicenseException.class, () -> client(null).requestLicense(null));
    // Expected: the error prefix, the server address without "license-servlet", a newline, then
    // the reason in the rejected-message form ending in ".".
    assertEquals("Error: " + server.getUrl().replace("license-servlet", "") + "\nServer rejected: "
        + RefusingLicenseServer.REASON + ".", refused.getMessage());
  }

  /**
   * With the primary server down, the backup server is asked, and refuses too.
   */
  @Test
  void failoverAsksBackup() throws Exception {
    int deadPort;
    // Binding and then closing gives a port that refuses connections.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      deadPort = socket.getLocalPort();
    }
    LicenseServerConfig cfg = new LicenseServerConfig(ServerType.HTTP_SERVER,
        server.getUrl().replaceFirst(":\\d+/", ":" + deadPort + "/"), "user", "p@ss");
    cfg.setBackupUrl(server.getUrl());
    cfg.setBackupUser("backup user");
    cfg.setBackupKey("k:y");
    FailoverLicenseClient client = (FailoverLicenseClient) LicenseClientFactory.createClient(cfg, null, null, null, false);

    LicenseException refused = assertThrows(LicenseException.class, () -> client.requestLicense(null));
    // After the primary fails, the client stays on the backup.
    assertEquals(ServerRole.BACKUP, client.getCurrentRole());
    // Only the second line is compared. The first holds the server address.
    assertEquals("Server rejected: " + RefusingLicenseServer.REASON + ".", refused.getMessage().split("\n")[1]);
  }

  /**
   * With a stored session the client keeps it alive; locking and unlocking are refused.
   */
  @Test
  void lockAndUnlockRefused() throws Exception {
    LicenseClient client = client(storedSession());
    // With a stored session this does not throw, unlike the request with no store.
    client.requestLicense(null);
    assertFalse(client.lock());
    // A refused lock returns false and leaves the server's reason as the status.
    assertEquals(RefusingLicenseServer.REASON, client.getStatus());
    assertFalse(client.unlock());
    assertEquals(RefusingLicenseServer.REASON, client.getStatus());
    client.release(null);
  }

  /**
   * The keep-alive request is refused: the listener hears it, the keep-alive thread stops itself
   * and nothing is kept alive after that.
   */
  @Test
  void keepAliveCancelledByServer() throws Exception {
    ServerLicenseClient client = (ServerLicenseClient) client(storedSession());
    // A small interval, so the refusal arrives well within the 10-second wait below.
    client.keepAliveInterval = 10;
    CompletableFuture<Thread> cancelled = new CompletableFuture<>();
    client.setListener(new LicenseListener() {
      @Override
      public void licenseCancelledByServer(boolean lock, String reason) {
        if (!lock && RefusingLicenseServer.REASON.equals(reason)) {
          // The keep-alive thread calls the listener, so the current thread is the one to check.
          cancelled.complete(Thread.currentThread());
        }
      }
      @Override
      public void licenseRemovedByUser() {
        // Nothing
      }
    });
    client.requestLicense(null);

    Thread keepAlive = cancelled.get(10, TimeUnit.SECONDS);
    // The join, followed by isAlive, shows that the thread ended by itself after the cancel.
    keepAlive.join(5000);
    assertFalse(keepAlive.isAlive());
    assertFalse(client.lock());
    // After the cancel, the status is cleared rather than left at the reason.
    assertNull(client.getStatus());
  }
}
