package ro.dalvetec.basic.log4j.appenders;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains methods for filtering authentication data from key log4j messages.
 *
 */
public class LogPasswordFilterUtil {
  
  private LogPasswordFilterUtil() {}

  /**
   * Pattern to match for the credentials to be obscured
   */
  private static final Pattern AUTHORIZATION_HEADER_PATTERN = Pattern.compile("(?:A|a)uthorization: (.*)$");
  
  /**
   * Pattern to match the user credentials from URIs
   */
  private static final Pattern URI_CREDENTIALS_PATTERN = Pattern.compile("(\\w+://)([^\\s@]+@)");
  
  /**
   * Index/group number in the arrays of start/end positions for the pattern above, of the position
   * for the portion of the authentication information from the log message. 
   */
  private static final int AUTHENTICATION_DATA_GROUP_INDEX = 2;
  
  /**
   * Filter log messages that are sent by loggers of the HTTP Client framework to mask the Authorization Header.
   * @param format the log message
   * @return the log message with the relevant header values filtered
   */
  public static String filterAuthorizationHeaders(String format) {
    // Only messages mentioning the HTTP client header or wire loggers are masked, so other text
    // containing "Authorization:" is left unchanged.
    if (   (format.indexOf("org.apache.http.headers")) != -1
        || (format.indexOf("org.apache.http.wire"))    != -1) // finer log traces
    {
      Matcher m = AUTHORIZATION_HEADER_PATTERN.matcher(format);
      // Only the first header in the message is masked; group 1 runs to end of input, so
      // everything after "Authorization: " is replaced.
      if (m.find())
      {
        int start = m.start(1);
        int end = m.end(1);
        if (start != -1 && end != -1) {
          String headerValue = format.substring(start, end);
          // An empty header value is left as is, so the message is not reported as changed.
          if (headerValue.length() > 0) {
            format = format.substring(0, m.start(1)) + "****" + format.substring(m.end(1));
          }
        }
      }
    }
    return format;
  }
  
  /**
   * Remove any credentials from http/scp/ftp etc URIs
   * @param format the log message
   * @return the filtered message
   */
  public static String maskCredentialsFromURIs(String format) {
    // Cheap pre-check; without "@" the pattern cannot match.
    if (format.contains("@")) { 
      Matcher m = URI_CREDENTIALS_PATTERN.matcher(format);
      // Sizes are approximated to avoid allocation when the result is smaller than input
      StringBuffer credentialsRedacted = new StringBuffer(format.length());
      while (m.find()) {
        int start = m.start(AUTHENTICATION_DATA_GROUP_INDEX);
        int end = m.end(AUTHENTICATION_DATA_GROUP_INDEX);
        if (start != -1 && end != -1) {
          m.appendReplacement(credentialsRedacted, m.group(1) + "****@");
        } else {
          m.appendReplacement(credentialsRedacted, m.group());
        }
      }
      m.appendTail(credentialsRedacted);
      format = credentialsRedacted.toString();
    }
    return format;
  }

}
