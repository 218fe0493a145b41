/*
 * Holds a fixed table of named paper sizes and turns a CSS page size value, given as a chain of
 * SAC lexical units, into a PageSize. The table is built once in the static block and wrapped
 * read-only, so parsePageSize and the default-size lookup only read it. parsePageSize consumes
 * either one or two lengths or one name, then looks at the next unit for an orientation keyword.
 * Each PageSize keeps width and height as unit-suffixed strings and reports orientation separately
 * from them.
 */
package com.valtevik.chemistry.fop;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.css.sac.LexicalUnit;

import ro.dalvetec.ecss.css.csstopdf.facade.LexicalUnitFacade;

/**
 * On-demand parsing of the paper sizes.
 */
public class PaperSizes {
  /**
   * Initial capacity of the paper sizes map.
   */
  private static final int PAPER_SIZE_COUNT = 45;

  /**
   * Default paper width.
   */
  private static final String DEFAULT_WIDTH = "8.5in";
  
  /**
   * Default paper height.
   */
  private static final String DEFAULT_HEIGHT = "11.0in";

  /**
   * Paper sizes, mapped by their upper case names: the ISO A, B and C series
   * and the US and ANSI paper sizes.
   */
  private static final Map<String, PageSize> PAPER_SIZES;
  
  /**
   * Populate paper sizes.
   */
  static {
    // Keys are upper case because parsePageSize upper-cases the name before lookup, so "a4" and
    // "A4" both find the A4 entry.
    Map<String, PageSize> sizes = new HashMap<String, PageSize>(PAPER_SIZE_COUNT);
    sizes.put("A0", new PageSize("A0", "33.1in", "46.8in"));
    sizes.put("A1", new PageSize("A1", "23.4in", "33.1in"));
    sizes.put("A2", new PageSize("A2", "16.5in", "23.4in"));
    sizes.put("A3", new PageSize("A3", "11.7in", "16.5in"));
    sizes.put("A4", new PageSize("A4", "8.27in", "11.69in"));
    sizes.put("A5", new PageSize("A5", "5.83in", "8.27in"));
    sizes.put("A6", new PageSize("A6", "4.13in", "5.83in"));
    sizes.put("A7", new PageSize("A7", "2.91in", "4.13in"));
    sizes.put("A8", new PageSize("A8", "2.05in", "2.91in"));
    sizes.put("A9", new PageSize("A9", "1.46in", "2.05in"));
    sizes.put("A10", new PageSize("A10", "1.02in", "1.46in"));

    sizes.put("B0", new PageSize("B0", "39.4in", "55.7in"));
    sizes.put("B1", new PageSize("B1", "27.8in", "39.4in"));
    sizes.put("B2", new PageSize("B2", "19.7in", "27.8in"));
    sizes.put("B3", new PageSize("B3", "13.9in", "19.7in"));
    sizes.put("B4", new PageSize("B4", "9.84in", "13.9in"));
    sizes.put("B5", new PageSize("B5", "6.93in", "9.84in"));
    sizes.put("B6", new PageSize("B6", "4.92in", "6.93in"));
    sizes.put("B7", new PageSize("B7", "3.46in", "4.92in"));
    sizes.put("B8", new PageSize("B8", "2.44in", "3.46in"));
    sizes.put("B9", new PageSize("B9", "1.73in", "2.44in"));
    sizes.put("B10", new PageSize("B10", "1.22in", "1.73in"));

    sizes.put("C0", new PageSize("C0", "36.1in", "51.1in"));
    sizes.put("C1", new PageSize("C1", "25.5in", "36.1in"));
    sizes.put("C2", new PageSize("C2", "18.0in", "25.5in"));
    sizes.put("C3", new PageSize("C3", "12.8in", "18.0in"));
    sizes.put("C4", new PageSize("C4", "9.02in", "12.8in"));
    sizes.put("C5", new PageSize("C5", "6.38in", "9.02in"));
    sizes.put("C6", new PageSize("C6", "4.49in", "6.38in"));
    sizes.put("C7", new PageSize("C7", "3.19in", "4.49in"));
    sizes.put("C8", new PageSize("C8", "2.24in", "3.19in"));
    sizes.put("C9", new PageSize("C9", "1.57in", "2.24in"));
    sizes.put("C10", new PageSize("C10", "1.10in", "1.57in"));

    // Each US size is stored under both a bare and a "US-" prefixed key with identical dimensions,
    // so either spelling gives the same width and height, though the name kept in the result
    // differs.
    sizes.put("LETTER", new PageSize("LETTER", "8.5in", "11.0in"));
    sizes.put("US-LETTER", new PageSize("US-LETTER", "8.5in", "11.0in"));
    
    sizes.put("LEGAL", new PageSize("LEGAL", "8.5in", "14.0in"));
    sizes.put("US-LEGAL", new PageSize("US-LEGAL", "8.5in", "14.0in"));

    sizes.put("EXECUTIVE", new PageSize("EXECUTIVE", "7.25in", "10.5in"));
    sizes.put("US-EXECUTIVE", new PageSize("US-EXECUTIVE", "7.25in", "10.5in"));

    sizes.put("FOLIO", new PageSize("FOLIO", "8.5in", "13.0in"));
    sizes.put("US-FOLIO", new PageSize("US-FOLIO", "8.5in", "13.0in"));

    sizes.put("GOVERNMENT", new PageSize("GOVERNMENT", "8.0in", "11.0in"));
    sizes.put("US-GOVERNMENT", new PageSize("US-GOVERNMENT", "8.0in", "11.0in"));

    // Ledger is stored wider than tall (17in by 11in), the reverse of tabloid; no swap happens for
    // either.
    sizes.put("LEDGER", new PageSize("LEDGER", "17.0in", "11.0in"));
    sizes.put("US-LEDGER", new PageSize("US-LEDGER", "17.0in", "11.0in"));

    sizes.put("TABLOID", new PageSize("TABLOID", "11.0in", "17.0in"));
    sizes.put("US-TABLOID", new PageSize("US-TABLOID", "11.0in", "17.0in"));

    sizes.put("STATEMENT", new PageSize("STATEMENT", "5.5in", "8.5in"));
    sizes.put("US-STATEMENT", new PageSize("US-STATEMENT", "5.5in", "8.5in"));

    sizes.put("ANSI-A", new PageSize("ANSI-A", "8.5in", "11.0in"));
    sizes.put("ANSI-B", new PageSize("ANSI-B", "11in", "17in"));
    sizes.put("ANSI-C", new PageSize("ANSI-C", "17in", "22in"));
    sizes.put("ANSI-D", new PageSize("ANSI-D", "22in", "34in"));
    sizes.put("ANSI-E", new PageSize("ANSI-E", "34in", "44in"));
    
    // The DEFAULT_PAPER_SIZE lookup below depends on the "US-LETTER" key put above.
    PAPER_SIZES = Collections.unmodifiableMap(sizes);
  }

  /**
   * Default paper size, used for 'auto'. 
   */
  private static final PageSize DEFAULT_PAPER_SIZE = PAPER_SIZES.get("US-LETTER");
  
  /**
   * Parse the paper size from the value starting with the sequence of dims
   * and/or ID.
   * 
   * @param size Initial lexical unit.
   *             
   * @return The paper size described by it.
   */
  public PageSize parsePageSize(LexicalUnit size) {
    // Any of these left null means the value did not supply it; on null input all four stay null.
    String width = null;
    String height = null;
    String name = null;
    String orient = null;
    
    LexicalUnit lu = size;
    if (lu != null) {
      if (LexicalUnitFacade.isLength(lu)) {
        // Builds the string from the float and its unit, so "210mm" becomes "210.0mm".
        width = lu.getFloatValue() + lu.getDimensionUnitText();
        lu = lu.getNextLexicalUnit();
        
        if (lu != null) {
          // A second length gives the height, e.g. "8in 10in" yields width "8.0in" and height
          // "10.0in".
          if (LexicalUnitFacade.isLength(lu)) {
            height = lu.getFloatValue() + lu.getDimensionUnitText();
            // lu only advances when a second length was read; otherwise it keeps pointing at the
            // following unit so the orientation check below can read it, e.g. "5in landscape"
            // gives a 5.0in square page with landscape orientation.
            lu = lu.getNextLexicalUnit();
          } else {
            // Assume square paper size.
            height = width;
          }
        } else {
          // A single length with nothing after it gives a square page.
          height = width;
        }
      } else if ((lu.getLexicalUnitType() == LexicalUnit.SAC_IDENT) || (lu.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE)) {
        // SAC_STRING_VALUE is accepted too, so a quoted name like "A4" is looked up like an
        // identifier.
        String id = lu.getStringValue();
        PageSize ps = PAPER_SIZES.get(id.toUpperCase());
        if (ps == null) {
          // "auto" is compared case-sensitively, only after the case-insensitive table lookup
          // fails; it resolves to the US-LETTER entry, so the result is named "US-LETTER". Unknown
          // names leave width, height and name null.
          if ("auto".equals(id)) {
            // Handle auto 
            ps = DEFAULT_PAPER_SIZE;
          }
        }
        if (ps != null) {
          width = ps.width;
          height = ps.height;
          name = ps.name;
        }
        
        // An orientation keyword on its own is not consumed: lu stays on it, so the block below
        // reads it again, while a quoted "landscape" skips that block because it is not an
        // identifier and keeps orient from here.
        if ("landscape".equals(id) || "portrait".equals(id)) {
          orient = id;
        } else {
          lu = lu.getNextLexicalUnit();
        }
      }
    }
    
    // Any identifier here other than landscape (ignoring case) becomes "portrait", so "A4 foo" is
    // portrait. Width and height are never swapped for landscape: "A4 landscape" keeps 8.27in by
    // 11.69in.
    if (lu != null && lu.getLexicalUnitType() == LexicalUnit.SAC_IDENT) {
      if ("landscape".equalsIgnoreCase(lu.getStringValue())) {
        orient = "landscape";
      } else {
        orient = "portrait";
      }
    }
    
    // The four-argument constructor leaves orientation null when no identifier followed. If the
    // first unit is neither a length nor a name, every field stays null.
    return new PageSize(name, width, height, orient);
  }

  /**
   * Page size.
   */
  public static class PageSize {
    /**
     * Name.
     */
    private String name;
    
    /**
     * Orientation.
     */
    private String orientation;
    
    /**
     * Width.
     */
    private String width;

    /**
     * Height.
     */
    private String height;

    /**
     * Constructor.
     * 
     * @param name Name.
     * @param width Width.
     * @param height Height.
     */
    public PageSize(String name, String width, String height) {
      // All table entries are built through this constructor, so each of them reports "portrait".
      this(name, width, height, "portrait");
    }
    
    /**
     * Constructor.
     * 
     * @param name Name.
     * @param width Width.
     * @param height Height.
     * @param orient Orientation.
     */
    public PageSize(String name, String width, String height, String orient) {
      super();
      
      this.name = name;
      this.width = width;
      this.height = height;
      this.orientation = orient;
    }

    /**
     * Get the height.
     * @return The height.
     */
    public String getHeight() {
      return height;
    }

    /**
     * Get the width.
     * @return The width.
     */
    public String getWidth() {
      return width;
    }

    /**
     * Get the name.
     * @return The name.
     */
    public String getName() {
      return name;
    }

    /**
     * @return the orientation
     */
    public String getOrientation() {
      return orientation;
    }
  }
}
