package ro.dalvetec.basic.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ro.dalvetec.annotations.api.API;
import ro.dalvetec.annotations.api.APIType;
import ro.dalvetec.annotations.api.SourceType;
import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;

/**
 * Platform detector, static class that detects the current platform 
 * to be:
 * 
 *    - Windows (Win32)
 *    - Mac OS 
 *    - Linux 
 * <p>
 * 
 * To use this class just make a call to one of the isWin32(), isMacOS(), 
 * isLinux static methods. These methods are thread safe and ensures the
 * detection (by asking the OS) will happen only once.
 * <p>
 * 
 * <p>
 * The normal use case for this detector is to measure the global platform type
 * when the application boot happens. Dynamic OS platform changes handling is 
 * not implemented (if some application need it, it's up to the integrator to
 * provide it).
 */
@API(type = APIType.INTERNAL, src = SourceType.PRIVATE)
@SkipObfuscate(classes = SkipLevel.NOT_SPECIFIED, fields = SkipLevel.NOT_SPECIFIED, methods = SkipLevel.PUBLIC)
public class PlatformDetector {

  /**
   * System property telling that the application runs as an Eclipse plugin.
   */
  public static final String COM_VALTEVIK_IS_ECLIPSE_PLUGIN = "com.valtevik.is.eclipse.plugin";
  
  /**
   * The unknown version(when the system is not able to retrieve the getVersion method result) 
   */
  private static final String UNKNOWN_VERSION = "Unknown";
  
  /**
   * Undetected operating system.
   */
  public static final int DETECT = -1;
  /**
   * Win32 type constant.
   */
  public static final int WIN = 0;
  /**
   * Mac type constant.
   */
  public static final int MACOS = 1;
  /**
   * Linux type constant.
   */
  public static final int LINUX = 2;
  
  /**
   * All known MS Windows versions as enumeration.
   */
  private enum WindowsVersion {
    /**
     * The order of the constants is used through compareTo in the OrLater checks, so new versions
     * must be added after WINDOWS_10 in release order.
     */
    UNKNOWN, /* The unknown MS Windows version enumeration. */ 
    WINDOWS_XP,
    WINDOWS_VISTA,
    WINDOWS_7,
    WINDOWS_8,
    WINDOWS_10
  }
  
  /**
   * Current operating system type.
   */
  private static int type = DETECT;
  /**
   * The OS version.
   */
  private static String version = UNKNOWN_VERSION;
  
  /**
   * The MS windows version.
   */
  private static WindowsVersion windowsVersion = null;
  
  /**
   * Protected constructor, not to instantiate this class.
   */
  protected PlatformDetector() {
  }
  
  /**
   * Determine if the app is running on a Win32 platform.
   * 
   * @return true if the current platform is win32, 
   *         false if the current platform is another one.
   */
  @Deprecated
  public synchronized static boolean isWin32() {
    return isWin();
  }
  
  /**
   * Determine if the app is running on a Win32 platform,
   * you may call this method even if you are running on a 64-bit
   * JVM.
   * 
   * @return true if the current platform is win, 
   *         false if the current platform is another one.
   */
  public synchronized static boolean isWin() {
    // Detection happens once and is cached. The methods are synchronized, so concurrent first
    // calls cannot see a half-set value.
    if (type == DETECT) {
      type = detect();
    }
    
    return type == WIN;
  }
  
  /**
   * Determine if the app is running on a Mac OS platform.
   * 
   * @return true if the current platform is Mac OS, 
   *         false if the current platform is another one.
   */
  public synchronized static boolean isMacOS() {
    if (type == DETECT) {
      type = detect();
    }
    
    return type == MACOS;
  }
  
  /**
   * Determine if the app is running on a Linux platform.
   * 
   * @return true if the current platform is Linux, 
   *         false if the current platform is another one.
   */
  public synchronized static boolean isLinux() {
    if (type == DETECT) {
      type = detect();
    }
    
    return type == LINUX;
  }
  
  /**
   * Returns the OS version.
   * 
   * @return The OS version.
   */
  public synchronized static String getVersion() {
    // The reference comparison works because version starts as this exact constant. If the
    // os.version property is null, the value stays null and the property is read again on each
    // call.
    if (version == UNKNOWN_VERSION) {
      version = System.getProperty("os.version");
    }
    
    return version;
  }
  
  /**
   * Detects the type of the operating system that the application is running on.
   * 
   * @return The accurate type (WIN, MACOS, LINUX) of the operating system that the application is running on.
   */
  private synchronized static int detect() {
    return detect(System.getProperty("os.name"));
  }
  
  /**
   * Detect the given OS type.
   * 
   * @param osName The name of the operating system.
   * 
   * @return The type of the OS
   */
  public synchronized static int detect(String osName) {
    // A null osName throws NullPointerException. Any name that is neither Windows nor Mac, Solaris
    // for example, is reported as LINUX.
    osName = osName.toUpperCase();
    
    if (osName.startsWith("WIN")) {
    	return WIN;
    } else if (osName.startsWith("MAC OS") || osName.equals("MAC")) {
      return MACOS;
    }
    
    return LINUX;
  }
  
  /**
   * Detect the MS Windows version.
   */
  private synchronized static void detectWindowsVersion() {
    if (isWin()) {
      windowsVersion = WindowsVersion.UNKNOWN;
      final HashMap<WindowsVersion, List<Float>> WINDOWS_VERSIONS_MAP = new HashMap<WindowsVersion, List<Float>>(); 
      WINDOWS_VERSIONS_MAP.put(WindowsVersion.WINDOWS_XP, Arrays.asList(new Float[]{5.1f, 5.2f}));
      WINDOWS_VERSIONS_MAP.put(WindowsVersion.WINDOWS_VISTA, Arrays.asList(new Float[]{6.0f}));
      WINDOWS_VERSIONS_MAP.put(WindowsVersion.WINDOWS_7, Arrays.asList(new Float[]{6.1f}));
      WINDOWS_VERSIONS_MAP.put(WindowsVersion.WINDOWS_8, Arrays.asList(new Float[]{6.2f, 6.3f}));
      WINDOWS_VERSIONS_MAP.put(WindowsVersion.WINDOWS_10, Arrays.asList(new Float[]{10.0f}));
      final HashMap<WindowsVersion, List<String>> WINDOWS_NAMES_MAP = new HashMap<WindowsVersion, List<String>>();
      WINDOWS_NAMES_MAP.put(WindowsVersion.WINDOWS_XP, 
          Arrays.asList(new String[]{ " XP", " XP PROFESSIONAL X64", " 2003", " 2003 R2"}));
      WINDOWS_NAMES_MAP.put(WindowsVersion.WINDOWS_VISTA, Arrays.asList(new String[]{ " VISTA", " 2008"}));
      WINDOWS_NAMES_MAP.put(WindowsVersion.WINDOWS_7, Arrays.asList(new String[]{ " 7", " 2008 R2"}));
      WINDOWS_NAMES_MAP.put(WindowsVersion.WINDOWS_8, 
          Arrays.asList(new String[]{ " 8", " 2012", " 8.1", " 2012 R2"}));
      WINDOWS_NAMES_MAP.put(WindowsVersion.WINDOWS_10, Arrays.asList(new String[]{" 10", " 2016"}));
      
      // Try to detect the version by parsing getVersion() as a float; if that fails,
      // fall back to matching the end of the upper-cased "os.name".
      
      float detectedVersion = -1.0f;
      String detectedName = null;
      
      try {        
        // On Windows, os.version is normally numeric, such as "6.1". The name is only looked at
        // when parsing fails, because detectedName is set only in the catch.
        detectedVersion = NumberParserUtil.parseFloat(getVersion());
      } catch (Exception e) {
        detectedName = System.getProperty("os.name").trim().toUpperCase();
      }
      
      if (detectedVersion > 0) {
        // Check the detected version from OS
        versionsLoop:
        for (final WindowsVersion winVersion : WINDOWS_VERSIONS_MAP.keySet()) {
          for (final Float version : WINDOWS_VERSIONS_MAP.get(winVersion)) {
            // Exact float equality works because the map values and the parsed string are the same
            // literals. "6.10" parses to 6.1f and matches Windows 7, while "6.4" matches nothing
            // and leaves UNKNOWN.
            if (detectedVersion == version) {
              windowsVersion = winVersion;
              break versionsLoop;
            }
          }
        }
      }
      
      if (windowsVersion == WindowsVersion.UNKNOWN) {
        // Check the detected name from OS
        if (detectedName != null && detectedName.length() > 0) {
          namesLoop:
          for (final WindowsVersion winVersion : WINDOWS_NAMES_MAP.keySet()) {
            for (final String name : WINDOWS_NAMES_MAP.get(winVersion)) {
              // The leading space in each suffix keeps " 10" from matching a name ending in
              // "2010". HashMap iteration order decides between overlapping suffixes such as "
              // 2008" and " 2008 R2", though the R2 names only end in " R2".
              if (detectedName.endsWith(name)) {
                windowsVersion = winVersion;
                break namesLoop;
              }
            }
          }
        }
      }
      
      if (windowsVersion == WindowsVersion.UNKNOWN) {
        System.out.println("Unknown Windows version: " + detectedVersion + " / " + detectedName);
      }
    }
  }
  
  /**
   * Determine if the app is running on a Win XP.
   * 
   * @return True if the current platform is Win XP, false otherwise.
   */
  public synchronized static boolean isWinXP() {
    // On a system that is not Windows, detectWindowsVersion leaves windowsVersion null, so
    // detection runs again on every call and the result stays false.
    if (windowsVersion == null) {
      detectWindowsVersion();
    }
    
    return windowsVersion == WindowsVersion.WINDOWS_XP;
  }
  
  /**
   * Determine if the app is running on a Win XP, or a newer version
   * of Windows (Vista, 7, etc.). The values of
   * the java property "os.version" for the major versions of Windows
   * are as follows:
   * <p>
   * XP    5.1
   * Vista 6.0
   * 7     6.1
   * 8     6.2
   * 8.1   6.3
   * 10    10 
   * <p>
   * Hopefully, the "os.version" will continue to increase
   * with later releases.
   * 
   * @return True if the current platform is Win XP or later, false otherwise.
   */
  public synchronized static boolean isWinXPOrLater() {
    boolean is = false;
    
    if (windowsVersion == null) {
      detectWindowsVersion();
    }
    
    // The type field is read directly here. It was already set because detectWindowsVersion called
    // isWin, unless windowsVersion had been cached earlier.
    if (type == WIN) {
      if (windowsVersion != WindowsVersion.UNKNOWN) {
        is = (WindowsVersion.WINDOWS_XP.compareTo(windowsVersion) <= 0);
      } else {
        // For an unknown Windows version, the numeric os.version is compared instead, so "11.0"
        // counts as XP or later; a version that is not numeric gives false.
        try {
          is = (NumberParserUtil.parseFloat(getVersion()) >= 5.1f);
        } catch (Exception e) {
          // Do nothing
        }
      }
    }
    
    return is;
  }
  
  /**
   * Determine if the app is running on a Windows Vista.
   * 
   * @return True if the current platform is Windows Vista, false otherwise.
   */
  public synchronized static boolean isWinVista() {
    if (windowsVersion == null) {
      detectWindowsVersion();
    }
    
    return windowsVersion == WindowsVersion.WINDOWS_VISTA;
  }

  /**
   * Determine if the app is running on Windows Vista, or a newer version
   * of Windows (Vista, 7, etc.). FYI
   * <p>
   * The values of the java property "os.version" for the major versions 
   * of Windows are as follows:
   * <p>
   * XP    5.1
   * Vista 6.0
   * 7     6.1
   * 8     6.2
   * 8.1   6.3
   * 10    10 
   * <p>
   * Hopefully, the "os.version" will continue to increase
   * with later releases.
   * 
   * @return True if the current platform is Vista or later, false otherwise.
   */
  public synchronized static boolean isWinVistaOrLater() {
    boolean is = false;
    
    if (windowsVersion == null) {
      detectWindowsVersion();
    }
    
    if (type == WIN) {
      if (windowsVersion != WindowsVersion.UNKNOWN) {
        is = (WindowsVersion.WINDOWS_VISTA.compareTo(windowsVersion) <= 0);
      } else {
        // With an unrecognised version, "6.0" and above count as Vista or later, so a future
        // "11.0" gives true.
        try {
          is = (NumberParserUtil.parseFloat(getVersion()) >= 6.0f);
        } catch (Exception e) {
          // Do nothing
        }
      }
    }
    return is;
  }

  /**
   * Determine if the app is running on a Win 7.
   * 
   * @return True if the current platform is Win 7, false otherwise.
   */
  public synchronized static boolean isWin7() {
    if (windowsVersion == null) {
      detectWindowsVersion();
    }
    
    return windowsVersion == WindowsVersion.WINDOWS_7;
  }
  
  /**
   * Determine if the app is running on a Win 8.
   * 
   * @return True if the current platform is Win 8, false otherwise.
   */
  public synchronized static boolean isWin8() {
    if (windowsVersion == null) {
      detectWindowsVersion();
    }
    
    return windowsVersion == WindowsVersion.WINDOWS_8;
  }

  /**
   * Determine if the app is running on Windows 8, or a newer version of Windows.
   * FYI: The values of the java property "os.version" for the major versions of Windows are as follows:
   * <p> XP    5.1 </p>
   * <p> Vista 6.0 </p>
   * <p> 7     6.1 </p>
   * <p> 8     6.2 </p>
   * <p> 8.1   6.3 </p>
   * <p> 10    10  </p>
   * Hopefully, the "os.version" will continue to increase with later releases.
   * 
   * @return True if the current platform Windows 8 or later, false otherwise.
   */
  public synchronized static boolean isWin8OrLater() {
    boolean is = false;
    
    if (windowsVersion == null) {
      detectWindowsVersion();
    }
    
    if (type == WIN) {
      if (windowsVersion != WindowsVersion.UNKNOWN) {
        is = (WindowsVersion.WINDOWS_8.compareTo(windowsVersion) <= 0);
      } else {
        // With an unrecognised version, "6.2" and above count as 8 or later.
        try {
          is = (NumberParserUtil.parseFloat(getVersion()) >= 6.2f);
        } catch (Exception e) {
          // Do nothing
        }
      }
    }
    
    return is;
  }
  
  /**
   * Determine if the app is running on a Win 10.
   * 
   * @return True if the current platform is Win 10, false otherwise.
   */
  public synchronized static boolean isWin10() {
    if (windowsVersion == null) {
      detectWindowsVersion();
    }
    
    return windowsVersion == WindowsVersion.WINDOWS_10;
  }
  
  /**
   * Determine if the app is running on Mac OS X 10.5
   * or greater.
   * 
   * @return True if the current platform is Mac OS X 10.5 or greater, false otherwise.
   */
  public synchronized static boolean isMacOS_10_5_orGreater() {
    boolean toReturn = isMacOS();
    if (toReturn) {
      String version = System.getProperty("os.version");
      if (version != null) {
        // Splits into at most 3 parts: "10.15.7" gives major 10 and minor 15, and "11" alone gives
        // minor 0. Any major version above 10 passes whatever the minor version is.
        String[] versionTokens = version.split("\\.", 3);
        try {
          // When parsing fails, as with "10.x", the stack trace is printed and the value stays
          // true from isMacOS, so an unparseable version counts as new enough.
          int major = NumberParserUtil.parseInt(versionTokens[0]);
          int minor = versionTokens.length > 1 ? NumberParserUtil.parseInt(versionTokens[1]) : 0;
          // 10.5.x
          toReturn = major > 10 || (major == 10 && minor >= 5);        
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return toReturn;
  }
  
  /**
   * Determine if the app is running on Mac OS X 10.7 or greater.
   * 
   * @return True if the current platform is Mac OS X 10.7 or greater, false otherwise.
   */
  public synchronized static boolean isMacOS_10_7_orGreater() {
    boolean toReturn = isMacOS();
    if (toReturn) {
      String version = System.getProperty("os.version");
      if (version != null) {
        String[] versionTokens = version.split("\\.", 3);
        try {
          // Same parsing as the 10.5 check. "10.6.8" gives false and "12.1" gives true.
          int major = NumberParserUtil.parseInt(versionTokens[0]);
          int minor = versionTokens.length > 1 ? NumberParserUtil.parseInt(versionTokens[1]) : 0;
          // 10.7.x
          toReturn = major > 10 || (major == 10 && minor >= 7);        
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return toReturn;
  }
  
  /**
   * Use this method only from tests to reset the OS type.
   * 
   * @param newType The new type.
   */
  public synchronized static void setTypeFromTests(int newType) {
    // Any unknown value falls back to DETECT, so the next query detects the real OS again. The
    // version and Windows caches are cleared so that they get recomputed for the new type.
    if (newType != DETECT && newType != WIN && newType != MACOS && newType != LINUX) {
      System.out.println("Invalid OS type, switched to AUTO-DETECT mode!");
      
      newType = DETECT;
    }
    
    // Switch the OS type.
    type = newType;
    version = UNKNOWN_VERSION;
    windowsVersion = null;
  }
  
  /**
   * Obtain the numerical type for the operating system that we are 
   * running on. If not already detected, the method will detect
   * the operating system type.
   * 
   * @return The numerical type that this detector found running on
   * the executing platform. 
   */
  public synchronized static int getType() {
    if (type == DETECT) {
      type = detect();
    }
    
    return type;
  }
  
  /**
   * Tells if the application is running in Eclipse.
   */
  private static Boolean isEclipse = null;
  
  /**
   * Checks the Eclipse plugin system property, telling if the application is running as a plugin.
   * 
   * @return <code>true</code> if the application is being run in Eclipse.
   */
  public synchronized static boolean isEclipse() {
    if (isEclipse == null) {
      // Cached after the first read. Only a value of "true" in any letter case enables it; a
      // missing property gives false.
      isEclipse = "true".equalsIgnoreCase(System.getProperty(COM_VALTEVIK_IS_ECLIPSE_PLUGIN));
    }
    return isEclipse;
  }
  
  /**
   * Force the detector to update the Eclipse plugin value. 
   * <strong>Do not call this in release code, it will probably break something.</strong>
   */
  public synchronized static void resetIsEclipseFromTC() {
    isEclipse = null;
  }
  
  /**
   * Determine if the app is running on Mac OS X 10.10 or later.
   * 
   * @return True if the current platform is Mac OS 10.10 or a newer version of Mac.
   */
  public synchronized static boolean isMacOS_10_10_orGreater() {
    boolean toReturn = isMacOS();
    if (toReturn) {
      String version = System.getProperty("os.version");
      if (version != null) {
        String[] versionTokens = version.split("\\.", 3);
        try {
          // Minor 10 must be compared as an integer. Compared as strings, "10.9" would sort after
          // "10.10".
          int major = NumberParserUtil.parseInt(versionTokens[0]);
          int minor = versionTokens.length > 1 ? NumberParserUtil.parseInt(versionTokens[1]) : 0;
          // 10.10.x
          toReturn = major > 10 || (major == 10 && minor >= 10);        
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return toReturn;
  }
  
  /**
   * Determine if the app is running on Mac OS X El Capitan version 10.11 or later.
   * 
   * @return True if the current platform is Mac OS version El Capitan (10.11) or later.
   */
  public synchronized static boolean isMacOS_10_11_orGreater() {
    boolean toReturn = isMacOS();
    if (toReturn) {
      String version = System.getProperty("os.version");
      if (version != null) {
        String[] versionTokens = version.split("\\.", 3);
        try {
          int major = NumberParserUtil.parseInt(versionTokens[0]);
          int minor = versionTokens.length > 1 ? NumberParserUtil.parseInt(versionTokens[1]) : 0;
          // 10.11.x
          toReturn = major > 10 || (major == 10 && minor >= 11);        
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return toReturn;
  }
}
