package ro.dalvetec.ecss.css;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.flute.css.sac.PageSelectorList;

import ro.dalvetec.ecss.component.CSSInputSource;

/**
 * An {@code @page} rule: its selectors, its declarations and those of its margin boxes.
 */
public class PageRule {
  private final CSSInputSource source;
  private final String cssSystemId;
  private final PageSelectorList pageSelectorList;
  private final List<PropertyDeclaration> declarations = new ArrayList<>();
  /**
   * LinkedHashMap keeps the boxes in the order they were first declared, and getPageMarginBoxes
   * exposes that order.
   */
  private final Map<String, List<PropertyDeclaration>> marginBoxes = new LinkedHashMap<>();

  /**
   * @param source           The style sheet given to the engine that holds the rule.
   * @param cssSystemId      The URL of the style sheet, the base of relative URLs.
   * @param pageSelectorList The selectors, {@code null} for {@code @page {...}}.
   */
  public PageRule(CSSInputSource source, String cssSystemId, PageSelectorList pageSelectorList) {
    this.source = source;
    this.cssSystemId = cssSystemId;
    this.pageSelectorList = pageSelectorList;
  }

  /**
   * @return The style sheet given to the engine that holds the rule.
   */
  public CSSInputSource getSource() {
    return source;
  }

  /**
   * @return The URL of the style sheet.
   */
  public String getCssSystemID() {
    return cssSystemId;
  }

  /**
   * @return The selectors, {@code null} for {@code @page {...}}.
   */
  public PageSelectorList getPageSelectorList() {
    return pageSelectorList;
  }

  /**
   * @return The declarations of the page.
   */
  public List<PropertyDeclaration> getPropertyDeclarations() {
    // Returns the live list, not a copy, so adding to it changes the rule.
    return declarations;
  }

  /**
   * @param marginBox The margin box name, such as top-center.
   * @return Its declarations.
   */
  public List<PropertyDeclaration> getPropertyDeclarations(String marginBox) {
    // A known box gives its stored list. An unknown box gives a fresh empty list on each call, and
    // adding to that list changes nothing.
    return marginBoxes.getOrDefault(marginBox, new ArrayList<>());
  }

  /**
   * @return The names of the margin boxes, in declaration order.
   */
  public Set<String> getPageMarginBoxes() {
    // A live view of the keys. Removing a name here removes that box and its declarations from the
    // rule.
    return marginBoxes.keySet();
  }

  /**
   * @param declaration A declaration of the page.
   */
  public void addPropertyDeclaration(PropertyDeclaration declaration) {
    declarations.add(declaration);
  }

  /**
   * @param marginBox   The margin box name.
   * @param declaration A declaration of the margin box.
   */
  public void addPropertyDeclaration(String marginBox, PropertyDeclaration declaration) {
    // The box's list is made on first use, so a box exists only once a declaration has been added
    // to it.
    marginBoxes.computeIfAbsent(marginBox, k -> new ArrayList<>()).add(declaration);
  }
}
