package ro.dalvetec.license;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeMap;

import ro.dalvetec.license.client.LicenseClient;
import ro.dalvetec.license.client.LicenseClientFactory;
import ro.dalvetec.license.client.LicenseException;
import ro.dalvetec.license.client.LicenseServerConfig;
import ro.dalvetec.license.parse.LicenseParser;
import ro.dalvetec.license2.License;
import ro.dalvetec.license2.LicenseParseException;

/**
 * Example of the licence code: shows the OEM environment of the configuration folder, reads a
 * licence file and shows what the paste guard and the licence check say, then asks a licence
 * server for a floating licence and prints its answer.
 */
public class LicenseExample {

  /**
   * @param args The licence file and the licence server address.
   * @throws Exception If the file cannot be read or the server cannot be reached.
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Usage: LicenseExample <license-file> <license-server-url>");
      System.exit(2);
    }
    // ISO-8859-1 maps every byte to one char, so reading never fails on the file's bytes.
    String text = Files.readString(Path.of(args[0]), StandardCharsets.ISO_8859_1);
    System.out.println("OEM environment: " + EnvironmentManager.getInstance().getEnvironment());
    // The paste guard sees the raw text, before any parsing.
    System.out.println("Paste guard: " + (LicenseUtil.validateLicenseProperties(text) ? "accepted" : "refused"));
    Properties props = LicenseParser.parse(text);
    // A TreeMap sorts the properties by key, so the output order is stable.
    System.out.println("License properties: " + new TreeMap<>(props));
    try {
      // Building the License is the check: a refusal comes as LicenseParseException.
      System.out.println("License check: accepted\n" + new License(props));
    } catch (LicenseParseException e) {
      System.out.println("License check: refused (" + e.getMessage() + ")");
    }

    // The adjusted address is used both for the request and in the output, so the printed URL is
    // the one called.
    String url = LicenseUtil.adjustServletUrl(args[1]);
    LicenseClient client = LicenseClientFactory.createClient(
        new LicenseServerConfig(LicenseServerConfig.ServerType.HTTP_SERVER, url, null, null), null, null, null, false);
    try {
      // Only LicenseException is caught here; other failures end the program.
      System.out.println("License server " + url + " granted:\n" + client.requestLicense(null));
    } catch (LicenseException e) {
      System.out.println("License server " + url + " refused: " + e.getMessage());
    }
  }
}
