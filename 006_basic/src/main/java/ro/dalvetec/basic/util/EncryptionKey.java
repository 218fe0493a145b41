package ro.dalvetec.basic.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.annotations.ModifiedFromTests;
import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.basic.util.concurrent.LazyImmutable;

/**
 * The encryption key used for password encryption.
 * <p>
 * The key is loaded from a key service URL, if one is given, or from the user's machine.
 * </p>
 * <p>
 * The key is built this way:
 * </p>
 * <ol>
 * <li>Generate token.</li>
 * <li>
 * If is Windows the key is then saved into the registry in key: 
 * /com/valtevik &amp; value: rk. If there is no key founded then a key is generated and saved
 * in the private registry;
 * </li>
 * <li>
 * If Unix or Mac the encryption key is stored in a file in the user home directory.
 * </li>
 * </ol>
 */
public class EncryptionKey {
  
  /**
   * The registry id storing the encryption key.
   */
  private static final String KEY = "rk";

  /**
   * Relative path value to be saved into the registry that points to Oxygen XML.
   */
  private static final String REG_KEY = "/com/valtevik";
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(EncryptionKey.class);
  
  /**
   * Fallback key.
   */
  private static final String FALLBACK_KEY = "00000000-0000-0000-0000-000000000000"; 
  
  /**
   * The singleton instance(main instance).
   * Every user have to have a unique instance in order to deal with 
   * multiple encrypted passwords.
   */
  @ModifiedFromTests
  private static final LazyImmutable<EncryptionKey> instance = new LazyImmutable<EncryptionKey>() {
    @Override
    protected EncryptionKey init() {
      return new EncryptionKey();
    }
  };
  
  /**
   * <code>true</code> for tests.
   */
  @ModifiedFromTests
  public static final Boolean TEST_MODE = Boolean.FALSE;
  
  /**
   * The encryption key value.
   */
  private final String key;

    /**
     * URL to the server used to load the encryption key.
     */
    private final LazyImmutable<String> keyService = new LazyImmutable<String>() {
        @Override
        protected String init() {
            final String keyServicePropName = "com.valtevik.key.service.url";
            final String serviceUrl = System.getProperty(keyServicePropName);
            // The property is cleared once read, so System.getProperty no longer returns it.
            System.clearProperty(keyServicePropName);
            return serviceUrl;
        }
    };

  /**
   * @return The single and only one instance.
   */
  public static EncryptionKey getInstance() {
    return instance.get();
  }
  
  /**
   * Constructor.
   */
  EncryptionKey() {
    String key = null;
    // In test mode nothing is loaded, so a fresh key is made every time.
    if (!TEST_MODE) {
      key = loadKey();
    }
    if (key == null) {
      boolean saved = false;
      // A key is generated only without a key service. If the service is set but unreadable, the
      // key stays null.
      if (getServiceUrl() == null) {
        key = UUID.randomUUID().toString();
        
        // If loading failed because the file could not be read, this new key replaces the stored
        // one, and passwords encrypted earlier no longer decrypt.
        saved = saveKey(key);
      }
      
      if (!saved && getServiceUrl() == null) {
        // Fallback key in case we were not able to save it. With a key service that could not be
        // read there is no key, and getKey() fails.
        
        key = FALLBACK_KEY;
      }
    }
    this.key = key;
  }
  
  /**
   * Load the encryption key.
   * 
   * @return The encryption key.
   */
  private String loadKey() {
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      /**
       * @see java.security.PrivilegedAction#run()
       */
      @Override
      public String run() {
        // A key from the service always wins over one stored on this machine.
        String key = loadKeyFromService();
        if (key != null) {
          
          return key;
        }
        if (PlatformDetector.isWin()) {
          Preferences preferences = null;
          try {
            preferences = Preferences.userRoot().node(REG_KEY);
            key = preferences.get(KEY, null);
          } catch (AccessControlException ex) {
            // In a sandbox the registry read fails, key stays null and the constructor makes a new
            // key.
            logger.debug("Cannot access registry (code is sandboxed). Fallback to local file system. "+ex.getMessage());
          }
        } else {
          File keyFile = getKeyFile();
          if (keyFile.exists()) {
            try {
              // A read failure is logged and treated as no stored key.
              key = IOUtil.readFile(keyFile, null, true, false);
            } catch (IOException e) {
              logger.error(e, e);
            }
          }
        }
        return key;
      }
    });
  }

    /**
     * Loads the encryption key from a service URL.
     * 
     * @return The key, or <code>null</code> if there is no service URL or it cannot be read.
     */
    private String loadKeyFromService() {
        String key = null;
        final String keyService = getServiceUrl();
        if (keyService != null) {
            try {
                final URL keyServiceUrl = URLUtil.convertToURL(keyService);
                File file = URLUtil.getAbsoluteFileFromFileUrl(keyServiceUrl);
                if (file != null) {
                    key = IOUtil.readFile(file, "UTF-8");
                } else {
                    key = IOUtil.readURL(keyServiceUrl, "UTF-8");
                }
                // Trimming drops a trailing newline from the file or response.
                key = key.trim();
            } catch (IOException e) {
                // An unreadable service gives null; other exceptions are not caught here.
                logger.debug("Cannot access the key service URL. " + e.getMessage());
            }
        }
        return key;
    }

    private String getServiceUrl() {
        return keyService.get();
    }

  /**
   * Store the new key in user's machine.
   * 
   * @param key Value Windows registry.
   * @return <code>true</code> if the key could be saved, <code>false</code> otherwise.
   * */
  protected boolean saveKey(final String key) {
    return saveKeyStatic(key);
  }
  
  /**
   * Store the new key in user's machine.
   * 
   * @param key Value Windows registry.
   * @return <code>true</code> if the key could be saved, <code>false</code> otherwise.
   * */
  static boolean saveKeyStatic(final String key) {
    return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
      /**
       * @see java.security.PrivilegedAction#run()
       */
      @Override
      public Boolean run() {
        boolean success = false;
        if (PlatformDetector.isWin()) {
          //Store the value in the windows registry
          Preferences preferences = Preferences.userRoot().node(REG_KEY);
          preferences.put(KEY, key);
          try {
            // Success is reported only after flush, once the value is written to the backing
            // store.
            preferences.flush();
            success = true;
          } catch(BackingStoreException e) {
            logger.error(e, e);
          }
        } else {
          File keyFile = getKeyFile();
          File parent = keyFile.getParentFile();
          boolean parentExists = true;
          if(!parent.exists()) {
            // mkdir creates only the last folder, so the user home must already exist.
            parentExists = keyFile.getParentFile().mkdir();
          }
          if (parentExists) {
            // No charset is given, so the platform default encoding is used.
            try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(keyFile)))) {
              out.write(key);
              out.close();
              success = true;
            } catch (Exception e) {
              logger.error("Could not write file: " + keyFile.toString());
            }
          } else {
            logger.error("Could not create directory '.java' in user home.");
          }
        }
        return success;
      }
    });
  }

  /**
   * @return The file that stores the encryption key.
   */
  static File getKeyFile() {
    String userHome = System.getProperty("user.home");
    // The key file is a hidden file named after KEY inside a ".java" folder in the user home.
    return new File(userHome + "/.java", ".com.valtevik." + KEY);
  }
  
  /**
   * @return The encryption key.
   * @throws IllegalStateException if the key service is set but its key could not be read.
   */
  String getKey(){
    if (key == null) {
      // The key is null only when a key service is set and could not be read.
      throw new IllegalStateException("Cannot load the encryption key from the key service.");
    }
    return key;
  }
}
