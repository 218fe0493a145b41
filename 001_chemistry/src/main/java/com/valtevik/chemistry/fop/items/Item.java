package com.valtevik.chemistry.fop.items;

/**
 * A sticky note to add to the PDF: a change or a comment of the document.
 */
public class Item {
  /**
   * The name of the PDF destination that anchors the note (FOP writes one for each
   * <code>fox:destination</code>).
   */
  private final String id;

  /**
   * The author, or <code>null</code>.
   */
  private final String author;

  /**
   * The date, or <code>null</code>.
   */
  private final String date;

  /**
   * The text of the note.
   */
  private final String text;

  /**
   * @param id     The name of the PDF destination that anchors the note.
   * @param author The author, or <code>null</code>.
   * @param date   The date, or <code>null</code>.
   * @param text   The text of the note.
   */
  public Item(String id, String author, String date, String text) {
    // Only author and date may be null; id and text are used as given.
    this.id = id;
    this.author = author;
    this.date = date;
    this.text = text;
  }

  /**
   * Must equal a destination name in the PDF exactly, or ChemistryLogger skips the note.
   */
  public String getId() {
    return id;
  }

  public String getAuthor() {
    return author;
  }

  /**
   * Kept as text and passed unparsed as the note's modified date.
   */
  public String getDate() {
    return date;
  }

  public String getText() {
    return text;
  }
}
