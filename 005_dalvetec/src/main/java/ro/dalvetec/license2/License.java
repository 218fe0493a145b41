package ro.dalvetec.license2;

import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import ro.dalvetec.basic.util.Equaler;
import ro.dalvetec.basic.util.NumberParserUtil;
import ro.dalvetec.basic.util.StringListUtil;
import ro.dalvetec.license.signature.LicenseSignature;

/**
 * License information for the user.
 */
public class License {
  /**
   * Durations are in days. For a permanent license the value read under Maintenance is kept in
   * duration, but the expiry is not moved.
   */
  public static final int TRIAL_GRACE_DAYS = 8;
  public static final int HALF_MONTH_DAYS = 15;
  public static final int MONTH_DAYS = 31;
  public static final int TWO_MONTH_DAYS = 61;
  public static final int TEN_WEEK_DAYS = 75;
  public static final int QUARTER_DAYS = 91;
  public static final int FOUR_MONTH_DAYS = 121;
  public static final int SIX_MONTH_DAYS = 181;
  public static final int HALF_YEAR_DAYS = 183;
  public static final int YEAR_DAYS = 365;
  public static final int DAYS_IN_LEAP_YEAR = 366;
  public static final int MAX_DAYS_IN_YEAR = DAYS_IN_LEAP_YEAR;
  public static final int SEMESTER_DAYS = 183;
  /**
   * Name of the environment variable holding the Saxon EE license.
   */
  public static final String SAXON_ENV_NAME = "SAXON_EE_LICENSED_ENV";
  
  /**
   * Name of the environment variable holding the Oxygen license.
   */
  public static final String LICENSE_ENV_NAME = "OXYGEN_LICENSED_ENV";

  private static final String REDUNDANCY_SUFFIX = " - Redundancy";

  /**
  * Constant for classroom license suffix.
  */
  public static final String CLASSROOM_SUFFIX = "-Classroom";
  
  
  /**
   * Constant for departmental license suffix.
   */
  public static final String DEPARTMENTAL_SUFFIX = "-Departmental";
  /**
   * Constant for floating license suffix.
   */
  public static final String FLOATING_SUFFIX = "-Floating";

  /**
   * Constant for site license suffix.
   */
  public static final String SITE_SUFFIX = "-Site";

  /**
   * Constant for corporate license suffix.
   */
  public static final String CORPORATE_SUFFIX = "-Corporate";

  /**
   * Signature start indicator
   */
  private static final String SIGNATURE_OPEN = " <<";

  /**
   * Signature end indicator
   */
  private static final String SIGNATURE_CLOSE = ">>";

  /**
   * Licenses starting before this year get extra components for their editions.
   */
  private static final int CUTOVER_YEAR = 2025;
  /**
   * Map with extra components mapped by edition
   */
  private static final Map<String, List<String>> EXTRA_COMPONENTS_BY_EDITION = Map.of(
    "Web-Author",
     new ArrayList<>(List.of("Author-WebApp", "Git","Conc","AI-Positron","Diff-Srv")),
      "Content-Fusion",
       new ArrayList<>(List.of("Conc","AI-Positron","Diff-Srv")));

  // ------------- INSTANCE PROPERTIES --------------

  /**
   * The number of licenses 
   */
  int numberOfLicenses;
  /**
   * The number of sites, in the case of site licensing
   */
  int numberOfSites;
  /**
   * The number of authors.
   */
  int numberOfAuthors;
  /**
   * The number of SMEs.
   */
  int numberOfSmes;
  /**
   * Registration name
   */
  String registrationName;
  /**
   * Company name
   */
  String company;
  /**
   * License type
   */
  private LicenseType licenseType = LicenseType.TRIAL;
  /**
   * Duration of the license in days
   */
  int duration;
  /**
   * The license start date.
  */
  Date startDate;
  /**
   * The end date when license expires.
  */
  private Date expireDate;
  /**
   * The software version.
   */
  String version;
  /**
   * The license components except extra components.
   */
  List<String> components;
  /**
   * Extra components that are included with the component depending on the license edition.
   */
  List<String> extraComponents;
  /**
   * The license category.
   */
  String category;
  /**
   * The signature.
   */
  String sgn;
  /**
   * A valid license type.
   */
  public enum LicenseType{
      /**
       * Defines a permanent license.
       */
      PERMANENT,
      /**
       * Defines a trial license.
       */
      TRIAL,
      /**
       * Defines a subscription type of license.
       */
      SUBSCRIPTION,
      /**
       * Defines an evaluation license for testing.
       */
      EVALUATION,
      /**
       * Defines a license to be used in building a bundled product.
       */
      NOT_FOR_RESALE,
      /**
       * Defines a license for internal development testing purposes.
       */
      DEVELOPMENT
  }
  
  /**
   * Registration name key.
   */
  public static final String REGISTRATION_NAME_KEY = "Registration_Name";

  /**
   * Company key.
   */
  public static final String COMPANY_KEY = "Company";
  /**
   * Category key.
   */
  public static final String CATEGORY_KEY = "Category";
  /**
   * Number of sites key.
   */
  public static final String SITES_KEY = "Number_of_Sites";
  /**
   * Number of licenses key.
   */
  public static final String LICENSES_KEY = "Number_of_Licenses";

  /**
   * Personal license usage.
   */
  public static final String PERSONAL_USE_VALUE = "Personal Use";
  /**
   * The software version key.
   */
  public static final String VERSION_KEY = "Version";
  /**
   * The editions key.
   */
  public static final String COMPONENT_KEY = "Component";
  /**
   * The date key.
   */
  public static final String DATE_KEY = "Date";
  /**
   * The Trial info key.
   */
  public static final String TRIAL_KEY = "Trial";
  /**
   * The Subscription info key.
   */
  public static final String SUBSCRIPTION_KEY = "Subscription";
  /**
   * The Not For Resale info key.
   */
  public static final String NOT_FOR_RESALE_KEY = "Not-For-Resale";
  /**
   * The Development license info key.
   */
  public static final String DEVELOPMENT_KEY = "Development";
  /**
   * The Evaluation info key.
   */
  public static final String EVALUATION_KEY = "EvaluationOnly";
  /**
   * The Maintenance info key.
   */
  public static final String MAINTENANCE_KEY = "Maintenance";
  /**
   * Signature key.
   */
  public static final String SGN_KEY = "SGN";
  /**
   * The number of authors key.
   */
  public static final String AUTHORS_KEY = "Number_of_Authors";
  /**
   * The number of SMEs key.
   */
  public static final String SMES_KEY = "Number_of_SMEs";
  /**
   * The url where the subscription can be renewed.
   */
  private URL renewalUrl;
  /**
   * Base URL for the subscription renewal page.
   */
  private static final String RENEWAL_URL = "http://shop.example/subscription_management/buy_renewal.php";

  /**
   * Extra properties of the license.
   */
  private Properties extraProperties;

  /**
   * Contains license type descriptions as a string that can be used
   * to show details of the license in the printed output.
   */
  private static final Map<LicenseType, String> TYPE_DESCRIPTIONS;
  static {
    // PERMANENT gets no entry, so its lookup returns null.
    HashMap<LicenseType, String> descriptions = new HashMap<>(5);
    descriptions.put(
        LicenseType.TRIAL,
        "Is" + TRIAL_KEY + ": true\n");
    descriptions.put(
        LicenseType.SUBSCRIPTION,
        "Is" + SUBSCRIPTION_KEY + ": true\n");
    descriptions.put(LicenseType.EVALUATION,
        "IsEvaluation: true\n");
    descriptions.put(LicenseType.NOT_FOR_RESALE,
        "Is" + NOT_FOR_RESALE_KEY + ": true\n");
    descriptions.put(LicenseType.DEVELOPMENT,
        "Is" + DEVELOPMENT_KEY + ": true\n");

    TYPE_DESCRIPTIONS = Collections.unmodifiableMap(descriptions);
  }

  /**
   * All editions
   */
  final private static List<String> EDITIONS = Arrays.asList("Professional", "Enterprise");
  
  /**
   * Map with license type as key and license key as value
   */
  private static final Map<LicenseType, String> LICENSE_TYPE_KEYS;
  private static final List<String> PROPERTY_KEYS;

  static {
    EnumMap<LicenseType, String> licenseTypeKeys = new EnumMap<>(LicenseType.class);
    licenseTypeKeys.put(LicenseType.TRIAL, TRIAL_KEY);
    licenseTypeKeys.put(LicenseType.PERMANENT, MAINTENANCE_KEY);
    licenseTypeKeys.put(LicenseType.EVALUATION, EVALUATION_KEY);
    licenseTypeKeys.put(LicenseType.SUBSCRIPTION, SUBSCRIPTION_KEY);
    licenseTypeKeys.put(LicenseType.NOT_FOR_RESALE, NOT_FOR_RESALE_KEY);
    licenseTypeKeys.put(LicenseType.DEVELOPMENT, DEVELOPMENT_KEY);
    LICENSE_TYPE_KEYS = Collections.unmodifiableMap(licenseTypeKeys);

    // Author and SME keys are not in this list.
    String[] keys = new String[] {
        COMPANY_KEY,
        CATEGORY_KEY,
        COMPONENT_KEY,
        VERSION_KEY,
        LICENSES_KEY,
        REGISTRATION_NAME_KEY,
        DATE_KEY,
        TRIAL_KEY,
        SUBSCRIPTION_KEY,
        MAINTENANCE_KEY,
        NOT_FOR_RESALE_KEY,
        DEVELOPMENT_KEY,
        EVALUATION_KEY,
        SITES_KEY,
        SGN_KEY
        };
    PROPERTY_KEYS = Collections.unmodifiableList(
        Arrays.asList(keys));
  }

  /**
   * Constructor build up from a flat properties file.
   * @param props License data presented as text properties.
   * @throws LicenseParseException in case of parsing error
   */
  public License(Properties props) throws LicenseParseException {
    setRegistrationName(props.getProperty(REGISTRATION_NAME_KEY));
    this.setCompany(props.getProperty(COMPANY_KEY));
    // Personal licenses must give exactly the string "1"; " 1" or "01" are rejected. The company
    // is then replaced by PERSONAL_USE_VALUE.
    if ("Personal".equals(props.getProperty(CATEGORY_KEY))) {
      if (!"1".equals(props.getProperty(LICENSES_KEY))) {
        throw new LicenseParseException("Number of licenses cannot be different than 1" +
            " if license category is Personal");
      }
      this.setCompany(PERSONAL_USE_VALUE);
    }
    LicenseChecker.check(props);
    
    sgn = props.getProperty(SGN_KEY);
    
    DateFormat format = createDateFormat();
    try {
      // A missing Date parses as "", which throws ParseException and is reported as unparsable.
      this.setStartDate(format.parse(props.getProperty(DATE_KEY, "").trim()), format);
    } catch (ParseException e) {
      throw new LicenseParseException("Unparsable date: " + props.getProperty(DATE_KEY));
    }

    readLicenseCount(props);

    // The value returned is the day count used for the expiry, and 0 for permanent licenses. The
    // type and the stored duration are set as a side effect.
    int maintMonths = readDuration(props);

    List<String> components = StringListUtil.extractStringList(props.getProperty(COMPONENT_KEY), true, false, null);
    this.setComponents(components);
    extraComponents = resolveExtraComponents(components);
    // Only the first entry of the Version list is kept.
    this.setVersion(StringListUtil.extractStringList(props.getProperty(VERSION_KEY), 
        true, false, null).get(0));
    this.setCategory(props.getProperty(CATEGORY_KEY));

    // The start date is set again here together with the expiry. This runs after the components
    // are resolved, which already read the start date set above.
    setStartAndExpireDate(startDate, maintMonths, format);

    extraProperties = new Properties();

    //Add remaining properties
    extraProperties.putAll(props);

    //Remove known properties
    extraProperties.remove(REGISTRATION_NAME_KEY);
    extraProperties.remove(COMPANY_KEY);
    extraProperties.remove(CATEGORY_KEY);
    extraProperties.remove(LICENSES_KEY);
    extraProperties.remove(SGN_KEY);
    extraProperties.remove(DATE_KEY);
    extraProperties.remove(COMPONENT_KEY);
    extraProperties.remove(VERSION_KEY);
    extraProperties.remove(COMPANY_KEY);
    extraProperties.remove(TRIAL_KEY);
    extraProperties.remove(SUBSCRIPTION_KEY);
    extraProperties.remove(NOT_FOR_RESALE_KEY);
    extraProperties.remove(DEVELOPMENT_KEY);
    extraProperties.remove(EVALUATION_KEY);
    extraProperties.remove(MAINTENANCE_KEY);
    // Matching keys are gathered first and removed after the loop. Removing from a Hashtable key
    // set while iterating it fails fast with ConcurrentModificationException.
    List<Object> contentKeys = new ArrayList<Object>();
    for (Object k : extraProperties.keySet()) {
      // Keys are assumed to be Strings. Marker keys are matched without regard to case or
      // surrounding spaces.
      String keyString = ((String)k).trim().toUpperCase();
      if(keyString.contains("START-LICENSE-KEY")
          || keyString.contains("END-LICENSE-KEY")) {
        contentKeys.add(k);
      }
    }
    for(Object key: contentKeys) {
      extraProperties.remove(key);
    }
   
  }

  /**
   * Reads and sets the license number of licenses from the given properties.
   * 
   * @param props The properties.
   * @throws LicenseParseException If something cannot be parsed.
   */
  private void readLicenseCount(Properties props) throws LicenseParseException{
    // Only one count is read, in the order licenses, then sites, then authors. With none of these
    // present, every count stays 0.
    if (props.containsKey(LICENSES_KEY)) {
      try {
        this.numberOfLicenses = NumberParserUtil.parseInt(props.getProperty(LICENSES_KEY).trim());
      } catch (ro.dalvetec.basic.util.NumberFormatException e) {
        throw new LicenseParseException("Unparsable number of licenses: " + props.getProperty(LICENSES_KEY));
      }
    } else if (props.containsKey(SITES_KEY)) {
      try {
        this.numberOfSites = NumberParserUtil.parseInt(props.getProperty(SITES_KEY).trim());
      } catch (ro.dalvetec.basic.util.NumberFormatException e) {
        throw new LicenseParseException("Unparsable number of sites: " + props.getProperty(SITES_KEY));
      }
    }else if(props.containsKey(AUTHORS_KEY)){
        readAuthorCounts(props);
    }
  }

  /**
   * Read the authors and SMEs count.
   * 
   * @param props The properties.
   * @throws LicenseParseException If something cannot be parsed.
   */
  private void readAuthorCounts(Properties props)
      throws LicenseParseException {
    try {
      this.numberOfAuthors      = NumberParserUtil.parseInt(props.getProperty(AUTHORS_KEY).trim());
    } catch (ro.dalvetec.basic.util.NumberFormatException e) {
      throw new LicenseParseException("Unparsable number of Authors: " + props.getProperty(AUTHORS_KEY));
    }
    try {
      this.numberOfSmes = NumberParserUtil.parseInt(props.getProperty(SMES_KEY).trim());
    } catch (ro.dalvetec.basic.util.NumberFormatException e) {
      throw new LicenseParseException("Unparsable number of SMEs: " + props.getProperty(SMES_KEY));
    }
  }

  /**
   * Read the the duration of the license.
   * 
   * @param props The properties.
   * @return The duration in days, or 0 for permanent licenses.
   * @throws LicenseParseException  If something cannot be parsed.
   */
  private int readDuration(Properties props) throws LicenseParseException{
    // Despite the name, this holds days for every license type.
    Integer maintMonths = 0;
    LicenseType licType = null;

    String evalStr = props.getProperty(EVALUATION_KEY, "false");

    String trial = props.getProperty(TRIAL_KEY);
    String subs = props.getProperty(SUBSCRIPTION_KEY);
    String bundle = props.getProperty(NOT_FOR_RESALE_KEY);
    String internal = props.getProperty(DEVELOPMENT_KEY);
    String maint = props.getProperty(MAINTENANCE_KEY, "");

    boolean durationBased = false;
    
    // Evaluation takes precedence. If several type keys are present, the first match in this chain
    // decides the type.
    if(Boolean.parseBoolean(evalStr.trim())) {
      licType = LicenseType.EVALUATION;
      maintMonths = MAX_DAYS_IN_YEAR;
      durationBased = true;
    }else if (trial != null) {
        licType = LicenseType.TRIAL;
        try {
          // An unparsable trial or subscription length is an error. Not-for-resale and development
          // fall back to 366 days instead.
          maintMonths = NumberParserUtil.parseInt(trial.trim());
          durationBased = true;
        } catch (ro.dalvetec.basic.util.NumberFormatException e) {
          throw new LicenseParseException("Unparsable trial duration: " + trial);
        }
    } else if (subs != null) {
      licType = LicenseType.SUBSCRIPTION;
      try {
        maintMonths = NumberParserUtil.parseInt(subs.trim());
        durationBased = true;
      } catch (ro.dalvetec.basic.util.NumberFormatException e) {
        throw new LicenseParseException("Unparsable license subscription: " + 
            subs);
      }
    }else if (bundle != null) {
      licType = LicenseType.NOT_FOR_RESALE;
      maintMonths = MAX_DAYS_IN_YEAR;
      durationBased = true;
      try {
        maintMonths = NumberParserUtil.parseInt(bundle.trim());
      } catch (ro.dalvetec.basic.util.NumberFormatException e) {
        // Keeps the default duration.
      }
    }else if (internal != null) {
      licType = LicenseType.DEVELOPMENT;
      maintMonths = MAX_DAYS_IN_YEAR;
      durationBased = true;
      try {
        maintMonths = NumberParserUtil.parseInt(internal.trim());
      } catch (ro.dalvetec.basic.util.NumberFormatException e) {
        // Keeps the default duration.
      }
    }else{
      licType = LicenseType.PERMANENT;
      try {
        maintMonths = NumberParserUtil.parseInt(maint.trim());
      } catch (ro.dalvetec.basic.util.NumberFormatException e) {
        throw new LicenseParseException("Unparsable license maintenance: " + maint);
      }
    }
    setLicenseType(licType);
    setDuration(maintMonths);
    // A permanent license returns 0 here while still recording its maintenance value through
    // setDuration.
    return durationBased ? maintMonths : 0;
  }

  /**
   * Constructor which builds up the licence bean.
   *
   * @param registrationName Registration name, not empty.
   * @param company Company name, may be empty.
   * @param licenseType The license type
   * @param duration The maintenance months/or days for trial.
   * @param components All components that this licence can be used for.
   * @param version The software version the licence can be used for.
   * @param category Category of the license.
   * @param noOfLicenses The number of licenses.
   * @throws LicenseParseException if the input cannot be parsed properly
   * @deprecated use {@link #License(String, String, LicenseType, int, Date, List, String, String, int, Properties)}
   */
  @Deprecated
  public License(String registrationName, String company, LicenseType licenseType, int duration,
      Date startDate, List<String> components, String version, String category, int noOfLicenses)
      throws LicenseParseException {
    this(registrationName, company, licenseType, duration,
        startDate, components, version, category, noOfLicenses, createSiteProperties(components, noOfLicenses));
  }

  /**
   * Creates the site properties.
   * 
   * @param components  The components.
   * @param noOfLicenses  The number of licenses.
   * 
   * @return The site properties.
   */
  @Deprecated
  private static Properties createSiteProperties(List<String> components, int noOfLicenses) {
    Properties props = new Properties();
    if (components.get(0).equals("Feedback")) {
      props.put(SITES_KEY, String.valueOf(noOfLicenses));
    }
    return props;
  }

  /**
   * Constructor which builds up the licence bean.
   * 
   * @param registrationName Registration name, not empty.
   * @param company Company name, may be empty.
   * @param licenseType The license type
   * @param duration The maintenance months.
   * @param startDate The license start date.
   * @param components All components that this licence can be used for.
   * @param version The software version the licence can be used for.
   * @param category Category of the license.
   * @param noOfLicenses The number of licenses.
   * @param extraProperties Extra properties required in Oxygen.
   * @throws LicenseParseException if the input can't be parsed properly
   */
  public License(String registrationName, String company, LicenseType licenseType, int duration,
      Date startDate, List<String> components, String version, String category, int noOfLicenses, 
      Properties extraProperties)
      throws LicenseParseException {
    this.extraProperties = extraProperties;
    // Evaluation licenses always last MAX_DAYS_IN_YEAR (366) days, whatever duration is passed.
    if(licenseType == LicenseType.EVALUATION) {
      duration = MAX_DAYS_IN_YEAR;
    }
    setRegistrationName(registrationName);
    this.setCompany(company);
    this.setLicenseType(licenseType);
    this.setDuration(duration);
    this.setComponents(components);
    this.setVersion(version);
    //skip SVN prefix
    if (category.startsWith("SVN-")) {
      category = category.substring("SVN-".length());
    }
    this.setCategory(category);

    // Permanent licenses pass 0, so their expiry equals their start date.
    setStartAndExpireDate(startDate, licenseType != LicenseType.PERMANENT ? duration : 0, createDateFormat());
    // When the first component is "Feedback", the count is stored as sites rather than licenses.
    // createSiteProperties uses the same rule.
    if(components.get(0).equals("Feedback")) {
      this.numberOfSites = noOfLicenses;
    }else {
      this.numberOfLicenses = noOfLicenses;
    }
    // This must stay after setStartAndExpireDate, because resolveExtraComponents reads startDate.
    this.extraComponents = resolveExtraComponents(components);
    if(extraProperties.containsKey(AUTHORS_KEY)) {
        // These values are parsed with Integer.parseInt, so non-numeric text throws
        // NumberFormatException, not LicenseParseException.
        this.numberOfAuthors = Integer.parseInt(extraProperties.getProperty(AUTHORS_KEY));
        this.numberOfSmes = Integer.parseInt(extraProperties.getProperty(SMES_KEY));
    }
   
  }

  /**
   * Gets the date format used on Oxygen without having to create an instance of this class.
   *
   * @return The date format.
   */
  public static DateFormat createDateFormat() {
    // A new instance is created on each call because SimpleDateFormat is not thread-safe. The
    // pattern reads "03-07-2024" as March 7.
    return new SimpleDateFormat("MM-dd-yyyy", Locale.US);
  }
  
  /**
   * Sets a registration name (with content check)
   * 
   * @param registrationName The registration name
   * @throws LicenseParseException If the registration name is null of empty.
   */
  private void setRegistrationName(String registrationName) throws LicenseParseException {
    if(registrationName != null) {
      registrationName = registrationName.trim();
    }
    // The name is trimmed before the check, so a name of only spaces is rejected.
    if (registrationName == null || registrationName.isEmpty()) {
      throw new LicenseParseException("Registration name cannot be void");
    }
    this.registrationName = registrationName;
  }

  /**
   * Resolves the extra components provided by the given editions.
   *
   * @param components the components
   * 
   * @return the extra components
   */
  private List<String> resolveExtraComponents(List<String> components) {
    // The year is read in the default time zone. Only licenses starting before CUTOVER_YEAR get
    // extra components.
    if (new Calendar.Builder().setLocale(Locale.US).setInstant(startDate.toInstant().toEpochMilli()).build().get(Calendar.YEAR) < CUTOVER_YEAR) {
      // Web-Author matches on the part before '@', so "Web-Author@x" also counts. It is checked
      // first because Map.of has no fixed iteration order.
      if (components.stream().anyMatch(comp -> comp.split("@")[0].equals("Web-Author")  )) {
        return EXTRA_COMPONENTS_BY_EDITION.get("Web-Author");
      } else {
        for (Map.Entry<String, List<String>> e : EXTRA_COMPONENTS_BY_EDITION.entrySet()) {
          // Other editions need an exact component name here, with no '@' split.
          if (components.contains(e.getKey())) {
            return e.getValue();
          }
        }
      }
    }
    return new ArrayList<>();
  }
  

  /**
   * Sets the components
   *
   * @param components the components
   * @throws LicenseParseException if components are null or empty
   */
  public void setComponents(List<String> components) throws LicenseParseException {
    if (components == null || components.isEmpty()) {
      throw new LicenseParseException("Components cannot be null");
    }

    // Trimming happens in place, so the caller's list changes and must support set.
    for (int i = 0; i < components.size(); i++) {
      components.set(i, components.get(i).trim());
    }
    this.components = components;
  }

  /**
   * Sets the company
   *
   * @param company the company
   */
  private void setCompany(String company) {
    // A null company becomes "", so getCompany never returns null.
    this.company = company == null ? "" : company.trim();
  }

  /**
   * Sets the version
   *
   * @param version the version
   * @throws LicenseParseException if it can't be parsed
   */
  private void setVersion(String version) throws LicenseParseException {
    if (version == null || version.trim().isEmpty()) {
      throw new LicenseParseException("Version cannot be void");
    }

    this.version = version.trim();
  }

  /**
   * Sets the type of the license (trial or permanent)
   *
   * @param licenseType the license type
   */
  private void setLicenseType(LicenseType licenseType) {
    this.licenseType = licenseType;
  }

  /**
   * Sets the months of maintenance
   *
   * @param duration the duration
   */
  private void setDuration(int duration) {
    this.duration = duration;
  }

  /**
   * Set the license startDate date.
   *
   * @param startDate the start date
   * @param dateFormat the date format
   */
  private void setStartDate(Date startDate, DateFormat dateFormat) {
    try {
      // Remove time from startDate.
      String formatedStringDate = dateFormat.format(startDate);
      this.startDate = dateFormat.parse(formatedStringDate);
    } catch (ParseException | NumberFormatException parseException) {
      // If the round trip fails, the date is kept as given, time included.
      this.startDate = startDate;
    }
  }

  /**
   * Set the start date and the end date.
   *
   * @param startDate the start date
   * @param duration license duration in days
   * @param dateFormat  the date format
   */
  private void setStartAndExpireDate(Date startDate, int duration, DateFormat dateFormat) {
    setStartDate(startDate, dateFormat);
    long startTime = this.startDate.getTime();
    // A zero or negative duration leaves expireDate equal to the start date, which is how
    // permanent licenses end up.
    if (duration > 0) {
      // The long literal makes the product a long. In int arithmetic, 25 days would be
      // 2,160,000,000 ms, which is past the int maximum of 2,147,483,647 and would wrap.
      startTime += duration * 86400000l;
    }
    this.expireDate = new Date(startTime); 
  }
  
  /**
   * Sets the category
   *
   * @param category the category
   * @throws LicenseParseException if the category is not valid
   */
  private void setCategory(String category) throws LicenseParseException {
    if (category == null || category.trim().isEmpty()) {
      throw new LicenseParseException("License category cannot be void");
    }

    this.category = category.trim();
  }

  /**
   * Adds a signature to the end of the registered name.
   *
   * @param sign the signature
   */
  public void addSignature(LicenseSignature sign) {
    if (sign != null) {
      // The name becomes "Name <<sig>>". A null signature leaves it unchanged.
      registrationName = registrationName + SIGNATURE_OPEN + sign.toString() + SIGNATURE_CLOSE;
    }
  }

  /**
   * Gets the raw registration name.
   *
   * @return the raw registration name
   */
  public String getRawRegistrationName() {
    return registrationName;
  }

  /**
   * Gets the registration name, that cannot be null or empty.
   *
   * @return the registration name
   */
  public String getRegistrationName() {
    String cleanRegisteredName = registrationName;
    // The signature is cut first, then the redundancy suffix, because the suffix sits before "
    // <<". For example, "Team - Redundancy <<x>>" becomes "Team". A match at position 0 is not
    // cut.
    int signaturePos = registrationName.indexOf(SIGNATURE_OPEN);
    if (signaturePos > 0) {
      cleanRegisteredName = registrationName.substring(0, signaturePos);
    }
    int redundancySign = cleanRegisteredName.lastIndexOf(REDUNDANCY_SUFFIX);
    if (redundancySign > 0) {
      cleanRegisteredName = cleanRegisteredName.substring(0, redundancySign);
    }
    return cleanRegisteredName;
  }

  /**
   * Gets the company, may be an empty string
   *
   * @return the company
   */
  public String getCompany() {
    return company;
  }

  /**
   * Gets the version
   *
   * @return the version
   */
  public String getVersion() {
    return version;
  }

  /**
   * Returns the full list of components.
   *
   * @return components with extras
   */
  public List<String> getAllComponents() {
    if(extraComponents == null || extraComponents.isEmpty()) {
      return components;
    }
    List<String> res = new ArrayList<>(components);
    res.addAll(extraComponents);
    return res;
  }
  
  /**
   * Gets the components
   *
   * @return the components
   */
  public List<String> getComponents() {
    return components;
  }

  /**
   * Gets the duration
   *
   * @return the duration
   */
  public int getDuration() {
    return duration;
  }

  /**
   * Gets the start date.
   *
   * @return the start date.
   */
  public Date getStartDate() {
    return startDate;
  }
  
  /**
   * Gets the end date.
   *
   * @return the end date.
   */
  public Date getExpireDate() {
    return expireDate;
  }

  /**
   * Gets the category
   *
   * @return the category
   */
  public String getCategory() {
    return category;
  }

  /**
   * Gets the signature
   *
   * @return the signature
   */
  public String getSignature() {
    String signature = null;
    if (registrationName != null) {
      // The last " <<" is used. Text that does not end in ">>" gives null.
      int pos = registrationName.lastIndexOf(SIGNATURE_OPEN);
      if (pos > 0) {
        String rest = registrationName.substring(pos + SIGNATURE_OPEN.length());
        if (rest.endsWith(SIGNATURE_CLOSE)) {
          signature = rest.substring(0, rest.length() - SIGNATURE_CLOSE.length());
        }
      }
    }
    return signature;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(126)
    .append("License for: ").append(registrationName).append('\n')
    .append("License category: ").append(category).append('\n')
    .append("Company: ").append(company).append('\n');

    // PERMANENT has no description, so nothing is printed for it.
    String typeDesc = TYPE_DESCRIPTIONS.get(getLicenseType());
    if(typeDesc != null) {
      sb.append(typeDesc);
    }
    // No duration line is printed for not-for-resale or subscription licenses. Permanent licenses
    // label it Maintenance.
    if(!isNotForResale() && !isSubscription()) {
      sb.append(getLicenseType() != LicenseType.PERMANENT ? "Duration: " : "Maintenance: ")
        .append(duration).append('\n');
    }
    return sb.append("Licenses: ").append(numberOfLicenses).append('\n')
    .append("Components: ").append(components).append('\n')
    .append("Version: ").append(version).append('\n')
    .append("Start date: ").append(startDate).append('\n')
    .append("Expire date: ").append(expireDate).append('\n').toString();
  }

  /**
   * Get number of licenses.
   *
   * @return number of licenses
   */
  public int getNumberOfLicenses() {
    return numberOfLicenses;
  }

  /**
   * Get number of sites.
   *
   * @return number of sites
   */
  public int getNumberOfSites() {
    return numberOfSites;
  }

  @Override
  public boolean equals(Object obj) {
    boolean strict = this == obj;
    if(!strict && (obj != null) && (obj.getClass() == getClass())) {
      License other = (License)obj;
      // Sites, authors, SMEs, expiry and extra properties are not compared.
      strict = getLicenseType() == other.getLicenseType() && this.duration == other.duration 
          && this.numberOfLicenses == other.numberOfLicenses
          && Equaler.verifyEquals(this.registrationName, other.registrationName)
          && Equaler.verifyEquals(this.company, other.company)
          && Equaler.verifyEquals(this.startDate, other.startDate)
          && Equaler.verifyEquals(this.components, other.components)
          && Equaler.verifyEquals(this.version, other.version)
          && Equaler.verifyEquals(this.category, other.category);
    }
    return strict;
  }


  @Override
  public int hashCode() {
    // This uses only fields that equals also compares, which keeps equal objects at equal hashes.
    // Keep it that way if either method changes.
    int sum = getLicenseType().hashCode() + duration;
    if(registrationName != null) {
      sum += registrationName.hashCode();
    }
    if(category != null) {
      sum += category.hashCode();
    }
    return sum;
  }
  
  /**
   * If the license category is floating
   * @param category The license type
   * @return true if is floating 
   */
  public static boolean isFloating(String category) {
    return category != null && category.endsWith(FLOATING_SUFFIX);
  }

  /**
   * If the license category is a special edition 
   * @param category The license type
   * @return true if is a special edition
   */
  public static boolean isMultiEdition(String category) {
    return EDITIONS.contains(category);
  }

  /**
   * 
   * Put the license information in a {@link Properties} object.
   * @param props the properties object to be loaded
   */
  public void toProperties(Properties props) {

    props.put(REGISTRATION_NAME_KEY, registrationName);
    props.put(COMPANY_KEY, company);
    
    DateFormat dateFormat = createDateFormat();
    props.put(DATE_KEY, dateFormat.format(startDate));
    putLicenseTypeProperty(props, getLicenseType());
    // The license count is written only when there are no sites or authors. Those counts travel
    // through extraProperties instead.
    if(numberOfSites <=0 && numberOfAuthors<=0 && numberOfLicenses>0) {
      props.put(LICENSES_KEY, String.valueOf(numberOfLicenses));
    }
    props.put(CATEGORY_KEY, category);
    props.put(SGN_KEY, sgn);   
    StringBuilder builder = new StringBuilder();
    StringBuilder versionbuilder = new StringBuilder();
    int componentLen = components.size();
    for (int i = 0; i < componentLen; i++) {
      builder.append(components.get(i));
      if (i < componentLen - 1) {
        builder.append(", ");
      }
    }
    versionbuilder.append(version);
    
    props.put(COMPONENT_KEY, builder.toString());
    props.put(VERSION_KEY, versionbuilder.toString());
    // we still need to output extra properties
    props.putAll(extraProperties);
  }

  /*
   * Puts the property according to the license type.
   */
  private void putLicenseTypeProperty(Properties props, LicenseType licenseType) {
    switch (licenseType) {
      case TRIAL:
      case PERMANENT:
      case SUBSCRIPTION:
      case NOT_FOR_RESALE:
      case DEVELOPMENT:
          // Permanent licenses write their duration under Maintenance, the key readDuration parses
          // for them.
          props.put(LICENSE_TYPE_KEYS.get(licenseType), String.valueOf(duration));
        break;
      case EVALUATION:
        // Only "true" is written, since reading an evaluation license forces 366 days anyway.
        props.put(EVALUATION_KEY, "true");
        break;
      default:
        System.err.println("Unknown type of license: " + licenseType);
        break;
    }
  }
  
  /**
   * Gets the version for a named component.
   * 
   * @param component The component
   * @return The license version of named component or null if the component is not licensed.
   */
  public String getVersionForComponent(String component) {
    // Matching is exact, and extra components are not considered.
    if (component != null && components.contains(component)) {
      return version;
    }

    return null;
  }
  
  /**
   * Gets the SGN property value.
   * @return The SGN property value.
   */
  public String getSgn() {
    return sgn;
  }
  
  /**
   * Sets the SGN property value.
   * 
   * @param sgn The SGN property value.
   */
  public void setSgn(String sgn) {
    this.sgn = sgn;
  }
  
  /**
   * If is a permanent license or not
   * @return true if is permananet false otherwise
   */
  public boolean isPermanent() {
    return getLicenseType() == LicenseType.PERMANENT;
  }

  /**
   * If is a evaluation license or not
   * @return true if is evaluation false otherwise
   */
  public boolean isEvaluation() {
    return getLicenseType() == LicenseType.EVALUATION;
  }

  /**
   * If is a subscription license or not
   * @return true if is an subscription false otherwise
   */
  public boolean isSubscription() {
    return getLicenseType() == LicenseType.SUBSCRIPTION;
  }

  /**
   * If is a "not for resale" license or not
   * @return true if is a "not for resale" license false otherwise
   */
  public boolean isNotForResale() {
    return getLicenseType() == LicenseType.NOT_FOR_RESALE;
  }
  
  /**
   * If is a trial license or not
   * @return true if is trial false otherwise
   */
  public boolean isTrial() {
    return getLicenseType() == LicenseType.TRIAL;
  }
  
  /**
   * If is a development license or not
   * @return true if is development false otherwise
   */
  public boolean isDevelopment() {
    return getLicenseType() == LicenseType.DEVELOPMENT;
  }

  /**
   * If is a floating category
   * @return true if is a floating category false otherwise
   */
  public boolean isFloatingCategory() {
    return isFloating(category);
  }

  /**
   * If is a special edition
   * @return true if is a special edition false otherwise
   */
  public boolean isMultiEditionCategory() {
    return isMultiEdition(category);
  }
  
  /**
   * Returns the licenseType of the license.
   *
   * @return the licenseType
   * @see #setLicenseType(LicenseType)
   */
  public LicenseType getLicenseType() {
    return licenseType;
  }

  /**
   * Returns <code>true</code> if the license is a redundancy license.
   * 
   * @return <code>true</code> if the license is a redundancy license.
   */
  public boolean isRedundancy() {
    String registeredName = registrationName;
    int signaturePos = registrationName.indexOf(SIGNATURE_OPEN);
    if (signaturePos > 0) {
      registeredName = registrationName.substring(0, signaturePos);
    }
    // Unlike getRegistrationName, the suffix counts only at the very end of the name once the
    // signature is removed.
    return registeredName.endsWith(REDUNDANCY_SUFFIX);
  }
  
  /**
   * @return property keys.
   */
  public static List<String> getExtraComponentKeys() {
    // This returns the fixed list of known property keys, which cannot be modified.
    return PROPERTY_KEYS;
  }

  /**
   * @param renewalUrl the renewalUrl to set
   */
  public void setRenewalUrl(URL renewalUrl) {
    this.renewalUrl = renewalUrl;
  }
  
  /**
   * @return the renewalUrl
   */
  public URL getRenewalUrl() {
    return renewalUrl;
  }
  
  /**
   * @return The renewal URL for this license.
   */
  public String buildRenewalUrl() {
    StringBuilder renewalUrl = new StringBuilder(RENEWAL_URL);
    if(getLicenseType() == LicenseType.SUBSCRIPTION) {
      // MessageFormat uses locale grouping, so 1500 licenses appear as "1,500" in English. The
      // components are inserted in list form, for example "[A, B]".
      String str = MessageFormat.format(
          "?Category={0}&Component={1}&Number_of_Licenses={2}&Subscription={3}",
          category, components, numberOfLicenses, DAYS_IN_LEAP_YEAR);
      renewalUrl.append(str);
    }
    return renewalUrl.toString();
  }

  /**
   * Gets the extra properties of this license.
   * 
   * @return The extra properties (may be <code>null</code>).
   */
  public Properties getExtraProperties() {
    return extraProperties;
  }
}
