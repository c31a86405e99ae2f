package com.me.devicemanagement.framework.server.notification;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container class to hold the Notification Data.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY, content = JsonInclude.Include.NON_NULL)
public class NotificationData {

  private final String name;
  /**
   * Boxed Boolean, so an unset value stays null and validate() can reject it.
   */
  private final Boolean isClosable;
  private final NotificationType type;
  private final String message;
  private final String title;
  private final List<ActionData> actionData;
  private final Map<String, Object> additionalData;
  private final MessageData messageData;

  /**
   * Instantiates a new notification data.
   *
   * @param builder the builder
   */
  private NotificationData(Builder builder) {
    name = builder.name;
    isClosable = builder.isClosable;
    type = builder.type;
    message = builder.message;
    title = builder.title;
    // The list and map are shared with the builder, not copied. Adding through the same builder
    // after build() also changes this instance once the builder holds its own ArrayList or
    // HashMap.
    actionData = builder.actionData;
    additionalData = builder.additionalData;
    messageData = builder.messageData;
  }

  /**
   * Gets an unvalidated, empty instance of NotificationData.
   * @return the empty instance
   */
  public static NotificationData getDummyInstance(){
    // Skips validate(), so name, isClosable, type and message are null. actionData and
    // additionalData are the empty defaults.
    return new NotificationData(new NotificationData.Builder());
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
   * Checks if is closable.
   *
   * @return the checks if is closable
   */
  public Boolean getIsClosable() {
    return isClosable;
  }

  /**
   * Gets the type.
   *
   * @return the type
   */
  public NotificationType getType() {
    return type;
  }

  /**
   * Gets the message.
   *
   * @return the message
   */
  public String getMessage() {
    return message;
  }

  /**
   * Gets the title.
   *
   * @return the title
   */
  public String getTitle() {
    return title;
  }

  /**
   * Gets the action data.
   *
   * @return the action data
   */
  public List<ActionData> getActionData() {
    // Return a read-only view of the list
    return Collections.unmodifiableList(actionData);
  }

  /**
   * Gets the additional data.
   *
   * @return the additional data
   */
  public Map<String, Object> getAdditionalData() {
    // Returned without a read-only wrapper, unlike getActionData(), so callers receive the same
    // map the builder held.
    return additionalData;
  }

  /**
   * Gets the message data.
   *
   * @return the message data
   */
  public MessageData getMessageData() {
    return messageData;
  }

  /**
   * Returns the string representation of the object
   */
  @Override
  public String toString() {
    return String.format("NotificationData{name='%s', isClosable=%s, type=%s, message='%s', title='%s', actionData=%s, additionalData=%s, messageData=%s}", name, isClosable, type, message, title, actionData, additionalData, messageData);
  }

  /**
   * To be used as the output format for NotificationData.
   * JsonProperty is used to aid the serialization on Rest API.
   */
  public enum NotificationType {
    /**
     * The JSON names differ in case. PROMOTION and WARNING serialize as "Promotion" and "Warning",
     * the others in lower case. Clients must match these exact strings.
     */
    @JsonProperty("info") INFO, @JsonProperty("security") SECURITY, @JsonProperty("custom") CUSTOM, @JsonProperty("Promotion") PROMOTION, @JsonProperty("Warning") WARNING
  }

  /**
   * Builder class for NotificationData.
   */
  public static class Builder {
    private String name;
    private Boolean isClosable;
    private NotificationType type;
    private String message;
    private String title;
    /**
     * Empty defaults keep the getters non-null and let NON_EMPTY omit both from the JSON.
     */
    private List<ActionData> actionData = Collections.emptyList();
    private Map<String, Object> additionalData = Collections.emptyMap();
    private MessageData messageData;

    /**
     * Instantiates a new notification data builder.
     */
    public Builder() {}

    /**
     * Instantiates a new builder.
     *
     * @param name the name
     * @param isClosable the checks if is closable
     * @param type the type
     * @param message the message
     * @param title the title
     * @param actionData the action data
     * @param messageData the message data
     */
    Builder(String name, Boolean isClosable, NotificationType type, String message, String title, List<ActionData> actionData, MessageData messageData) {
      // additionalData is not a parameter here, so it stays the empty default.
      this.name = name;
      this.isClosable = isClosable;
      this.type = type;
      this.message = message;
      this.title = title;
      this.actionData = actionData;
      this.messageData = messageData;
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
     * Checks if is closable.
     *
     * @param isClosable the checks if is closable
     * @return the builder
     */
    public Builder isClosable(Boolean isClosable) {
      this.isClosable = isClosable;
      return this;
    }

    /**
     * Type.
     *
     * @param type the type
     * @return the builder
     */
    public Builder type(NotificationType type) {
      this.type = type;
      return this;
    }

    /**
     * Message.
     *
     * @param message the message
     * @return the builder
     */
    public Builder message(String message) {
      this.message = message;
      return this;
    }

    /**
     * Title.
     *
     * @param title the title
     * @return the builder
     */
    public Builder title(String title) {
      this.title = title;
      return this;
    }

    /**
     * Action data.
     *
     * @param actionData the action data
     * @return the builder
     */
    public Builder actionData(List<ActionData> actionData) {
      // Must not be null, because addActionData() and getActionData() both dereference the list. A
      // non-empty immutable list makes addActionData() throw UnsupportedOperationException.
      this.actionData = actionData;
      return this;
    }

    /**
     * Adds the action data.
     *
     * @param actionData the action data
     * @return the builder
     */
    public Builder addActionData(ActionData actionData) {
      // Any empty list is replaced, including one the caller passed in. Later adds then no longer
      // reach that list.
      if (this.actionData.isEmpty()) {
        // Replace the immutable empty default with a mutable list
        this.actionData = new ArrayList<ActionData>(4);
      }
      this.actionData.add(actionData);
      return this;
    }

    /**
     * Additional data.
     *
     * @param additionalData the additional data
     * @return the builder
     */
    public Builder additionalData(Map<String, Object> additionalData) {
      this.additionalData = additionalData;
      return this;
    }

    /**
     * Adds the additional data.
     *
     * @param key the key
     * @param value the value
     * @return the builder
     */
    public Builder addAdditionalData(String key, Object value) {
      // Same rule as addActionData(). A duplicate key overwrites the earlier value.
      if (additionalData.isEmpty()) {
        // Replace the immutable empty default with a mutable map
        additionalData = new HashMap<>();
      }
      additionalData.put(key, value);
      return this;
    }

    /**
     * Adds the message.
     *
     * @param messageData the MessageData object
     * @return the builder
     */
    public Builder addMessage(MessageData messageData) {
      // Replaces any earlier MessageData; only one is held.
      this.messageData = messageData;
      return this;
    }

    /**
     * Builds the notification data.
     *
     * @return the notification data
     */
    public NotificationData build() {
      validate();
      return new NotificationData(this);
    }

    /**
     * Validate.
     * @throws IllegalStateException If any NotificationData required property is not set.
     */
    private void validate() throws IllegalStateException {
      // Create a StringBuilder to accumulate all error messages.
      StringBuilder builder = new StringBuilder(0);
      // title and messageData are optional. All missing required properties are collected before
      // one exception is thrown.
      if (name == null) {
        builder.append("The property \"name\" is null. Please set the value by \"name()\". The properties \"name\", \"isClosable\", \"type\" and \"message\" are required.");
      }
      if (isClosable == null) {
        builder.append("The property \"isClosable\" is null. Please set the value by \"isClosable()\". The properties \"name\", \"isClosable\", \"type\" and \"message\" are required.");
      }
      if (type == null) {
        builder.append("The property \"type\" is null. Please set the value by \"type()\". The properties \"name\", \"isClosable\", \"type\" and \"message\" are required.");
      }
      if (message == null) {
        builder.append("The property \"message\" is null. Please set the value by \"message()\". The properties \"name\", \"isClosable\", \"type\" and \"message\" are required.");
      }
      if (builder.length() > 0) {
        throw new IllegalStateException(builder.toString());
      }
    }
  }

}
