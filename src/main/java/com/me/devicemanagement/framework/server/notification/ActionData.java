package com.me.devicemanagement.framework.server.notification;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Represents a notification action data item
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY, content = JsonInclude.Include.NON_NULL)
public class ActionData {

  // name - Name of the action
  private final String name;
  // displayName - Text to be displayed
  private final String displayName;
  // url - Redirect URL.
  private final String url;
  // actionName - Calling function name.
  private final String actionName;

  /**
   * Instantiates a new action data.
   *
   * @param builder the builder
   */
  private ActionData(Builder builder) {
    name = builder.name;
    displayName = builder.displayName;
    url = builder.url;
    actionName = builder.actionName;
  }

  /**
   * Gets the name.
   *
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the display name.
   *
   * @return the display name
   */
  public String getDisplayName() {
    return displayName;
  }

  /**
   * Gets the url.
   *
   * @return the url
   */
  public String getUrl() {
    return url;
  }

  /**
   * Gets the action name.
   *
   * @return the action name
   */
  public String getActionName() {
    return actionName;
  }

  /**
   * Returns the string representation of the object
   */
  @Override
  public String toString() {
    // String.format prints unset fields as the text null, not as an empty string.
    return String.format("ActionData{name='%s', displayName='%s', url='%s', actionName='%s'}", name, displayName, url, actionName);
  }

  /**
   * Builder class for ActionData.
   */
  public static class Builder {
    /**
     * All fields start null. url and actionName may stay null; NON_EMPTY then leaves them out of
     * the JSON.
     */
    private String name;
    private String displayName;
    private String url;
    private String actionName;

    /**
     * Instantiates a new builder.
     */
    public Builder() {}

    /**
     * Instantiates a new builder.
     *
     * @param name the name
     * @param displayName the display name
     * @param url the url
     * @param actionName the action name
     */
    Builder(String name, String displayName, String url, String actionName) {
      // This package-private constructor skips the setters but not validation, because build()
      // still checks name and displayName.
      this.name = name;
      this.displayName = displayName;
      this.url = url;
      this.actionName = actionName;
    }

    /**
     * Name.
     *
     * @param name the name
     * @return the builder
     */
    public Builder name(String name) {
      this.name = name;
      return this;
    }

    /**
     * Display name.
     *
     * @param displayName the display name
     * @return the builder
     */
    public Builder displayName(String displayName) {
      this.displayName = displayName;
      return this;
    }

    /**
     * Url.
     *
     * @param url the url
     * @return the builder
     */
    public Builder url(String url) {
      this.url = url;
      return this;
    }

    /**
     * Action name.
     *
     * @param actionName the action name
     * @return the builder
     */
    public Builder actionName(String actionName) {
      this.actionName = actionName;
      return this;
    }

    /**
     * Builds the action data.
     *
     * @return the action data
     */
    public ActionData build() {
      // Validation runs before construction, so no ActionData ever exists with a null name or
      // displayName.
      validate();
      return new ActionData(this);
    }

    /**
     * Validate.
     */
    private void validate() throws IllegalStateException {
      // Create a StringBuilder to accumulate all error messages.
      StringBuilder builder = new StringBuilder(0);
      // Every missing property is appended before throwing, so one exception reports all of them.
      // Empty strings pass; only null is rejected.
      if (name == null) {
        builder.append("The property \"name\" is null. Please set the value by \"name()\". The properties \"name\", \"displayName\" are required.");
      }
      if (displayName == null) {
        builder.append("The property \"displayName\" is null. Please set the value by \"displayName()\". The properties \"name\", \"displayName\" are required.");
      }
      if (builder.length() > 0) {
        throw new IllegalStateException(builder.toString());
      }
    }

  }

}
