package ro.dalvetec.exml.options;

import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.options.OptionNode;

/**
 * An options tree node with a name and child nodes.
 */
public class DefaultOptionNode implements OptionNode {

  /**
   * The name shown in the tree.
   */
  private final String name;

  /**
   * The child nodes.
   */
  private final List<OptionNode> children = new ArrayList<>();

  /**
   * Constructor.
   *
   * @param name The name shown in the tree.
   */
  public DefaultOptionNode(String name) {
    this.name = name;
  }

  /**
   * Adds a child node.
   *
   * @param child The child.
   */
  public void addChild(OptionNode child) {
    // Neither null nor a repeated child is rejected.
    children.add(child);
  }

  @Override
  public Object getChild(int index) {
    // An index outside 0 to getChildCount() - 1 throws IndexOutOfBoundsException.
    return children.get(index);
  }

  @Override
  public int getChildCount() {
    return children.size();
  }

  @Override
  public int getIndexOfChild(Object child) {
    // Gives -1 when the child is absent; matching uses equals.
    return children.indexOf(child);
  }

  @Override
  public String toString() {
    // The name is what the tree shows as the label.
    return name;
  }
}
