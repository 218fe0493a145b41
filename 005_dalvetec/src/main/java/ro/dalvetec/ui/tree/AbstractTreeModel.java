package ro.dalvetec.ui.tree;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Base of a tree model: keeps the listeners, a node with no children is a leaf and the nodes
 * cannot be edited.
 */
public abstract class AbstractTreeModel implements TreeModel {

  /**
   * The model listeners.
   */
  private final EventListenerList listeners = new EventListenerList();

  @Override
  public boolean isLeaf(Object node) {
    // A subclass must return 0 for an object it does not know, so that such an object shows as a
    // leaf.
    return getChildCount(node) == 0;
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
    // The nodes cannot be edited.
  }

  @Override
  public void addTreeModelListener(TreeModelListener l) {
    // EventListenerList keeps one entry per add, so a listener added twice is held twice until it
    // is removed twice. Null is ignored.
    listeners.add(TreeModelListener.class, l);
  }

  @Override
  public void removeTreeModelListener(TreeModelListener l) {
    listeners.remove(TreeModelListener.class, l);
  }
}
