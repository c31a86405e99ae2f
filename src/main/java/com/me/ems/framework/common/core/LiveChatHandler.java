package com.me.ems.framework.common.core;

import java.util.Map;

/**
 * Adds a product's own details to the details the live chat is opened with.
 */
public interface LiveChatHandler {

    void getProductSpecificLiveChatData(Map<String, Object> detailsMap);
}
