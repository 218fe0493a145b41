package ro.dalvetec.ecss.css.csstopdf.facade;

import java.util.List;

import ro.dalvetec.ecss.extensions.api.node.AuthorNode;

/**
 * A node of the offset-addressed tree. Elements (and the document) take one offset for their
 * start and one for their end, text takes one offset per character, other nodes two offsets.
 */
abstract class TreeNode implements AuthorNode {
  TreeDocument doc;
  TreeNode parent;
  /** The child nodes, {@code null} for leaves. */
  List<TreeNode> children;
  int start;
  int end;

  @Override
  public AuthorNode getParent() {
    return parent;
  }

  @Override
  public String getNamespace() {
    return null;
  }

  @Override
  public int getStartOffset() {
    doc.layout();
    return start;
  }

  @Override
  public int getEndOffset() {
    doc.layout();
    return end;
  }

  /**
   * Gives offsets to this node and its descendants.
   *
   * @param pos The first free offset.
   * @return The first offset after the node.
   */
  int assign(int pos) {
    start = pos++;
    if (children != null) {
      for (TreeNode child : children) {
        pos = child.assign(pos);
      }
    }
    end = pos;
    return pos + 1;
  }

  /**
   * Writes the node as XML.
   *
   * @param out The output.
   */
  abstract void write(StringBuilder out);

  /**
   * Writes the child nodes as XML.
   *
   * @param out The output.
   */
  void writeChildren(StringBuilder out) {
    for (TreeNode child : children) {
      child.write(out);
    }
  }
}
