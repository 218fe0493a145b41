package ro.dalvetec.license.client;

import java.net.UnknownHostException;

import ro.dalvetec.basic.util.LocalHostUtil;

/**
 * The host name and MAC address of the local host.
 */
public class HostInfo {

  public static final String UNKNOWN_HOST = "unknown";

  private final String hostName;
  /**
   * Field initializers run before the constructor body, so the MAC address is read before the host
   * name.
   */
  private final String macAddress = LocalHostUtil.getMacHardwareAddress();

  public static HostInfo create() {
    return new HostInfo();
  }

  /**
   * Initialize the hostname and mac address.
   */
  public HostInfo() {
    // An unresolvable local host name is stored as UNKNOWN_HOST instead of failing construction.
    String host = null;
    try {
      host = LocalHostUtil.getLocalHostName();
    } catch (UnknownHostException ex) {
      host = UNKNOWN_HOST;
    }
    hostName = host;
  }

  public String getHostName() {
    return hostName;
  }

  public String getMacAddress() {
    return macAddress;
  }

}
