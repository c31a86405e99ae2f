package com.adventnet.sym.webclient.message;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's messages: the framework's message provider (show, hide, close, link attributes) with
 * the message-component links and the message content map that the product's handlers build.
 */
public class MessageProvider extends com.me.devicemanagement.framework.webclient.message.MessageProvider {

    private static Logger logger = Logger.getLogger("MessageLogger");

    private static MessageProvider provider = null;

    public static synchronized MessageProvider getInstance() {
        if (provider == null) {
            provider = new MessageProvider();
        }
        return provider;
    }

    /**
     * Adds the next link tag (LINK_n, n the map's size) as a client component: its text, the
     * component to render and the payload handed to it.
     */
    public Map getMessageComponentAttributeMap(Map messageAttributes, String text, String componentName, Map payload) {
        Map attributes = messageAttributes != null ? messageAttributes : new HashMap();
        Map component = new HashMap();
        component.put("text", text);
        component.put("type", "component");
        component.put("componentName", componentName);
        component.put("payload", payload != null ? payload : new HashMap());
        attributes.put("LINK_" + attributes.size(), component);
        return attributes;
    }

    /** The message as the handlers return it: title, content and its link attributes. */
    public Map getMessageContentMap(Map messageAttributes, String title, String content) {
        Map message = new HashMap();
        message.put("title", title);
        message.put("content", content);
        message.put("messageAttributes", messageAttributes != null ? messageAttributes : new HashMap());
        return message;
    }

    /** Whether the signed-in user closed the message on the page (a MsgContentUserStatus row). */
    public boolean isUserClosedMessage(String messageName, String pageName) {
        try {
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            SelectQuery query = new SelectQueryImpl(Table.getTable("MsgContent"));
            query.addJoin(new Join("MsgContent", "MsgContentUserStatus", new String[]{"MSG_CONTENT_ID"}, new String[]{"MSG_CONTENT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("MsgContent", "MsgGroupToPage", new String[]{"MSG_GROUP_ID"}, new String[]{"MSG_GROUP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("MsgGroupToPage", "MsgPage", new String[]{"MSG_PAGE_ID"}, new String[]{"MSG_PAGE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MsgContent", "MSG_CONTENT_ID"));
            query.setCriteria(new Criteria(Column.getColumn("MsgContent", "MSG_NAME"), messageName, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MsgPage", "MSG_PAGE_NAME"), pageName, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("MsgContentUserStatus", "USER_ID"), userID, QueryConstants.EQUAL)));
            return DBUtil.getRecordCount(query) > 0;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading the close state of " + messageName, ex);
        }
        return false;
    }
}
