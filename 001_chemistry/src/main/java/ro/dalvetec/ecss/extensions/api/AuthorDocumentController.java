package ro.dalvetec.ecss.extensions.api;

import javax.swing.undo.UndoManager;

import ro.dalvetec.ecss.extensions.api.node.AttrValue;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;

/**
 * Edits the offset-addressed document tree. Every element takes one offset for its start and one
 * for its end, every character one offset.
 */
public interface AuthorDocumentController {
  /**
   * @param qName The qualified name; its prefix is resolved against the root's declarations.
   * @return A new element, not yet in the tree.
   */
  AuthorElement createElement(String qName);

  /**
   * Inserts an element so that its start takes the given offset.
   *
   * @param offset  The offset.
   * @param element The element; nothing is inserted for {@code null}.
   */
  void insertElement(int offset, AuthorElement element);

  /**
   * @param offset The offset of the first inserted character.
   * @param text   The text.
   */
  void insertText(int offset, String text);

  /**
   * @return The undo manager of the edits.
   */
  UndoManager getUndoManager();

  /**
   * @return The document node.
   */
  AuthorDocument getAuthorDocumentNode();

  /**
   * @param qName   The attribute name.
   * @param value   The value.
   * @param element The element.
   */
  void setAttribute(String qName, AttrValue value, AuthorElement element);
}
