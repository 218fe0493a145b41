package ro.dalvetec.textsearch.webhelp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.FacetsCollectorManager;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.facet.taxonomy.FastTaxonomyFacetCounts;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.Compatibility;
import ro.dalvetec.textsearch.ErrorHandler;
import ro.dalvetec.textsearch.FacetsConfigurationFileNotFoundException;
import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.IndexerEngine;
import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchResult;
import ro.dalvetec.textsearch.TaxonomyIndexNotFoundException;
import ro.dalvetec.textsearch.collectors.TopDocsAndTotalHits;
import ro.dalvetec.textsearch.completion.CompletionEngineUtil;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.ScoredCompletion;
import ro.dalvetec.textsearch.highlighter.HighlighterAndEncoder;
import ro.dalvetec.textsearch.highlighter.WebHelpHighlighterAndEncoder;
import ro.dalvetec.textsearch.html.BufferedEmbedder;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;
import ro.dalvetec.textsearch.webhelp.converter.IContentConverter;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbedding;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.webhelp.faceting.FacetsConfigUtils;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * Indexer implementation for a WebHelp system.
 */
public class WebHelpIndexerEngine extends IndexerEngine {
  
  /**
   * The logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(WebHelpIndexerEngine.class.getName());
  
  /**
   * Site map resources.
   */
  private Map<URL, Long> siteMapResources;
  
  /**
   * The taxonomy directory.
   */
  private static final String TAXONOMY_DEFAULT_DIR = "taxonomy";
  
  /**
   * The taxonomy directory file.
   */
  private File taxonomyDirFile = new File(INDEX_DIR, TAXONOMY_DEFAULT_DIR);
  
  /**
   * The embedding provider.
   */
  private IEmbeddingProvider embeddingProvider;
  
  /**
   * Constructor. Propagates URLs to be indexed.
   * 
   * @param indexDirFile The directory file where the index can be saved.
   * @param siteMapResources List of resources to index.
   * @param tagsAndClassesToIgnore Tags to ignore, with the syntax: tagName.class1.class2.
   */
  protected WebHelpIndexerEngine(
      File indexDirFile,
      Map<URL, Long> siteMapResources, 
      List<String> tagsAndClassesToIgnore) {
    super(indexDirFile);
    this.siteMapResources = siteMapResources;
    this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
    // Without a taxonomy option, the taxonomy is kept in a "taxonomy" subdirectory of the index.
    this.taxonomyDirFile = new File(indexDirFile, TAXONOMY_DEFAULT_DIR);
  }
  
  /**
   * Constructor. Propagates URLs to be indexed.
   * 
   * @param indexDirFile The index file directory.
   * @param xmlOptions XML specific options.
   * @param indexingOptions Options for indexing.
   * @param siteMapResources List of URLs to be indexed.
   * @param tagsAndClassesToIgnore Tags and classes to ignore when indexing the XHTML.
   * @param embeddingProvider The embeddings provider. 
   */
  public WebHelpIndexerEngine(
      File indexDirFile, 
      XMLOptions xmlOptions,
      IndexingOptions indexingOptions,
      Map<URL, Long> siteMapResources, 
      List<String> tagsAndClassesToIgnore,
      IEmbeddingProvider embeddingProvider) {
    super(indexDirFile, new Compatibility(indexDirFile), xmlOptions, indexingOptions, embeddingProvider);
    this.siteMapResources = siteMapResources;
    this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
    this.embeddingProvider = embeddingProvider;
    this.taxonomyDirFile = indexingOptions.getTaxonomyDirectoryFile();
  }
  
  /**
   * Constructor. Propagates URLs to be indexed.
   * 
   * @param indexDirFile The index file directory.
   * @param xmlOptions XML specific options.
   * @param indexingOptions Options for indexing.
   * @param siteMapResources List of URLs to be indexed.
   * @param tagsAndClassesToIgnore Tags and classes to ignore when indexing the XHTML.
   * @param embeddingProvider The embeddings provider.
   * @param lock The RW lock obtained by the caller.
   */
  public WebHelpIndexerEngine(
      File indexDirFile, 
      XMLOptions xmlOptions,
      IndexingOptions indexingOptions,
      Map<URL, Long> siteMapResources, 
      List<String> tagsAndClassesToIgnore,
      IEmbeddingProvider embeddingProvider,
      ReentrantReadWriteLock lock) {
    super(indexDirFile, xmlOptions, indexingOptions, lock, embeddingProvider);
    this.siteMapResources = siteMapResources;
    this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
    this.embeddingProvider = embeddingProvider;
    this.taxonomyDirFile = indexingOptions.getTaxonomyDirectoryFile();
  }
  
  /**
   * This method is the starting point for indexing or reindexing the
   * resources from the web map.
   * 
   * @param props
   *          Other resource properties provider
   * @param errorHandler Handles errors.
   * @param con
   *          Content converter
   * @return Result after indexing. Maps each indexing action with the number of
   *         processed files.
   * @throws IOException
   *           Indexing failed.
   */
  public synchronized Map<IndexingResult, Integer> index(
      ResourcePropertiesProvider props,
      ErrorHandler errorHandler,
      IContentConverter con)
      throws IOException {
    // Indexes every URL currently in the site map. The method is synchronized so that concurrent
    // calls do not index at the same time.
    return index(siteMapResources.keySet().iterator(), props, errorHandler, con);
  }
  
  /**
   * Filters the unecessary fields from a facets configuration file content
   */
  public void filterFacets() {
    try {
      FacetsConfigUtils.filterFacets(taxonomyDirFile);
    } catch (TaxonomyIndexNotFoundException e) {
      logger.error("Taxonomy index was not found :", e);
    } catch (FacetsConfigurationFileNotFoundException e) {
      logger.error("JSON Facets Configuration was not found :", e);
    }
  }
  
  /**
   * Searches for a given text query. Also adds highlights to search results
   * from the same set of results for performance reasons.
   * 
   * @param text
   *          The text to search for.
   * @param searchOptions
   *          Search options.
   * @return The found documents, matching the query.
   * @throws ParseException
   *           If the query could not be parsed.
   */
  @Override
  public SearchResult search(String text, SearchOptions searchOptions) throws ParseException,
      IOException {
    SearchResult result = null;
    Query searchQuery = null;
    rwl.readLock().lock();
    
    // The first attempt passes true to the builder. If the resulting query has too many clauses,
    // the search is rebuilt with false and retried.
    WebHelpQueryBuilder qb = new WebHelpQueryBuilder(
        text, searchingAnalyzer, searchOptions, true, embeddingProvider);
    try {
      searchQuery = qb.build();
      Query facetedQuery = addFacets(qb, searchQuery, searchOptions);
      result = search(facetedQuery, qb.buildHighlightQuery(), qb.getTermMatchingPattern(), searchOptions);
    } catch (IndexSearcher.TooManyClauses ex) {
      qb = new WebHelpQueryBuilder(
          text, searchingAnalyzer, searchOptions, false, embeddingProvider);
      searchQuery = qb.build();
      Query facetedQuery = addFacets(qb, searchQuery, searchOptions);
      result = search(facetedQuery, qb.buildHighlightQuery(), qb.getTermMatchingPattern(), searchOptions);
    } finally {
      // The read lock covers only the main query. Stale-document cleanup, highlighting and facet
      // counting run after it is released, and the facet counting takes the lock again by itself.
      rwl.readLock().unlock();
    }
    cleanupStaleDocuments(result);
    if (searchOptions.isHighlighting()) {
      addHighlightTokens(text, result);
    }
    // Facet counts are computed only when the main query was built. They use the query without the
    // facets selected in the options, so every dimension can be counted.
    if (taxonomyDirFile != null && searchQuery != null) {
      result.setFacetsToMatchingDocuments(obtainMatchingDocumentsFacetsCount(text, searchQuery, searchOptions));
    }
    return result;
  }
  
  /**
   * Narrows a query to the pages with the facets selected in the options, all their documents: only
   * the content document of a page has its facets.
   */
  private Query addFacets(WebHelpQueryBuilder qb, Query query, SearchOptions searchOptions) throws IOException {
    return searchOptions.getFacets().isEmpty() ? query : new BooleanQuery.Builder().add(query, Occur.MUST)
        .add(documentsOfPages(qb.addFacets(new MatchAllDocsQuery())), Occur.FILTER).build();
  }
  
  /**
   * @return A query matching all the documents of the pages that have a document matching the query.
   */
  private Query documentsOfPages(Query query) throws IOException {
    IndexSearcher searcher = getSearcher();
    List<BytesRef> uris = new ArrayList<>();
    if (searcher != null) {
      StoredFields storedFields = searcher.storedFields();
      for (ScoreDoc scoreDoc : searcher.search(query, Math.max(1, searcher.getIndexReader().numDocs())).scoreDocs) {
        uris.add(new BytesRef(storedFields.document(scoreDoc.doc, Set.of(FieldConstants.URI)).get(FieldConstants.URI)));
      }
    }
    return new TermInSetQuery(FieldConstants.URI, uris);
  }
  
  @Override
  protected CollectorManager<Collector, TopDocsAndTotalHits> createColector(SearchOptions searchOptions, IndexSearcher searcher) {
    return new WebHelpResourcesCollectorManager(searcher, searchOptions, createFacetsCollector());
  }
  
  /**
   * Opens connection for resources referred as {@link URL} instances.
   * 
   * @param url source URL.
   * @return The opened connection.
   * @throws IOException
   *           If it could not be opened.
   */
  @Override
  protected URLConnection openConnection(URL url) throws IOException {
    // The Long stored for the URL in the site map is handed to the connection. A URL that is not
    // in the map gets null.
    return new SiteMapURLConnection(url, siteMapResources.get(url));
  }
  
  /**
   * Closes the given url connection.
   * @param connection The connection.
   */
  @Override
  protected void closeConnection(URLConnection connection) {
    // Connections opened here are closed by disconnecting them. Any other kind is closed by the
    // superclass.
    if (connection instanceof SiteMapURLConnection) {
      ((SiteMapURLConnection) connection).disconnect();
    } else {
      super.closeConnection(connection);
    }
  }
  
  public List<SearchSuggestion> getSearchSuggestions(String prefix, CompletionOptions completionOptions)
      throws IOException {
    rwl.readLock().lock();
    try {
      IndexSearcher indexSearcher = getSearcher();
      List<SearchSuggestion> suggestions;
      // Before any index can be searched, the searcher is null and an empty list is returned.
      if (indexSearcher == null) {
        suggestions = Collections.emptyList();
      } else {
        // The prefix is lowercased to match the lowercased title completion terms. A null prefix
        // is passed through as it is.
        if (prefix != null) {
          prefix = prefix.toLowerCase();
        }
        TitleSuggestionEngine titleEngine = new TitleSuggestionEngine(
            FieldConstants.TITLE_COMPLETION, indexSearcher, searchingAnalyzer, indexingOptions.getStopWords());
        suggestions = titleEngine.getSuggestions(prefix, completionOptions);
        KeywordsSuggestionsEngine keywordsEngine = new KeywordsSuggestionsEngine(indexSearcher, searchingAnalyzer);
        // Keyword completions are appended to the title suggestions, and duplicates are removed on
        // return. This relies on the list returned by the title engine being modifiable.
        suggestions.addAll(keywordsEngine.getCompletions(prefix, completionOptions));
      }
      return suggestions.stream().distinct().collect(Collectors.toList());
    } finally {
      rwl.readLock().unlock();
    }
  }
  
  @Override
  protected List<ScoredCompletion> filterCompletions(List<ScoredCompletion> completions, List<String> stopWords) {
    // When no stop words are given, the English list is used.
    List<String> finalStopWords = stopWords != null ? stopWords : Arrays.asList(IndexerEngine.getStopWordsForLanguage("en"));  
    return completions.stream()
      .map(completion -> {
        removeStopWordsFromEnd(completion, finalStopWords);
        return completion;
      }).distinct()
      .filter(completion -> {
        boolean toReturn = true;
        if (completion.getTokens().length == 0) {
          toReturn = false;
        } else {
          for (String token : completion.getTokens()) {
            // A completion is dropped if any of its tokens ends in a digit or in one of the
            // brackets ( ) { } [ ]. A completion left with no tokens after stop words are trimmed
            // is dropped too.
            if (token.matches(".*?[0-9\\(\\)\\{\\}\\[\\]]")) {
              toReturn = false;
              break;
            }
          }
        }
        return toReturn;
      })
      .collect(Collectors.toList());
  }

  /**
   * @return A highlighter suited for a WebHelp document context.
   */
  @Override
  protected HighlighterAndEncoder getHighlighter(SearchOptions searchOptions) {
    return new WebHelpHighlighterAndEncoder(searchingAnalyzer, searchOptions);
  }
  
  @Override
  protected void addHighlightTokens(String text, SearchResult result) throws IOException {
    result.setCleanSearchQueryTokens(CompletionEngineUtil.tokenizeString(text, searchingAnalyzer,
        FieldConstants.TEXT, true,
        Arrays.asList(getStopWordsForLanguage(indexingOptions.getLang()))));
  }
  
  /**
   * Add facets values to the document fields
   * @param doc The document
   * @return The document with facets added
   */
  @Override
  protected Document addFacetsToDocumentAndTaxonomy(Document doc) {
    
    // The facets config is read before the null check on taxonomyDirFile, so the null case depends
    // on FacetsConfigUtils.
    FacetsConfig facetsConfig = FacetsConfigUtils.getFacetsConfig(taxonomyDirFile);
    if (taxonomyDirFile != null) {
      List<IndexableField> fields = doc.getFields();
      // Only the first FacetField matters. The document is built once against the taxonomy writer,
      // which adds all facet fields, and returned. If opening the taxonomy fails, the loop moves
      // on to the next facet field, and if none succeeds the document is returned unchanged.
      for (IndexableField field : fields) {
        if (field instanceof FacetField) {
          try (Directory taxonomyDir = FSDirectory.open(taxonomyDirFile.toPath());
              DirectoryTaxonomyWriter taxonomyWriter = new DirectoryTaxonomyWriter(taxonomyDir)) {
            return facetsConfig.build(taxonomyWriter, doc);
          } catch (IOException e) {
            logger.error("The taxonomy index couldn't be read: ", e);
          }
        }
      }
    }
    return doc;
  }
  
  private Map<String, Integer> obtainMatchingDocumentsFacetsCount(String text, Query searchQuery, SearchOptions searchOptions)
      throws IOException, ParseException {
    Map<String, Integer> facetsToMatchingDocuments = new HashMap<>();
    rwl.readLock().lock();
    try{
      FacetsConfig facetsConfig = FacetsConfigUtils.getFacetsConfig(taxonomyDirFile);
      List<String> facetsToDisplay = new ArrayList<>();
      Map<String, FacetsConfig.DimConfig> dimConfigs = facetsConfig.getDimConfigs();
      for (Map.Entry<String, FacetsConfig.DimConfig> dimConfig : dimConfigs.entrySet()) {
        facetsToDisplay.add(dimConfig.getKey());
      }
      String selectedFacets = searchOptions.getFacets();
      List<String> selectedFacetsList;
      // Selected facets arrive as one string with entries separated by ";". Each entry is a path
      // separated by "/" whose first segment is the dimension, for example "os/linux;lang/en".
      if (selectedFacets.isEmpty()) {
        selectedFacetsList = new ArrayList<>();
      } else {
        selectedFacetsList = Arrays.asList(selectedFacets.split(";"));
      }
      Map<String, List<String>> categoryToSelectedFacets = new HashMap<>();
      for (String facet : selectedFacetsList) {
        String category = facet.split("/")[0];
        List<String> categoryFacets = categoryToSelectedFacets.get(category);
        if (categoryFacets == null) {
          categoryFacets = new ArrayList<String>();
          categoryFacets.add(facet);
          categoryToSelectedFacets.put(category, categoryFacets);
        } else {
          categoryFacets.add(facet);
        }
      }
      IndexSearcher searcher = getSearcher();
      // Each page with a matching document, its semantic one too, is counted by its content document,
      // the one with the facets: once.
      Query pages = new BooleanQuery.Builder().add(documentsOfPages(searchQuery), Occur.FILTER)
          .add(new TermQuery(new Term(FieldConstants.DOCUMENT_TYPE, FieldConstants.CONTENT_TYPE)), Occur.FILTER).build();
      WebHelpQueryBuilder queryBuilder = new WebHelpQueryBuilder(
          text, searchingAnalyzer, searchOptions, true, embeddingProvider);
      // For each dimension, the facets selected in that same dimension are left out of the filter.
      // Its own values are then counted as if nothing in it were chosen, while the selections in
      // other dimensions still narrow the results.
      for (String dim : facetsToDisplay) {
        List<String> facetsToCalculate;
        if (selectedFacetsList.isEmpty()) {
          facetsToCalculate = new ArrayList<>();
        } else {
          facetsToCalculate = new ArrayList<>(selectedFacetsList);
        }
        List<String> categoryFacets = categoryToSelectedFacets.get(dim);
        if (categoryFacets != null) {
          facetsToCalculate.removeAll(categoryFacets);
        }
        Query facetedQuery = queryBuilder.addFacets(pages, facetsToCalculate);
        FacetsCollector facetsCollector = searcher.search(facetedQuery, new FacetsCollectorManager());
        // Counting is skipped for a dimension when the taxonomy directory is missing or empty,
        // because list() then returns null or no files.
        String[] taxonomyFiles = taxonomyDirFile.list();
        if (taxonomyFiles != null && taxonomyFiles.length > 0) {
          try (Directory taxonomyDir = FSDirectory.open(taxonomyDirFile.toPath());
              TaxonomyReader taxoReader = new DirectoryTaxonomyReader(taxonomyDir)) {
            FastTaxonomyFacetCounts taxonomyFacetCounts = new FastTaxonomyFacetCounts(taxoReader, facetsConfig, facetsCollector);
            FacetResult facetResult = taxonomyFacetCounts.getAllChildren(dim);
            if (facetResult != null) {
              for (LabelAndValue facetLabelValue : facetResult.labelValues) {
                // Keys are the dimension and label joined by "/", for example "os/linux". Child
                // paths are added below them with deeper keys.
                facetsToMatchingDocuments.put(facetResult.dim + "/" + facetLabelValue.label, facetLabelValue.value.intValue());
                Map<String, Integer> childsFacets = getChildFacets(taxonomyFacetCounts, facetResult, facetLabelValue);
                facetsToMatchingDocuments.putAll(childsFacets);
              }
            }
          }
        }
      }
    } finally {
      rwl.readLock().unlock();
    }
    return facetsToMatchingDocuments;
  }
  
  private static Map<String, Integer> getChildFacets(
      FastTaxonomyFacetCounts taxonomyFacetCounts, 
      FacetResult parentFacetResult, 
      LabelAndValue parentFacetLabelValue) throws IOException {
    // The child path is built from the parent path plus the parent label. The method then recurses
    // until getAllChildren returns null, producing keys such as "dim/a/b/c".
    List<String> parentPathsList = new ArrayList<>(parentFacetResult.path.length + 1);
    Collections.addAll(parentPathsList, parentFacetResult.path);
    parentPathsList.add(parentFacetLabelValue.label);
    String[] parentPathsArray = parentPathsList.toArray(new String[0]);
    Map<String, Integer> facetsToMatchingDocuments = new HashMap<String, Integer>();
    FacetResult childFacet = taxonomyFacetCounts.getAllChildren(parentFacetResult.dim, parentPathsArray);
    if (childFacet != null) {
      for (LabelAndValue childLabelValue : childFacet.labelValues) {
        String key = String.join("/", parentPathsArray);
        facetsToMatchingDocuments.put(parentFacetResult.dim + "/" + key + "/" + childLabelValue.label, childLabelValue.value.intValue());
        Map<String, Integer> childsFacets = getChildFacets(taxonomyFacetCounts, childFacet, childLabelValue);
        facetsToMatchingDocuments.putAll(childsFacets);
      }
    }
    return facetsToMatchingDocuments;
  }

  /**
   * Removes stop words from the end of the completion.
   * @param completion The completion.
   */
  private void removeStopWordsFromEnd(ScoredCompletion completion, List<String> stopWords) {
    // Only trailing stop words are cut. For example, ["install","the","of"] becomes ["install"],
    // and an all-stop-word completion becomes empty.
    int finalLength = completion.getTokens().length;
    for (int i = completion.getTokens().length - 1; i >= 0; i--) {
      if (stopWords.contains(completion.getTokens()[i])) {
        finalLength = i;
      } else {
        break;
      }
    }
    completion.setTokens(Arrays.copyOf(completion.getTokens(), finalLength));
  }
  
  /**
   * Sets a new map with resources being indexed.
   * 
   * @param siteMapResources The new value.
   */
  public void setSiteMapResources(Map<URL, Long> siteMapResources) {
    this.siteMapResources = siteMapResources;
  }
  
  /**
   * Compute embeddings
   * @param toEmbed The list to embed
   */
  private void computeEmbeddings(List<Document> toEmbed) {
    // Each document adds exactly one entry per embeddable field, in the order of
    // FieldConstants.EMBEDDABLE_FIELDS. The returned embeddings are matched back to documents only
    // by this position.
    List<String> contentList = new ArrayList<>();
    List<String> embeddableFields = FieldConstants.EMBEDDABLE_FIELDS;
    int size = embeddableFields.size();
    for (Document doc : toEmbed) {
      for (int i = 0; i < size; i ++) {
        String name = embeddableFields.get(i);
        String val = doc.get(name);
        // The text field of a keywords document is replaced by a placeholder, so that the
        // one-entry-per-field alignment is kept without embedding its text.
        if (FieldConstants.TEXT.equals(name) && FieldConstants.KEYWORDS_TYPE.equals(doc.getField(FieldConstants.DOCUMENT_TYPE).stringValue())) {
          contentList.add("<empty>");
        } else if (val == null || val.trim().isEmpty()) {
          contentList.add("<empty>");
        } else {
          contentList.add(val);
        }
      }
    }
    
    List<? extends IEmbedding> embeddings = embeddingProvider.createEmbeddings(contentList);
    if (embeddings != null && !embeddings.isEmpty()) {
      // The index i walks the returned embeddings in the order the contents were added. It pairs
      // them with EMBEDDING_FIELDS in order, which assumes that list lines up with
      // EMBEDDABLE_FIELDS. If fewer embeddings come back, the trailing fields get no vector.
      int i = 0;
      for (Document doc : toEmbed) {
        for (String fieldName : FieldConstants.EMBEDDING_FIELDS) {
          if (embeddings.size() > i) {
            float[] embedding = embeddings.get(i).getVector();
            // A null vector only skips that field. The index still advances, so the fields after
            // it stay aligned.
            if (embedding == null) {
              if (logger.isDebugEnabled()) {
                logger.debug("Null embedding for content:\n{}", contentList.get(i));
              }
            } else {
              doc.add(new KnnFloatVectorField(fieldName, embedding, VectorSimilarityFunction.DOT_PRODUCT));
            }
            // Remove text field for semantic documents
            if (FieldConstants.SEMANTIC_TYPE.equals(doc.getField(FieldConstants.DOCUMENT_TYPE).stringValue())) {
              doc.removeField(FieldConstants.TEXT);
            }
            i ++;
          }
        }
      }
    } else {
      logger.debug("The embeddings could not be computed! for the following docs: ");
      toEmbed.forEach(doc -> logger.debug("DOC: " + doc.getField(FieldConstants.URI)));
    }
    
  }
  
  @Override
  protected void postProcessDocuments(Document[] docs) {
    if (embeddingProvider != null && embeddingProvider.isSemanticSearchEnabled()) {
      // Compute embeddings in batches bounded by the estimated token count.
      List<Document> toEmbed = new ArrayList<>();
      int estimatedTokenCountInCurrentBuffer = 0;
      for (Document doc : docs) {
        int estimation = BufferedEmbedder.getTokenNumberEstimations(doc);
        // The batch closes once its estimate reaches 7500 tokens or the next document would push
        // it past 7500. The document that overflows is still added to the closing batch, so one
        // batch can exceed 7500. For example, 7000 + 900 closes a batch estimated at 7900, and the
        // next batch starts again from 0.
        if (estimatedTokenCountInCurrentBuffer < 7500 && estimatedTokenCountInCurrentBuffer + estimation <= 7500) {
          toEmbed.add(doc);
          estimatedTokenCountInCurrentBuffer += estimation;
        } else {
          toEmbed.add(doc);
          // do the embeddings
          computeEmbeddings(toEmbed);
          estimatedTokenCountInCurrentBuffer = 0;
          toEmbed.clear();
        }
      }
      // Embeds the documents left after the loop. It also runs when nothing remains, so
      // computeEmbeddings can receive an empty list.
      computeEmbeddings(toEmbed);
    }
  }
  
  private static String extractTitle(Document doc) {
    return doc.get(FieldConstants.TITLE);
  }
  
  private static String extractFileNameForDisplay(Document doc) {
    String filename = new File(doc.get(FieldConstants.URI)).getName();
    // Names longer than 25 characters are cut to 22 characters plus "...", which is exactly 25.
    // This keeps the 28-wide column aligned.
    if (filename.length() > 25) {
      filename = filename.substring(0, 22) + "...";
    }
    return filename;
  }

  static void display(Map<Integer, Document> documents)
    throws IOException {
    logger.debug("");
    for (Document doc : documents.values()) {
      String filename = extractFileNameForDisplay(doc);
      String subjectLines = extractTitle(doc);

      // If the subject spills over to additional lines,
      // just print it over as many lines as needed.
      logger.debug("+------------------------------+------------------------------------------+");
      logger.debug(
        String.format(
          "| %-28s | %-40s |", filename, subjectLines.split("\n")[0]));
      // Each extra line of a multi-line title goes on its own row, with the file-name column left
      // blank.
      for (int i = 1; i < subjectLines.split("\n").length; i++) {
        logger.debug(
          String.format(
            "| %-28s | %-40s |", "", subjectLines.split("\n")[i]));
      }

    }
    logger.debug("+------------------------------+------------------------------------------+");
    logger.debug("");
  }

  @Override
  protected boolean generatesCompletionFields() {
    return true;
  }

  @Override
  protected boolean createFacetsCollector() {
    return true;
  }
}
