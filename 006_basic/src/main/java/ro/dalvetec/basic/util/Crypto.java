package ro.dalvetec.basic.util;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xerces.util.XMLChar;

import ro.dalvetec.basic.util.concurrent.ImmutableCharacterSet;

public class Crypto {
	/**
	 * Logger for logging.
	 */
	private static Logger logger = LogManager.getLogger(Crypto.class.getName());
  
  /**
   * The minimum length for the password accepted by this class. If less than this value,
   * the password is padded with some chars during encryption. The padding is done in order
   * for the malicious user to have no hint on the length of the initial String.
   */
  private static final int MINIMUM_PASSWORD_LENGTH = 20;
  
  /**
   * Separator between the password and the padding characters.
   */
  private static final char PADDING_SEPARATOR = '.';
  
  /**
   * Characters used for padding.
   */
  private static final ImmutableCharacterSet CRIPT_CHARS = new ImmutableCharacterSet(
      new char[]{
          'ö', '%', 'Ÿ', '¢', '¶', '&', 'ø', 'ñ', '#',
          '¾', '^', 'w', '£', '¤', 'È', 'æ', 'à', 'Þ', 'ß'
      });
      
  /**
   * Prefix added to encrypted passwords.
   */
  static final String ENCRYPTION_VERSION_PREFIX = "9.1.";

  /**
   * Builds the old key from the user and machine names.
   * 
   * @param user The user name.
   * @param machine The machine name.
   * @return The key
   */
  private static String getOldKey(String user, String machine) {
    // The old key depends only on the user and host names' hash codes. The same user on the same
    // host gets the same key again without storing it.
    int userHash = user.hashCode();
    int machineHash = machine.hashCode();
    return String.valueOf(
           ((userHash + machineHash + 0.0) / userHash)
           + ((userHash + machineHash + 0.1) / machineHash)
           + Math.abs(Math.sin(machineHash - userHash)));
  }
  
  static String getOldKey() {
    String address = AccessController.doPrivileged(new PrivilegedAction<String>() {
      @Override
      public String run() {
        String address = null;
        try {
          address = LocalHostUtil.getLocalHostName();
        } catch (Exception e) {
          if (logger.isDebugEnabled()) {
            logger.debug("Could not get local host address: " + e.getMessage(), e);
          }
          // If the host name cannot be read, a fixed address is used, so a key is still derived.
          address = "127.0.0.1";
        }
        return address;
      }
    });
    return getOldKey(System.getProperty("user.name"), address);
  }
  
  /**
   * 
   * @return The new key used for encryption/decryption.
   */
  public static String getKey() {
    return EncryptionKey.getInstance().getKey();
  }

  /**
   * @param key Key.
   * @param toCrypt String to encrypt.
   * @return Encrypted string into a set of integers so it can be UTF-8 compliant..
   */
  static String applyEncryptionAlg(String key, String toCrypt) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < toCrypt.length(); i++) {
      // Each output number is the char code plus the key char code plus 2. 'A' (65) with key char
      // '0' (48) gives "115;". The output holds only digits and ';'.
      result.append(((toCrypt.charAt(i) + key.charAt(i % key.length()) + 2)))
            // The separator is not a number so the values can be easily separated, 
            // Something like '-' is not good because it can be found in a password too.
            // By using tokenizer, we do not need to escape the characters. 
            .append(";");
    }
    return result.toString();
  }
  
  /**
   * Encrypt the string using the given key. The string is padded so that its length
   * is at least {@link #MINIMUM_PASSWORD_LENGTH}.
   * 
   * @param key Key.
   * @param toCrypt String to encrypt.
   * @return Encrypted string into a set of integers so it can be UTF-8 compliant..
   */
  public static String crypt(String key, String toCrypt) {
    // Add a special padding character the String is at least of the given length. We need to be sure
    // nobody can have a gues just by knowing the length of the password.
    toCrypt += PADDING_SEPARATOR;
    int i = 0;
    char[] criptChars = CRIPT_CHARS.toCharArray();
    // Padding stops at 20 chars. An empty input needs the separator plus 19 padding chars, so the
    // set must hold at least 19 non-separator chars or this index runs past the array. Inputs of
    // 19 chars or more get only the separator.
    while(toCrypt.length() < MINIMUM_PASSWORD_LENGTH){
      char paddingChar = criptChars[i];
      // No padding char may equal the separator, so the appended separator stays the last one,
      // where decrypt looks for it.
      if(paddingChar != PADDING_SEPARATOR){
        toCrypt += paddingChar;
      }
      i++;
    }
    return applyEncryptionAlg(key, toCrypt);
  }
  
  /**
   * Decrypt the string using the given key value.
   * 
   * @param key Crypt key.
   * @param toDecrypt String to decrypt.
   * @param checkPaddingSeparator <code>true</code> to require the padding separator and
   * valid padding characters after it.
   * @return decrypted string.
   */
  public static String decrypt(String key, String toDecrypt, boolean checkPaddingSeparator) {
    try {
      StringBuilder result = new StringBuilder();
      int i = 0;
      StringTokenizer tokenizer = new StringTokenizer(toDecrypt, ";");
      while(tokenizer.hasMoreTokens()){
        String element = tokenizer.nextToken();
        int value = NumberParserUtil.parseInt(element);
        // Reverses the sum done in applyEncryptionAlg; the key index has to advance exactly as it
        // did there.
        char ch = (char)(value - 2 - key.charAt(i % key.length()));
        result.append(ch);
        i++;
      }
      
      // The last separator is taken because the password itself may contain '.'.
      int index = result.lastIndexOf(String.valueOf(PADDING_SEPARATOR));
      if(index != -1) {
        if(checkPaddingSeparator) {
          // Check if any external element tried to add a padding character
          // If so the string has been corrupted and should be ignored
          for(int j = index + 1; j < result.length(); j++) {
            char ch = result.charAt(j);
            if (!CRIPT_CHARS.contains(ch)) {
              return null;
            }
          }
        }
        
        // If not get return the new decrypted String
        result.setLength(index);
        
      } else if(checkPaddingSeparator) {
        // If this is a new password then the PADDING_SEPARATOR should be present
        return null;
      }
      
      return result.toString();
    } catch (Exception e) {
      // Bad numbers, an empty key or any other failure give null, not an exception.
      return null;
    }
  }

  /**
   * Encrypt the password of the given URL and return a new URL object.
   * 
   * @param url The URL with the password in password in the URL user info.
   * @return The URL with the encrypted password in the user info.
   */
  public static URL crypt(URL url) {
    if(url == null) {
      throw new IllegalArgumentException("The URL to crypt can not be null.");
    }
    try {
      // Get the user info and scramble password
      String userInfo = url.getUserInfo();
      if (userInfo == null) {
        // A URL without user info is returned as it is.
        return url;
      }
      String user = URLUtil.extractUser(userInfo);
      String password = URLUtil.extractPassword(userInfo);
      
      // The prefix marks the new key, so decrypt(String) knows which key to use.
      String crypted = ENCRYPTION_VERSION_PREFIX + crypt(getKey(), password);
      return URLUtil.attachUserInfo(
          URLUtil.clearUserInfo(url),
          user,
          crypted.toCharArray(),
          false,
          false);
    } catch (Exception e) {
      // On failure the user info is dropped rather than left in the URL unencrypted.
      return URLUtil.clearUserInfo(url);
    }
  }
  
  /**
   * Scramble the password using the encryption key.
   * 
   * @param password The password to scramble.
   * @return The scrambled password.
   */
  public static String crypt(String password) {
    String toReturn = null;
    if (password != null) {
      toReturn = ENCRYPTION_VERSION_PREFIX + crypt(getKey(), password);
    }
    return toReturn;
  }

  /**
   * Decrypt the given password.
   * 
   * @param password Encoded password.
   * @return The decoded password.
   */
  public static String decrypt(String password) {
    String toReturn = null;
    if (password != null) {
      String key = null;
      // An empty password decrypts to an empty one, with no key needed.
      if(password.isEmpty()) {
        toReturn = "";
      } else if(password.startsWith(ENCRYPTION_VERSION_PREFIX)) {
        // Password encrypted with the new key
        key = getKey();
        password = password.substring(ENCRYPTION_VERSION_PREFIX.length());
        // Only the new format requires the separator and valid padding; without the prefix,
        // old-key text is accepted without these checks.
        toReturn = decrypt(key, password, true);
      } else {
        // Password encrypted with the old key
        key = getOldKey();
        toReturn = decrypt(key, password, false);
      }
      // Don't return a result containing invalid XML chars.
      if (toReturn != null) {
        for (int i = 0; i < toReturn.length(); i++) {
          if (XMLChar.isInvalid(toReturn.charAt(i))) {
            return null;
          }
        }
      }
    }
    return toReturn;
  }

  /**
   * Decrypt the password of the given URL and return a new URL object.
   * 
   * @param url The URL with the password in the URL user info.
   * @return The decrypted URL, the user info part being cleared from the decrypted URL.
   */
  public static URL decrypt(URL url) {
    if(url == null) {
      throw new IllegalArgumentException("The URL to decrypt can not be null.");
    }
    try {
      // Get the user info and unscramble password
      String userInfo = url.getUserInfo();
      if (userInfo == null) {
        return url;
      }
      String user = URLUtil.extractUser(userInfo);
      String password = URLUtil.extractPassword(userInfo);
      String decrypted = decrypt(password);
      //The user has no password if null or have a password size is at most 255 chars.
      if (decrypted != null && decrypted.length() > 255) {
        decrypted = null;
      }
      // The user is kept even when the password is dropped.
      return URLUtil.attachUserInfo(
          URLUtil.clearUserInfo(url),
          user, 
          decrypted == null ? null : decrypted.toCharArray(),
          false,
          false);
    } catch (Exception e) {
      logger.warn("Could not decript user info for " + url, e);
      // Any failure clears the user info, so a URL that cannot be decrypted carries no
      // credentials.
      return URLUtil.clearUserInfo(url);
    }
  }
}
