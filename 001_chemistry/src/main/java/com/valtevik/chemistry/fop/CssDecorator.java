/*
 * Annotates an XML document with its computed CSS so that later stages can lay it out. transform
 * builds an author document facade from the input and the stylesheets, with a bundled default
 * sheet placed first, then walks the element tree recursively. Each element's computed properties
 * become css:-prefixed attributes, and generated content (before/after, markers,
 * first-letter/line, string sets, bookmarks, PDF metadata, footnotes, change bars) becomes css:
 * child elements. The walk shares a link-URL stack and a table-layout stack that each element
 * pushes and pops around its subtree. Page breaks and sticky notes are computed afterwards when
 * enabled, and the provider getters return values only once transform has run.
 */
package com.valtevik.chemistry.fop;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;
import com.valtevik.chemistry.fop.items.Item;
import com.valtevik.chemistry.fop.items.ItemProvider;
import com.valtevik.chemistry.fop.notes.StickyNotesCollector;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.flute.parser.LexicalUnitImpl;

import ro.dalvetec.basic.util.Equaler;
import ro.dalvetec.ecss.component.CSSInputSource;
import ro.dalvetec.ecss.css.CSSInspectorInfoStylePropertySerializer;
import ro.dalvetec.ecss.css.PageRule;
import ro.dalvetec.ecss.css.StaticContent;
import ro.dalvetec.ecss.css.Styles;
import ro.dalvetec.ecss.css.URIContent;
import ro.dalvetec.ecss.css.csstopdf.facade.AuthorDocumentFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.AuthorDocumentFacadeFactory;
import ro.dalvetec.ecss.css.csstopdf.facade.CountersManagerFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.ImageFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.LexicalUnitFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.TableLogicalLayout;
import ro.dalvetec.ecss.css.csstopdf.facade.TableLogicalLayoutFacade;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.AuthorElementBaseInterface;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorElementInternal;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.exml.view.FontLoadInfo;
import ro.dalvetec.exml.view.graphics.Color;
import ro.dalvetec.exml.view.graphics.Rectangle;

/**
 * Cleans specially handle CSS attributes present in author and mark them with css: prefix;
 */
public class CssDecorator implements
    StreamTransformer,
    PageRuleProvider,
    FontLoadProvider,
    ItemProvider,
    NamedItems{

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CssDecorator.class);

  /**
   * Penalty that countGeneratedContent adds when an element has zero or several before/after
   * pseudo elements. For example, two ::before elements push the count from 0 to 1000, so
   * hasGeneratedContent, which needs a total of exactly 1, returns false.
   */
  private static final int MANY_ELEMENTS = 1000;

  /**
   * The CSS sources.
   */
  private CSSInputSource[] cssSources;

  /**
   * Filled from the stylesheet facade inside transform, so getPageRules returns null until
   * transform has run.
   */
  private List<PageRule> pageRules;

  /**
   * Author document controller.
   */
  private AuthorDocumentController authorController;

  /**
   * CSS styles provider.
   */
  private StyleSheetFacade styleSheetFacade;

  /**
   * Content counters manager.
   */
  private CountersManagerFacade countersManagerFacade;

  /**
   * Font faces loads
   */
  private List<FontLoadInfo> fontLoadInfos;

  /**
   * This flag indicates whether the document is RTL and it should be mirrored.
   * It is used for swapping left and right in the property names.
   */
  private boolean mirroringRtl = false;

  /**
   * Cache used for string values.
   */
  private AttrValueCache attrValueCache;

  /**
   * Used to add current content counter values to the author document.
   */
  private StaticContentWriter contentInserter;

  /**
   * If set to {@code true}, element namespace should be explicitly declared.
   */
  private boolean declareNamespaces;

  /**
   * If set, the page breaks are not computed.
   */
  private boolean noPageSplit;

  /**
   * Table logical layout stack
   */
  private Deque<TableLogicalLayout> tableLayoutStack = new ArrayDeque<>();

  /**
   * The table layout facade.
   */
  private TableLogicalLayoutFacade tableLayoutFacade;

  /**
   * Show change notes as PDF sticky notes.
   */
  private boolean showChangeNotes;

  /**
   * Show the new text inserted in the content preview of the PDF sticky note.
   */
  private boolean showChangedText;

  /**
   * Default style
   */
  private DefaultStyles defaultFont;
  
  /**
   * The installation directory.
   */
  private File installDir;
  
  /**
   * <p>Default styles needed for optimizing XML document transformation.</p>
   * 
   * <p>
   * These attributes are not serialized if their corresponding CSS property has this value.
   * </p>
   */
  private static final Styles defaultStyles = new Styles(true);

  /**
   * Stack of the link URLs of the ancestors.
   */
  private Deque<String> linkUrlStack = new ArrayDeque<>();

  /**
   * The sticky notes to be added in the PDF.
   */
  private List<Item> stickyNotes;

  /**
   * Written by readZoomValue; for example 150% is stored as "1.5" and an identifier is kept as
   * written. It stays null until an element carries the zoom property, and each later element that
   * carries it replaces the value.
   */
  private String zoomValue;

  /**
   * Constructor.
   *
   * @param cssSources           The CSS sources.
   * @param attrValueCache       Used for cached strings.
   * @param declareNamespaces    If {@code true}, namespaces should be declared.
   * @param options              The options.
   */
  public CssDecorator(
      CSSInputSource[] cssSources,
      AttrValueCache attrValueCache,
      boolean declareNamespaces,
      OxygenPDFChemistryOptions options) {

    // Option values are copied into fields here, so later changes to the options object do not
    // affect this decorator.
    this.attrValueCache = attrValueCache;
    this.declareNamespaces = declareNamespaces;
    this.noPageSplit = options.isNoW3CPageSplitPolicy();
    this.showChangeNotes = options.isShowingChangesAndCommentsAsPDFStickyNotes();
    this.showChangedText = options.isShowingChangedTextInStickyNotesContent();

    contentInserter = new StaticContentWriter(attrValueCache);
    defaultFont = new DefaultStyles("serif");
    this.installDir = options.getInstallDir();
    
    this.mirroringRtl = options.isMirroringRTL();
    // One extra slot is reserved so the bundled default stylesheet comes before the caller's
    // sheets; with two caller sources the array has length 3, and they occupy indexes 1 and 2.
    this.cssSources = new CSSInputSource[cssSources.length + 1];
    
    System.arraycopy(cssSources, 0, this.cssSources, 1, cssSources.length);
    try {
      URL defaultCSSStylesheetURL = getClass().getResource(ChemistryConstants.DEFAULT_CSS_PATH);
      // The default sheet is read as UTF-8, and its URL is set as the input source URI so the
      // parsed sheet knows its own location.
      org.w3c.css.sac.InputSource defaultCSSStylesheet = new InputSource(new InputStreamReader(defaultCSSStylesheetURL.openStream(), "UTF-8")); 
      defaultCSSStylesheet.setURI(defaultCSSStylesheetURL.toURI().toString());
      CSSInputSource defaultSource = new CSSInputSource(defaultCSSStylesheet, (byte) 0);
      this.cssSources[0] = defaultSource;
    } catch (URISyntaxException | IOException e) {
      // A read or URI failure is only logged, so construction continues and slot 0 of the source
      // array is left null.
      LOGGER.error(e.getMessage(), e);
    }
    
    // defaultStyles is static, so this runs for every new instance and changes the shared
    // defaults. Once weight 400 is a default, decorate omits a font-weight of 400 on root-level
    // and non-inherited comparisons.
    defaultStyles.setProperty(Styles.KEY_FONT_WEIGHT, 400);
  }

  /**
   * Raw types are used for the namespace bindings map passed to setAttributesNoNSUpdateInternal.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public StreamSource transform(StreamSource authorDocumentSource) throws TransformException{
      try{
        // Create a facade for the author document.
        AuthorDocumentFacadeFactory authorDocumentFacadeFactory = new AuthorDocumentFacadeFactory();
        // The LexicalStyles factory makes every computed style keep its parsed lexical units,
        // which decorateValue needs in order to serialize values as they were written in the CSS.
        AuthorDocumentFacade authorDocument = 
            authorDocumentFacadeFactory.createFacade(
                authorDocumentSource,
                cssSources,
                LexicalStyles::new,
                installDir
            );

        // Initialize the fields.
        authorController = authorDocument.getController();
        // These fields must be set before decorateElement runs, because every insert and decorate
        // helper reads the controller and the facades through them.
        AuthorDocument authorDoc = authorDocument.getDocument();
        countersManagerFacade = authorDocument.getCountersManagerFacade();
        styleSheetFacade = authorDocument.getStylesheetFacade();
        fontLoadInfos = authorDocument.getFontFaces();
        tableLayoutFacade = authorDocument.getTableLogicalLayoutFacade();
        pageRules = styleSheetFacade.getPageRules();

        // Create the marked elements and apply the styles.
        AuthorElement rootElement = authorDoc.getRootElement();
        // Any css:declared-ns attribute already on the root is dropped before the namespace
        // bindings below are written.
        if (rootElement.getAttribute("css:declared-ns") != null) {
          ((AuthorElementInternal)rootElement).removeAttributeInternal("css:declared-ns");
        }
        
        // Binding the css and chfox prefixes on the root makes every css: and chfox: attribute and
        // element written during the walk resolvable in the serialized result.
        Map namespaceBindings = new HashMap<>(2);
        namespaceBindings.put(
            "xmlns:css",
            attrValueCache.getAttrValue("http://www.w3.org/1998/CSS"));
        namespaceBindings.put(
            "xmlns:chfox", 
            attrValueCache.getAttrValue("http://www.valtevik.com/chemistry/extensions/fop"));
        ((AuthorElementInternal)rootElement).setAttributesNoNSUpdateInternal(namespaceBindings);
          
        // Passing null parent styles makes the root compare its inheritable properties against
        // defaultStyles rather than against a parent.
        decorateElement(rootElement, null);
        
        // `noPageSplit` is set up with an option.
        // When it is set, the page breaks are not computed.
        if(!noPageSplit){
          // The resolver is given the root only after decoration, so it works on the already
          // annotated tree.
          PageBreakResolver pageBreakResolver = new PageBreakResolver(styleSheetFacade, rootElement, attrValueCache);
          pageBreakResolver.computePageBreaks();
        }
        
        // Without this option stickyNotes stays null, and getItems returns null.
        if (showChangeNotes) {
          StickyNotesCollector collector = 
              new StickyNotesCollector(authorController, rootElement, styleSheetFacade, showChangedText);
          collector.collect();
          this.stickyNotes = collector.getNotes(); 
        }

        // Create a new StreamSource to be returned.
        StreamSource transformedDocSource = new StreamSource(authorDocument.getDocumentReader());
        transformedDocSource.setSystemId(authorDocumentSource.getSystemId());

        return transformedDocSource;
      } catch (Exception e){
        // Every failure, checked or unchecked, is rethrown as a TransformException with the
        // original as its cause.
        throw new TransformException(e.getMessage(), e);
      }
  }

  /**
   * Decorate the element tree nodes using the provided CSS informations.
   *
   * @param elem           Element to decorate.
   * @param parentStyles   Styles computed for the parent element.
   */
  private void decorateElement(
      AuthorElement elem,
      Styles parentStyles) {
    // Runs before the SVG/MathML check, so those roots still get their xmlns declaration even
    // though they are not styled.
    addNamespaceDeclaration(elem);
    
    // SVG and MathML subtrees are neither styled nor descended into, and no stacks are touched, so
    // nothing needs popping on this early return.
    if (isSvgOrMathElement(elem)) {
      return;
    }
    
    // Anchor for property-content elements: insertPropertyContentArray places each new element
    // right after it, or as the first child while it is null. Each insert step returns the updated
    // anchor.
    AuthorElement elementForProperties = null;
    
    // Computed once and reused for every step below, including as the parent styles for the
    // children.
    Styles styles = styleSheetFacade.getStyles(elem);
    
    String href = styles.getLinkURL();
    if (href != null) {
      // Pushed so that descendants without a link of their own can reuse this URL in decorateLink.
      // It is popped after the children, so the push and pop must stay balanced.
      linkUrlStack.push(href);
    }

    // Obtain table layout info, display must be table.
    TableLogicalLayout tableLayout = createTableLayout(elem, styles);

    // Determine inline generated content.
    markInlineElement(elem);

    // The element's own attributes are written before any generated children are inserted.
    decorate(elem, styles, parentStyles);

    // Order of the generated content:
    //
    //   before
    //   marker
    //   first-letter & first-line
    //   string set & bookmark & metadata & footnotes
    //   changebar-start
    //   mixed content
    //   content
    //   changebar-end
    //   after

    {  // before
      // The before elements come first in the call order, and their anchor is passed on to every
      // later step.
      elementForProperties = insertBeforeElements(styles, elem, elementForProperties);
    }

    {  // marker
      elementForProperties = insertMarkerElement(styles, elem, elementForProperties);
    }

    {  // first-letter
      elementForProperties = insertFirstLetterElement(styles, elem, elementForProperties);
    }

    {  // first-line
      elementForProperties = insertFirstLineElement(styles, elem, elementForProperties);
    }

    {  // stringSet
      elementForProperties = insertStringSets(styles, elem, elementForProperties);
    }

    {  // bookmark-label
      elementForProperties = insertPropertyContent(
          Styles.KEY_BOOKMARK_LABEL, styles, elem, elementForProperties);
    }

    {  // oxy_pdf_meta author
      elementForProperties = insertPropertyContent(
          Styles.KEY_OXY_PDF_META_AUTHOR, styles, elem, elementForProperties);
    }
    {  // oxy_pdf_meta title
      elementForProperties = insertPropertyContent(
          Styles.KEY_OXY_PDF_META_TITLE, styles, elem, elementForProperties);
    }
    {  // oxy_pdf_meta description
      elementForProperties = insertPropertyContent(
          Styles.KEY_OXY_PDF_META_DESCRIPTION, styles, elem, elementForProperties);
    }
    {  // oxy_pdf_meta copyright
      elementForProperties = insertPropertyContent(
          Styles.KEY_OXY_PDF_META_COPYRIGHT, styles, elem, elementForProperties);
    }
    {  // oxy_pdf_meta copyrighted
      elementForProperties = insertPropertyContent(
          Styles.KEY_OXY_PDF_META_COPYRIGHTED, styles, elem, elementForProperties);
    }
    {  // oxy_pdf_meta copyright url
      elementForProperties = insertPropertyContent(
          Styles.KEY_OXY_PDF_META_COPYRIGHT_URL, styles, elem, elementForProperties);
    }
    {  // oxy_pdf_meta keyword
      elementForProperties = insertPropertyContent(
          Styles.KEY_OXY_PDF_META_KEYWORD, styles, elem, elementForProperties);
    }
    {  // oxy_pdf_meta keywords
      elementForProperties = insertPropertyContent(
          Styles.KEY_OXY_PDF_META_KEYWORDS, styles, elem, elementForProperties);
    }
    {  // oxy_pdf_meta custom
      elementForProperties = addCustomMetadata(styles, elem, elementForProperties);
    }

    {  // footnotes
      // The footnote call and marker are placed at the first child position of the element,
      // because insertFootnote adds one to this start offset.
      elementForProperties = insertFootnoteElements(styles, elem, elementForProperties, elem.getStartOffset());
    }

    {  // changebar-start
      elementForProperties = insertChangebarStart(styles, elem, elementForProperties);
    }

    {  // mixed-content (property)
      // The mixed content of the element is wrapped in a css:content-on-element child placed after
      // the current anchor.
      insertPropertyContent(Styles.KEY_MIXED_CONTENT, "content-on-element", styles, elem, elementForProperties);
    }

    // Decorate children.
    decorateContentNodes(elem, styles);

    {  // changebar-end
      // The change-bar end and the after elements use the element's end offset, so they land after
      // the decorated children.
      insertChangebarEnd(elem);
    }

    {  // after
      insertAfterElements(styles, elem);
    }

    // These pops match the pushes made above for this element; skipping one would leave an
    // ancestor's link or table layout visible to siblings.
    if (href != null) {
      linkUrlStack.pop();
    }

    if (tableLayout != null) {
      tableLayoutStack.pop();
    }

  }

  /**
   * Only element children are recursed into, with this element's styles as their parent styles.
   * Text and other node types are left as they are.
   */
  private void decorateContentNodes(AuthorElement elem, Styles styles) {
    for (AuthorNode child : elem.getContentNodes()) {
      // Skips the generated css: elements that were inserted into this element before its children
      // are decorated.
      if ("http://www.w3.org/1998/CSS".equals(child.getNamespace())) {
        continue;
      }
      switch (child.getType()) {
      case AuthorNode.NODE_TYPE_ELEMENT:
        decorateElement((AuthorElement)child, styles);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Only when namespaces must be declared does this set a default xmlns on elements named svg or
   * math, keyed on the local name rather than the namespace.
   */
  private void addNamespaceDeclaration(AuthorElement elem) {
    if (declareNamespaces) {
      final String name = elem.getName();
      if ("svg".equals(name)) {
        ((AuthorElementInternal)elem).setAttributeInternal("xmlns", attrValueCache.getAttrValue(
            "http://www.w3.org/2000/svg"));
      } else if ("math".equals(name)) {
        ((AuthorElementInternal)elem).setAttributeInternal("xmlns", attrValueCache.getAttrValue(
            "http://www.w3.org/1998/Math/MathML"));
      }
    }
  }

  /**
   * @return The created table layout instance or {@code null}.
   */
  private TableLogicalLayout createTableLayout(AuthorElement elem, Styles styles) {
    // A layout is built only for display:table. When the facade returns one it is pushed, so the
    // table-cell descendants read it in setTableCellAttributes; decorateElement pops it after the
    // subtree.
    TableLogicalLayout tableLayout = null;
    if ("table".equals(styles.getDisplay())) {
      // Compute the table layout.
      tableLayout = tableLayoutFacade.createTableLogicalLayout(elem);
      if (tableLayout != null) {
        tableLayoutStack.push(tableLayout);
      }
    }
    return tableLayout;
  }

  /**
   * Sets chfox:inch="true" only on inline elements for which hasGeneratedContent finds exactly one
   * generated content item.
   */
  private void markInlineElement(AuthorElement elem) {
    if (styleSheetFacade.isInline(elem)) {
      if (hasGeneratedContent(elem)) {
        // Mark inline elements that have only generated content.
        ((AuthorElementInternal)elem).setAttributeInternal(
            "chfox:inch",
            attrValueCache.getAttrValue("true"));
      }
    }
  }

  @SuppressWarnings("unchecked")
  private AuthorElement addCustomMetadata(Styles styles, AuthorElement elem, AuthorElement elementForProperties) {
    // The property maps each custom metadata name to its content. Each entry yields one css:
    // element, and the entry key is then written as its name attribute.
    Map<String, StaticContent[]> custom = (Map<String, StaticContent[]>) styles.getProperty(Styles.KEY_OXY_PDF_META_CUSTOM);
    if (custom != null) {
      for (Map.Entry<String, StaticContent[]> e : custom.entrySet()) {
        elementForProperties = insertPropertyContentArray(Styles.KEY_OXY_PDF_META_CUSTOM,
            null,
            styles, 
            elem, 
            elementForProperties,
            e.getValue());

        ((AuthorElementInternal)elementForProperties).setAttributeInternal("name", attrValueCache.getAttrValue(e.getKey()));
      }

    }
    return elementForProperties;
  }

  /**
   * Matches by namespace URI, unlike addNamespaceDeclaration, which matches by local name.
   */
  private boolean isSvgOrMathElement(AuthorElement elem) {
    final String namespace = elem.getNamespace();
    return "http://www.w3.org/2000/svg".equals(namespace)
        || "http://www.w3.org/1998/Math/MathML".equals(namespace);
  }

  private void insertAfterElements(Styles styles, AuthorElement elem) {
    // Each ::after is inserted at the current end offset, which grows with every insertion, so
    // later pseudo elements follow earlier ones and array order is kept.
    AuthorElementBaseInterface[] afterElems = styleSheetFacade.getAfterElements(elem);
    if (afterElems != null) {
      for (int i = 0, len = afterElems.length; i < len; i++) {
        AuthorElement afterElem = authorController.createElement("css:after");
        Styles afterStyles = styleSheetFacade.getStyles(afterElems[i]);
        // The pseudo element is decorated against the host styles, so its inheritable properties
        // are written only where they differ from the host.
        decorate(afterElem, afterStyles, styles);
        int endOffset = elem.getEndOffset();
        authorController.insertElement(endOffset, afterElem);
        // Edits are discarded after each insertion so the undo manager does not accumulate history
        // while the document is built.
        authorController.getUndoManager().discardAllEdits();

        // Footnotes and a bookmark label are placed inside the after element itself, with a null
        // anchor so the label becomes its first child.
        insertFootnoteElements(afterStyles, elem, afterElem, afterElem.getStartOffset());
        insertPropertyContent(Styles.KEY_BOOKMARK_LABEL, afterStyles, afterElem, null);

        // The last argument tells the writer whether the host styles set an image resolution;
        // every call to the writer in this file passes it the same way.
        contentInserter.writeStaticContentToAuthor(
            authorController,
            styleSheetFacade,
            countersManagerFacade,
            afterElems[i],
            afterElem,
            afterStyles.getMixedContent(),
            styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);
      }
    }
  }

  /**
   * Each string-set entry becomes a css:string-set element named by its key, holding the entry's
   * content.
   */
  private AuthorElement insertStringSets(Styles styles, AuthorElement elem,
      AuthorElement elementForProperties) {
    @SuppressWarnings("unchecked")
    Map<String, StaticContent[]> stringSets = 
    (Map<String, StaticContent[]>) styles.getProperty(Styles.KEY_STRING_SET);
    if (stringSets != null && !stringSets.isEmpty()) {
      Set<Map.Entry<String, StaticContent[]>> entrySet = stringSets.entrySet();
      // Computed once; every string set goes to the first child position, ahead of the generated
      // elements already inserted.
      int offs = elem.getStartOffset() + 1;
      for (Map.Entry<String, StaticContent[]> entry : entrySet) {
        AuthorElement strSetElem = 
            authorController.createElement("css:string-set");
        ((AuthorElementInternal)strSetElem).setAttributeInternal(
            "name", attrValueCache.getAttrValue(entry.getKey()));

        authorController.insertElement(offs, strSetElem);
        authorController.getUndoManager().discardAllEdits();

        contentInserter.writeStaticContentToAuthor(
            authorController,
            styleSheetFacade,
            countersManagerFacade, 
            elem,
            strSetElem,
            entry.getValue(),
            styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);

        // The anchor is taken only when none exists yet, so string sets do not displace a before,
        // marker or first-letter anchor.
        if (elementForProperties == null) {
          elementForProperties = strSetElem;
        }
      }
    }
    return elementForProperties;
  }

  private AuthorElement insertMarkerElement(Styles styles, AuthorElement elem,
      AuthorElement elementForProperties) {
    // Returns the given anchor unchanged when the element has no marker.
    return insertGeneratedElement(styles, elem, elementForProperties,
        styleSheetFacade.getMarkerElement(elem));
  }

  /**
   * Inserts a css:changebar-start element when the element has a change bar, and makes it the new
   * anchor.
   */
  private AuthorElement insertChangebarStart(
      Styles styles, AuthorElement elem,
      AuthorElement elementForProperties) {
    AuthorElementBaseInterface changebar = styleSheetFacade.getChangebarElement(elem);
    if (changebar != null) {
      AuthorElement authorElem = insertGeneratedElement(styles, elem, elementForProperties,
          changebar, "changebar-start");
      ((AuthorElementInternal)authorElem).setAttributeInternal(
          "css:display", attrValueCache.getAttrValue("-oxy-changebar-start"));

      elementForProperties = authorElem;
    }
    return elementForProperties;
  }

  /**
   * The end marker is not decorated; it carries only its display value and is placed at the end
   * offset, after the children.
   */
  private void insertChangebarEnd(AuthorElement elem) {
    AuthorElementBaseInterface changebar = styleSheetFacade.getChangebarElement(elem);
    if (changebar != null) {
      AuthorElement authorElem = authorController.createElement(
          "css:changebar-end");
      ((AuthorElementInternal)authorElem).setAttributeInternal(
          "css:display",
          attrValueCache.getAttrValue("-oxy-changebar-end"));
      int endOffset = elem.getEndOffset();
      authorController.insertElement(endOffset, authorElem);
      authorController.getUndoManager().discardAllEdits();
    }
  }

  private AuthorElement insertFirstLetterElement(Styles styles, AuthorElement elem,
      AuthorElement elementForProperties) {
    return insertGeneratedElement(styles, elem, elementForProperties,
        styleSheetFacade.getFirstLetterElement(elem));
  }

  private AuthorElement insertFirstLineElement(Styles styles, AuthorElement elem,
      AuthorElement elementForProperties) {
    return insertGeneratedElement(styles, elem, elementForProperties,
        styleSheetFacade.getFirstLineElement(elem));
  }

  /**
   * Inserts a generated pseudo element at the first child position, decorated against the host
   * styles and filled with its content. It becomes the new anchor; a null genElem returns the
   * anchor unchanged.
   */
  private AuthorElement insertGeneratedElement(
      Styles styles, AuthorElement elem,
      AuthorElement elementForProperties,
      AuthorElementBaseInterface genElem,
      String eltName) {
    if (genElem != null) {
      int offs = elem.getStartOffset() + 1;
      if (eltName == null) {
        // Without an explicit name, the pseudo element's own name is used, for example
        // css:first-letter.
        eltName = genElem.getName();
      }
      AuthorElement authorElem = authorController.createElement(
          "css:" + eltName);
      Styles generatedStyles = styleSheetFacade.getStyles(genElem);
      // Attributes are set before insertion, so the element enters the document already styled.
      decorate(authorElem, generatedStyles, styles);

      authorController.insertElement(offs, authorElem);
      authorController.getUndoManager().discardAllEdits();

      contentInserter.writeStaticContentToAuthor(
          authorController,
          styleSheetFacade,
          countersManagerFacade,
          genElem,
          authorElem,
          generatedStyles.getMixedContent(),
          styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);

      elementForProperties = authorElem;
    }
    return elementForProperties;
  }

  /**
   * Shorthand that names the css: element after the pseudo element itself.
   */
  private AuthorElement insertGeneratedElement(
      Styles styles, AuthorElement elem,
      AuthorElement elementForProperties,
      AuthorElementBaseInterface genElem) {
    return insertGeneratedElement(styles, elem, elementForProperties, genElem, null);
  }

  /**
   * Shorthand that takes the element name from the property name.
   */
  private AuthorElement insertPropertyContent(
      int property,
      Styles styles,
      AuthorElement elem,
      AuthorElement elementForProperties) {
    return insertPropertyContent(property, null, styles, elem, elementForProperties);
  }

  /**
   * Reads the StaticContent array stored for the property; the cast requires that array type, or
   * null.
   */
  private AuthorElement insertPropertyContent(
      int property,
      String eltName,
      Styles styles,
      AuthorElement elem,
      AuthorElement elementForProperties) {

    return insertPropertyContentArray(
        property, 
        eltName, 
        styles, 
        elem, 
        elementForProperties, 
        (StaticContent[]) styles.getProperty(property));
  }

  /**
   * Creates a css: element holding one property's content and returns it as the new anchor. A null
   * or empty value inserts nothing and returns the anchor unchanged.
   */
  private AuthorElement insertPropertyContentArray(
      int property, 
      String eltName,
      Styles styles,
      AuthorElement elem,
      AuthorElement elementForProperties, 
      StaticContent[] value) {
    if (value != null && value.length > 0) {
      if(eltName == null) {
        // The name goes through getCssPropertyName, so the same mapping and RTL left/right swap
        // applied to attributes also applies here.
        eltName = getCssPropertyName(property, styles);
      }
      AuthorElement propertyElem = authorController.createElement(
          "css:" + eltName);
      if (elementForProperties != null) {
        // One past the anchor's end offset is the position just after the anchor, which keeps the
        // property elements in call order.
        authorController.insertElement(elementForProperties.getEndOffset() + 1, propertyElem);
      } else {
        authorController.insertElement(elem.getStartOffset() + 1, propertyElem);
      }
      authorController.getUndoManager().discardAllEdits();
      contentInserter.writeStaticContentToAuthor(
          authorController,
          styleSheetFacade,
          countersManagerFacade,
          elem,
          propertyElem,
          value,
          styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);

      elementForProperties = propertyElem;
    }
    return elementForProperties;
  }

  /**
   * Insert before content.
   */
  private AuthorElement insertBeforeElements(Styles styles, AuthorElement elem,
      AuthorElement elementForProperties) {
    // Inserts every ::before of the element, each decorated, given its footnotes and bookmark
    // label, and filled with its content.
    final AuthorElementBaseInterface[] beforeElems = styleSheetFacade.getBeforeElements(elem);
    if (beforeElems != null) {
      boolean hasInsertedBefore = false;
      // Each element goes to the first child position, so looping backwards leaves them in array
      // order. For [b0, b1], b1 is inserted first, then b0 ahead of it, giving b0, b1.
      for (int i = beforeElems.length - 1; i >= 0; i--) {
        // Insert before content here, but in reverse order.
        AuthorElement beforeElem = authorController.createElement("css:before");
        Styles beforeStyles = styleSheetFacade.getStyles(beforeElems[i]);
        decorate(beforeElem, beforeStyles, styles);
        int startOffset = elem.getStartOffset();
        authorController.insertElement(startOffset + 1, beforeElem);
        authorController.getUndoManager().discardAllEdits();

        insertFootnoteElements(beforeStyles, elem, beforeElem, beforeElem.getStartOffset());
        insertPropertyContent(Styles.KEY_BOOKMARK_LABEL, beforeStyles, beforeElem, null);

        contentInserter.writeStaticContentToAuthor(
            authorController,
            styleSheetFacade,
            countersManagerFacade,
            beforeElems[i],
            beforeElem,
            beforeStyles.getMixedContent(),
            styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);

        // Use to position properties
        if (!hasInsertedBefore) {
          // The first element inserted is the last in the array, and it ends up after the other
          // before elements, so later property content follows all of them.
          elementForProperties = beforeElem;
          hasInsertedBefore = true; // 'elementForProperties' refer to the first ':before' inserted.
        }
      }
    }
    return elementForProperties;
  }

  /**
   * Check if the element will have generated content.
   */
  boolean hasGeneratedContent(AuthorElement elem) {
    int nrElems = 0;
    // A start offset one below the end offset means the element has no content, and only such
    // elements are counted; others return false.
    if (elem.getStartOffset() + 1 == elem.getEndOffset()) {
      // No content on element
      final Styles styles = styleSheetFacade.getStyles(elem);
      StaticContent[] mixedContent = styles.getMixedContent();
      if (mixedContent != null) {
        nrElems+= mixedContent.length;
      }

      if (nrElems <= 1) {
        // For example, no mixed content plus a single ::before holding one item gives 0 + 1 = 1;
        // the ::after step then adds nothing when there are none, so the result is true.
        nrElems = countGeneratedContent(styleSheetFacade.getBeforeElements(elem), nrElems);
      }
      if (nrElems <= 1) {
        nrElems = countGeneratedContent(styleSheetFacade.getAfterElements(elem), nrElems);
      }
    }

    return nrElems == 1;
  }

  /**
   * Count generated content provided by user.
   * @param elements      Elements to check.
   * @param mixedContents Existing mixed content.
   * @return The resulted valid elements.
   */
  private int countGeneratedContent(AuthorElementBaseInterface[] elements, int mixedContents) {
    // A null array adds nothing, while an empty or multi-element array adds MANY_ELEMENTS. Only a
    // single pseudo element contributes its own item count.
    if (elements != null) {
      if (elements.length == 1) {
        Styles styles = styleSheetFacade.getStyles(elements[0]);
        StaticContent[] mixedContent = styles.getMixedContent();
        if (mixedContent != null) {
          mixedContents += mixedContent.length;
        }
      } else {
        mixedContents += MANY_ELEMENTS;
      }
    }
    return mixedContents;
  }

  /**
   * Insert footnote elements.
   * @return The added element.
   */
  private AuthorElement insertFootnoteElements(Styles styles, AuthorElement elem,
      AuthorElement elementForProperties, int offs) {
    // Applies only when float is footnote and a footnote call exists. Both the call and the marker
    // go one past the given offset, and the marker becomes the anchor.
    Object floatVal = styles.getProperty(Styles.KEY_FLOAT);
    if ("footnote".equals(floatVal)) {
      AuthorElementBaseInterface footnoteCall = styleSheetFacade.getFootnoteCallElement(elem);
      if (footnoteCall != null) {
        insertFootnote(styles, offs, styleSheetFacade.getStyles(footnoteCall),
            authorController.createElement("css:footnote-call"));

        AuthorElementBaseInterface footnoteMarker = styleSheetFacade.getFootnoteMarkerElement(elem);
        // The marker is looked up only after a footnote call has been found for the same element.
        Styles footnoteMarkerStyles = styleSheetFacade.getStyles(footnoteMarker);
        AuthorElement authorFootnoteMarker = 
            authorController.createElement("css:footnote-marker");
        insertFootnote(styles, offs, footnoteMarkerStyles, authorFootnoteMarker);

        elementForProperties = authorFootnoteMarker;
      }
    }
    return elementForProperties;
  }

  /**
   * Decorates the footnote element against the host styles, inserts it one past offs and writes
   * its content. The same element is passed to the writer as both source and target.
   */
  private void insertFootnote(Styles styles, int offs,
      Styles footnoteProps, AuthorElement authorElemFootnote) {
    decorate(authorElemFootnote, footnoteProps, styles);
    authorController.insertElement(offs + 1, authorElemFootnote);
    authorController.getUndoManager().discardAllEdits();
    StaticContent[] mixedContent = footnoteProps.getMixedContent();
    // Without mixed content the element is inserted empty.
    if (mixedContent != null) {
      contentInserter.writeStaticContentToAuthor(
          authorController,
          styleSheetFacade,
          countersManagerFacade,
          authorElemFootnote,
          authorElemFootnote,
          mixedContent,
          styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null);
    }
  }

  /**
   * Compute the CSS style attributes.
   *
   * @param elem          The destination element.
   * @param styles        Element styles.
   */
  private void decorate(AuthorElement elem, Styles styles, Styles parentStyles) {
    // Writes display first, then visits every recognized property index. Special properties go to
    // their own handlers, and the rest are written only when they differ from a reference value.
    LOGGER.debug("====================================================================================================");
    LOGGER.debug("Decorating: {} with styles {}", elem, styles.hashCode());

    setDisplayAttribute(elem, styles);

    int limit = styles.getRecognizedPropertiesNumber();
    for (int i = 0; i < limit; i++) {
      boolean logIgnored = false;
      // Ignored properties are checked first, so a property in both the ignore list and a special
      // branch is never handled.
      if (isIgnoredProperty(styles, i)) {
        if (logIgnored) {
          LOGGER.debug("Is not used: {}", Styles.getPropertyName(i));
        }
        continue;
      } else if (Styles.KEY_MIXED_CONTENT == i) {
        continue;
      } else if (Styles.KEY_LINK == i) {
        decorateLink(elem, styles, i);
      } else if (Styles.KEY_BACKGROUND_IMAGE == i) {
        decorateBackgroundImage(elem, styles, i);
      } else if (Styles.KEY_OXY_FOREGROUND_IMAGE == i) {
        decorateForegroundImage(elem, styles, i);
      } else if (Styles.KEY_OXY_VIDEO_COVER == i) {
        decorateVideoCover(elem, styles, i);
      } else if (Styles.KEY_TEXT_DECORATION_LINE == i) {
        decorateTextDecoration(elem, styles);
      } else if (Styles.KEY_LIST_STYLE_IMAGE == i) {
        decorateListStyleImage(elem, styles, i);
      } else if (Styles.KEY_OXY_PDF_VIEWER_ZOOM == i) {
        readZoomValue(elem, styles, i);
      } else if (Styles.isInheritable(i)) {
        if (parentStyles != null) {
          if (!isPropertyEqual(i, styles, parentStyles)) {
            decorateProperty(elem, i, styles);
          }
        } else if (!isPropertyEqual(i, styles, defaultStyles)) {
          decorateProperty(elem, i, styles);
        }
      } else if (!isPropertyEqual(i, styles, defaultStyles)) {
        decorateProperty(elem, i, styles);
      }
    }
  }

  /**
   * Marks the 'background-image' and, when an image resolution is set, the size
   * of the raster image.
   *
   * @param elem The annotated document element in which we mark the CSS 'background-image'.
   * @param styles The pseudo elements styles.
   * @param property The style property.
   */
  private void decorateBackgroundImage(AuthorElement elem, Styles styles, int property) {
    // Only a URI value is written. The extracted pixel size is added only when an image resolution
    // is set and the size lookup returns a result.
    Object propertyValue = styles.getProperty(property);
    if (propertyValue instanceof URIContent) {
      decorateProperty(elem, property, styles);
      if (styles.getProperty(Styles.KEY_IMAGE_RESOLUTION) != null) {
        try {
          URIContent uriContent = (URIContent) propertyValue;
          Rectangle extractedImageSize = ImageFacade.getImageSizeForRasterImage(uriContent.getCatalogExpandedURL());
          if (extractedImageSize != null) {
            ((AuthorElementInternal) elem).setAttributeInternal("css:extracted-background-image-width",
                            attrValueCache.getAttrValue(String.valueOf(extractedImageSize.width)));
            ((AuthorElementInternal) elem).setAttributeInternal("css:extracted-background-image-height",
                            attrValueCache.getAttrValue(String.valueOf(extractedImageSize.height)));
          }
        } catch (MalformedURLException e) {
          // A malformed URL is only logged, and the css:background-image attribute written above
          // remains.
          LOGGER.error("Invalid URL specified for 'background-image': {}", styles.getLexicalUnit(property));
        }
      }
    }
  }

  /**
   * The '-oxy-foreground-image' is marked only if it is an URI.
   *
   * @param elem The annotated document element in which we mark the CSS '-oxy-foreground-image'.
   * @param styles The pseudo elements styles.
   * @param property The foreground-image style property.
   */
  private void decorateForegroundImage(AuthorElement elem, Styles styles, int property) {
    // A value that is not a URI is not written at all.
    Object propertyValue = styles.getProperty(property);
    if (propertyValue instanceof URIContent) {
      decorateProperty(elem, property, styles);
    }
  }

  /**
   * The '-oxy-video-cover' is marked with its resolved URL.
   *
   * @param elem The annotated document element in which we mark the CSS '-oxy-video-cover'.
   * @param styles The pseudo elements styles.
   * @param property The video-cover style property.
   */
  private void decorateVideoCover(AuthorElement elem, Styles styles, int property) {
    // Writes the resolved URL as plain text, not the url('...') form that setObjectAttribute
    // produces for other URI values.
    Object propertyValue = styles.getProperty(property);
    if (propertyValue instanceof URIContent) {
      try {
        URIContent uriContent = (URIContent) propertyValue;
        URL resolvedURL = uriContent.getCatalogExpandedURL();
        ((AuthorElementInternal) elem).setAttributeInternal("css:oxy-video-cover",
                                         attrValueCache.getAttrValue(resolvedURL.toString()));
      } catch (MalformedURLException e) {
        LOGGER.error("Invalid URL specified for '-oxy-video-cover': {}", styles.getLexicalUnit(property));
      }
    }
  }

  /**
   * Uses the element's own link, or else the nearest ancestor's from the top of the stack. Pseudo
   * elements and plain descendants thereby inherit the enclosing link.
   */
  private void decorateLink(
      AuthorElement elem,
      Styles styles, int property) {
    String url = styles.getLinkURL();
    if (url == null) {
      // Try to apply the link URL of an ancestor.
      if (!linkUrlStack.isEmpty()) {
        url = linkUrlStack.peek();
      }
    }
    if (url != null) {
      // A null lexical unit makes decorateValue write the URL string through setObjectAttribute.
      decorateValue(elem, property, styles, url, null);
    }
  }

  private void decorateTextDecoration(AuthorElement elem, Styles styles) {
    // Joins the decoration keywords with single spaces, so ["underline", "overline"] becomes
    // "underline overline". A single "none" writes nothing, and an empty array writes an empty
    // string.
    String[] decorations = styles.getTextDecorationLine();
    if (decorations.length == 1) {
      String decoration = decorations[0];
      if (!"none".equals(decoration)) {
        decorateValue(elem, Styles.KEY_TEXT_DECORATION_LINE, styles, decoration, null);
      }
    } else {
      // Concatenate values.
      StringBuilder decoration = new StringBuilder();
      for (int i = 0; i < decorations.length; i++) {
        decoration.append(decorations[i]);
        if (i != decorations.length -1) {
          decoration.append(' ');
        }
      }
      decorateValue(elem, Styles.KEY_TEXT_DECORATION_LINE, styles, decoration.toString(), null);
    }
  }

  /**
   * @return true iff the property {@code prop} has the same value 
   *              in {@code styles} and in {@code parentStyles}. 
   */
  private boolean isPropertyEqual(int prop, Styles styles, Styles parentStyles) {
    // Compares only the values stored for this index; lexical units are not compared.
    return Equaler.verifyEquals(
        styles.getProperty(prop),
        parentStyles.getProperty(prop));
  }

  /**
   * Set display attributes.
   *
   * @param elem Element.
   * @param styles The styles to be set.
   */
  private void setDisplayAttribute(AuthorElement elem, Styles styles) {
    // Order matters: the page check runs before the position check, so an inline element that has
    // a page and is absolute becomes block, not inline-block.
    String displayVal;
    // A morphing display resolves to inline or block according to the facade's inline test for
    // this element.
    if (styles.isMorphDisplay()) {
      // A morphing display.
      if (styleSheetFacade.isInline(elem)) {
        displayVal = "inline";
      } else {
        displayVal = "block";
      }
    } else {
      displayVal = styles.getDisplay();

      // Keeps inline-block when the CSS declared it, even though the computed display reads block.
      if (displayVal.equals("block") && styles.isInlineBlockInCSS()){
        // Declared as inline-block in the CSS.
        displayVal = "inline-block";
      }
    }
    // An element with a page property is forced to block unless it is block, table or none; for
    // example, inline and inline-block both become block.
    if (styles.getProperty(Styles.KEY_PAGE) != null
        && !displayVal.equals("block")
        && !displayVal.equals("table")
        && !displayVal.equals("none")) {
      displayVal = "block";
    }
    if (displayVal.equals(CssKeywords.TABLE_CELL)) {
      // Update row and column values.
      setTableCellAttributes(elem);
    }

    // If inline && absolutely positioned -> inline-block.
    Object positionType = styles.getProperty(Styles.KEY_POSITION);
    if (displayVal.equals("inline")
        && ("absolute".equals(positionType) || "fixed".equals(positionType))) {
      displayVal = "inline-block";
    }

    ((AuthorElementInternal)elem).setAttributeInternal(
        "css:display", attrValueCache.getAttrValue(displayVal));
  }

  /**
   * Takes row and column from the innermost table layout on the stack; an empty stack or an
   * unknown cell writes nothing. Index 0 is the row and index 1 the column.
   */
  private void setTableCellAttributes(AuthorElement elem) {
    if (!tableLayoutStack.isEmpty()) {
      int[] indexes = tableLayoutStack.peek().getCellIndex(elem);
      if (indexes != null) {
        ((AuthorElementInternal)elem).setAttributeInternal(
            "css:table-row",
            attrValueCache.getAttrValue(String.valueOf(indexes[0])));
        ((AuthorElementInternal)elem).setAttributeInternal(
            "css:table-column",
            attrValueCache.getAttrValue(String.valueOf(indexes[1])));
      }
    }
  }

  /**
   * Check if a property should be ignored. For example the border style if the
   * style attribute is 'none'.
   *
   * @param styles The styles object.
   * @param property The property.
   * @return {@code True} if the property should be ignored.
   */
  private boolean isIgnoredProperty(Styles styles, int property) {
    // Returns true for properties that decorate must skip: border and outline widths whose style
    // is none, properties always left out, and properties already emitted as css: elements.
    boolean ignore = false;

    // For example, border-left-style none with a 2px width writes no border-left-width attribute.
    if (Styles.KEY_MIXED_CONTENT == property
        || Styles.KEY_BORDER_LEFT_WIDTH == property && "none".equals(styles.getBorderLeftStyle())
        || Styles.KEY_BORDER_RIGHT_WIDTH == property && "none".equals(styles.getBorderRightStyle())
        || Styles.KEY_BORDER_TOP_WIDTH == property && "none".equals(styles.getBorderTopStyle())
        || Styles.KEY_BORDER_BOTTOM_WIDTH == property && "none".equals(styles.getBorderBottomStyle())
        || Styles.KEY_OUTLINE_WIDTH == property && "none".equals(styles.getOutlineStyle())

        // *Decided* to ignore
        || Styles.KEY_TEXT_DECORATION_COLOR == property
        || Styles.KEY_TEXT_DECORATION_STYLE == property
        || Styles.KEY_NON_FOLDABLE_CHILD_NAME == property
        || Styles.KEY_FOLDABLE == property
        || Styles.KEY_SHOW_PLACEHOLDER == property
        || Styles.KEY_COUNTER_INCREMENT == property
        || Styles.KEY_DISPLAY == property
        || Styles.KEY_IMPOSED_DISPLAY == property
        || Styles.KEY_FONT == property
        || Styles.KEY_EMPTY_CELLS_BOOLEAN == property
        || Styles.KEY_DIRECT_WHITESPACE == property

        // Ignored (already transformed)
        || Styles.KEY_STRING_SET == property
        || Styles.KEY_BOOKMARK_LABEL == property
        || Styles.KEY_OXY_PDF_META_CUSTOM == property
        || Styles.KEY_OXY_PDF_META_AUTHOR == property
        || Styles.KEY_OXY_PDF_META_TITLE == property
        || Styles.KEY_OXY_PDF_META_DESCRIPTION == property
        || Styles.KEY_OXY_PDF_META_COPYRIGHT == property
        || Styles.KEY_OXY_PDF_META_COPYRIGHTED == property
        || Styles.KEY_OXY_PDF_META_COPYRIGHT_URL == property
        || Styles.KEY_OXY_PDF_META_KEYWORDS == property
        || Styles.KEY_OXY_PDF_META_KEYWORD == property
        ) {
      ignore = true;
    }
    return ignore;
  }

  /**
   * Add style attributes to the annotated XML document element.
   *
   * @param elem The annotated document element.
   * @param styles The styles object.
   * @param property Index of the property.
   */
  private void decorateProperty(AuthorElement elem, int property, Styles styles) {
    // Passes both the object value and the parsed lexical unit, so decorateValue can choose the
    // representation.
    decorateValue(elem, property, styles, styles.getProperty(property), styles.getLexicalUnit(property));
  }

  private void decorateListStyleImage(AuthorElement elem, Styles styles, int property) {
    // Applies only to list items. The cast requires a URI value or null, and, unlike
    // background-image, the image size is extracted whatever the image resolution.
    if ("list-item".equals(styles.getProperty(Styles.KEY_DISPLAY))) {
      URIContent imgURI = (URIContent)styles.getProperty(property);
      if (imgURI != null) {
        // Add attribute to list items.
        decorateProperty(elem, property, styles);
        try {
          Rectangle extractedImageSize = ImageFacade.getImageSizeForRasterImage(imgURI.getCatalogExpandedURL());
          if (extractedImageSize != null) {
            ((AuthorElementInternal) elem).setAttributeInternal("css:extracted-list-style-image-width",
                            attrValueCache.getAttrValue(String.valueOf(extractedImageSize.width)));
            ((AuthorElementInternal) elem).setAttributeInternal("css:extracted-list-style-image-height",
                            attrValueCache.getAttrValue(String.valueOf(extractedImageSize.height)));
          }
        } catch (MalformedURLException e) {
          LOGGER.error("Invalid URL specified for 'list-style-image': {}", styles.getLexicalUnit(property));
        }
      }
    }
  }

  private void readZoomValue(AuthorElement elem, Styles styles,
      int property) {
    // Values containing a function, attr() or URI are skipped silently. For a percentage, 150
    // gives "1.5", an identifier is kept, and any other type is logged.
    LexicalUnit lu = styles.getLexicalUnit(property);
    if(lu != null) {
      if(!hasUnresolvedValue(lu)) {
        switch(lu.getLexicalUnitType()) {
        case LexicalUnit.SAC_PERCENTAGE :
          this.zoomValue = Float.toString(lu.getFloatValue() / 100);
          break;
        case LexicalUnit.SAC_IDENT :
          this.zoomValue = lu.getStringValue();
          break;
        default :
          final String elemName = elem.getLocalName();
          final String propName = Styles.getPropertyName(property);
          LOGGER.error("The element {} property {} has an unexpected value: {}", elemName, propName, lu);
        }
      }
    }
  }

  /**
   * Add styles info to element or start tags.
   *
   * @param elem         The destination element.
   * @param property     The property to be set.
   * @param styles       The computed styles.
   * @param value        Object value, if this is used.
   * @param lexicalUnit  The lexical unit of the property.
   */
  private void decorateValue(
      AuthorElement elem,
      int property,
      Styles styles,
      Object value,
      LexicalUnit lexicalUnit) {
    // Chooses the written form: the serialized lexical unit when it is present and resolved, then
    // the object value, then for inheritable properties a default value.
    String propName = getCssPropertyName(property, styles);

    if (lexicalUnit != null) {
      short type = lexicalUnit.getLexicalUnitType();
      // An explicit inherit is dropped, so the computed value is written instead of the keyword.
      if (type == LexicalUnit.SAC_INHERIT) {
        // Property with inherited value.
        lexicalUnit = null;
      } else if (type == 60
          || type == 61) {
        // These two unit types are logged and cleared, so the object value is used instead.
        LOGGER.error("The element {} property {} has an unexpected value: {}", elem.getLocalName(), propName, lexicalUnit);
        lexicalUnit = null;
      }
    }

    if (lexicalUnit != null && !hasUnresolvedValue(lexicalUnit)) {
      setLexicalAttribute(elem, lexicalUnit, propName);
    } else if (value != null) {
      setObjectAttribute(elem, value, lexicalUnit, propName);
    } else if (Styles.isInheritable(property)){
      setInheritedAttribute(elem, property, propName);
    }
  }

  private void setLexicalAttribute(AuthorElement elem, LexicalUnit lexicalUnit,
      String propName) {
    // When the facade owns every lexical unit of the property, the whole chain is serialized;
    // otherwise only the first unit is.
    String stringValue;
    if (!styleSheetFacade.ownsAllLexicalUnits(propName)) {
      stringValue = serializeUnit(lexicalUnit, false);
    } else {
      stringValue = serializeUnit(lexicalUnit, true);
    }

    ((AuthorElementInternal)elem).setAttributeInternal(
        "css:" + propName,
        attrValueCache.getAttrValue(stringValue));
  }

  private void setInheritedAttribute(AuthorElement elem, int property, String propName) {
    // Use the default value of the property, if there is one.
    String defaultVal = defaultFont.getDefault(property);
    if (defaultVal != null) {
      ((AuthorElementInternal)elem).setAttributeInternal(
          "css:" + propName,
          attrValueCache.getAttrValue(defaultVal));
    }
  }

  /**
   * Set the attribute coming from the general object representation.
   */
  private void setObjectAttribute(AuthorElement elem, Object value,
      LexicalUnit lexicalUnit, String propName) {
    // A URI becomes url('...'), and colors and numbers go through the inspector serializer.
    // Anything else, a malformed URL or a null serializer result falls back to String.valueOf.
    String stringValue = null;
    if (value instanceof URIContent) {
      try {
        URL externalURI = ((URIContent)value).getCatalogExpandedURL();
        stringValue = "url('" + externalURI.toExternalForm() + "')";
      } catch (MalformedURLException e) {
        LOGGER.error("Invalid URL specified for '{}': {}", propName, lexicalUnit);
      }
    } else if (value instanceof Color) {
      stringValue = CSSInspectorInfoStylePropertySerializer.getCSSValueRepr(propName, value, false, true);
    } else if (value instanceof Number) {
      stringValue = CSSInspectorInfoStylePropertySerializer.getCSSValueRepr(propName, value, false, true);
    }

    if (stringValue == null) {
      stringValue = String.valueOf(value);
    }

    ((AuthorElementInternal)elem).setAttributeInternal(
        "css:" + propName,
        attrValueCache.getAttrValue(stringValue));
  }

  /**
   * Get CSS string value using original parsed unit.
   */
  private String serializeUnit(LexicalUnit lexicalUnit, boolean hasMore) {
    // With hasMore, units are joined by spaces except before commas. For example, "Arial", comma,
    // serif gives "Arial, serif"; string values are written without quotes.
    StringBuilder innerBuf = new StringBuilder();
    while (lexicalUnit != null) {
      final short type = lexicalUnit.getLexicalUnitType();
      if (type == LexicalUnit.SAC_STRING_VALUE) {
        innerBuf.append(lexicalUnit.getStringValue());
      } else if (type == LexicalUnit.SAC_OPERATOR_COMMA) {
        innerBuf.append(",");
      } else if (LexicalUnitFacade.isCalc(type)) {
          // A calc unit is replaced by its expression, serialized by serializeUnits.
          innerBuf.append(serializeUnits(LexicalUnitFacade.getCalcExpression(lexicalUnit)));
      } else {
        ((LexicalUnitImpl)lexicalUnit).toStringNoNext(innerBuf);
      }

      if (hasMore) {
        lexicalUnit = lexicalUnit.getNextLexicalUnit();
        if (lexicalUnit != null && lexicalUnit.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA) {
          innerBuf.append(" ");
        }
      } else {
        // Without hasMore only the first unit is written.
        break;
      }
    }
    return innerBuf.toString();
  }
  
  /**
   * Serializes a calc expression, writing the slash operator as " div ".
   * 
   * @param lu The lexical unit to serialize.
   * 
   * @return The serialized expression.
   */
  public String serializeUnits(LexicalUnit lu) {
    // Writes each unit followed by a space and turns every slash into " div ". For example, units
    // printed as 10px, slash, 2 give "10px  div 2 ".
    StringBuilder expression = new StringBuilder();
    LexicalUnit lexicalUnit = lu;
    
    while (lexicalUnit != null) {
      if (lexicalUnit.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH) {
        expression.append(" div ");
      } else {
        ((LexicalUnitImpl)lexicalUnit).toStringNoNext(expression);
        expression.append(" ");
      }
      lexicalUnit = lexicalUnit.getNextLexicalUnit();
    }

    return expression.toString();
  }

  /**
   * Get the CSS property name.
   */
  private String getCssPropertyName(int property, Styles styles) {
    // The name is mapped first; then, with RTL mirroring and rtl direction, left and right are
    // swapped. For example, margin-left becomes margin-right, and only one direction is swapped
    // per name.
    String propName = Styles.getPropertyName(property);
    propName = PropertyNameMapper.mapPropertyName(propName);
    if (mirroringRtl && "rtl" == styles.getDirection()){
      if (propName.contains("-left")){
        propName = propName.replace("-left", "-right");
      }else if (propName.contains("-right")){
        propName = propName.replace("-right", "-left");
      }
    }
    return propName;
  }

  /**
   * Check if the value contains functions, attr() or URIs.
   */
  private boolean hasUnresolvedValue(LexicalUnit lexicalUnit) {
    // Scans the whole chain, not only the first unit, and returns true at the first function,
    // attr() or URI.
    boolean unresolved = false;
    while (lexicalUnit != null) {
      final short type = lexicalUnit.getLexicalUnitType();
      if (type == LexicalUnit.SAC_FUNCTION
          || type == LexicalUnit.SAC_ATTR
          || type == LexicalUnit.SAC_URI) {
        unresolved = true;
        break;
      }
      lexicalUnit = lexicalUnit.getNextLexicalUnit();
    }
    return unresolved;
  }

  /**
   * Get page rules.
   * @return page rules detected in the stylesheet.
   */
  @Override
  public List<PageRule> getPageRules() {
    // Null until transform has run.
    return pageRules;
  }

  /**
   * @see com.valtevik.chemistry.fop.FontLoadProvider#getFontLoads()
   */
  @Override
  public List<FontLoadInfo> getFontLoads() {
    // Font faces taken from the facade in transform; null before then.
    return fontLoadInfos;
  }

  /**
   * @return the styleSheetFacade
   */
  public StyleSheetFacade getStyleSheetFacade() {
    // Set in transform; null before then.
    return styleSheetFacade;
  }

  @Override
  public List<Item> getItems() {
    // Null unless transform ran with change notes enabled.
    return this.stickyNotes;
  }

  public String getZoomValue(){
    // Null unless some decorated element carried the zoom property.
    return this.zoomValue;
  }

  /**
   * @see com.valtevik.chemistry.fop.NamedItems#getNames()
   */
  @Override
  public String[] getNames() {
    // Collects the URIs of the sources whose origin value is 2, in array order.
    ArrayList<String> urls = new ArrayList<String>();
    for (int i = 0; i < cssSources.length; i++) {
      if(cssSources[i].getOrigin() == 2){
        urls.add(cssSources[i].getCssInputSource().getURI());
      }
    }

    return urls.toArray(new String[0]);
  }

  /**
   * Styles which keep the original parsed lexical units.
   */
  public static class LexicalStyles extends Styles {
    /**
     * The array is sized by propertyCount, so every property index must be below it.
     */
    private LexicalUnit[] lexicalUnits = new LexicalUnit[propertyCount];
    
    /**
     * Passes the same flag as the shared defaultStyles instance.
     */
    public LexicalStyles() {
      super(true);
    }

    @Override
    public void setProperty(int prop, Object value, LexicalUnit lexicalUnit) {
      // The lexical unit is stored at the same index as the value, so getLexicalUnit(prop) returns
      // the unit last set for that property.
      super.setProperty(prop, value, lexicalUnit);
      lexicalUnits[prop] = lexicalUnit;
    }

    @Override
    public LexicalUnit getLexicalUnit(int prop) {
      return lexicalUnits[prop];
    }

    @Override
    public Styles clone() {
      LexicalStyles styles = (LexicalStyles)super.clone();
      // The unit array is copied so that a clone and its source do not share slots.
      styles.lexicalUnits = lexicalUnits.clone();
      return styles;
    }

    @Override
    public boolean equals(Object obj) {
      // Requires both equality under the parent class and that the other object be a
      // LexicalStyles.
      return super.equals(obj) && obj instanceof LexicalStyles;
    }

    @Override
    public int hashCode() {
      // Delegates to the parent class, which keeps objects that are equal here equal in hash code.
      return super.hashCode();

    }

    /**
     * Styles are editable
     */
    public boolean isEditable() {
      // Always reports the styles as editable.
      return true;
    }
    
    /**
     * The computed styles should not be cached.
     */
    public boolean canBeCached(){
      // Always reports that these computed styles may not be cached.
      return false;
    }
  }
}
