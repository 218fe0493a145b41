package ro.dalvetec.license.client;

/**
 * Utility class holding strings handling utility methods.
 */
public final class LicenseStrings
{
  /**
   * Constructor.
   */
  private LicenseStrings()
  {
    // Static helpers only; reflective instantiation is refused too.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Method used for retrieving the user name, using the "user.name" system 
   * property if the supplied user name is not provided.
   * 
   * @param userName Current user name.
   */
  public static String userNameOrDefault(final String userName)
  {
    String name = userName;
    // Only null falls back to the system user name; an empty or blank name is returned unchanged.
    if (name == null) {
      name = System.getProperty("user.name");
    }
    return name;
  }
  
  /**
   * Utility method checking whether the specified string is not null and is not blank.
   *  
   * @param str  The string to check.
   * 
   * @return  <code>true</code> if the specified string is not null and is not blank.
   */
  public static boolean isNotBlank(final String str)
  {
    // Whitespace-only strings count as blank.
    return str != null && !str.trim().isEmpty();
  }
}
