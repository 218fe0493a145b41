package com.valtevik.chemistry.fop;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.fop.apps.FopFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.basic.xml.BasicXmlUtil;
import ro.dalvetec.ecss.css.FontFaceDefinitionSrcParser.FontLocation;
import ro.dalvetec.ecss.css.FontFaceDefinitionSrcParser.FontLocationType;
import ro.dalvetec.ecss.css.csstopdf.facade.PrettyPrinterFacade;
import ro.dalvetec.exml.view.FontLoadInfo;

/**
 * Builds the configuration for FOP.
 */
public class FopConfigBuilder {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FopConfigBuilder.class);

  /**
   * FOP configuration file param to inject font triplets.
   */
  private static final String FONT_TRIPLETS_PARAM = "${PARAM_FONT_TRIPLETS}";
  
  /**
   * FOP configuration file param to inject font substitutions.
   */
  private static final String FONT_SUBSTITUTIONS_PARAM = "${PARAM_FONT_SUBSTITUTIONS}";

  /**
   * FOP configuration file param to inject fonts directory.
   */
  private static final String FONTS_DIR_PARAM = "${PARAM_FONTS_DIR}";

  /**
   * FOP configuration file param to inject hyphenation directory.
   */
  private static final String HYPH_DIR_PARAM = "${PARAM_HYPH_DIR}";

  /**
   * FOP configuration file param to inject image resolution.
   */
  private static final String IMAGE_RESOLUTION_DPI_PARAM = "${PARAM_IMAGE_RESOLUTION_DPI}";

  /**
   * FOP configuration file param to inject PDF_UA mode.
   */
  private static final String PDF_UA_MODE_PARAM = "${PARAM_ENABLE_PDF_UA_MODE}";

  /**
   * FOP configuration file param to inject PDF_A mode.
   */
  private static final String PDF_A_MODE_PARAM = "${PARAM_PDF_A_MODE}";
  
  /**
   * FOP configuration file param to inject PDF version.
   */
  private static final String PDF_VERSION_PARAM = "${PARAM_PDF_VERSION}";
  
  /**
   * FOP configuration file param to inject the cache file path.
   */
  private static final String CACHE_FILE_PARAM = "${CACHE_FILE}";

  /**
   * FOP configuration file param to inject the state of the "noprinthq" permission.
   */
  private static final String NOPRINTHQ_PARAM = "${PARAM_NOPRINTHQ}";

  /**
   * FOP configuration file param to inject the state of the "noassembledoc" permission.
   */
  private static final String NOASSEMBLEDOC_PARAM = "${PARAM_NOASSEMBLEDOC}";

  /**
   * FOP configuration file param to inject the state of the "noaccesscontent" permission.
   */
  private static final String NOACCESSCONTENT_PARAM = "${PARAM_NOACCESSCONTENT}";

  /**
   * FOP configuration file param to inject the state of the "nofillinforms" permission.
   */
  private static final String NOFILLINFORMS_PARAM = "${PARAM_NOFILLINFORMS}";

  /**
   * FOP configuration file param to inject the state of the "noannotations" permission.
   */
  private static final String NOANNOTATIONS_PARAM = "${PARAM_NOANNOTATIONS}";

  /**
   * FOP configuration file param to inject the state of the "noprint" permission.
   */
  private static final String NOPRINT_PARAM = "${PARAM_NOPRINT}";

  /**
   * FOP configuration file param to inject the state of the "nocopy" permission.
   */
  private static final String NOCOPY_PARAM = "${PARAM_NOCOPY}";

  /**
   * FOP configuration file param to inject the state of the "noedit" permission.
   */
  private static final String NOEDIT_PARAM = "${PARAM_NOEDIT}";

  /**
   * FOP configuration file param to inject the user password.
   */
  private static final String USER_PASSWORD_PARAM = "${PARAM_USER_PASSWORD}";

  /**
   * FOP configuration file param to inject the owner password.
   */
  private static final String OWNER_PASSWORD_PARAM = "${PARAM_OWNER_PASSWORD}";
  
  /**
   * FOP configuration file param to inject the keystore file containing
   * certificate for signing.
   */
  private static final String KEYSTORE_FILE_PARAM = "${PARAM_KEYSTORE_FILE}";
  
  /**
   * FOP configuration file param to inject the signature name.
   */
  private static final String SIGNNAME_PARAM = "${PARAM_SIGNNAME}";
  
  /**
   * FOP configuration file param to inject the signature location.
   */
  private static final String SIGNLOCATION_PARAM = "${PARAM_SIGNLOCATION}";
  
  /**
   * FOP configuration file param to inject the signing reason.
   */
  private static final String SIGNREASON_PARAM = "${PARAM_SIGNREASON}";
  
  /**
   * FOP configuration file param to inject the password for signing.
   */
  private static final String SIGNPASSWORD_PARAM = "${PARAM_SIGNPASSWORD}";

  /**
   * FOP configuration file param to inject the encryption parameters: passwords and permissions.
   */
  private static final String ENCRYPTION_PARAMS_PARAM = "${PARAM_ENCRYPTION_PARAMS}";

  /**
   * FOP configuration file param to inject the signature parameters: certificate file, passwords.
   */
  private static final String SIGN_PARAMS_PARAM = "${PARAM_SIGN_PARAMS}";

  /**
   * Fop configuration file name.
   */
  public static final String FOP_CONFIG_FILE_NAME = "chemistry-fop.xconf";

  /**
   * Fop configuration file path.
   */
  public static final String FOP_CONFIG_FILE_PATH = ChemistryConstants.CONFIG + File.separator + FOP_CONFIG_FILE_NAME;

  /**
   * The normal style value from a font-face declaration.
   */
  private static final String NORMAL_STYLE = "normal";

  /**
   * The FOP configuration.
   */
  private String configuration;

  /**
   * List containing the downloaded fonts.
   */
  private final List<File> downloadedFonts = new ArrayList<File>();

  /**
   * The PDF Chemistry options.
   */
  private OxygenPDFChemistryOptions options;

  /**
   * Constructor.
   * 
   * @param outputFileProvider  The output file provider.
   * @param fontLoadProvider    The font load provider.
   * @param options             The options.
   */
  public FopConfigBuilder(OutputFileProvider outputFileProvider, FontLoadProvider fontLoadProvider, OxygenPDFChemistryOptions options) {
    this.options = options;
    // A null template leaves the configuration null, and getConfigurationStream will then throw
    // when called.
    String config = loadConfigTemplate(outputFileProvider);
    if (config != null) {
      StringBuilder fontTriplets = new StringBuilder();
      StringBuilder fontSubst = new StringBuilder();
      if (fontLoadProvider != null) {
        List<FontLoadInfo> totalFontsLoads = fontLoadProvider.getFontLoads();
        if (totalFontsLoads != null) {
          // Register direct font locations in FOP configuration.
          for(FontLoadInfo fontLoadInfo: totalFontsLoads) {
            // The unfilled template is passed so that available system fonts can be queried with a
            // configuration that has no font triplets yet.
            collectFontLocations(fontLoadInfo, outputFileProvider, options.getFontsDir(), config, fontTriplets, fontSubst);
          }
        }
      }

      // Placeholders for fonts are filled after all font loads are collected, because fillTemplate
      // replaces every occurrence at once and a later call would find nothing left to replace.
      config = fillTemplate(fontTriplets, fontSubst, config, options);
      
      // Show the configuration for debug purposes, with the passwords masked.
      if (LOGGER.isDebugEnabled()) {
        // Only the text of password, user-password and owner-password elements is masked; the
        // backreference \2 makes the closing tag match the opening one. The values are escaped, so
        // none holds a '<'.
        String loggedConfig = config.replaceAll(
            "(<(user-password|owner-password|password)>)[^<]*(</\\2>)", "$1***$3");
        LOGGER.debug("FOP Configuration file:\n{}", PrettyPrinterFacade.prettyPrint(loggedConfig));
      }
    }
    this.configuration = config;
  }

  /**
   * Adds to the configuration the first font location of the given font that can be used.
   * 
   * @param fontLoadInfo        The font load information.
   * @param outputFileProvider  The output file provider.
   * @param fontsDir            The fonts directory.
   * @param config              The configuration template.
   * @param fontTriplets        Collects the font-triplet elements.
   * @param fontSubst           Collects the font substitutions.
   */
  private void collectFontLocations(FontLoadInfo fontLoadInfo, OutputFileProvider outputFileProvider, File fontsDir, String config, StringBuilder fontTriplets, StringBuilder fontSubst) {
    // Built at most once per font load, and only when a non-remote location is reached, since
    // building it creates a FopFactory.
    Set<String> systemFonts = null;
    // Construct fonts triplets.
    @SuppressWarnings({ "unchecked", "rawtypes" })
    List<FontLocation> locations = (List<FontLocation>) (List) fontLoadInfo.getFontLocations();
    // Locations are tried in declaration order and only the first that succeeds is registered; a
    // failing one is logged and skipped.
    boolean loadSuccess = false;
    for (FontLocation fontLocation : locations) {
      String fontFamily = fontLoadInfo.getFontFamily();
      String fontStyle = fontLoadInfo.getFontStyle();
      String fontWeight = fontLoadInfo.getFontWeight();
      boolean simulateStyle = fontLoadInfo.isSimulateStyle();

      // The oblique style is mapped to italic.
      if ("oblique".equals(fontStyle)) {
        fontStyle = "italic";
      }
      if (FontLocationType.REMOTE == fontLocation.getType()) {
        try {
          // Relative locations resolve against the URL of the stylesheet that declared the font,
          // e.g. "f.ttf" against file:/a/b.css gives file:/a/f.ttf.
          URL resolvedFontLocation = new URL(fontLocation.getCssURL(), fontLocation.getRemoteLocation());
          // A local font file must exist.
          if ("file".equals(resolvedFontLocation.getProtocol())) {
            // The URL is rebuilt from protocol, host, port and path, dropping any query or
            // fragment before conversion to a File.
            File localFontFile = new File(new URL(resolvedFontLocation.getProtocol(), resolvedFontLocation.getHost(),
                resolvedFontLocation.getPort(), resolvedFontLocation.getPath()).toURI());
            if (!localFontFile.exists()) {
              // Thrown so a missing local file takes the IOException branch, gets logged, and the
              // next location is tried.
              throw new IOException("File does not exist.");
            }
          } else {
            // The URL contains a remote location so download the font.
            File fontFile = downloadFont(resolvedFontLocation);
            // Recorded so deleteDownloadedFonts can remove the file after rendering.
            downloadedFonts.add(fontFile);
            // The triplet points at the downloaded copy, not the remote URL.
            resolvedFontLocation = fontFile.toURI().toURL();
          }
          // The subfont (TrueType Collection)
          String subFont = null;
          // If the font URL references a TrueType Collection (TTC), the
          // sub-font is selected based on the font family.
          if (resolvedFontLocation.getFile().endsWith(".ttc")) {
            // For a collection the family name picks the member font, so the family must match a
            // name inside the .ttc file.
            subFont = fontFamily;
          }
          // Values are escaped into single-quoted attributes; a missing style or weight defaults to
          // "normal".
          String fontConfig =
              (" <font embed-url='" + escapeXml(resolvedFontLocation.toString()) + "'" + (subFont != null ? " sub-font='" + escapeXml(subFont) + "'" : "")
                  + (simulateStyle ? " simulate-style='true'" : "")
                  + ">"
                  + "     <font-triplet name='" + escapeXml(fontFamily) + "'"
                  + " style='" + (fontStyle != null ? escapeXml(fontStyle) : NORMAL_STYLE) + "'"
                  + " weight='" + (fontWeight != null ? escapeXml(fontWeight) : NORMAL_STYLE) + "'/>"
                  + " </font>\n");
          // We append this configuration into the fop configuration file.
          fontTriplets.append(fontConfig);
          loadSuccess = true;
        } catch (MalformedURLException | URISyntaxException e) {
          LOGGER.warn("The font location specified in the font face declaration for '{}' is not an URI: {}",
              fontFamily, fontLocation.getRemoteLocation());
        } catch (IOException e) {
          LOGGER.warn("The font '{}' cannot be loaded from URI: {} because: {}",
              fontFamily, fontLocation.getRemoteLocation(), e.getMessage());
        }
      } else {
        // Check if the font exists
        if (systemFonts == null) {
          systemFonts = getAvailableFontNames(outputFileProvider, config, fontsDir);
        }
        // Local names match only if FOP sees them among the fonts it detects with the fonts
        // directory configured; an empty set makes every local location fail.
        if (systemFonts != null && systemFonts.contains(fontLocation.getLocalFontName()) ) {
          // A substitution maps the CSS family, style and weight onto the detected local family
          // rather than embedding a file.
          String subst = (" <substitution>\n" +
                          "   <from font-family='" + escapeXml(fontFamily) + "'" +
                          " font-style='" + (fontStyle != null ? escapeXml(fontStyle) : NORMAL_STYLE) + "'" +
                          " font-weight='" + (fontWeight != null ? escapeXml(fontWeight) : NORMAL_STYLE) + "'/>" +
                          "   <to font-family='" + escapeXml(fontLocation.getLocalFontName()) + "'/>" +
                          " </substitution>");
          fontSubst.append(subst);
          loadSuccess = true;
        }
      }
      if (loadSuccess) {
        // Load the first one available
        break;
      }
    }
  }

  /**
   * Get the list of available font families.
   * 
   * @param outputFileProvider  The output file provider
   * @param config              The configuration template.
   * @param fontsDir            The fonts directory
   * 
   * @return  The list of available fonts.
   */
  private Set<String> getAvailableFontNames(OutputFileProvider outputFileProvider, String config, final File fontsDir) {
    // Stays empty if the template is null or FOP cannot parse the configuration.
    Set<String> res = new HashSet<String>(0);
    try {
      if ( config != null ) {
        // Only the fonts directory is overridden; every other option comes from a fresh default
        // options object, so security and signing settings of the real options do not affect this
        // probe.
        config = fillTemplate(null, null, config, new OxygenPDFChemistryOptions() {
          @Override
          public File getFontsDir() {
            return fontsDir;
          }
        });
        // The output file URI is the base for resolving relative paths in the configuration.
        final FopFactory fopFactory =
            FopFactory.newInstance(
                outputFileProvider.getFile().toURI(),
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        res = (new FontFamilies()).getFontFamilies(fopFactory);
      }
    } catch (SAXException | IOException e) {
      // An empty set is returned.
      LOGGER.warn("Cannot detect the fonts available to FOP.", e);
    }
    return res;
  }
  
  /**
   * Fill the FOP configuration template.
   * 
   * @param fontTriplets      The font-triplet elements.
   * @param fontSubst         The fonts substitution.
   * @param config            The configuration template.
   * @param options           The options
   * 
   * @return  The resolved configuration.
   */
  private String fillTemplate(StringBuilder fontTriplets, StringBuilder fontSubst,
                              String config, OxygenPDFChemistryOptions options) {
    // Insert the font triplets
    if (fontTriplets != null) {
      // Each replace substitutes every occurrence of the placeholder; null font collections clear
      // it.
      config = config.replace(FONT_TRIPLETS_PARAM, fontTriplets);
    } else {
      config = config.replace(FONT_TRIPLETS_PARAM, "");
    }
    if (fontSubst != null) {
      config = config.replace(FONT_SUBSTITUTIONS_PARAM, fontSubst);
    } else {
      config = config.replace(FONT_SUBSTITUTIONS_PARAM, "");
    }
    
    // Add the fonts directory.
    if (options.getFontsDir() != null) {
      // Recursive scanning covers all subfolders.
      String configFontsDir = "<directory recursive=\"true\">" + escapeXml(options.getFontsDir().getAbsolutePath()) + "</directory>";
      config = config.replace(FONTS_DIR_PARAM, configFontsDir);
    } else {
      config = config.replace(FONTS_DIR_PARAM, "");
    }
    
    // Add the hyphenation directory.
    if (options.getHyphDir() != null) {
      // Hyphenation base is written as a URI while the fonts directory is an absolute path.
      String configHyphDir = "<hyphenation-base>" + escapeXml(options.getHyphDir().toURI().toString()) + "</hyphenation-base>";
      config = config.replace(HYPH_DIR_PARAM, configHyphDir);
    } else {
      config = config.replace(HYPH_DIR_PARAM, "");
    }

    // Define the image resolution - DPI
    config = config.replace(IMAGE_RESOLUTION_DPI_PARAM, String.valueOf(options.getImageResolutionDPI()));

    // Set the PDF version if necessary.
    if (options.getPDFVersion() != null) {
      config = config.replace(PDF_VERSION_PARAM, "<version>" + options.getPDFVersion() + "</version>");
    } else {
      config = config.replace(PDF_VERSION_PARAM, "");
    }

    // Enable/Disable PDF/UA mode.
    if (options.isPdfUA()) {
      // Only PDF/UA-1 is produced; any other value is not supported here.
      config = config.replace(PDF_UA_MODE_PARAM, "<pdf-ua-mode>PDF/UA-1</pdf-ua-mode>");
    } else {
      config = config.replace(PDF_UA_MODE_PARAM, "");
    }

    // Set the PDF A or B mode if necessary.
    if (options.getPdfA() != null) {
      config = config.replace(PDF_A_MODE_PARAM, "<pdf-a-mode>" + options.getPdfA() + "</pdf-a-mode>");
    } else {
      config = config.replace(PDF_A_MODE_PARAM, "");
    }
    try {
      // Provide the cache file.
      config = config.replace(
          CACHE_FILE_PARAM,
          escapeXml(new WorkspaceFolders(options).getCacheDirectory().toURI().toURL().toString()));
    } catch (MalformedURLException e) {
      LOGGER.warn("Cannot determine the chemistry cache file.", e);
      // Clearing keeps the literal placeholder out of the final configuration.
      config = config.replace(CACHE_FILE_PARAM,  "");
    }

    // Fill encryption
    config = fillEncryptionParams(config, options);
    
    // Fill signing.
    config = fillSignParams(config, options);

    return config;
  }

  /**
   * Fill the encryption parameters, passwords and permissions.
   * 
   * @param config    The configuration file.
   * @param options   The options.
   * 
   * @return The resolved configuration.
   */
  private String fillEncryptionParams(String config, OxygenPDFChemistryOptions options) {
    // Security disabled removes the whole block, so no permission or password placeholder ever
    // appears.
    if (!options.isPdfSecurityEnabled()) {
      // Clear the encryption params.
      config = config.replace(ENCRYPTION_PARAMS_PARAM, "");
    } else {
      String encryptionParams = 
             "      <encryption-params>\r\n" + 
             "        " + NOPRINTHQ_PARAM + "\r\n" +
             "        " + NOASSEMBLEDOC_PARAM + "\r\n" +
             "        " + NOACCESSCONTENT_PARAM + "\r\n" +
             "        " + NOFILLINFORMS_PARAM + "\r\n" +
             "        " + NOANNOTATIONS_PARAM + "\r\n" +
             "        " + NOPRINT_PARAM + "\r\n" +
             "        " + NOCOPY_PARAM + "\r\n" +
             "        " + NOEDIT_PARAM + "\r\n" +
             "        " + USER_PASSWORD_PARAM + "\r\n" +
             "        " + OWNER_PASSWORD_PARAM + "\r\n" +
             "      </encryption-params>";
      // The block is inserted first; its inner placeholders are filled by the following calls, so
      // this order must be kept.
      config = config.replace(ENCRYPTION_PARAMS_PARAM, encryptionParams);
      config = replaceOptional(config, options.isPdfSecurityNoaccesscontent(), NOACCESSCONTENT_PARAM, "<noaccesscontent/>");
      config = replaceOptional(config, options.isPdfSecurityNoannotations(), NOANNOTATIONS_PARAM, "<noannotations/>");
      config = replaceOptional(config, options.isPdfSecurityNoassembledoc(), NOASSEMBLEDOC_PARAM, "<noassembledoc/>");
      config = replaceOptional(config, options.isPdfSecurityNocopy(), NOCOPY_PARAM, "<nocopy/>");
      config = replaceOptional(config, options.isPdfSecurityNoedit(), NOEDIT_PARAM, "<noedit/>");
      config = replaceOptional(config, options.isPdfSecurityNofillinforms(), NOFILLINFORMS_PARAM, "<nofillinforms/>");
      config = replaceOptional(config, options.isPdfSecurityNoprint(), NOPRINT_PARAM, "<noprint/>");
      // Each unset permission clears its placeholder, leaving a blank line in the block.
      config = replaceOptional(config, options.isPdfSecurityNoprinthq(), NOPRINTHQ_PARAM, "<noprinthq/>");
      // Set the user password
      config = replaceWithElement(config, options.getPdfSecurityUserPassword(), "user-password", USER_PASSWORD_PARAM);
      // Set the owner password. Without one the user password would open the PDF with all rights,
      // so a random one keeps the permissions in force.
      String ownerPassword = options.getPdfSecurityOwnerPassword();
      config = replaceWithElement(config, ownerPassword != null ? ownerPassword : UUID.randomUUID().toString(), "owner-password", OWNER_PASSWORD_PARAM);
    }
    return config;
  }

  /**
   * Replace optional properties.
   * 
   * @param config        The configuration file.
   * @param enabled       If <code>true</code> the property is enabled.
   * @param propertyName  The property name.
   * @param val           The property value to set.
   *  
   * @return The resolved configuration.
   */
  private String replaceOptional(String config, boolean enabled, String propertyName, String val) {
    if (enabled) {
      config = config.replace(propertyName, val);
    } else {
      config = config.replace(propertyName, "");
    }
    return config;
  }

  /**
   * Fill signature parameters: keystore file, name, password, location, reason.
   * 
   * @param config    The configuration file.
   * @param options   The options.
   * 
   * @return Resolved config.
   */
  private String fillSignParams(String config, OxygenPDFChemistryOptions options) {
    // Signing is driven only by the keystore file; name, location, reason and password alone add
    // nothing.
    if (options.getKeystoreFile() == null) {
      config = config.replace(SIGN_PARAMS_PARAM, "");
    } else {
        String signParams = 
               "<sign-params>\r\n" + 
               "  " + KEYSTORE_FILE_PARAM + "\r\n" + 
               "  " + SIGNNAME_PARAM + "\r\n" + 
               "  " + SIGNLOCATION_PARAM + "\r\n" + 
               "  " + SIGNREASON_PARAM + "\r\n" + 
               "  " + SIGNPASSWORD_PARAM + "\r\n" + 
               "</sign-params>";
        // As with encryption, the block must be inserted before its inner placeholders are
        // replaced.
        config = config.replace(SIGN_PARAMS_PARAM, signParams);
        // Set the keystore file parameter
        config = config.replace(KEYSTORE_FILE_PARAM, "<keystore>" + escapeXml(options.getKeystoreFile().toURI().toString()) + "</keystore>");
        // Set the name parameter.
        config = replaceWithElement(config, options.getSignName() != null ? options.getSignName() : "Oxygen PDF Chemistry",
            "name", SIGNNAME_PARAM);
        // Set the location parameter.
        config = replaceWithElement(config, options.getSignLocation(),
            "location", SIGNLOCATION_PARAM);
        // Set the reason parameter.
        config = replaceWithElement(config, options.getSignReason(),
            "reason", SIGNREASON_PARAM);
        // Set the password parameter.
        config = replaceWithElement(config, options.getSignPassword(),
            "password", SIGNPASSWORD_PARAM);
    }
    return config;
  }

  /**
   * Replace the placeholder with the given value wrapped in the given element,
   * or clear the placeholder if there is no value.
   * 
   * @param config      The configuration file.
   * @param val         Value to set.
   * @param element     The element.
   * @param placeholder The placeholder in configuration file to be replaced.
   * 
   * @return  The resolved config
   */
  private String replaceWithElement(String config, String val, String element,
      String placeholder) {
    StringBuilder param = new StringBuilder();
    // A null value removes the placeholder; an empty string still produces an empty element. The
    // value is XML-escaped.
    if (val != null) {
      param
      .append("<")
      .append(element)
      .append(">")
      .append(escapeXml(val))
      .append("</")
      .append(element)
      .append(">");
      config = config.replace(placeholder, param.toString());
    } else {
      config = config.replace(placeholder, "");
    }
    return config;
  }

  /**
   * Escapes the XML special characters of a value, for element content and attributes.
   * 
   * @param val The value, or <code>null</code>.
   * 
   * @return The escaped value, or <code>null</code>.
   */
  private static String escapeXml(String val) {
    return val == null ? null : BasicXmlUtil.escapeAttributeValue(val).replace("'", "&apos;");
  }

  /**
   * Download the specified font in a file.
   * 
   * @param fontUrl  A remote font location.
   * 
   * @return  The downloaded file.
   * 
   * @throws IOException  If anything fails.
   */
  private File downloadFont(URL fontUrl) throws IOException {
    // Download the font in a temporary file.
    byte[] buffer = new byte[9128];
    // Downloads go to an "oxy_fonts" folder under the workspace temporary directory.
    File parentDir = new File(new WorkspaceFolders(options).getTempDirectory(), "oxy_fonts");
    if (!parentDir.exists()) {
      LOGGER.debug("Creating fonts directory.");
      if (!parentDir.mkdirs()) {
        throw new IOException("Cannot create temporary fonts directory: " + parentDir); 
      }
    }
    // A random UUID name makes a collision unlikely, so the existence check normally passes and
    // the font is downloaded fresh.
    // A TrueType Collection keeps its extension, which tells that a sub-font must be chosen.
    File tempFontFile = new File(parentDir, generateFileName() + (fontUrl.getPath().endsWith(".ttc") ? ".ttc" : ""));
    if (!tempFontFile.exists()) {
      LOGGER.debug("Downloading font: {} into {}", fontUrl, tempFontFile);
      // The stream is opened outside try-with-resources and closed in finally, so a failed write
      // still closes it.
      InputStream fontIn = fontUrl.openStream();
      try(FileOutputStream fileOutputStream = new FileOutputStream(tempFontFile)) {
        int read = fontIn.read(buffer);
        while (read >= 0) {
          fileOutputStream.write(buffer, 0, read);
          read = fontIn.read(buffer);
        }
      } catch (IOException e) {
        // A partly written file is not recorded for deletion, so it is removed here.
        tempFontFile.delete();
        throw e;
      } finally {
        try {
          fontIn.close();
        } catch (IOException e) {
          // Ignored
        }
      }
    }
    return tempFontFile;
  }

  /**
   * Generate a random file name.
   * 
   * @return a file name.
   */
  private String generateFileName() {
    return UUID.randomUUID().toString();
  }

  /**
   * Load the FOP configuration template for the specified output data.
   * 
   * @param outputFileProvider    The output data.
   * 
   * @return The configuration template.
   */
  private String loadConfigTemplate(OutputFileProvider outputFileProvider) {
    // Try to find out the config file path
    File configFile = new File(outputFileProvider.getFile() + File.separator + FOP_CONFIG_FILE_PATH);
    String config = null;
    LOGGER.debug("Loading FOP configuration template from '{}'", configFile.getAbsolutePath());
    try {
      Reader r = new InputStreamReader(
        new BufferedInputStream(new FileInputStream(configFile)), StandardCharsets.UTF_8);
      config = IOUtil.read(r).toString();
      r.close();
    } catch (IOException e) {
      LOGGER.debug("Not found, using the FOP configuration template from resources.");

      // If not found use the default one from the resources.
      try {
        // If the resource is absent the stream is null, which the reader constructor rejects with
        // an exception that is not an IOException.
        Reader r = new InputStreamReader(
            getClass().getResourceAsStream("/" + FOP_CONFIG_FILE_NAME), StandardCharsets.UTF_8);
        config = IOUtil.read(r).toString();
        r.close();
      } catch (IOException e1) {
        LOGGER.warn("Not found, no FOP configuration template in the resources.");
      }
    }

    return config;
  }

  /**
   * Get the FOP configuration in an InputStream.
   * 
   * @return A stream holding the configuration.
   */
  public InputStream getConfigurationStream() {
    // Throws if no template could be loaded, since the configuration is then null.
    return new ByteArrayInputStream(configuration.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Delete the downloaded fonts.
   * 
   * @throws IOException if the deletion fails.
   */
  public void deleteDownloadedFonts() throws IOException {
    IOException failure = null;
    for (File downloadedFontFile: downloadedFonts) {
      LOGGER.debug("Deleting downloaded font file: '{}'", downloadedFontFile);
      try {
        // A failure does not stop the loop, the last one is thrown at its end; the list itself is
        // never cleared.
        Files.delete(Paths.get(downloadedFontFile.toURI()));
      } catch (Exception e) {
        failure = new IOException("Cannot delete temporary font file: " + downloadedFontFile, e);
      }
    }
    if (failure != null) {
      throw failure;
    }
  }
}
