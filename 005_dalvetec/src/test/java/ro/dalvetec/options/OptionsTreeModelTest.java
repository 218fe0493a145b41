/*
 * Checks that OptionsTreeModel walks DefaultOptionNode children starting from its root, and treats
 * any other object as a leaf with no children. The tree built is root with Global and Editor, and
 * Fonts under Editor.
 */
package ro.dalvetec.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ro.dalvetec.exml.options.DefaultOptionNode;

/**
 * The options tree model.
 */
class OptionsTreeModelTest {

  /**
   * The model walks the option nodes; anything else is a leaf with no children.
   */
  @Test
  void modelOverNodes() {
    OptionsTreeModel model = new OptionsTreeModel();
    DefaultOptionNode editor = new DefaultOptionNode("Editor");
    DefaultOptionNode fonts = new DefaultOptionNode("Fonts");
    editor.addChild(fonts);
    ((DefaultOptionNode) model.getRoot()).addChild(new DefaultOptionNode("Global"));
    ((DefaultOptionNode) model.getRoot()).addChild(editor);

    Object root = model.getRoot();
    assertEquals(2, model.getChildCount(root));
    // Editor was added second, after Global, so it sits at index 1.
    assertEquals(editor, model.getChild(root, 1));
    assertEquals(1, model.getIndexOfChild(root, editor));
    // Fonts is a grandchild of the root, not a child, so its index there is -1.
    assertEquals(-1, model.getIndexOfChild(root, fonts));
    assertFalse(model.isLeaf(editor));
    assertTrue(model.isLeaf(fonts));
    assertEquals("Fonts", model.getChild(editor, 0).toString());

    // A String is not an option node, so the model answers null, -1 and leaf for it instead of
    // failing.
    assertNull(model.getChild("text", 0));
    assertEquals(-1, model.getIndexOfChild("text", fonts));
    assertTrue(model.isLeaf("text"));
  }
}
