/*
 * Reads and writes a customer's help desk settings and manages its help desk tickets, delegating
 * storage to HelpDeskSettingsDBUtil. getHelpDeskSettingsData gathers agent tray flags, the help
 * desk address, stored help desk properties or defaults, integration modes, GDPR consents, mail
 * server state and a template id into one Hashtable. updateHelpDeskSettings saves consent first
 * and only then saves settings. Ticket edit and delete check ownership in MSP mode, and
 * shiftTicket pairs request positions with the stored ticket order. Unexpected exceptions become a
 * WebApplicationException with status 500 and code 1003.
 */
package com.me.dc.integration.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.core.PrivacySettingsUtil;
import com.me.dc.integration.core.HelpDeskSettingsDBUtil;
import com.me.dc.integration.factory.HelpDeskSettingsServiceInterface;
import com.me.dc.som.core.AgentSettingsDAOUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpDeskSettingsService implements HelpDeskSettingsServiceInterface {

	Logger logger = Logger.getLogger("HelpDeskSettingsService");
	
	/**
	 * Shared by every call on this service instance; only getHelpDeskSettingsData reads agent
	 * settings through it.
	 */
	AgentSettingsDAOUtil agentSettingsDAOUtil = new AgentSettingsDAOUtil();
	
	/**
	 * A null or zero customer yields just customerAdded=false; otherwise every section below adds
	 * its keys and customerAdded=true is set last.
	 */
	@Override
	public Hashtable getHelpDeskSettingsData(DCUser dcUser, Long customerID) throws DCAPIException {
		
		Hashtable helpdeskData = new Hashtable();
		Map agentSettings = null;
		
		try {
			
			// The comparison is by value via equals, so any Long holding 0 counts as no customer.
			if ((customerID != null) && (!customerID.equals(new Long(0L)))) {
				
				agentSettings = agentSettingsDAOUtil.agentSettings(customerID);
				
				boolean isToolsAddon = false;
				HelpDeskSettingsDBUtil helpDeskSettingsDBUtil =  HelpDeskSettingsDBUtil.getInstance();
				
				if (DCLicenseHandler.getInstance().getProductType().equalsIgnoreCase("TOOLSADDON")) {
					isToolsAddon = true;
				}
				helpdeskData.put("isToolsAddon", isToolsAddon);

				// When no agent settings exist, the keys showHelpDeskErrMsg and
				// showHelpDeskInAgentTray are left out of the result.
				if (agentSettings != null) {
					Boolean showAgentTrayIcon = (Boolean) agentSettings.get("showAgentTrayIcon");
					Boolean showSendReqMenu = (Boolean) agentSettings.get("showSendRequestMenu");
					// Trace: tray icon false and send-request menu true gives true; any other pair
					// gives false. Both values are unboxed, so a missing one throws and ends in
					// the 500 response.
					if (!showAgentTrayIcon && showSendReqMenu) {
						helpdeskData.put("showHelpDeskErrMsg", true);
					} else {
						helpdeskData.put("showHelpDeskErrMsg", false);
					}
					helpdeskData.put("showHelpDeskInAgentTray", showSendReqMenu);
				}
				// A null address is sent as an empty string, so callers always find the toAddress
				// key.
				String emailAddr = HelpDeskSettingsDBUtil.getEmailAddress("HELP_DESK", customerID);
				if (emailAddr != null) {
					helpdeskData.put("toAddress", emailAddr);
				} else {
					helpdeskData.put("toAddress", "");
				}
				Properties helpDeskProps = HelpDeskSettingsDBUtil.getHelpDeskSettings(customerID);
				// String.valueOf turns a property missing from a non-empty set into the text
				// "null" instead of omitting the key.
				if (!helpDeskProps.isEmpty()) {
					Hashtable helpdeskProps = new Hashtable();
					helpdeskData.put("emailSuffix", String.valueOf(helpDeskProps.get("EMAIL_SUFFIX")));
					// The replacement puts a backslash before each double quote, so a"b becomes
					// a\"b.
					helpdeskData.put("subjectPrefix", String.valueOf(helpDeskProps.get("SUBJECT_PREFIX")).replaceAll("\"","\\\\\""));
					helpdeskData.put("imageType", String.valueOf(helpDeskProps.get("IMAGE_TYPE")));
					helpdeskData.put("enableFromAddr", String.valueOf(helpDeskProps.get("ENABLE_FROM_ADDR")));
					helpdeskData.put("videoMaxAge", String.valueOf(helpDeskProps
							.get("MAX_LIMIT")));
					helpdeskData.put("attachLimit", String.valueOf(helpDeskProps
							.get("ATTACH_LIMIT")));
					helpdeskData.put("videoType", String.valueOf(helpDeskProps
							.get("VIDEO_TYPE")));
					helpdeskData.put("firstTimeEnable",false);
					// The disclaimer is stored as a message key and resolved here through I18N;
					// with none stored, the default disclaimer message is used.
					String disclaimerinfo = (String) helpDeskProps.get("DISCLAIMER_INFO");
					if (disclaimerinfo != null) {
						disclaimerinfo = I18N.getMsg(disclaimerinfo, new Object[0]);
						helpdeskData.put("disclaimerinfo",disclaimerinfo);
					}
					else{
						helpdeskData.put("disclaimerinfo",I18N.getMsg("desktopcentral.admin.helpdeskserver.disclaimerinfo", new Object[0]));
					}
					helpdeskData.put("firstTimeEnable", false);

				} else {
					// Defaults used when no properties are stored; emailSuffix and enableFromAddr
					// are not set on this path, and firstTimeEnable is true.
					helpdeskData.put("subjectPrefix", "[UEMS]");
					helpdeskData.put("imageType", "png");
					helpdeskData.put("videoType", "2");
					helpdeskData.put("videoMaxAge", "2");
					helpdeskData.put("attachLimit", "10");
					helpdeskData.put("firstTimeEnable",true);
					String disclaimerinfo = (String) helpDeskProps.get("DISCLAIMER_INFO");
					if (disclaimerinfo != null) {
						disclaimerinfo = I18N.getMsg(disclaimerinfo, new Object[0]);
						helpdeskData.put("disclaimerinfo",disclaimerinfo);
					}else{
						helpdeskData.put("disclaimerinfo",I18N.getMsg("desktopcentral.admin.helpdeskserver.disclaimerinfo", new Object[0]));
					}
				}
				if(SolutionUtil.getInstance().isIntegrationMode()) {
					helpdeskData.put("sdpIntegration", "success");
				}
				
				// ticketsasRequest is a Boolean, while htrEnabled below is set to "success" under
				// the same condition and is otherwise absent.
				if(SolutionUtil.getInstance().isHTRIntegrationMode() || SolutionUtil.getInstance().isHTREnabledForOtherIntegrations(customerID))
				helpdeskData.put("ticketsasRequest", true);
				else
				helpdeskData.put("ticketsasRequest", false);

				//GDPR Consent  
				final String groupList[] = new String[] {
						"ServiceDeskPlus",
						"ServiceDeskPlusOD",
						"AssetExplorer",				
						"HelpDesk",
						};
				// Each consent JSONObject is copied key by key into a HashMap so the result holds
				// plain Java maps; a null consent array gives an empty list.
				JSONArray consentList = PrivacySettingsUtil.getConsentByGroup(groupList);

				ArrayList listdata=new ArrayList();
				if(consentList!=null){
					for( int i=0; i<consentList.length();i++) {
						JSONObject consent = consentList.getJSONObject(i);
						HashMap map=new HashMap();
						Iterator< String > keysItr= consent.keys();
						while( keysItr.hasNext() ) {
							String key=keysItr.next();
							Object value=consent.get(key);
							map.put(key, value);
						}
						listdata.add(map);
					}	
				}
				helpdeskData.put("consentList", listdata);
				// Inverted so the flag is true when no mail server is configured.
				boolean isMailServerNotConfigured = !ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured() ;
				helpdeskData.put("mailServerNotConfigured", isMailServerNotConfigured);
				
				if(SolutionUtil.getInstance().isIntegrationMode()){
					helpdeskData.put("sdpEnaled", "success");
				}
				
				if(SolutionUtil.getInstance().isHTRIntegrationMode() || SolutionUtil.getInstance().isHTREnabledForOtherIntegrations(customerID)){
					helpdeskData.put("htrEnabled", "success");
				}

				// Falls back to template id 4 when no "Help Desk Request" template row exists;
				// otherwise the first TEMPLATE_ID of CollectionTemplate is used.
				DataObject templateDO = helpDeskSettingsDBUtil.getTemplateDO("Help Desk Request");
				Long template_id = (long) 4;
				if(!templateDO.isEmpty()){
					template_id = (Long)templateDO.getFirstValue("CollectionTemplate", "TEMPLATE_ID");
				}
				helpdeskData.put("template_id",template_id);
				helpdeskData.put("customerAdded",true);
			} else {
				helpdeskData.put("customerAdded",false);
			}
			return helpdeskData;
		} catch (Exception ex) {
			// DCAPIException is also an Exception, so every failure here, checked or not, leaves
			// as a 500 with the exception message.
			logger.log(Level.WARNING,"Exception in getting Agent Settings");
            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
                    Long.valueOf(1003L), ex.getMessage(), new String[]{}));
		}
	}

	/**
	 * Without a consentDetails key nothing is saved and 200 OK is returned. Consent is saved
	 * first, and settings are written only when that save reports "success", compared
	 * case-insensitively.
	 */
	@Override
	public Response updateHelpDeskSettings(DCUser dcUser, Long customerId, Map postData, 
	        HttpServletRequest servletRequest) {
		try {
			if(postData.containsKey("consentDetails")){
				String consentDetails = (String)postData.get("consentDetails");
				
	            Long userID = dcUser.getUserID() ;
	            String userName = SYMClientUtil.getUserNameforUserID(userID);
	            String errorMessage = PrivacySettingsUtil.saveConsentDetails(consentDetails, userName, userID, customerId);
				if(errorMessage.equalsIgnoreCase("success")){
					// Unboxed from the posted map, so an absent showHelpDeskInAgentTray throws and
					// becomes a 500.
					boolean showHelpDesk = (Boolean)postData.get("showHelpDeskInAgentTray");
					if (showHelpDesk) {
						String subjectPrefix = (String) postData.get("subjectPrefix");
						String emailSuffix = (String) postData.get("emailSuffix");
						String imageType = (String) postData.get("imageType");
						String videoType = (String) postData.get("videoType");
						String maxAge = (String) postData.get("videoMaxAge");
						String attachLimit = (String) postData.get("attachLimit");
						String enableFromAddr =  (String) postData.get("enableFromAddr");
						String gdprMsg =  (String) postData.get("disclaimerinfo");
						// If the posted text equals the localized default, the key is stored
						// instead, and getHelpDeskSettingsData resolves it again through I18N.
						if (I18N.getMsg("desktopcentral.admin.helpdeskserver.disclaimerinfo", new Object[0]).equals(gdprMsg)) {
							gdprMsg = "desktopcentral.admin.helpdeskserver.disclaimerinfo";
						}
						String toAddress = (String) postData.get("toAddress");
						// The address is logged only in masked form.
						logger.log(Level.INFO, "TO_ADDRESS : {0}", MailerUtils.getInstance().getMaskedEmailId(toAddress));
						HelpDeskSettingsDBUtil.saveHelpDeskEmailAddrToCust(toAddress, showHelpDesk, customerId);
						logger.log(Level.INFO, "Successfully saved the email address in HelpDeskSettingsAction");
						HelpDeskSettingsDBUtil.setHelpDeskProps(emailSuffix, subjectPrefix, imageType,
						    customerId, enableFromAddr, videoType, maxAge, attachLimit,gdprMsg);
					}
					else {
						// Disabling saves a null address and leaves the stored help desk
						// properties untouched.
						HelpDeskSettingsDBUtil.saveHelpDeskEmailAddrToCust(null, showHelpDesk, customerId);
						logger.log(Level.INFO, "Successfully saved the email address in HelpDeskSettingsAction");
					}
					// Runs in both branches so the agent tray setting follows
					// showHelpDeskInAgentTray.
					HelpDeskSettingsDBUtil.updateAgentSettings(customerId, showHelpDesk);
				}else{
		            // This WebApplicationException is itself caught below and wrapped again into a
		            // new 500 response.
		            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
		                    Long.valueOf(1003L), errorMessage, new String[]{}));
				}
			}
			} catch(Exception e) {
				logger.log(Level.WARNING,"Problem in updateSettings of HelpDeskSettingsAction :",e);
	            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
	                    Long.valueOf(1003L), e.getMessage(), new String[]{}));
			}
	        
	        return Response.ok().build();
	}

	/**
	 * Returns an empty list for a null or zero customer; otherwise rows from getQuery1 filtered by
	 * searchString.
	 */
	@Override
	public ArrayList getTickets(Long customerId,String searchString) {
		
		ArrayList ticketList = new ArrayList();
		if ((customerId != null) && (!customerId.equals(new Long(0L)))) {
			logger.log(Level.INFO, "customerId : " + customerId);
			HelpDeskSettingsDBUtil.getInstance();
			ticketList = HelpDeskSettingsDBUtil.getQuery1(null,customerId,searchString);
		}
	    return ticketList;
	}

	/**
	 * Only the presence of subject and content is checked; their values may still be null. A
	 * "Subject already Exists" status, compared case-insensitively, becomes a 412 error.
	 */
	@Override
	public Hashtable addTicket(Long customerId, Map postData, HttpServletRequest servletRequest) throws DCAPIException {
		
		Hashtable status = new Hashtable();
		try {
			if(!postData.containsKey("subject")){
	            throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "Subject field is mandatory", new String[]{});
			}
			
			String newsubject = (String) postData.get("subject");

			String newcontent = new String("");
			if(!postData.containsKey("content")){
	            throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "content field is mandatory", new String[]{});
			}
			
			newcontent = (String) postData.get("content");
			status = HelpDeskSettingsDBUtil.getInstance().addTicket(newsubject,newcontent,customerId);
			
			if(status.containsKey("status")){
				String statusMessage = (String)status.get("status");
				if (statusMessage.equalsIgnoreCase("Subject already Exists")){
		            throw new DCAPIException(Response.Status.PRECONDITION_FAILED , DCAPIErrorCodes.HELPDESK_INVALID_INPUT_DATA, "Subject already Exists", new String[]{});
				}
			}
		} catch(DCAPIException e){
			throw e;
		} catch(Exception e) {
			logger.log(Level.WARNING,"Problem in creating new ticket",e);
            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
                    Long.valueOf(1003L), e.getMessage(), new String[]{}));
		}
	    return status;
	}

	/**
	 * Subject and content are optional and passed as null when absent.
	 */
	@Override
	public Response editTicket(Long customerId, Map postData,
			String ticketID, HttpServletRequest servletRequest)
			throws DCAPIException {
		try {
			String newsubject = null;
			
			if(postData.containsKey("subject"))
			newsubject = (String) postData.get("subject");
			
			String newcontent = null;
			if(postData.containsKey("content"))
			newcontent = (String) postData.get("content");
			
			// No separate DCAPIException catch exists here, so this check surfaces as a 500
			// carrying the message.
			if(ticketID==null){
	            throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "TicketID is mandatory", new String[]{});
			}
			
			// In MSP mode the ticket's stored customer must equal customerId; Objects.equals also
			// treats two nulls as equal. Outside MSP mode the check always passes, and a failed
			// check returns 401 without editing.
			Boolean MSPCustomerCheck = CustomerInfoUtil.getInstance().isMSP() ? Objects.equals(HelpDeskSettingsDBUtil.getCustIDForTicketID(ticketID),customerId) : true;
			
			if(MSPCustomerCheck){
				HelpDeskSettingsDBUtil.getInstance().editTicket(customerId, newsubject, newcontent, ticketID);
			} else {
                return Response.status(Response.Status.UNAUTHORIZED).build();
			}
		} catch(Exception e) {
			logger.log(Level.WARNING,"Problem in editing the ticket",e);
            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
                    Long.valueOf(1003L), e.getMessage(), new String[]{}));
		}
		return Response.ok().build();
	}

	/**
	 * Applies the same ticket id check and MSP ownership rule as editTicket before deleting.
	 */
	@Override
	public Response deleteTicket(Long customerId,
			String ticketID, HttpServletRequest servletRequest)
			throws DCAPIException {
		try {
			if(ticketID==null){
	            throw new DCAPIException(DCAPIErrorCodes.HELPDESK_INPUT_MISSING, "TicketID is mandatory", new String[]{});
			}
			
			Boolean MSPCustomerCheck = CustomerInfoUtil.getInstance().isMSP() ? Objects.equals(HelpDeskSettingsDBUtil.getCustIDForTicketID(ticketID),customerId) : true;
			
			if(MSPCustomerCheck){
					HelpDeskSettingsDBUtil.getInstance().deleteTicket(customerId,ticketID);
			}else {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
		} catch(Exception e) {
			logger.log(Level.WARNING,"Problem in editing the ticket",e);
            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
                    Long.valueOf(1003L), e.getMessage(), new String[]{}));
		}
		return Response.ok().build();
	}

	/**
	 * Pairs positions: for each i, the i-th posted ticket id receives the subject, message and
	 * index of the i-th stored row. Trace: stored rows A (index 1) and B (index 2), posted
	 * ["idB","idA"]; idB is updated with A's subject, message and index 1.
	 */
	@Override
	public Response shiftTicket(Long customerId, Map postData, HttpServletRequest servletRequest) throws DCAPIException {
		try {
			ArrayList ticketList = new ArrayList();
            HelpDeskSettingsDBUtil helpDeskSettingsDBUtil = HelpDeskSettingsDBUtil.getInstance();
			// For a null or zero customer the list stays empty, so any non-empty tickets array
			// fails on the first get and ends as a 500.
			if ((customerId != null) && (!customerId.equals(new Long(0L)))) {
				logger.log(Level.INFO, "customerId : " + customerId);
				// An empty search string is passed so the full ordered list is matched against the
				// posted positions.
				ticketList = HelpDeskSettingsDBUtil.getQuery1(null,customerId,"");
			}
			if(postData.containsKey("tickets")){
			ArrayList ticketsArray = (ArrayList) postData.get("tickets");
			int arraySize = ticketsArray.size();
			if(arraySize>0){
				// The posted array must not be longer than the stored list; every id must parse as
				// a long and every index as an int, or the call ends as a 500.
				for (int i=0; i<arraySize; i++) {
					String ticketId = (String) ticketsArray.get(i);
					Properties prop = (Properties) ticketList.get(i);
					String index = prop.getProperty("index");
					String subject = prop.getProperty("subject");
					String message = prop.getProperty("message");
					helpDeskSettingsDBUtil.updateTicketUsingOrder(subject,message,Integer.parseInt(index),customerId,Long.parseLong(ticketId));
				}
			}
			}
		} catch(Exception e) {
			logger.log(Level.WARNING,"Problem in Shifting ticket",e);
            throw new WebApplicationException(DCAPIResponse.dcErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
                    Long.valueOf(1003L), e.getMessage(), new String[]{}));
		}
		return Response.ok().build();
	}
	
}
