package ro.dalvetec.basic.xml;

import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xerces.util.XMLChar;

import ro.dalvetec.basic.util.BasicTextUtil;

/**
 * Methods used to filter XML content.
 */
public class XmlFilteringUtil {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(XmlFilteringUtil.class.getName());

  /**
   * Filters the characters that are not valid in XML content.
   *
   * @param toCheck String to validate/filter.
   * @param errorListener Error listener invoked if invalid characters are found.
   * If {@code null}, error message is logged at <b>error</b> level.
   * @return {@code null} if {@code toCheck} is null,
   * {@code toCheck} if no changes where made or new filtered String. 
   */
  public static CharSequence filterInvalidXMLChars(CharSequence toCheck,
      final Consumer<String> errorListener) {

    StringBuilder filtered = null;
    StringBuilder errors = null;
    int length = 0;
    if (toCheck != null) {
      length = toCheck.length();
      char ch;
      int cp;
      String problem;
      boolean checkingSurrogates;
      // Walks UTF-16 units; a high surrogate consumes the next unit as well, so i may advance
      // twice in one pass.
      for (int i = 0; i < length; i++) {
        problem = null;
        checkingSurrogates = false;
        ch = toCheck.charAt(i);
        if (Character.isHighSurrogate(ch)) {
          i++;
          if (i >= length) {
            problem = "The character with decimal code (" + (int) ch + ") "
                + (length > 1 ? "at offset " + (i - 1) + " " : "") + "is an invalid XML character.";
            // A trailing lone high surrogate is recorded below and left out like the first unit
            // of a pair.
            checkingSurrogates = true;
          } else {
            checkingSurrogates = true;
            char low = toCheck.charAt(i);
            if (!Character.isSurrogatePair(ch, low)) {
              // A high surrogate followed by a non-low unit is reported and left out alone; the
              // unit after it is checked on the next pass.
              problem = "The character with decimal code (" + (int) ch + ") "
                  + (length > 1 ? "at offset " + (i - 1) + " " : "") + "is an invalid surrogate character.";
              i--;
              checkingSurrogates = false;
            }
            cp = Character.toCodePoint(ch, low);
            if (problem == null && !XMLChar.isValid(cp)) {
              problem = "The code point with decimal code (" + cp + ") "
                  + (length > 1 ? "at offset " + i + " " : "") + "is an invalid XML character.";
            }
          }
        } else if (!XMLChar.isValid(ch)) {
          problem = "The character with decimal code (" + (int) ch + ") "
              + (length > 1 ? "at offset " + i + " " : "") + "is an invalid XML character.";
        }
        if (problem != null) {
          if (errors == null) {
            errors = new StringBuilder();
          }
          errors.append(problem).append("\n");

          if (filtered == null) { // Don't copy the whole string if not needed.
            // At the first invalid character, the valid prefix before it is copied; for a
            // surrogate pair, i - 1 excludes the high surrogate already read.
            filtered = new StringBuilder(toCheck.subSequence(0, checkingSurrogates ? i - 1 : i));
          }
        } else if (filtered != null) {
          // Don't copy the string until an invalid character is found.
          filtered.append(ch);
          if (checkingSurrogates) {
            filtered.append(toCheck.charAt(i));
          }
        }
      }
    }
    if (errors != null) {
      String message = errors.toString();
      if (length > 1 && toCheck != null) {
        // The original text is added only for content longer than one character, trimmed to 300
        // characters.
        message += "\nOriginal content:\n\n" + BasicTextUtil.getSomeText(toCheck.toString(), 300);
      }
      if (errorListener != null) {
        errorListener.accept(message);
      } else {
        logger.error(message);
      }
    }
    if (filtered != null) {
      return filtered.toString();
    }
    // With no invalid character the same instance is returned, which lets callers skip work by an
    // identity check.
    return toCheck;
  }
}
