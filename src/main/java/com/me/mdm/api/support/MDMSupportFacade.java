package com.me.mdm.api.support;

import com.me.dc.server.api.v1.service.LiveChatService;

import org.json.JSONObject;

/**
 * The support details the MDM console hands to a support chat: the server's product, licence and
 * managed-count details, as the live chat service gathers them.
 */
public class MDMSupportFacade {

    public JSONObject getChatDetails() {
        return new JSONObject(new LiveChatService().liveChatDetails());
    }
}
