package ro.dalvetec.basic.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import ro.dalvetec.basic.io.FileSystemUtilBasic;
import ro.dalvetec.basic.log4j.appenders.LogPasswordFilterUtil;

/**
 * URL utilities.
 */
public class URLUtil {

  /**
   * Private constructor.
   */
  private URLUtil() {
  }

  /**
   * @param location A URL or a file path.
   * @return The URL.
   * @throws MalformedURLException If the location is neither.
   */
  public static URL convertToURL(String location) throws MalformedURLException {
    try {
      return new URL(location);
    } catch (MalformedURLException e) {
      return new File(location).toURI().toURL();
    }
  }

  /**
   * @param url A URL.
   * @return The absolute file of a "file" URL, <code>null</code> for other URLs.
   */
  public static File getAbsoluteFileFromFileUrl(URL url) {
    return "file".equals(url.getProtocol()) ? new File(uncorrect(url.getPath())).getAbsoluteFile() : null;
  }

  /**
   * @param url A URL.
   * @return The canonical file of a "file" URL, <code>null</code> for other URLs.
   * @throws IOException If the canonical path cannot be computed.
   */
  public static File getCanonicalFileFromFileUrl(URL url) throws IOException {
    File file = getAbsoluteFileFromFileUrl(url);
    return file == null ? null : file.getCanonicalFile();
  }

  /**
   * @param file A file.
   * @return The canonical file, or the absolute file if the canonical one cannot be computed.
   */
  public static File getCanonicalFile(File file) {
    try {
      return file.getCanonicalFile();
    } catch (IOException e) {
      return file.getAbsoluteFile();
    }
  }

  /**
   * @param url A URL.
   * @return A stream that writes to the URL.
   * @throws IOException If the connection fails.
   */
  public static OutputStream openOutputStream(URL url) throws IOException {
    URLConnection connection = url.openConnection();
    connection.setDoOutput(true);
    return connection.getOutputStream();
  }

  /**
   * @param userInfo The user info of a URL, "user:password".
   * @return The user, the text before the first colon.
   */
  public static String extractUser(String userInfo) {
    int colon = userInfo.indexOf(':');
    return colon == -1 ? userInfo : userInfo.substring(0, colon);
  }

  /**
   * @param userInfo The user info of a URL, "user:password".
   * @return The password, the text after the first colon, or <code>null</code>.
   */
  public static String extractPassword(String userInfo) {
    int colon = userInfo.indexOf(':');
    return colon == -1 ? null : userInfo.substring(colon + 1);
  }

  /**
   * @param url A URL.
   * @return The URL without its user info.
   */
  public static URL clearUserInfo(URL url) {
    if (url.getUserInfo() == null) {
      return url;
    }
    try {
      return withUserInfo(url, null);
    } catch (MalformedURLException e) {
      return url;
    }
  }

  /**
   * Puts the user and the password in the URL, both encoded.
   * 
   * @param url The URL, without user info.
   * @param user The user.
   * @param password The password, may be <code>null</code>.
   * @param correct <code>true</code> to encode the user and the password.
   * @return The URL with the user info.
   * @throws MalformedURLException If the URL cannot be built.
   */
  public static URL attachUserInfo(URL url, String user, char[] password, boolean correct) throws MalformedURLException {
    return attachUserInfo(url, user, password, correct, correct);
  }

  /**
   * Puts the user and the password in the URL.
   * 
   * @param url The URL, without user info.
   * @param user The user.
   * @param password The password, may be <code>null</code>.
   * @param correctUser <code>true</code> to encode the user.
   * @param correctPassword <code>true</code> to encode the password.
   * @return The URL with the user info.
   * @throws MalformedURLException If the URL cannot be built.
   */
  public static URL attachUserInfo(URL url, String user, char[] password, boolean correctUser,
      boolean correctPassword) throws MalformedURLException {
    StringBuilder userInfo = new StringBuilder(correctUser ? correct(user) : user);
    if (password != null) {
      String pw = new String(password);
      userInfo.append(':').append(correctPassword ? correct(pw) : pw);
    }
    return withUserInfo(url, userInfo.toString());
  }

  /**
   * @param url A URL.
   * @param userInfo The user info, <code>null</code> for none.
   * @return The URL with the given user info.
   * @throws MalformedURLException If the URL cannot be built.
   */
  private static URL withUserInfo(URL url, String userInfo) throws MalformedURLException {
    return new URL(url.getProtocol() + "://" + (userInfo == null ? "" : userInfo + "@") + url.getHost()
        + (url.getPort() == -1 ? "" : ":" + url.getPort()) + url.getFile()
        + (url.getRef() == null ? "" : "#" + url.getRef()));
  }

  /**
   * Encodes with %XX (UTF-8) every character but letters, digits and "-._~".
   * 
   * @param text The text.
   * @return The encoded text.
   */
  private static String correct(String text) {
    StringBuilder sb = new StringBuilder();
    for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xFF);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) != -1) {
        sb.append(c);
      } else {
        sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
          .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
      }
    }
    return sb.toString();
  }

  /**
   * Decodes the %XX (UTF-8) escapes of a text. A "+" stays as it is.
   * 
   * @param text The text, may be <code>null</code>.
   * @return The decoded text.
   */
  public static String uncorrect(String text) {
    if (text == null || text.indexOf('%') == -1) {
      return text;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      int hi = i + 2 < text.length() ? Character.digit(text.charAt(i + 1), 16) : -1;
      int lo = hi != -1 ? Character.digit(text.charAt(i + 2), 16) : -1;
      if (c == '%' && lo != -1) {
        bytes.write(hi * 16 + lo);
        i += 2;
      } else {
        sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        bytes.reset();
        sb.append(c);
      }
    }
    return sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).toString();
  }

  /**
   * @param name A file name or path.
   * @return The extension, without the dot.
   */
  public static String getExtension(String name) {
    return FileSystemUtilBasic.getExtension(name);
  }

  /**
   * Masks the credentials of the URLs in a text, before logging it.
   * 
   * @param text The text.
   * @return The text with the credentials masked.
   */
  public static String filterPasswords(String text) {
    return LogPasswordFilterUtil.maskCredentialsFromURIs(text);
  }
}
