package ro.dalvetec.basic;

import java.io.File;

import ro.dalvetec.basic.io.zip.ZipUtil;
import ro.dalvetec.basic.log4j.appenders.LogPasswordFilterUtil;
import ro.dalvetec.basic.util.Crypto;

/**
 * Example of the basic utilities, one command per run:
 * <ul>
 * <li><code>zip &lt;folder&gt; &lt;zip file&gt;</code></li>
 * <li><code>unzip &lt;zip file&gt; &lt;folder&gt;</code>, refusing entries that leave the folder</li>
 * <li><code>mask &lt;text&gt;</code>, the text with the credentials of its URLs masked</li>
 * <li><code>crypt &lt;key&gt; &lt;password&gt;</code>, the password crypted and decrypted again</li>
 * </ul>
 */
public class BasicExample {

  /**
   * @param args The command and its arguments.
   * @throws Exception If the command fails.
   */
  public static void main(String[] args) throws Exception {
    // An unknown command only prints a message; the exit status stays 0.
    switch (args[0]) {
      case "zip":
        // zip takes the zip file first and the folder second, the reverse of the command-line
        // order.
        ZipUtil.zip(new File(args[2]), new File(args[1]), null, true, true);
        System.out.println("Zipped " + args[1] + " into " + args[2]);
        break;
      case "unzip":
        System.out.println("Unzipped " + ZipUtil.unzip(new File(args[1]), new File(args[2]), null));
        break;
      case "mask":
        System.out.println(LogPasswordFilterUtil.maskCredentialsFromURIs(args[1]));
        break;
      case "crypt":
        String crypted = Crypto.crypt(args[1], args[2]);
        // Decrypting with the same key shows the round trip.
        System.out.println(crypted + " -> " + Crypto.decrypt(args[1], crypted, true));
        break;
      default:
        System.err.println("Unknown command: " + args[0]);
    }
  }
}
