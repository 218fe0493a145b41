package ro.dalvetec.ecss.css.csstopdf.facade;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ro.dalvetec.ecss.css.CounterContent;
import ro.dalvetec.ecss.css.StaticContent;
import ro.dalvetec.ecss.css.Styles;
import ro.dalvetec.ecss.extensions.api.AuthorElementBaseInterface;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;

/**
 * The counter values of the elements and pseudo-elements, with the scoping of CSS 2.1: a counter
 * reset (or first incremented) on an element is seen by the element, its following siblings and
 * their descendants, up to a reset of the same counter on a following sibling. List items increment the list-item counter, footnotes the footnote counter.
 */
public class CountersManagerFacade {
  /**
   * ROMAN and ROMAN_VALUES are parallel arrays in descending value, including the subtractive
   * pairs such as cm=900.
   */
  private static final String[] ROMAN = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};
  private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};

  private final StyleSheetFacade styleSheet;
  /**
   * Each counter has a stack of its nested instances with the innermost on top. int[] is a mutable
   * box, so an increment changes the top value in place.
   */
  private final Map<String, Deque<int[]>> counters = new HashMap<>();
  /**
   * Each node's snapshot holds the nested values of every counter, outermost first, as they stood
   * when the node was visited.
   */
  private final Map<AuthorElementBaseInterface, Map<String, List<Integer>>> values = new HashMap<>();

  /**
   * Computes the counters of a document in document order.
   *
   * @param styleSheet The styles.
   * @param doc        The document.
   */
  CountersManagerFacade(StyleSheetFacade styleSheet, TreeDocument doc) {
    this.styleSheet = styleSheet;
    walk((TreeElement) doc.getRootElement(), new ArrayList<>());
  }

  private void walk(TreeElement element, List<String> siblingScope) {
    Styles styles = styleSheet.getStyles(element);
    // List items and footnotes get an implicit increment of their own counter.
    apply(styles, siblingScope, "list-item".equals(styles.getDisplay()) ? "list-item"
        : "footnote".equals(styles.getProperty(Styles.KEY_FLOAT)) ? "footnote" : null);
    // The snapshot is taken after apply, so an element sees its own reset and increment.
    snapshot(element);
    // Counters created by the children or the before/after pseudo-elements are scoped to this
    // element and popped when it ends.
    List<String> childScope = new ArrayList<>();
    // ::before is visited before the children, so it acts as the first child for scoping.
    visit(styleSheet.pseudo(element, "before"), childScope);
    for (String name : new String[] {"marker", "footnote-call", "footnote-marker"}) {
      AuthorElementBaseInterface pseudo = styleSheet.pseudo(element, name);
      if (pseudo != null) {
        // These pseudo-elements share the element's snapshot map itself and change no counters.
        values.put(pseudo, values.get(element));
      }
    }
    for (TreeElement child : element.elements()) {
      walk(child, childScope);
    }
    visit(styleSheet.pseudo(element, "after"), childScope);
    // Counters in siblingScope are not popped here. The parent pops them after its last child, so
    // they stay visible to the following siblings.
    for (String name : childScope) {
      counters.get(name).pop();
    }
  }

  private void visit(AuthorElementBaseInterface pseudo, List<String> scope) {
    if (pseudo != null) {
      apply(styleSheet.getStyles(pseudo), scope, null);
      snapshot(pseudo);
    }
  }

  private void apply(Styles styles, List<String> scope, String implicit) {
    for (Map.Entry<String, Integer> reset : pairs(styles.getProperty(Styles.KEY_COUNTER_RESET), 0).entrySet()) {
      Deque<int[]> stack = counters.computeIfAbsent(reset.getKey(), k -> new ArrayDeque<>());
      // A reset replaces the counter that a previous sibling created.
      if (scope.contains(reset.getKey())) {
        stack.pop();
      } else {
        scope.add(reset.getKey());
      }
      stack.push(new int[] {reset.getValue()});
    }
    Map<String, Integer> increments = pairs(styles.getProperty(Styles.KEY_COUNTER_INCREMENT), 1);
    if (implicit != null) {
      // An explicit increment of the same counter wins. For example, "list-item 0" cancels the
      // implicit step.
      increments.putIfAbsent(implicit, 1);
    }
    for (Map.Entry<String, Integer> increment : increments.entrySet()) {
      Deque<int[]> stack = counters.computeIfAbsent(increment.getKey(), k -> new ArrayDeque<>());
      // Incrementing a counter that is not in scope creates it at 0 in the current scope, so the
      // first increment gives 1.
      if (stack.isEmpty()) {
        stack.push(new int[] {0});
        scope.add(increment.getKey());
      }
      stack.peek()[0] += increment.getValue();
    }
  }

  /**
   * @param value A counter-reset or counter-increment value, such as "page 5 chapter".
   * @param dflt  The number of a name given without one.
   * @return The numbers by counter name.
   */
  private static Map<String, Integer> pairs(Object value, int dflt) {
    Map<String, Integer> pairs = new LinkedHashMap<>();
    // A null property gives the token "null" and an empty one gives "", so both are skipped by the
    // pattern below, along with bare numbers.
    String[] tokens = String.valueOf(value).trim().split("\\s+");
    for (int i = 0; i < tokens.length; i++) {
      if (!tokens[i].matches("none|null|-?\\d+|")) {
        // For example, "page 5 chapter" with dflt 0 gives {page=5, chapter=0}. Map order follows
        // the text.
        boolean number = i + 1 < tokens.length && tokens[i + 1].matches("-?\\d+");
        pairs.put(tokens[i], number ? Integer.parseInt(tokens[i + 1]) : dflt);
      }
    }
    return pairs;
  }

  private void snapshot(AuthorElementBaseInterface node) {
    Map<String, List<Integer>> snapshot = new HashMap<>();
    counters.forEach((name, stack) -> {
      List<Integer> nested = new ArrayList<>();
      // push adds at the head, so descendingIterator lists the outermost instance first.
      stack.descendingIterator().forEachRemaining(v -> nested.add(v[0]));
      snapshot.put(name, nested);
    });
    values.put(node, snapshot);
  }

  /**
   * @param node      An element or pseudo-element.
   * @param name      The counter.
   * @param separator The separator of all nested values, {@code null} for the innermost alone.
   * @param style     The list style.
   * @return The formatted value; a counter not in scope counts as 0.
   */
  private String value(AuthorElementBaseInterface node, String name, String separator, String style) {
    Map<String, List<Integer>> snapshot = values.get(node);
    // Content generated into the tree shows the counters of the element that holds it.
    for (AuthorNode n = node instanceof AuthorNode ? (AuthorNode) node : null; snapshot == null && n != null; n = n.getParent()) {
      snapshot = values.get(n);
    }
    List<Integer> nested = snapshot == null ? null : snapshot.get(name);
    if (nested == null || nested.isEmpty()) {
      // A counter not in scope counts as a single 0.
      nested = List.of(0);
    }
    if (separator == null) {
      // The innermost value is the last one.
      nested = nested.subList(nested.size() - 1, nested.size());
    }
    StringBuilder buf = new StringBuilder();
    for (int v : nested) {
      // A separator is added only once some text has been output. With style "none" nothing is
      // output at all, and a null separator is never appended.
      buf.append(buf.length() > 0 ? separator : "").append(format(v, style));
    }
    return buf.toString();
  }

  /**
   * @param value A counter value.
   * @param style A list style type.
   * @return The value in that style.
   */
  static String format(int value, String style) {
    switch (style == null ? "decimal" : style) {
      case "none": return "";
      case "disc": return "\u2022";
      case "circle": return "\u25E6";
      case "square": return "\u25AA";
      // For example, 7 gives "07" and 12 gives "12". Negatives get no leading zero.
      case "decimal-leading-zero": return (value < 10 && value >= 0 ? "0" : "") + value;
      case "lower-roman":
      case "upper-roman":
        StringBuilder roman = new StringBuilder();
        // Only 1 to 3999 are written in Roman numerals, for example 1994 → "mcmxciv". Other values
        // fall back to decimal.
        for (int i = 0, v = value; i < ROMAN.length && value > 0 && value < 4000; i++) {
          for (; v >= ROMAN_VALUES[i]; v -= ROMAN_VALUES[i]) {
            roman.append(ROMAN[i]);
          }
        }
        String r = roman.length() == 0 ? String.valueOf(value) : roman.toString();
        return style.startsWith("upper") ? r.toUpperCase() : r;
      case "lower-alpha":
      case "lower-latin":
      case "upper-alpha":
      case "upper-latin":
      case "lower-greek":
        char first = style.equals("lower-greek") ? '\u03B1' : style.startsWith("upper") ? 'A' : 'a';
        int letters = style.equals("lower-greek") ? 24 : 26;
        StringBuilder alpha = new StringBuilder();
        // Bijective base: with 26 letters, 1 → "a", 26 → "z", 27 → "aa". Greek uses 24 consecutive
        // code points from U+03B1.
        for (int v = value; v > 0; v = (v - 1) / letters) {
          alpha.insert(0, (char) (first + (v - 1) % letters));
        }
        // Zero and negative values fall back to decimal.
        return value > 0 ? alpha.toString() : String.valueOf(value);
      default: return String.valueOf(value);
    }
  }

  /**
   * @param owner     The element or pseudo-element whose content shows the counter.
   * @param name      The counter.
   * @param counters  {@code true} for counters(), with all nested values.
   * @return The value, in the list style and with the separator that the owner's content gives.
   */
  public String getCounterValue(AuthorElementBaseInterface owner, String name, boolean counters) {
    Styles styles = styleSheet.getStyles(owner);
    CounterContent used = null;
    // The search stops after the first property that holds a match. Within that property the last
    // matching item wins.
    for (int i = 0; used == null && i < styles.getRecognizedPropertiesNumber(); i++) {
      Object value = styles.getProperty(i);
      // A Map value contributes all of its values, and any other value is checked as a single
      // list.
      List<Object> lists = value instanceof Map ? new ArrayList<>(((Map<?, ?>) value).values()) : List.of(value == null ? "" : value);
      for (Object list : lists) {
        for (Object item : list instanceof StaticContent[] ? (StaticContent[]) list : new StaticContent[0]) {
          if (item instanceof CounterContent && ((CounterContent) item).getCounterName().equals(name)
              && (((CounterContent) item).getSeparator() != null) == counters) {
            used = (CounterContent) item;
          }
        }
      }
    }
    // With no matching content item, the innermost value is given in decimal.
    return used == null ? value(owner, name, null, "decimal") : value(owner, name, used.getSeparator(), used.getListStyleType());
  }

  /**
   * @param target The element that a target-counter() points to.
   * @param name   The counter.
   * @param style  The list style.
   * @return The value of the counter at the target.
   */
  public String getTargetCounterValue(AuthorElementBaseInterface target, String name, String style) {
    return value(target, name, null, style);
  }

  /**
   * @param target    The element that a target-counters() points to.
   * @param name      The counter.
   * @param separator The text between the nested values.
   * @param style     The list style.
   * @return All the nested values of the counter at the target.
   */
  public String getTargetCountersValue(AuthorElementBaseInterface target, String name, String separator, String style) {
    return value(target, name, separator, style);
  }
}
