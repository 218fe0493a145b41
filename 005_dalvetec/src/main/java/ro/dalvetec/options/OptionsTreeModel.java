/*
 * Adapts option nodes to a tree model: the root is a fixed node named "root", and each query about
 * a parent is passed to that parent when it is a TreeNode, with empty answers otherwise.
 */
package ro.dalvetec.options;

import ro.dalvetec.exml.options.DefaultOptionNode;
import ro.dalvetec.ui.tree.AbstractTreeModel;

/**
 * The model for the tree of options.
 */
public class OptionsTreeModel extends AbstractTreeModel {

  /**
   * The root node of the tree.
   */
  protected OptionNode root = new DefaultOptionNode("root");

  @Override
  public Object getChild(final Object parent, final int index) {
    // Parents that are not TreeNode objects, null included, are treated as leaves that have no
    // children.
    if (parent instanceof TreeNode) {
      return ((TreeNode) parent).getChild(index);
    }
    return null;
  }

  @Override
  public int getChildCount(final Object parent) {
    if (parent instanceof TreeNode) {
      return ((TreeNode) parent).getChildCount();
    }
    return 0;
  }

  @Override
  public int getIndexOfChild(final Object parent, final Object child) {
    if (parent instanceof TreeNode) {
      return ((TreeNode) parent).getIndexOfChild(child);
    }
    // A result of -1 means no index exists for this child.
    return -1;
  }

  @Override
  public Object getRoot() {
    return root;
  }
}
