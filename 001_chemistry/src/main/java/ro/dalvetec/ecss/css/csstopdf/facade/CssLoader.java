/*
 * Reads each style sheet into one text and rewrites it, then parses it with a SAC parser that
 * reports back to this same object. Each `@page` rule is cut out first and becomes a PageRule,
 * whose own and margin-box declarations are parsed through parseDeclarations. The callbacks send
 * each declaration to whatever the sink field holds at that moment: a rule's declaration list, a
 * font-face map or a caller's target. The results build up in rules, pageRules and fontFaces. The
 * fields source, uri and mediaOk give each callback the sheet being parsed, and uri and sink are
 * restored after nested parses such as `@import`.
 */
package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.SelectorList;
import org.w3c.flute.css.sac.PageSelector;
import org.w3c.flute.css.sac.PageSelectorList;
import org.w3c.flute.parser.LexicalUnitImpl;
import org.w3c.flute.parser.Parser;
import org.w3c.flute.parser.selectors.PageSelectorListImpl;

import ro.dalvetec.ecss.component.CSSInputSource;
import ro.dalvetec.ecss.css.PageRule;
import ro.dalvetec.ecss.css.PropertyDeclaration;
import ro.dalvetec.exml.view.FontLoadInfo;

/**
 * Loads style sheets with the SAC parser: style rules, {@code @import}, {@code @media},
 * {@code @page} rules with their margin boxes and {@code @font-face}. A text pass first rewrites
 * what the CSS 2 grammar of the parser cannot read: vendor names starting with '-', '::' and the
 * {@code @page} rules, which are cut out and parsed here.
 */
class CssLoader implements DocumentHandler, ErrorHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(CssLoader.class);
  private static final Pattern PAGE = Pattern.compile("@page\\b([^{;]*)\\{", Pattern.CASE_INSENSITIVE);
  /**
   * Splits one selector into a page name and a chain of pseudo-classes: "chapter:first:left" gives
   * "chapter" and ":first:left"; " :first " gives "" and ":first".
   */
  private static final Pattern PAGE_SELECTOR = Pattern.compile("\\s*([\\w-]*)((?::[\\w-]+)*)\\s*");
  private static final List<String> BORDER_STYLES = Arrays.asList(
      "none", "hidden", "dotted", "dashed", "solid", "double", "groove", "ridge", "inset", "outset");
  private static final String[] SIDES = {"top", "right", "bottom", "left"};
  /**
   * The names that declarations are stored under; "text-decoration" is renamed before expansion,
   * and since no shorthand case matches the new name, it is kept as one declaration.
   */
  private static final Map<String, String> ALIASES = Map.of("-oxy-link", "link", "link-url", "link",
      "text-decoration", "text-decoration-line", "transform", "transform-rotation");

  /**
   * A declaration of a style rule.
   */
  static class Decl {
    final String name;
    final LexicalUnit value;
    final boolean important;
    /**
     * The URI of the sheet that was being parsed when the declaration was reported.
     */
    final String base;

    Decl(String name, LexicalUnit value, boolean important, String base) {
      this.name = name;
      this.value = value;
      this.important = important;
      this.base = base;
    }
  }

  /**
   * A style rule for one selector.
   */
  static class Rule {
    final org.w3c.css.sac.Selector selector;
    final int origin;
    /**
     * The size of rules when the rule was created, so it counts rules across all sheets in load
     * order.
     */
    final int order;
    /**
     * Shared by every Rule made from one selector list, and filled after the rules are created, as
     * declarations arrive.
     */
    final List<Decl> decls;

    Rule(org.w3c.css.sac.Selector selector, int origin, int order, List<Decl> decls) {
      this.selector = selector;
      this.origin = origin;
      this.order = order;
      this.decls = decls;
    }
  }

  final List<Rule> rules = new ArrayList<>();
  final List<PageRule> pageRules = new ArrayList<>();
  final List<FontLoadInfo> fontFaces = new ArrayList<>();
  private CSSInputSource source;
  private String uri;
  /**
   * False between startMedia and endMedia of a media list without print or all; rules, imports and
   * font faces seen then are dropped.
   */
  private boolean mediaOk = true;
  /**
   * Where property sends each declaration; while it is null, declarations are ignored.
   */
  private BiConsumer<String, Decl> sink;
  private Map<String, LexicalUnit> fontFace;

  /**
   * Loads the style sheets in cascade order; {@code null} entries are skipped.
   *
   * @param sources The style sheets.
   */
  void load(CSSInputSource[] sources) {
    // Sheets are parsed one after another; source must be set first, because cutPageRules and
    // startSelector read it. A sheet that cannot be read is logged and skipped. A
    // CSSParseException thrown by fatalError is not caught here and ends the whole load.
    for (CSSInputSource s : sources) {
      if (s != null) {
        source = s;
        InputSource in = s.getCssInputSource();
        try {
          loadSheet(read(in), in.getURI());
        } catch (IOException e) {
          LOGGER.error("Cannot read the style sheet {}: {}", in.getURI(), e.getMessage());
        }
      }
    }
  }

  private static String read(InputSource in) throws IOException {
    Reader reader = in.getCharacterStream();
    // With no character stream, the byte stream is used, or else the stream opened from the URI,
    // decoded with the given encoding or UTF-8 by default.
    if (reader == null) {
      InputStream stream = in.getByteStream() != null ? in.getByteStream() : new URL(in.getURI()).openStream();
      reader = new InputStreamReader(stream, in.getEncoding() != null ? in.getEncoding() : "UTF-8");
    }
    StringBuilder buf = new StringBuilder();
    char[] chunk = new char[8192];
    // The try closes the reader even when it is the caller's own character stream.
    try (Reader r = reader) {
      for (int n; (n = r.read(chunk)) != -1;) {
        buf.append(chunk, 0, n);
      }
    }
    return buf.toString();
  }

  private void loadSheet(String css, String sheetUri) throws IOException {
    // Kept so that an `@import` parsed inside this sheet gives back the importing sheet's URI.
    String outerUri = uri;
    uri = sheetUri;
    // Comments go first, so that they cannot hide or fake an `@page` or a brace. Then a '-' before
    // a letter, after a delimiter, is escaped, so "color:-foo" becomes "color:\-foo" and parses as
    // an identifier, while "margin: -5px" is unchanged because a digit follows. Last, "::before"
    // becomes ":before".
    css = css.replaceAll("(?s)/\\*.*?\\*/", " ")
        .replaceAll("(?<=[\\s:;{(,>+~])-(?=[a-zA-Z_])", "\\\\-")
        .replaceAll("::(?=[a-zA-Z])", ":");
    List<PageRule> pages = new ArrayList<>();
    css = cutPageRules(css, pages);
    Parser parser = parser();
    parser.parseStyleSheet(new InputSource(new StringReader(css)));
    // The page rules of a sheet are added after its main parse, so rules reached through its
    // `@import` come before them in pageRules.
    pageRules.addAll(pages);
    uri = outerUri;
  }

  private Parser parser() {
    // A new parser is made for each parse, and every one reports to this object, so nested parses
    // share its fields.
    Parser parser = new Parser();
    parser.setDocumentHandler(this);
    parser.setErrorHandler(this);
    return parser;
  }

  /**
   * Cuts the {@code @page} rules out of the CSS text.
   */
  private String cutPageRules(String css, List<PageRule> pages) throws IOException {
    // Text outside the `@page` rules is copied in order and returned for the main parse. In "@page
    // :first { margin: 1in; @top-center { content: 'x' } }", the page gets margin and the box
    // "top-center" gets content.
    StringBuilder rest = new StringBuilder();
    Matcher m = PAGE.matcher(css);
    int from = 0;
    while (m.find(from)) {
      int close = matchingBrace(css, m.end());
      rest.append(css, from, m.start());
      PageRule rule = new PageRule(source, uri, pageSelectors(m.group(1)));
      String body = css.substring(m.end(), close);
      StringBuilder own = new StringBuilder();
      int i = 0;
      // Each '@' in the page body starts a margin box; its name is the text up to its brace, and
      // the text between boxes is kept in own as the page's own declarations.
      for (int at; (at = body.indexOf('@', i)) != -1;) {
        int open = body.indexOf('{', at);
        int end = matchingBrace(body, open + 1);
        own.append(body, i, at);
        String box = body.substring(at + 1, open).trim();
        parseDeclarations(body.substring(open + 1, end),
            (name, d) -> rule.addPropertyDeclaration(box, new PropertyDeclaration(rule, name, d.value, d.important, true)));
        i = end + 1;
      }
      own.append(body.substring(i));
      parseDeclarations(own.toString(),
          (name, d) -> rule.addPropertyDeclaration(new PropertyDeclaration(rule, name, d.value, d.important, true)));
      pages.add(rule);
      // matchingBrace returns the text length for an unclosed block, so the min keeps from within
      // the text, and the rest of the sheet then belongs to that page.
      from = Math.min(close + 1, css.length());
    }
    rest.append(css.substring(from));
    return rest.toString();
  }

  private static int matchingBrace(String text, int from) {
    // from is just past an opening brace, so depth starts at 1; braces are counted wherever they
    // appear.
    int depth = 1;
    for (int i = from; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '{') {
        depth++;
      } else if (c == '}' && --depth == 0) {
        return i;
      }
    }
    return text.length();
  }

  private static PageSelectorList pageSelectors(String prelude) {
    // An empty prelude gives null, a page rule without selectors; parts that do not match
    // PAGE_SELECTOR are dropped, which can leave an empty list.
    if (prelude.trim().isEmpty()) {
      return null;
    }
    PageSelectorList list = new PageSelectorListImpl();
    for (String part : prelude.split(",")) {
      Matcher m = PAGE_SELECTOR.matcher(part);
      if (m.matches()) {
        String name = m.group(1).isEmpty() ? null : m.group(1);
        // ":first:left" loses its leading colon and splits into ["first", "left"].
        List<String> pseudos = m.group(2).isEmpty() ? null : Arrays.asList(m.group(2).substring(1).split(":"));
        list.add(new PageSelector() {
          @Override
          public String getName() {
            return name;
          }

          @Override
          public Iterable<String> getPseudos() {
            return pseudos;
          }
        });
      }
    }
    return list;
  }

  /**
   * Parses a declaration block.
   *
   * @param text   The declarations.
   * @param target Receives the property name and declaration.
   * @throws IOException If the text cannot be read.
   */
  void parseDeclarations(String text, BiConsumer<String, Decl> target) throws IOException {
    // The previous sink is restored afterwards, so a declaration block parsed from inside another
    // parse does not redirect the outer one.
    BiConsumer<String, Decl> outer = sink;
    sink = target;
    parser().parseStyleDeclaration(new InputSource(new StringReader(text)));
    sink = outer;
  }

  /**
   * @param text A property value.
   * @return Its lexical units.
   */
  static LexicalUnit parseValue(String text) {
    // Gives null instead of an exception for text the parser rejects.
    try {
      return new Parser().parsePropertyValue(new InputSource(new StringReader(text)));
    } catch (IOException | CSSException e) {
      return null;
    }
  }

  /**
   * Adds a declaration, with shorthands expanded and alias names replaced.
   *
   * @param d   The declaration.
   * @param out The list to add to.
   */
  static void longhands(Decl d, List<Decl> out) {
    String name = ALIASES.getOrDefault(d.name, d.name);
    int size = out.size();
    expand(name, d.value, (longhand, v) -> out.add(new Decl(longhand, v, d.important, d.base)));
    // When expand reports nothing, the declaration is kept whole under its aliased name; this also
    // happens for a margin list of more than four values.
    if (out.size() == size) {
      out.add(new Decl(name, d.value, d.important, d.base));
    }
  }

  private static LexicalUnit copy(LexicalUnit unit) {
    // Rebuilding the unit from its own text gives one value without the units that followed it in
    // the shorthand.
    StringBuilder text = new StringBuilder();
    ((LexicalUnitImpl) unit).toStringNoNext(text);
    return parseValue(text.toString());
  }

  /**
   * Expands a shorthand property into its longhands.
   *
   * @param name  The property.
   * @param value The value.
   * @param out   Receives each longhand; receives nothing if the property is no shorthand.
   */
  static void expand(String name, LexicalUnit value, BiConsumer<String, LexicalUnit> out) {
    List<LexicalUnit> units = new ArrayList<>();
    for (LexicalUnit u = value; u != null; u = u.getNextLexicalUnit()) {
      units.add(u);
    }
    // When the first unit is `inherit`, every longhand gets the whole value.
    boolean inherit = value.getLexicalUnitType() == LexicalUnit.SAC_INHERIT;
    String[] sides = null;
    switch (name) {
      case "margin":
      case "padding":
        sides = new String[] {name + "-%s"};
        break;
      case "border-width":
      case "border-style":
      case "border-color":
        // "border-width".substring(6) is "-width", so the pattern is "border-%s-width".
        sides = new String[] {"border-%s" + name.substring(6)};
        break;
      case "border":
      case "outline":
        // border expands to all four sides with the same units, and outline once under the prefix
        // "outline".
        for (String side : name.equals("border") ? SIDES : new String[] {null}) {
          String prefix = side == null ? "outline" : "border-" + side;
          border(prefix, units, inherit, out);
        }
        return;
      case "border-top":
      case "border-right":
      case "border-bottom":
      case "border-left":
        border(name, units, inherit, out);
        return;
      case "font":
        font(units, inherit, out);
        return;
      case "list-style":
      case "background":
        for (LexicalUnit u : units) {
          short t = u.getLexicalUnitType();
          String ident = t == LexicalUnit.SAC_IDENT ? u.getStringValue() : "";
          // For list-style, a url or a lone "none" is the image, inside or outside the position,
          // anything else the type: "square inside" gives list-style-type square and
          // list-style-position inside. For background, "no-repeat" and "repeat-x" go to repeat.
          // Each unit is reported separately, so two units of one kind report the same longhand
          // twice.
          String longhand = name.equals("list-style")
              ? (t == LexicalUnit.SAC_URI || ident.equals("none") && units.size() == 1 ? "image"
                  : ident.equals("inside") || ident.equals("outside") ? "position" : "type")
              : (t == LexicalUnit.SAC_URI || ident.equals("none") ? "image"
                  : ident.contains("repeat") ? "repeat" : isColor(u) ? "color" : "position");
          out.accept(name + "-" + longhand, inherit ? value : copy(u));
        }
        return;
      default:
        return;
    }
    List<LexicalUnit> values = new ArrayList<>(units);
    // Commas are dropped before counting; no values or more than four make the loop report
    // nothing.
    values.removeIf(u -> u.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA);
    int n = values.size();
    for (int i = 0; i < 4 && n > 0 && n <= 4; i++) {
      // top, right, bottom, left from 1 to 4 values.
      int index = n == 1 ? 0 : n == 2 ? i % 2 : n == 3 ? (i == 3 ? 1 : i) : i;
      out.accept(String.format(sides[0], SIDES[i]), inherit ? value : copy(values.get(index)));
    }
  }

  private static void border(String prefix, List<LexicalUnit> units, boolean inherit, BiConsumer<String, LexicalUnit> out) {
    LexicalUnit width = null;
    LexicalUnit style = null;
    LexicalUnit color = null;
    for (LexicalUnit u : units) {
      // Each unit is a style keyword, a color or else the width, and a later unit of a kind
      // replaces an earlier one. "thin dashed" gives width thin and style dashed, and no color
      // declaration at all.
      if (u.getLexicalUnitType() == LexicalUnit.SAC_IDENT && BORDER_STYLES.contains(u.getStringValue())) {
        style = u;
      } else if (isColor(u)) {
        color = u;
      } else {
        width = u;
      }
    }
    // The width and style are always reported, as medium and none when missing.
    out.accept(prefix + "-width", inherit ? units.get(0) : width != null ? copy(width) : parseValue("medium"));
    out.accept(prefix + "-style", inherit ? units.get(0) : style != null ? copy(style) : parseValue("none"));
    if (inherit || color != null) {
      out.accept(prefix + "-color", inherit ? units.get(0) : copy(color));
    }
  }

  private static void font(List<LexicalUnit> units, boolean inherit, BiConsumer<String, LexicalUnit> out) {
    String[] names = {"font-style", "font-variant", "font-weight", "font-size", "line-height", "font-family"};
    if (inherit) {
      for (String n : names) {
        out.accept(n, units.get(0));
      }
      return;
    }
    // Leading style, variant, weight and "normal" tokens are read in any order; "normal" reports
    // nothing. An integer of at least 100, such as 700, is a weight.
    int i = 0;
    for (; i < units.size(); i++) {
      LexicalUnit u = units.get(i);
      String ident = u.getLexicalUnitType() == LexicalUnit.SAC_IDENT ? u.getStringValue() : null;
      if ("italic".equals(ident) || "oblique".equals(ident)) {
        out.accept(names[0], copy(u));
      } else if ("small-caps".equals(ident)) {
        out.accept(names[1], copy(u));
      } else if ("bold".equals(ident) || "bolder".equals(ident) || "lighter".equals(ident)
          || u.getLexicalUnitType() == LexicalUnit.SAC_INTEGER && u.getIntegerValue() >= 100) {
        out.accept(names[2], copy(u));
      } else if (!"normal".equals(ident)) {
        break;
      }
    }
    // The first other token is the size, then an optional "/" and line-height, then the family.
    // "italic bold 12pt/14pt serif" gives italic, bold, 12pt, 14pt and serif. Missing parts are
    // not reported.
    if (i < units.size()) {
      out.accept(names[3], copy(units.get(i++)));
      if (i + 1 < units.size() && units.get(i).getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH) {
        out.accept(names[4], copy(units.get(i + 1)));
        i += 2;
      }
      if (i < units.size()) {
        out.accept(names[5], parseValue(units.get(i).toString()));
      }
    }
  }

  private static boolean isColor(LexicalUnit u) {
    // An identifier counts as a color only when StyleSheetFacade.color gives it a value.
    return u.getLexicalUnitType() == LexicalUnit.SAC_RGBCOLOR
        || u.getLexicalUnitType() == LexicalUnit.SAC_IDENT && StyleSheetFacade.color(u) != null;
  }

  @Override
  public void startDocument(InputSource in) {
    // Nothing to do.
  }

  @Override
  public void endDocument(InputSource in) {
    // Nothing to do.
  }

  @Override
  public void comment(String text) {
    // Nothing to do.
  }

  @Override
  public void ignorableAtRule(String atRule) {
    // Nothing to do.
  }

  @Override
  public void namespaceDeclaration(String prefix, String namespace) {
    // Nothing to do.
  }

  @Override
  public void importStyle(String importUri, SACMediaList media, String defaultNamespace) {
    // Relative imports are resolved against the sheet that is being parsed, and the import is
    // parsed at once, before the rest of that sheet. Read failures are logged and skipped.
    if (mediaOk && forPrint(media)) {
      try {
        String resolved = uri == null ? importUri : new URL(new URL(uri), importUri).toString();
        InputSource in = new InputSource(resolved);
        loadSheet(read(in), resolved);
      } catch (IOException e) {
        LOGGER.error("Cannot import the style sheet {}: {}", importUri, e.getMessage());
      }
    }
  }

  private static boolean forPrint(SACMediaList media) {
    // A null or empty media list counts as print, and so does any list that names print or all:
    // "screen, print" passes, "screen" does not.
    boolean print = media == null || media.getLength() == 0;
    for (int i = 0; !print && i < media.getLength(); i++) {
      print = "print".equalsIgnoreCase(media.item(i)) || "all".equalsIgnoreCase(media.item(i));
    }
    return print;
  }

  @Override
  public void startMedia(SACMediaList media) {
    // endMedia sets the flag back to true, not to its value before the block.
    mediaOk = forPrint(media);
  }

  @Override
  public void endMedia(SACMediaList media) {
    mediaOk = true;
  }

  @Override
  public void startPage(String name, String pseudoPage) {
    // The @page rules are cut out before parsing.
  }

  @Override
  public void endPage(String name, String pseudoPage) {
    // The @page rules are cut out before parsing.
  }

  @Override
  public void startFontFace() {
    fontFace = new LinkedHashMap<>();
    // Font-face descriptors are stored as given, without alias replacement or shorthand expansion;
    // a later descriptor replaces an earlier one with the same name.
    sink = (name, d) -> fontFace.put(name, d.value);
  }

  @Override
  public void endFontFace() {
    if (mediaOk) {
      // The descriptors and the sheet URI go to FontFaces.create; a font face inside a non-print
      // media block is dropped.
      fontFaces.add(FontFaces.create(fontFace, uri));
    }
    sink = null;
  }

  @Override
  public void startSelector(SelectorList selectors) {
    List<Decl> decls = new ArrayList<>();
    // Declarations are collected even when mediaOk is false, but then no Rule holds the list, so
    // they are lost.
    sink = (name, d) -> longhands(d, decls);
    for (int i = 0; mediaOk && i < selectors.getLength(); i++) {
      rules.add(new Rule(selectors.item(i), source.getOrigin(), rules.size(), decls));
    }
  }

  @Override
  public void endSelector(SelectorList selectors) {
    sink = null;
  }

  @Override
  public void property(String name, LexicalUnit value, boolean important) {
    // Declarations outside a selector, a font face or parseDeclarations arrive while sink is null
    // and are dropped, as are values the parser could not build.
    if (sink != null && value != null) {
      sink.accept(name, new Decl(name, value, important, uri));
    }
  }

  @Override
  public void warning(CSSParseException e) {
    // Warnings and errors are logged with the sheet URI and line, and are otherwise ignored here.
    LOGGER.warn("{} [{}:{}]", e.getMessage(), uri, e.getLineNumber());
  }

  @Override
  public void error(CSSParseException e) {
    LOGGER.error("{} [{}:{}]", e.getMessage(), uri, e.getLineNumber());
  }

  @Override
  public void fatalError(CSSParseException e) {
    // Rethrowing ends the current parse; since the exception is unchecked, it also passes out of
    // load.
    throw e;
  }
}
