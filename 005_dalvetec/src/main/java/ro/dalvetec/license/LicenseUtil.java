package ro.dalvetec.license;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import ro.dalvetec.basic.util.NumberParserUtil;
import ro.dalvetec.exml.options.OptionsManager;
import ro.dalvetec.exml.HelpUtil;
import ro.dalvetec.exml.WorkspaceAccess;
import ro.dalvetec.license.client.LicenseServerState;
import ro.dalvetec.i18n.Translator;
import ro.dalvetec.i18n.TranslationManager;
import ro.dalvetec.license2.License;
import ro.dalvetec.ui.UiExecutor;

/**
 * License util.
 *
 */
public class LicenseUtil {

  /**
   * Translator.
   */
  private static final Translator messages = TranslationManager.getTranslator();
  /**
   * Maximum licenses number before displaying a warning.
   */
  private static final int MAX_LICENSES_WARNING = 20;

  /**
   * Static helpers only; the private constructor keeps the class from being instantiated.
   */
  private LicenseUtil() {}

  /**
   * Validate the "properties" license text.
   * 
   * @param licenseToValidate Properties based license text.
   * 
   * @return <code>true</code> if the text is OK.
   */
  public static boolean validateLicenseProperties(String licenseToValidate) {
    // validate license
    Properties pro = new Properties();
    // A read failure leaves the Properties empty or partial; the missing-key check below then lets
    // the text through unvalidated.
    try {
      pro.load(new StringReader(licenseToValidate));
    } catch (IOException e1) {
      // Ignore
    }
    String category = pro.getProperty("Category");
    String expDate = pro.getProperty("Date");
    // Text without both Category and Date is accepted as is, since only these two keys drive the
    // checks.
    if (category != null && expDate != null) {
      boolean isExpirable = License.isFloating(category);
      boolean isMultiEdition = License.isMultiEdition(category);
      // Only floating categories are checked against the expiry date; other categories pass even
      // with an old date.
      if(isExpirable && isExpired(expDate)) {
        // The dialog goes to the event thread, so this method may be called from any thread and
        // returns before the user sees the message.
        UiExecutor.runOnEdt(() -> WorkspaceAccess.getInstance().showErrorMessage(
            messages.getString("These_licenses_cannot_be_inserted"),
            messages.getString("License")));
        return false;
      }
      // Multi-edition licenses only get a warning; the method still returns true whatever the seat
      // count.
      if(isMultiEdition) {
      String maxLicencesStr = pro.getProperty("Number_of_Licenses");
        try {
          // A count of exactly 20 already warns, because the test is >= MAX_LICENSES_WARNING.
          if(NumberParserUtil.parseInt(maxLicencesStr) >= MAX_LICENSES_WARNING) {
            UiExecutor.runOnEdt(() -> 
                WorkspaceAccess.getInstance().showComplexWarnDialog(
                    messages.getString("Managed_named_user_license"),
                    messages.getString("Pasting_20_licenses_warning"),
                    new String[] {
                        messages.getString("Ok")
                },
                    new int[] {
                        0
                }, null, 0, messages.getString("See_more_about_license_server"),
                    () -> HelpUtil.openUrl(
                        "http://help.example/doc/help.php?pageId=floating-license-servlet-setup", true)));
          }
        } catch (ro.dalvetec.basic.util.NumberFormatException e) {
          // Ignore
        }
      }
    }
    // Reached on every path except the expired floating case.
    return true;
  }

  /**
   * Check whether the license date is after the limit date.
   * 
   * @param expDate Expire date.
   * 
   * @return <code>true</code> if the date is after the limit date.
   */
  private static boolean isExpired(String expDate) {
    // Date is read as month-day-year separated by '-', so "03-25-2020" gives month 2 (March), day
    // 25, year 2020.
    StringTokenizer st = new StringTokenizer(expDate, "-", false);
    try {
      // A date with fewer than three parts makes nextToken throw NoSuchElementException, which is
      // not caught here.
      int month = NumberParserUtil.parseInt(st.nextToken()) - 1;
      int day = NumberParserUtil.parseInt(st.nextToken());
      int year = NumberParserUtil.parseInt(st.nextToken());
      
      Calendar licenseExpirationDate = Calendar.getInstance();
      // Only year, month and day are set; the time of day stays at the current time, as it does
      // for limitDate.
      licenseExpirationDate.set(year, month, day);
      //minus one because January is zero offset
  
      Calendar limitDate = Calendar.getInstance();
      // The license counts as expired when its date falls after this fixed limit, not before it.
      limitDate.set(2019, Calendar.FEBRUARY, 18);
  
      return licenseExpirationDate.after(limitDate);    
    } catch (ro.dalvetec.basic.util.NumberFormatException e) {
      // Ignore
    }
    // An unparsable number is not treated as expired, so the license is accepted.
    return false;
  }
  
  /**
   * Returns server name.
   * @return Server name.
   */
  public static String getServerName() {
    String serverName = null;
    // The license name is read only while no license server is in use; otherwise null is returned.
    if (OptionsManager.getInstance().getLicenseInfo().getServerState() == LicenseServerState.Kind.NO_SERVER) {
        /* Server license client inactive. */
        
        String licenseContent = OptionsManager.getInstance().getLicenseContent();
        if(licenseContent != null) {
          Properties p = new Properties();
          try {
            // A load failure leaves the properties empty, so the result is null rather than an
            // exception.
            p.load(new StringReader(licenseContent));
          } catch (IOException e) {
            // Ignore
          }
          serverName = p.getProperty("SGN");
        }
    }
    return serverName;
  }

  /**
   * Update the user entered server url, by replacing the servlet url or index.jsp 
   * at the end with <code>license-servlet</code>. 
   * @param fullUrl The URL entered by the user.
   * @return The modified url, containing <code>license-servlet</code> as last path element 
   * or the original full url if modification was not possible.
   */
  public static String adjustServletUrl(String fullUrl) {
    // On a malformed URL the input comes back unchanged.
    String adjustedUrl = fullUrl;
    String servletPath = "license-servlet";
    try {
    URL url = new URL(fullUrl);
    String path = url.getPath();
    String[] pathSplit = splitPath(path);
    
    String lastPathSegment = "";
    if (pathSplit.length > 0) {
      lastPathSegment = pathSplit[pathSplit.length - 1];
    }
    
    boolean urlUpdated = false;
    if ("index.jsp".equals(lastPathSegment)) {
      urlUpdated = true;
      // This branch is never taken in practice: a last segment of index.jsp means the array has at
      // least one element.
      if (pathSplit.length == 0) {
        pathSplit = new String[]{servletPath};
      } else {
        pathSplit[pathSplit.length - 1] = servletPath;
      }
    } else if (!servletPath.equals(lastPathSegment)) {
      urlUpdated = true;
      String[] newPathSplit = new String[pathSplit.length+1];
      System.arraycopy(pathSplit, 0, newPathSplit, 0, pathSplit.length);
      newPathSplit[pathSplit.length] = servletPath;
      pathSplit = newPathSplit;
    }
    if (urlUpdated) {
      StringBuilder modifiedPath = new StringBuilder();
      for (String pathElement : pathSplit) {
        // Rebuilding from split segments collapses repeated or trailing slashes in the path.
        modifiedPath.append('/').append(pathElement);
      }
      // Resolving against the original URL keeps protocol, host and port, while the absolute path
      // drops any query or fragment.
      adjustedUrl = new URL(url, modifiedPath.toString()).toString();
    }
    } catch (MalformedURLException e) {
      // url is not valid, ignore
    }
    return adjustedUrl;
  }

  /**
   * Split a URL to its path elements.
   * 
   * @param path URL path.
   * @return Split elements.
   */
  private static String[] splitPath(String path) {
    List<String> pathList = new ArrayList<String>();
    if (path != null) {
      // Empty segments are skipped, so "//a/" yields just ["a"] and an empty path yields an empty
      // array.
      StringTokenizer tokenizer = new StringTokenizer(path,"/",false);
      while (tokenizer.hasMoreTokens()) {
        pathList.add(tokenizer.nextToken());
      }
    }
    
    /* 
     * Because we can not just return a List.toArray(), 
     * because this is not a String[]. 
     */
    return pathList.toArray(new String[pathList.size()]);
  }
}
