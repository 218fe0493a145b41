package com.valtevik.chemistry.fop;

import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.ecss.css.csstopdf.facade.StyleSheetFacade;
import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.node.AuthorElementInternal;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;

/**
 * Named page breaks as the W3C paged media rules give them: the start page of a block is the
 * start page of its first block child, or its own page; its end page is the end page of its last
 * block child, or its own page. A page break falls between two siblings where the end page of the
 * first differs from the start page of the second. Where they differ from the element's own (or
 * inherited) page, they are written as css:page-start and css:page-end, and
 * css:page-start-propagated-from-child marks the start page taken from a child.
 */
public class PageBreakResolver {
  private final StyleSheetFacade styleSheet;
  private final AuthorElement root;
  private final AttrValueCache cache;

  /**
   * @param styleSheet The styles.
   * @param root       The decorated root element.
   * @param cache      The attribute values cache.
   */
  public PageBreakResolver(StyleSheetFacade styleSheet, AuthorElement root, AttrValueCache cache) {
    this.styleSheet = styleSheet;
    this.root = root;
    this.cache = cache;
  }

  /**
   * Writes the start and end pages of all block elements.
   */
  public void computePageBreaks() {
    // The root has no inherited page.
    resolve(root, null);
  }

  /**
   * @return The start and end page of the element.
   */
  private String[] resolve(AuthorElement element, String parentPage) {
    // An element's own css:page overrides the page it inherits.
    AttrValue own = element.getAttribute("css:page");
    String used = own != null ? own.getValue() : parentPage;
    List<String[]> blocks = new ArrayList<>();
    for (AuthorNode child : element.getContentNodes()) {
      // Elements of the CSS namespace and inline elements are skipped, so they never move a
      // block's start or end page.
      if (child.getType() == AuthorNode.NODE_TYPE_ELEMENT && !"http://www.w3.org/1998/CSS".equals(child.getNamespace())
          && !styleSheet.isInline((AuthorElement) child)) {
        blocks.add(resolve((AuthorElement) child, used));
      }
    }
    // For example, used page "a", first block child starting on "b", and last child's end null:
    // start is "b" and end is "a".
    String start = blocks.isEmpty() || blocks.get(0)[0] == null ? used : blocks.get(0)[0];
    String end = blocks.isEmpty() || blocks.get(blocks.size() - 1)[1] == null ? used : blocks.get(blocks.size() - 1)[1];
    // Every resolved element must be an AuthorElementInternal, or this cast throws.
    AuthorElementInternal internal = (AuthorElementInternal) element;
    if (start != null && !start.equals(used)) {
      internal.setAttributeInternal("css:page-start", cache.getAttrValue(start));
      // Start differs from the used page only when taken from a child, so this mark always goes
      // with css:page-start.
      internal.setAttributeInternal("css:page-start-propagated-from-child", cache.getAttrValue("true"));
    }
    // Neither attribute is written when used is null and the children give no page.
    if (end != null && !end.equals(used)) {
      internal.setAttributeInternal("css:page-end", cache.getAttrValue(end));
    }
    return new String[] {start, end};
  }
}
