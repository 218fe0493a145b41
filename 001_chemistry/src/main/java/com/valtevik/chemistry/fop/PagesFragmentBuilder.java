package com.valtevik.chemistry.fop;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.flute.css.sac.PageSelector;
import org.w3c.flute.css.sac.PageSelectorList;
import org.w3c.flute.parser.LexicalUnitImpl;
import org.w3c.flute.parser.selectors.PageSelectorListImpl;

import ro.dalvetec.ecss.css.CSSInspectorInfoStylePropertySerializer;
import ro.dalvetec.ecss.css.PageRule;
import ro.dalvetec.ecss.css.PropertyDeclaration;
import ro.dalvetec.ecss.css.StaticContent;
import ro.dalvetec.ecss.css.URIContent;
import ro.dalvetec.ecss.css.UnsecureContextException;
import ro.dalvetec.ecss.css.csstopdf.facade.ImageFacade;
import ro.dalvetec.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.dalvetec.exml.view.graphics.Rectangle;

/**
 * Builds a DOM fragment that describes page rules returned by PageRuleProvider.
 */
public class PagesFragmentBuilder {
  private static final Logger logger = LoggerFactory.getLogger(PagesFragmentBuilder.class);

	private PageRuleProvider source;
	
	private StyleSheetFacade styleSheet;
	
	private StaticContentWriter contentWriter;

	public PagesFragmentBuilder(PageRuleProvider source, StyleSheetFacade styleSheet, AttrValueCache attrValueCache) {
		this.source = source;
		this.styleSheet = styleSheet;
		this.contentWriter = new StaticContentWriter(attrValueCache);
	}
	
	/**
	 * Returns null, not an empty list, when no page rules remain after expansion; callers must
	 * check for null. When rules exist, the list holds the "pages" DOM fragment and the
	 * "generate-pages" flag set to true.
	 */
	public List<XslStage.XslParameter> buildPagesFragment() throws TransformException {
		List<XslStage.XslParameter> result = null;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			List<PageRule> pageRules = source.getPageRules();
			// Expansion must run before sorting so that each rule carries one selector and its
			// specificity is computed for that selector alone.
			pageRules = expandPageSelectors(pageRules);
			if (!pageRules.isEmpty()) {
				// The sort is stable, so rules of equal specificity keep their stylesheet order in
				// the written fragment.
				Collections.sort(pageRules, new PageRuleComparator());
				
				// Computed once over all rules; if any rule declares image-resolution, every
				// background image and static content in the fragment gets extracted size
				// information.
				boolean anyRuleHasImageResolution = anyHasImageResolution(pageRules);
				
				// Every element in the fragment uses the CSS namespace with the "css" prefix.
				Element pagesElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:pages");
				addPageRules(doc, pageRules, pagesElement, anyRuleHasImageResolution);
				
				result = new ArrayList<>(2);
				result.add(new XslStage.XslParameter("pages", pagesElement));
				result.add(new XslStage.XslParameter("generate-pages", Boolean.valueOf(true)));
			}

			return result;
		} catch (ParserConfigurationException e) {
			throw new TransformException("Cannot build the 'pages' XML fragment ", e);
		}
	}

  private void addPageRules(Document doc, List<PageRule> pageRules, Element pagesElement, boolean addWidthHeightExtracted) {
    for (PageRule pageRule : pageRules) {
      // A rule without a selector list is written as a single page element.
      PageSelectorList pageSelectorList = pageRule.getPageSelectorList();
      if(pageSelectorList != null) {
        Iterable<PageSelector> iterable = pageSelectorList.getIterable();
        
        // Each selector in the list produces its own page element carrying the same properties.
        addPageSelectors(doc, pageRule, pagesElement, iterable, addWidthHeightExtracted);
      } else {
        Element pageElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:page");
        
        addRuleProperties(doc, pageRule, pageElement, addWidthHeightExtracted);
        
        pagesElement.appendChild(pageElement);
      }
    }
  }

	
  /**
   * A page rule contain a list of selectors.
   * 
   * <ul>
   * <li>#empty (the empty selector: <code>@page {}</code>)
   * <li>#A (a name selector, followed by :first, :left, :right or :blank)
   * </ul>
   * 
   * There can be more than one page selectors in the list, for example string <code>@page First, Even {...</code>
   * causes two entries in the list, one for each selector.
   * When writing the selectors to the DOM we write one page element for each selector.
   * 
   * @param doc - The DOM for writing.
   * @param pageRule - The page rule.
   * @param pagesElement - The parent element (page rule DOM).
   * @param iterable - List of selectors in the selector list.
   * @param addWidthHeightExtracted - Indicates if we should add width and height computed.
   */
	private void addPageSelectors(Document doc, PageRule pageRule, Element pagesElement, Iterable<PageSelector> iterable, boolean addWidthHeightExtracted) {
	  for (PageSelector pageSelector : iterable) {
      Element pageElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:page");
      
      String name = pageSelector.getName();
      if(name != null) {
        pageElement.setAttribute("name", name);
      }

      // Each pseudo name is followed by a space, so "first" and "left" give "first left " with a
      // trailing space.
      final Iterable<String> pseudos = pageSelector.getPseudos();
      if(pseudos != null) {
        StringBuilder value = new StringBuilder();
        for (String pseudoName : pseudos) {
          value.append(pseudoName).append(" ");
        }
        pageElement.setAttribute("pseudo", value.toString());
      }
      addRuleProperties(doc, pageRule, pageElement, addWidthHeightExtracted);
      
      pagesElement.appendChild(pageElement);
    }
  }

  /**
   * A page rule contain a list of selectors. 
   * Create one page rule for each entry in the list.
   *  
   * @param rules - List of page rules that should be expanded.
   * @return List of page rules, each with a single selector (as opposed to input list).
   */
	private List<PageRule> expandPageSelectors(List<PageRule> rules) {
	  // Output order follows input order, with a rule of N selectors becoming N consecutive
	  // single-selector rules sharing the same declarations.
	  List<PageRule> result = new ArrayList<>(rules.size());
	  
	  for (PageRule pageRule : rules) {
      PageSelectorList selectorList = pageRule.getPageSelectorList();
      if (selectorList == null) {
        // No need to expand the rule;
        result.add(pageRule);
      } else {
        Iterable<PageSelector> iterable = selectorList.getIterable();
        for (PageSelector pageSelector : iterable) {
          PageSelectorList newSelectorList = new PageSelectorListImpl();
          newSelectorList.add(pageSelector);
          
          // The new rule keeps the source and system ID of the original so that relative URLs
          // still resolve against the original stylesheet.
          PageRule expandedRule = new PageRule(pageRule.getSource(), pageRule.getCssSystemID(), newSelectorList);
          copyDeclarations(pageRule, expandedRule);
          
          result.add(expandedRule);
        }
      }
    }
	  
	  return result;
  }

  private void copyDeclarations(PageRule pageRule, PageRule expandedRule) {
    List<PropertyDeclaration> declarations = pageRule.getPropertyDeclarations();
    for (PropertyDeclaration ruleDecl : declarations) {
      expandedRule.addPropertyDeclaration(ruleDecl);
    }
    
    Set<String> pageMarginBoxes = pageRule.getPageMarginBoxes();
    if (pageMarginBoxes != null) {
      for (String boxName : pageMarginBoxes) {
        List<PropertyDeclaration> mbDeclarations = pageRule.getPropertyDeclarations(boxName);
        for (PropertyDeclaration mbDecl : mbDeclarations) {
          expandedRule.addPropertyDeclaration(boxName, mbDecl);
        }
      }
    }
  }

  
	/**
	 * Tells if any of the page rules has an image-resolution property (when expanding shorthands).
	 * 
	 * @param pageRules
	 * @return
	 */
	private boolean anyHasImageResolution(List<PageRule> pageRules) {
		boolean anyHasImageResolution = false;
		for (PageRule pageRule : pageRules) {
			if (hasImageResolution(pageRule)) {
				anyHasImageResolution = true;
				break;
			}
		}
		return anyHasImageResolution;
	}

	/**
	 * Tells if the given page rule has an image-resolution property (when expanding shorthands).
	 * 
	 * @param pageRule
	 * @return
	 */
  private boolean hasImageResolution(PageRule pageRule) {
    boolean hasImageResolution = false;
    List<PropertyDeclaration> expandedPropertyDeclarations = expandShorthands(pageRule.getPropertyDeclarations());
    for (PropertyDeclaration propertyDeclaration : expandedPropertyDeclarations) {
      String propertyName = propertyDeclaration.getProperty();
      if ("image-resolution".equals(propertyName)) {
        hasImageResolution = true;
        break;
      }
    }
    
    // Also look in the page margin boxes.
    if(!hasImageResolution) {
      final Set<String> pageMarginBoxes = pageRule.getPageMarginBoxes();
      if(pageMarginBoxes != null) {
        // Unlike the page-level loop, this loop does not stop at the first match; the result is
        // the same either way.
        for (String boxName : pageMarginBoxes) {
          List<PropertyDeclaration> propertyDeclarations = pageRule.getPropertyDeclarations(boxName);
          List<PropertyDeclaration> expandedShorthands = expandShorthands(propertyDeclarations);
          for (PropertyDeclaration propertyDeclaration : expandedShorthands) {
            String propertyName = propertyDeclaration.getProperty();
            if ("image-resolution".equals(propertyName)) {
              hasImageResolution = true;
            }
          }
        }
      }
    }
    
    return hasImageResolution;
  }

	private void addRuleProperties(Document doc, PageRule pageRule, Element pageElement, boolean addWidthHeightExtracted) {
	  // Declarations are written in their expanded order, and page margin boxes follow after all
	  // page-level properties.
	  final List<PropertyDeclaration> list = expandShorthands(pageRule.getPropertyDeclarations());
	  for (PropertyDeclaration decl : list) {
      // The 'size' property is written as separate width, height and orientation properties.
      if("size".equals(decl.getProperty())) {
        addSizeProperties(doc, pageElement, decl);
      } else {
        Element propElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:property");
        addPropertyElement(doc, pageElement, propElement, decl, addWidthHeightExtracted, -1);
        pageElement.appendChild(propElement);
      }
    }
	  
	  // Add serialized declarations from all page margin boxes
    Set<String> pageMarginBoxes = pageRule.getPageMarginBoxes();
    if (pageMarginBoxes != null) {
      for (String margin : pageMarginBoxes) {
        List<PropertyDeclaration> propertyDecls = expandShorthands(pageRule.getPropertyDeclarations(margin));
        
        // The margin box name becomes the local name of the element, for example "css:top-center".
        Element mbElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:" + margin);

        addMarginBoxProperties(doc, addWidthHeightExtracted, propertyDecls, mbElement);
        pageElement.appendChild(mbElement);
      }
    }
	}

  private void addMarginBoxProperties(Document doc, boolean addWidthHeightExtracted, List<PropertyDeclaration> propertyDecls,
      Element mbElement) {
    // Search transform:rotate(A) and keep the angle value.
    int rotationAngle = findTransformRotation(propertyDecls);

    for (PropertyDeclaration decl : propertyDecls) {
      // The 'transform' property is not written; its rotation angle is passed along with the other properties.
      if ("transform".equals(decl.getProperty())) {
        continue;
      }
      
      final Element propElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:property");
      addPropertyElement(doc, mbElement, propElement, decl, addWidthHeightExtracted, rotationAngle);
      mbElement.appendChild(propElement);
    }
  }

  private int findTransformRotation(List<PropertyDeclaration> propertyDecls) {
    int rotation = -1;
    for (PropertyDeclaration decl : propertyDecls) {
      if ("transform".equals(decl.getProperty())) {
        LexicalUnit value = decl.getValue();
        rotation = parseRotation(value);
        break;
      }
    }
    
    return rotation;
  }

  /**
   * Only an integer or a degree value as the first parameter of rotate() is read; any other unit
   * or form gives -1. A degree value of 89.6 rounds to 90.
   */
  private int parseRotation(LexicalUnit value) {
    int rotation = -1;
    if(value != null && value.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION) {
      String functionName = value.getFunctionName();
      if("rotate".equalsIgnoreCase(functionName)) {
        LexicalUnit param = value.getParameters();
        if(param != null) {
          if(param.getLexicalUnitType() == LexicalUnit.SAC_INTEGER) {
            rotation = param.getIntegerValue();
          } else if(param.getLexicalUnitType() == LexicalUnit.SAC_DEGREE) {
            rotation = Math.round(param.getFloatValue());
          }
        }
      }
    }
    return rotation;
  }

  private void addSizeProperties(Document doc,  Element pageElement, PropertyDeclaration decl) {
    // Each of width, height and orientation is written only when the parsed size provides it.
    PaperSizes.PageSize pageSize = new PaperSizes().parsePageSize(decl.getValue());

    String width = pageSize.getWidth();
    if(width != null) {
      Element widthElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:property");
      widthElement.setAttribute("name", "width");
      widthElement.setAttribute("value", width);
      
      pageElement.appendChild(widthElement);
    }

    String height = pageSize.getHeight();
    if(height != null) {
      Element heightElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:property");
      heightElement.setAttribute("name", "height");
      heightElement.setAttribute("value", height);
      
      pageElement.appendChild(heightElement);
    }
    
    String orientation = pageSize.getOrientation();
    if(orientation != null) {
      Element orientationElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:property");
      orientationElement.setAttribute("name", "orientation");
      orientationElement.setAttribute("value", orientation);
      
      pageElement.appendChild(orientationElement);
    }
  }

	/**
	 * Expand shorthands on the property declarations.
	 * 
	 * @param pageProperties The shorthand based declarations. 
	 * @return Long-hand declarations.
	 */
  private List<PropertyDeclaration> expandShorthands(List<PropertyDeclaration> pageProperties) {
    // The list stays at its size when expandShorthand adds nothing, which is how a non-shorthand
    // declaration is detected.
    List<PropertyDeclaration> withShorthands = new ArrayList<>(pageProperties.size() + 1);
    for (PropertyDeclaration declaration : pageProperties) {
      int oldNoOfDeclarations = withShorthands.size();
      styleSheet.expandShorthand(declaration, withShorthands);
      
      // Not a shorthand, keep the declaration as it is.
      if(withShorthands.size() == oldNoOfDeclarations) {
        withShorthands.add(declaration);
      }
    }

	  List<PropertyDeclaration> expandedShorthands = new ArrayList<>(withShorthands.size());
	  
	  for (PropertyDeclaration decl : withShorthands) {
	    LexicalUnit substValue = evaluateValue(decl);
	    
	    // Every declaration is rebuilt with its evaluated value, keeping its rule, name and
	    // important flag.
	    PropertyDeclaration evaluatedDeclaration = new PropertyDeclaration(
	        decl.getRule(), 
	        decl.getProperty(), 
	        substValue,
	        decl.isImportant(), 
	        false);
	    
	    expandedShorthands.add(evaluatedDeclaration);
	  }
	  
    return expandedShorthands;
  }

  private LexicalUnit evaluateValue(PropertyDeclaration decl) {
    boolean oxyXPath = isOxyXpathValue(decl);
    
	  LexicalUnit substValue = styleSheet.evaluateFunctions(decl.getCssSystemID(), decl.getValue());
    // When an oxy_xpath call evaluates to a string, the result is turned into an identifier so
    // that it is serialized without quotes.
    if (oxyXPath) {
      if(substValue.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE) {
        substValue = LexicalUnitImpl.createIdent(0, 0, null, substValue.getStringValue());
      }
    }
    return substValue;
  }

  private boolean isOxyXpathValue(PropertyDeclaration decl) {
    LexicalUnit lu = decl.getValue();
    // Applies only to a value that is a single oxy_xpath call and not part of a content property,
    // which keeps strings in content quoted.
    return !("content".equals(decl.getProperty())) && lu.getNextLexicalUnit() == null && 
        lu.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION && "oxy_xpath".equals(lu.getFunctionName());
  }

	/**
	 * Add a property element with name and value + important attribute.
	 * Special handling for background-image, link
	 * 
	 * @param doc - the DOM for writing the fragment
	 * @param pageElement - The page element we add the definition to.
	 * @param propElement - The property element we write.
	 * @param decl - The property declaration we write.
	 * @param addWidthAndHeight - In case the decl is a background image, indicates if we should compute 
	 * the size of it and write width and height information in the DOM. 
	 * @param rotation - The rotation angle passed to the static content writer, -1 if none.
	 */
  private void addPropertyElement(
      Document doc, Element pageElement, Element propElement, PropertyDeclaration decl, boolean addWidthAndHeight, int rotation) {
    // Special cases are matched against the original name for the image properties, but against
    // the mapped name for link and content, so "-oxy-link" and "link-url" also take the link
    // branch.
    String propertyName = PropertyNameMapper.mapPropertyName(decl.getProperty());
    propElement.setAttribute("name", propertyName);
    if (decl.isImportant()) {
      propElement.setAttribute("important", "true");
    }
    
    if ("background-image".equals(decl.getProperty())) {
      try {
        // The string value is resolved against the stylesheet system ID, with catalog expansion
        // applied.
        URIContent uriContent = new URIContent(decl.getCssSystemID(), decl.getValue().getStringValue(), decl.getCssSystemID());
        URL bgImageURL = uriContent.getCatalogExpandedURL();

        propElement.setAttribute("value", "url('" + bgImageURL.toExternalForm() + "')");
        
        if (addWidthAndHeight) {
          // The width and height are written as siblings of the property element, onto the page or
          // margin box element, and only for raster images whose size is known.
          Rectangle imageSize = ImageFacade.getImageSizeForRasterImage(bgImageURL);
          if (imageSize != null) {
            Element widthElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:property");
            widthElement.setAttribute("name", "extracted-background-image-width");
            widthElement.setAttribute("value", String.valueOf(imageSize.width));
            
            pageElement.appendChild(widthElement);
            
            Element heightElement = doc.createElementNS("http://www.w3.org/1998/CSS", "css:property");
            heightElement.setAttribute("name", "extracted-background-image-height");
            heightElement.setAttribute("value", String.valueOf(imageSize.height));
            
            pageElement.appendChild(heightElement);
          }
        }
      } catch (MalformedURLException | UnsecureContextException e) {
        logger.error("Cannot parse background image URL", e);
      }
    } else if ("-oxy-foreground-image".equals(decl.getProperty())) {
      try {
        URIContent uriContent = new URIContent(decl.getCssSystemID(), decl.getValue().getStringValue(), decl.getCssSystemID());
        URL imageURL = uriContent.getCatalogExpandedURL();
        propElement.setAttribute("value", imageURL.toExternalForm());
      } catch (MalformedURLException | UnsecureContextException e) {
        logger.error("Cannot parse foreground image URL", e);
      }
    } else if ("link".equals(propertyName)) {
      String value = decl.getValue().getStringValue();
      propElement.setAttribute("value", value);
    } else if ("content".equals(propertyName)) {
      StaticContent[] staticContents = this.styleSheet.extractStaticContent(decl.getCssSystemID(), decl.getValue());
      this.contentWriter.writeStaticContentToDom(doc, propElement, staticContents, addWidthAndHeight, rotation);
    } else {
      String propertyRepr = CSSInspectorInfoStylePropertySerializer.getCSSValueRepr(
          propertyName, decl.getValue(), false, true);
      propElement.setAttribute("value", propertyRepr);
    }
  }
}
