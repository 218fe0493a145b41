package ro.dalvetec.license.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.util.Formatter;
import ro.dalvetec.basic.util.NumberParserUtil;
import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.license2.LicenseParseException;
import ro.dalvetec.security.Sandbox;

/**
 * A client for obtaining licenses through a server.
 *
 */
public class ServerLicenseClient implements LicenseContext, LicenseClient
{
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(ServerLicenseClient.class);
  /**
   * Default keep alive time.
   */
  private static final int DEFAULT_KEEP_ALIVE_MS = 60000;

  /**
   * Message used for error detected at acquiring license time.
   */
  private String errorMessage;

  /**
   * The request executor.
   */
  private final RequestExecutor requestExecutor;

  /**
   * Current license.
   */
  private String licenseContent;

  /**
   * Result of the last license validation.
   */
  private boolean licenseValid;

  /**
   * Interval between two keep-alive requests, in milliseconds.
   */
  
  volatile long keepAliveInterval = DEFAULT_KEEP_ALIVE_MS;
  
  /**
   * The session ID returned by the server. 
   */
  private volatile String sessionId;

  /**
   * <code>true</code> if the keep alive thread is stopped.
   */
  private volatile boolean keepAliveStopped;

  /**
   * The thread that should be alive and send PING commands to the server 
   * if the current license is needed.
   */
  private KeepAliveThread keepAliveThread;

  /**
   * The URL builder.
   */
  private final RequestUrlBuilder requestBuilder;

  /**
   * The user's credentials.
   */
  private final Credentials credentials;

  /**
   * The host information.
   */
  private final HostInfo hostInfo;

  /**
   * The list of used products that the server has returned licenses for.
   */
  private final LinkedList<String> activeLicenses;
  
  /**
   * The license events listener.
   */
  private LicenseListener listener;

  /**
   * Object used for storing the session.
   */
  private final SessionStore sessionStore;
  
  /**
   * <code>true</code> is the connection to the server is made using the system settings.
   */
  private final boolean useSystemConnection;

  /**
   * Object used for opening the connection.
   */
  private final ConnectionFactory connectionFactory;

  /**
   * The messages to use in the UI.
   */
  private final LicenseMessages messages;
  
  /**
   * Construct a new server license client that informs the specified 
   * license listener whenever the license is changed or it is no 
   * longer available.
   *  
   * @param serverUrl            The server URL.
   * @param userName             The user name to use for connecting to the server. May be null.
   * @param password             The user password.
   * @param sessionStore         Object used for storing session information.
   * @param connectionFactory    Object used for opening the connection.
   * @param messages             The messages to use in the UI.
   * @param useSystemConnection  <code>true</code> if the connection to the server is made using the system settings.
   * 
   */
  ServerLicenseClient(
      final String serverUrl, 
      final String userName, 
      final String password, 
      final SessionStore sessionStore, 
      final ConnectionFactory connectionFactory, 
      final LicenseMessages messages, 
      final boolean useSystemConnection)
  {
    activeLicenses = new LinkedList<String>();
    this.requestBuilder = new RequestUrlBuilder(serverUrl);
    this.credentials = new Credentials(userName, password == null ? "" : password);
    this.sessionStore = sessionStore;
    this.connectionFactory = connectionFactory;
    this.messages = messages;
    this.useSystemConnection = useSystemConnection;
    this.hostInfo = HostInfo.create();
    this.requestExecutor = new RequestExecutor(this::sendRequest);
  }
  
  /* (non-Javadoc)
   * @see ro.dalvetec.license.client.LicenseClient#isAvailable()
   */
  @Override
  public boolean isAvailable() {
    return true;
  }
  
  /**
   * Send a request to the license server.
   * 
   * @param url  The REST-FULL URL of the action to send.
   * 
   * @return  The response received from the server.
   * @throws IOException If the connection to the server can not be established.
   */
  private String sendRequest(final String url) throws IOException
  {
    String result = null;
    try 
    {
      result = (String)Sandbox.runInSafeConnectContext(new PrivilegedExceptionAction<String>()
      {
        @Override
        public String run() throws Exception
        {
          String ret = null;
          boolean throwException = true;
          try (BufferedReader br = new BufferedReader(new InputStreamReader(openStream(url), StandardCharsets.UTF_8))) {
            ret = br.readLine();
            throwException = false;
          } catch (IOException ioEx)
          {
            if (throwException)
            {
              throw ioEx;
            }
          }
          return ret;
        }
      });
    } catch (final IOException ioEx)
    {
      throw ioEx;
    } catch (final Exception ex)
    {
      logger.debug(ex.getMessage(), ex);
    }
    return result;
  }

  /**
   * Request a license from the server.
   * 
   * @param productName The name of the product that we want a license for.
   */
  private void requestLicenseFromServer(String productName) throws IOException
  {
    /* Ask for a license. */
    final String requestUrl = requestBuilder.buildRequestUrl(productName, sessionId, hostInfo);
    final String result = sendRequest(requestUrl);
    logger.debug("Server's response: {}", result);
    
    boolean licensed = false;
    if (result != null && result.startsWith("LIC_GRANTED"))
    {
      final String split[] = result.split(Character.toString('\t'));
      if (split.length >= 5 && LicenseStrings.isNotBlank(split[4]))
      {
        licensed = true;
      }
      
      if (licensed)
      {
        logger.debug("We are licensed...");

        // We are licensed.
        activeLicenses.add(productName);
        
        sessionId = split[1];
        licenseContent = split[2].replace('\u000B', '\n');

        String keepAlive = split[3];
        try
        {
          keepAliveInterval = NumberParserUtil.parseLong(keepAlive);
        } catch (final ro.dalvetec.basic.util.NumberFormatException nfe)
        {
        }

        // Launch a keep-alive thread.
        startKeepAlive();
      }
      
      if (!licensed)
      {
        errorMessage = messages.noLicensesMessage();
      }
    } else
    {
      setErrorMessage(result);
    }
  }

  /**
   * Sets the error message displayed in the progress monitor.
   * 
   * @param result The result string returned by the server.
   */
  private void setErrorMessage(String result)
  {
    final StringBuilder errorBuilder = new StringBuilder();
    if (result == null) {
      errorBuilder.append(messages.connectingMessage()).append("...");
    } else if (result.startsWith("LIC_REJECTED")) {
      errorBuilder.
      append(messages.errorPrefix()).
      append(": ").
      append(this.getServerNameForUi()).
      append('\n').
      append(Formatter.formatMessage(messages.rejectedMessage(), "{0}", parseReason(result))).
      append('.');
    } else if (result.startsWith("LIC_RESTRICTED")) {
      errorBuilder.
      append(messages.errorPrefix()).
      append(": ").
      append(this.getServerNameForUi()).
      append('\n').
      append(messages.restrictedMessage());
    } else if (result.startsWith("LIC_NOT_CONFIGURED")) {
      errorBuilder.
      append(messages.errorPrefix()).
      append(": ").
      append(this.getServerNameForUi()).
      append('\n').
      append(messages.notConfiguredMessage());
    } else if (result.startsWith("SERVER_URL_DOES_NOT_MATCH_WITH_ACTIVATION")) {
      errorBuilder.
      append(messages.errorPrefix()).
      append(": ").
      append(messages.urlMismatchMessage());
    } else {
      errorBuilder.append(messages.unknownMessage()).append(": ").append(result);
    }
    errorMessage = errorBuilder.toString();
    logger.debug("No licenses available.");
  }

  /**
   * Start the keep-alive thread.
   */
  private void startKeepAlive()
  {
    if (keepAliveThread == null || !keepAliveThread.isAlive())
    {
      keepAliveStopped = false;
      keepAliveThread = new KeepAliveThread();
      keepAliveThread.start();
    }
  }

  /**
   * Get a "pretty" server name for the UI - the server URL without 
   * the servlet path.
   * 
   * @return The server name.
   */
  String getServerNameForUi()
  {
    return requestBuilder.getServerUrl();
  }

  /**
   * Open the connection to be used for accessing the license server.
   * 
   * @param address  The address of the server to connect.
   * @return  The used connection.
   * @throws IOException If the connection to the server can not be established.
   */
  private InputStream openStream(final String address) throws IOException
  {
    Authenticator old = null;
    URL url = null;
    try
    {
      url = new URL(address);
      if (LicenseStrings.isNotBlank(credentials.getUserName()) && !useSystemConnection)
      {
        url = URLUtil.attachUserInfo(url, credentials.getUserName(), credentials.getPassword().toCharArray(), true);
      }
      
      URLConnection urlCon;
      
      if (useSystemConnection)
      {
        urlCon = url.openConnection();
        if (LicenseStrings.isNotBlank(credentials.getUserName()))
        {
          try
          {
            final Field field = Authenticator.class.getDeclaredField("theAuthenticator");
            field.setAccessible(true);
            old = (Authenticator) field.get(null);
          } catch (final Exception ex)
          {
            logger.warn(ex.getMessage(), ex);
          }
          Authenticator.setDefault(new Authenticator()
          {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
              return new PasswordAuthentication(
                  credentials.getUserName(), 
                  credentials.getPassword().toCharArray());
            }
          });
        }
      } else
      {
        urlCon = connectionFactory.openConnection(url);
        urlCon.setUseCaches(false);
      }
  
      urlCon.connect();
      return urlCon.getInputStream();
    } finally
    {
      if (useSystemConnection)
      {
        Authenticator.setDefault(old);
      }
    }
  }

  /* (non-Javadoc)
   * @see ro.dalvetec.license.client.LicenseClient#release(java.lang.String)
   */
  @Override
  public synchronized void release(final String productName)
  {
    releaseWithOptions(productName, true, true);
  }

  /* (non-Javadoc)
   * @see ro.dalvetec.license.client.LicenseClient#releaseWithOptions(java.lang.String, boolean, boolean)
   */
  @Override
  public synchronized void releaseWithOptions(
      final String productName, final boolean invalidated, final boolean canRequestNow)
  {
    if (keepAliveThread != null)
    {
      try
      {
        // If the license will not be requested again, mark the stored session as not locked.
        if (!canRequestNow)
        {
          sessionStore.setLocked(false);
        }

        // Only notify the server when there is no stored session.
        if (sessionStore.getLockOwner() == null) 
        {
          sendRelease(productName, canRequestNow);
        }
        
        if (productName == null)
        {
          activeLicenses.clear();
        } else
        {
          activeLicenses.remove(productName);
        }
        
        stopKeepAlive();
      } catch (final InterruptedException ex)
      {
      }
    }
  }

  /**
   * Send to the license server the request to release a license.
   * 
   * @param productName  The name of the product whose license we want to release.
   * @param canRequestNow       <code>true</code> if we want to receive another license from the server.
   */
  private void sendRelease(final String productName, final boolean canRequestNow)
  {
    String requestUrl = requestBuilder.buildReleaseUrl(sessionId, productName, canRequestNow);

    try
    {
      final String result = sendRequest(requestUrl);
      logger.debug("Release response: {} - {}", result, requestUrl);
    } catch (IOException e)
    {
      logger.debug(e.getMessage(), e);
    }
  }
  
  /**
   * Stop the keep alive thread.
   * 
   * @throws InterruptedException  If the thread is interrupted.
   */
  private void stopKeepAlive() throws InterruptedException
  {
    if (activeLicenses.isEmpty())
    {
      keepAliveStopped = true;
      keepAliveThread.interrupt();
      if (keepAliveThread != Thread.currentThread()) {
        logger.debug("Joining...");
        keepAliveThread.join();
        logger.debug("Joined...");
      }
      keepAliveThread = null;
    }
  }

  /**
   * Parse the reason that the license was rejected, or restricted.
   * 
   * @param rejectionString The server's response received when the license was
   * rejected or restricted.
   * @return The rejection reason as String.
   */
  private static String parseReason(String rejectionString) 
  {
    final StringTokenizer st = new StringTokenizer(rejectionString, Character.toString('\t'), false);
    st.nextToken();
    return st.nextToken();
  }
  
  /* (non-Javadoc)
   * @see ro.dalvetec.license.client.LicenseClient#requestLicense(java.lang.String)
   */
  @Override
  public synchronized String requestLicense(String name) 
      throws LicenseException, IOException
  {
    errorMessage = null;
    licenseContent = null;
    
    /* Trying to get a license if we have a valid session. */ 
    final String sessionIdStr = sessionStore.getLockOwner();
    if (sessionIdStr != null)
    {
      logger.debug("Found session ID: {}", sessionIdStr);
    
      licenseContent = sessionStore.getLockedLicense();
      if (licenseContent != null)
      {
        /* Start the ping thread. */ 
        startKeepAlive();
        sessionId = sessionIdStr;
        
      }
    }
    if (licenseContent == null)
    {      
      requestLicenseFromServer(LicenseStrings.userNameOrDefault(name));
    }
    
    if (errorMessage != null) {
      throw new LicenseException(errorMessage);
    }
    validateLicense(licenseContent);
    return licenseContent;
  }
  
  /**
   * Validate the current license and store the session if the validation fails.
   * 
   * @param currentLicenseStr The current license text.
   */
  private void validateLicense(String currentLicenseStr) {
    try
    {
      licenseValid = LicenseValidator.validate(currentLicenseStr);
      if(! licenseValid) {
        storeSession();
      }
    } catch (IOException | LicenseParseException e)
    {
      logger.warn(e.getMessage(), e);
    }
  }

  /* (non-Javadoc)
   * @see ro.dalvetec.license.client.LicenseClient#setListener(ro.dalvetec.license.client.LicenseListener)
   */
  @Override
  public void setListener(final LicenseListener listener)
  {
    this.listener = listener;
  }
  
  /**
   * Store the session currently in use.
   */
  private void storeSession()
  {
    sessionStore.store(sessionId, licenseContent);
  }
  
  /**
   * Sets the session locked attribute in the properties file.
   */
  private void setSessionLocked(final boolean locked)
  {
    sessionStore.setLocked(locked);
  }

  /* (non-Javadoc)
   * @see ro.dalvetec.license.client.LicenseClient#lock()
   */
  @Override
  public synchronized boolean lock()
  {
    boolean locked = false;
    if (keepAliveThread != null)
    {
      locked = requestExecutor.lock(requestBuilder.buildLockUrl(sessionId));
      
      
      if (locked)
      {
        storeSession();
      }
    }
    
    return locked;
  }
  
  /* (non-Javadoc)
   * @see ro.dalvetec.license.client.LicenseClient#unlock()
   */
  @Override
  public synchronized boolean unlock()
  {
    boolean unlocked = false;
    requestExecutor.clearLastError();

    if (keepAliveThread != null)
    {
      unlocked = requestExecutor.unlock(requestBuilder.buildUnlockUrl(sessionId));
      
      if (unlocked)
      {
        setSessionLocked(true);
      }
    }
    
    return unlocked;
  }
  
  /**
   * Get error status, in case of any.
   * @return The error status.
   */
  @Override
  public String getStatus()
  {
    return requestExecutor.getLastError();
  }
  
  /**
   * A thread that is keeping the licenses alive.
   */
  private class KeepAliveThread extends Thread
  {
    /**
     * Constructor.
     */
    KeepAliveThread()
    {
      super("Client Keep Alive Thread");
      setDaemon(true);
    }
    
    @Override
    public void run()
    {
      while (!keepAliveStopped)
      {
        try
        {
          Thread.sleep(keepAliveInterval);
          String productName = currentLicenseName();
          String requestUrl =
                  requestBuilder.buildRequestUrl(productName, sessionId, hostInfo);
          String result = sendRequest(requestUrl);
          logger.debug("PING response: {} - {}", result, requestUrl);
          
          handlePingResponse(result);
        } catch (IOException | InterruptedException exc)
        {
          logger.debug(exc.getMessage(), exc);
        }
      }
    }
    
    /**
     * Handles REST API response to PING request
     * @param pingResult the result from server
     * @throws InterruptedException shouldn't normally happen. If it does, keep alive
     * thread needs to be stopped
     */
    private void handlePingResponse(String pingResult) throws InterruptedException {
      if (pingResult.startsWith("LIC_GRANTED")) 
      {
        String[] split = pingResult.split(Character.toString('\t'));
        if (licenseValid && sessionStore.getLockOwner() != null
            && !(split.length >= 6 && "LIC_LOCK".equals(split[5])))
        {
          // The license is not locked on the server: set not locked attribute in settings.
          setSessionLocked(false);
        }
        else
        {
          updateLicense(split[2].replace('\u000B', '\n'));
        }
      }
      else 
      {
        handleRejection(pingResult);
      }
    }
    
    /**
     * Handles REST API response to PING when the result indicates a rejection of the current license 
     * @param pingResult the result from server
     * @throws InterruptedException shouldn't normally happen. If it does, keep alive
     * thread needs to be stopped
     */
    private void handleRejection(String pingResult) throws InterruptedException
    {
      boolean isReject = pingResult.startsWith("LIC_REJECTED");
      boolean isRestrict = pingResult.startsWith("LIC_RESTRICTED"); 
      if (isReject || isRestrict)
      {
        String productName = pingResult.replace(isReject ? "LIC_REJECTED" : "LIC_RESTRICTED", "").trim();
        logger.debug("Name of {}: {}", isReject ? "rejected" : "restricted", productName);
        if (productName != null && !productName.isEmpty()) {
          String reason = isReject ? parseReason(pingResult) : "";
          activeLicenses.remove(productName);
          if (listener != null) {
            listener.licenseCancelledByServer(isRestrict, reason);
          }
          stopKeepAlive();
        }
      }
    }
    
    /**
     * If the license has changed notify the listener!
     */
    private void updateLicense(String licenseText)
    {
      if (! licenseText.equals(licenseContent)) {
        licenseContent = licenseText;
        if (listener != null) {
          listener.licenseChanged(licenseText);
        }
      }
    }
    
    /**
     * @return the license name (or the user name to be sent along with each request).
     */
    private String currentLicenseName() {
      String productName = null;
      if(!licenseValid) {
        if (activeLicenses.size() == 1)
        {
          productName = activeLicenses.getFirst();
        }
        productName = LicenseStrings.userNameOrDefault(productName);
      }
      return productName;
    }
  }
}
