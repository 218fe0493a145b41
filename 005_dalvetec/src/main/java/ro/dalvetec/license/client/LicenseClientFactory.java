package ro.dalvetec.license.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.util.URLUtil;

/**
 * Creates license clients.
 * The lock storage, the connection establishment and the messages are given
 * as variation points, so the creation code does not depend on how they are implemented.
 * Default implementations are used for the missing ones.
 */
public final class LicenseClientFactory {

  private static final Logger logger = LoggerFactory.getLogger(LicenseClientFactory.class);


  /**
   * Create a license client based on the given configuration.
   *
   * @param cfg The license server configuration (url, username and password).
   * @param lockStorage A variation point for the session storage.
   * @param connectionFactory A variation point for connection establishment.
   * @param licenseMessages A variation point for i18n messages catalog.
   * @param enabled False if the client doesn't become activated.
   * @return A license client, or null if no server is configured.
   */
  public static LicenseClient createClient(LicenseServerConfig cfg, SessionStore lockStorage,
      ConnectionFactory connectionFactory, LicenseMessages licenseMessages, boolean enabled) {
    LicenseClient client = null;
    // With NO_SERVER nothing is built and null is returned, so callers must handle a null client.
    if (cfg.getType() != LicenseServerConfig.ServerType.NO_SERVER) {
      // Missing collaborators are replaced by defaults and logged as errors, so null arguments
      // never stop construction. The same instances are then shared by the primary and backup
      // clients.
      if (lockStorage == null) {
        logger.error("The license lock storage was not properly initialized."
            + " The current implementation is void.");
        lockStorage = new NoOpLockStorage();
      }
      if (connectionFactory == null) {
        logger.error(
            "The i18n license connection factory was not properly initialized."
                + " Using a default jre implementation."
        );
        connectionFactory = new DefaultConnectionFactory();
      }
      if (licenseMessages == null) {
        logger.error("The i18n license messages provider was not properly initialized."
            + " Using hardcoded strings.");
        licenseMessages = new DefaultLicenseMessages();
      }
      client = new PrimaryLicenseClient(cfg.getUrl(), cfg.getUser(), cfg.getKey(),
          lockStorage, connectionFactory, licenseMessages, enabled);
      String backupUrl = cfg.getBackupUrl();
      // Failover is enabled by any non-null backup URL, an empty string included.
      if (backupUrl != null) {
        // The backup is a plain ServerLicenseClient, so the redundancy check in
        // PrimaryLicenseClient.requestLicense does not apply to it.
        client = new FailoverLicenseClient(
            (PrimaryLicenseClient) client,
            new ServerLicenseClient(backupUrl, cfg.getBackupUser(), cfg.getBackupKey(),
                lockStorage, connectionFactory, licenseMessages, enabled)
        );
      }
    }
    return client;
  }

  /**
   * No OP store for locked connections
   */
  private static final class NoOpLockStorage implements SessionStore {
    @Override
    public void store(String license, String server) {
      // Nothing
    }

    @Override
    public void setLocked(boolean locked) {
      // Nothing
    }

    @Override
    public String getLockedLicense() {
      return null;
    }

    @Override
    public String getLockOwner() {
      return null;
    }
  }

  /**
   * Default jre connection factory.
   */
  static final class DefaultConnectionFactory implements ConnectionFactory {
    @Override
    public URLConnection openConnection(URL url) throws IOException {
      // User info becomes a Basic Authorization header, and a URL without user info sends none. If
      // URLUtil.uncorrect yields "user:pw", the header is "Basic dXNlcjpwdw==".
      String authentication = URLUtil.uncorrect(url.getUserInfo());
      String auth64 = authentication == null ? null : "Basic " + Base64.getEncoder().encodeToString(authentication.getBytes(StandardCharsets.UTF_8));
      // The cast requires an http or https URL; any other scheme throws ClassCastException.
      HttpURLConnection ret = (HttpURLConnection) url.openConnection();
      // Caches are turned off so every request reaches the server.
      ret.setUseCaches(false);
      if (auth64 != null) {
        ret.setRequestProperty("Authorization", auth64);
      }
      return ret;
    }
  }

  /**
   * Default jre implementation of i18n License Messages.
   */
  static final class DefaultLicenseMessages implements LicenseMessages {
    @Override
    public Object deactivatedMessage() {
      return "Your license was deactivated";
    }
    @Override
    public Object unknownResponseMessage() {
      return "Unknown server response";
    }
    @Override
    public Object noLicenseConfiguredMessage() {
      return "The server has no configured license";
    }
    @Override
    public String maxLicensesMessage() {
      return "The maximum number of licenses has been reached";
    }
    @Override
    public Object noResponseMessage() {
      return "No response from server";
    }
    @Override
    public String serverRejectedMessage() {
      return "Server rejected";
    }
    @Override
    public String cannotObtainLicenseMessage() {
      return "Cannot obtain license.";
    }
    @Override
    public Object rejectedMessage() {
      return "Server rejected: {0}";
    }
    @Override
    public Object urlMismatchMessage() {
      return "The configured License Server URL does not match the server URL the license key "
          + "was activated for.";
    }
  }

  /**
   * Throwing here makes even reflective instantiation fail.
   */
  private LicenseClientFactory() {
    // No code
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
