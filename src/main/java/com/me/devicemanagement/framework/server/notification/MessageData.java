package com.me.devicemanagement.framework.server.notification;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Represents a notification message data item
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY, content = JsonInclude.Include.NON_NULL)
public class MessageData {

  //Constants used as message type (user-defined) for supplying the Notification context data.
  public static final String HEADER = "Header"; //No I18N
  /**
   * These are plain string keys. Nothing in this class checks the type field against them.
   */
  public static final String HEADER_MESSAGE = "headerContext"; //No I18N
  public static final String SHORT_MESSAGE = "shortContext"; //No I18N
  public static final String DETAILED_MESSAGE = "detailedContext"; //No I18N
  public static final String MESSAGE_CONTEXT = "messageContext"; //No I18N

  public static final String RESULT = "Result"; //No I18N

  // Message Type
  private final String type; //Type is user/application defined.
  // Message to be displayed
  private final String message; //No I18N
  // Header
  private final String header; //No I18N
  // Short Description
  private final String shortContext; //No I18N
  // Detailed Description
  private final String detailedContext; //No I18N
  // Result Summary
  private final String result; //No I18N

  /**
   * Instantiates a new message data.
   *
   * @param builder the builder
   */
  private MessageData(Builder builder) {
    // No copying or defaulting is needed, because every field is an immutable String reference.
    header = builder.header;
    shortContext = builder.shortContext;
    detailedContext = builder.detailedContext;
    type = builder.type;
    message = builder.message;
    result = builder.result;
  }

  /**
   * Gets the type.
   *
   * @return the type
   */
  public String getType() {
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
   * Gets the header.
   *
   * @return the header
   */
  public String getHeader() {
    return header;
  }

  /**
   * Gets the short description.
   *
   * @return the short description
   */
  public String getShortContext() {
    return shortContext;
  }

  /**
   * Gets the detailed description.
   *
   * @return the detailed description
   */
  public String getDetailedContext() {
    return detailedContext;
  }

  /**
   * Gets the result summary.
   *
   * @return the result summary
   */
  public String getResult() {
    return result;
  }

  /**
   * Returns the string representation of the object
   */
  @Override
  public String toString() {
    // Only type and message are printed. header, the contexts and result never show up in this
    // output.
    return String.format("MessageData {type='%s', message='%s'}", type, message);
  }

  /**
   * Builder class for MessageData.
   */
  public static class Builder {
    private String type;
    private String message;
    private String header;
    private String shortContext;
    private String detailedContext;
    private String result;

    /**
     * Builder.
     */
    public Builder() {}

    /**
     * Builder.
     *
     * @param type the type
     * @param message the message
     * @param header the header
     * @param shortContext the short description
     * @param detailedContext the detailed description
     * @param result the result summary
     */
    Builder(String type, String message, String header, String shortContext, String detailedContext, String result) {
      // All parameters are Strings, so passing them in the wrong positional order still compiles
      // and silently swaps fields. The order is type, message, header, shortContext,
      // detailedContext, result.
      this.header = header;
      this.shortContext = shortContext;
      this.detailedContext = detailedContext;
      this.type = type;
      this.message = message;
      this.result = result;
    }

    /**
     * Type.
     *
     * @param type the type
     * @return the builder
     */
    public Builder type(String type) {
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
     * Header message.
     *
     * @param header the header
     * @return the builder
     */
    public Builder header(String header) {
      this.header = header;
      return this;
    }

    /**
     * Short description.
     *
     * @param shortContext the short description
     * @return the builder
     */
    public Builder shortContext(String shortContext) {
      this.shortContext = shortContext;
      return this;
    }

    /**
     * Detailed description.
     *
     * @param detailedContext the detailed description
     * @return the builder
     */
    public Builder detailedContext(String detailedContext) {
      this.detailedContext = detailedContext;
      return this;
    }

    /**
     * Result summary.
     *
     * @param result the result summary
     * @return the builder
     */
    public Builder result(String result) {
      this.result = result;
      return this;
    }


    /**
     * Builds the message data.
     *
     * @return the message data
     */
    public MessageData build() {
      // Unlike ActionData, nothing is validated. Every field may be null, and an all-null instance
      // serializes as an empty JSON object because of NON_EMPTY.
      return new MessageData(this);
    }

  }

}
