/*
 * Supplies message content for the framework's message display. Property messages are not changed
 * here, since null is returned. For the remote database access message, the attributes are
 * replaced with a change-password action link that opens a dialog component preloaded with the
 * remote database user name. Other messages pass through with their localized title, content and
 * attributes.
 */
package com.me.ems.onpremise.server.util;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;
import com.me.devicemanagement.onpremise.webclient.admin.RemoteDBAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class DatabaseMsgHandler implements MsgHandler
{
	public static final String REMOTE_DB_MASSAGE = "FW_REMOTE_DB_ACCESS_MSG";
	
    @Override
    public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest request) throws Exception {
        return null;
    }

    @Override
    public Map modifyMessageContent(Row msgTablerow, Long userId, ArrayList<Long> customerIds, MultivaluedMap<String, String> param) throws Exception {
        MessageProvider messageProvider = MessageProvider.getInstance();
		Map msgMap = messageProvider.getI18NMessageMap(msgTablerow);
		String msgName = (String)msgTablerow.get("MSG_NAME");
		String title = (String)msgMap.get("title");
		String content = (String)msgMap.get("content");
		Map msgAttributes = (Map)msgMap.get("messageAttributes");
		// Messages without attributes get an empty map, so the result carries a map rather than
		// null.
		if(msgAttributes == null) {
			msgAttributes = new HashMap();
		}
		// For this message any attributes from the stored message are discarded in favour of a
		// freshly built map.
		if(msgName.equalsIgnoreCase(REMOTE_DB_MASSAGE)) {
			msgAttributes = messageProvider.getMessageAttributeMap(null, I18N.getMsg("dc.common.CHANGE_PWD"), "action", "", "_self"); //No I18N
			// The link entry is looked up under LINK_ plus the map size minus one; for a map with
			// one entry that is LINK_0, and the lookup expects that entry to exist.
			Map componentAtt = (Map) msgAttributes.get("LINK_"+(msgAttributes.size()-1));
			componentAtt.put("componentName", "admin/database-settings/remote-db-access/modify-password-wrapper");
			componentAtt.put("dialogTitle",  I18N.getMsg("dc.remotedbaccess.grant_permission"));
			componentAtt.put("dbAccessUserName", RemoteDBAccessUtil.getRemoteDBUserName());
		}
		msgMap.put("title", title);
		msgMap.put("content", content);
		msgMap.put("messageAttributes", msgAttributes);
		return msgMap;
    }
}
