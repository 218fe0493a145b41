/*
 * Computes, once and up front, the styles of every element reached from the document root and of
 * the generated pseudo-elements that end up with content. The constructor first derives, for each
 * loaded rule, its pseudo-element name and its specificity, then walks the tree depth-first. At
 * each element it matches the rules, cascades them with the inline style attribute, computes every
 * property against the parent's styles, and then does the same for the pseudo-elements. The
 * results sit in two maps that the public getters only read; the selector matchers and value
 * converters in between are pure helpers.
 */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.flute.parser.LexicalUnitImpl;

import ro.dalvetec.ecss.css.ContentContent;
import ro.dalvetec.ecss.css.CounterContent;
import ro.dalvetec.ecss.css.LabelContent;
import ro.dalvetec.ecss.css.LeaderContent;
import ro.dalvetec.ecss.css.PageRule;
import ro.dalvetec.ecss.css.PropertyDeclaration;
import ro.dalvetec.ecss.css.StaticContent;
import ro.dalvetec.ecss.css.StringContent;
import ro.dalvetec.ecss.css.StringFunctionContent;
import ro.dalvetec.ecss.css.Styles;
import ro.dalvetec.ecss.css.TargetCounterContent;
import ro.dalvetec.ecss.css.TargetCountersContent;
import ro.dalvetec.ecss.css.URIContent;
import ro.dalvetec.ecss.css.csstopdf.facade.CssLoader.Decl;
import ro.dalvetec.ecss.css.csstopdf.facade.CssLoader.Rule;
import ro.dalvetec.ecss.css.functions.ContentSourceEnum;
import ro.dalvetec.ecss.extensions.api.AuthorElementBaseInterface;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.exml.view.graphics.Color;

/**
 * The computed styles of the elements and pseudo-elements of a document: selector matching and
 * the cascade (importance, origin, specificity, order), inheritance and computed values, and the
 * generated content.
 */
public class StyleSheetFacade {
  /**
   * Reports declarations whose value cannot be converted and style attributes that cannot be
   * parsed; in both cases computation goes on without them.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(StyleSheetFacade.class);
  /**
   * Namespace that limits which elements the rules of origin 0 may match by element name.
   */
  private static final String XHTML = "http://www.w3.org/1999/xhtml";
  /**
   * The order matters: compute takes the first five names as the pseudo-elements that can get
   * boxes, while first-letter and first-line are only recognised in selectors.
   */
  private static final List<String> PSEUDOS = Arrays.asList(
      "before", "after", "marker", "footnote-call", "footnote-marker", "first-letter", "first-line");
  /**
   * Keyed by lower-case names, which is why color lowercases an identifier before the lookup;
   * filled once by the static block below.
   */
  private static final Map<String, Color> COLORS = new HashMap<>();

  static {
    // Space-separated pairs of a colour name and six hexadecimal digits; a dash marks the one
    // fully transparent entry.
    String table = "black 000000 silver c0c0c0 gray 808080 grey 808080 white ffffff maroon 800000 red ff0000 "
        + "purple 800080 fuchsia ff00ff magenta ff00ff green 008000 lime 00ff00 olive 808000 yellow ffff00 "
        + "navy 000080 blue 0000ff teal 008080 aqua 00ffff cyan 00ffff orange ffa500 brown a52a2a pink ffc0cb "
        + "gold ffd700 lightgray d3d3d3 lightgrey d3d3d3 darkgray a9a9a9 darkgrey a9a9a9 darkblue 00008b "
        + "darkred 8b0000 darkgreen 006400 transparent -";
    String[] parts = table.split(" ");
    // Steps over the pairs, so the table must keep an even number of words.
    for (int i = 0; i < parts.length; i += 2) {
      // For "red ff0000" this parses 16711680; the shifts give red 255, green 0, blue 0, with
      // alpha 255, while the dash gives all channels and alpha 0.
      int rgb = parts[i + 1].equals("-") ? 0 : Integer.parseInt(parts[i + 1], 16);
      COLORS.put(parts[i], new Color(rgb >> 16, (rgb >> 8) & 255, rgb & 255, parts[i + 1].equals("-") ? 0 : 255));
    }
  }

  /**
   * A pseudo-element of an element.
   */
  static class Pseudo implements AuthorElementBaseInterface {
    /**
     * Pseudo-element name as listed in PSEUDOS, such as "before".
     */
    final String name;
    /**
     * The element the pseudo-element is generated for; it is also the element its styles inherit
     * from.
     */
    final TreeElement owner;

    /**
     * Instances are map keys in styles and are not value-compared, so the getters must return the
     * very object stored in pseudos.
     */
    Pseudo(String name, TreeElement owner) {
      this.name = name;
      this.owner = owner;
    }

    @Override
    public String getName() {
      return name;
    }
  }

  /**
   * Supplies the system ID used as the base for inline style declarations and for URLs taken from
   * attributes.
   */
  private final TreeDocument doc;
  private final CssLoader css;
  private final Supplier<? extends Styles> factory;
  /**
   * Runs parallel to css.rules: the pseudo-element each rule targets, or "" when it targets the
   * element itself.
   */
  private final String[] rulePseudos;
  /**
   * Runs parallel to css.rules, filled by specificity and used as the middle sort key of the
   * cascade.
   */
  private final int[] ruleSpecificity;
  /**
   * True when the root's local name is "html"; lets rules of origin 0 match elements without a
   * namespace.
   */
  private final boolean htmlDocument;
  /**
   * Holds the computed styles of elements and of Pseudo objects alike; getStyles falls back to
   * fresh initial styles for keys not found here.
   */
  private final Map<AuthorElementBaseInterface, Styles> styles = new HashMap<>();
  /**
   * Holds the pseudo-elements that have content for each computed element; the inner map may be
   * empty.
   */
  private final Map<TreeElement, Map<String, Pseudo>> pseudos = new HashMap<>();

  /**
   * Computes the styles of all elements.
   *
   * @param doc     The document.
   * @param css     The loaded style sheets.
   * @param factory Creates the styles, with the initial values.
   */
  StyleSheetFacade(TreeDocument doc, CssLoader css, Supplier<? extends Styles> factory) {
    this.doc = doc;
    this.css = css;
    this.factory = factory;
    // Both arrays are sized and indexed like css.rules, so that list must not change after
    // construction.
    rulePseudos = new String[css.rules.size()];
    ruleSpecificity = new int[css.rules.size()];
    for (int i = 0; i < rulePseudos.length; i++) {
      Selector selector = css.rules.get(i).selector;
      String pseudo = pseudoOf(selector);
      rulePseudos[i] = pseudo == null ? "" : pseudo;
      ruleSpecificity[i] = specificity(selector);
    }
    TreeElement root = (TreeElement) doc.getRootElement();
    htmlDocument = "html".equals(root.getLocalName());
    // The root inherits from a fresh factory instance, that is, from the initial values.
    compute(root, factory.get());
  }

  /**
   * Element styles are computed before the pseudo-elements because footnote and marker generation
   * read the element's float and display, and the pseudo-elements inherit from them.
   */
  private void compute(TreeElement e, Styles parent) {
    Map<String, Map<String, Decl>> cascaded = cascade(e);
    Styles own = computeStyles(cascaded.getOrDefault("", Collections.emptyMap()), e, parent);
    styles.put(e, own);
    Map<String, Pseudo> generated = new HashMap<>();
    // Covers before, after, marker, footnote-call and footnote-marker.
    for (String name : PSEUDOS.subList(0, 5)) {
      Map<String, Decl> decls = cascaded.get(name);
      // Footnote pseudo-elements are generated even without any matching rule once the element
      // floats as a footnote.
      boolean footnote = name.startsWith("footnote") && "footnote".equals(own.getProperty(Styles.KEY_FLOAT));
      boolean marker = name.equals("marker") && "list-item".equals(own.getDisplay());
      if (decls != null || footnote || marker) {
        // A pseudo-element with no rules of its own still gets a full set of styles, inherited
        // from the element or set to initial values.
        Styles pseudoStyles = computeStyles(decls == null ? Collections.emptyMap() : decls, e, own);
        // Default content fills in only when the rules set none; a list item with no marker rule
        // gets its bullet or number this way.
        if (pseudoStyles.getMixedContent() == null && (footnote || marker)) {
          pseudoStyles.setProperty(Styles.KEY_MIXED_CONTENT, defaultContent(name, own), null);
        }
        // A pseudo-element that ends up with no content is never registered, so the getters return
        // null for it.
        if (pseudoStyles.getMixedContent() != null) {
          Pseudo pseudo = new Pseudo(name, e);
          generated.put(name, pseudo);
          styles.put(pseudo, pseudoStyles);
        }
      }
    }
    // Stored even when empty, so pseudo can tell a computed element from an unknown one.
    pseudos.put(e, generated);
    for (TreeElement child : e.elements()) {
      compute(child, own);
    }
  }

  /**
   * For a footnote-call the content is the footnote counter in decimal; for a footnote-marker it
   * is that counter followed by ". ".
   */
  private static StaticContent[] defaultContent(String pseudo, Styles owner) {
    if (!pseudo.equals("marker")) {
      CounterContent number = new CounterContent("footnote", "decimal", null);
      return pseudo.equals("footnote-call") ? new StaticContent[] {number}
          : new StaticContent[] {number, new StringContent(". ")};
    }
    // An unset property becomes the text "null" here and falls through to the counter branch
    // below.
    String type = String.valueOf(owner.getProperty(Styles.KEY_LIST_STYLE_TYPE));
    String bullet = type.equals("disc") ? "\u2022" : type.equals("circle") ? "\u25E6" : type.equals("square") ? "\u25AA" : null;
    // For example, "square" yields one bullet character, "lower-roman" yields the list-item
    // counter in lower-roman followed by ". ", and "none" yields null, so no marker is registered.
    return type.equals("none") ? null : bullet != null ? new StaticContent[] {new StringContent(bullet)}
        : new StaticContent[] {new CounterContent("list-item", type, null), new StringContent(". ")};
  }

  /**
   * @return For each pseudo-element name ("" for the element), the winning declaration of each
   *         property.
   */
  private Map<String, Map<String, Decl>> cascade(TreeElement e) {
    // Holds the indexes of the matching rules; origin 0 is passed to the matcher as the user-agent
    // origin.
    List<Integer> matched = new ArrayList<>();
    for (int i = 0; i < rulePseudos.length; i++) {
      Rule rule = css.rules.get(i);
      if (matches(rule.selector, e, rule.origin == 0)) {
        matched.add(i);
      }
    }
    // The sort is ascending, so later entries overwrite earlier ones below: a higher origin wins,
    // then the higher specificity, then the later rule.
    matched.sort(Comparator.<Integer>comparingInt(i -> css.rules.get(i).origin)
        .thenComparingInt(i -> ruleSpecificity[i]).thenComparingInt(i -> css.rules.get(i).order));
    // The style attribute is parsed again for each element and split into longhands, with the
    // document's system ID as the base.
    List<Decl> inline = new ArrayList<>();
    String style = e.getAttributeText("style");
    if (style != null) {
      try {
        css.parseDeclarations(style, (name, d) -> CssLoader.longhands(new Decl(name, d.value, d.important, doc.systemId), inline));
      } catch (IOException | RuntimeException ex) {
        LOGGER.warn("Cannot parse the style attribute of {}: {}", e.getName(), ex.getMessage());
      }
    }
    Map<String, Map<String, Decl>> result = new HashMap<>();
    // Normal declarations first, then important ones, so any important declaration beats any
    // normal one regardless of origin or specificity.
    for (boolean important : new boolean[] {false, true}) {
      for (int i : matched) {
        // Creates the entry even when no declaration of this importance exists, so a matched
        // pseudo-element rule with an empty block still makes compute style that pseudo-element.
        Map<String, Decl> target = result.computeIfAbsent(rulePseudos[i], k -> new HashMap<>());
        for (Decl d : css.rules.get(i).decls) {
          if (d.important == important) {
            target.put(d.name, d);
          }
        }
      }
      // Inline declarations come after the rules in each pass: an inline normal declaration beats
      // a normal rule but loses to an important rule. They apply only to the element itself, never
      // to its pseudo-elements.
      for (Decl d : inline) {
        if (d.important == important) {
          result.computeIfAbsent("", k -> new HashMap<>()).put(d.name, d);
        }
      }
    }
    return result;
  }

  /**
   * Walks every property slot the factory recognises; each slot ends up with a declared, inherited
   * or initial value.
   */
  private Styles computeStyles(Map<String, Decl> decls, TreeElement e, Styles parent) {
    Styles s = factory.get();
    for (int i = 0; i < s.getRecognizedPropertiesNumber(); i++) {
      Decl d = decls.get(Styles.getPropertyName(i));
      // "inherit" skips conversion and takes the inheritance branch below.
      if (d != null && d.value.getLexicalUnitType() != LexicalUnit.SAC_INHERIT) {
        try {
          s.setProperty(i, value(i, d.value, d.base, e, parent), d.value);
          // On success the slot is done; a conversion failure falls through with d still set, so
          // the parent's value is used instead.
          continue;
        } catch (RuntimeException ex) {
          LOGGER.warn("Ignoring {}: {} ({})", d.name, d.value, ex.toString());
        }
      }
      // For example, an undeclared colour, which is inheritable, copies the parent's colour, while
      // an undeclared non-inherited property gets its initial value and no lexical unit.
      if (d != null || Styles.isInheritable(i)) {
        s.setProperty(i, parent.getProperty(i), d != null ? d.value : parent.getLexicalUnit(i));
      } else {
        s.setProperty(i, Styles.getInitialValue(i), null);
      }
    }
    return s;
  }

  /**
   * Computes the value of a property.
   */
  private Object value(int slot, LexicalUnit lu, String base, TreeElement e, Styles parent) {
    // Chooses the conversion by slot, and for colours by the property name's suffix; a value no
    // branch handles is kept as the unit's text.
    String name = Styles.getPropertyName(slot);
    short type = lu.getLexicalUnitType();
    String ident = type == LexicalUnit.SAC_IDENT ? lu.getStringValue() : null;
    if (slot == Styles.KEY_FONT_SIZE) {
      // Sizes are in points and relative units scale the parent's computed size.
      return fontSize(lu, (Float) parent.getProperty(slot));
    } else if (slot == Styles.KEY_FONT_WEIGHT) {
      int weight = (Integer) parent.getProperty(slot);
      // With a parent weight of 400, "bolder" gives 700 and "lighter" gives 100; any other
      // identifier, including "normal", gives 400.
      return type == LexicalUnit.SAC_INTEGER ? lu.getIntegerValue() : "bold".equals(ident) ? 700
          : "bolder".equals(ident) ? (weight < 400 ? 400 : weight < 600 ? 700 : 900)
          : "lighter".equals(ident) ? (weight < 600 ? 100 : weight < 800 ? 400 : 700) : 400;
    } else if (name.endsWith("color") && color(lu) != null) {
      return color(lu);
    } else if (slot == Styles.KEY_PAGE) {
      // "auto" leaves the page unset.
      return "auto".equals(ident) ? null : lu.getStringValue();
    } else if (slot == Styles.KEY_MIXED_CONTENT || slot == Styles.KEY_BOOKMARK_LABEL
        || name.startsWith("-oxy-pdf-meta-") && slot != Styles.KEY_OXY_PDF_META_CUSTOM) {
      return content(lu, base, e);
    } else if (slot == Styles.KEY_STRING_SET || slot == Styles.KEY_OXY_PDF_META_CUSTOM) {
      // Parses comma-separated entries, each a name followed by content; a LinkedHashMap keeps the
      // entries in declaration order.
      Map<String, StaticContent[]> named = new LinkedHashMap<>();
      for (LexicalUnit u = lu; u != null; u = u.getNextLexicalUnit()) {
        // The content starts at the unit after the name and stops at the next comma; an entry with
        // no items is left out.
        StaticContent[] items = content(u.getNextLexicalUnit(), base, e);
        if (items != null) {
          named.put(u.getStringValue(), items);
        }
        // Moves u onto the comma or onto the last unit, so the loop step lands on the next entry's
        // name.
        while (u.getNextLexicalUnit() != null && u.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA) {
          u = u.getNextLexicalUnit();
        }
      }
      return named.isEmpty() ? null : named;
    } else if (slot == Styles.KEY_LINK) {
      // "none" gives no link; url() is resolved against the style sheet; a string is kept as
      // written; attr() and other functions read the named attribute.
      return "none".equals(ident) ? null : type == LexicalUnit.SAC_URI ? new URIContent(base, lu.getStringValue(), base).toString()
          : type == LexicalUnit.SAC_STRING_VALUE ? lu.getStringValue() : urlOf(lu, e);
    } else if (slot == Styles.KEY_BACKGROUND_IMAGE || slot == Styles.KEY_OXY_FOREGROUND_IMAGE
        || slot == Styles.KEY_OXY_VIDEO_COVER || slot == Styles.KEY_LIST_STYLE_IMAGE) {
      // A url() resolves against the style sheet; an attribute-given URL is paired with the
      // document's system ID instead.
      return type == LexicalUnit.SAC_URI ? new URIContent(base, lu.getStringValue(), base)
          : "none".equals(ident) ? null : new URIContent(doc.systemId, urlOf(lu, e), base);
    } else if (slot == Styles.KEY_TEXT_DECORATION_LINE) {
      List<String> lines = new ArrayList<>();
      // Keeps each keyword as a separate entry, for example underline and overline together.
      for (LexicalUnit u = lu; u != null; u = u.getNextLexicalUnit()) {
        lines.add(u.getStringValue());
      }
      return lines.toArray(new String[0]);
    } else if (slot == Styles.KEY_TRANSFORM_ROTATION) {
      // Only rotate() counts; its first parameter is rounded to whole units, so 45.6 gives 46.
      LexicalUnit angle = "rotate".equals(lu.getFunctionName()) ? lu.getParameters() : null;
      return angle == null ? null : Math.round(angle.getFloatValue());
    }
    return lu.toString();
  }

  /**
   * Converts to points: 16px gives 12, 1in gives 72, 1.5em with a parent size of 12 gives 18, 50%
   * gives 6.
   */
  private static Float fontSize(LexicalUnit lu, float parent) {
    float f = lu.getFloatValue();
    switch (lu.getLexicalUnitType()) {
      case LexicalUnit.SAC_PIXEL: return f * 0.75f;
      case LexicalUnit.SAC_INCH: return f * 72;
      case LexicalUnit.SAC_CENTIMETER: return f * 72 / 2.54f;
      case LexicalUnit.SAC_MILLIMETER: return f * 72 / 25.4f;
      case LexicalUnit.SAC_PICA: return f * 12;
      case LexicalUnit.SAC_EM: return f * parent;
      case LexicalUnit.SAC_EX: return f * parent / 2;
      case LexicalUnit.SAC_PERCENTAGE: return f * parent / 100;
      case LexicalUnit.SAC_IDENT:
        int index = Arrays.asList("xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large",
            "smaller", "larger").indexOf(lu.getStringValue());
        // Runs parallel to the keyword list above; "larger" with a parent size of 12 gives 14.4,
        // and an unknown keyword keeps the parent's size.
        float[] sizes = {7, 7.5f, 10, 12, 14.4f, 17.28f, 20.74f, parent / 1.2f, parent * 1.2f};
        return index == -1 ? parent : sizes[index];
      // Points and any other unit keep the number as written.
      default: return f;
    }
  }

  /**
   * @param lu A colour value.
   * @return The colour, {@code null} if the value is no colour.
   */
  static Color color(LexicalUnit lu) {
    if (lu.getLexicalUnitType() == LexicalUnit.SAC_IDENT) {
      // Named colours not in COLORS give null, so the caller falls through to the other branches.
      return COLORS.get(lu.getStringValue().toLowerCase());
    } else if (lu.getLexicalUnitType() == LexicalUnit.SAC_RGBCOLOR) {
      int[] rgb = new int[3];
      LexicalUnit u = lu.getParameters();
      // The parameters alternate between values and commas, so each step skips two units; missing
      // components stay 0.
      for (int i = 0; i < 3 && u != null; i++, u = u.getNextLexicalUnit() == null ? null : u.getNextLexicalUnit().getNextLexicalUnit()) {
        // Percentages scale to 0..255: 50% gives 127.5, rounded to 128.
        rgb[i] = u.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE ? Math.round(u.getFloatValue() * 2.55f) : u.getIntegerValue();
      }
      return new Color(rgb[0], rgb[1], rgb[2], 255);
    }
    return null;
  }

  /**
   * Keeps only the first unit after the start and after each comma: "item, lower-roman" gives
   * [item, lower-roman]; a null list gives an empty one.
   */
  private static List<LexicalUnit> args(LexicalUnit params) {
    List<LexicalUnit> args = new ArrayList<>();
    boolean start = true;
    for (LexicalUnit u = params; u != null; u = u.getNextLexicalUnit()) {
      if (u.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA) {
        start = true;
      } else if (start) {
        args.add(u);
        start = false;
      }
    }
    return args;
  }

  private static String attr(TreeElement e, String name) {
    // A null element, as in extractStaticContent, makes every attribute reference produce nothing.
    return e == null ? null : e.getAttributeText(name);
  }

  /**
   * @return The URL given by a string, url() or attr() value.
   */
  private static String urlOf(LexicalUnit u, TreeElement e) {
    short type = u.getLexicalUnitType();
    // For any other function, the first parameter is read as an attribute name.
    return type == LexicalUnit.SAC_ATTR ? attr(e, u.getStringValue())
        : type == LexicalUnit.SAC_FUNCTION ? attr(e, u.getParameters().getStringValue()) : u.getStringValue();
  }

  /**
   * Reads generated content up to the first comma.
   *
   * @return The items, {@code null} for none.
   */
  private StaticContent[] content(LexicalUnit lu, String base, TreeElement e) {
    List<StaticContent> items = new ArrayList<>();
    // Items after the first comma belong to a later fallback and are not read.
    for (LexicalUnit u = lu; u != null && u.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA; u = u.getNextLexicalUnit()) {
      StaticContent item = item(u, base, e);
      if (item != null) {
        items.add(item);
      }
    }
    // Null rather than an empty array, so callers can tell that no content was given.
    return items.isEmpty() ? null : items.toArray(new StaticContent[0]);
  }

  private StaticContent item(LexicalUnit u, String base, TreeElement e) {
    short type = u.getLexicalUnitType();
    // Parsed up front for every unit; units without parameters give an empty list.
    List<LexicalUnit> args = args(u.getParameters());
    switch (type) {
      case LexicalUnit.SAC_STRING_VALUE:
        return new StringContent(u.getStringValue());
      case LexicalUnit.SAC_URI:
        return new URIContent(base, u.getStringValue(), base);
      case LexicalUnit.SAC_ATTR:
        String value = attr(e, u.getStringValue());
        return value == null ? null : new StringContent(value);
      case LexicalUnit.SAC_COUNTER_FUNCTION:
      case LexicalUnit.SAC_COUNTERS_FUNCTION:
        // counter(name, style) has its style second; counters(name, separator, style) has it
        // third, with the separator second.
        int styleArg = type == LexicalUnit.SAC_COUNTERS_FUNCTION ? 2 : 1;
        return new CounterContent(args.get(0).getStringValue(),
            args.size() > styleArg ? args.get(styleArg).getStringValue() : "decimal", styleArg == 2 ? args.get(1).getStringValue() : null);
      case LexicalUnit.SAC_IDENT:
        String quote = u.getStringValue();
        // Other keywords, such as "none" or "normal", add nothing, which can leave the whole
        // content null.
        return quote.equals("open-quote") ? new StringContent("\u201C")
            : quote.equals("close-quote") ? new StringContent("\u201D") : null;
      case LexicalUnit.SAC_FUNCTION:
        return function(u.getFunctionName().toLowerCase(), args, base, e);
      default:
        // Any other unit type is written out without the units that follow it; the cast requires
        // the value to come from the Flute parser.
        StringBuilder text = new StringBuilder();
        ((LexicalUnitImpl) u).toStringNoNext(text);
        return new StringContent(text.toString());
    }
  }

  private StaticContent function(String name, List<LexicalUnit> args, String base, TreeElement e) {
    switch (name) {
      case "target-counter":
      case "target-counters":
        String url = urlOf(args.get(0), e);
        if (url == null) {
          return null;
        }
        // Without '#', indexOf gives -1 and the whole URL is kept as the fragment.
        String fragment = url.substring(url.indexOf('#') + 1);
        // target-counter(url, name, style) versus target-counters(url, name, separator, style);
        // the style defaults to decimal.
        int styleArg = name.equals("target-counters") ? 3 : 2;
        String style = args.size() > styleArg ? args.get(styleArg).getStringValue() : "decimal";
        return styleArg == 3 ? new TargetCountersContent(fragment, args.get(1).getStringValue(), args.get(2).getStringValue(), style)
            : new TargetCounterContent(fragment, args.get(1).getStringValue(), style);
      case "leader":
        String pattern = args.get(0).getStringValue();
        // The keywords dotted, solid and space map to one fill character each; any other string is
        // used as the pattern as written.
        return new LeaderContent("dotted".equals(pattern) ? "." : "solid".equals(pattern) ? "_" : "space".equals(pattern) ? " " : pattern);
      case "string":
        // A position such as "first-except" becomes FIRST_EXCEPT; an unknown name throws, and
        // computeStyles then falls back to the parent's value.
        return new StringFunctionContent(args.get(0).getStringValue(), args.size() < 2 ? StringFunctionContent.Position.FIRST
            : StringFunctionContent.Position.valueOf(args.get(1).getStringValue().toUpperCase().replace('-', '_')));
      case "content":
        return new ContentContent(args.isEmpty() ? ContentSourceEnum.TEXT
            : ContentSourceEnum.valueOf(args.get(0).getStringValue().toUpperCase().replace('-', '_')));
      case "attr":
        String value = attr(e, args.get(0).getStringValue());
        // A second argument of "url" turns the value into a URL relative to the document;
        // otherwise it is plain text.
        return value == null ? null : args.size() > 1 && "url".equals(args.get(1).getStringValue())
            ? new URIContent(doc.systemId, value, base) : new StringContent(value);
      case "oxy_label":
        Map<String, Object> properties = new HashMap<>();
        // Arguments come in name and value pairs; a value that does not yield plain text is stored
        // as null, and an odd trailing argument is dropped.
        for (int i = 0; i + 1 < args.size(); i += 2) {
          StaticContent v = item(args.get(i + 1), base, e);
          properties.put(args.get(i).getStringValue(), v instanceof StringContent ? ((StringContent) v).getValue() : null);
        }
        return new LabelContent(properties);
      default:
        return null;
    }
  }

  // ---------------------------------------------------------------- selectors

  private static String pseudoOf(Selector s) {
    // Looks only at the part of the selector that the rule styles, the last compound, where a
    // pseudo-element can appear.
    switch (s.getSelectorType()) {
      case Selector.SAC_CONDITIONAL_SELECTOR:
        return pseudoOf(((ConditionalSelector) s).getCondition());
      case Selector.SAC_PSEUDO_ELEMENT_SELECTOR:
        return ((ElementSelector) s).getLocalName();
      case Selector.SAC_DESCENDANT_SELECTOR:
      case Selector.SAC_CHILD_SELECTOR:
        return pseudoOf(((DescendantSelector) s).getSimpleSelector());
      case Selector.SAC_DIRECT_ADJACENT_SELECTOR:
        return pseudoOf(((SiblingSelector) s).getSiblingSelector());
      default:
        return null;
    }
  }

  private static String pseudoOf(Condition c) {
    if (c instanceof CombinatorCondition) {
      String first = pseudoOf(((CombinatorCondition) c).getFirstCondition());
      // The first pseudo-element found, in condition order, wins.
      return first != null ? first : pseudoOf(((CombinatorCondition) c).getSecondCondition());
    }
    // A pseudo-class condition counts only when its name is one of PSEUDOS, such as ":before";
    // ":first-child" gives null.
    String value = c.getConditionType() == Condition.SAC_PSEUDO_CLASS_CONDITION ? ((AttributeCondition) c).getValue() : null;
    return PSEUDOS.contains(value) ? value : null;
  }

  /**
   * Sums weights: ID 10000, any other condition 100, element name or pseudo-element 1, universal
   * 0. "div#main p.note" gives 1 + 10000 + 1 + 100 = 10102.
   */
  private static int specificity(Selector s) {
    switch (s.getSelectorType()) {
      case Selector.SAC_CONDITIONAL_SELECTOR:
        return specificity(((ConditionalSelector) s).getSimpleSelector()) + specificity(((ConditionalSelector) s).getCondition());
      case Selector.SAC_ELEMENT_NODE_SELECTOR:
        return ((ElementSelector) s).getLocalName() == null ? 0 : 1;
      case Selector.SAC_PSEUDO_ELEMENT_SELECTOR:
        return 1;
      case Selector.SAC_DESCENDANT_SELECTOR:
      case Selector.SAC_CHILD_SELECTOR:
        return specificity(((DescendantSelector) s).getAncestorSelector()) + specificity(((DescendantSelector) s).getSimpleSelector());
      case Selector.SAC_DIRECT_ADJACENT_SELECTOR:
        return specificity(((SiblingSelector) s).getSelector()) + specificity(((SiblingSelector) s).getSiblingSelector());
      default:
        return 0;
    }
  }

  private static int specificity(Condition c) {
    if (c instanceof CombinatorCondition) {
      return specificity(((CombinatorCondition) c).getFirstCondition()) + specificity(((CombinatorCondition) c).getSecondCondition());
    }
    // Pseudo-element conditions weigh like element names, while pseudo-classes such as first-child
    // weigh like classes.
    return c.getConditionType() == Condition.SAC_ID_CONDITION ? 10000 : pseudoOf(c) != null ? 1 : 100;
  }

  private static TreeElement parentOf(TreeElement e) {
    // Gives null above the root element, whose parent is not an element.
    return e.parent instanceof TreeElement ? (TreeElement) e.parent : null;
  }

  private static TreeElement previousOf(TreeElement e) {
    TreeElement parent = parentOf(e);
    TreeElement previous = null;
    // Scans the parent's element children in order; the first child and the root get null.
    for (TreeElement sibling : parent == null ? Collections.<TreeElement>emptyList() : parent.elements()) {
      if (sibling == e) {
        break;
      }
      previous = sibling;
    }
    return previous;
  }

  private boolean matches(Selector s, TreeElement e, boolean userAgent) {
    switch (s.getSelectorType()) {
      case Selector.SAC_CONDITIONAL_SELECTOR:
        ConditionalSelector conditional = (ConditionalSelector) s;
        // Both the simple selector and every condition must match the same element.
        return matches(conditional.getSimpleSelector(), e, userAgent) && matches(conditional.getCondition(), e);
      case Selector.SAC_ELEMENT_NODE_SELECTOR:
        // A null name is the universal selector and matches any element; the namespace check
        // applies only to rules of origin 0 and needs a non-null namespace.
        String name = ((ElementSelector) s).getLocalName();
        // The bundled default style sheet styles XHTML elements only.
        return name == null || name.equals(e.getLocalName())
            && (!userAgent || XHTML.equals(e.getNamespace()) || e.getNamespace().isEmpty() && htmlDocument);
      case Selector.SAC_DESCENDANT_SELECTOR:
      case Selector.SAC_CHILD_SELECTOR:
        DescendantSelector descendant = (DescendantSelector) s;
        // A pseudo-element attaches to the element itself, so the ancestor part is matched against
        // e rather than against its ancestors.
        if (descendant.getSimpleSelector().getSelectorType() == Selector.SAC_PSEUDO_ELEMENT_SELECTOR) {
          return matches(descendant.getAncestorSelector(), e, userAgent);
        }
        if (!matches(descendant.getSimpleSelector(), e, userAgent)) {
          return false;
        }
        // A child selector tests only the parent, since the step then gives null; a descendant
        // selector climbs until the root.
        for (TreeElement a = parentOf(e); a != null; a = s.getSelectorType() == Selector.SAC_CHILD_SELECTOR ? null : parentOf(a)) {
          if (matches(descendant.getAncestorSelector(), a, userAgent)) {
            return true;
          }
        }
        return false;
      case Selector.SAC_DIRECT_ADJACENT_SELECTOR:
        SiblingSelector sibling = (SiblingSelector) s;
        TreeElement previous = previousOf(e);
        // Only the directly preceding element sibling is tried.
        return matches(sibling.getSiblingSelector(), e, userAgent) && previous != null
            && matches(sibling.getSelector(), previous, userAgent);
      default:
        // Any other selector type never matches.
        return false;
    }
  }

  private boolean matches(Condition c, TreeElement e) {
    if (c instanceof CombinatorCondition) {
      return matches(((CombinatorCondition) c).getFirstCondition(), e) && matches(((CombinatorCondition) c).getSecondCondition(), e);
    }
    // Every non-combinator condition handled here is read as an attribute condition.
    AttributeCondition a = (AttributeCondition) c;
    String expected = a.getValue();
    switch (c.getConditionType()) {
      case Condition.SAC_ID_CONDITION:
        // Either id or xml:id satisfies an ID selector.
        return expected.equals(e.getAttributeText("id")) || expected.equals(e.getAttributeText("xml:id"));
      case Condition.SAC_CLASS_CONDITION:
      case Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION:
        String words = e.getAttributeText(c.getConditionType() == Condition.SAC_CLASS_CONDITION ? "class" : a.getLocalName());
        // Matches whole whitespace-separated words: class "note wide" matches .wide but not .wid.
        return words != null && Arrays.asList(words.trim().split("\\s+")).contains(expected);
      case Condition.SAC_ATTRIBUTE_CONDITION:
        String value = e.getAttributeText(a.getLocalName());
        // A null expected value means only the attribute's presence is tested.
        return value != null && (expected == null || expected.equals(value));
      case Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION:
        String v = e.getAttributeText(a.getLocalName());
        // For example, "en-US" matches [lang|=en], while "english" does not.
        return v != null && (v.equals(expected) || v.startsWith(expected + "-"));
      case Condition.SAC_LANG_CONDITION:
        for (TreeElement l = e; l != null; l = parentOf(l)) {
          // The nearest element carrying a language decides, with xml:lang taking precedence over
          // lang; "en-GB" matches :lang(en).
          String lang = l.getAttributeText("xml:lang") != null ? l.getAttributeText("xml:lang") : l.getAttributeText("lang");
          if (lang != null) {
            return lang.equals(expected) || lang.startsWith(expected + "-");
          }
        }
        return false;
      case Condition.SAC_PSEUDO_CLASS_CONDITION:
        // Pseudo-element conditions always pass, since rulePseudos routes their declarations;
        // :first-child tests for no previous element sibling, and other pseudo-classes never
        // match.
        return PSEUDOS.contains(expected) || "first-child".equals(expected) && previousOf(e) == null;
      default:
        return false;
    }
  }

  // ---------------------------------------------------------------- facade

  /**
   * @param element An element or pseudo-element.
   * @return Its computed styles; the initial styles for nodes made after the styles were computed.
   */
  public Styles getStyles(AuthorElementBaseInterface element) {
    Styles s = styles.get(element);
    // Each call for an unknown node returns a new instance holding the initial values.
    return s != null ? s : factory.get();
  }

  /**
   * @return The {@code @page} rules, in style sheet order.
   */
  public List<PageRule> getPageRules() {
    return css.pageRules;
  }

  /**
   * @param element The element.
   * @return {@code true} if its display is inline.
   */
  public boolean isInline(AuthorElement element) {
    return getStyles(element).isInline();
  }

  /**
   * @param element The element.
   * @param name    The pseudo-element name.
   * @return The pseudo-element if it has content, else {@code null}.
   */
  AuthorElementBaseInterface pseudo(AuthorElement element, String name) {
    Map<String, Pseudo> generated = pseudos.get(element);
    // Null both for elements never computed and for pseudo-elements without content.
    return generated == null ? null : generated.get(name);
  }

  private AuthorElementBaseInterface[] pseudos(AuthorElement element, String name) {
    AuthorElementBaseInterface pseudo = pseudo(element, name);
    // Wraps the single pseudo-element in the array form the callers expect.
    return pseudo == null ? null : new AuthorElementBaseInterface[] {pseudo};
  }

  /**
   * @param element The element.
   * @return The before pseudo-elements that have content, {@code null} if none.
   */
  public AuthorElementBaseInterface[] getBeforeElements(AuthorElement element) {
    return pseudos(element, "before");
  }

  /**
   * @param element The element.
   * @return The after pseudo-elements that have content, {@code null} if none.
   */
  public AuthorElementBaseInterface[] getAfterElements(AuthorElement element) {
    return pseudos(element, "after");
  }

  /**
   * @param element The element.
   * @return The marker of a list item, {@code null} if none.
   */
  public AuthorElementBaseInterface getMarkerElement(AuthorElement element) {
    return pseudo(element, "marker");
  }

  /**
   * @param element The element.
   * @return {@code null}: change bars are not computed.
   */
  public AuthorElementBaseInterface getChangebarElement(AuthorElement element) {
    return null;
  }

  /**
   * @param element The element.
   * @return {@code null}: first letters are left to the layout.
   */
  public AuthorElementBaseInterface getFirstLetterElement(AuthorElement element) {
    return null;
  }

  /**
   * @param element The element.
   * @return {@code null}: first lines are left to the layout.
   */
  public AuthorElementBaseInterface getFirstLineElement(AuthorElement element) {
    return null;
  }

  /**
   * @param element The element.
   * @return The footnote call of a footnote element, {@code null} if none.
   */
  public AuthorElementBaseInterface getFootnoteCallElement(AuthorElement element) {
    return pseudo(element, "footnote-call");
  }

  /**
   * @param element The element.
   * @return The footnote marker of a footnote element, {@code null} if none.
   */
  public AuthorElementBaseInterface getFootnoteMarkerElement(AuthorElement element) {
    return pseudo(element, "footnote-marker");
  }

  /**
   * @param cssPropertyName The property.
   * @return {@code true}: all the units of a value belong to its property.
   */
  public boolean ownsAllLexicalUnits(String cssPropertyName) {
    return true;
  }

  /**
   * Adds the longhands of a shorthand declaration; adds nothing for a longhand.
   *
   * @param declaration The declaration.
   * @param out         The list to add to.
   */
  public void expandShorthand(PropertyDeclaration declaration, List<PropertyDeclaration> out) {
    // Each longhand keeps the rule, importance and visibility of the shorthand.
    CssLoader.expand(declaration.getProperty(), declaration.getValue(), (name, value) -> out.add(
        new PropertyDeclaration(declaration.getRule(), name, value, declaration.isImportant(), declaration.isVisible())));
  }

  /**
   * @param cssSystemId The style sheet of the value.
   * @param value       The value.
   * @return The value; it holds no functions evaluated by the engine.
   */
  public LexicalUnit evaluateFunctions(String cssSystemId, LexicalUnit value) {
    return value;
  }

  /**
   * @param cssSystemId The style sheet of the value, the base of its URLs.
   * @param value       A content value.
   * @return Its items, empty for none.
   */
  public StaticContent[] extractStaticContent(String cssSystemId, LexicalUnit value) {
    // No element is given, so attr() items in the value produce nothing.
    StaticContent[] items = content(value, cssSystemId, null);
    // An empty array, not null, when the value yields no items.
    return items == null ? new StaticContent[0] : items;
  }
}
