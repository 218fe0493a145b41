package ro.dalvetec.ecss.css.functions;

/**
 * What the {@code content()} function takes its text from.
 */
public enum ContentSourceEnum {
  /** The text of the element. */
  TEXT,
  /** The text of the before pseudo-element. */
  BEFORE,
  /** The text of the after pseudo-element. */
  AFTER,
  /** The first letter of the element. */
  FIRST_LETTER,
  /** The text of the marker. */
  MARKER
}
