package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

/**
 * A module's part in its console messages: before a message is shown, it fills in or changes the message's text and
 * attributes for the user and customers it is shown to.
 */
public interface MsgHandler {

    /** The message's properties as shown in the classic console, changed for the request. */
    Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest request) throws Exception;

    /** The message (its "content" and "messageAttributes", as MessageProvider.getI18NMessageMap gives them) for the user and customers. */
    Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerIDList, MultivaluedMap<String, String> userDefinedAttributes) throws Exception;
}
