package ro.dalvetec.license.client;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the URLs used for access the REST API of the license server.
 */
class RequestUrlBuilder implements LicenseContext
{
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(RequestUrlBuilder.class);

  /**
   * Pattern for matching the path used by the license server.
   */
  private static final Pattern SERVLET_PATH_PATTERN = Pattern.compile("license-servlet/?$");
  
  /**
   * The server's URL.
   */
  private final String serverUrl;

  
  
  /**
   * Encode a string to be used in an URL.
   * 
   * @param  str  The string to encode.
   * @return the encoded string.
   */
  private static String encode(final String str)
  {
    try 
    {
      // UTF-8 is always supported, so the empty-string fallback is not expected to be reached.
      return URLEncoder.encode(str, StandardCharsets.UTF_8.name());
    } catch (final UnsupportedEncodingException ueex) 
    {
      // Should not happen.
      logger.error("Should not happen.", ueex);
      return "";
    }
  }

  /**
   * Convenience method for appending a URL parameter.
   * 
   * @param urlBuilder  URL builder to receive the parameter.
   * @param name        Name of the parameter.
   * @param value       Value of the parameter.
   * @param first       <code>true</code> if it is the first parameter.
   */
  private static void appendParam(final StringBuilder urlBuilder, 
                                  final String name, 
                                  final String value, 
                                  final boolean first)
  {
    // Name and value are appended raw; callers encode values that may hold reserved characters.
    urlBuilder.append(first ? '?' : '&')
    .append(name)
    .append('=')
    .append(value);
  }
  
  /**
   * Constructor.
   * 
   * @param serverUrl  The URL of the server.
   */
  RequestUrlBuilder(final String serverUrl)
  {
    this.serverUrl = serverUrl;
  }
  
  /**
   * Get the server's URL without the trailing servlet path.
   * 
   * @return  The server URL.
   */
  String getServerUrl()
  {
    return SERVLET_PATH_PATTERN.matcher(serverUrl).replaceFirst("");
  }

  /**
   * Build the URL used for obtaining a license from the server.
   * 
   * @param productName The name of the product. Optional.
   * @param sessionId   The current or preferred session ID. Optional. 
   * @param hostInfo    The host information.
   * 
   * @return  The request URL.
   */
  String buildRequestUrl(final String productName, final String sessionId, final HostInfo hostInfo)
  {
    // serverUrl is assumed to have no query part, since the first parameter always starts with
    // '?'.
    final StringBuilder requestUrl = new StringBuilder(serverUrl);
    boolean first = true;
    appendParam(requestUrl, "action", "LIC_REQUEST", first);
    first = false;
    appendParam(requestUrl, "serverURL", encode(serverUrl), first);
    if (productName != null) 
    {
      appendParam(requestUrl, "name", encode(productName), first);
    }
    if (sessionId != null) 
    {
      // The session ID and MAC address are not encoded, unlike the name and host name.
      appendParam(requestUrl, "sessionid", sessionId, first);
    }
    appendParam(requestUrl, "hostname", encode(hostInfo.getHostName()), first);
    // A blank MAC address is left out rather than sent empty.
    if (LicenseStrings.isNotBlank(hostInfo.getMacAddress()))
    {
      appendParam(requestUrl, "macaddr", hostInfo.getMacAddress(), first);
    }
    return requestUrl.toString();
  }

  /**
   * Build the URL used for releasing a license.
   * 
   * @param sessionId    The session ID.
   * @param productName  The name of the product. Optional.
   * @param canReuse     <code>true</code> if the license can be requested again.
   * 
   * @return  The release URL.
   */
  String buildReleaseUrl(final String sessionId, final String productName, final boolean canReuse)
  {
    final StringBuilder requestUrl = new StringBuilder(serverUrl);
    boolean first = true;
    appendParam(requestUrl, "action", "LIC_RELEASE", first);
    first = false;
    if (sessionId != null) 
    {
      appendParam(requestUrl, "sessionid", sessionId, first);
    }
    if (productName != null) 
    {
      appendParam(requestUrl, "name", encode(productName), first);
    }
    // The "used" flag is always sent, even when session ID and name are both absent.
    appendParam(requestUrl, "used", Boolean.toString(canReuse), first);
    return requestUrl.toString();
  }

  /**
   * Build the URL used for locking a license.
   * 
   * @param sessionId    The session ID.
   * 
   * @return  The locking URL.
   */
  String buildLockUrl(final String sessionId)
  {
    final StringBuilder requestUrl = new StringBuilder(serverUrl);
    boolean first = true;
    appendParam(requestUrl, "action", "LIC_LOCK", first);
    first = false;
    if (sessionId != null) 
    {
      appendParam(requestUrl, "sessionid", sessionId, first);
    }
    return requestUrl.toString();
  }

  /**
   * Build the URL used for unlocking a currently locked license.
   * 
   * @param sessionId    The session ID.
   * 
   * @return  The unlocking URL.
   */
  String buildUnlockUrl(final String sessionId)
  {
    final StringBuilder requestUrl = new StringBuilder(serverUrl);
    boolean first = true;
    appendParam(requestUrl, "action", "LIC_UNLOCK", first);
    first = false;
    if (sessionId != null) 
    {
      appendParam(requestUrl, "sessionid", sessionId, first);
    }
    return requestUrl.toString();
  }
}
