package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Connection to a page of the site map. Its last modified time is the one of the site map, when
 * known; the content comes from the page's own connection.
 */
public class SiteMapURLConnection extends URLConnection {

  /**
   * The last modified time from the site map, <code>null</code> when unknown.
   */
  private final Long siteMapLastModified;

  /**
   * The page's own connection.
   */
  private URLConnection delegate;

  /**
   * The content stream, once opened.
   */
  private InputStream in;

  /**
   * Constructor.
   * 
   * @param url The page.
   * @param siteMapLastModified The last modified time from the site map, <code>null</code> when unknown.
   */
  public SiteMapURLConnection(URL url, Long siteMapLastModified) {
    super(url);
    this.siteMapLastModified = siteMapLastModified;
  }

  @Override
  public void connect() throws IOException {
    if (!connected) {
      // The page is opened only once; later calls do nothing.
      delegate = url.openConnection();
      delegate.connect();
      connected = true;
    }
  }

  @Override
  public InputStream getInputStream() throws IOException {
    connect();
    // The stream is kept, so repeated calls return the same stream.
    if (in == null) {
      in = delegate.getInputStream();
    }
    return in;
  }

  @Override
  public long getLastModified() {
    // The site map time wins and spares opening the page just to read its date.
    if (siteMapLastModified != null) {
      return siteMapLastModified;
    }
    try {
      connect();
      return delegate.getLastModified();
    } catch (IOException e) {
      // 0 means unknown, as for any URLConnection.
      return 0;
    }
  }

  /**
   * Closes the content stream and the page's connection.
   */
  public void disconnect() {
    try {
      if (in != null) {
        in.close();
      }
    } catch (IOException e) {
      // Already closed.
    }
    // Without a prior connect the delegate is null and this test is false; other connection types
    // have only their stream to close.
    if (delegate instanceof HttpURLConnection) {
      ((HttpURLConnection) delegate).disconnect();
    }
  }
}
