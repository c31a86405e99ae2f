package com.me.dc.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.v1.model.DCMessage;
import com.me.dc.common.api.v1.model.DCMessageConstants;
import com.me.dc.common.api.v1.model.DCMessageGroup;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The console messages of a page. A page (MsgPage, its PAGE_ID the page number) shows message
 * groups (MsgGroupToPage); a group (MsgGroup) has its kind (MSG_TYPE, one of DCMessageConstants'
 * kinds), the module handler that fills its messages in (MSG_HANDLER, a MsgHandler; none shows the
 * stored title and content), the role whose users see its _WRITE forms (WRITE_ROLE; others see the
 * _READ forms) and whether users may close its messages (IS_CLOSABLE). A message (MsgContent) is
 * shown while it is switched on (MSG_STATUS) for all customers or for one of the user's, and the
 * user has not closed it on the page.
 */
public class DCMessageService {

	private static Logger logger = Logger.getLogger("MessageLogger");

	/** The page's messages for the user, grouped by kind; the bean has no groups when none is shown. */
	public static DCMessage getMessages(Long pageNumber, Long userID, Boolean isAdmin, List<String> userRoleList,
			ArrayList<Long> customerIDList, MultivaluedMap<String, String> userParams) {
		DCMessage dcMessage = new DCMessage();
		dcMessage.setPageNumber(pageNumber);
		Map<String, DCMessageGroup> groups = new LinkedHashMap<>();
		int count = 0;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("MsgContent"));
			query.addJoin(new Join("MsgContent", "MsgGroup", new String[]{"MSG_GROUP_ID"}, new String[]{"MSG_GROUP_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("MsgGroup", "MsgGroupToPage", new String[]{"MSG_GROUP_ID"}, new String[]{"MSG_GROUP_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("MsgGroupToPage", "MsgPage", new String[]{"MSG_PAGE_ID"}, new String[]{"MSG_PAGE_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("MsgContent", "*"));
			query.addSelectColumn(Column.getColumn("MsgGroup", "*"));
			query.setCriteria(new Criteria(Column.getColumn("MsgPage", "PAGE_ID"), pageNumber, QueryConstants.EQUAL));
			DataObject messageDO = SyMUtil.getPersistence().get(query);
			Iterator rows = messageDO.getRows("MsgContent");
			while (rows.hasNext()) {
				Row contentRow = (Row) rows.next();
				Row groupRow = messageDO.getRow("MsgGroup", new Criteria(Column.getColumn("MsgGroup", "MSG_GROUP_ID"), contentRow.get("MSG_GROUP_ID"), QueryConstants.EQUAL));
				Long contentID = (Long) contentRow.get("MSG_CONTENT_ID");
				if (!MessageProvider.isFormForUser((String) contentRow.get("MSG_NAME"), (String) groupRow.get("WRITE_ROLE"), Boolean.TRUE.equals(isAdmin), userRoleList)
						|| !MessageProvider.isShown(contentID, customerIDList) || MessageProvider.isClosed(contentID, userID, pageNumber)) {
					continue;
				}
				Map message = getMessageContent(contentRow, groupRow, userID, customerIDList, userParams);
				if (message == null) {
					continue;
				}
				message.put("messageID", contentID);
				message.put("messageName", contentRow.get("MSG_NAME"));
				message.put("isClosable", Boolean.TRUE.equals(groupRow.get("IS_CLOSABLE")));
				String messageType = groupRow.get("MSG_TYPE") == null ? DCMessageConstants.INFO_MESSAGE : (String) groupRow.get("MSG_TYPE");
				groups.computeIfAbsent(messageType, DCMessageGroup::new).addMessage(message);
				count++;
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Cannot read the messages of page " + pageNumber, ex);
			return null;
		}
		for (DCMessageGroup group : groups.values()) {
			dcMessage.addMessageGroup(group);
		}
		dcMessage.setMessageCount(count);
		dcMessage.setConsiderCount(groups.containsKey(DCMessageConstants.ALERT_MESSAGE));
		return dcMessage;
	}

	/** Whether users may close the message (its group's IS_CLOSABLE); false for an unknown message. */
	public static boolean isMessageClosableByUser(Long messageID) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("MsgContent"));
		query.addJoin(new Join("MsgContent", "MsgGroup", new String[]{"MSG_GROUP_ID"}, new String[]{"MSG_GROUP_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("MsgGroup", "*"));
		query.addSelectColumn(Column.getColumn("MsgContent", "MSG_CONTENT_ID"));
		query.setCriteria(new Criteria(Column.getColumn("MsgContent", "MSG_CONTENT_ID"), messageID, QueryConstants.EQUAL));
		Row groupRow = SyMUtil.getPersistence().get(query).getRow("MsgGroup");
		return groupRow != null && Boolean.TRUE.equals(groupRow.get("IS_CLOSABLE"));
	}

	/** The message as its group's handler fills it in (null: not shown now), or as stored. */
	private static Map getMessageContent(Row contentRow, Row groupRow, Long userID, ArrayList<Long> customerIDList,
			MultivaluedMap<String, String> userParams) throws Exception {
		String handlerClass = (String) groupRow.get("MSG_HANDLER");
		if (handlerClass == null || handlerClass.trim().isEmpty()) {
			return MessageProvider.getInstance().getI18NMessageMap(contentRow);
		}
		MsgHandler handler = (MsgHandler) Class.forName(handlerClass.trim()).getDeclaredConstructor().newInstance();
		return handler.modifyMessageContent(contentRow, userID, customerIDList, userParams);
	}
}
