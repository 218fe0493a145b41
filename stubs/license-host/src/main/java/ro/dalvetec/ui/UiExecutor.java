package ro.dalvetec.ui;

/**
 * Stand-in for the desktop editor's event-thread executor. Headless, the action runs at once on
 * the calling thread.
 */
public class UiExecutor {

  /**
   * Private constructor.
   */
  private UiExecutor() {
  }

  /**
   * Runs an action on the user interface thread.
   *
   * @param action The action.
   */
  public static void runOnEdt(Runnable action) {
    action.run();
  }
}
