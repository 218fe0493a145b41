package ro.dalvetec.exml;

/**
 * Stand-in for the desktop editor's help opener. Nothing is opened here: the address is written to
 * the standard error.
 */
public class HelpUtil {

  /**
   * Private constructor.
   */
  private HelpUtil() {
  }

  /**
   * Opens a help page.
   *
   * @param url The page address.
   * @param external <code>true</code> for the system browser.
   */
  public static void openUrl(String url, boolean external) {
    System.err.println("[help] " + url);
  }
}
