package ro.dalvetec.basic.util;

/**
 * Utility that parses string representation of numbers.
 * Raises a {@link NumberFormatException} if the {@link String} param cannot be parsed.
 */
public class NumberParserUtil {
  
  /**
   * Parses the string argument as a signed decimal integer. The characters in the string must 
   * all be decimal digits, except that the first character may be an ASCII minus sign 
   * '-' ( \u002D') to indicate a negative value or an ASCII plus sign '+' ('\u002B') 
   * to indicate a positive value.
   * <P>
   * NOTE: Raises {@link NumberFormatException} if the String does not contain a parsable int.
   *  
   * @param s The input value.
   * 
   * @return  The int value represented by the given {@link String} in decimal.
   *  
   * @throws NumberFormatException
   */
  public static int parseInt(String s) throws NumberFormatException {
    return parseInt(s, 10);
  }
  
  /**
   * Returns an {@link Integer} object holding the value of the specified {@link String}.
   * The argument is interpreted as representing a signed decimal integer, exactly as if 
   * the argument were given to the {@link NumberParserUtil#parseInt(String)} method.
   * 
   * @param s The input value.
   * 
   * @return  an {@link Integer} object holding the value represented by the {@link String} argument.
   * 
   * @throws NumberFormatException
   */
  public static Integer valueOfInteger(String s) throws NumberFormatException {
    return valueOfInteger(s, 10);
  }

  /**
   * Parses the {@link String} argument as a signed integer in the radix specified by the second 
   * argument. The characters in the string must all be digits of the specified radix 
   * (as determined by whether {@link Character#digit(char, int)} returns a nonnegative value),
   * except that the first character may be an ASCII minus sign '-' ('\u002D') to indicate a 
   * negative value or an ASCII plus sign '+' ('\u002B') to indicate a positive value. 
   * The resulting integer value is returned.
   * <P>
   * NOTE: all methods raises {@link NumberFormatException} if the {@link String} does not
   * contain a parsable int.
   * 
   * @param s     the {@link String} containing the {@link Integer} 
   *              representation to be parsed
   * 
   * @param radix the radix to be used while parsing {@code s}.
   * 
   * @return      the {@link Integer} value represented by the {@link String} argument in the
   *              specified radix.
   *              
   * @throws NumberFormatException
   */
  public static int parseInt(String s, int radix) throws NumberFormatException {
    try {
      // Integer.parseInt rejects null, an empty string, a radix outside 2..36 and values outside
      // the int range; "2147483648" in radix 10 fails.
      return Integer.parseInt(s, radix);
    } catch (java.lang.NumberFormatException e) {
      // The standard exception is rethrown as the same-named type visible in this package, with
      // the original kept as the cause. Callers that catch java.lang.NumberFormatException rely on
      // that package type being a subtype of it.
      throw new NumberFormatException(e.getMessage(), e);
    }
  }
  
  /**
   * Returns an {@link Integer} object holding the value extracted from the specified
   * {@link String} when parsed with the radix given by the second argument. The first
   * argument is interpreted as representing a signed {@link Integer} in the radix specified 
   * by the second argument, exactly as if the arguments were given to the 
   * {@link NumberParserUtil#parseInt(String, int)} method. The result is an {@link Integer} 
   * object that represents the {@link Integer} value specified by the string.
   * 
   * @param s     The input value.
   * @param radix The radix.
   * 
   * @return an {@link Integer} object holding the value extracted from the specified
   *         {@link String} when parsed with the given radix.
   *         
   * @throws NumberFormatException
   */
  public static Integer valueOfInteger(String s, int radix) throws NumberFormatException {
    try {
      // Same rules as parseInt; the only difference is the boxed Integer result.
      return Integer.valueOf(s, radix);
    } catch (java.lang.NumberFormatException e) {
      throw new NumberFormatException(e.getMessage(), e);
    }
  }
  
  /**
   * Returns Integer object representing the specified int.
   *  
   * @param i an int.
   * 
   * @return an Integer instance.
   */
  public static Integer valueOfInteger(int i) {
    return Integer.valueOf(i);
  }
  
  /**
   * Parses the string argument as a signed decimal {@link Long}. The characters in the string  
   * must all be decimal digits, except that the first character may be an ASCII minus '-' 
   * ('\u002D') to indicate a negative value or an ASCII plus sign '+' ('\u002B') 
   * to indicate a positive value. The resulting long value is returned.
   * 
   * @param s the {@link String} containing the {@link Long} 
   *          representation to be parsed
   *         
   * @return  the {@link Long} value  represented by the  argument in decimal.
   *  
   * @throws NumberFormatException
   */
  public static long parseLong(String s) throws NumberFormatException {
    return parseLong(s, 10);
  }
  
  /**
   * Parses the {@link String} argument as a signed long in the radix specified by the second argument.
   * The characters in the string must all be digits of the specified radix (as determined by whether 
   * {@link Character#digit(char, int)} returns a nonnegative value), except that the first character
   * may be an ASCII minus sign '-' ('\u002D') to indicate a negative value or an ASCII plus sign '+' ('\u002B')
   * to indicate a positive value. The resulting long value is returned.
   * <P>
   * NOTE: all methods raises {@link NumberFormatException} if the {@link String} does not
   * contain a parsable long.
   * 
   * @param s The {@link String} containing the long 
   *          representation to be parsed
   *          
   * @param radix the radix to be used while parsing {@code s}.
   * 
   * @return  the long value represented by the {@link String} argument in the specified radix.
   * 
   * @throws NumberFormatException
   */
  public static long parseLong(String s, int radix) throws NumberFormatException {
    try {
      // Accepts only digits of the radix with an optional leading sign; a trailing "L" as in "10L"
      // is rejected.
      return Long.parseLong(s, radix);
    } catch (java.lang.NumberFormatException e) {
      throw new NumberFormatException(e.getMessage(), e);
    }
  }
  
  /**
   * Returns a {@link Long} object holding the value of the specified {@link String}. The argument is 
   * interpreted as representing a signed decimal long, exactly as if the argument were given to the
   * {@link NumberParserUtil#parseLong(String)} method. The result is a {@link Long} object that represents 
   * the {@link Long} value specified by the string.
   * 
   * @param s The {@link String} containing the long 
   *          representation to be parsed
   *          
   * @return  An {@link Long} object holding the value represented by the {@link String} argument
   * 
   * @throws NumberFormatException
   */
  public static Long valueOfLong(String s) throws NumberFormatException {
    return valueOfLong(s, 10);
  }
  
  /**
   * Returns a {@link Long} object holding the value extracted from the specified {@link String} 
   * when parsed with the radix given by the second argument. The first argument is interpreted as 
   * representing a signed long in the radix specified by the second argument, exactly as if the 
   * arguments were given to the {@link NumberParserUtil#parseLong(String, int)} method. 
   * The result is a {@link Long} object that represents the long value specified by the string.
   * 
   * @param s     The {@link String} containing the long 
   *              representation to be parsed
   *          
   * @param radix the radix to be used while parsing s.
   * 
   * @return      An {@link Long} object holding the value represented by 
   *              the {@link String} argument in the specified radix.
   *              
   * @throws NumberFormatException
   */
  public static Long valueOfLong(String s, int radix) throws NumberFormatException {
    try {
      return Long.valueOf(s, radix);
    } catch (java.lang.NumberFormatException e) {
      throw new NumberFormatException(e.getMessage(), e);
    }
  }
  
  /**
   * Returns Long object representing the specified long.
   *  
   * @param l a long.
   * 
   * @return an Long instance.
   */
  public static Long valueOfLong(long l) {
    return Long.valueOf(l);
  }
  
  /******************* FLOAT SECTION **************************/
  
  /**
   * Returns a new float initialized to the value represented by the specified String
   * that is a float as defined in section 3.10.2 of The Java Language Specification.
   * 
   * @param s the string to be parsed.
   * 
   * @return  a newly constructed float initialized to the value represented by the string argument
   * 
   * @throws NumberFormatException
   */
  public static float parseFloat(String s) throws NumberFormatException {
    try {
      // Unlike the integer parsers, surrounding whitespace is trimmed and values such as "NaN",
      // "Infinity" and "1e3" are accepted. A null argument throws NullPointerException, which is
      // not wrapped.
      return Float.parseFloat(s);
    } catch (java.lang.NumberFormatException e) {
      throw new NumberFormatException(e.getMessage(), e);
    }
  }
    
  /**
   * Returns a Float object holding the float value represented by the argument string s.
   * 
   * @param s the string to be parsed.
   * 
   * @return  a Float object holding the value represented by the s argument.
   * 
   * @throws NumberFormatException
   */
  public static Float valueOfFloat(String s) throws NumberFormatException  {
    try {
      return Float.valueOf(s);
    } catch (java.lang.NumberFormatException e) {
      throw new NumberFormatException(e.getMessage(), e);
    }
  }
  
  /**
   * Returns Float object representing the specified float.
   *  
   * @param f a float.
   * 
   * @return an Float instance.
   */
  public static Float valueOfFloat(float f)  {
    return Float.valueOf(f);
  }
  
  /******************* DOUBLE SECTION **************************/
  
  /**
   * Returns a new double initialized to the value represented by the specified String
   * that is a double as defined in section 3.10.2 of The Java Language Specification.
   * 
   * @param s the string to be parsed.
   * 
   * @return  a newly constructed double initialized to the value represented by the string argument
   * @throws NumberFormatException
   */
  public static double parseDouble(String s) throws NumberFormatException  {
    try {
      // A null argument throws NullPointerException, which the catch does not wrap, so callers see
      // a different exception type than for a malformed string.
      return Double.parseDouble(s);
    } catch (java.lang.NumberFormatException e) {
      throw new NumberFormatException(e.getMessage(), e);
    }
  }
  
  /**
   * Returns a Double object holding the double value represented by the argument string s.
   * 
   * @param s the string to be parsed.
   * 
   * @return  a Double object holding the value represented by the s argument.
   * 
   * @throws NumberFormatException
   */
  public static Double valueOfDouble(String s)  throws NumberFormatException {
    try {
      // Accepts the same forms as parseDouble, including hex floating literals like "0x1p3" (which
      // is 8.0).
      return Double.valueOf(s);
    } catch (java.lang.NumberFormatException e) {
      throw new NumberFormatException(e.getMessage(), e);
    }
  }
}
