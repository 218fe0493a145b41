package ro.dalvetec.basic.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility used to determine details about the local host.
 * <p><strong>Note:</strong> On OS X the InetAddress lookup can block, so it is run with a timeout and 
 * native commands are used as an alternative when it does not finish in time.</p>
 */
public class LocalHostUtil {

  /**
   * Helper class used to validate an IP address 
   */
  static final class IPAddressValidator {
    private static final Pattern pattern = Pattern.compile(
        "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$"
        );
    
    /**
     * Check if the given string is a valid IP address.
     *  
     * @param ip Address to be verified if is valid.
     * 
     * @return <code>true</code> if the provided argument is a valid IP address.
     */
    public boolean validate(final String ip) {
      // A null ip makes Pattern.matcher throw NullPointerException, so callers must check for null
      // before calling.
      Matcher matcher = pattern.matcher(ip);
      return matcher.matches();
    }
  }
  
  /**
   * Validator for IP addresses.
   */
  private static final IPAddressValidator ipValidator = new IPAddressValidator();
  
  /**
   * Private constructor not to instantiate this class.
   */
  private LocalHostUtil() { }
  
  /**
   * Determine the host name of the local host. On OS X {@link InetAddress#getLocalHost()} is called
   * in a separate thread with a 200ms timeout; if it does not finish in time, the <tt>hostname</tt> 
   * command is executed with a 1000ms timeout. If no value was obtained this way, 
   * {@link InetAddress#getLocalHost()} is used as fallback.
   * 
   * @return Local host name.
   * 
   * @throws UnknownHostException if the host name could not be determined by the fallback.
   */
  public static String getLocalHostName() throws UnknownHostException {
    String name = getHostNameOrIp(true);
    if (logger.isDebugEnabled()) {
      logger.debug("The local host name is " + name);
    }
    return name;
  }
  
  /**
   * Determine the IP of the local host. On OS X {@link InetAddress#getLocalHost()} is called
   * in a separate thread with a 200ms timeout; if it does not finish in time, <tt>ifconfig</tt> 
   * is executed with a 1000ms timeout. If no valid value was obtained this way, 
   * {@link InetAddress#getLocalHost()} is used as fallback.
   * 
   * @return Local host address.
   * 
   * @throws UnknownHostException if the IP address could not be determined by the fallback.
   */
  public static String getLocalHostAddress() throws UnknownHostException  {
    String ip = getHostNameOrIp(false);
    if (logger.isDebugEnabled()) {
      logger.debug("The local host IP is " + ip);
    }
    return ip;
  }

  /**
   * Internal method that determines the host name or IP address. On OS X it uses 
   * {@link InetAddress#getLocalHost()} in a separate thread with a timeout and a system command 
   * if that times out. Otherwise, or if nothing was obtained, {@link InetAddress#getLocalHost()} is used.
   * 
   * @param hostName <code>true</code> if the caller needs the host name, <code>false</code> if the caller needs the IP address.
   * 
   * @return Host name or IP address.
   * 
   * @throws UnknownHostException if the host name or the IP could not be found using the fallback method. 
   */
  private static String getHostNameOrIp(final boolean hostName) throws UnknownHostException {
    /* 
     * A way to store the result collected by runnable. 
     */
    final String[] result = new String[1];
    // Everywhere except OS X, result[0] is still null at this point and the plain InetAddress
    // lookup further down is the only path taken.
    if (PlatformDetector.isMacOS()) {
      // The lookup runs on its own thread so this method can stop waiting for it after 200 ms. If
      // it finishes late, it can still write result[0] while the command thread or the fallback is
      // also setting it.
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            if (hostName) {
              result[0] = InetAddress.getLocalHost().getHostName();
            } else {
              result[0] = InetAddress.getLocalHost().getHostAddress();
            }
            // Debug that the thread finished but may be after the timeout.
            logger.debug("InetAddress.getLocalHost Thread finished. ");            
          } catch (UnknownHostException e) {
            // Ignored, the caller falls back to the Java implementation.
          }
        }
      });
      
      thread.start();
      
      try {
        // join with a timeout does not interrupt the thread. If the thread is still alive after
        // 200 ms, it keeps running in the background while the native command is tried.
        thread.join(200);
        if (thread.isAlive()) {
          if (logger.isDebugEnabled()) {
            logger.debug("The thread is alive after the timeout, using native process.");
          }
          Thread processThread = new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                // Script to execute based on the caller need.
                Process process;                
                if (hostName) {
                  process = Runtime.getRuntime().exec("hostname");
                } else {
                  // Keeps only dotted addresses taken from the "inet" or "inet addr:" entries and
                  // drops 127.0.0.1. Only the first remaining line is read, so on a host with
                  // several interfaces it reports whichever address ifconfig lists first.
                  final String script = "ifconfig | grep -Eo 'inet (addr:)?([0-9]*\\.){3}[0-9]*' "
                      + "| grep -Eo '([0-9]*\\.){3}[0-9]*' "
                      + "| grep -v '127.0.0.1'";

                  process = Runtime.getRuntime().exec(new String[]{
                    "/bin/sh",
                    "-c",
                    script
                  });
                }
                
                // The process is waited on before its output is read, as long as the caller's 1000 ms
                // join; a process still running then is destroyed, which also closes its streams.
                if (!process.waitFor(1000, TimeUnit.MILLISECONDS)) {
                  process.destroy();
                  return;
                }
                InputStream inputStream = process.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, System.getProperty("file.encoding", "UTF-8")));
                String line = null;
                try {
                  line = br.readLine();
                } finally {
                  try {
                    br.close();
                    process.getErrorStream().close();
                  } catch (IOException e) {}
                }
                if (logger.isDebugEnabled()) {
                  logger.debug("Process returned '" + line + "'");
                }

                // Only IP output is validated; a host name line is accepted as long as it is not
                // empty. A line rejected here leaves result[0] unset, so the InetAddress fallback
                // runs.
                if (line != null && !hostName) {
                  if (!ipValidator.validate(line)) {
                    // The string returned is not a valid IP, 
                    // so the caller will have to use Java implementation.
                    if (logger.isDebugEnabled()) {
                      logger.debug("Is not a valid ip. Fallback to the slow Java implementation.");
                    }
                    line = null;
                  }
                }
                // An empty first line is treated like no output, so result[0] stays null and the
                // fallback is used.
                if (line != null && line.length() > 0) {
                  result[0] = line;
                }
              } catch (Exception e1) {
                // Fallback to Java implementation.
                logger.warn("Cannot get the local host name: " + e1, e1);
              }
            }
          });
          
          processThread.start();
          // 1 second timeout.
          processThread.join(1000);
        }
      } catch (Exception e) {
        logger.warn("Cannot get the local host name: " + e, e);
      }
    }
    // This is reached on every platform whenever nothing was obtained. On OS X that means the
    // caller can wait 200 ms plus 1000 ms and then still block in the InetAddress call.
    if (result[0] == null) {
      // Fallback to the Java implementation.
      if (hostName) {
        result[0] = InetAddress.getLocalHost().getHostName();
      } else {
        result[0] = InetAddress.getLocalHost().getHostAddress();
      }
    }
    return result[0];
  }

  /**
   * Class logger.
   */
  private static final Logger logger = LogManager.getLogger(LocalHostUtil.class);

  /**
   * Returns the MAC address using java.net.NetworkInterface
   *
   * @return A mac address in the format <code>AA-BB-CC-DD-EE-FF</code> or <code>null</code>
   *         if it could not be calculated.
   */
  public static String getMacHardwareAddress() {
    String macAddress = null;
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Get the MAC address by iterating interfaces.");
      }
      
      Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
      List<InterfaceAndMac> macs = new ArrayList<>();
      
      while (networks.hasMoreElements()) {
        NetworkInterface network = networks.nextElement();
        
        // Loopback, virtual and point-to-point interfaces are skipped so the MAC comes from a
        // physical adapter.
        if (!network.isLoopback() && !network.isVirtual() && !network.isPointToPoint()) {
          String interfaceName = network.getDisplayName();
          
          if (logger.isDebugEnabled()) {
            logger.debug("Candidate interface " + interfaceName);
          }
          
          byte[] mac = network.getHardwareAddress();
          
          if (mac != null) {
            // macAddress holds the last candidate seen. It is replaced below by the first entry
            // after sorting, so the last candidate does not decide the result.
            macAddress = serializeMacAddress(mac);
            macs.add(new InterfaceAndMac(interfaceName, macAddress));
            
            if (logger.isDebugEnabled()) {
              logger.debug(interfaceName + " " + macAddress);
            }
          }
        }
      }
      
      if (macs.size() > 0) {
        // The sort is stable, so interfaces whose name starts with "en" move to the front and the
        // enumeration order is kept within each group. With "wlan0" then "en1" then "en0", the
        // result is the MAC of "en1".
        Collections.sort(macs);
        macAddress = macs.get(0).getMacAddress();
      }
      
    } catch (Throwable t) {
      if (logger.isDebugEnabled()) {
        logger.debug(t, t);
      }
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Mac Address: " + macAddress);
    }
    
    return macAddress;
  }
  
  /**
   * Mac address by interface.
   */
  static class InterfaceAndMac implements Comparable<InterfaceAndMac> {
    
    /**
     * Name constant for 'N/A' entries.
     */
    private static final String UNNAMED = "zz-unnamed";
    
    /**
     * Interface.
     */
    private String interfaceName;
    
    /**
     * Mac address.
     */
    private String macAddress;
    
    
    /**
     * Constructor.
     * 
     * @param interfaceName Interface name. If 'null' is assigned the value {@link #UNNAMED}.
     * @param macAddress Mac address. If 'null' is assigned the value {@link #UNNAMED}.
     */
    public InterfaceAndMac(String interfaceName, String macAddress) {
      this.interfaceName = interfaceName;
      if (this.interfaceName == null) {
        this.interfaceName = UNNAMED;
      }
      this.macAddress = macAddress;
      
      if (this.macAddress == null) {
        this.macAddress = UNNAMED;
      }
    }

    /**
     * Get Mac address.
     * 
     * @return The mac-address.
     */
    public String getMacAddress() {
      if (UNNAMED.equals(macAddress)) {
        return null;
      }
      return macAddress;
    }
    
    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(InterfaceAndMac o) {
      // Every other pair compares as 0, so the ordering decides only "en" versus not "en" and no
      // finer order.
      boolean thisEn = interfaceName.startsWith("en");
      boolean otherEn = o.interfaceName.startsWith("en");
      
      if (thisEn && !otherEn) {
        return -1;
      } else if (!thisEn && otherEn) {
        return 1;
      } else {
        return 0;
      }
    }
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      return interfaceName + " / " + macAddress;
    }
  }
  
  /**
   * Turns array of bytes into string representing each byte as unsigned hex number.
   *
   * @param mac Array of bytes to turn into string.
   *
   * @return Generated string.
   */
  private static String serializeMacAddress(byte[] mac) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < mac.length; i++) {
      // %02X prints a byte as two uppercase hex digits, taking a negative byte as unsigned: (byte)
      // -1 prints as FF. Bytes are joined with "-", giving for example 00-1A-2B-3C-4D-5E, and an
      // empty array gives "".
      sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
    }
    
    return sb.toString();
  }
}
