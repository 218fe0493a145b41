package ro.dalvetec.exml.options;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import ro.dalvetec.license.client.LicenseServerState;

/**
 * Stand-in for the desktop editor's options manager. No licence server is used, and the stored
 * licence is the text of the file named by the system property <code>dalvetec.license.file</code>,
 * or none.
 */
public class OptionsManager {

  /**
   * The single manager.
   */
  private static final OptionsManager INSTANCE = new OptionsManager();

  /**
   * @return The options manager.
   */
  public static OptionsManager getInstance() {
    return INSTANCE;
  }

  /**
   * @return The licence information.
   */
  public LicenseInfo getLicenseInfo() {
    return () -> LicenseServerState.Kind.NO_SERVER;
  }

  /**
   * @return The stored licence text, or <code>null</code>.
   */
  public String getLicenseContent() {
    String file = System.getProperty("dalvetec.license.file");
    try {
      return file == null ? null : Files.readString(Path.of(file), StandardCharsets.ISO_8859_1);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The licence information of the options.
   */
  public interface LicenseInfo {
    /**
     * @return Whether a licence server is used.
     */
    LicenseServerState.Kind getServerState();
  }
}
