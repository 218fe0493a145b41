package ro.dalvetec.security;

import java.security.PrivilegedExceptionAction;

/**
 * Stand-in for the desktop editor's sandbox, which runs connections with restricted permissions.
 * There is no security manager here: the action runs directly.
 */
public class Sandbox {

  /**
   * Private constructor.
   */
  private Sandbox() {
  }

  /**
   * Runs an action that connects to a server.
   *
   * @param action The action.
   * @return What the action returns.
   * @throws Exception What the action throws.
   */
  public static Object runInSafeConnectContext(PrivilegedExceptionAction<?> action) throws Exception {
    return action.run();
  }
}
