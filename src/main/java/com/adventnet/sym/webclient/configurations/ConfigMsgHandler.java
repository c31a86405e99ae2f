/*
 * Builds the localized title and content for two named messages for a given user, or returns null
 * so that no content is supplied. For the profile message, it compares counts for the first
 * customer, and appends a contact-admin note when the user lacks the write role. For the help
 * card, it checks for pending configurations on the requested tab against three write roles, and
 * adds a knowledge-base link placeholder.
 */
package com.adventnet.sym.webclient.configurations;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.devicemanagement.framework.webclient.common.OnlineUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class ConfigMsgHandler implements MsgHandler{

	@Override
	public Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerIDList, MultivaluedMap<String, String> userDefinedAttributes) throws Exception {
		String msgName = (String) msgContentRow.get("MSG_NAME");
		String msgTitle = (String) msgContentRow.get("MSG_TITLE");
		String msgContent = (String) msgContentRow.get("MSG_CONTENT");

		Long loginId = DCCoreUserHandler.getLoginIDForUserID(userID);		
		Map messageContentMap = new HashMap();
		// The name comparison ignores case; any other message name falls through to the null
		// return.
		if (msgName.equalsIgnoreCase("MDMProfileRequired")) {
			// Only the first customer ID is used, so an empty list throws here.
			Long customerID = customerIDList.get(0);
			Map map = new ConfigurationUtil().getManagedCompAndMDMProfileCount(customerID);
			int mdmProfileCount=0;
			int dcAgentCount = (Integer)map.get("dcAgentCount");
			mdmProfileCount = (Integer)map.get("mdmProfileCount");
			// The message is produced only when agents outnumber profiles. For example, 10 agents
			// and 7 profiles format the content with 7 and 10, while equal counts fall through to
			// null.
			if(dcAgentCount > mdmProfileCount) {
				boolean MDM_Enrollment_Write  = DCCoreUserHandler.isUserInRole(loginId, "MDM_Enrollment_Write");
				if(MDM_Enrollment_Write){
					messageContentMap.put("title", I18N.getMsg(msgTitle, new Object[0]));
					messageContentMap.put("content", I18N.getMsg(msgContent, new Object[]{mdmProfileCount,dcAgentCount}));
				}
				else{				
					// Without the role, the same text is followed by a space and the contact-admin
					// message.
					msgContent = I18N.getMsg(msgContent, new Object[]{mdmProfileCount,dcAgentCount})+ " " + I18N.getMsg("desktopcentral.contact_admin", new Object[0]);
					messageContentMap.put("title", I18N.getMsg(msgTitle, new Object[0]));
					messageContentMap.put("content", msgContent);
				}
				return messageContentMap;
			}
		}
		else if (msgName.equalsIgnoreCase("RTE_HELP_CARD")) {
			String tab = userDefinedAttributes.getFirst("tab");
			boolean Configuration_Write = DCCoreUserHandler.isUserInRole(loginId, "Configurations_Write");
			boolean PatchMgmt_Write = DCCoreUserHandler.isUserInRole(loginId, "PatchMgmt_Write");
			boolean SWDeploy_Write = DCCoreUserHandler.isUserInRole(loginId, "SWDeploy_Write");
			boolean isRTEConfigExist = CollectionUtil.isYetToApplyConfigExist(tab, Configuration_Write, PatchMgmt_Write, SWDeploy_Write);
			if (isRTEConfigExist) {
				msgTitle = I18N.getMsg(msgTitle, new Object[0]);
				msgContent = I18N.getMsg("desktopcentral.configuration.yet_to_apply_info_msg", new Object[0]);
				// The map is still empty at this point, so size() is 0 and the placeholder reads
				// LINK_0.
				msgContent = msgContent+" "+ "[ #{LINK_"+messageContentMap.size()+"} ]";		
				String urlValue = "http://www.manageengine.com/products/desktop-central/desktop_configuration_status.html";
				// The default URL is resolved through the online URL loader before it is attached
				// as the link.
				urlValue = OnlineUrlLoader.getInstance().getValue(urlValue, false);
				messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, I18N.getMsg("dc.common.KNOWLEDGE_BASE", new Object[0]), "link", urlValue, "_blank");
				
				return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
			}
		}

		// Reached when the name is unknown or its display condition is not met.
		return null;
	}

	@Deprecated
	@Override
	public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest request) throws Exception {
		// This deprecated hook always returns null.
		return null;
	}
}
