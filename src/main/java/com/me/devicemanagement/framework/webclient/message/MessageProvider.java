package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The console's messages (MsgContent, one a MSG_NAME; a message may come in a _READ and a _WRITE form for users who
 * can only look or can act). A message is hidden for all customers (MsgToGlobalStatus) or for one
 * (MsgToCustomerStatus), MSG_STATUS false while hidden; a user who closes a message on a page no longer sees it
 * there (MsgContentUserStatus).
 */
public class MessageProvider {

    private static final Logger LOGGER = Logger.getLogger("MessageLogger");

    private static MessageProvider messageProvider = null;

    public static synchronized MessageProvider getInstance() {
        if (messageProvider == null) {
            messageProvider = new MessageProvider();
        }
        return messageProvider;
    }

    /** The ids of the message and of its _READ and _WRITE forms. */
    private static List<Long> contentIDs(String messageName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("MsgContent", "MSG_NAME"),
                new String[]{messageName, messageName + "_READ", messageName + "_WRITE"}, QueryConstants.IN);
        DataObject dobj = SyMUtil.getPersistence().get("MsgContent", criteria);
        List<Long> ids = new ArrayList<>();
        Iterator iterator = dobj.getRows("MsgContent");
        while (iterator.hasNext()) {
            ids.add((Long) ((Row) iterator.next()).get("MSG_CONTENT_ID"));
        }
        return ids;
    }

    private static void setStatus(String messageName, Long customerID, boolean shown) {
        String table = customerID == null ? "MsgToGlobalStatus" : "MsgToCustomerStatus";
        try {
            for (Long contentID : contentIDs(messageName)) {
                Criteria criteria = new Criteria(Column.getColumn(table, "MSG_CONTENT_ID"), contentID, QueryConstants.EQUAL);
                if (customerID != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn(table, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
                }
                DataObject dobj = SyMUtil.getPersistence().get(table, criteria);
                if (dobj.isEmpty()) {
                    Row row = new Row(table);
                    row.set("MSG_CONTENT_ID", contentID);
                    if (customerID != null) {
                        row.set("CUSTOMER_ID", customerID);
                    }
                    row.set("MSG_STATUS", shown);
                    DataObject added = DataAccess.constructDataObject();
                    added.addRow(row);
                    SyMUtil.getPersistence().add(added);
                } else {
                    Row row = dobj.getFirstRow(table);
                    row.set("MSG_STATUS", shown);
                    dobj.updateRow(row);
                    SyMUtil.getPersistence().update(dobj);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to " + (shown ? "show" : "hide") + " message " + messageName, ex);
        }
    }

    public void hideMessage(String messageName) {
        setStatus(messageName, null, false);
    }

    /** Hides the message for the customer; for all customers when the customer is null. */
    public void hideMessage(String messageName, Long customerID) {
        setStatus(messageName, customerID, false);
    }

    public void hideMessageForCustomers(String messageName, List<Long> customerIDs) {
        for (Long customerID : customerIDs) {
            setStatus(messageName, customerID, false);
        }
    }

    public void unhideMessage(String messageName) {
        setStatus(messageName, null, true);
    }

    public void unhideMessage(String messageName, Long customerID) {
        setStatus(messageName, customerID, true);
    }

    /**
     * Records that the user closed the message on the page; true when it is recorded.
     */
    public boolean closeMsgForUser(Long userID, Long messageContentID, Long pageID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("MsgContentUserStatus", "MSG_CONTENT_ID"), messageContentID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MsgContentUserStatus", "USER_ID"), userID, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("MsgContentUserStatus", "PAGE_ID"), pageID, QueryConstants.EQUAL));
            if (SyMUtil.getPersistence().get("MsgContentUserStatus", criteria).isEmpty()) {
                Row row = new Row("MsgContentUserStatus");
                row.set("MSG_CONTENT_ID", messageContentID);
                row.set("USER_ID", userID);
                row.set("PAGE_ID", pageID);
                DataObject added = DataAccess.constructDataObject();
                added.addRow(row);
                SyMUtil.getPersistence().add(added);
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to close message " + messageContentID + " for user " + userID, ex);
            return false;
        }
    }

    /**
     * As closeMsgForUser; the customer only names whose console the user closed it in.
     */
    public boolean closeMsgForUser(Long userID, Long messageContentID, Long pageID, Long customerID) {
        return closeMsgForUser(userID, messageContentID, pageID);
    }

    /**
     * The messages (MsgContent rows) the user is shown on the page (MsgPage.PAGE_ID): those of the groups on the page
     * (MsgGroupToPage) in the form for the user (a _WRITE form for administrators and users of the group's WRITE_ROLE,
     * or when it has none, a _READ form for the others), switched on for all customers or for one of the customers,
     * and not closed by the user on the page.
     */
    public DataObject getMessageDataObject(Long pageNumber, Long userID, boolean isAdmin, ArrayList<Long> customerIDs, List<String> userRoles) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MsgContent"));
        query.addJoin(new Join("MsgContent", "MsgGroup", new String[]{"MSG_GROUP_ID"}, new String[]{"MSG_GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MsgGroup", "MsgGroupToPage", new String[]{"MSG_GROUP_ID"}, new String[]{"MSG_GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MsgGroupToPage", "MsgPage", new String[]{"MSG_PAGE_ID"}, new String[]{"MSG_PAGE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("MsgContent", "*"));
        query.addSelectColumn(Column.getColumn("MsgGroup", "*"));
        query.setCriteria(new Criteria(Column.getColumn("MsgPage", "PAGE_ID"), pageNumber, QueryConstants.EQUAL));
        DataObject pageDO = SyMUtil.getPersistence().get(query);
        DataObject messageDO = DataAccess.constructDataObject();
        Iterator rows = pageDO.getRows("MsgContent");
        while (rows.hasNext()) {
            Row contentRow = (Row) rows.next();
            Row groupRow = pageDO.getRow("MsgGroup", new Criteria(Column.getColumn("MsgGroup", "MSG_GROUP_ID"), contentRow.get("MSG_GROUP_ID"), QueryConstants.EQUAL));
            Long contentID = (Long) contentRow.get("MSG_CONTENT_ID");
            if (isFormForUser((String) contentRow.get("MSG_NAME"), (String) groupRow.get("WRITE_ROLE"), isAdmin, userRoles)
                    && isShown(contentID, customerIDs) && !isClosed(contentID, userID, pageNumber)) {
                messageDO.addRow(contentRow);
            }
        }
        return messageDO;
    }

    /** A _WRITE form is for the users of the group's write role (and administrators), a _READ form for the others. */
    public static boolean isFormForUser(String messageName, String writeRole, boolean isAdmin, List<String> userRoles) {
        boolean canWrite = isAdmin || writeRole == null || (userRoles != null && userRoles.contains(writeRole));
        if (messageName.endsWith("_WRITE")) {
            return canWrite;
        }
        return !messageName.endsWith("_READ") || !canWrite;
    }

    /** Switched on for all customers, or for one of the customers. */
    public static boolean isShown(Long contentID, List<Long> customerIDs) throws Exception {
        Criteria globalCriteria = new Criteria(Column.getColumn("MsgToGlobalStatus", "MSG_CONTENT_ID"), contentID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MsgToGlobalStatus", "MSG_STATUS"), Boolean.TRUE, QueryConstants.EQUAL));
        if (!SyMUtil.getPersistence().get("MsgToGlobalStatus", globalCriteria).isEmpty()) {
            return true;
        }
        if (customerIDs == null || customerIDs.isEmpty()) {
            return false;
        }
        Criteria criteria = new Criteria(Column.getColumn("MsgToCustomerStatus", "MSG_CONTENT_ID"), contentID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MsgToCustomerStatus", "CUSTOMER_ID"), customerIDs.toArray(), QueryConstants.IN))
                .and(new Criteria(Column.getColumn("MsgToCustomerStatus", "MSG_STATUS"), Boolean.TRUE, QueryConstants.EQUAL));
        return !SyMUtil.getPersistence().get("MsgToCustomerStatus", criteria).isEmpty();
    }

    /** Closed by the user on the page. */
    public static boolean isClosed(Long contentID, Long userID, Long pageNumber) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("MsgContentUserStatus", "MSG_CONTENT_ID"), contentID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MsgContentUserStatus", "USER_ID"), userID, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("MsgContentUserStatus", "PAGE_ID"), pageNumber, QueryConstants.EQUAL));
        return !SyMUtil.getPersistence().get("MsgContentUserStatus", criteria).isEmpty();
    }

    /**
     * Adds the next link (LINK_n, n the map's size) to the message's attributes: its text, its type ("link"), where
     * it leads and the window it opens in.
     */
    public Map getMessageAttributeMap(Map messageAttributes, String text, String type, String url, String target) {
        Map attributes = messageAttributes != null ? messageAttributes : new HashMap();
        Map link = new HashMap();
        link.put("text", text);
        link.put("type", type);
        link.put("url", url);
        link.put("target", target);
        attributes.put("LINK_" + attributes.size(), link);
        return attributes;
    }

    /**
     * The message of a MsgContent row in the user's language: title and content looked up as message keys.
     */
    public Map getI18NMessageMap(Row msgContentRow) throws Exception {
        Map message = new HashMap();
        message.put("title", I18N.getMsg((String) msgContentRow.get("MSG_TITLE")));
        message.put("content", I18N.getMsg((String) msgContentRow.get("MSG_CONTENT")));
        message.put("messageAttributes", new HashMap());
        return message;
    }
}
