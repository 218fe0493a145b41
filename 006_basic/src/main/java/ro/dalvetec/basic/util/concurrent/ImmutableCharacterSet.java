package ro.dalvetec.basic.util.concurrent;

/**
 * An unchangeable set of characters that keeps the order in which they were given.
 */
public class ImmutableCharacterSet {

  /**
   * The characters.
   */
  private final char[] chars;

  /**
   * Constructor.
   * 
   * @param chars The characters, copied.
   */
  public ImmutableCharacterSet(char[] chars) {
    this.chars = chars.clone();
  }

  /**
   * @return A copy of the characters, in the given order.
   */
  public char[] toCharArray() {
    return chars.clone();
  }

  /**
   * @param c The character.
   * @return <code>true</code> if the set holds the character.
   */
  public boolean contains(char c) {
    for (char ch : chars) {
      if (ch == c) {
        return true;
      }
    }
    return false;
  }
}
