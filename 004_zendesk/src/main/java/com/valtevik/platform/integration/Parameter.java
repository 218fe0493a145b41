package com.valtevik.platform.integration;

/**
 * A parameter that a {@link RepositoryUpdater} asks the user for.
 */
public class Parameter {

  /**
   * The kind of value, which tells the platform how to ask for it.
   */
  public enum ParamType {
    /** Plain text. */
    STRING_TYPE,
    /** Text that is not shown. */
    PASSWORD_TYPE,
    /** <code>true</code> or <code>false</code>. */
    BOOLEAN_TYPE
  }

  private final String name;
  private final String description;
  private final ParamType type;
  /**
   * Not checked against the type, so any object, or null, may be given.
   */
  private final Object defaultValue;

  /**
   * @param name The name under which the value is read from {@link Settings}.
   * @param description What the value is for.
   * @param type The kind of value.
   */
  public Parameter(String name, String description, ParamType type) {
    // A parameter made here has no default, so getDefaultValue returns null.
    this(name, description, type, null);
  }

  /**
   * @param name The name under which the value is read from {@link Settings}.
   * @param description What the value is for.
   * @param type The kind of value.
   * @param defaultValue The value used when none is given.
   */
  public Parameter(String name, String description, ParamType type, Object defaultValue) {
    this.name = name;
    this.description = description;
    this.type = type;
    this.defaultValue = defaultValue;
  }

  /**
   * @return The name under which the value is read from {@link Settings}.
   */
  public String getName() {
    return name;
  }

  /**
   * @return What the value is for.
   */
  public String getDescription() {
    return description;
  }

  /**
   * @return The kind of value.
   */
  public ParamType getType() {
    return type;
  }

  /**
   * @return The value used when none is given, or <code>null</code>.
   */
  public Object getDefaultValue() {
    return defaultValue;
  }
}
