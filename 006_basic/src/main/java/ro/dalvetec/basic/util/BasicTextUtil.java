package ro.dalvetec.basic.util;

import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Text utilitary.
 */
public class BasicTextUtil {

  /**
   * Logger
   */
  private static final Logger logger = LogManager.getLogger(BasicTextUtil.class
      .getName());

  /**
   * Truncate a string to at maximum the given number of chars.
   * @param text The string to truncate.
   * @param maxLen Max number of chars to keep.
   * @return <code>text</code>'s prefix with at most <code>maxLen</code>
   * chars of original text.
   */
  public static String getSomeText(String text, int maxLen) {
    String toReturn = text;
    // A text of exactly maxLen chars is kept whole. Longer text keeps maxLen - 4 chars and gets "
    // ...", so the result has exactly maxLen chars: maxLen 10 on 15 chars gives 6 chars plus "
    // ...".
    if (text != null && text.length() > maxLen) {
      // We can not allow decomposing the .../ from last three chars.
      toReturn = toReturn.substring(0, maxLen - 4) + " ...";
    }
    // A null text is returned as null.
    return toReturn;
  }

  /**
   * Truncate a string to at maximum the given number of chars.
   * @param text The string to truncate.
   * @param maxLen Max number of chars to keep.
   * @return 'text's prefix + postfix with at most <code>maxLen</code> chars of original text. The
   * characters are taken in this order: half of <code>maxLen</code>(rounded down) characters from 
   * the beginning of <code>text</code>, the rest from the end of <code>text</code>.
   */
  public static String getSomeTextFromBothBeginningAndEnd(String text, int maxLen) {
    // Null, or text that already fits, is returned as it is, without dots.
    if (text == null || text.length() <= maxLen) {
      return text;
    }
    // If still to long.
    StringBuilder sb = new StringBuilder();
    String threeDots = "...";
    int minLength = threeDots.length();
    // Five is the least room for one char on each side of the dots: maxLen 5 gives "a...z".
    if (maxLen >= minLength + 2) {
      // give at least one char from the beginning and end
      int maxCharsFromStart = (maxLen - minLength) / 2;
      // Any odd char left over goes to the end: maxLen 10 on 20 chars keeps (10 - 3) / 2 = 3 chars
      // at the start and 10 - 3 - 3 = 4 at the end, "abc...qrst".
      int maxCharsFromEnd = maxLen - maxCharsFromStart - minLength;
      sb.append(text.substring(0, maxCharsFromStart));
      sb.append(threeDots);
      sb.append(text.substring(text.length() - maxCharsFromEnd));
    } else {
      // With fewer than five chars of room only the dots are returned, whatever the text.
      sb.append(threeDots);
    }
    return sb.toString();
  }

  /**
   * Get postfix of given number of chars.
   * @param text The string to truncate.
   * @param maxLen Max number of chars to keep.
   * @return <code>text</code>'s postfix with at most <code>maxLen</code> chars of original text.
   */
  public static String getSomeTextAtEnd(String text, int maxLen) {
    // A null text gives length 0, so it passes through unchanged.
    int strLen = text != null ? text.length() : 0;
    if (text != null && strLen > maxLen) {
      // The last maxLen chars are kept, so the result never grows past maxLen.
      text = text.substring(strLen - maxLen, strLen);
      // The dots take the place of the first three kept chars, so the length stays maxLen: maxLen
      // 8 on "abcdefghijkl" gives "...hijkl". A suffix of three chars or fewer gets no dots.
      if (text.length() > 3) {
        // We can not allow decomposing the .../ from last three chars.
        text = "..." + text.substring(3);
      }
    }
    return text;
  }

  /**
   * Truncate URL or file name.
   * 
   * @param name The object to be truncated.
   * @param maxLength The max length of the resulted string.
   * @return The truncated file or URL.
   */
  public static String truncateName(String name, int maxLength) {
    return truncateName(name, maxLength, false);
  }

  /**
   * Truncate URL or file name.
   * 
   * @param name The object to be truncated.
   * @param maxLength The max length of the resulted string.
   * @param showOnlyName <code>true</code> if you want to show the full name if 
   *                           it is short enough for the given length.
   * @return The truncated file or URL.
   */
  public static String truncateName(String name, int maxLength, boolean showOnlyName) {
    if (name == null) { //The conversion didn't succeed
      return null;
    }
    final StringBuilder buf = new StringBuilder();
    // The check is strict, so a name of exactly maxLength chars still goes through truncation.
    if (name.length() < maxLength) {
      buf.append(name);
    } else {
      String separator = "/"; //we assume here an URL string, but probably it works on all kind of string path
      // Any backslash in the name makes it the only separator; slashes are then kept inside
      // tokens.
      if (name.indexOf('\\') != -1) {
        separator = "\\"; //it was an URL created from a File object
      }
      // The tokenizer drops empty tokens, so a leading separator is remembered here to be put
      // back. Doubled separators collapse into one.
      final boolean startsWithSeparator = name.indexOf(separator) == 0;
      
      StringTokenizer stk = new StringTokenizer(name, separator, false);
      Vector<String> tokens = new Vector<String>();
      while (stk.hasMoreTokens()) {
          tokens.add(stk.nextToken());
      }
      int maxTokens = tokens.size();
      // The first token is always kept and the second is always replaced by "...". Only tokens
      // from the third onward can show.
      if (maxTokens > 2) {
       // The string can have prefix and slash
        if (startsWithSeparator) {
         // The starting '/'
         buf.append(separator);
        }
        buf.append(tokens.get(0));
        buf.append(separator);
        buf.append("...");
        StringBuilder secondBuf = new StringBuilder();
        // Tokens are added from the last one backwards and the loop stops at the first that would
        // reach maxLength. The shown tail is therefore always contiguous.
        for (int i = maxTokens - 1; i >= 2; i--) {
          String token = tokens.get(i);
          if ((buf.length() + secondBuf.length() + token.length() + 1) >= maxLength) {
            break;
          }
          secondBuf.insert(0, token);
          secondBuf.insert(0, separator);
        }
        // "/a/b/c/d.txt" with maxLength 10 builds "/a/..." (6 chars), then "d.txt" does not fit (6
        // + 5 + 1 = 12), so only its end is added: "/a/.../txt".
        if (secondBuf.length() == 0) {
          // See if at least name of the file can be added.
          buf.append(separator);
          buf.append(getSomeTextAtEnd(tokens.get(maxTokens - 1), Math.max(maxLength - buf.length(), 0)));
        } else {
          buf.append(secondBuf);
        }
      } else if (showOnlyName) {
        // show maximum portion of the file
        buf.append(getSomeText(tokens.get(maxTokens - 1), maxLength));
      } else {
        // With two tokens or fewer and showOnlyName false, the name is returned whole even if it
        // is longer than maxLength.
        buf.append(name);
      }
    }
    return buf.toString();
  }

  /**
   * Check if string contains only whitespace
   * @param s String to check
   * @return true if empty string
   */
  public static final boolean isWhitespace(String s) {
    // Every char up to and including the space (0x20) counts as whitespace, control chars too. An
    // empty string gives true, and a null string throws.
    int len = s.length();
    int offset = 0;
    while (offset < len) {
      int c = s.charAt(offset);
      if (c > ' ') {
        break;
      }
      offset++;
    }
    return offset == len;
  }

  /**
   * Tell if the buffer is whitespace.
   * @param buffer A string buffer.
   * @param offset Offset in buffer.
   * @param len Length to check.
   * @return true if the buffer is whitespace.
   */
  public static final boolean isWhitespace(char buffer[], int offset, int len) {
    // Checks the range [offset, offset + len); a len of 0 gives true.
    final int endOffset = len + offset;
    while (offset < endOffset) {
      int c = buffer[offset];
      if (c > ' ') {
        break;
      }
      offset++;
    }
    return offset == endOffset;
  }

  /**
   * Get the number of lines of a text resource.
   * @param message The given text..
   * @return The number of lines.
   */
  public static int getNumberOfLines(String message) {
    // Counts '\n' only, so "\r\n" is one break, an empty string is one line and a trailing newline
    // adds an empty last line.
    int numberOfLines = 1;
    int len = message.length();
    for (int i = 0; i < len; i++) {
      if (message.charAt(i) == '\n') {
        numberOfLines++;
      }
    }
    return numberOfLines;
  }

  /**
   * Checks whether a message is of the regular or docbase
   * large message type.
   * 
   * @param msg Message to be checked for length
   * @return true if the message is too large
   */
  public static boolean isLargeMessage(String msg) {
    // Check if this is a short message: at most 5 text lines
    // and at most 120 chars/line

    return getNumberOfLines(msg) > 5 || getMaxLineWidth(msg) > 120;
  }

  /**
   * Escape special RTF characters.
   * 
   * @param toEscape The string to escape.
   * @param toReturn The result of escaping.
   */
  public static void escapeRTFControlChars(String toEscape, StringBuilder toReturn) {
    int length = toEscape.length();
    char c;
    for (int i = 0; i < length; i++) {
      c = toEscape.charAt(i);
      if (c > 127) {
        // Substitute char with Unicode escape sequence
        toReturn.append("\\u").append((int) c).append(' ');
      } else {
        switch (c) {
        case '{':
        case '}':
        case '\\':
          // Braces and backslash get a backslash prefix and then fall through to be appended
          // themselves.
          toReturn.append('\\');
          break;
        case '\n':
          // The newline itself is still appended after \line; being a non-letter, it ends the
          // control word.
          toReturn.append("\\line");
          break;
        default:
          // Nothing to do.
        }
        toReturn.append(c);
      }
    }
  }

  /**
   * Escape special RTF characters.
   * 
   * @param toEscape The string to escape.
   * @return The result of escaping.
   */
  public static String escapeRTFControlChars(String toEscape) {
    StringBuilder toReturn = new StringBuilder();
    escapeRTFControlChars(toEscape, toReturn);
    return toReturn.toString();
  }

  /**
   * Checks if a string starts with another another string, case insensitive.
   * 
   * @param main String to search in.
   * @param prefix The searched prefix.
   * @return <code>true</code> if the first string starts  with the prefix.
   */
  public static boolean startsWithIgnoreCase(String main, String prefix) {
    // regionMatches gives false, not an exception, when the prefix is longer than main.
    return main.regionMatches(true, 0, prefix, 0, prefix.length());
  }

  /**
   * Checks if a string ends with another another string, case insensitive.
   * 
   * @param main String to search in.
   * @param suffix The searched suffix.
   * @return <code>true</code> if the first string ends with the suffix.
   */
  public static boolean endsWithIgnoreCase(String main, String suffix) {
    int length = suffix.length();
    // A suffix longer than main makes the offset negative, and regionMatches then gives false.
    return main.regionMatches(true, main.length() - length, suffix, 0, length);
  }

  /**
   * Escapes a sequence of characters so that it can be used as a regex pattern.
   * 
   * For example, from
   * <code>C:\Documents and Settings\John\.java\startup.bat</code>
   * it would create:
   * <code>C:\\Documents\ and\ Settings\\John\\\.java\\startup\.bat</code>
   * 
   * @param string The string to be escaped.
   * @return The pattern.
   */
  public static String escapeForRegExPattern(String string) {
    // Sixteen extra chars of capacity leave room for a few escapes before the builder grows.
    final StringBuilder pattern = new StringBuilder(string.length() + 16);
    final int length = string.length();
    char ch;
    for (int i=0; i < length; i++) {
      ch = string.charAt(i);
      switch (ch) {
        case '(':
        case ')':
        case '[':
        case ']':
        case '{':
        case '}':
        case '\\':
        case '|':
        case '?':
        case '*':
        case '+':
        case '.':
        case '$':
        case '^':
          // Since '[' is escaped, no char class is ever opened, so '-' and similar chars can pass
          // through unescaped.
          pattern.append('\\').append(ch);
          break;
        case '\t':
          pattern.append("\\t");
          break;
        case '\n':
          pattern.append("\\n");
          break;
        case '\r':
          pattern.append("\\r");
          break;
        case '\f':
          pattern.append("\\f");
          break;
        case '\007':
          pattern.append("\\a");
          break;
        case '\033':
          pattern.append("\\e");
          break;
        default:
          // Append it as it is (or unicode) ...
          if (ch >= 0 && ch < 0x20) {
            pattern.append(ch < 0x10 ? "\\x0" : "\\x").append(Integer.toHexString(ch).toUpperCase());
          } else {
            pattern.append(ch);
          }
      }
    }
    return pattern.toString();
  }

  /**
   * Capitalize the first letter of the text, the rest being lowercased.
   * @param text Text to capitalize.
   * @return Text having the first letter uppercase and the rest lowercase.
   */
  public static String capitalize(String text) {
    if (text != null && text.length() > 0) {
      // The whole text is lowercased first with the default locale, so "hELLO" becomes "Hello".
      // Null and empty text are returned as they are.
      text = text.toLowerCase();
      text = Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    return text;
  }

  /**
   * @param ch Character.
   * @return <code>true</code> if the character could be part of a tag name, attribute name, or ID. 
   */
  public static boolean isPartOfLetterOrDigit(int ch) {
    
    // Combining marks between 768 and 879 and non spacing marks are not
    // accepted by Character.isLetterOrDigit().
    return Character.isLetterOrDigit(ch)
      || (ch > 768 && ch < 879)
      || Character.getType(ch) == Character.NON_SPACING_MARK; 
  }

  /**
   * Attempts to avoid a large number of text lines in text e.g. 
   * validation error messages. Use this for GUI purposes only.
   * 
   * @param comment The comment that has to be cut out.
   * @return comment cuted out.
   */
  public static String avoidTooManyLines(String comment) {
    int nlCnt = 0;
    for(int i=0; i<comment.length(); i++) {
      char ch = comment.charAt(i);
      if (ch == '\n') {
        nlCnt++;
      }
      // The cut happens at the sixth newline: the text before that newline is kept and "..."
      // replaces the rest.
      if (nlCnt > 5) { // max 5 lines
        comment = comment.substring(0, i) + "...";
        break;
      }
    }
    return  comment;
  }

  /**
   * Gets the maximum number of chars required to
   * display the widest line in a multiline string to as a
   * separate text.
   * 
   * @param message String to be examined
   * @return number of chars required to display the
   * widest text line
   */
  private static int getMaxLineWidth(String message) {
    int maxLineWidth = 0;
    int intermediaryLineWidth = 0;
    int len = message.length();
    for (int i = 0; i < len; i++) {
      if (message.charAt(i) == '\n') {
       maxLineWidth = Math.max(maxLineWidth, intermediaryLineWidth);
       intermediaryLineWidth = 0;
      } else {
        // Every char but '\n' counts toward the width, '\r' included: "ab\r\ncde" gives 3.
        intermediaryLineWidth++;
      }
    }
    // The last line has no newline after it, so it is measured after the loop.
    if (intermediaryLineWidth > 0) {
      maxLineWidth = Math.max(maxLineWidth, intermediaryLineWidth);
    }

    return maxLineWidth;
  }
  
  /**
   * Replace all the given key with the given value in the given string. For 
   * example if messageToFormat = "Message [r] [e]", key = "[r]" and value = "TEST"
   * then the returned string will be "Message TEST [e]" 
   * 
   * @param messageToFormat The message in which a key is replaced with a given 
   * value.
   * @param key The key which will be replaced from the string message.
   * @param value The value with which the key is replaced all over the string message.
   * 
   * @return The formatted message.
   */
  public static String formatMessage(String messageToFormat, String key, String value) {
    String result = messageToFormat;

    // An empty key is not searched for.
    int pos = key.isEmpty() ? -1 : result.indexOf(key);

    while (pos != -1) {
      // key "a" and value "aa" on "xa" give "xaa" and stop, because the next search starts after
      // "aa".
      String afterString = result.substring(pos + key.length(), result.length());
      result = result.substring(0, pos);
      result += value;
      result += afterString;
      // The search goes on after the inserted value, which may hold the key itself.
      pos = result.indexOf(key, result.length() - afterString.length());
    }
    return result;
  }

  /**
   * Gets if a character is one of the characters from the given array.
   * 
   * @param chr The character to be verified.
   * @param array The character array.
   * @return <true> if the given character is one of the characters from the given array, <code>false</code> otherwise.
   */
  public static boolean isOneOf(char chr, char []array) {
    boolean ret = false;
    // A null array throws; an empty array gives false.
    for (int i = 0; i < array.length; i++) {
      if(chr == array[i]) {
        ret = true;
        break;
      }
    }
    return ret;
  }
  
  /**
   * Get the key from the map to where this value leads to.
   * 
   * @param map - The map
   * @param value - The value
   * @return the key corrspondinto to value
   */
  public static String getCorrespondingKey(Map<String, String> map, String value) {
    if (map == null) {
      return null;
    }
    
    // Get the corresponding key
    String correspondingKey = null;

    Set<String> keys = map.keySet();
    // The first matching key in the map's iteration order wins, so with duplicate values the
    // result depends on the map type. A null value never matches.
    for (String key : keys) {
      // Check the value
      if (value != null && value.equals(map.get(key))) {
        correspondingKey = key;
        break;
      }
    }
    return correspondingKey;
  }

  /**
   * Replace all the occurrences of the passed regexp pattern with the replacement
   * string in the given original string.
   * 
   * @param original       The original string.
   * @param match          Regexp match pattern.
   * @param toReplaceWith  Replacement string.
   * 
   * @return The new resulting String with the modifications.
   */
  public static String replaceAll(String original, String match, String toReplaceWith) {
    try {
      // Pattern.LITERAL takes match as plain text, and quoteReplacement keeps '$' and '\' in the
      // replacement literal.
      return Pattern
          .compile(
              match,
              Pattern.LITERAL)
          .matcher(original)
          .replaceAll(Matcher.quoteReplacement(toReplaceWith));
    } catch(Throwable t) {
      // On any failure the error is logged and the original string is returned unchanged.
      logger.error(t, t);
      return original;
    }
  }
}
