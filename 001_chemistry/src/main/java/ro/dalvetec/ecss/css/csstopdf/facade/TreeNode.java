package ro.dalvetec.ecss.css.csstopdf.facade;

import java.util.List;

import ro.dalvetec.ecss.extensions.api.node.AuthorNode;

/**
 * A node of the offset-addressed tree. Elements (and the document) take one offset for their
 * start and one for their end, text takes one offset per character, other nodes two offsets.
 * Offsets are computed from the cached sizes of the preceding siblings and the ancestors.
 */
abstract class TreeNode implements AuthorNode {
  TreeDocument doc;
  TreeNode parent;
  /** The child nodes, {@code null} for leaves. */
  List<TreeNode> children;
  /** The cached size, -1 if unknown. */
  int size = -1;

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
    // The document, or a node not in a tree, starts at 0.
    if (parent == null) {
      return 0;
    }
    // The +1 skips the parent's own start offset. For example, under the document (0), an element
    // at 1 holding "ab" has its text at 2-3 and ends at 4.
    int pos = parent.getStartOffset() + 1;
    for (TreeNode sibling : parent.children) {
      if (sibling == this) {
        break;
      }
      pos += sibling.size();
    }
    return pos;
  }

  @Override
  public int getEndOffset() {
    return getStartOffset() + size() - 1;
  }

  /**
   * @return The number of offsets the node takes.
   */
  int size() {
    if (size < 0) {
      // Two offsets for the node's start and end, plus its children. TreeLeaf overrides this.
      size = 2;
      for (TreeNode child : children == null ? List.<TreeNode>of() : children) {
        size += child.size();
      }
    }
    return size;
  }

  /**
   * Forgets the sizes of this node and its ancestors, after an edit.
   */
  void invalidate() {
    // Every edit of a child list must call this on the changed parent. Otherwise offsets computed
    // from cached sizes shift.
    for (TreeNode n = this; n != null; n = n.parent) {
      n.size = -1;
    }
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
