package ro.dalvetec.options;

/**
 * A node of the options tree, with its children.
 */
public interface TreeNode {

  /**
   * @param index The child index.
   * @return The child at the index.
   */
  Object getChild(int index);

  /**
   * @return The number of children.
   */
  int getChildCount();

  /**
   * @param child A child.
   * @return The index of the child, -1 if it is not one.
   */
  int getIndexOfChild(Object child);
}
