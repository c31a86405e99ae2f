/*
 * Rewrites home page alert messages before display, picking text by the message name and filling
 * placeholders with live counts, dates, versions and links. The two methods do the same job in two
 * forms. modifyMessageContent works on a map from MessageProvider and marks links as #{LINK_n}
 * tokens, adding a matching entry to a messageAttributes map for each token. modifyMsgProperty
 * works on Properties and writes HTML anchor tags straight into the content, then passes the
 * result through handleHomePageMsgs. Both test the name against a fixed series of names, and the
 * HTTPS branches in both count days to the next run of the EnableSecureCommunicationTask schedule
 * the same way.
 */
package com.adventnet.sym.webclient.message;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Keeps no state between calls except the logger, so each call builds its result from its
 * arguments and the server utilities it queries.
 */
public class HomePageMsgHandler implements MsgHandler 
{
    private Logger logger = Logger.getLogger(HomePageMsgHandler.class.getName());

	/**
	 * Returns the same map that getI18NMessageMap produced, with title, content and
	 * messageAttributes replaced. A name that matches none of the checks is written back with its
	 * title and content unchanged. Of the extra arguments, only userID is read, for the role check
	 * in the HTTPS branch.
	 */
	@Override
	public Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerID, MultivaluedMap<String, String> userDefinedAttributes)throws Exception {
		// The map must hold a non-null name, because the first equalsIgnoreCase call on it would
		// throw otherwise.
		Map messageMap = MessageProvider.getInstance().getI18NMessageMap(msgContentRow);
        String messageName = (String) messageMap.get("name");
        String messageTitle = (String) messageMap.get("title");
        String messageContent = (String) messageMap.get("content");
        Map messageAttributes = (Map) messageMap.get("messageAttributes");
        // An empty map stands in for missing attributes, so the size-based token numbers below
        // start at LINK_0 and later additions have a map to go into.
        if(messageAttributes == null) {
        	messageAttributes = new HashMap();
        }
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        if (messageName.equalsIgnoreCase("DC_FREE_EDITION_MSG")) {
        	boolean serverPropertyPresent = DCLicenseHandler.getInstance().isServerPropertyPresent();
		 	// The token is numbered by the attribute count taken before the link is added. For
		 	// example, with two attributes already present, the content ends with #{LINK_2}.
		 	String linkTagID = "LINK_"+messageAttributes.size();
        	String linkOpenTag = "#{" + linkTagID + "}";
		 	// The title placeholder gets the free edition computer count in every deployment type,
		 	// before any branch below runs.
		 	messageTitle = messageTitle.replace("{0}", String.valueOf(FreeEditionHandler.getInstance().getFreeEditionComputers()));
            // When isSAS is false, content depends on the server property: if present, the whole
            // text is replaced by the server-limit message plus a link token; otherwise {0}
            // becomes the literal 25. When isSAS is true, {0} becomes the managed computer count.
            if (!CustomerInfoUtil.isSAS) {
                if(serverPropertyPresent){
                	int computer = FreeEditionHandler.getInstance().getFreeEditionComputersServerBased();
                    int server = FreeEditionHandler.getInstance().getFreeEditionServers();
                    String url = "/webclient#/uems/agent/som/computers?isAddComputers=true";
                    // This replaces the template content rather than filling it, and appends the
                    // link token after a space.
                    messageContent = I18N.getMsg("dc.home.alerts.free_edition_server_limit_enhanced", new Object[] {computer, server})+" "+linkOpenTag;
                    messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("dc.home.alerts.add_more_comps_server.1",new Object[] {}), "link", url, "_self");
                }else{
                	messageContent = messageContent.replace("{0}", "25");
                }
            }else{
               messageContent = messageContent.replace("{0}",String.valueOf(SoMUtil.getInstance().getManagedComputersCount((String)null)));
            }
            // This check runs last, so for MSP its content overrides whatever either branch above
            // set, while the title from the earlier replacement stays.
            if(isMSP){
				messageContent = I18N.getMsg("dc.home.alerts.free_edition_limit_enhanced",new Object[]{FreeEditionHandler.getInstance().getFreeEditionComputers()});
			}
        }
        // Appends two link tokens separated by " | " to the content. With no prior attributes, the
        // suffix is " #{LINK_0} | #{LINK_1}".
        if (messageName.equalsIgnoreCase("DC_FREE_EDITION_LIMIT_REACHED")) {
        	String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
            // A null cache value is concatenated into the URLs as the text null.
            String did = (String) ApiFactoryProvider.getCacheAccessAPI().getCache("DID_STRING");
            String buyNowURL = null;
            String getQuoteURL = null;
            String links = "";
            if(!CustomerInfoUtil.isSAS ){
                // The store_url value is used as an I18N key and resolved through getMsg, then p
                // and did query parameters are appended. A tracking code abc gives
                // "...?p=abc&did=...".
                buyNowURL = I18N.getMsg(ProductUrlLoader.getInstance().getValue("store_url"),new Object[]{})+"?p="+trackingCode+"&did="+did;
                getQuoteURL = I18N.getMsg(ProductUrlLoader.getInstance().getValue("get_quote"),new Object[]{})+"?p="+trackingCode+"&did="+did;
                links = " #{LINK_"+messageAttributes.size()+"}";
                messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("desktopcentral.common.buy_now",new Object[]{}), "link", buyNowURL, "_blank");
                // The second token's number is read after the first link is added, so it differs
                // from the first whenever that add grows the map.
                links = links.concat(" | ").concat("#{LINK_"+messageAttributes.size()+"}");
                messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("desktopcentral.common.get_qoute",new Object[]{}), "link", getQuoteURL, "_blank");
            }else{
                // When isSAS is true, both links open the same subscription page on this server in
                // a new window.
                buyNowURL = ApiFactoryProvider.getUtilAccessAPI().getServerURL()+"/webclient#/uems/admin/subscription";
                links = " #{LINK_"+messageAttributes.size()+"}";
                messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("desktopcentral.common.buy_now",new Object[]{}), "link", buyNowURL, "_blank");
                links = links.concat(" | ").concat("#{LINK_"+messageAttributes.size()+"}");
                messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("desktopcentral.common.get_qoute",new Object[]{}), "link", buyNowURL, "_blank");
            }
            // links starts with a space, so the tokens stay separated from the existing content
            // text.
            messageContent = messageContent + links;
		}

		// Skipped for MSP. The content chosen depends on whether LAN and WAN secure communication
		// are on, whether the user holds Common_Write, and whether the scheduled run falls today.
		if (messageName.equalsIgnoreCase("HTTPS_ENABLE_ALERT_MESSAGE_HOME") && !isMSP) {
			Boolean isAdminUser = DCCoreUserHandler.isUserInRole(userID, "Common_Write");
			Boolean lanSetting = SecurityUtil.isSecureCommunicationEnabled();
			Boolean wanSetting = SecurityUtil.isWANSecureCommunicationEnabled();
			//Based on scheduler task time decide the message display.
			Long executionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("EnableSecureCommunicationTask");

			// executionTime is unboxed here, so a null next-run time would throw.
			Date executionDateObj = new Date(executionTime); 
			Date todayDateObj = new Date();
			// TimeUnit conversion truncates toward zero. A run 30 hours away gives 30 hours and 1
			// day. A run 5 hours away gives 0 days, which is raised to 1 below. A run 30 minutes
			// away gives 0 hours and stays at 0 days.
			Long diffDate = executionDateObj.getTime() - todayDateObj.getTime();
			Long diffHours = TimeUnit.HOURS.convert(diffDate, TimeUnit.MILLISECONDS);
			diffDate = TimeUnit.DAYS.convert(diffDate, TimeUnit.MILLISECONDS);
			if(diffDate == 0 && diffHours > 0){
				diffDate = 1L;
			}
			// Both dates use the same pattern and are compared as text, so a match means the run
			// falls on the current calendar day.
			String executionDay = new SimpleDateFormat("dd/MM/YYYY").format(executionDateObj);
			String today = new SimpleDateFormat("dd/MM/YYYY").format(todayDateObj);
			// This default secondary line shows the day count. Users with Common_Write get the
			// home variant with a link token to the security settings page.
			String secondMsg = I18N.getMsg("dc.gdpr.enable.https.msg.secondary", new Object[] { diffDate.toString() });
			if(isAdminUser){
				secondMsg = I18N.getMsg("dc.gdpr.enable.https.msg.secondary.home", new Object[] { diffDate.toString() });
				secondMsg = secondMsg +" #{LINK_"+messageAttributes.size()+"} ";
				messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes,I18N.getMsg("dc.privacy.ppmConsent.enableButton",new Object[]{}),"link","/webclient#/uems/admin/security-settings","_self");
			}
			// Stays empty unless the run is today, and is later used as the same-day flag when
			// both settings are on.
			String executionTimeStr = "";
			// On the run day, the secondary line shows the clock time instead, formatted like 3:05
			// PM. This replaces the day-count text built above.
			if(executionDay.equalsIgnoreCase(today)){
				executionTimeStr = new SimpleDateFormat("h:mm a").format(new Date(executionTime));
				secondMsg = I18N.getMsg("dc.gdpr.enable.https.msg.secondary.today", new Object[] { executionTimeStr });
				if(isAdminUser){
					secondMsg = I18N.getMsg("dc.gdpr.enable.https.msg.secondary.today.home", new Object[] { executionTimeStr });
					secondMsg = secondMsg +" #{LINK_"+messageAttributes.size()+"} ";
					messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes,I18N.getMsg("dc.privacy.ppmConsent.enableButton",new Object[]{}),"link","/webclient#/uems/admin/security-settings","_self");
				}
			}                         
			// Priority runs both off, then only LAN off, then only WAN off. Only these three wrap
			// secondMsg. When both are on, a message without the secondary line is used, chosen by
			// the same-day flag.
			if(!lanSetting && !wanSetting){
				messageContent = I18N.getMsg("dc.gdpr.enable.https.msg.content.lan.wan" ,new Object[] {secondMsg});
			}
			else if(!lanSetting) {
				messageContent = I18N.getMsg("dc.gdpr.enable.https.msg.content.lan", new Object[] {secondMsg});
			}
			else if(!wanSetting){
				messageContent = I18N.getMsg("dc.gdpr.enable.https.msg.content.wan", new Object[] {secondMsg});
			}
			else if(!executionTimeStr.equalsIgnoreCase("")){
				messageContent = I18N.getMsg("dc.gdpr.enable.https.msg.content.today", new Object[] {diffDate.toString()});
			}
			else{
				messageContent= I18N.getMsg("dc.gdpr.enable.https.msg.content", new Object[] {diffDate.toString()});
			}

		}

		// Skipped for MSP. Uses the same day arithmetic as the branch above, but sets both title
		// and content, adds no links, and only the non-same-day content takes the day count.
		if (messageName.equalsIgnoreCase("HTTP_NO_REVERT_ALERT_MESSAGE_HOME") && !isMSP) {

			//Based on scheduler task time decide the message display.
			Long executionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("EnableSecureCommunicationTask");
			Date executionDateObj = new Date(executionTime); 
			Date todayDateObj = new Date();
			Long diffDate = executionDateObj.getTime() - todayDateObj.getTime();
			Long diffHours = TimeUnit.HOURS.convert(diffDate, TimeUnit.MILLISECONDS);
			diffDate = TimeUnit.DAYS.convert(diffDate, TimeUnit.MILLISECONDS);
			if(diffDate == 0 && diffHours > 0){
				diffDate = 1L;
			}
			String executionDay = new SimpleDateFormat("dd/MM/YYYY").format(executionDateObj);
			String today = new SimpleDateFormat("dd/MM/YYYY").format(todayDateObj);
			String executionTimeStr = "";
			if(executionDay.equalsIgnoreCase(today)){
				executionTimeStr = new SimpleDateFormat("h:mm a").format(new Date(executionTime));
			}
			if(!executionTimeStr.equalsIgnoreCase("")){
				messageContent = I18N.getMsg("dc.gdpr.enabled.https.no.revert.msg.content.today",new Object[]{});
				messageTitle = I18N.getMsg("dc.gdpr.enabled.https.no.revert.msg.title.today",new Object[]{});
			}else{
				messageContent = I18N.getMsg("dc.gdpr.enabled.https.no.revert.msg.content" ,new Object[] {diffDate.toString()});
				messageTitle = I18N.getMsg("dc.gdpr.enabled.https.no.revert.msg.title",new Object[]{});
			}
		}

		// These four branches are exclusive. When the count is exactly 1, the content is swapped
		// for a singular template before placeholders are filled. String.replace replaces every
		// occurrence and throws if a replacement value is null.
		if (messageName.equalsIgnoreCase("DS_AUTH_NOT_UPGRADED")) {
			int nonUpgradedDSCount = DCApiFactoryProvider.getDCUtilAccessAPI().getNonUpgradedDSCount();
			if(nonUpgradedDSCount == 1) {
				messageContent = I18N.getMsg("dc.common.DS_AUTH_NOT_UPGRADED_CONTENT",new Object[]{});
			}
			messageContent = messageContent.replace("{0}", Integer.toString(nonUpgradedDSCount));
			// {1} takes the ds_version server parameter and {2} the days-to-go text from the DC
			// util API.
			messageContent = messageContent.replace("{1}", SyMUtil.getServerParameter("ds_version"));
			messageContent = messageContent.replace("{2}", DCApiFactoryProvider.getDCUtilAccessAPI().getDaysToGoAuthenticated());
		}
		else if (messageName.equalsIgnoreCase("AGENT_AUTH_NOT_UPGRADED")){
			int nonUpgradedAgentsCount = DCApiFactoryProvider.getDCUtilAccessAPI().getNonUpgradedAgentsCount();
			if(nonUpgradedAgentsCount == 1) {
				messageContent = I18N.getMsg("dc.common.AGENT_AUTH_NOT_UPGRADED_CONTENT_1",new Object[]{});
			}
			messageContent = messageContent.replace("{0}", Integer.toString(nonUpgradedAgentsCount));
			messageContent = messageContent.replace("{1}", DCApiFactoryProvider.getDCUtilAccessAPI().getAgentVersionsToDisplay());
			messageContent = messageContent.replace("{2}", DCApiFactoryProvider.getDCUtilAccessAPI().getDaysToGoAuthenticated());
		}
		else if (messageName.equalsIgnoreCase("AGENT_UPGRADE_BELOW_VERSION")){
			int nonUpgradedAgentsCount = DCApiFactoryProvider.getDCUtilAccessAPI().getNonUpgradedAgentsCount();
			if(nonUpgradedAgentsCount == 1) {
				messageContent = I18N.getMsg("dc.common.AGENT_UPGRADE_BELOW_VERSION_CONTENT_1",new Object[]{});
			}
			messageContent = messageContent.replace("{0}", Integer.toString(nonUpgradedAgentsCount));
			messageContent = messageContent.replace("{1}", DCApiFactoryProvider.getDCUtilAccessAPI().getAgentVersionsToDisplay());
		}
		else if(messageName.equalsIgnoreCase("DS_UPGRADE_BELOW_VERSION")) {
			int nonUpgradedDSCount = DCApiFactoryProvider.getDCUtilAccessAPI().getNonUpgradedDSCount();
			if(nonUpgradedDSCount == 1) {
				messageContent = I18N.getMsg("dc.common.DS_UPGRADE_BELOW_VERSION_CONTENT_1",new Object[]{});
			}
			messageContent = messageContent.replace("{0}", Integer.toString(nonUpgradedDSCount));
			messageContent = messageContent.replace("{1}", SyMUtil.getServerParameter("ds_version"));
		}

		// Read for every message but used only by the two SSL expiry names, where {0} becomes the
		// product display name.
		String productDisplayName = ProductUrlLoader.getInstance().getValue("displayname");
		if (messageName.equalsIgnoreCase("SSL_CERTIFICATE_EXPIRY_READ_MSG")
			|| messageName.equalsIgnoreCase("SSL_CERTIFICATE_EXPIRY_WRITE_MSG")) {
			messageContent = messageContent.replace("{0}", productDisplayName);
		}

        // The name is not rewritten, and the returned map is the same object received from
        // MessageProvider.
        messageMap.put("title", messageTitle);
        messageMap.put("content", messageContent);
        messageMap.put("messageAttributes", messageAttributes);

        return messageMap;
	}
	/**
	 * The result is the Properties object returned by handleHomePageMsgs, which gets the last say
	 * after title and content are written back. The role check reads the request rather than a
	 * user id, and links are emitted as HTML anchors rather than tokens.
	 */
	@Override
	public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined,HttpServletRequest request) throws Exception
    {
        // A missing MSG_NAME leaves msgName null, and the first equalsIgnoreCase call would then
        // throw.
        String msgName = (String) msgProperties.get("MSG_NAME");
        String msgContent = (String) msgProperties.get("MSG_CONTENT");
        String msgTitle = (String) msgProperties.get("MSG_TITLE");
        // Unlike the map version, the server property is read here for every message, not only the
        // free edition one.
        boolean serverPropertyPresent = DCLicenseHandler.getInstance().isServerPropertyPresent();
        if (msgName.equalsIgnoreCase("DC_FREE_EDITION_MSG")) { //NO I18N
        	// Title and content both get the literal 25 first, whereas the map version takes the
        	// title count from FreeEditionHandler.
        	msgTitle = msgTitle.replace("{0}", "25"); //No I18N
        	msgContent = msgContent.replace("{0}", "25"); //No I18N
        	if(!CustomerInfoUtil.isSAS){
	        	if(serverPropertyPresent){
					int computer = FreeEditionHandler.getInstance().getFreeEditionComputersServerBased();
					int server = FreeEditionHandler.getInstance().getFreeEditionServers();
					// The second message takes the add-computers URL as its argument, instead of
					// relying on a separate link attribute.
					msgContent = I18N.getMsg("dc.home.alerts.free_edition_server_limit_enhanced", new Object[] {computer, server})+" "+I18N.getMsg("dc.home.alerts.add_more_comps_server",new Object[]{"/webclient#/uems/agent/som/computers?isAddComputers=true"});
				}else{
					msgContent = msgContent.replace("{0}", "25");//No I18N
				}
			}else{
				msgContent = msgContent.replace("{0}", String.valueOf(SoMUtil.getInstance().getManagedComputersCount((String)null)));
			}
			boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			if(isMSP){
				// MSP content uses the literal 25 as its argument and overrides every branch
				// above.
				msgContent = I18N.getMsg("dc.home.alerts.free_edition_limit_enhanced",new Object[]{25});
			}
        }

        // Builds an HTML link pair and appends it directly to the content.
        if (msgName.equalsIgnoreCase("DC_FREE_EDITION_LIMIT_REACHED")) {
            String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
            String did = (String) ApiFactoryProvider.getCacheAccessAPI().getCache("DID_STRING");
            String buyNowURL = null;
	    String getQuoteURL = null;
	    String links = "";
            if(!CustomerInfoUtil.isSAS){
                buyNowURL = I18N.getMsg(ProductUrlLoader.getInstance().getValue("store_url"),new Object[]{})+"?p="+trackingCode+"&did="+did;
		getQuoteURL = I18N.getMsg(ProductUrlLoader.getInstance().getValue("get_quote"),new Object[]{})+"?p="+trackingCode+"&did="+did;
                // These anchors open in a new window. The string has no leading space, so it joins
                // the content text directly.
                links = "<a href=\""+buyNowURL+"\" target=\"_blank\">"+I18N.getMsg("desktopcentral.common.buy_now",new Object[]{})+"</a>"+" | "+"<a target=\"_blank\" href=\""+getQuoteURL+"\">"+I18N.getMsg("desktopcentral.common.get_qoute",new Object[]{})+"</a>";
            }else{
				// For RAP, the whole base content is replaced before the links are appended.
				if(CustomerInfoUtil.getInstance().isRAP()){
					msgContent = I18N.getMsg("rap.common.FREE_LIC_MSG",new Object[]{});
				}
				buyNowURL = ApiFactoryProvider.getUtilAccessAPI().getServerURL()+"/webclient#/uems/admin/subscription";
				// Both anchors point to the subscription page, carry no target attribute, and the
				// string starts with a space.
				links = " <a href=\""+buyNowURL+"\">"+I18N.getMsg("desktopcentral.common.buy_now",new Object[]{})+"</a>"+" | "+"<a href=\""+buyNowURL+"\">"+I18N.getMsg("desktopcentral.common.get_qoute",new Object[]{})+"</a>";
            }
            msgContent = msgContent+links;
		}
		// Same choice logic as the map version, but the admin line ends with a literal HTML anchor
		// to the security settings page instead of a token.
		if (msgName.equalsIgnoreCase("HTTPS_ENABLE_ALERT_MESSAGE_HOME") && !CustomerInfoUtil.getInstance().isMSP()) {
			Boolean lanSetting = SecurityUtil.isSecureCommunicationEnabled();                           
			Boolean wanSetting = SecurityUtil.isWANSecureCommunicationEnabled();               
			Boolean isAdminUser = SYMClientUtil.isUserInRole(request, "Common_Write");
			//Based on scheduler task time decide the message display.
			Long executionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("EnableSecureCommunicationTask");

			Date executionDateObj = new Date(executionTime); 
			Date todayDateObj = new Date();
			Long diffDate = executionDateObj.getTime() - todayDateObj.getTime();
			Long diffHours = TimeUnit.HOURS.convert(diffDate, TimeUnit.MILLISECONDS);
			diffDate = TimeUnit.DAYS.convert(diffDate, TimeUnit.MILLISECONDS);
			if(diffDate == 0 && diffHours > 0){
				diffDate = 1L;
			}
			String executionDay = new SimpleDateFormat("dd/MM/YYYY").format(executionDateObj);
			String today = new SimpleDateFormat("dd/MM/YYYY").format(todayDateObj);
			String secondMsg = I18N.getMsg("dc.gdpr.enable.https.msg.secondary", new Object[] { diffDate.toString() });
			if(isAdminUser){
				secondMsg = I18N.getMsg("dc.gdpr.enable.https.msg.secondary.home", new Object[] { diffDate.toString() });
				secondMsg = secondMsg +" <a href='/webclient#/uems/admin/security-settings'>Enable HTTPS</a>";
			}
			String executionTimeStr = "";
			if(executionDay.equalsIgnoreCase(today)){
				executionTimeStr = new SimpleDateFormat("h:mm a").format(new Date(executionTime));
				secondMsg = I18N.getMsg("dc.gdpr.enable.https.msg.secondary.today", new Object[] { executionTimeStr });
				if(isAdminUser){
					secondMsg = I18N.getMsg("dc.gdpr.enable.https.msg.secondary.today.home", new Object[] { executionTimeStr });
					secondMsg = secondMsg +" <a href='/webclient#/uems/admin/security-settings'>Enable HTTPS</a>";
				}
			}                         
			if(!lanSetting && !wanSetting){
				msgContent = I18N.getMsg("dc.gdpr.enable.https.msg.content.lan.wan" ,new Object[] {secondMsg});
			}
			else if(!lanSetting) {
				msgContent = I18N.getMsg("dc.gdpr.enable.https.msg.content.lan", new Object[] {secondMsg});
			}
			else if(!wanSetting){
				msgContent = I18N.getMsg("dc.gdpr.enable.https.msg.content.wan", new Object[] {secondMsg});
			}
			else if(!executionTimeStr.equalsIgnoreCase("")){
				msgContent = I18N.getMsg("dc.gdpr.enable.https.msg.content.today", new Object[] {diffDate.toString()});
			}
			else{
				msgContent= I18N.getMsg("dc.gdpr.enable.https.msg.content", new Object[] {diffDate.toString()});
			}

		}
		// Same title and content selection as the map version's no-revert branch, with no links
		// involved.
		if (msgName.equalsIgnoreCase("HTTP_NO_REVERT_ALERT_MESSAGE_HOME") && !CustomerInfoUtil.getInstance().isMSP()) {

			//Based on scheduler task time decide the message display.
			Long executionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("EnableSecureCommunicationTask");

			Date executionDateObj = new Date(executionTime); 
			Date todayDateObj = new Date();
			Long diffDate = executionDateObj.getTime() - todayDateObj.getTime();
			Long diffHours = TimeUnit.HOURS.convert(diffDate, TimeUnit.MILLISECONDS);
			diffDate = TimeUnit.DAYS.convert(diffDate, TimeUnit.MILLISECONDS);
			if(diffDate == 0 && diffHours > 0){
				diffDate = 1L;
			}
			String executionDay = new SimpleDateFormat("dd/MM/YYYY").format(executionDateObj);
			String today = new SimpleDateFormat("dd/MM/YYYY").format(todayDateObj);
			String executionTimeStr = "";
			if(executionDay.equalsIgnoreCase(today)){
				executionTimeStr = new SimpleDateFormat("h:mm a").format(new Date(executionTime));
			}
			if(!executionTimeStr.equalsIgnoreCase("")){
				msgContent = I18N.getMsg("dc.gdpr.enabled.https.no.revert.msg.content.today",new Object[]{});
				msgTitle = I18N.getMsg("dc.gdpr.enabled.https.no.revert.msg.title.today",new Object[]{});
			}else{
				msgContent = I18N.getMsg("dc.gdpr.enabled.https.no.revert.msg.content" ,new Object[] {diffDate.toString()});
				msgTitle = I18N.getMsg("dc.gdpr.enabled.https.no.revert.msg.title",new Object[]{});
			}
		}

		// The count is converted to text once, so the singular test compares against "1" and the
		// same string fills {0}.
		if(msgName.equalsIgnoreCase("DS_AUTH_NOT_UPGRADED")) {
			String nonUpgradedDSCount = Integer.toString(DCApiFactoryProvider.getDCUtilAccessAPI().getNonUpgradedDSCount());
			if(nonUpgradedDSCount.equals("1")) {
				msgContent = I18N.getMsg("dc.common.DS_AUTH_NOT_UPGRADED_CONTENT",new Object[]{});
			}
			msgContent = msgContent.replace("{0}", nonUpgradedDSCount);
			msgContent = msgContent.replace("{1}", SyMUtil.getServerParameter("ds_version"));
			msgContent = msgContent.replace("{2}", DCApiFactoryProvider.getDCUtilAccessAPI().getDaysToGoAuthenticated());
		}
		else if(msgName.equalsIgnoreCase("AGENT_AUTH_NOT_UPGRADED")){
			String nonUpgradedAgentsCount = Integer.toString(DCApiFactoryProvider.getDCUtilAccessAPI().getNonUpgradedAgentsCount());
			if(nonUpgradedAgentsCount.equals("1")) {
				msgContent = I18N.getMsg("dc.common.AGENT_AUTH_NOT_UPGRADED_CONTENT_1",new Object[]{});
			}
			msgContent = msgContent.replace("{0}", nonUpgradedAgentsCount);
			msgContent = msgContent.replace("{1}", DCApiFactoryProvider.getDCUtilAccessAPI().getAgentVersionsToDisplay());
			msgContent = msgContent.replace("{2}", DCApiFactoryProvider.getDCUtilAccessAPI().getDaysToGoAuthenticated());
		}
		else if(msgName.equalsIgnoreCase("AGENT_UPGRADE_BELOW_VERSION")){
			String nonUpgradedAgentsCount = Integer.toString(DCApiFactoryProvider.getDCUtilAccessAPI().getNonUpgradedAgentsCount());
			if(nonUpgradedAgentsCount.equals("1")) {
				msgContent = I18N.getMsg("dc.common.AGENT_UPGRADE_BELOW_VERSION_CONTENT_1",new Object[]{});
			}
			msgContent = msgContent.replace("{0}", nonUpgradedAgentsCount);
			msgContent = msgContent.replace("{1}", DCApiFactoryProvider.getDCUtilAccessAPI().getAgentVersionsToDisplay());
		}
		else if(msgName.equalsIgnoreCase("DS_UPGRADE_BELOW_VERSION")){
			String nonUpgradedDSCount = Integer.toString(DCApiFactoryProvider.getDCUtilAccessAPI().getNonUpgradedDSCount());
			if(nonUpgradedDSCount.equals("1")) {
				msgContent = I18N.getMsg("dc.common.DS_UPGRADE_BELOW_VERSION_CONTENT_1",new Object[]{});
			}
			msgContent = msgContent.replace("{0}", nonUpgradedDSCount);
			msgContent = msgContent.replace("{1}", SyMUtil.getServerParameter("ds_version"));
		}
		// This uses the framework ProductUrlLoader, a different class from the imported one that
		// the rest of this method uses.
		String productDisplayName = com.me.devicemanagement.framework.webclient.common.ProductUrlLoader.getInstance().getValue("displayname");
		if(msgName.equalsIgnoreCase("SSL_CERTIFICATE_EXPIRY_READ_MSG") || msgName.equalsIgnoreCase("SSL_CERTIFICATE_EXPIRY_WRITE_MSG")){
			msgContent = msgContent.replace("{0}", productDisplayName);
		}

        // MSG_NAME is left as it was, so handleHomePageMsgs sees the original name alongside the
        // rewritten title and content.
        msgProperties.put("MSG_TITLE", msgTitle);
        msgProperties.put("MSG_CONTENT", msgContent);
        // The returned object replaces the local reference, so whatever handleHomePageMsgs returns
        // is what the caller receives.
        msgProperties = DCApiFactoryProvider.getDCUtilAccessAPI().handleHomePageMsgs(msgProperties);
        return msgProperties;
    }
}
