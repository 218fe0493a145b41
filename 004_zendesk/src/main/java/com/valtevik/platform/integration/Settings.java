package com.valtevik.platform.integration;

import java.util.Map;

/**
 * The values that the platform collected for the parameters of a {@link RepositoryUpdater}.
 */
public class Settings {

  private final Map<String, String> values;

  /**
   * @param values The values by parameter name.
   */
  public Settings(Map<String, String> values) {
    // The map is kept, not copied, so later changes to it show in what this returns.
    this.values = values;
  }

  /**
   * @param name The parameter name.
   * @return The value, or <code>null</code> if it was not given.
   */
  public String getParameterValue(String name) {
    return values.get(name);
  }
}
