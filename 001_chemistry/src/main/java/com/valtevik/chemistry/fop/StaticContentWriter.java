package com.valtevik.chemistry.fop;

import com.valtevik.chemistry.fop.filter.RotationAngles;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ro.dalvetec.basic.xml.BasicXmlUtil;
import ro.dalvetec.ecss.css.ContentContent;
import ro.dalvetec.ecss.css.CounterContent;
import ro.dalvetec.ecss.css.LabelContent;
import ro.dalvetec.ecss.css.LeaderContent;
import ro.dalvetec.ecss.css.StaticContent;
import ro.dalvetec.ecss.css.StringContent;
import ro.dalvetec.ecss.css.StringFunctionContent;
import ro.dalvetec.ecss.css.TargetCounterContent;
import ro.dalvetec.ecss.css.TargetCountersContent;
import ro.dalvetec.ecss.css.URIContent;
import ro.dalvetec.ecss.css.csstopdf.facade.CountersManagerFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.ImageFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.dalvetec.ecss.css.functions.ContentSourceEnum;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.AuthorElementBaseInterface;
import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.exml.view.graphics.Rectangle;

/**
 * Helper for writing out static content pertinent to margin boxes.
 */
public class StaticContentWriter {

  /**
   * This default instance is always replaced by the one passed to the constructor.
   */
  private AttrValueCache escaper = new AttrValueCache();
  
  private static final Logger logger = LoggerFactory.getLogger(StaticContentWriter.class);

  public StaticContentWriter(AttrValueCache escaper) {
    this.escaper = escaper;
  }
  
  /**
   * Write the static content as <css:static-uri> elements.
   * 
   * @param doc The DOM doc used to create new elements.
   * @param staticUriContainer       A container where the new "css:static-uri"
   *                                 elements are created.
   * @param staticContents           The static content for margin box.
   * @param addExtractedImageDetails If <code>true</code> put the image size in
   *                                 extracted-image-width and
   *                                 extracted-image-height.
   * @param rotation                 The rotation angle.
   */
  void writeStaticContentToDom(
      Document doc,
      Element staticUriContainer,
      StaticContent[] staticContents,
      boolean addExtractedImageDetails, int rotation) {
    
    // Content goes into a rotation wrapper when a rotation is given, or directly into
    // staticUriContainer when rotation is -1.
    Element container = appendOrientationContainer(doc, staticUriContainer, rotation);

    for (StaticContent staticContent : staticContents) {
      switch (staticContent.getType()) {
        // The numbers are the StaticContent type codes; codes 8 and 9 are not written to the DOM
        // and are skipped without a message.
        case 0: // text
          Element cssText = doc.createElementNS("http://www.w3.org/1998/CSS", "css:text");
          cssText.appendChild(doc.createTextNode(
              escapeNewlines(((StringContent) staticContent).getValue())));
          container.appendChild(cssText);
          break;
        case 1: // uri
          Element staticUri = doc.createElementNS("http://www.w3.org/1998/CSS", "css:uri");
          try {
            URL imageURL = ((URIContent) staticContent).getCatalogExpandedURL();
            // On a malformed URL the css:uri element is still appended, without a uri attribute.
            staticUri.setAttribute("uri", imageURL.toExternalForm());

            if (addExtractedImageDetails) {
              Rectangle imageSizeForRasterImage = ImageFacade.getImageSizeForRasterImage(imageURL);
              if (imageSizeForRasterImage != null) {
                staticUri.setAttribute("extracted-image-width",
                    String.valueOf(imageSizeForRasterImage.width));
                staticUri.setAttribute("extracted-image-height",
                    String.valueOf(imageSizeForRasterImage.height));
              }
            }
          } catch (MalformedURLException e) {
            logger.error(
                MessageFormat.format("Cannot create css:static-uri content for: {0}", staticContent),
                e);
          }
          container.appendChild(staticUri);
          break;
        case 2: // counters
        case 3:
          String counterName = ((CounterContent) staticContent).getCounterName();
          // Only the page and pages counters can be written here, since other counters have no
          // value in page margin boxes; the DOM form keeps only the counter name and format.
          if ("page".equalsIgnoreCase(counterName) || "pages".equalsIgnoreCase(counterName)) {
            Element counterElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:counter");
            counterElement.setAttribute("name", counterName);

            counterElement.setAttribute("format", ((CounterContent) staticContent).getListStyleType());
            container.appendChild(counterElement);
          } else {
            // Ignore. Only page & pages are the accepted counters
            logger.warn("Ignoring counter '{}'. The only accepted counters for page margin boxes are 'page' and 'pages'.",
                counterName);
          }
          break;
        case 4: // form control
          Element formControl = doc.createElementNS("http://www.w3.org/1998/CSS", "css:form-control");
          container.appendChild(formControl);
          break;
        case 5: // computed label
          Element cssLabel = doc.createElementNS("http://www.w3.org/1998/CSS", "css:text");
          // Label styles become attributes in the CSS namespace, for example "color: red" becomes
          // css:color="red".
          cssLabel.appendChild(doc.createTextNode((String) ((LabelContent) staticContent).getProperties().get("text")));
          forEachLabelStyle((LabelContent) staticContent, pair -> {
            String name = pair[0];
            String value = pair[1];
            cssLabel.setAttributeNS("http://www.w3.org/1998/CSS", "css:" + name, value);
          });
          container.appendChild(cssLabel);
          break;
        case 6: // leader
          Element leaderElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:leader");
          leaderElement.setAttribute("pattern", ((LeaderContent) staticContent).getPattern());
          container.appendChild(leaderElement);
          break;
        case 10: // string function
          Element stringElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:string");
          stringElement.setAttribute("name", ((StringFunctionContent) staticContent).getName());
          stringElement.setAttribute("position",
              ((StringFunctionContent) staticContent).getPosition().name().toLowerCase());
          container.appendChild(stringElement);
          break;
        case 7: // target counter
          Element targetCounterElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:target-counter");
          targetCounterElement.setAttribute("url-fragment", ((TargetCounterContent) staticContent).getUrlFragment());
          container.appendChild(targetCounterElement);
          break;
      }
    }
  }

  private Element appendOrientationContainer(Document doc, Element staticUriContainer, int rotation) {
    Element container = staticUriContainer;
    // -1 is the value that means no rotation.
    if (rotation != -1) {
      Element rotationPMB = doc.createElementNS("http://www.w3.org/1998/CSS", "css:reference-orientation-container-pmb");
      rotationPMB.setAttribute("reference-orientation", 
          RotationAngles.normalizeRotation(String.valueOf(rotation)));
      staticUriContainer.appendChild(rotationPMB);
      container = rotationPMB;
    }
    return container;
  }

  /**
   * For a label, go through all the properties of the inline style of oxy_label.
   * 
   * @param staticContent Label content representation.
   * @param c The callback taking (name, value) pairs.
   */
  private void forEachLabelStyle(LabelContent staticContent, Consumer<String[]> c) {
    String inlineStyle = (String) staticContent.getProperties().get("styles");
    if (inlineStyle != null) {
      String stripRuleWrapper = stripRuleWrapper(inlineStyle.trim());
      // Splitting on ';' and ':' drops any declaration whose value itself holds a ':' (such as a
      // URL), because that gives more than two parts.
      String[] props = stripRuleWrapper.split(";");
      for (int i = 0; i < props.length; i++) {
        String[] parts = props[i].split(":");
        if (parts.length == 2) {
          parts[0] = parts[0].trim();
          // The property name becomes part of an attribute name, so names that are not valid
          // QNames are skipped with a warning.
          if (BasicXmlUtil.isValidQName(parts[0])) {
            parts[1] = parts[1].trim();
            c.accept(parts);
          } else {
            logger.warn("Problem in the styles defined for oxy_labels. The property name is not valid {}", parts[0]);
          }
        }
      }
    }
  }

  /**
   * Strip the "* {" ... "}" rule wrapper from an inline style.
   * @param inlineStyle The inline style that uses the rule wrapper.
   * @return The style without the rule wrapper.
   */
  private String stripRuleWrapper(String inlineStyle) {
    String prefix = "* {";
    if (inlineStyle.startsWith(prefix)) {
      // Removes a "* {" prefix and a "}" suffix independently; either can be present without the
      // other.
      inlineStyle = inlineStyle.substring(prefix.length());
    }
    if(inlineStyle.endsWith("}")) {
      inlineStyle = inlineStyle.substring(0, inlineStyle.length() - 1);
    }
    return inlineStyle;
  }

  private String escapeNewlines(String value) {
    // Replace newlines with the Unicode line separator
    return value.replace('\n', '\u2028');
  }

  /**
   * Write out the static content to the author content.  
   *  
   * @param authorDocumentController The document controller.
   * @param styles The style sheet enabled used to fetch display and such computed styles.
   * @param countersManager The counters manager.
   * @param parent The parent to insert static content into.
   * @param container The container in which we put the evaluated counters. Must be existing already in the tree.
   * @param staticContents The static content to insert.
   * @param addExtractedImageDetails Flag to tell if it should add size details on the image.
   */
  void writeStaticContentToAuthor(
      AuthorDocumentController authorDocumentController,
      StyleSheetFacade styles, 
      CountersManagerFacade countersManager,
      AuthorElementBaseInterface parent,
      AuthorElement container, 
      StaticContent[] staticContents,
      boolean addExtractedImageDetails) {
    
    for (StaticContent staticContent : staticContents) {
      int contentType = staticContent.getType();
      switch (contentType) {
        case 0: // text
          AuthorElement cssText = authorDocumentController.createElement("css:text");
          // The element is inserted at the end offset of the container, and its text goes one
          // position further, which is inside the new element.
          int endOffset = container.getEndOffset();
          authorDocumentController.insertElement(endOffset, cssText);
          authorDocumentController.insertText(endOffset + 1, escapeNewlines(((StringContent) staticContent).getValue()));
          break;
        case 1: // uri
          AuthorElement staticUri = authorDocumentController.createElement("css:uri");
          try {
            URL imageURL = ((URIContent) staticContent).getCatalogExpandedURL();
            // Author attribute values go through the escaper, unlike the DOM variant, which sets
            // raw strings.
            staticUri.setAttribute("uri", escaper.getAttrValue(imageURL.toExternalForm()));

            if (addExtractedImageDetails) {
              Rectangle imageSizeForRasterImage = ImageFacade.getImageSizeForRasterImage(imageURL);
              if (imageSizeForRasterImage != null) {
                staticUri.setAttribute("extracted-image-width", escaper.getAttrValue(String.valueOf(imageSizeForRasterImage.width)));
                staticUri.setAttribute("extracted-image-height", escaper.getAttrValue(String.valueOf(imageSizeForRasterImage.height)));
              }
            }
          } catch (MalformedURLException e) {
            logger.error(
                MessageFormat.format("Cannot create css:static-uri content for: {0}", staticContent),
                e);
          }
          authorDocumentController.insertElement(container.getEndOffset(), staticUri);
          break;
        case 2: // counters
        case 3:
          
          String counterName = ((CounterContent) staticContent).getCounterName();
          
          AuthorElement counterElement = authorDocumentController.createElement("css:counter");
          counterElement.setAttribute("name", escaper.getAttrValue(counterName));
          
          // Page counters are resolved later at layout time, so only the format is kept; other
          // counters are evaluated now, and code 3 asks for the postfix value.
          if ("page".equalsIgnoreCase(counterName) || "pages".equalsIgnoreCase(counterName)) {
            counterElement.setAttribute("format", escaper.getAttrValue(((CounterContent) staticContent).getListStyleType()));
          } else {
            boolean postFix = contentType == 3;
            // When the value is null the css:counter element is still inserted, with only its
            // name.
            String value = countersManager.getCounterValue(parent, counterName, postFix);
            if(value != null) {
              counterElement.setAttribute("value", escaper.getAttrValue(value));
            }
          }

          authorDocumentController.insertElement(container.getEndOffset(), counterElement);
          break;
        case 4: // form control
          AuthorElement formControl = authorDocumentController.createElement("css:form-control");
          authorDocumentController.insertElement(container.getEndOffset(), formControl);
          break;
        case 5: // computed label
          AuthorElement authorLabel = authorDocumentController.createElement("css:text");
          LabelContent labelContent = (LabelContent) staticContent;
          forEachLabelStyle(labelContent, (pair) -> {
            String name = pair[0];
            String styleValue = pair[1];
            authorLabel.setAttribute("css:" + name, escaper.getAttrValue(styleValue));
          });
          int contentEndOffset = container.getEndOffset();
          authorDocumentController.insertElement(contentEndOffset, authorLabel);
          authorDocumentController.insertText(contentEndOffset + 1,
              (String) labelContent.getProperties().get("text"));
          break;
        case 6: // leader
          AuthorElement leaderElement = authorDocumentController.createElement("css:leader");
          leaderElement.setAttribute("pattern", escaper.getAttrValue(((LeaderContent) staticContent).getPattern()));
          authorDocumentController.insertElement(container.getEndOffset(), leaderElement);

          // A leader needs its line justified so it can stretch, so text-align-last is set on the
          // box that owns the line.
          setTextAlignLast(authorDocumentController, styles, container);
          break;
        case 7: // target counter
          AuthorElement targetCounterElement = createTargetCounterElement(
              authorDocumentController,
              (TargetCounterContent) staticContent, 
              countersManager);
          // The create method returns null when a non-page target cannot be resolved; that null is
          // passed on to insertElement.
          authorDocumentController.insertElement(container.getEndOffset(), targetCounterElement);
          break;
        case 8: // target counters
          AuthorElement targetCountersElement = createTargetCountersElement(
              authorDocumentController,
              (TargetCountersContent) staticContent, 
              countersManager);
          authorDocumentController.insertElement(container.getEndOffset(), targetCountersElement);
          break;
        case 9: // content
          AuthorElement contentElement = authorDocumentController.createElement("css:content");
          int offset = container.getEndOffset();
          
          ContentSourceEnum source = ((ContentContent) staticContent).getSource();
          contentElement.setAttribute("source", escaper.getAttrValue(source.name().toLowerCase()));
          
          authorDocumentController.insertElement(offset, contentElement);
          break;
      }
    }
    // These insertions are generated content, so the undo history is cleared to keep them from
    // being undone as user edits.
    authorDocumentController.getUndoManager().discardAllEdits();
  }
  
  /**
   * Find out what the targeted counter means and create a leaf for it.
   * @param authorDocumentController The document controller.
   * @param staticContent The target-counter
   * @param countersManager The counters manager.
   * @return The resolved counter using target counter data.
   */
  private AuthorElement createTargetCounterElement(
      AuthorDocumentController authorDocumentController, 
      TargetCounterContent staticContent,
      CountersManagerFacade countersManager) {
    AuthorElement counterElement = null;
    
    String counterName = staticContent.getCounterName();
    String urlFragment = staticContent.getUrlFragment();
    
    // The page target counter is only known after pagination, so only the fragment is recorded;
    // other counters are resolved now from the target element.
    if ("page".equals(counterName)) {
      counterElement = authorDocumentController.createElement("css:target-counter");
      counterElement.setAttribute("url-fragment", escaper.getAttrValue(urlFragment));
    } else {
      // For each target-counter(attr(href), counter) in the Context find out the target and compute
      // the value of the counter.
      AuthorElementBaseInterface targetElement = authorDocumentController.getAuthorDocumentNode().getElementById(urlFragment);
      if(targetElement != null) {
        String value = countersManager.getTargetCounterValue(targetElement, counterName, staticContent.getCounterStyle());
        if(value != null) {
          counterElement = authorDocumentController.createElement("css:counter");
          counterElement.setAttribute("name", escaper.getAttrValue(counterName));
          counterElement.setAttribute("value", escaper.getAttrValue(value));
        }
      }
    }
    
    return counterElement;
  }
  
  /**
   * Find out what the targeted counters means and create a leaf for it.
   * @param authorDocumentController The document controller here.
   * @param staticContent The target-counters content.
   * @param countersManager The counters manager.
   * @return The counter.
   */
  private AuthorElement createTargetCountersElement(AuthorDocumentController authorDocumentController,
      TargetCountersContent staticContent, CountersManagerFacade countersManager) {
    AuthorElement counterElement = null;
    AuthorElementBaseInterface targetElement = authorDocumentController.getAuthorDocumentNode().getElementById(staticContent.getUrlFragment());
    if(targetElement != null) {
      String value = countersManager.getTargetCountersValue(
          targetElement, 
          staticContent.getCounterName(),
          staticContent.getDelimiter(),
          staticContent.getCounterStyle());
      
      if(value != null) {
        counterElement = authorDocumentController.createElement("css:counter");
        counterElement.setAttribute("name", escaper.getAttrValue(staticContent.getCounterName()));
        counterElement.setAttribute("value", escaper.getAttrValue(value));
      }
    }
    return counterElement;
  }
  
  /**
   * Set the text align last for the given container if needed.
   * 
   * @param authorDocumentController The doc controller.
   * @param styles The style sheet.
   * @param container The container that holds the leader.
   */
  private void setTextAlignLast(AuthorDocumentController authorDocumentController, StyleSheetFacade styles,
      AuthorElement container) {

    AuthorElement lineBoxContainer = null;
    AttrValue prop = container.getAttribute("css:display");
    // An element with no display attribute is treated as inline.
    if(prop == null || prop.getValue().equals("inline")) {
      
      // When the display is inline, while the display is inline we need to go up the parent chain.
      // Search for the first non inline ancestor, the one establishing a line box
      AuthorElement parent = (AuthorElement) container.getParent();
      while(parent != null && styles.getStyles(parent).isInline()) {
        AuthorNode newParent = parent.getParent();
        // Stops at the document node, so the result may still be an inline element, or null when
        // the container has no parent.
        if(!(newParent instanceof AuthorElement)) {
          break;
        } else {
          parent = (AuthorElement) newParent;
        }
      }
      lineBoxContainer = parent;
    } else {
      lineBoxContainer = container;
    }
    
    authorDocumentController.setAttribute("css:text-align-last", escaper.getAttrValue("justify"), lineBoxContainer);
  }

}
