package ro.dalvetec.textsearch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.StringHelper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.SearchResult.Hit;
import ro.dalvetec.textsearch.collectors.TopDocsAndTotalHits;
import ro.dalvetec.textsearch.completion.CompletionEngineUtil;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.ScoredCompletion;
import ro.dalvetec.textsearch.highlighter.HighlighterAndEncoder;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;
import ro.dalvetec.textsearch.webhelp.converter.IContentConverter;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * Indexes XHTML resources given by URL into a Lucene index and searches them. Each resource gets
 * a content document with its URL, title, text, keywords (from <code>meta name="keywords"</code>),
 * facets (from <code>meta name="facet-DIM" content="a/b, c"</code>, on this document only) and last
 * modified time; a keywords document with the keywords and their completions, when it has keywords;
 * and a semantic document with the text to embed, when semantic search is on. All carry the URL,
 * which replaces or removes them together. An index run adds new resources, re-indexes changed ones
 * and removes those no longer given.
 */
public abstract class IndexerEngine {

  /**
   * What happened to a resource in an index run.
   */
  public enum IndexingResult {
    /** Indexed for the first time. */
    ADDED,
    /** Changed since the last run, indexed again. */
    UPDATED,
    /** Not changed since the last run. */
    UNCHANGED,
    /** No longer given, removed from the index. */
    REMOVED,
    /** Could not be indexed; the error went to the error handler. */
    FAILED
  }

  /**
   * A search suggestion. Equal when the texts are equal.
   */
  public static class SearchSuggestion {
    private final String text;
    private final int score;

    /**
     * Constructor.
     * 
     * @param text The suggested text.
     * @param score The number of documents it comes from.
     */
    public SearchSuggestion(String text, int score) {
      this.text = text;
      this.score = score;
    }

    /**
     * @return The suggested text.
     */
    public String getText() {
      return text;
    }

    /**
     * @return The number of documents it comes from.
     */
    public int getScore() {
      return score;
    }

    /**
     * Only the text counts, so two suggestions with the same text and different scores are equal,
     * and hashCode agrees.
     */
    @Override
    public boolean equals(Object obj) {
      return obj instanceof SearchSuggestion && text.equals(((SearchSuggestion) obj).text);
    }

    @Override
    public int hashCode() {
      return text.hashCode();
    }

    @Override
    public String toString() {
      return text;
    }
  }

  /**
   * Suggests the completion terms of a field that start with a prefix, most frequent first, cleaned
   * by {@link IndexerEngine#filterCompletions(List, List)}.
   */
  public class TitleSuggestionEngine {
    private final String field;
    private final IndexSearcher searcher;
    private final List<String> stopWords;

    /**
     * Constructor.
     * 
     * @param field The field of the completion terms.
     * @param searcher The searcher.
     * @param analyzer The searching analyzer.
     * @param stopWords The stop words, <code>null</code> for the default ones.
     */
    public TitleSuggestionEngine(String field, IndexSearcher searcher, Analyzer analyzer, List<String> stopWords) {
      this.field = field;
      this.searcher = searcher;
      // May be null; it is passed on to filterCompletions as it is.
      this.stopWords = stopWords;
    }

    /**
     * @param prefix The lower case prefix.
     * @param options The options.
     * @return The suggestions, a modifiable list, empty for a <code>null</code> or blank prefix.
     * @throws IOException If the index cannot be read.
     */
    public List<SearchSuggestion> getSuggestions(String prefix, CompletionOptions options) throws IOException {
      List<ScoredCompletion> candidates = new ArrayList<>();
      // Null when no document has the field, for example when title completion terms are not
      // generated.
      Terms terms = MultiTerms.getTerms(searcher.getIndexReader(), field);
      if (prefix != null && !prefix.isBlank() && terms != null) {
        BytesRef start = new BytesRef(prefix);
        TermsEnum termsEnum = terms.iterator();
        // seekCeil lands on the first term at or after the prefix. Terms are sorted by bytes, so
        // the matching ones follow in a row and the loop stops at the first one that does not
        // start with the prefix.
        if (termsEnum.seekCeil(start) != TermsEnum.SeekStatus.END) {
          do {
            if (!StringHelper.startsWith(termsEnum.term(), start)) {
              break;
            }
            // The enum reuses its BytesRef when it moves on, so the term is copied before it is
            // kept.
            BytesRef term = BytesRef.deepCopyOf(termsEnum.term());
            // Counts live documents only, so removed pages suggest nothing.
            int count = searcher.count(new TermQuery(new Term(field, term)));
            if (count > 0) {
              // The stored term is split on spaces back into its words.
              candidates.add(new ScoredCompletion(term.utf8ToString().split(" "), count));
            }
          } while (termsEnum.next() != null);
        }
      }
      // Most frequent first. List.sort is stable, so equal counts keep their term order.
      candidates.sort(Comparator.comparingInt(ScoredCompletion::getScore).reversed());
      List<SearchSuggestion> suggestions = new ArrayList<>();
      for (ScoredCompletion completion : filterCompletions(candidates, stopWords)) {
        // Caps the list at getMaxResults; a cap of zero or less gives an empty list.
        if (suggestions.size() < options.getMaxResults()) {
          suggestions.add(new SearchSuggestion(completion.toString(), completion.getScore()));
        }
      }
      return suggestions;
    }
  }

  /**
   * Suggests the keywords, from any of their words, that start with a prefix.
   */
  public class KeywordsSuggestionsEngine extends TitleSuggestionEngine {

    /**
     * Constructor.
     * 
     * @param searcher The searcher.
     * @param analyzer The searching analyzer.
     */
    public KeywordsSuggestionsEngine(IndexSearcher searcher, Analyzer analyzer) {
      // Takes the stop words of the enclosing engine, so it can only be created from an
      // IndexerEngine instance.
      super(FieldConstants.KEYWORDS_COMPLETION, searcher, analyzer, indexingOptions.getStopWords());
    }

    /**
     * @param prefix The lower case prefix.
     * @param options The options.
     * @return The suggestions.
     * @throws IOException If the index cannot be read.
     */
    public List<SearchSuggestion> getCompletions(String prefix, CompletionOptions options) throws IOException {
      return getSuggestions(prefix, options);
    }
  }

  /**
   * Documents are embedded and written in batches of this many.
   */
  private static final int DOCUMENTS_BATCH = 100;

  /**
   * The index folder.
   */
  protected final File INDEX_DIR;

  /**
   * Tags and classes whose content is not indexed, as "tagName.class1.class2" (".class" for any tag).
   */
  protected List<String> tagsAndClassesToIgnore = new ArrayList<>();

  /**
   * Readers hold the read lock, index writes hold the write lock.
   */
  protected ReentrantReadWriteLock rwl;

  /**
   * The analyzer of the indexed and searched text.
   */
  protected Analyzer searchingAnalyzer;

  /**
   * The indexing options.
   */
  protected IndexingOptions indexingOptions;

  /**
   * Removes an index this Lucene version cannot read.
   */
  private final Compatibility compatibility;

  /**
   * The XML parsing options.
   */
  private final XMLOptions xmlOptions;

  /**
   * The embeddings provider, <code>null</code> for none.
   */
  private final IEmbeddingProvider embeddingProvider;

  /**
   * The open index reader, <code>null</code> until the first search.
   */
  private DirectoryReader reader;

  /**
   * Guards {@link #reader}.
   */
  private final Object readerLock = new Object();

  /**
   * Constructor with the default options.
   * 
   * @param indexDir The index folder.
   */
  protected IndexerEngine(File indexDir) {
    // No embeddings provider, so no semantic documents are made.
    this(indexDir, new Compatibility(indexDir), new XMLOptions(), new IndexingOptions(), null);
  }

  /**
   * Constructor.
   * 
   * @param indexDir The index folder.
   * @param compatibility Removes an index this Lucene version cannot read.
   * @param xmlOptions The XML parsing options.
   * @param indexingOptions The indexing options.
   * @param embeddingProvider The embeddings provider of the subclass, may be <code>null</code>; when
   * it is given and on, each resource also gets a semantic document.
   */
  protected IndexerEngine(File indexDir, Compatibility compatibility, XMLOptions xmlOptions,
      IndexingOptions indexingOptions, IEmbeddingProvider embeddingProvider) {
    this.INDEX_DIR = indexDir;
    this.compatibility = compatibility;
    // A null xmlOptions falls back to the defaults. indexingOptions must not be null, because its
    // language is read on the next lines.
    this.xmlOptions = xmlOptions != null ? xmlOptions : new XMLOptions();
    this.indexingOptions = indexingOptions;
    this.embeddingProvider = embeddingProvider;
    // Only the language part of the tag counts: "en-US" gives the EnglishAnalyzer.
    this.searchingAnalyzer = createAnalyzer(indexingOptions.getLang());
    this.rwl = new ReentrantReadWriteLock();
  }

  /**
   * Constructor.
   * 
   * @param indexDir The index folder.
   * @param xmlOptions The XML parsing options.
   * @param indexingOptions The indexing options.
   * @param lock The lock shared with the caller.
   * @param embeddingProvider The embeddings provider of the subclass, may be <code>null</code>.
   */
  protected IndexerEngine(File indexDir, XMLOptions xmlOptions, IndexingOptions indexingOptions,
      ReentrantReadWriteLock lock, IEmbeddingProvider embeddingProvider) {
    this(indexDir, new Compatibility(indexDir), xmlOptions, indexingOptions, embeddingProvider);
    // Replaces the lock made by the other constructor, so this engine and the caller share one
    // lock.
    this.rwl = lock;
  }

  /**
   * Indexes resources: adds the new ones, re-indexes those whose last modified time changed and
   * removes from the index those that are not given.
   * 
   * @param urls All the resources to index.
   * @param props Gives extra properties of the resources, may be <code>null</code>.
   * @param errorHandler Receives the errors of the resources that fail, may be <code>null</code>.
   * @param converter Converts the content before parsing, may be <code>null</code>.
   * @return The number of resources for each indexing result.
   * @throws IOException If the index cannot be written.
   */
  public Map<IndexingResult, Integer> index(Iterator<URL> urls, ResourcePropertiesProvider props,
      ErrorHandler errorHandler, IContentConverter converter) throws IOException {
    // Holds only the results that happened; a missing key means zero.
    Map<IndexingResult, Integer> counts = new EnumMap<>(IndexingResult.class);
    rwl.writeLock().lock();
    try {
      // Searches are blocked by the write lock. The reader is closed before the index may be
      // deleted or changed, and the next search opens a new one.
      closeReader();
      // Runs before the writer opens, so an index in an old or new format is removed and the
      // writer creates a new one.
      compatibility.removeIncompatibleIndex();
      try (Directory dir = FSDirectory.open(INDEX_DIR.toPath());
          IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(searchingAnalyzer))) {
        // Maps each URL to its last modified time. Each URL given is removed from this map, so
        // what is left at the end is no longer given.
        Map<String, Long> indexed = readIndexedResources(writer);
        List<Document> batch = new ArrayList<>();
        while (urls.hasNext()) {
          URL url = urls.next();
          // A resource that fails keeps its old documents. They are deleted only after
          // createDocuments succeeds, and its URL has already left the map, so the end of the run
          // does not remove them.
          Long previous = indexed.remove(url.toString());
          IndexingResult result;
          URLConnection connection = null;
          try {
            connection = openConnection(url);
            long lastModified = connection.getLastModified();
            // Zero means the time is unknown, so such a resource is always indexed again. previous
            // is unboxed, so == compares values.
            if (previous != null && lastModified != 0 && previous == lastModified) {
              result = IndexingResult.UNCHANGED;
            } else {
              List<Document> docs = createDocuments(url, connection, lastModified, props, converter);
              // The old documents go first; the new ones are added later, with their batch.
              writer.deleteDocuments(new Term(FieldConstants.URI, url.toString()));
              // Only the content document has facets.
              batch.add(addFacetsToDocumentAndTaxonomy(docs.remove(0)));
              // The keywords and semantic documents, when present, follow the content document.
              batch.addAll(docs);
              result = previous == null ? IndexingResult.ADDED : IndexingResult.UPDATED;
            }
          } catch (IOException | SAXException | RuntimeException e) {
            // Counted as FAILED even without a handler, and the run goes on with the next
            // resource.
            if (errorHandler != null) {
              errorHandler.error(url, e);
            }
            result = IndexingResult.FAILED;
          } finally {
            if (connection != null) {
              // Closed whether the resource succeeded or failed.
              closeConnection(connection);
            }
          }
          counts.merge(result, 1, Integer::sum);
          // Checked after each resource, which adds one to three documents, so a batch can reach
          // 102 before it is written.
          if (batch.size() >= DOCUMENTS_BATCH) {
            writeBatch(writer, batch);
          }
        }
        // Writes the rest before the removals and the commit.
        writeBatch(writer, batch);
        for (String uri : indexed.keySet()) {
          writer.deleteDocuments(new Term(FieldConstants.URI, uri));
          counts.merge(IndexingResult.REMOVED, 1, Integer::sum);
        }
        // The additions and removals of the run are committed together.
        writer.commit();
      }
    } finally {
      rwl.writeLock().unlock();
    }
    return counts;
  }

  /**
   * Content documents skip post-processing but are still written with the rest, in batch order.
   */
  private void writeBatch(IndexWriter writer, List<Document> batch) throws IOException {
    if (!batch.isEmpty()) {
      // A page's content document is not embedded: its semantic document is.
      postProcessDocuments(batch.stream()
          .filter(doc -> !FieldConstants.CONTENT_TYPE.equals(doc.get(FieldConstants.DOCUMENT_TYPE)))
          .toArray(Document[]::new));
      // Written after post-processing, which gets the same Document objects, so whatever it adds
      // to them is written too.
      writer.addDocuments(batch);
      batch.clear();
    }
  }

  /**
   * @return The URL to the last modified time of each resource in the index.
   */
  private static Map<String, Long> readIndexedResources(IndexWriter writer) throws IOException {
    Map<String, Long> indexed = new HashMap<>();
    try (DirectoryReader indexReader = DirectoryReader.open(writer)) {
      StoredFields storedFields = indexReader.storedFields();
      // A null value means there are no deletions, so every document below maxDoc is live.
      Bits liveDocs = MultiBits.getLiveDocs(indexReader);
      for (int i = 0; i < indexReader.maxDoc(); i++) {
        if (liveDocs == null || liveDocs.get(i)) {
          // Loads only the two fields that are needed.
          Document doc = storedFields.document(i, Set.of(FieldConstants.URI, FieldConstants.LAST_MODIFIED));
          IndexableField lastModified = doc.getField(FieldConstants.LAST_MODIFIED);
          // Only content documents carry LAST_MODIFIED, so keywords and semantic documents are
          // skipped and each URL appears once.
          if (lastModified != null) {
            indexed.put(doc.get(FieldConstants.URI), lastModified.numericValue().longValue());
          }
        }
      }
    }
    return indexed;
  }

  /**
   * Parses a resource and builds its documents, the content document first.
   */
  private List<Document> createDocuments(URL url, URLConnection connection, long lastModified,
      ResourcePropertiesProvider props, IContentConverter converter) throws IOException, SAXException {
    org.w3c.dom.Document page;
    try (InputStream in = connection.getInputStream();
        InputStream content = converter == null ? in : converter.convert(url, in)) {
      InputSource source = new InputSource(content);
      // The system ID lets relative references, such as an external DTD, resolve against the page
      // URL.
      source.setSystemId(url.toString());
      page = newDocumentBuilder().parse(source);
    }
    PageContent pageContent = new PageContent();
    pageContent.collect(page.getDocumentElement());
    // Collapses every run of whitespace, including the spaces added between elements, to one
    // space: "a \n\n b " becomes "a b".
    String text = pageContent.text.toString().replaceAll("\\s+", " ").trim();
    Document doc = newDocument(url, FieldConstants.CONTENT_TYPE);
    // Stored only and not searched; readIndexedResources reads it back to skip unchanged pages.
    doc.add(new StoredField(FieldConstants.LAST_MODIFIED, lastModified));
    doc.add(new TextField(FieldConstants.TITLE, pageContent.title, Store.YES));
    doc.add(new TextField(FieldConstants.TEXT, text, Store.YES));
    // A modifiable list, because the caller removes its first element.
    List<Document> docs = new ArrayList<>(List.of(doc));
    Document keywordsDoc = newDocument(url, FieldConstants.KEYWORDS_TYPE);
    for (String keyword : pageContent.keywords) {
      // Also on the content document, so that a keyword match finds the page with its facets.
      doc.add(new TextField(FieldConstants.KEYWORDS, keyword, Store.YES));
      // Not stored here, because the content document stores the keywords.
      keywordsDoc.add(new TextField(FieldConstants.KEYWORDS, keyword, Store.NO));
      for (String term : CompletionEngineUtil.completionTerms(keyword)) {
        keywordsDoc.add(new StringField(FieldConstants.KEYWORDS_COMPLETION, term, Store.NO));
      }
    }
    // The keywords document is added only when the page has at least one keyword.
    if (!pageContent.keywords.isEmpty()) {
      docs.add(keywordsDoc);
    }
    if (embeddingProvider != null && embeddingProvider.isSemanticSearchEnabled()) {
      Document semanticDoc = newDocument(url, FieldConstants.SEMANTIC_TYPE);
      // Stored only, not searched: this text is what gets embedded.
      semanticDoc.add(new StoredField(FieldConstants.TEXT, text));
      docs.add(semanticDoc);
    }
    if (generatesCompletionFields()) {
      for (String term : CompletionEngineUtil.completionTerms(pageContent.title)) {
        doc.add(new StringField(FieldConstants.TITLE_COMPLETION, term, Store.NO));
      }
    }
    // Facets go on the content document only.
    pageContent.facets.forEach(doc::add);
    Map<String, String> properties = props == null ? null : props.getProperties(url);
    if (properties != null) {
      // Extra properties are stored as single, untokenized terms on the content document. A name
      // that is already used adds a second value to that field.
      properties.forEach((name, value) -> doc.add(new StringField(name, value, Store.YES)));
    }
    return docs;
  }

  /**
   * Every document carries its type and the URL. The URL is the term by which a run deletes all
   * the documents of a page.
   */
  private static Document newDocument(URL url, String type) {
    Document doc = new Document();
    doc.add(new StringField(FieldConstants.DOCUMENT_TYPE, type, Store.YES));
    doc.add(new StringField(FieldConstants.URI, url.toString(), Store.YES));
    return doc;
  }

  private DocumentBuilder newDocumentBuilder() throws SAXException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace aware, so getLocalName gives XHTML names without a prefix.
      factory.setNamespaceAware(true);
      // When this is off, a DOCTYPE does not make the parser fetch the external DTD.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", xmlOptions.isLoadExternalDTD());
      DocumentBuilder builder = factory.newDocumentBuilder();
      // A plain DefaultHandler ignores warnings and recoverable errors, while fatal errors still
      // throw a SAXException.
      builder.setErrorHandler(new DefaultHandler());
      return builder;
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
  }

  /**
   * The title, text, keywords and facets of a page.
   */
  private class PageContent {
    private String title = "";
    private final StringBuilder text = new StringBuilder();
    private final List<String> keywords = new ArrayList<>();
    private final List<FacetField> facets = new ArrayList<>();

    private void collect(Element element) {
      // getLocalName is null for nodes made without namespace support, and the node name is used
      // then.
      String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
      String meta = element.getAttribute("name");
      // Only the first title element is the title. A later one is treated as ordinary content, and
      // its text is indexed.
      if ("title".equals(name) && title.isEmpty()) {
        title = element.getTextContent().trim();
      } else if ("meta".equals(name) && "keywords".equals(meta)) {
        // Comma separated, with blank items skipped and the rest trimmed: "a, ,b " gives [a, b].
        for (String keyword : element.getAttribute("content").split(",")) {
          if (!keyword.isBlank()) {
            keywords.add(keyword.trim());
          }
        }
      } else if ("meta".equals(name) && meta.startsWith("facet-")) {
        for (String value : element.getAttribute("content").split(",")) {
          if (!value.isBlank()) {
            // The dimension is the name after "facet-", and each value is a path split on "/" with
            // the spaces around it dropped. For example, facet-os with "Linux / Debian, Mac" gives
            // os:[Linux, Debian] and os:[Mac].
            facets.add(new FacetField(meta.substring("facet-".length()), value.trim().split("\\s*/\\s*")));
          }
        }
      } else if (!"script".equals(name) && !"style".equals(name) && !isIgnored(name, element)) {
        // Reached only for elements that are not a first title, a keywords or facet meta, script,
        // style or ignored. The whole subtree of a skipped element, including any meta or title in
        // it, is left out.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child.getNodeType() == Node.ELEMENT_NODE) {
            collect((Element) child);
          } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
            // Comments and processing instructions add no text.
            text.append(child.getNodeValue());
          }
        }
        // Keeps the words of neighbouring elements apart.
        text.append(' ');
      }
    }

    private boolean isIgnored(String name, Element element) {
      // An element without a class attribute matches only entries that have no class part.
      List<String> classes = Arrays.asList(element.getAttribute("class").trim().split("\\s+"));
      if (tagsAndClassesToIgnore != null) {
        for (String ignored : tagsAndClassesToIgnore) {
          // "div.note.hidden" means a div with both classes, ".note" means any tag with class
          // note, and "div" means any div.
          String[] parts = ignored.split("\\.");
          if ((parts[0].isEmpty() || parts[0].equals(name))
              && classes.containsAll(Arrays.asList(parts).subList(1, parts.length))) {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * Searches for a text.
   * 
   * @param text The text.
   * @param searchOptions The options.
   * @return The result, never <code>null</code>.
   * @throws ParseException If the text cannot be parsed as a query.
   * @throws IOException If the index cannot be read.
   */
  public abstract SearchResult search(String text, SearchOptions searchOptions) throws ParseException, IOException;

  /**
   * Runs a query and makes the hits, with their titles and snippets highlighted when highlighting is on.
   * 
   * @param query The query.
   * @param highlightQuery The query whose terms are highlighted in the snippets.
   * @param termMatchingPattern Matches the query terms in the titles, may be <code>null</code>.
   * @param searchOptions The options.
   * @return The result, empty when there is no index yet; never <code>null</code>.
   * @throws IOException If the index cannot be read.
   */
  protected SearchResult search(Query query, Query highlightQuery, Pattern termMatchingPattern,
      SearchOptions searchOptions) throws IOException {
    SearchResult result = new SearchResult();
    IndexSearcher searcher = getSearcher();
    // No searcher means no index yet, so the result stays empty.
    if (searcher != null) {
      TopDocsAndTotalHits found = searcher.search(query, createColector(searchOptions, searcher));
      HighlighterAndEncoder highlighter = getHighlighter(searchOptions);
      StoredFields storedFields = searcher.storedFields();
      for (ScoreDoc scoreDoc : found.getTopDocs().scoreDocs) {
        Document doc = storedFields.document(scoreDoc.doc);
        String title = doc.get(FieldConstants.TITLE);
        String text = doc.get(FieldConstants.TEXT);
        String snippet = null;
        if (searchOptions.isHighlighting()) {
          title = highlighter.highlight(title, termMatchingPattern);
          snippet = text == null ? null : highlighter.getSnippet(highlightQuery, FieldConstants.TEXT, text);
        } else {
          title = highlighter.encode(title);
        }
        // Without a highlighted snippet, the start of the text is used instead. A 350-character
        // text gives its first 200 characters plus "...", while one of exactly 200 stays whole.
        if (snippet == null && text != null) {
          snippet = highlighter.encode(text.length() <= 200 ? text : text.substring(0, 200) + "...");
        }
        result.getHits().add(new Hit(doc.get(FieldConstants.URI), title, snippet, scoreDoc.score));
      }
    }
    return result;
  }

  /**
   * Removes from the result, and from the index, the hits whose <code>file:</code> resource no longer
   * exists. Takes the write lock, so it runs outside the read lock.
   * 
   * @param result The search result.
   * @throws IOException If the index cannot be written.
   */
  protected void cleanupStaleDocuments(SearchResult result) throws IOException {
    List<Hit> stale = new ArrayList<>();
    for (Hit hit : result.getHits()) {
      try {
        URI uri = new URI(hit.getUri());
        // Only file: URLs are checked; other schemes are kept as they are.
        if ("file".equals(uri.getScheme()) && !new File(uri).exists()) {
          stale.add(hit);
        }
      } catch (URISyntaxException | IllegalArgumentException e) {
        // Not a file, kept.
      }
    }
    if (!stale.isEmpty()) {
      result.getHits().removeAll(stale);
      // The write lock is taken only when there is something to delete.
      rwl.writeLock().lock();
      try (Directory dir = FSDirectory.open(INDEX_DIR.toPath());
          IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(searchingAnalyzer))) {
        // Closed under the write lock, so the next search opens the index again.
        closeReader();
        for (Hit hit : stale) {
          writer.deleteDocuments(new Term(FieldConstants.URI, hit.getUri()));
        }
      } finally {
        rwl.writeLock().unlock();
      }
    }
  }

  /**
   * Sets on the result the query tokens to highlight in the pages.
   * 
   * @param text The searched text.
   * @param result The result.
   * @throws IOException If the text cannot be analyzed.
   */
  protected abstract void addHighlightTokens(String text, SearchResult result) throws IOException;

  /**
   * @param searchOptions The options.
   * @param searcher The searcher.
   * @return The collector manager of a search.
   */
  protected abstract CollectorManager<Collector, TopDocsAndTotalHits> createColector(SearchOptions searchOptions, IndexSearcher searcher);

  /**
   * @param searchOptions The options.
   * @return The highlighter of the hits.
   */
  protected abstract HighlighterAndEncoder getHighlighter(SearchOptions searchOptions);

  /**
   * Opens the connection to a resource.
   * 
   * @param url The resource.
   * @return The connection.
   * @throws IOException If it cannot be opened.
   */
  protected URLConnection openConnection(URL url) throws IOException {
    // Subclasses may override this to set up the connection.
    return url.openConnection();
  }

  /**
   * Closes the connection to a resource.
   * 
   * @param connection The connection.
   */
  protected void closeConnection(URLConnection connection) {
    // Only HTTP connections are released here; others are left as they are.
    if (connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).disconnect();
    }
  }

  /**
   * @return A searcher of the index, or <code>null</code> when there is no index yet.
   * @throws IOException If the index cannot be read.
   */
  protected IndexSearcher getSearcher() throws IOException {
    synchronized (readerLock) {
      // The reader is opened once and shared until closeReader, while each call gets a new
      // IndexSearcher over it.
      if (reader == null && INDEX_DIR.isDirectory()) {
        Directory dir = FSDirectory.open(INDEX_DIR.toPath());
        if (DirectoryReader.indexExists(dir)) {
          reader = DirectoryReader.open(dir);
        } else {
          // Closed when there is no index, so nothing stays open and the next call tries again.
          dir.close();
        }
      }
      return reader == null ? null : new IndexSearcher(reader);
    }
  }

  /**
   * Closes the reader, under the write lock, so the next search sees the changes.
   */
  private void closeReader() throws IOException {
    synchronized (readerLock) {
      if (reader != null) {
        // This directory was opened in getSearcher for the reader, so it is closed together with
        // it.
        Directory dir = reader.directory();
        reader.close();
        dir.close();
        reader = null;
      }
    }
  }

  /**
   * Cleans completion candidates.
   * 
   * @param completions The candidates.
   * @param stopWords The stop words, <code>null</code> for the default ones.
   * @return The completions to keep.
   */
  protected List<ScoredCompletion> filterCompletions(List<ScoredCompletion> completions, List<String> stopWords) {
    // Keeps every candidate; subclasses do the filtering.
    return completions;
  }

  /**
   * @param lang A language, for example "en".
   * @return Its stop words; none for a language without a list.
   */
  public static String[] getStopWordsForLanguage(String lang) {
    // The set iterates char arrays, hence the cast.
    return stopSet(lang).stream().map(word -> new String((char[]) word)).toArray(String[]::new);
  }

  private static String language(String lang) {
    // Lower case, up to the first "-" or "_": "EN_gb" gives "en". A null language gives the
    // defaults.
    return lang == null ? "" : lang.toLowerCase(Locale.ROOT).split("[-_]")[0];
  }

  private static CharArraySet stopSet(String lang) {
    switch (language(lang)) {
      case "en": return EnglishAnalyzer.ENGLISH_STOP_WORDS_SET;
      case "de": return GermanAnalyzer.getDefaultStopSet();
      case "fr": return FrenchAnalyzer.getDefaultStopSet();
      // Other languages have no stop words.
      default: return CharArraySet.EMPTY_SET;
    }
  }

  private static Analyzer createAnalyzer(String lang) {
    switch (language(lang)) {
      case "en": return new EnglishAnalyzer();
      case "de": return new GermanAnalyzer();
      case "fr": return new FrenchAnalyzer();
      // The empty set means no stop words are dropped.
      default: return new StandardAnalyzer(CharArraySet.EMPTY_SET);
    }
  }

  /**
   * Adds the facets of a document to the taxonomy.
   * 
   * @param doc The document.
   * @return The document to index.
   */
  protected Document addFacetsToDocumentAndTaxonomy(Document doc) {
    // Returns the same document; subclasses may return another one to index.
    return doc;
  }

  /**
   * Completes the keywords and semantic documents of a batch before they are written.
   * 
   * @param docs The documents.
   */
  protected void postProcessDocuments(Document[] docs) {
    // Nothing to do.
  }

  /**
   * @return <code>true</code> to index the title completion terms.
   */
  protected boolean generatesCompletionFields() {
    // Off by default, so TITLE_COMPLETION is not indexed and title suggestions find nothing.
    return false;
  }

  /**
   * @return <code>true</code> if searches also collect facets.
   */
  protected boolean createFacetsCollector() {
    return false;
  }
}
