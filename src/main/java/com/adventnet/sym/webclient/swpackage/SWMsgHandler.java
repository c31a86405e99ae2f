/*
 * Builds the localized title and content shown for software-deployment notification messages,
 * choosing the text by the row's MSG_NAME. Most cases localize the stored title key, pick a
 * content key and may append #{LINK_n} placeholders. Each placeholder's label, type, target and
 * window are registered in messageContentMap through MessageProvider, in placeholder order, before
 * getMessageContentMap combines them with the text. The repository cases instead put plain "title"
 * and "content" entries into the map. Unknown names, and a reachable repository, yield null.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.start.util.WebServerUtil;
import com.me.devicemanagement.framework.webclient.common.OnlineUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class SWMsgHandler  implements MsgHandler
{
    static Logger logger = Logger.getLogger("SWDeploymentLogger");

	/**
	 * The Properties-based variant returns null; the row-based method below produces the content.
	 */
	@Override
	@Deprecated
	public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest request) throws Exception {
		return null;
	}
	
	@Override
	public Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerID, MultivaluedMap<String, String> userDefinedAttributes) throws Exception {
		String msgName = (String) msgContentRow.get("MSG_NAME");
		String msgContent = (String) msgContentRow.get("MSG_CONTENT");
		String msgTitle = (String) msgContentRow.get("MSG_TITLE");
		// The login ID is looked up for every message but only the two role-checking cases use it.
		Long loginId = DCCoreUserHandler.getLoginIDForUserID(userID);
		// The map starts empty, so size() is 0 when the first placeholder is built, giving
		// "#{LINK_0}" for the first link attribute added.
		Map messageContentMap = new HashMap<>();
		switch(msgName){
		case "PACKAGE_AUTOUPDATE_INFO":
		     msgTitle = I18N.getMsg(msgTitle);
	         msgContent = I18N.getMsg("dc.sd.msg.new_feature_content1");
	         // For example, the content becomes the localized text followed by " #{LINK_0}", and
	         // the next call registers that link as an in-app route opened in the same tab
	         // (_self).
	         msgContent = msgContent + " #{LINK_" + messageContentMap.size() + "}" ;  
             messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, I18N.getMsg("dc.common.CONFIGURE_NOW"), "link", "/webclient#/uems/software-deployment/auto-update", "_self");
             return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);

		case "SSP_MAC_INFO":
	         msgTitle = I18N.getMsg(msgTitle);
	         msgContent = I18N.getMsg("dc.sd.ssp.ssp_mac_content1");
	         msgContent = msgContent + " #{LINK_" + messageContentMap.size() + "}" ;  
             messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, I18N.getMsg("dc.sd.publish"), "link", "/webclient#/uems/software-deployment/self-service-portal", "_self");
             return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
		case "MSOFFICE_2010_VIDEO_WRITE":
         	 msgTitle = I18N.getMsg(msgTitle);
             msgContent = I18N.getMsg("dc.sd.msg.install_ms_office.content1");
             // This placeholder is wrapped in brackets and its external link opens in a new window
             // (_blank).
             msgContent = msgContent + " [ #{LINK_" + messageContentMap.size() + "} ]";
             String urlValue = "https://www.vendor.example/products/desktop-central/deploy-ms-office-2019-how-to.html";
             // The default URL is passed to OnlineUrlLoader with false, and its returned value
             // becomes the link target.
             urlValue = OnlineUrlLoader.getInstance().getValue(urlValue, false);
             messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, I18N.getMsg("desktopcentral.common.click_here_cap"), "link", urlValue, "_blank");
             return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);
		case "HTTP_SWSTORE_CHANGE_WRITE_ADDPKG":
		    msgTitle = I18N.getMsg(msgTitle);      
            msgContent = I18N.getMsg("dc.sd.msg.change_http_store.content1");
            // Both indices are hard-coded, so the two attribute calls below must stay in this
            // order: LINK_0 is the help link and LINK_1 is the repository tab.
            msgContent = msgContent + "[ #{LINK_0} | #{LINK_1} ]";
            // urlValue was declared in the previous case; switch cases share one scope, so it is
            // assigned here, not redeclared.
            urlValue = "/help/configuring_desktop_central/edit_network_shared_path.html#HTTP_repository";
            urlValue = OnlineUrlLoader.getInstance().getValue(urlValue, false);
            messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, I18N.getMsg("dc.common.LEARN_MORE"), "link", urlValue, "_blank");
            messageContentMap = MessageProvider.getInstance().getMessageAttributeMap(messageContentMap, I18N.getMsg("dc.sd.msg.change_http"), "link", "/webclient#/uems/software-deployment/software-repository?innerTab=http_repo", "_blank");
            return MessageProvider.getInstance().getMessageContentMap(messageContentMap, msgTitle, msgContent);            
		// Boolean.valueOf gives false for any value other than "true" (case-insensitive),
		// including a missing property.
		case "REPOSITORY_NOT_ACCESSIBLE_WRITE": String swRepoAccessStatus = "swrepository_access_status"; Properties shareAccess = WebServerUtil.getRepositoriesAccessStatus(); Boolean swStatus = Boolean.valueOf(shareAccess.getProperty(swRepoAccessStatus));
            // Only an unreachable repository produces a message, as a plain title/content map
            // without links.
            if(!swStatus){
                msgTitle = I18N.getMsg(msgTitle);
			    msgContent = I18N.getMsg("dc.sd.msg.repository_not_reachable.content1");    
                messageContentMap.put("title", msgTitle);
                messageContentMap.put("content", msgContent);
                return messageContentMap;
            }
            // Breaking out reaches the final return null, so a reachable repository shows nothing.
            break;
        case "SWD_REPO_CHANGED":
            msgTitle = I18N.getMsg(msgTitle);
            // Holders of the Common_Write role also see the repository base directory in the text.
            boolean Common_Write = DCCoreUserHandler.isUserInRole(loginId, "Common_Write");
            if(Common_Write){
				msgContent = I18N.getMsg("dc.sd.settings.http_repository.path_changed_successfully")+" "+ SWPackageUtil.getInstance().getSWRepositoryBaseDir()+". " + I18N.getMsg("dc.sd.settings.http_repository.path_changed_instruction");
			    messageContentMap.put("title", msgTitle);
                messageContentMap.put("content", msgContent);   
			} else {
				msgContent = I18N.getMsg("dc.sd.settings.http_repository.path_changed_successfully_read")+" "+ I18N.getMsg("dc.sd.settings.http_repository.path_changed_instruction");
			    messageContentMap.put("title", msgTitle);
                messageContentMap.put("content", msgContent);   
			}
            return messageContentMap;            
		case "REPOSITORY_NOT_CONFIGURED_READ": 
		    msgTitle = I18N.getMsg(msgTitle); 
		    // Common_Write reuses the variable declared in the previous case.
		    Common_Write = DCCoreUserHandler.isUserInRole(loginId, "Common_Write");
		    // Users with write access get an empty map back rather than null.
		    if(!Common_Write){
				msgContent = I18N.getMsg("dc.sd.msg.repository_not_configured.content1")+" "+ I18N.getMsg("desktopcentral.contact_admin");
			    messageContentMap.put("title", msgTitle);
				messageContentMap.put("content", msgContent);
			}	 
		    return messageContentMap;   	
		}
		// Any message name not handled above returns null.
		return null;
	}

	
}
