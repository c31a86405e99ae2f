package com.me.devicemanagement.onpremise.server.websockets;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Tickets that let a client open a web socket to the server: each names the kind of client and the value it
 * is for (WebSocketTicketDetails), and is shown once to the client that asked.
 */
public class WebSocketUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Makes and keeps a new ticket for the client kind and the parameter (e.g. PATCH_DL_STATUS, listener,
     * its id), and answers it; IllegalStateException when it cannot be kept.
     */
    public static String generateTicket(String clientType, String paramName, String paramValue) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        Row row = new Row("WebSocketTicketDetails");
        row.set("TICKET", ticket);
        row.set("CLIENT_TYPE", clientType);
        row.set("PARAM_NAME", paramName);
        row.set("PARAM_VALUE", paramValue);
        row.set("IS_CONNECTED", false);
        row.set("CREATED_TIME", System.currentTimeMillis());
        try {
            DataObject dobj = DataAccess.constructDataObject();
            dobj.addRow(row);
            SyMUtil.getPersistence().add(dobj);
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to keep the web socket ticket for " + clientType, ex);
        }
        return ticket;
    }
}
