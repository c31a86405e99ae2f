/*
 * Adjusts inventory messages before they are shown, picking a branch by the row's MSG_NAME. For
 * each name it handles, the method either rewrites the content, or the content and its link
 * attributes, using the user's license edition, role, or the customer's inventory scan state. It
 * returns the updated map, or null when the name is not handled or its condition is not met. The
 * older Properties-based hook returns null.
 */
package com.adventnet.sym.webclient.message;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.webclient.patch.PatchMessageHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class InvTempMsgHandler implements MsgHandler {
	
	/**
	 * The logger is registered under PatchMessageHandler's class name, so any output from it
	 * appears under that category and not under this class.
	 */
	private Logger logger = Logger.getLogger(PatchMessageHandler.class.getName());
	
	
	/**
	 * The method starts from MessageProvider's localized map for the row, which holds "content"
	 * and "messageAttributes". It mutates that map in place and returns it, or returns null.
	 */
	@Override
	public Map modifyMessageContent(Row msgContentRow, Long userID,  ArrayList<Long> customerIDList, MultivaluedMap<String, String> userDefinedAttributes) throws Exception {
	String msgName = (String) msgContentRow.get("MSG_NAME");
    Map invMsgMap = MessageProvider.getInstance().getI18NMessageMap(msgContentRow);
    String msgContent = (String) invMsgMap.get("content");	
	Long loginId = DCCoreUserHandler.getLoginIDForUserID(userID);
	Map msgAttributeMap = (Map) invMsgMap.get("messageAttributes");
	// Only the first customer is used. An empty list throws IndexOutOfBoundsException here, before
	// any name is checked.
	Long customerID = customerIDList.get(0);
	if(msgName.equalsIgnoreCase("ENABLE_EMAIL_ALERTS_WRITE")){
		boolean isRegisteredLicense =LicenseProvider.getGeneralLicenseAPI().isRegisteredLicense();
		// A user counts as professional only with a registered license that is also the
		// professional edition, so an unregistered license always takes the non-professional path.
		boolean prof =	isRegisteredLicense && LicenseProvider.getInstance().isProfessionalEdition();
		if(!prof){
			// The placeholder index is the current attribute count. With two existing attributes
			// the text gains " #{LINK_2} ", one past the last zero-based slot, and the new link
			// attribute is built from that same map.
			String link = " #{LINK_"+msgAttributeMap.size()+"} ";
			msgContent = msgContent+link;
			Map newAttributeMap = MessageProvider.getInstance().getMessageAttributeMap(msgAttributeMap, I18N.getMsg("dc.inv.msg.email_not_enabled.content2"), "link", "/webclient#/uems/inventory/configure-alerts", "_self");
            invMsgMap.put("messageAttributes", newAttributeMap);
		}else{
			String link = " #{LINK_"+msgAttributeMap.size()+"} ";
			// The professional branch replaces the stored content with edition-specific text
			// instead of appending to it, then adds the same configure-alerts link.
			msgContent =  I18N.getMsg("dc.inv.msg.email_not_enabled_prof.content1") + link;
			Map newAttributeMap = MessageProvider.getInstance().getMessageAttributeMap(msgAttributeMap, I18N.getMsg("dc.inv.msg.email_not_enabled.content2"), "link", "/webclient#/uems/inventory/configure-alerts", "_self");
            invMsgMap.put("messageAttributes", newAttributeMap);
		}
		invMsgMap.put("content", msgContent);
		return invMsgMap;
	}else if(msgName.equalsIgnoreCase("ENABLE_EMAIL_ALERTS_READ")){
			boolean isRegisteredLicense =LicenseProvider.getGeneralLicenseAPI().isRegisteredLicense();
			boolean prof =	isRegisteredLicense && LicenseProvider.getInstance().isProfessionalEdition();
				if(prof){
					msgContent =  I18N.getMsg("dc.inv.msg.email_not_enabled_prof.content1")+""+ I18N.getMsg("dc.common.msg.contact_admin_to_enable");
				}else{
					msgContent =  I18N.getMsg("dc.inv.msg.email_not_enabled.content1")+""+I18N.getMsg("dc.common.msg.contact_admin_to_enable");
				}
			invMsgMap.put("content", msgContent);
			return invMsgMap;
		
	}else if(msgName.equalsIgnoreCase("SCAN_NOT_DONE_WRITE")){
		 // If the scan is done, msgContent becomes null and control falls through past this
		 // else-if chain. The next check cannot match this name, so the method ends by returning
		 // null.
		 msgContent = InvDBUtil.isInventoryScanDone(customerID)?null:(String) MessageProvider.getInstance().getI18NMessageMap(msgContentRow).get("content");
		if(msgContent!=null){
					invMsgMap.put("content", msgContent);
					return invMsgMap;
				}
		
	}
	// This is a plain if rather than another else-if, so names that fell through the chain above
	// are still tested here.
	if(msgName.equalsIgnoreCase("INV_MAIL_SERVER_NOT_CONFIGURED_READ")){		
		boolean Common_Write = DCCoreUserHandler.isUserInRole(loginId,"Common_Write"); 		
		// Users holding Common_Write get nothing back, which leaves this read-only notice to those
		// without that role.
		if(!Common_Write){
			 msgContent = (String) MessageProvider.getInstance().getI18NMessageMap(msgContentRow).get("content");				
				invMsgMap.put("content", msgContent);
				return invMsgMap;
		}		
	}
	return null;
}

	/**
	 * This older Properties-based hook always returns null.
	 */
	@Override
	@Deprecated
	public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined,HttpServletRequest request) throws Exception {
		return null;
	}
}
