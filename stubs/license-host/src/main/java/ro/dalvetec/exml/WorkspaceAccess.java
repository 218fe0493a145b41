package ro.dalvetec.exml;

/**
 * Stand-in for the desktop editor's workspace, which shows the dialogs of the licence code.
 * The editor is not rebuilt: here a dialog is written to the standard error and answered with its
 * default choice.
 */
public class WorkspaceAccess {

  /**
   * The single workspace.
   */
  private static final WorkspaceAccess INSTANCE = new WorkspaceAccess();

  /**
   * @return The workspace.
   */
  public static WorkspaceAccess getInstance() {
    return INSTANCE;
  }

  /**
   * Shows an error message.
   *
   * @param message The message.
   * @param title The dialog title.
   */
  public void showErrorMessage(String message, String title) {
    System.err.println("[error] " + title + ": " + message);
  }

  /**
   * Shows a warning dialog with buttons and a link.
   *
   * @param title The dialog title.
   * @param message The message.
   * @param buttonNames The button names.
   * @param buttonIds The button ids.
   * @param icon The icon, may be <code>null</code>.
   * @param defaultButtonId The id of the default button.
   * @param linkText The text of the link.
   * @param linkAction What the link does; not run here.
   * @return The id of the chosen button: the default one.
   */
  public int showComplexWarnDialog(String title, String message, String[] buttonNames, int[] buttonIds,
      Object icon, int defaultButtonId, String linkText, Runnable linkAction) {
    System.err.println("[warning] " + title + ": " + message + " [" + linkText + "]");
    return defaultButtonId;
  }
}
