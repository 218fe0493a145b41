package ro.dalvetec.i18n;

import java.util.ResourceBundle;

/**
 * Stand-in for the desktop editor's translation manager: the texts come from the small bundle
 * <code>ro/dalvetec/i18n/translation.properties</code> beside it.
 */
public class TranslationManager {

  /**
   * The texts.
   */
  private static final ResourceBundle TEXTS = ResourceBundle.getBundle("ro.dalvetec.i18n.translation");

  /**
   * Private constructor.
   */
  private TranslationManager() {
  }

  /**
   * @return The translator.
   */
  public static Translator getTranslator() {
    return key -> TEXTS.containsKey(key) ? TEXTS.getString(key) : key;
  }
}
