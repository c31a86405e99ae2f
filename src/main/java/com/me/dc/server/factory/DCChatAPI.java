/*
 * Declares the chat operations the server relies on: building chat sessions and request data,
 * checking users, ending chats, bulk deleting chatlets, and supplying static script and style URLs
 * and the integration flag. Callers obtain an implementation through
 * DCApiFactoryProvider.getDcChatApi, which caches one instance.
 */
package com.me.dc.server.factory;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public interface DCChatAPI {
    
    public HashMap createChatDetails(Map<String, Object> requestParams , HashMap hashMap) throws Exception;
    
    public DataObject getChatRequestDo(Map requestParams);
    
    public boolean isValidChatUser(String userName , String sessionId);
    
    public void disconnectChat(HashMap chatdetails);
    
    public String constructPathForSessionID(String sessionID, long customerID);
    
    public JSONObject bulkDeleteChatlet(ArrayList chatletsIDList,ArrayList userIDList);

    public String getChatUserId(String username);
    
    public String getWmsBarJsStaticUrl();
    
    public String getWmsBarCssStaticUrl();
    
    public boolean isChatletIntegrationEnabled();

    public String getZUIDForChat();
}
