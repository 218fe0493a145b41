package ro.dalvetec.i18n;

/**
 * Stand-in for the desktop editor's translator of user interface texts.
 */
public interface Translator {

  /**
   * @param key The text key.
   * @return The text, or the key when there is none.
   */
  String getString(String key);
}
