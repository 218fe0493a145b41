package ro.dalvetec.license.client;

/**
 * The user interface messages of the licence client. The messages the client shows under other
 * names default to the matching implemented ones.
 */
public interface LicenseMessages {

  /**
   * @return The message for a deactivated licence.
   */
  Object deactivatedMessage();

  /**
   * @return The message for a server answer that is not understood.
   */
  Object unknownResponseMessage();

  /**
   * @return The message for a server with no licence.
   */
  Object noLicenseConfiguredMessage();

  /**
   * @return The message for a server whose licences are all in use.
   */
  String maxLicensesMessage();

  /**
   * @return The message for a server that did not answer.
   */
  Object noResponseMessage();

  /**
   * @return The message for a refused request.
   */
  String serverRejectedMessage();

  /**
   * @return The message for a grant without a licence.
   */
  String cannotObtainLicenseMessage();

  /**
   * @return The message for a refused request, with the server's reason in place of "{0}".
   */
  Object rejectedMessage();

  /**
   * @return The message for a server address that is not the activated one.
   */
  Object urlMismatchMessage();

  /**
   * @return The message for a grant without a licence.
   */
  default String noLicensesMessage() {
    // Overriding cannotObtainLicenseMessage also changes this text, unless an implementation
    // overrides this method too.
    return cannotObtainLicenseMessage();
  }

  /**
   * @return The message for a server that did not answer.
   */
  default Object connectingMessage() {
    // Same text as noResponseMessage unless overridden. The return type stays Object to match it.
    return noResponseMessage();
  }

  /**
   * @return The word that starts an error message.
   */
  default String errorPrefix() {
    // A fixed English word, not taken from any other message. The tests expect it followed by ": "
    // at the start of a refusal.
    return "Error";
  }

  /**
   * @return The message for a server whose licences are all in use.
   */
  default String restrictedMessage() {
    // Same text as maxLicensesMessage unless overridden.
    return maxLicensesMessage();
  }

  /**
   * @return The message for a server with no licence.
   */
  default Object notConfiguredMessage() {
    // Same text as noLicenseConfiguredMessage unless overridden.
    return noLicenseConfiguredMessage();
  }

  /**
   * @return The message for a server answer that is not understood.
   */
  default Object unknownMessage() {
    // Same text as unknownResponseMessage unless overridden.
    return unknownResponseMessage();
  }
}
