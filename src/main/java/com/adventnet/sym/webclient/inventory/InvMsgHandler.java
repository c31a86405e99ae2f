/*
 * Tailors inventory notification messages before they are shown. modifyMessageContent takes the
 * localized content and attribute map for a message row. It rewrites the content for the
 * email-alert messages based on the product edition, and for the scan-not-done message based on
 * the first customer's scan state. It then returns the map, or null to suppress the scan message
 * once a scan exists. The legacy properties method always returns null.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class InvMsgHandler implements MsgHandler {
	private Logger logger = Logger.getLogger(InvMsgHandler.class.getName());
	
	/**
	 * Adjusts the content and attributes of inventory messages.
	 * 
	 * 
	 * @param msgContentRow
	 *            row object from MsgContent Table
	 * @param userID
	 *            user ID
	 * @param customerIDList
	 *            customer IDs; the first one is used
	 * @param userDefinedAttributes
	 *            user defined message attributes
	 * @return Map which contains content and attributes of the message, or null
	 *         when the scan message does not apply
	 * @exception Exception
	 *                if any error occurs
	 */
	@Override
	public Map modifyMessageContent(Row msgContentRow, Long userID,
			ArrayList<Long> customerIDList,
			MultivaluedMap<String, String> userDefinedAttributes)
			throws Exception {
		String msgName = (String) msgContentRow.get("MSG_NAME");
		Map msgMap = MessageProvider.getInstance().getI18NMessageMap(
				msgContentRow);
		String msgContent = (String) msgMap.get("content");
		Map msgAttributeMap = (Map) msgMap.get("messageAttributes");
		// Only the first customer ID is used; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		Long customerID = customerIDList.get(0);
		if(msgName.equalsIgnoreCase("ENABLE_EMAIL_ALERTS_WRITE")){
			Boolean prof = LicenseProvider.getInstance().isProfessionalEdition();
			if(!prof){
				// The placeholder is numbered by the current attribute count, so it takes the next
				// free index; for example, two existing attributes give #{LINK_2}.
				String link = " #{LINK_" + msgAttributeMap.size() + "} ";
				msgContent = msgContent + link;
				Map newAttributeMap =MessageProvider.getInstance().getMessageAttributeMap(msgAttributeMap, I18N.getMsg("dc.inv.msg.email_not_enabled.content2", new Object[0]), "link", "/webclient#/uems/inventory/configure-alerts", "_self");
				msgMap.put("messageAttributes", newAttributeMap);
			}
			else{
				// In the professional edition, the content is replaced by a different message plus
				// the link rather than appended to.
				String link = " #{LINK_" + msgAttributeMap.size() + "} ";
				msgContent = I18N.getMsg("dc.inv.msg.email_not_enabled_prof.content1", new Object[0]) + link;
				Map newAttributeMap =MessageProvider.getInstance().getMessageAttributeMap(msgAttributeMap, I18N.getMsg("dc.inv.msg.email_not_enabled.content2", new Object[0]), "link", "/webclient#/uems/inventory/configure-alerts", "_self");
				msgMap.put("messageAttributes", newAttributeMap);
			}
		}
		
		if(msgName.equalsIgnoreCase("ENABLE_EMAIL_ALERTS_READ")){
			Boolean prof = LicenseProvider.getInstance().isProfessionalEdition();
			// Read-only users get no link, only text telling them to contact an administrator,
			// with wording chosen by edition.
			if(prof){
				msgContent = I18N.getMsg("dc.inv.msg.email_not_enabled_prof.content1", new Object[0])+ I18N.getMsg("dc.common.msg.contact_admin_to_enable", new Object[0]);
			}else{
				msgContent = I18N.getMsg("dc.inv.msg.email_not_enabled.content1", new Object[0])+ I18N.getMsg("dc.common.msg.contact_admin_to_enable", new Object[0]);
			}
		}
		
		if(msgName.equalsIgnoreCase("SCAN_NOT_DONE_WRITE")){
			// Returning null signals the caller to drop the message entirely once inventory has
			// been scanned for this customer.
			Boolean isInventoryScanDone = InvDBUtil.isInventoryScanDone(customerID);
			if(isInventoryScanDone){
				return null;
			}else{
				msgContent = I18N.getMsg("dc.inv.msg.scan_not_performed.content1", new Object[0]);
			}
		}
		// Content is written back for every message, so names not handled above keep their
		// localized text unchanged.
		msgMap.put("content", msgContent);
		return msgMap;
	}

	@Override
	@Deprecated
	public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest request) throws Exception {
		// Deprecated hook that ignores its inputs and always returns null.
		return null;
	}

}
