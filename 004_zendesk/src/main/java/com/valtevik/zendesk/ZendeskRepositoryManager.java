package com.valtevik.zendesk;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.valtevik.platform.integration.ErrorHandler;
import com.valtevik.platform.integration.Parameter;
import com.valtevik.platform.integration.ProgressEvent;
import com.valtevik.platform.integration.ProgressTracker;
import com.valtevik.platform.integration.RepositoryUpdater;
import com.valtevik.platform.integration.Settings;
import com.valtevik.zendesk.metadata.ArticleMetadata;
import com.valtevik.zendesk.metadata.ResourceMetadata;
import com.valtevik.zendesk.settings.ProcessedInitializationSettings;
import com.valtevik.zendesk.settings.ProcessedSettingsForHelpCenterUpdate;
import com.valtevik.zendesk.settings.SettingsProcessor;
import com.valtevik.zendesk.util.HtmlInfoExtractor;
import com.valtevik.zendesk.util.OxygenZendeskUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.zendesk.client.v2.Zendesk;
import org.zendesk.client.v2.ZendeskException;
import org.zendesk.client.v2.model.hc.Article;
import org.zendesk.client.v2.model.hc.ArticleAttachments;
import org.zendesk.client.v2.model.hc.Category;
import org.zendesk.client.v2.model.hc.Section;
import org.zendesk.client.v2.model.hc.Translation;

import ro.dalvetec.basic.util.URLUtil;

/**
 * Repository updater that uploads HTML files to a Zendesk repository.    
 */
public class ZendeskRepositoryManager implements RepositoryUpdater {
  
  /**
   * Map keyed by file paths relative to the base directory. Keys containing '%' are URL-decoded on
   * put and get, so "a%20b.html" and "a b.html" reach the same entry. Local paths and paths taken
   * from hrefs or stored metadata then match.
   */
  private final class DecodedFilePathKeyHashMap<V> extends HashMap<String, V> {
    
    public DecodedFilePathKeyHashMap() {
      super();
    }
    
    public DecodedFilePathKeyHashMap(Map<String, ? extends V> m) {
      super(m);
    }
    
    @Override
    public V put(String key, V value) {
      return super.put(getDecodedKey(key), value);
    }
    
    @Override
    public V putIfAbsent(String key, V value) {
      return super.putIfAbsent(getDecodedKey(key), value);
    }
    
    @Override
    public void putAll(Map<? extends String,? extends V> m) {
      Iterator<? extends String> iterator = m.keySet().iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        // put() decodes the key again. A key that is still encoded after one decode, such as
        // "%2520", is therefore decoded twice.
        put(getDecodedKey(key), m.get(key));
      }
    }
    
    @Override
    public V get(Object key) {
      // Non-String keys cause a ClassCastException here. A null key causes a NullPointerException
      // in getDecodedKey.
      return super.get(getDecodedKey((String) key));
    }
    
    @Override
    public V getOrDefault(Object key, V defaultValue) {
      return super.getOrDefault(getDecodedKey((String) key), defaultValue);
    }
    
    /**
     * Keys are decoded as hrefs are (URLUtil.uncorrect): a literal '+' stays, and a '%' not
     * followed by two hex digits is kept as written.
     */
    private String getDecodedKey(String key) {
      if (key.indexOf('%') != -1) {
        key = URLUtil.uncorrect(key);
      }
      
      return key;
    }
    
  }
  
  /**
   * Used when the caller passes no handler. It only logs, so processing continues after any error.
   */
  private static final ErrorHandler DEFAULT_ERROR_HANDLER = new ErrorHandler() {
    
    private final Logger logger = LoggerFactory.getLogger(ZendeskRepositoryManager.class);
    
    @Override
    public void warn(Exception ex) {
      logger.warn(ex.getMessage(), ex);
    }
    
    @Override
    public void fatal(Exception ex) {
      logger.error(ex.getMessage(), ex);
    }
    
    @Override
    public void error(Exception ex) {
      logger.error(ex.getMessage(), ex);
    }
  };
  
  /**
   * Used when the caller passes no tracker. All callbacks do nothing.
   */
  private static final ProgressTracker DEFAULT_PROGRESS_TRACKER = new ProgressTracker() {
    
    @Override
    public void operationStarted() {
    }
    
    @Override
    public void operationEnded() {
    }
    
    @Override
    public void eventHappened(ProgressEvent event) {
    }
    
  };
  
  private static final String[] IMAGE_EXTENSIONS = { "svg", "svgz", "jpg", "jpeg", "png", "gif" };
  
  /**
   * Title used to find the article that stores the JSON path-to-article map. If it is renamed, the
   * metadata from earlier runs is not found, and every file is published again as a new article.
   */
  static final String METADATA_ARTICLE_NAME = "Oxygen Publishing Metadata - do not delete";
  
  private String zendeskHost;
  private Zendesk zendeskAccess;
  private ErrorHandler errorHandler = DEFAULT_ERROR_HANDLER;
  private ProgressTracker progressTracker = DEFAULT_PROGRESS_TRACKER;

  @Override
  public List<Parameter> getAvailableParameters() {
    List<Parameter> params = new ArrayList<>();
    
    params.add(new Parameter("zendeskHost",
                             "The Zendesk host where the HTML files are uploaded.",
                             Parameter.ParamType.STRING_TYPE));
    params.add(new Parameter("username",
                             "The user name used to authenticate to the Zendesk repository.",
                             Parameter.ParamType.STRING_TYPE));
    params.add(new Parameter("token",
                             "The token used to authenticate to the Zendesk repository.",
                             Parameter.ParamType.PASSWORD_TYPE));
    params.add(new Parameter("categoryName",
                             "The name of the target category. A category contains sections, not articles.",
                             Parameter.ParamType.STRING_TYPE));
    params.add(new Parameter("sectionName",
                             "The name of the target section. Sections are the containers of articles.",
                             Parameter.ParamType.STRING_TYPE));
    params.add(new Parameter("createDrafts",
        "Choose if the articles to be created should be saved as drafts. By default, they are published. To create drafts, " +
        "set this argument's value to \"true\". This argument does not apply to existing articles.",
        Parameter.ParamType.BOOLEAN_TYPE, 
        false));
    params.add(new Parameter("permissionGroupName", 
        "The name of the permission group used when creating articles. Permission groups control who "
        + "can edit and publish articles.",
        Parameter.ParamType.STRING_TYPE));
    
    return params;
  }

  @Override
  public void updateRepository(File baseDir, Settings settings, ErrorHandler errorHandler, ProgressTracker progressTracker) {
    // Both handlers are stored in fields so the helper methods can reach them. Null falls back to
    // the defaults, so later calls never need a null check.
    this.errorHandler = errorHandler != null ? errorHandler : DEFAULT_ERROR_HANDLER;
    this.progressTracker = progressTracker != null ? progressTracker : DEFAULT_PROGRESS_TRACKER;
    
    try {
      // operationEnded is called in finally, so every started operation is ended, even when an
      // unchecked exception escapes.
      this.progressTracker.operationStarted();
      try {
        SettingsProcessor settingsProcessor = new SettingsProcessor(settings);
        
        // Init Zendesk
        ProcessedInitializationSettings processedInitSettings = settingsProcessor.getProcessedInitializationSettings();
        initZendesk(processedInitSettings.getZendeskHost(), processedInitSettings.getUsername(), processedInitSettings.getToken());
        
        // Process update settings
        ProcessedSettingsForHelpCenterUpdate processedSettingsForHCUpdate = settingsProcessor.getProcessedSettingsForHelpCenterUpdate(zendeskAccess);
        // Only the exact string "false" turns TOC article creation off. A missing parameter, or
        // any other value, keeps it on.
        boolean createArticleFromToc = !"false".equals(settings.getParameterValue("createToc"));
        
        // Update Zendesk
        updateZendeskRepo(processedSettingsForHCUpdate.getSectionID(), 
            processedSettingsForHCUpdate.getPermissionGroupID(), 
            OxygenZendeskUtil.getHTMLFiles(baseDir, createArticleFromToc), 
            processedSettingsForHCUpdate.isCreateDrafts(),
            baseDir,
            settings);      
      } catch (OxygenZendeskException e) {
        this.errorHandler.fatal(e);
      } catch (IOException e) {
        this.errorHandler.fatal(new OxygenZendeskException("Could not collect the HTML files.", e));
      }
    } finally {
      this.progressTracker.operationEnded();
    }    
  }

  /**
   * Update the specified sections with the HTML files from the given base directory.
   * 
   * @param sectionID In what section to update the articles.
   * @param permissionGroupID Permission group for new created articles.
   * @param htmlFiles HTML files that will be uploaded.
   * @param isCreateDrafts <code>true</code> if newly created articles should be saved as drafts.
   * @param baseDir In which directory to search for HTML files.        
   */
  void updateZendeskRepo(long sectionID, long permissionGroupID, List<File> htmlFiles, boolean isCreateDrafts, File baseDir) {
    updateZendeskRepo(sectionID, permissionGroupID, htmlFiles, isCreateDrafts, baseDir, null);
  }
  
  /**
   * Update the specified sections with the HTML files from the given base directory.
   * 
   * @param sectionID In what section to update the articles.
   * @param permissionGroupID Permission group for new created articles.
   * @param htmlFiles HTML files that will be uploaded.
   * @param isCreateDrafts <code>true</code> if newly created articles should be saved as drafts.
   * @param baseDir In which directory to search for HTML files.        
   */
  private void updateZendeskRepo(long sectionID, 
      long permissionGroupID, 
      List<File> htmlFiles, 
      boolean isCreateDrafts, 
      File baseDir,
      Settings settings) {
    
    // The previous state is loaded first. An empty map means every file is created as a new
    // article.
    Article metadataArticle = getMetadataArticle(sectionID);
    Map<String, ArticleMetadata> metadata = getMetadata(metadataArticle);
    
    // Starts as every path known from the last run. Each path that is still present is removed in
    // the loop, and the paths left over are archived afterwards.
    Set<String> toDelete = new HashSet<>(metadata.keySet());
    Map<String, List<String>> htmlFilepathToXRefValues = new DecodedFilePathKeyHashMap<>();
    
    // If generating a Table of Contents, upload the Table of Contents file (index.html) first
    File indexFile = new File(baseDir, "index.html");
    if (indexFile.exists()) {
      try {
        // Sorting puts index.html and the TOC order first, so the positions derived from i follow
        // the table of contents. If sorting fails, the original order is kept.
        htmlFiles = OxygenZendeskUtil.getHtmlFilesSortedByIndex(htmlFiles, indexFile);
      } catch (SaxonApiException | ParserConfigurationException | SAXException e) {
        errorHandler.error(new OxygenZendeskException("Could not sort the HTML files based on index.html.", e));
      }
    }

    for (int i = 0; i < htmlFiles.size(); i++) {
      File htmlFile = htmlFiles.get(i);
      
      String htmlFileRelativePath = getRelativeFilePath(baseDir, htmlFile.toPath());
      // Removed even if parsing or upload of this file fails below. A file that is present but
      // broken is therefore never archived.
      toDelete.remove(htmlFileRelativePath);

      HtmlInfoExtractor htmlInfoExtractor = null;
      try {
        htmlInfoExtractor = new HtmlInfoExtractor(htmlFile);
        
        // If this file is the index.html file from the Table of Contents
        if (indexFile != null &&
            indexFile.equals(htmlFile) &&
            settings != null) {
          
          htmlInfoExtractor.setTitlePrefix(settings.getParameterValue("tocTitlePrefix"));
          htmlInfoExtractor.setTitleSuffix(settings.getParameterValue("tocTitleSuffix"));
        }
      } catch (SaxonApiException | ParserConfigurationException | SAXException e) {
        errorHandler.error(new OxygenZendeskException("Could not parse " + htmlFile, e));
        // A file that cannot be parsed gets no article and no metadata change.
        continue;   // Skip this file
      }
      
      // Collect xrefs to process them after all articles are imported
      try {
        List<String> xrefs = htmlInfoExtractor.getAllCrossRefHrefs();
        if (!xrefs.isEmpty()) {
          htmlFilepathToXRefValues.put(htmlFileRelativePath, xrefs);
        }
      } catch (SaxonApiException e) {
        errorHandler.error(new OxygenZendeskException("Could not extract cross references from " + htmlFile, e));
      }

        try {
          // Zendesk positions are 1-based here. The third file in sorted order gets position 3.
          int position = i + 1;
          ArticleMetadata articleMetadata = metadata.get(htmlFileRelativePath);
          boolean createArticle = true;
          if (articleMetadata != null) {
            long existingArticleID = articleMetadata.getArticleID();
            boolean updatedArticle = updateArticle(baseDir, existingArticleID, htmlFile.toPath(), htmlFileRelativePath, htmlInfoExtractor, metadata, position);
            // updateArticle returns false when the stored article ID no longer exists remotely.
            // The article is then created again, and its metadata entry is overwritten.
            createArticle = !updatedArticle;
          }
          if (createArticle) {
            createArticle(baseDir, sectionID, permissionGroupID, position, htmlFile.toPath(), isCreateDrafts, metadata, htmlInfoExtractor);
          }
        } catch (OxygenZendeskException ex) {
          errorHandler.error(ex);
        }
    }
    
    // Runs after the loop, so metadata entries of archived files are removed before the metadata
    // is saved.
    if (!toDelete.isEmpty()) {
      archiveArticles(toDelete, metadata);
    }
    
    if (!htmlFilepathToXRefValues.isEmpty()) {
      updateXrefHrefs(htmlFilepathToXRefValues, metadata);
    }
    
    try {
      // Saved last, so it holds the IDs, checksums and attachments gathered in this run. If saving
      // fails, the next run starts again from the older metadata.
      updateRemoteMetadata(sectionID, metadataArticle, permissionGroupID, metadata);
    } catch (JsonProcessingException | IllegalArgumentException | ZendeskException e) {
      errorHandler.error(new OxygenZendeskException("Could not update remote metadata."));
    }
  }

  private void updateRemoteMetadata(long sectionID, Article metadataArticle, long permissionGroupID, Map<String, ArticleMetadata> metadata)
      throws JsonProcessingException {
    ObjectMapper mapper = new ObjectMapper();
    // The map is stored as pretty-printed JSON. getMetadata later reads it back from the first pre
    // element inside a div.
    String jsonMetadata = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(metadata);
    
    String body = "<div><p>This article is used to store Oxygen metadata, such as which article ID corresponds to which HTML file." 
        + " This article must not be deleted.</p><pre>" 
        + jsonMetadata + "</pre></div>";

    
    if (metadataArticle == null) {
      metadataArticle = new Article();
      metadataArticle.setTitle(METADATA_ARTICLE_NAME);
      metadataArticle.setBody(body);
      // The metadata article is created as a draft so it does not show up as published content.
      metadataArticle.setDraft(true);
      metadataArticle.setSectionId(sectionID);
      metadataArticle.setPermissionGroupId(permissionGroupID);
      zendeskAccess.createArticle(metadataArticle);
    } else {
      // Only the body of the existing translation is replaced. The title is passed as null, so it
      // stays the same and can still be found by getMetadataArticle.
      updateArticleTranslation(metadataArticle.getId(), metadataArticle.getLocale(), null, body);
    }
  }

  Article getMetadataArticle(long sectionID) {
    Article metadataArticle = null;
    // Returns the first article in the section with the exact metadata title. Any later duplicates
    // are ignored.
    Iterable<Article> articles = zendeskAccess.getArticles(zendeskAccess.getSection(sectionID));
    for (Article article : articles) {
      if (METADATA_ARTICLE_NAME.equals(article.getTitle())) {
        metadataArticle = article;
        break;
      }
    }
    return metadataArticle;
  }

  private void archiveArticles(Set<String> toDelete, Map<String, ArticleMetadata> metadata) {
    for (String filepath : toDelete) {
      ArticleMetadata articleMetadata = metadata.get(filepath);
      // Every key in toDelete came from this map, so a missing entry is not expected.
      if (articleMetadata == null) {
        // This should never happen.
        continue;
      }
      
      long articleID = articleMetadata.getArticleID();
      Article article = null;
      try {
        article = zendeskAccess.getArticle(articleID);
      } catch (ZendeskException e) {
        // If the article cannot be fetched, its metadata entry is kept, so the article is tried
        // again on the next run.
        errorHandler.error(new OxygenZendeskException("Cannot retrieve article for ID " + articleID, e));
      }
      
      if (article != null) {
        try {
          progressTracker.eventHappened(new ProgressEvent("Archiving article '" + article.getHtmlUrl() + "'..."));
          zendeskAccess.deleteArticle(article);
          // The entry is removed only after the delete succeeds. If the delete fails, the entry
          // stays so the next run can retry.
          metadata.remove(filepath);
          progressTracker.eventHappened(new ProgressEvent("Article archived."));
        } catch (IllegalArgumentException | ZendeskException e) {
          errorHandler.error(new OxygenZendeskException("Cannot delete article " + article.getTitle() + " " + articleID, e));
        }
      }
    }
  }

  private void updateXrefHrefs(Map<String, List<String>> htmlFilepathToXRefValues, 
      Map<String, ArticleMetadata> metadata) {
    
    Set<Entry<String, List<String>>> entrySet = htmlFilepathToXRefValues.entrySet();
    for (Entry<String, List<String>> entry : entrySet) {
      String htmlFilepath = entry.getKey();
      ArticleMetadata articleMetadata = metadata.get(htmlFilepath);
      
      if (articleMetadata != null) {
        long articleID = articleMetadata.getArticleID();
        Article article = null;
        try {
          article = zendeskAccess.getArticle(articleID);
        } catch (ZendeskException e) {
          errorHandler.error(new OxygenZendeskException("Cannot retrieve article for ID " + articleID, e));
          continue;   // Skip this article
        }
        
        List<String> hrefs = entry.getValue();
        if (article != null && !hrefs.isEmpty()) {
          String initialArticleBody = article.getBody();
          String updatedArticleBody = getArticleBodyWithUpdatedXrefHrefs(initialArticleBody, hrefs, htmlFilepath, metadata);
          
          // A null body, or one with no change, is never sent back. This avoids an extra update
          // request.
          boolean isBodyChanged = (initialArticleBody != null && !initialArticleBody.equals(updatedArticleBody));
          if (isBodyChanged) {
            try {
              // A null title keeps the current title. Only the body with rewritten links is sent.
              updateArticleTranslation(articleID, article.getLocale(), null, updatedArticleBody);
            } catch (IllegalArgumentException | ZendeskException e) {
              errorHandler.error(new OxygenZendeskException("Cannot update article " + article.getTitle() + " " + article.getId(), e));
            }
          }
        }
      } else {
        errorHandler.error(new OxygenZendeskException("Cannot retrieve article metadata for " + htmlFilepath));
      }
    }
  }
  
  /**
   * Updates the article's translation for the given locale.
   * 
   * @param articleID Article ID.
   * @param articleLocale Locale.
   * @param newArticleTitle New article title or <code>null</code> to keep unchanged.
   * @param newArticleBody New article body or <code>null</code> to keep unchanged.
   * @return The updated translation or <code>null</code> if no translation was found.
   */
  private Translation updateArticleTranslation(long articleID, String articleLocale, String newArticleTitle, String newArticleBody) {
    Translation translation = OxygenZendeskUtil.getTranslationForArticleLocale(articleLocale, articleID, zendeskAccess);
    if (translation != null) {
      if (newArticleBody != null) {
        translation.setBody(newArticleBody);
      }
      if (newArticleTitle != null) {
        translation.setTitle(newArticleTitle);
      }
      return zendeskAccess.updateArticleTranslation(articleID, articleLocale, translation);
    }
    return null;
  }

  private String getArticleBodyWithUpdatedXrefHrefs(String body, List<String> hrefs, String htmlFilepath,
      Map<String, ArticleMetadata> metadata) {
    for (String href : hrefs) {
      // We skip same file xrefs like "#.."
      if (href.startsWith("#")) {
        continue;
      }
      
      String refFilePath = getFilePathRelativeToURLPath(htmlFilepath, href);
      String anchor = "";
      // The fragment is split off so the file part can be matched in metadata, and the fragment is
      // added back to the article URL. For example, "b.html#s1" in "d/a.html" resolves to
      // "d/b.html" with the anchor "#s1".
      int indexOfHashSign = refFilePath.indexOf('#');
      if (indexOfHashSign != -1) {
        anchor = refFilePath.substring(indexOfHashSign);
        refFilePath = refFilePath.substring(0, indexOfHashSign);
      }
      
      ArticleMetadata articleMetadata = metadata.get(refFilePath);
      if (articleMetadata != null) {
        long refArticleID = articleMetadata.getArticleID();
        // Only href attributes with exactly this value are replaced. The locale in the URL is fixed
        // as "en-us".
        body = body.replace("href=\"" + href + "\"", "href=\"" + zendeskHost + "/hc/en-us/articles/" + refArticleID + anchor + "\"");
      } else {
        errorHandler.error(new OxygenZendeskException("Could not retrieve article metadata for: " + refFilePath));
      }
    }
    return body;
  }

  static String getFilePathRelativeToURLPath(String htmlFilepath, String href) {
    // The href is decoded and resolved next to the HTML file, then normalized. For example,
    // "../x.html" from "d/a.html" gives "x.html", which is the same form used for metadata keys.
    Path hrefPath = Paths.get(htmlFilepath).resolveSibling(Paths.get(URLUtil.uncorrect(href))).normalize();
    return OxygenZendeskUtil.rewritePathSeparators(hrefPath.toString());
  }

  Map<String, ArticleMetadata> getMetadata(Article metadataArticle) {
    if (metadataArticle != null) {
      String body = metadataArticle.getBody();
      
      Processor processor = new Processor(false);
      
      try {
        SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
        XMLReader reader = sp.getXMLReader();
        // Every external entity and DTD is resolved to empty input. The stored body therefore
        // parses without any network access.
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        SAXSource source = new SAXSource(reader, new InputSource(new StringReader(body)));
        
        XdmNode xdm = processor.newDocumentBuilder().build(source);
        XPathCompiler xPathCompiler = processor.newXPathCompiler();
        // The namespace wildcard lets the pre element match whether or not the body declares the
        // XHTML namespace. Only the first text node of the first pre is read.
        XdmValue result = xPathCompiler.evaluate("//*:div/*:pre[1]/text()", xdm);
        String jsonString = result.getUnderlyingValue().getStringValue();
        
        ObjectMapper mapper = new ObjectMapper();
        TypeFactory typeFactory = mapper.getTypeFactory();
        MapType mapType = typeFactory.constructMapType(HashMap.class, String.class, ArticleMetadata.class);
        
        // Entries are wrapped so their keys are decoded like the keys added later.
        return new DecodedFilePathKeyHashMap<>(mapper.readValue(jsonString, mapType));
      } catch (SaxonApiException | XPathException | JsonProcessingException | ParserConfigurationException | SAXException e) {
        // Unreadable metadata is treated as empty. All files are then created again, and the
        // metadata article is overwritten with only the new entries.
        errorHandler.error(new OxygenZendeskException("Could not read metadata.", e));
      }
    }
    
    // No metadata article or the metadata could not be read
    return new DecodedFilePathKeyHashMap<>();
  }
  
  /**
   * Create an article.
   * 
   * @param baseDir The base directory.
   * @param sectionID Articles section ID.
   * @param position Article position in its section.
   * @param htmlFilePath The HTML file path.
   * @param isCreateDrafts <code>true</code> if newly created articles should be saved
   *                       as drafts. Publish it otherwise.
   * @param metadata The metadata Map with article paths as keys.
   * @param htmlInfoExtractor The HTML extractor object.
   * @throws OxygenZendeskException If the update fails.
   */
  private void createArticle(File baseDir, 
      long sectionID, 
      long permissionGroupID, 
      long position, 
      Path htmlFilePath, 
      boolean isCreateDrafts, 
      Map<String, ArticleMetadata> metadata, 
      HtmlInfoExtractor htmlInfoExtractor) throws OxygenZendeskException {
    
    try {
      String htmlFileRelativePath = getRelativeFilePath(baseDir, htmlFilePath);
      
      progressTracker.eventHappened(new ProgressEvent("Creating article for '" + htmlFileRelativePath + "'..."));
      
      String title = htmlInfoExtractor.getTitle();
    
      // Files with no title, or an empty one, get no article and no metadata. No error is
      // reported.
      if (title != null && !title.isEmpty()) {
        Article articleToCreate = new Article();
        articleToCreate.setSectionId(sectionID);
        articleToCreate.setPosition(position);
        articleToCreate.setDraft(isCreateDrafts);
        articleToCreate.setTitle(title);
        articleToCreate.setBody(htmlInfoExtractor.getBody());
        articleToCreate.setPermissionGroupId(permissionGroupID);

        Article createdArticle = zendeskAccess.createArticle(articleToCreate);
        
        progressTracker.eventHappened(new ProgressEvent("Article created: " + createdArticle.getHtmlUrl()));
        
        ArticleMetadata articleMetadata = new ArticleMetadata();
        articleMetadata.setArticleID(createdArticle.getId());
        articleMetadata.setPosition(position);
        // The checksum is recorded so the next run can skip unchanged files.
        addMD5ToArticleMetadata(htmlFilePath, htmlFileRelativePath, articleMetadata);
        // The metadata entry must exist before adding attachments, because
        // getAttachmentForResource reads it by this same relative path.
        metadata.put(htmlFileRelativePath, articleMetadata);

        // The article must exist before attachments can be added, since uploads need its ID. The
        // body is rewritten afterwards with the attachment URLs.
        addAttachmentsToArticle(baseDir, createdArticle, htmlFilePath, htmlInfoExtractor, metadata);
      }
    } catch (SaxonApiException | XPathException | IllegalArgumentException | ZendeskException e) {
      throw new OxygenZendeskException("Could not create Zendesk article for " + htmlFilePath, e);
    } 
  }

  static String getRelativeFilePath(File baseDir, Path filePath) {
    // The path is made relative to baseDir and uses the separators produced by
    // rewritePathSeparators, so keys look the same on every platform. For example, "base/d/a.html"
    // gives "d/a.html".
    String relativePath = baseDir.toPath().relativize(filePath).normalize().toString();
    return OxygenZendeskUtil.rewritePathSeparators(relativePath);
  }

  private void addMD5ToArticleMetadata(Path htmlFilePath, String htmlFileRelativePath, ArticleMetadata articleMetadata) {
    try {
      articleMetadata.setHtmlFileMD5(getMD5(htmlFilePath));
    } catch (NoSuchAlgorithmException | IOException e) {
      errorHandler.error(new OxygenZendeskException("Could not compute MD5 for HTML file " + htmlFileRelativePath, e));
      // An empty checksum never equals a computed one, so on the next run the file counts as
      // changed and is uploaded again.
      articleMetadata.setHtmlFileMD5("");
    }
  }
  
  private String getMD5(Path htmlFilePath) throws NoSuchAlgorithmException, IOException {
    MessageDigest md = MessageDigest.getInstance("MD5");
    md.update(Files.readAllBytes(htmlFilePath));
    // Returns 32 uppercase hex characters for the 16-byte digest. Checksums stored earlier must
    // use the same format, or every file looks changed.
    return DatatypeConverter.printHexBinary(md.digest());
  }

  /**
   * Update an article.
   * 
   * @param baseDir The base directory.
   * @param existingArticleID The ID of the existing article.
   * @param htmlFilePath The HTML file path.
   * @param htmlFileRelativePath The HTML relative file path.
   * @param htmlInfoExtractor The HTML extractor object.
   * @param metadata The metadata Map with article paths as keys.
   * @param newPosition The position of the new article in its section.
   *        
   * @throws OxygenZendeskException
   * @return <code>true</code> if updated the article, <code>false</code> otherwise.
   */
  private boolean updateArticle(File baseDir, long existingArticleID, Path htmlFilePath, String htmlFileRelativePath,
      HtmlInfoExtractor htmlInfoExtractor, Map<String, ArticleMetadata> metadata, long newPosition) 
          throws OxygenZendeskException {

    // Skip updating the article if it hasn't changed.
    if (shouldSkipUpdatingArticle(baseDir, htmlFilePath, htmlFileRelativePath, metadata, newPosition)) {
      // An unchanged article still counts as updated, so the caller does not create a duplicate.
      return true;
    }
    
    try {
      Article existingArticle = zendeskAccess.getArticle(existingArticleID);
      if (existingArticle != null) {
        progressTracker.eventHappened(new ProgressEvent("Updating article '" + existingArticle.getHtmlUrl() + "'..."));
        
        // This assumes the remote position is not null. A null position causes a
        // NullPointerException here.
        if (newPosition != existingArticle.getPosition().longValue()) {
          // We must change the article position only using the updateArticle() method.
          // First, set a new position for the article object we update.
          existingArticle.setPosition(newPosition);
          zendeskAccess.updateArticle(existingArticle);

          // Also set the new position in article's metadata
          progressTracker.eventHappened(new ProgressEvent("Article position updated."));
          
          ArticleMetadata articleMetadata = metadata.get(htmlFileRelativePath);
          if (articleMetadata != null) {
            articleMetadata.setPosition(newPosition);
          }
        }
        
        // The entry must exist here: the caller only comes here when metadata holds an entry for
        // this path.
        Map<String, ResourceMetadata> resourcesMetadata = metadata.get(htmlFileRelativePath).getResourcesMetadata();
        List<String> oldResourcePaths = new ArrayList<>();
        if (resourcesMetadata != null) {
          // Get the old resources paths.
          oldResourcePaths.addAll(resourcesMetadata.keySet());
        }
        
        // List of path refs of the current version of the file
        List<String> currentResourceReferences = getResourceReferences(htmlInfoExtractor);
        
        // Update attachments and HTML if title or body is changed.
        String newTitle = htmlInfoExtractor.getTitle();
        // Resources are uploaded and references rewritten before comparing with the remote body.
        // The comparison therefore uses attachment URLs, not local paths.
        String newBody = updateResourceReferenceValues(baseDir, existingArticleID, htmlInfoExtractor.getBody(), htmlFilePath, currentResourceReferences, metadata);
        
        boolean isTitleChanged = !newTitle.equals(existingArticle.getTitle());
        boolean isBodyChanged = !newBody.equals(existingArticle.getBody());
        
        if (isTitleChanged || isBodyChanged) {
          Translation updatedTranslation = updateArticleTranslation(existingArticleID, existingArticle.getLocale(), newTitle, newBody);
          
          if (updatedTranslation != null) {
            // Get the current resource paths relative to the base dir so we can 
            // compare them with the old resources paths.
            if (resourcesMetadata != null) {
              List<String> resRefsRelativeToBaseDir = currentResourceReferences.stream()
                  .map(resFilePath -> {  // Transform the resource path to be relative to baseDir
                    Path resPath = createFileFromRelativeURLHref(htmlFilePath, resFilePath).toPath();
                    Path resPathRelativeToBaseDir = baseDir.toPath().relativize(resPath).normalize();
                    return OxygenZendeskUtil.rewritePathSeparators(resPathRelativeToBaseDir.toString());
                  })
                  .collect(Collectors.toList());
              
              // The old resource paths that are not referenced by the new version of the file
              // We need to delete them to avoid duplicates.
              oldResourcePaths.removeAll(resRefsRelativeToBaseDir);
              
              for (String orphanPath : oldResourcePaths) {
                long attachmentID = resourcesMetadata.get(orphanPath).getAttachmentID();
                tryDeleteAttachment(attachmentID);
              }
            }
            
            // Runs only after a translation was actually updated. If nothing changed, the stored
            // checksums stay the same.
            updateArticleMetadataMap(baseDir, htmlFilePath, htmlFileRelativePath, metadata, oldResourcePaths);
            
            String progressMessage = "Article updated.";
            if (isTitleChanged) {
              // Get the updated article.
              String newHtmlUrl = zendeskAccess.getArticle(existingArticleID).getHtmlUrl();
              progressMessage += " Changed HTML URL to '" + newHtmlUrl + "'.";
            }
            
            progressTracker.eventHappened(new ProgressEvent(progressMessage));
          }
        }
        
        return true;
      } else {
        progressTracker.eventHappened(new ProgressEvent("Article with ID '" + existingArticleID + "' not found on Zendesk."));

        // The article was not updated.
        return false;
      }
    } catch (SaxonApiException | XPathException | IllegalArgumentException | ZendeskException e) {
      // Both Saxon and Zendesk failures come out as one checked exception. The caller reports it
      // and moves on to the next file.
      throw new OxygenZendeskException("Could not update article with ID " + existingArticleID, e);
    }
  }

  private void tryDeleteAttachment(long attachmentID) {
    try {
      zendeskAccess.deleteArticleAttachment(attachmentID);
    } catch (ZendeskException e) {
      errorHandler.error(new OxygenZendeskException("Could not delete attachment widh ID " + attachmentID));
    }
  }

  private void updateArticleMetadataMap(File baseDir, Path htmlFilePath, String htmlFileRelativePath,
      Map<String, ArticleMetadata> metadata, List<String> deletedResources) {
    
    // Update metadata
    ArticleMetadata articleMetadata = metadata.get(htmlFileRelativePath);
    addMD5ToArticleMetadata(htmlFilePath, htmlFileRelativePath, articleMetadata);
    
    // Also update the metadata for the resources.
    Map<String, ResourceMetadata> resourcesMetadata = articleMetadata.getResourcesMetadata();
    if (resourcesMetadata != null) {
      Set<Entry<String, ResourceMetadata>> entrySet = resourcesMetadata.entrySet();
      for (Entry<String, ResourceMetadata> entry : entrySet) {
        String resRelativePath = entry.getKey();
        ResourceMetadata resMetadata = entry.getValue();
        String remoteResMD5 = resMetadata.getResourceFileMD5();
        
        try {
          String localResMD5 = getMD5(new File(baseDir, resRelativePath).toPath());
          
          // Update the metadata if the local resource is changed / added.
          if (!localResMD5.equals(remoteResMD5)) {
            resMetadata.setResourceFileMD5(localResMD5);
            // entry.setValue is given the same object that was just modified, so it has no further
            // effect.
            entry.setValue(resMetadata);
          }
        } catch (NoSuchAlgorithmException | IOException e) {
          errorHandler.error(new OxygenZendeskException("Could not compute MD5 for resource " + resRelativePath, e));
        }
      }
      
      // Delete stale metadata for the deleted resources.
      for (String path : deletedResources) {
        // Done after the checksum pass, so removed resources are not hashed.
        resourcesMetadata.remove(path);
      }
    }
    
    metadata.put(htmlFileRelativePath, articleMetadata);
  }

  /**
   * Decides if we need to update the article.
   * 
   * @param baseDir The base directory on the disk.
   * @param htmlFilePath The HTML file path.
   * @param htmlFileRelativePath The relative HTML file path to the base directory.
   * @param metadata The metadata.
   * @param newPosition The position of the new article.
   * @return <code>true</code> if the HTML file and its resources were not changed
   * and its position is unchanged, <code>false</code> otherwise.
   */
  private boolean shouldSkipUpdatingArticle(File baseDir, 
      Path htmlFilePath,
      String htmlFileRelativePath, 
      Map<String, ArticleMetadata> metadata, 
      long newPosition) {
    
    boolean shouldSkip = true;
    
    ArticleMetadata articleMetadata = metadata.get(htmlFileRelativePath);
    // Any change in position forces an update, even when no file content changed.
    if (newPosition == articleMetadata.getPosition()) {
      // If the HTML file was changed, we must update it.
      if (isFileChanged(htmlFilePath.toFile(), articleMetadata.getHtmlFileMD5())) {
        shouldSkip = false;
      } else {
        Map<String, ResourceMetadata> resourcesMetadata = articleMetadata.getResourcesMetadata();
        if (resourcesMetadata == null) {
          // The HTML file hasn't changed and there aren't resources
          return true;
        }
        // Check the article's resources, if they were changed, we must update the article.
        Set<Entry<String, ResourceMetadata>> entrySet = resourcesMetadata.entrySet();
        for (Entry<String, ResourceMetadata> entry : entrySet) {
          String resRelativePath = entry.getKey();
          String remoteResMD5 = entry.getValue().getResourceFileMD5();
          
          // If hashing a resource fails, that resource is treated as unchanged and the loop
          // continues.
          try {
            String localResMD5 = getMD5(new File(baseDir, resRelativePath).toPath());
            
            if (!localResMD5.equals(remoteResMD5)) {
              shouldSkip = false;
              break;
            }
          } catch (NoSuchAlgorithmException | IOException e) {
            errorHandler.error(new OxygenZendeskException("Could not compute MD5 for resource " + resRelativePath, e));
          }
        }
      }
    } else {
      shouldSkip = false;
    }
    
    return shouldSkip;
  }

  private void addAttachmentsToArticle(File baseDir,
      Article article, Path htmlFilePath, HtmlInfoExtractor htmlInfoExtractor, Map<String, ArticleMetadata> metadata)
          throws OxygenZendeskException {

    try {
      String initialArticleBody = article.getBody();
      String updatedArticleBody = updateResourceReferenceValues(baseDir, article.getId(), initialArticleBody, htmlFilePath, getResourceReferences(htmlInfoExtractor), metadata);
      
      // A null initial body counts as changed, so the rewritten body is always sent in that case.
      boolean isBodyChanged = (initialArticleBody == null || !initialArticleBody.equals(updatedArticleBody));
      if (isBodyChanged) {
        updateArticleTranslation(article.getId(), article.getLocale(), null, updatedArticleBody);
      }
    } catch (IllegalArgumentException | ZendeskException | SaxonApiException e) {
      throw new OxygenZendeskException("Could not add attachment to article " + article.getTitle() + " " + article.getId(), e);
    }
  }
  
  /**
   * @return A list containing all href values resources, references to image,
   *         audio, video or object data <b>as they appear in the HTML file</b>.
   *         Since we can upload these resources as attachments, we probably want
   *         to update their reference values with the newly generated Zendesk
   *         attachment URL.
   * @throws SaxonApiException 
   */
  private List<String> getResourceReferences(HtmlInfoExtractor htmlInfoExtractor) throws SaxonApiException {
    List<String> resourceReferences = new ArrayList<>();
    
    resourceReferences.addAll(htmlInfoExtractor.getAllImgSrcValues());
    resourceReferences.addAll(htmlInfoExtractor.getAllAnchorReferencesToResources());
    resourceReferences.addAll(htmlInfoExtractor.getAllObjectDataValues());
    resourceReferences.addAll(htmlInfoExtractor.getAllAudioSrcValues());
    resourceReferences.addAll(htmlInfoExtractor.getAllVideoSrcValues());
    
    return resourceReferences;
  }
  
  /**
   * Upload resources as attachments and return the article body
   * with the refs replaced with the new Zendesk attachments URLs.
   * 
   * @param baseDir The base directory on the disk.
   * @param articleID The current article ID.
   * @param articleBody The current article body.
   * @param htmlFilePath The HTML file path.
   * @param refs The current article resource references.
   * @param metadata The metadata map with file path as key.
   * @return The updated article body with references to attachments.
   */
  private String updateResourceReferenceValues(File baseDir, long articleID, String articleBody, Path htmlFilePath, 
      List<String> refs, Map<String, ArticleMetadata> metadata) {
    
    // Remote URLs are left as they are. Only local files are uploaded.
    for (String ref : refs) {
      if (OxygenZendeskUtil.isRemoteResource(ref)) {
        continue;
      }
      
      File resource = createFileFromRelativeURLHref(htmlFilePath, ref);
      
      try {
        ArticleAttachments attachment = getAttachmentForResource(baseDir, articleID, htmlFilePath, metadata, resource);
        
        // Only attribute values that are exactly the reference are replaced with the attachment
        // URL.
        articleBody = articleBody.replace("=\"" + ref + "\"", "=\"" + zendeskHost + "/hc/article_attachments/" + attachment.getId() + "/" + attachment.getFileName() + "\"");
      } catch (IOException | ZendeskException e) {
        errorHandler.error(new OxygenZendeskException("Could not create resource '" + resource + "' as attachment!", e));
      }
    }
    
    return articleBody;
  }

  /**
   * Compute the resource file path which we have as a relative URL reference.
   * 
   * @param htmlFilePath HTML file path that has the resource reference.
   * @param ref The resource reference relative to the HTML file.
   * @return The resource file, resolved against the folder of the HTML file.
   */
  static File createFileFromRelativeURLHref(Path htmlFilePath, String ref) {
    return htmlFilePath.resolveSibling(Paths.get(URLUtil.uncorrect(ref))).normalize().toFile();
  }

  private ArticleAttachments getAttachmentForResource(File baseDir, long articleID, Path htmlFilePath, Map<String, ArticleMetadata> metadata,
      File resource) throws IOException {
    
    ArticleAttachments attachment = null;
    
    String htmlRelativePath = getRelativeFilePath(baseDir, htmlFilePath);
    String resRelativePath = getRelativeFilePath(baseDir, resource.toPath());
    
    ArticleMetadata articleMetadata = metadata.get(htmlRelativePath);

    Map<String, ResourceMetadata> resourcesMetadata = articleMetadata.getResourcesMetadata();
    // A null or empty resource map is treated as the article's first resource. In that case the
    // map is replaced with a new one containing only this resource.
    if (resourcesMetadata != null && !resourcesMetadata.isEmpty()) {
      ResourceMetadata resMetadata = resourcesMetadata.get(resRelativePath);
      if (resMetadata != null) {
        // Resolves the stored attachment ID against the attachments currently on the article. An
        // attachment deleted remotely leads to a new upload below.
        Optional<ArticleAttachments> attachmentOptional = zendeskAccess.getAttachmentsFromArticle(articleID).stream()
          .filter(at -> at.getId().equals(resMetadata.getAttachmentID()))
          .findAny();
        
        if (attachmentOptional.isPresent()) {
          ArticleAttachments existingAttachment = attachmentOptional.get();
          // An unchanged local file reuses the existing attachment. A changed one deletes the old
          // attachment and uploads again below.
          if (!isFileChanged(resource, resMetadata.getResourceFileMD5())) {
            attachment = existingAttachment;
          } else {
            // Delete the outdated attachment.
            tryDeleteAttachment(existingAttachment.getId());
          }
        }
      }
    } else {
      // This is a newly added resource.
      attachment = zendeskAccess.createUploadArticle(articleID, resource, isImageRef(resource));
      
      resourcesMetadata = new DecodedFilePathKeyHashMap<>();
      addResourceMetadata(resource, resRelativePath, attachment.getId(), resourcesMetadata);
      articleMetadata.setResourcesMetadata(resourcesMetadata);
      metadata.put(htmlRelativePath, articleMetadata);
    }
    
    // Create a new attachment
    if (attachment == null) {
      // Reached for resources that are new to an existing map, changed, or missing remotely. put
      // then replaces any older entry for the same path.
      attachment = zendeskAccess.createUploadArticle(articleID, resource, isImageRef(resource));
      addResourceMetadata(resource, resRelativePath, attachment.getId(), resourcesMetadata);
    }
    
    return attachment;
  }
  
  private static boolean isImageRef(File resource) {
    String extension = URLUtil.getExtension(resource.getName());
    if (extension != null && !extension.isEmpty()) {
      for (int i = 0; i < IMAGE_EXTENSIONS.length; i++) {
        // The extension is compared without case, so "PNG" counts as an image.
        if (extension.equalsIgnoreCase(IMAGE_EXTENSIONS[i])) {
          return true;
        }
      }
    }
    
    return false;
  }
  
  private boolean isFileChanged(File file, String remoteMD5) {
    String localMD5 = "";
    try {
      localMD5 = getMD5(file.toPath());
    } catch (NoSuchAlgorithmException | IOException e) {
      errorHandler.error(new OxygenZendeskException("Could not compute MD5 for file " + file, e));
    }
    
    // Any failure to hash leaves an empty checksum, which always counts as changed, so the file is
    // uploaded again.
    return !localMD5.equals(remoteMD5);
  }

  private void addResourceMetadata(File resource, String relativeResPath, long attachmentID, Map<String, ResourceMetadata> resourcesMetadata) throws IOException {
    ResourceMetadata resMetadata = new ResourceMetadata();
    resMetadata.setAttachmentID(attachmentID);
    try {
      resMetadata.setResourceFileMD5(getMD5(resource.toPath()));
    } catch (NoSuchAlgorithmException e) {
      errorHandler.error(new OxygenZendeskException("Could not compute MD5 for resource " + resource, e));
      resMetadata.setResourceFileMD5("");
    }
    resourcesMetadata.put(relativeResPath, resMetadata);
  }
  
  /**
   * Create a category.
   * 
   * @param name Category name.
   * @param description Category description.
   * @param position Category position index.
   * @return The created category.
   * @throws OxygenZendeskException If the creation fails.
   */
  Category createCategory(String name, String description, long position) throws OxygenZendeskException {
    Category newCategory = new Category();
    newCategory.setName(name);
    newCategory.setDescription(description);
    newCategory.setPosition(position);

    try {
      return zendeskAccess.createCategory(newCategory);
    } catch (ZendeskException e) {
      throw new OxygenZendeskException("Could not create category.", e);
    }
  }
  
  /**
   * Create section.
   * 
   * @param categoryID The category that should contain the section.
   * @param name Section name.
   * @param description Section description.
   * @param position Section's index in the category.
   *        
   * @return The created section.
   * @throws OxygenZendeskException If the creation fails. 
   */
  Section createSection(long categoryID, String name, String description, long position) throws OxygenZendeskException {
    Section newSection = new Section();
    newSection.setCategoryId(categoryID);
    newSection.setName(name);
    newSection.setDescription(description);
    newSection.setPosition(position);

    try {
      return zendeskAccess.createSection(newSection);
    } catch (ZendeskException | IllegalArgumentException e) {
      throw new OxygenZendeskException("Could not create section.", e);
    }
  }
  
  /**
   * Initialize the Zendesk API client.
   * 
   * @param zendeskHost Zendesk host URL.
   * @param username Username for Basic Auth.
   * @param token Token for Basic Auth. 
   */
  void initZendesk(String zendeskHost,
      String username,
      String token) {
    this.zendeskHost = zendeskHost;
    
    DefaultAsyncHttpClientConfig clientConfig = new DefaultAsyncHttpClientConfig.Builder()
        .setUseProxyProperties(true)
        .build();
    AsyncHttpClient client = new DefaultAsyncHttpClient(clientConfig);
    
    // The host is also kept in a field because it is the prefix for the rewritten article and
    // attachment URLs.
    this.zendeskAccess = new Zendesk.Builder(zendeskHost)
        .setClient(client)
        .setUsername(username)
        .setToken(token)
        .build();
  }
  
  /**
   * This method clears out all the articles, sections and categories that have
   * previously been published.
   */
  void clearOutPublishedContent() {
    // Deletes every category in the help center, not only the ones this class created. Failures
    // are reported one at a time and the loop continues.
    Iterable<Category> categories = zendeskAccess.getCategories();
    
    for (Category category : categories) {
      try {
        zendeskAccess.deleteCategory(category);
      } catch (IllegalArgumentException | ZendeskException e) {
        errorHandler.error(new OxygenZendeskException("Cannot delete category " + category.getName() + " " + category.getId(), e));
      }
    }
  }
  
  /**
   * @return proxy Zendesk API adapter.
   */
  public Zendesk getZendeskAccess() {
    return zendeskAccess;
  }

  /**
   * Set the Zendesk API adapter.
   * 
   * @param zendeskAccess Zendesk API adapter.
   */
  void setZendeskAccess(Zendesk zendeskAccess) {
    this.zendeskAccess = zendeskAccess;
  }
  
}
