/*
 * Handles HTTP calls from the agent tray icon: a POST either stores an uploaded screenshot or
 * turns a help-desk message into an SDP or SDP OD ticket, a queued ticket for another integration,
 * or an e-mail, and a GET answers status probes chosen by OperationType. doPost checks the
 * parameters that later form file paths, then hands off to downLoadImageFile or sendNotification.
 * Both share one fixed temp screenshot file per customer and resource, so a notification that
 * reports screenShotAttached=yes reads the file an earlier Image POST wrote. The ticket and mail
 * paths derive image copies, video paths and links from the same request parameters, and remove
 * temporary files once the request has been handled.
 */
package com.adventnet.sym.webclient.statusupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.mesolutions.notification.NotificationTaskUtil;
import com.adventnet.sym.server.mesolutions.util.SDPAPIIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.adventnet.sym.server.sdp.HelpDeskRequestInterface;
import com.adventnet.sym.server.sdp.IntegrationErrorUpdater;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.sdp.factory.SdpFactoryProvider;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.admin.SettingsUtil;
import com.adventnet.sym.webclient.statusupdate.factory.ServletFactoryProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.integration.factory.IntegratedTicketHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.mailmanager.MailManager;
import com.me.devicemanagement.framework.server.mailmanager.MailerUtils;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.ImageIOUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URLEncoder;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Implementing SdpRequestConstants puts that interface's constants in scope unqualified. The only
 * fields are loggers and fixed strings, so one servlet instance can serve concurrent requests with
 * all per-request data held in locals.
 */
public class AgentTrayIconServlet extends HttpServlet implements SdpRequestConstants 
{
	Logger	logger		=	Logger.getLogger("AgentTrayIconLogger");
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes. It is checked against the declared Content-Length and
	 * against the bytes actually read in downLoadImageFile, and it also sizes the read buffer
	 * there, so each upload allocates an array of this size.
	 */
	private static final int MAX_IMG_SIZE = 1024*1024*10;
	/**
	 * Separate logger for the SDP ticket paths; the instance logger above covers upload, mail and
	 * status probes.
	 */
	private static Logger sdplogger = Logger.getLogger("SDPIntegrationLog");

	/**
	 * Path segments that imageDirectory appends to the canonical server.home; getSDPImagePath
	 * stores its screenshot copies under that root.
	 */
	private static final String WEBAPPS = "webapps";
	private static final String DESKTOPCENTRAL = "DesktopCentral";
	private static final String SDP_REQUEST_IMAGES = "sdp_request_images";

	/**
	 * Every check below answers 403 and returns before any work is done. The computer name, file
	 * name, ResourceID and customerId all end up in file paths or Long parsing. action=Image
	 * stores the uploaded screenshot and then prints Success; any other action, including none, is
	 * a help-desk notification.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, IOException
	{
		String action = request.getParameter("action");
		String videoFileName = request.getParameter("filename");
		String compName = request.getParameter("computerName");
		String resourceId = request.getParameter("ResourceID");
		// A null value skips the check. A present value must pass the same file-name test that
		// getImageFilePath, getSDPImagePath and getVideoFileLocation apply when they build paths.
		if(compName != null && FileUploadUtil.hasVulnerabilityInFileName(compName)) {
			logger.log(Level.WARNING, "AgentTrayIconServlet : Going to reject the request from: compName:{0}", new Object[]{compName});
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
			return;
		}
		if(videoFileName != null && FileUploadUtil.hasVulnerabilityInFileName(videoFileName)) {
			logger.log(Level.WARNING, "AgentTrayIconServlet : Going to reject the  request from: compName:{0} as file name has vul string", new Object[]{compName});
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
			return;
		}
		// ResourceID becomes a directory name and is parsed with Long.parseLong later, so only
		// digits are accepted. commons-lang3 isNumeric returns false for an empty string, so an
		// empty ResourceID is refused as well.
		if(resourceId != null && !StringUtils.isNumeric(resourceId)) {
			logger.log(Level.WARNING, "AgentTrayIconServlet : Going to reject the  request from: compName:{0} as resourceID is not numeric", new Object[]{compName});
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
			return;
		}
		String customerID = request.getParameter("customerId");
		// The same digits-only rule holds for customerId, which names the per-customer
		// directories. When it is absent the request still passes here, but sendNotification's
		// Long.parseLong then fails.
		if(customerID != null && !StringUtils.isNumeric(customerID)) {
			logger.log(Level.WARNING, "AgentTrayIconServlet : Going to reject the  request from: compName:{0} as customerID is not numeric", new Object[]{compName});
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
			return;
		}
		// Every image path and ImageIO call below needs this type as the file extension and format
		// name, so a null result ends the request even for notifications without a screenshot.
		String imageType = SettingsUtil.getAgentImageType(request);
		if(imageType == null){
			logger.log(Level.WARNING,"AgentTrayIconServlet : Going to reject the request by Image File ");
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
			return;
		}
		// The comparison ignores case, so "image" or "IMAGE" also select the upload path.
		if((action != null) && (action.equalsIgnoreCase("Image"))) {
			downLoadImageFile(request, response);
			PrintWriter out = response.getWriter();
			out.println("Success");
		} else {
			sendNotification(request, response);
		}
	}

	/**
	 * Reads subject and description from the XML parameter, then takes one delivery route. HTR
	 * integration mode creates the ticket directly, HTR for another integration queues it, and
	 * otherwise an e-mail goes to the customer's help-desk address. The agent receives one "Status
	 * :n|Msg :key|" line: 1 for success, 2 for a ticket whose attachment failed, 0 for failure.
	 * Afterwards the temp screenshot is removed, and for video_type 2 the uploaded video is
	 * removed too.
	 */
	private void sendNotification(HttpServletRequest request, HttpServletResponse response) {
		String subject = null;
		String description = null;
		try {
			SecurityRequestWrapper requestWrapper = SecurityRequestWrapper.getInstance(request);
			Element root = requestWrapper.getXMLParameter("zoho-inputstream");
			// A missing subject or description element makes item(0) return null, and the
			// getTextContent call then throws. The catch logs it and returns before anything is
			// written, so the agent gets an empty response.
			subject = root.getElementsByTagName("subject").item(0).getTextContent();
			description = root.getElementsByTagName("description").item(0).getTextContent();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching the email data from agent - {0}", e);
			
			return;
		}
		
		try
		{
			// mailStatus stays 0 on both ticket routes, because only the mail branch assigns it.
			int mailStatus = 0;
			String sdpStatus = "";
			String isScreenShotAttached = request.getParameter("screenShotAttached");
			String video_type = request.getParameter("video_type");
			PrintWriter mailorsdpOut = response.getWriter();
			String fromAddress = request.getParameter("FromAddress");
			String fromName = request.getParameter("FromName");
			// customerId must be present here. A missing value makes parseLong throw
			// NumberFormatException, the outer catch only logs it, and the agent gets no status
			// line.
			Long customerId = Long.parseLong(request.getParameter("customerId"));

			// Looked up for every route, although only the mail branch uses it. null means no
			// help-desk address is configured for this customer.
			String to = getEMailAddress(customerId);
			String ccAddress = request.getParameter("CcAddress");

			MailerUtils.getInstance();
			// Addresses are logged only in masked form through getMaskedEmailId.
			logger.log(Level.INFO, "to : {0}", MailerUtils.getMaskedEmailId(to));
			logger.log(Level.INFO, "FromAddress : {0}", MailerUtils.getMaskedEmailId(fromAddress));
			// Each comma-separated CC entry is masked on its own. For example, "a@x,b@y" logs a
			// list of two masked entries.
			List<String> tempCCAddr = new ArrayList();
			if (ccAddress != null) {
				for (String ccMailID : ccAddress.split(",")) {
					if (ccMailID != null) {
						tempCCAddr.add(MailerUtils.getMaskedEmailId(ccMailID));
					}
				}
			}
			logger.log(Level.INFO, "ccAddress : {0}", tempCCAddr.toString());

			logger.log(Level.INFO, "Received HelpDesk details from agent " + request.getRemoteHost());

			Properties mailDataProps = new Properties();
			if((isScreenShotAttached != null) && (isScreenShotAttached.equalsIgnoreCase("yes"))){
				// This is the fixed temp file written by an earlier Image POST. Its path is stored
				// for sendMail, which attaches it when hasAttachment is yes.
				String absoluteFileName = getImageFilePath(request);
				mailDataProps.put("agent_screenshot_path",absoluteFileName);
				mailDataProps.put("hasAttachment","yes");
				METrackParamManager.incrementMETrackParams("ScreenShotCount");
			} else {
				mailDataProps.put("hasAttachment","no");
			}
			// The direct SDP route is checked first, so HTR integration mode wins over the
			// other-integration setting when both hold.
			if (SolutionUtil.getInstance().isHTRIntegrationMode()) {
				// true marks a real ticket rather than the trial ticket that sendRequestToSdp
				// creates and then deletes. "Successvfail" is a Success status with the
				// attachment-failure suffix that sendRequestToSdp appends, and it is reported as
				// status 2.
				sdpStatus = sendRequestToSdp(customerId, request, subject, description, true);
				if(sdpStatus.equalsIgnoreCase("Success"))
					mailorsdpOut.println("Status :1|Msg :dc.agent.sdp.helpdesk.request.success|");
				else if(sdpStatus.equals("Successvfail"))
						mailorsdpOut.println("Status :2|Msg :dc.agent.sdp.helpdesk.request.success_videofail|");
				else
					mailorsdpOut.println("Status :0|Msg :dc.agent.sdp.helpdesk.request.failure|");
			} else if (SolutionUtil.getInstance().isHTREnabledForOtherIntegrations(customerId)) {
				// The map handed to IntegratedTicketHandler. resourceID and customerID are parsed
				// to Long, so a missing ResourceID throws here and ends in the outer catch with no
				// status line.
				Map ticketDetails = new HashMap();
				subject = appendSubjectPrefix(request,subject);
				ticketDetails.put("subject", subject);
				ticketDetails.put("description", description);
				ticketDetails.put("emailAddress", fromAddress);
				ticketDetails.put("ccAddresses", ccAddress);
				ticketDetails.put("userName", request.getParameter("userName"));
				ticketDetails.put("resourceID", Long.parseLong(request.getParameter("ResourceID")));
				ticketDetails.put("customerID", Long.parseLong(request.getParameter("customerId")));
				ticketDetails.put("computerName", request.getParameter("computerName"));
				ticketDetails.put("domainName", request.getParameter("domainName"));
				ticketDetails.put("ipAddress", request.getParameter("ipaddress"));
				if((isScreenShotAttached != null) && (isScreenShotAttached.equalsIgnoreCase("yes"))){
					// getSDPImagePath writes a new timestamped copy of the temp screenshot and
					// returns its path. It returns an empty string if anything fails.
					ticketDetails.put("imagePath", getSDPImagePath(request));
				}
				// video_type 1 sends a link: getVideoRetrievableURL registers the file and builds
				// a server URL. Any other non-empty value sends the file path. attachmentType
				// tells the consumer which of the two it received.
				if ((video_type != null) && (!video_type.isEmpty())) {
					if (video_type.equals("1")) {
						ticketDetails.put("videoURL", getVideoRetrievableURL(request));
					} else {
						ticketDetails.put("videoPath", getVideoFileLocation(request));
					}
					ticketDetails.put("attachmentType", video_type);
				}
				// Only the exact string SUCCESS counts as success. Any other result reports
				// failure and removes the uploaded video, because the ticket was not queued.
				String status = IntegratedTicketHandler.addToQueue(ticketDetails, "HELPDESK_REQUEST");
				switch (status) {
				case "SUCCESS":
					mailorsdpOut.println("Status :1|Msg :dc.agent.sdp.helpdesk.request.success|");
					break;
				default:
					mailorsdpOut.println("Status :0|Msg :dc.agent.sdp.helpdesk.request.failure|");
					deleteVideoFile(request);
					break;
				}
				if((isScreenShotAttached != null) && (isScreenShotAttached.equalsIgnoreCase("yes")))
				{
					// deleteImageFile finds its target by calling getSDPImagePath again. That call
					// writes a copy named by the current millisecond and then removes that file.
					deleteImageFile(request);
				}
			} else {
				
			// The mail branch copies recipient, sender and CC into mailDataProps under mail.*
			// keys. Empty strings are left out, so the mail settings keep their own defaults for
			// those fields.
			mailDataProps.put("toAddress",to);
			if(fromAddress!=null && !fromAddress.equals(""))
			{
				mailDataProps.put("mail.fromAddress",fromAddress);
			}
			if(ccAddress!=null && !ccAddress.equals(""))
			{
				mailDataProps.put("mail.ccAddress",ccAddress);
			}
			if(fromName!=null && !fromName.equals(""))
			{
				mailDataProps.put("mail.fromName",fromName);
			}
			// Returns 1 when the mail API reports Status true and 0 otherwise. An exception, such
			// as a null recipient, goes to the outer catch, and no status line is printed.
			mailStatus = sendMail(request, mailDataProps,to,fromName,fromAddress,ccAddress,subject,description);
			
			if(mailStatus==1)
			{
				mailorsdpOut.println("Status :1|Msg :dc.agent.sdp.mail.notify.success|");
			}
			else
				mailorsdpOut.println("Status :0|Msg :dc.agent.sdp.mail.notify.failure|");
			}
			// Removes the fixed temp screenshot once the request has been handled, so a later
			// notification cannot pick up an old upload for the same customer and resource.
			if(((mailStatus==1) || (sdpStatus != null)) && ((isScreenShotAttached != null) && (isScreenShotAttached.equalsIgnoreCase("yes")))){

				String absoluteFileName = getImageFilePath(request);
				boolean isExist= ApiFactory.getFileAccessAPI().isFileExists(absoluteFileName);
				if(isExist){
					ApiFactory.getFileAccessAPI().deleteFile(absoluteFileName);
				}
			}
			// Counts every request that carries a video_type, whatever its value.
			if(video_type!=null)
			{
				METrackParamManager.incrementMETrackParams("VideoCount");
			}
			// A type-2 video was sent as a file path or an attachment, so the upload is removed
			// now. A type-1 video stays on disk because the link registered for it points at that
			// file.
			if(video_type!=null && video_type.equals("2"))
			{
				deleteVideoFile(request);
			}
			
		}
		catch(Exception ex)
		{
			// A failure here leaves the response body empty, whatever was already printed.
			logger.log(Level.SEVERE, "Exception occured in AgentTrayIconServlet while doPost", ex);
		}
	}

	/**
	 * Creates a request in the on-premise SDP integration and/or the SDP OD integration, as
	 * SolutionUtil reports them active. It then attaches the screenshot or the type-2 video to the
	 * new work order. It returns the status text: success, the server's first error message, or
	 * the value reached before a DataAccessException or JSONException. "vfail" is appended when an
	 * attachment call did not return success. Other exceptions propagate to the caller. With
	 * isNotTrial false the ticket is a test: missing user and domain come from the login session,
	 * and on-premise success deletes it again.
	 */
	public String sendRequestToSdp( Long customerId, HttpServletRequest request,  String subject, String description, boolean isNotTrial) throws Exception 
	{
		String	sdpStatus = "";
		String responsefromSdp="";
		try	{
			 SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
			 Properties propRequest = new Properties(); 
			 String computerName = request.getParameter("computerName");
			 String userName = request.getParameter("userName");
			 String domainName = request.getParameter("domainName");
			 String remoteOffice = request.getParameter("remoteOffice");
			 String customerName = request.getParameter("customerName");
			 String videoType = request.getParameter("video_type");
			 boolean isWorkLogEnabled = false;
			 String video_sent_status="";
			        // When a customerId is supplied, the stored customer name replaces whatever
			        // customerName the agent sent.
			        if(customerId != null){
					 customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
					    }
	        	// Trial only: ENABLE_RDS=true turns on the work log, and a missing user or domain
	        	// falls back to the administrator's login name and domain.
	        	if(!isNotTrial)
	        	{
	        	 String sdpRdsWorklogEnableStr = request.getParameter("ENABLE_RDS");
		    		if(sdpRdsWorklogEnableStr != null && sdpRdsWorklogEnableStr.equalsIgnoreCase("true")){
		    		isWorkLogEnabled = true;
		    		}
		    	 if(userName == null)
		    	 {
		    		 userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
		    	 }
		    	 if(domainName == null)
		    	 {
		    		 domainName = ApiFactoryProvider.getAuthUtilAccessAPI().getDomainName();
		    	 }
	        	}
			  // Adds the configured subject prefix to the subject. getDescription adds the links
			  // and the sender note to the description.
			  subject =  appendSubjectPrefix(request,subject);
			  description =	 getDescription(request,description);
			  String fromEmail = request.getParameter("FromAddress");
			  String ccAddress = request.getParameter("CcAddress");
			  
       	 boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode(); 
       	 boolean bserviceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();

       	 // Used for every on-premise call below; the OD calls fetch their own object through
       	 // getSDPODRequestObject.
       	 HelpDeskRequestInterface helpDeskRequestInterface = HelpDeskFactory.getRequestObject();
       	 if(bserviceDeskEnabled){
       		// Maps the agent's login and domain to the on-premise requester name. A null result
       		// replaces userName, and the requester property is then left unset.
       		userName = SDPAPIIntegrationUtil.getInstance().getUserNameForLoginName( userName, domainName );
       	 }
       	 
       	 
       	 	if(userName != null){
       	 		propRequest.setProperty("requester", userName);
       	 	}
       	 
       	 	if(fromEmail != null){
       	 	propRequest.setProperty("requesterEmail", fromEmail);
       	 	}

		    if(computerName!=null){
			   propRequest.setProperty("asset", computerName);
		    }
		    if(domainName!=null){
			   propRequest.setProperty("DOMAIN_NAME", domainName);
		    }
		    if(remoteOffice!=null){
			   propRequest.setProperty("site", remoteOffice);
		    }
		    
            if(subject != null){
			
				// The OD request reads the subject from the upper-case SUBJECT key; the on-premise
				// request reads it from lower-case subject.
				if( bserviceDeskODEnabled )
				{
				propRequest.setProperty("SUBJECT", subject);
				}
				else {
					propRequest.setProperty("subject", subject);
				}
           }
            
      		
              if(description != null){
           	propRequest.setProperty("DESCRIPTION", description);
              }
      		
          
           if(customerName != null){
        	propRequest.setProperty("account", customerName);
           }

           // CC addresses become interestedParty for on-premise and EMAILS_TO_NOTIFY for OD. Both
           // are set when both modes are on.
           if(ccAddress != null && !ccAddress.equals("")){
              if(bserviceDeskEnabled)
            	  propRequest.setProperty("interestedParty", ccAddress);
              if(bserviceDeskODEnabled)
             	  propRequest.setProperty("EMAILS_TO_NOTIFY", ccAddress);
           }

           if(bserviceDeskEnabled)
           { 
        	  // The SDP build number picks the request type. Above 11111 it is SDP_INCIDENT, plus
        	  // the configured incident template when HTR mode is on and a template is set. 11111
        	  // or below leaves typeOfRequest empty. A missing build number uses ADD_REQUEST. A
        	  // non-numeric build makes parseLong throw NumberFormatException, which this method
        	  // does not catch.
        	  String buildNum =  SolutionUtil.getInstance().getSDPBuildNumber();
        	  String typeOfRequest = "";
        	 if(buildNum != null)
        	 {
        		 Long buildno = Long.parseLong(buildNum); 
        		 if(buildno > 11111L)
        		 {
        			typeOfRequest = "SDP_INCIDENT"; 
        		    boolean isHtrEnabled = SolutionUtil.getInstance().isHTRIntegrationMode();
        		    if(isHtrEnabled){
        		    String templName = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_INCIDENT_TEMPLATE");
       		    if(templName !=null)
       		    {
       		       propRequest.setProperty("TEMPLATE", templName);  
        		   logger.log(Level.INFO,"AgentTrayIconServlet : Going to create Request in Template" + templName);
        		    }
        		}
        	  }
        	  }
        	 else
        	 {
        		 typeOfRequest = "ADD_REQUEST"; 
        	 }
        	  
           responsefromSdp = helpDeskRequestInterface.addRequest(propRequest, typeOfRequest, isNotTrial, isWorkLogEnabled);
           }
           // If both modes are on, the OD response overwrites the on-premise one, and only the OD
           // response is parsed and used for attachments.
           if(bserviceDeskODEnabled){
        	responsefromSdp = HelpDeskFactory.getSDPODRequestObject().addRequest(propRequest, "ADD_REQUEST", isNotTrial, false);
            
           }	
           // These keys are set after the add call, so they reach only
           // retrieveStatusFromJSONResponse, which receives the whole property set.
           propRequest.setProperty("OPERATION_NAME", "ADD_REQUEST");
           propRequest.setProperty("TYPE_OF_OPERATION", "ADD_REQUEST");
           propRequest.setProperty("IS_NOT_TRAIL", String.valueOf(isNotTrial));
           propRequest.setProperty("IS_WORKLOG_ENABLED", String.valueOf(isWorkLogEnabled));
           
           if(bserviceDeskODEnabled){
        	     sdpStatus =  sdpODIntegrationUtil.retrieveStatusFromJSONResponse(responsefromSdp, propRequest);
           }
           else if(bserviceDeskEnabled)
           {
        	   // A response_status object marks the on-premise JSON shape. For example,
        	   // {response_status:{status:"success"},request:{id:"42"}} gives status success and
        	   // work order 42. A failure status is replaced by messages[0].message. Any other
        	   // shape is parsed the same way as an OD response.
        	   if(responsefromSdp.contains("response_status"))
        	   {
	             JSONObject responseJSON = new JSONObject(responsefromSdp);
           		 JSONObject statusJSON = responseJSON.getJSONObject("response_status");
           		 sdpStatus = statusJSON.getString("status");
           			if(sdpStatus!=null && sdpStatus.equalsIgnoreCase("success"))
           			{
           		     JSONObject requestJSON = responseJSON.getJSONObject("request");
           		     String workOrderID = requestJSON.getString("id");
           		  // Trial ticket: the optional work log result replaces the status, then the test
           		  // ticket is deleted whether or not the work log succeeded.
           		  if(!isNotTrial && sdpStatus.equalsIgnoreCase("Success"))  
           		   {
           				if(isWorkLogEnabled)
           				{
           			      sdpStatus = helpDeskRequestInterface.addWorklogForTrialTicket(workOrderID, propRequest);
           				}
	           			helpDeskRequestInterface.deleteRequest(workOrderID);
           		   }
           			}
           			else
           			{
           				JSONArray jsonArray = new JSONArray();
           				// Only the first message is kept. An empty array throws JSONException, and
           				// the method then returns the status string read just above.
           				jsonArray = statusJSON.getJSONArray("messages");
           				JSONObject errorJSOn = jsonArray.getJSONObject(0) ;
           				sdpStatus = errorJSOn.getString("message");
           			}
        	   }
        	   else
           	    sdpStatus =  sdpODIntegrationUtil.retrieveStatusFromJSONResponse(responsefromSdp, propRequest);
           }
           String isScreenShotAttached = request.getParameter("screenShotAttached");
           // Attachments are sent only when the request succeeded (compared ignoring case) and
           // carries a screenshot or a type-2 video. When both are present, the screenshot is
           // attached and the video is not.
           if(((videoType !=null && videoType.equals("2")) || (isScreenShotAttached != null) && (isScreenShotAttached.equalsIgnoreCase("yes"))) && sdpStatus.equalsIgnoreCase("success") )
           {
        	   JSONObject responseJSON = new JSONObject(responsefromSdp);
        	   String workOrderID;
	              // On-premise responses with an operation object carry a v1 work order id; other
	              // on-premise responses use v3. OD responses always read v1 from operation.
	              if(bserviceDeskEnabled ){ 
	            	if(responseJSON.has("operation"))
	   	          {
   		            JSONObject operationResponse = responseJSON.getJSONObject("operation");
   		           workOrderID = sdpODIntegrationUtil.getWorkOrderId(operationResponse, "v1");
	   	          }
	            	else
	            	{
	            		workOrderID = sdpODIntegrationUtil.getWorkOrderId(responseJSON, "v3");
	            	}
   	               }
	              else
	              {
	   		    	JSONObject operationResponse = responseJSON.getJSONObject("operation");
	   		    	workOrderID = sdpODIntegrationUtil.getWorkOrderId(operationResponse, "v1");
	              }
	           String resourceId = request.getParameter("ResourceID");
	           
 		    if((isScreenShotAttached != null) && (isScreenShotAttached.equalsIgnoreCase("yes")))
 		    {
 		    	// Writes a fresh timestamped copy under the web root; an empty path comes back if
 		    	// the copy failed.
 		    	String sdpimagepath = getSDPImagePath(request);
              	// ResourceID is passed along to the attachment call, so it is checked again here.
              	// The resulting exception is not one of the two caught types and reaches the
              	// caller.
              	if(resourceId != null && FileUploadUtil.hasVulnerabilityInFileName(resourceId)) {
      				throw new Exception("contains vulnerability in file name");
      			}
	 		   if(bserviceDeskEnabled)
	 		   {
	 			  video_sent_status = helpDeskRequestInterface.addAttachment(workOrderID,sdpimagepath, resourceId);
	 		   }
	           if(bserviceDeskODEnabled){
	       	  video_sent_status = HelpDeskFactory.getSDPODRequestObject().addAttachment(workOrderID, sdpimagepath, resourceId);
	           }
 			   }
	           	else
	           	{
              	// Type-2 video: the stored upload is attached as a file and is deleted afterwards
              	// in sendNotification.
              	String videoFile = getVideoFileLocation(request);
 		   if(bserviceDeskEnabled)
 		   {
 	           video_sent_status = helpDeskRequestInterface.addAttachment(workOrderID, videoFile, resourceId);
 		   }
           if(bserviceDeskODEnabled){
       	 video_sent_status = HelpDeskFactory.getSDPODRequestObject().addAttachment(workOrderID, videoFile, resourceId);
           }
	           	}
           }
           // A type-1 video is removed when the request failed, because no ticket will carry its
           // link.
           if(request.getParameter("video_type")!=null && request.getParameter("video_type").equals("1")&&!sdpStatus.equalsIgnoreCase("success"))
   			{
   				deleteVideoFile(request);
   			}
	           // An empty result means no attachment was attempted. Any other non-success result
	           // appends "vfail", so "Success" becomes "Successvfail", which sendNotification
	           // reports as status 2.
	           if(!video_sent_status.equals("") && !video_sent_status.equalsIgnoreCase("success")){
	     			sdpStatus = sdpStatus.concat("vfail");
       		   }
	}
		catch(DataAccessException | JSONException ex)
		{
			sdplogger.log(Level.WARNING, "sendRequestToSdp Exception",ex);
		}
		return sdpStatus;
	}
		
	/**
	 * URL-encodes as UTF-8; for example, "a b&c" becomes "a+b%26c". A null or empty input, or an
	 * encoding failure, yields an empty string.
	 */
	public String encodeParameter(String param)
	{
		String encodedParam = "";
		try
		{
			if(param!=null && !param.equals(""))
				encodedParam = java.net.URLEncoder.encode(param, "UTF-8");
		}
		catch(Exception ex)
		{
			sdplogger.log(Level.WARNING, "encodeParameter Exception",ex);
		}
		return encodedParam;
	}
	/**
	 * Registers the uploaded video for this customer through SolutionUtil, reads back its id, and
	 * joins the mail base URL and the retrieval path with "/". If getRetrieveHelpDeskURL failed,
	 * the result ends in a bare "/". A missing customerId throws NumberFormatException to the
	 * caller.
	 */
	public String getVideoRetrievableURL(HttpServletRequest request)throws Exception {
		String videoPath = getVideoFileLocation(request);
		sdplogger.log(Level.INFO, "---------------------" + "HelpDesk video_path" + "---------------------" + videoPath);
		SolutionUtil.getInstance().updateHelpDeskVideoFileDetails(videoPath, Long.parseLong(request.getParameter("customerId")));
		String videoPropsId = SolutionUtil.getInstance().getVideoFileID(videoPath);
		String baseURLStr = ApiFactoryProvider.getUtilAccessAPI().getServerBaseUrlForMail();
		String retrieveHelpDeskURL = getRetrieveHelpDeskURL(videoPropsId);
		baseURLStr = baseURLStr.concat("/").concat(retrieveHelpDeskURL);
		sdplogger.log(Level.INFO, "--------------Video Retrievable URL constructed--------------");
		return baseURLStr;
	}
	/**
	 * Adds HTML links and the sender note to a description bound for SDP or mail. On an MSP setup
	 * with an SDP build below 13000, a screenshot gets a retrieveHelpdeskVideoFile link. A type-1
	 * video always gets a link. A null description comes back unchanged. Any exception is logged
	 * and the description is returned as built so far, possibly without the note.
	 */
	public String getDescription(HttpServletRequest request,String description)
	{
		try
		{
		if(description!=null)
		{
	     boolean isMSP  = CustomerInfoUtil.getInstance().isMSP();//No I18N
			Long sdpBuild = SdpFactoryProvider.getSdpRequestObj().getSDPBuildNumber();
			 if(isMSP && sdpBuild!=null && sdpBuild<13000)
			 {
			 String isScreenShotAttached = request.getParameter("screenShotAttached");
		    if((isScreenShotAttached != null) && (isScreenShotAttached.equalsIgnoreCase("yes")))
			{
	        	String sdpimagepath = getSDPImagePath(request);
				sdplogger.log(Level.INFO, "---------------------" + "sdp_image_path" + "---------------------" + sdpimagepath);
				StringBuffer baseURLStr =getDCURL();
				String server_home=DCMetaDataUtil.getInstance().getServerDataDir(Long.valueOf(request.getParameter("customerId")));//No I18N
				String fs = File.separator;
				// Moves the copy's path from the web root to the customer's data directory by
				// keeping everything from the last HelpDesk segment. For example,
				// .../server-data/7/HelpDesk/office/42/pc_123.png becomes
				// <dataDir>/HelpDesk/office/42/pc_123.png. An empty path from getSDPImagePath
				// makes substring(-1) throw, and the catch returns the description without links.
				String videoFile =server_home+fs+sdpimagepath.substring(sdpimagepath.lastIndexOf("HelpDesk"));
				SolutionUtil.getInstance().updateHelpDeskVideoFileDetails(videoFile, Long.parseLong(request.getParameter("customerId")));
				String videoPropsId = SolutionUtil.getInstance().getVideoFileID(videoFile);
				// The screenshot is registered like a video, so the same retrieval servlet serves
				// it by id.
				baseURLStr.append("retrieveHelpdeskVideoFile?videopropsId="+videoPropsId);
    			String imageUrl = "Attached Screenshot :"+"   "+"<a href='"+baseURLStr+"' target='_blank' rel='noopener noreferrer' style='color:blue;'><u>click here</u></a>";
    			sdplogger.log(Level.INFO, "---------------------" + "Image URL to SDP" + "---------------------" + imageUrl);
    			if((sdpimagepath != null) || (!sdpimagepath.equals("")))
    			{
    				description = new StringBuffer(description).append(imageUrl).append("\n\n").toString();
    			}
			}
		   	
			 }
			// Unlike getVideoRetrievableURL, this link uses the retrieval path alone, without the
			// server base URL in front.
			if(request.getParameter("video_type")!=null && request.getParameter("video_type").equals("1"))
			{
				String videoFile = getVideoFileLocation(request);
				SolutionUtil.getInstance().updateHelpDeskVideoFileDetails(videoFile, Long.parseLong(request.getParameter("customerId")));
				String videoPropsId = SolutionUtil.getInstance().getVideoFileID(videoFile);
				String retrieveHelpDeskURL = getRetrieveHelpDeskURL(videoPropsId);
				String videoURL =  "\n\n"+" Attached Video Link :"+"   "+"<a href='"+retrieveHelpDeskURL+"' target='_blank' rel='noopener noreferrer' style='color:blue;'><u>click here</u></a>";
				sdplogger.log(Level.INFO, "---------------------" + "Video URL to SDP" + "---------------------" + videoURL);
				if((videoFile != null) || (!videoFile.equals("")))
				{
					description = new StringBuffer(description).append(videoURL).append("\n\n").toString();
				}
			}
            // The sender note always comes last, after any links.
            description = appendNote(request, description);
		}
		}
		catch(Exception ex)
		{
			sdplogger.log(Level.WARNING, "getDescription Exception",ex);
		}
        return description;
	}
	 /**
	  * Delegates to the servlet factory's object. Any failure is logged and yields an empty
	  * string, so callers build a link with no path.
	  */
	 private String getRetrieveHelpDeskURL(String videoPropsId) {
	    	String helpdeskUrl = "";
	    	try {
	        helpdeskUrl = ServletFactoryProvider.getAgentTrayIconObject().getRetrieveHelpDeskURL(videoPropsId);
	    	} catch (Exception e) {
	    		logger.log(Level.WARNING,"Exception while getRetrieveHelpDeskURL",e);
	    	}
	    	return  helpdeskUrl;
	}

	/**
	 * Puts the configured prefix in front of the subject; for example, prefix "[Help] " and
	 * subject "Printer" give "[Help] Printer". A null subject makes the StringBuffer constructor
	 * throw, and any failure returns an empty string, not the original subject.
	 */
	public String appendSubjectPrefix(HttpServletRequest request,String subject){
		String subwithPrefix ="";
		try{
			StringBuffer subBuff =new StringBuffer(subject);
			subwithPrefix=subBuff.insert(0,SettingsUtil.getsubjectPrefix(request)).toString();
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, "appendSubjectPrefix Exception",ex);
		}
		return subwithPrefix;
	}

	/**
	 * Copies the temp screenshot from an Image POST to
	 * <imageDirectory>/server-data/<customerId>/HelpDesk/<remoteOffice>/<ResourceID>/<computerName>_<millis>.<type>,
	 * re-encoding it through ImageIO, and returns the new path. The name carries the current time,
	 * so each call writes another file. Any failure is logged and returns an empty string instead
	 * of throwing.
	 */
	public String getSDPImagePath(HttpServletRequest request)
	{
		try
		{
			String sdpImagePath = "";
			// This is the Content-Length of the current notification request, not of the image. An
			// unknown length (-1) is rejected as well.
			int imgLength = request.getContentLength();
			if(imgLength < 0 || imgLength > MAX_IMG_SIZE){
				throw new Exception("AgentTrayIconServlet : Going to reject the request size greater than 10 MB. Request in bytes: " + imgLength);
			}
			String currentImagePath = getImageFilePath(request);
			File currentFile= new File(currentImagePath);

			long fileLen = currentFile.length();
			// The stored temp image may be at most 5 * 1024 * 1024 = 5,242,880 bytes. A missing
			// file has length 0 and is not rejected here.
			if(fileLen > 1024*1024*5){
				throw new Exception("File Length Exceeded");
			}
			String customerId = request.getParameter("customerId");
			String remoteOffice = request.getParameter("remoteOffice");
			String resourceId = request.getParameter("ResourceID");
			String computerName = request.getParameter("computerName");
			// Every value that becomes a path segment or the extension goes through the file-name
			// check.
			if((customerId != null && FileUploadUtil.hasVulnerabilityInFileName(customerId)) || (remoteOffice != null && FileUploadUtil.hasVulnerabilityInFileName(remoteOffice))
			|| (resourceId != null && FileUploadUtil.hasVulnerabilityInFileName(resourceId))|| (computerName != null && FileUploadUtil.hasVulnerabilityInFileName(computerName))|| (request.getParameter("imageType")!= null && FileUploadUtil.hasVulnerabilityInFileName(request.getParameter("imageType")))){
				throw new Exception("contains vulnerability in file name");
			}
			String baseDir = imageDirectory();
			String fs = File.separator;
			Calendar cal  = Calendar.getInstance();
			
			// A null remoteOffice, or any other null value, becomes the literal segment "null"
			// through string concatenation.
			baseDir += fs+"server-data"+fs+customerId+fs+"HelpDesk"+fs+remoteOffice+fs+resourceId;

			boolean isDirExist= ApiFactory.getFileAccessAPI().isFileExists(baseDir);
			if(!isDirExist)
				ApiFactory.getFileAccessAPI().createDirectory(baseDir);

			String imageType = SettingsUtil.getAgentImageType(request);
			if(imageType == null){
				throw new Exception("contains vulnerability in file name");
			}
			sdpImagePath = baseDir+fs+computerName+"_"+cal.getTimeInMillis()+"."+imageType;

			File sdpImageFile = new File(sdpImagePath);
			byte[] imageContent = ApiFactoryProvider.getFileAccessAPI().readFileContentAsArray(currentFile.getPath());
			BufferedImage image = ImageIOUtil.getBufferedImage(imageContent);
					 // The upper-cased type is the ImageIO format name, for example png becomes
					 // PNG.
					 ImageIO.write(image,imageType.toUpperCase() ,  sdpImageFile);

			return sdpImagePath;
		}
		catch(Exception ex)
		{
			sdplogger.log(Level.WARNING, "getSDPImagePath Exception",ex);
		}
		return "";
	}

	/**
	 * The canonical server.home plus webapps and DesktopCentral. If the property is unset, new
	 * File(null) throws NullPointerException.
	 */
	public static String imageDirectory() throws Exception
	{
		String baseDir = new java.io.File(System.getProperty("server.home")).getCanonicalPath();

		String fs = File.separator;
		baseDir = baseDir + fs + WEBAPPS + fs + DESKTOPCENTRAL;

		return baseDir;
	}

	/**
	 * The fixed temp location <DC
	 * temp>/agent_sceenshots/<customerId>/<ResourceID>/dc_agent_sc.<type>, with the directory
	 * created on first use. The name is fixed, so each upload for the same customer and resource
	 * overwrites the previous one. This file is the one attached to mails and copied for tickets.
	 */
	private String getImageFilePath(HttpServletRequest request) throws Exception{

		String baseDir = DCApiFactoryProvider.getDCUtilAccessAPI().getDCTempDirectory();
		logger.log(Level.WARNING,"absolute Dir {0} " , new Object[]{baseDir});
		String customerId = request.getParameter("customerId");
		String imageType = SettingsUtil.getAgentImageType(request);
		String resourceId = request.getParameter("ResourceID");
		if(imageType ==null || (customerId != null && FileUploadUtil.hasVulnerabilityInFileName(customerId)) || (resourceId != null && FileUploadUtil.hasVulnerabilityInFileName(resourceId))){
			throw new Exception("contains vulnerability in file name");
		}
		String fs = File.separator;
		baseDir += fs+"agent_sceenshots"+fs+customerId+fs+resourceId;

		boolean isDirExist= ApiFactory.getFileAccessAPI().isFileExists(baseDir);
		if(!isDirExist){
			ApiFactory.getFileAccessAPI().createDirectory(baseDir);
		}
		String absoluteFileName = baseDir+File.separator+"dc_agent_sc."+imageType;
		return absoluteFileName;
	}

	/**
	 * Treats the raw request body as the image, decodes it through ImageIOUtil, and writes it
	 * re-encoded to the fixed temp path. The body is capped twice: by the declared Content-Length
	 * and by counting bytes as they arrive, so a body longer than declared is also stopped.
	 * Failures after the size checks are only printed, and doPost still answers Success.
	 */
	private void downLoadImageFile(HttpServletRequest request, HttpServletResponse response){

		InputStream imgStream = null;
		OutputStream os = null;
		try{
			String imageType = SettingsUtil.getAgentImageType(request);
			if(imageType == null){
				logger.log(Level.WARNING,"AgentTrayIconServlet : Going to reject the request by Image File Type Name");
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
				return;
			}
			int imgLength = request.getContentLength();
			if(imgLength < 0 || imgLength > MAX_IMG_SIZE){
				logger.log(Level.WARNING, "AgentTrayIconServlet : Going to reject the request size greater than 10 MB. Request in bytes:{0}", new Object[]{imgLength});
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
				return;
			}
			try (InputStream request_stream = request.getInputStream()) {
                try (ByteArrayOutputStream outputstream = new ByteArrayOutputStream()) {
                    // A single buffer as large as the whole limit.
                    byte[] buffer = new byte[MAX_IMG_SIZE];
                    int dataSize = 0;
                    int len = 0;
                    while ((len = request_stream.read(buffer)) > -1) {
                        dataSize += len;
                        // The running total is checked after each read. For example, a body that
                        // declared 1,000 bytes but keeps sending is refused once more than
                        // 10,485,760 bytes have arrived, before those bytes are copied.
                        if (dataSize > MAX_IMG_SIZE) {
                            logger.log(Level.SEVERE, "AgentTrayIconServlet : Going to reject the request size greater than 10 MB.");
                            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Request Refused");
                            return;
                        }
                        outputstream.write(buffer, 0, len);
                    }
                    outputstream.flush();
                    // The collected bytes are wrapped in a stream and read back into an array
                    // below, so the decoder always receives the full body.
                    imgStream = new ByteArrayInputStream(outputstream.toByteArray());
                }
            }
			byte[] imageContent = IOUtils.toByteArray(imgStream);
			BufferedImage image = ImageIOUtil.getBufferedImage(imageContent);

			// The temp directory and file path are resolved only after the body has been read and
			// decoding was attempted.
			String absoluteFileName=getImageFilePath(request);

			os = ApiFactory.getFileAccessAPI().writeFile(absoluteFileName);
			ImageIO.write(image , imageType.toUpperCase() ,os);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only the file stream needs closing here; the request and buffer streams are closed
			// by try-with-resources.
			try {
				if(os != null){
					os.close();
				}
			} catch(Exception e){
				logger.log(Level.WARNING,"Exception while closing stream",e);
			}
		}
	}
	/**
	 * Finds the address stored for module Help_Desk with SEND_MAIL true, through the
	 * EMailAddrToCustRel join for this customer. When several rows match, the first row returned
	 * is used; when none match, null is returned, and sendMail treats that as an error.
	 */
	public String getEMailAddress(Long customerId) throws Exception {

		String strEMailAddr = null;

		Column col1 = Column.getColumn("EMailAddr", "MODULE");
		Column col2 = Column.getColumn("EMailAddr", "SEND_MAIL");

		Criteria crit = new Criteria(col1, "Help_Desk", QueryConstants.EQUAL, false);
		crit = crit.and(col2, Boolean.TRUE, QueryConstants.EQUAL, false );
		crit = crit.and(Column.getColumn("EMailAddrToCustRel", "CUSTOMER_ID"),customerId,QueryConstants.EQUAL);


		SelectQuery query = new SelectQueryImpl(Table.getTable("EMailAddr"));
		query.addJoin(new Join("EMailAddr","EMailAddrToCustRel",new String[]{"EMAIL_ADDR_ID"},new String[]{"EMAIL_ADDR_ID"},Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(null, "*"));

		query.setCriteria(crit);


		DataObject dobj = SyMUtil.getPersistence().get(query);
		Row row;
		if (!dobj.isEmpty()) {
			StringBuffer buffer = new StringBuffer();

			Iterator iter = dobj.getRows("EMailAddr");
			row = (Row)iter.next();

			buffer.append((String)row.get("EMAIL_ADDR"));

			strEMailAddr = buffer.toString();
		}

		return strEMailAddr;
	}

	/**
	 * Builds MailDetails from the agent's sender fields, the looked-up recipient and the CC list.
	 * It prefixes the subject and wraps the description in pre so the agent's line breaks survive
	 * in HTML. There are three cases: screenshot attached, type-2 video attached, or no
	 * attachment, where getDescription adds links. Returns 1 when the API reports Status true,
	 * otherwise 0. Exceptions are logged and rethrown.
	 */
	public int sendMail(HttpServletRequest request, Properties mailDataProps, String strToAddress,String fromName,String fromAddress,String ccAddress,String subject, String description) throws Exception {

		boolean status = false;
		try {
			MailManager obj = MailManager.getInstance();
			// Runs for every mail, so a failed path check or a missing customerId aborts the send
			// even when no video is involved.
			String videoFile = getVideoFileLocation(request);
			//Sending Mail

			if(strToAddress==null){
				logger.log(Level.INFO,"E-Mail address is null");
				throw new Exception("E-Mail address is null");
			}
			MailDetails mailDetails = new MailDetails(fromAddress, strToAddress);
			mailDetails.senderDisplayName = fromName;
			String mailSubject = appendSubjectPrefix(request, subject);
			mailDetails.subject = (mailSubject);
			mailDetails.ccAddress = (ccAddress);
			String isAttachment = (String)mailDataProps.get("hasAttachment");
			description = "<pre>"+description+"</pre>";
			if((isAttachment != null) && (isAttachment.equalsIgnoreCase("yes"))){
				String[] att =  {(String)mailDataProps.get("agent_screenshot_path")};
				// With an attachment, only the sender note is added. getDescription's links are
				// used only in the no-attachment case below.
				mailDetails.bodyContent = (appendNote(request, obj.getMailContent(88,description)));
				mailDetails.attachment = (att);
			} else if (request.getParameter("video_type")!=null && request.getParameter("video_type").equals("2")){
				mailDetails.bodyContent = (appendNote(request, obj.getMailContent(88,description)));
				String [] att = {videoFile};
				mailDetails.attachment = (att);

			}else {
				// getDescription receives the built mail content, so a type-1 video link and the
				// sender note end up after the template body.
				description = getDescription(request, obj.getMailContent(88,description));
				mailDetails.bodyContent = (description);
				mailDetails.attachment = null;
			}
			JSONObject jsonObj = ApiFactoryProvider.getMailSettingAPI().sendMail(mailDetails);
			status = jsonObj.getBoolean("Status");
			
			// A type-1 video is removed when the send failed, because its link went nowhere.
			if(request.getParameter("video_type")!=null && request.getParameter("video_type").equals("1")&&!status)
			{
				deleteVideoFile(request);
			}
		} catch(Exception ex){
			logger.log(Level.WARNING, "Exception occured while sending mail ",ex);
			throw ex;
		}
		return (status ? 1 : 0);
	}



	/**
	 * Appends "Request sent by <user> from <computer link>/<domain>(<ip>)" after two newlines.
	 * Each request value is HTML-encoded before it goes into markup. The link targets the
	 * inventory summary page for ResourceID, with ?customerID= added on MSP setups. For example,
	 * user1 on PC1 in CORP gives "Request sent by user1 from <a ...>PC1</a>/CORP(<ip>)". On MSP a
	 * missing customerId throws NumberFormatException.
	 */
	public String appendNote(HttpServletRequest request, String content) {
		StringBuffer stf = new StringBuffer("Request sent by ");
		String userName = DMIAMEncoder.encodeHTML(request.getParameter("userName"));
		stf.append(userName);
		String computerName = DMIAMEncoder.encodeHTML(request.getParameter("computerName"));
		StringBuffer baseURL = getDCURL();
		String resourceId = (DMIAMEncoder.encodeHTML(request.getParameter("ResourceID")));
		baseURL.append("webclient#/uems/inventory/computers/");
		baseURL.append(resourceId);
		baseURL.append("/summary");
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		if(isMSP){
			Long customerId = Long.parseLong(request.getParameter("customerId"));
			baseURL.append("?customerID="+customerId);
		}
		String compInfo = "<a href='"+baseURL+"' target='_blank' style='text-decoration:none;color:blue;'>"+computerName+"</a>";
		stf.append(" from ");
		stf.append(compInfo);
		stf.append("/");
		String domainName = DMIAMEncoder.encodeHTML(request.getParameter("domainName"));
		stf.append(domainName);
		String ipaddress = DMIAMEncoder.encodeHTML(request.getParameter("ipaddress"));
		stf.append("(");
		stf.append(ipaddress);
		stf.append(")");
		String desc = "";
		desc = stf.toString();
		return content+"\n\n"+desc;
	}

	/**
	 * Answers agent probes by OperationType. 4 reports the server running. 5 reports whether a
	 * help-desk integration or mail server is configured. 3 returns the next inventory and patch
	 * scan times. 1 and 2 read the user's logon history. Output is plain text with '&' between
	 * fields. On MSP setups a missing CustomerId leaves customerId null. A missing OperationType
	 * throws NullPointerException and, like every failure, is only logged.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)throws javax.servlet.ServletException, java.io.IOException {

		Connection conn = null;
		try
		{
			SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
			String OperationType = request.getParameter("OperationType");

			String strDomain = request.getParameter("DomainName");
			String strUser = request.getParameter("UserName");
			String strComp = request.getParameter("ComputerName");
			String customerIdStr = request.getParameter("CustomerId");
			
			String uniqueValue = request.getParameter("uniqueValue");
			String osPlatFormStr = request.getParameter("osPlatform");
			Integer osPlatForm = null;
			// A non-numeric osPlatform throws here and is only logged, so the agent gets an empty
			// response.
			if(osPlatFormStr != null){
				osPlatForm = Integer.parseInt(osPlatFormStr);
			}
			
			Long customerId = null;

			if(customerIdStr!=null && !customerIdStr.equals(""))
				customerId = Long.parseLong(customerIdStr);
			else {
			  logger.log(Level.INFO,"CustomerId received is NULL !! Hence appending default customerId.");
			  boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			  if(!isMSP)
			      customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
			}

			logger.log(Level.INFO, "customerId : " +customerId);

			// OperationType "4" is used for checking communication server status
			if (OperationType.compareTo("4") == 0)
			{
				PrintWriter out = response.getWriter();

				logger.log(Level.INFO, "Server Status Queried from Agent Computer : " + strComp);
				out.println("RUNNING");
				return;
			}
			// OperationType "5" is used for checking whether the mail server or the helpdesk integration is configured
			if (OperationType.compareTo("5") == 0)
			{
				PrintWriter out = response.getWriter();
				// With an HTR mode on, OD is probed by validating its settings, and on-premise by
				// checking the server is running. A failed on-premise check also records a
				// connection error. If neither flag is set, nothing is printed.
				if(SolutionUtil.getInstance().isHTRIntegrationMode() || SolutionUtil.getInstance().isHTREnabledForOtherIntegrations(customerId)){
					boolean bServiceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
					boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
					if(bserviceDeskODEnabled){
						String baseURL = sdpODIntegrationUtil.getServiceDeskODBaseURL();  
						String errorMessage = "";
						errorMessage = sdpODIntegrationUtil.validateSDPODServerSettings(baseURL);
						// Only an error text containing "Server Unreachable" counts as
						// unreachable; other validation errors still print Configured.
						if(!errorMessage.contains("Server Unreachable")){ 
						   out.println("Configured");
						}
						else {
						      out.println("SDP_NOT_REACHABLE");
						}
					}
					else if(bServiceDeskEnabled)
	            	{
					   boolean isSdpRunning = false;
	                   try {
	                        isSdpRunning = NotificationTaskUtil.isSDPServerRunning();
	        			} catch(Exception ex) {
	        				logger.log(Level.WARNING, "Exception occured while get is SDP Server Running ",ex);
	        			}
	                   if(isSdpRunning)
	                   {
	                	   out.println("Configured");
	                   }
	                   else
	                   {
	                       out.println("SDP_NOT_REACHABLE");
	   					IntegrationErrorUpdater.getInstance().updateErrorMailConfig(DCAPIErrorCodes.CONNECTION_FAILURE,"COMMON","dc.alerts.integration.sdp.connectionerror", null);
	                   }
	            			
	            	}
				}
				else{
				if(ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured()) {
					out.println("Configured");
					return;
				}
				else {
					 out.println("Not Configured");
					 return;
				}
				}
			}
			// OperationType "3" is used for checking when the next inventory scan and patch scan are scheduled.
			if (OperationType.compareTo("3") == 0)
			{
				PrintWriter out = response.getWriter();
				// The first scheduler in the list seeds invTime, and later enabled ones replace it
				// when due sooner. For example, enabled schedules due at 5,000 and 3,000 ms give
				// invTime 3000. If all are disabled, the output is "Not Scheduled&".
				boolean isDisabled = true;
				Long invTime=0l;
				Long minInvTime = 0l;
				// Getting next inventory scan scheduled time.
				Computer computerObj = new Computer(strComp, strDomain, customerId,uniqueValue,osPlatForm);
				Long retrievedCompid = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
				ArrayList list = InvDBUtil.getInvTaskSchedulerDetails(retrievedCompid,customerId);
				for(int schedulerList=0;schedulerList<list.size();schedulerList++)
				{
					boolean isTaskDisabled=ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled(list.get(schedulerList).toString());
					if(!isTaskDisabled)
					{
						minInvTime=ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule(list.get(schedulerList).toString());
						if(schedulerList==0)
						{
							invTime=minInvTime;
						}else if(minInvTime < invTime)
						{
							invTime = minInvTime;
						}
						isDisabled = false;
					}
				}
				if(isDisabled)
				{
					logger.log(Level.INFO,"Inventory ::  Scheduler is Disabled");
					out.print("Not Scheduled&");

				}else if(invTime!=null){

					// Milliseconds become whole seconds by integer division, for example 1,699,999
					// becomes 1699.
					invTime =invTime/1000;
					logger.log(Level.INFO,"Next Inventory Scan :: scheduled time is ::: "+invTime.toString());    // NO I18N
					out.print(invTime.toString()+"&");
				}
				// Get Auto Upadate Scan Time
				isDisabled = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("AutoPatchScanScheduler");					//AutoPatchScanScheduler is used for schedule auto update scan
				if(isDisabled)
				{
					logger.log(Level.INFO,"Patch :: Scheduler is Disabled");
					out.print("Not Scheduled");
				}else
				{
					Long nextExecTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule("AutoPatchScanScheduler");
					if(nextExecTime!=null && nextExecTime != -1)
					{
						Object patchTime = Utils.getEventTime(nextExecTime);										// Method used to convert milliseconds to in format
						logger.log(Level.INFO,"Next Patch Scan :: scheduled time is ::: "+patchTime.toString());       // NO I18N
						out.println(patchTime.toString());
					}
				}
				return;

			}
			logger.log(Level.INFO, "User Name : " + strUser);
			logger.log(Level.INFO, "Domain Name : " + strDomain);
			logger.log(Level.INFO, "Computer Name : " + strComp);

			// Selects user resources (RESOURCE_TYPE 2) that match the domain and name within the
			// current scope, joined to their logons on managed computers, newest logon first.
			Criteria domainCriteria = new Criteria(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"), strDomain, QueryConstants.EQUAL, false);
			Criteria resourceCriteria = new Criteria(Column.getColumn("Resource","NAME"), strUser,QueryConstants.EQUAL, false);
			Criteria typeCriteria = new Criteria(Column.getColumn("Resource","RESOURCE_TYPE"),"2",QueryConstants.EQUAL, false);  // Resource with type as 2.User Resource.
			//Appending Scope Criteria
			Criteria scopeCriteria = SoMUtil.getInstance().getScopeCriteria();
			Criteria criteria = domainCriteria.and(resourceCriteria);
			criteria = criteria.and(typeCriteria);
			criteria = criteria.and(scopeCriteria);

			SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
			query.addJoin(new Join("Resource", "UserLogonInfo", new String[] {"RESOURCE_ID"}, new String[]{"USER_RESOURCE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("UserLogonInfo", "ManagedComputer", new String[]{"COMPUTER_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("UserLogonInfo", "RECORD_ID"));
			query.addSelectColumn(Column.getColumn("UserLogonInfo", "COMPUTER_RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("UserLogonInfo", "LOGOFF_TIME"));
			query.addSelectColumn(Column.getColumn("UserLogonInfo", "LOGON_TIME"));
			SortColumn sortCol = new SortColumn(Column.getColumn("UserLogonInfo", "LOGON_TIME"),false);				// To get the latest loggedon user
			query.addSortColumn(sortCol);
			//  OperationType "1" checks for the latest loggedon user , and fetches the compter ID corresponding to that user.
			if (OperationType.compareTo("1") == 0)
			{
				Range noOfRows = new Range(0,3);
				query.setRange(noOfRows);
				logger.log(Level.FINE, "SortColumn to find User's resource ID : " + sortCol);
				logger.log(Level.FINE, "Query to find User's resource ID : " + query);
				DataObject dataObject = SyMUtil.getPersistence().get(query);
				logger.log(Level.FINE, "DataObject with User's resource ID : " + dataObject);

				Long lastLogonTime = null;
				Long compid = null;
				// Picks one logon row. The first row is taken if it has a logoff time or if its
				// computer differs from the agent's managed computer. Otherwise the second row is
				// taken, because loop reaches 2 on that row.
				if(!dataObject.isEmpty())
				{
					Computer computerObj = new Computer(strComp, strDomain, customerId,uniqueValue,osPlatForm);
					Long retrievedCompid = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
					compid = (Long) dataObject.getFirstValue("UserLogonInfo", "COMPUTER_RESOURCE_ID");
					logger.log(Level.FINE, "AgentTrayIconServlet :compid :::"+compid);
					Iterator iterate = dataObject.getRows("UserLogonInfo");
					int loop = 0;
					while(iterate.hasNext())
					{
						Row userlogoninfo = (Row)iterate.next();
						Long logoffTime = (Long) userlogoninfo.get("LOGOFF_TIME");
						if(logoffTime!=0)
						{
							lastLogonTime = (Long) userlogoninfo.get("LOGON_TIME");
							compid = (Long) userlogoninfo.get("COMPUTER_RESOURCE_ID");
							break;
						}
						loop++;
						if(loop==2){
							lastLogonTime = (Long) userlogoninfo.get("LOGON_TIME");
							compid = (Long) userlogoninfo.get("COMPUTER_RESOURCE_ID");
							break;
						}
						Long computerResourceID = (Long)userlogoninfo.get("COMPUTER_RESOURCE_ID");
						if(compid.longValue()!=retrievedCompid.longValue())
						{
							lastLogonTime = (Long) userlogoninfo.get("LOGON_TIME");
							compid = (Long) userlogoninfo.get("COMPUTER_RESOURCE_ID");
							break;
						}
					}
					SoMUtil.getInstance().getComputerName(compid);
					if(lastLogonTime!=0){
						response.getWriter();
					}
				}
			}
			//  OperationType "2" fetches all users and computers and returns login and logout timings.
			if (OperationType.compareTo("2") == 0)
			{
				logger.log(Level.FINE, "Query to find User's resource ID : " + query);
				DataObject dataObject = SyMUtil.getPersistence().get(query);
				if(!dataObject.isEmpty())
				{
					List<Long> resourceList = new ArrayList<Long>();
					Iterator<Row> resourceIter = dataObject.getRows("UserLogonInfo");
					// All computer ids are collected first so one IN query fetches every name,
					// instead of one query per row.
					resourceIter.forEachRemaining(row -> resourceList.add((Long)row.get("COMPUTER_RESOURCE_ID")) );

					logger.log(Level.INFO,"Size of computers"+resourceList.size());

					SelectQuery res_query = new SelectQueryImpl(Table.getTable("Resource"));

					res_query.addSelectColumn(Column.getColumn("Resource","NAME"));
					res_query.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
					res_query.setCriteria(new Criteria(Column.getColumn("Resource","RESOURCE_ID"),resourceList.toArray(),QueryConstants.IN));

					DataObject getcompname_dataObject = SyMUtil.getPersistence().get(res_query);
					PrintWriter out = response.getWriter();
					int size = dataObject.size("UserLogonInfo");
					out.println(size);
					logger.log(Level.INFO, "Size of Resouce table::: " + size);
					Iterator iter = dataObject.getRows("UserLogonInfo");
					while(iter.hasNext()){
						Row rowProps = (Row)iter.next();
						logger.log(Level.FINE, "ROWS ::: " + rowProps);
						Long logintime = (Long)rowProps.get("LOGON_TIME");
						Long logofftime = (Long)rowProps.get("LOGOFF_TIME");
						Long comp_resID = (Long)rowProps.get("COMPUTER_RESOURCE_ID");
						String strlogintime = null;
						String strlogofftime = null;
						if(logintime == 0)
							strlogintime = "0";
						else
							strlogintime = String.valueOf(logintime/1000);
						if(logofftime == 0)
							strlogofftime = "0";
						else
							strlogofftime = String.valueOf(logofftime/1000);

						Criteria crit = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), comp_resID, QueryConstants.EQUAL, false);
						// Matches the row's computer id against the names fetched above.
						Row row = getcompname_dataObject.getRow("Resource", crit);
						String strComputer = (String)row.get("NAME");

						out.println( java.net.URLEncoder.encode(strComputer, "UTF-8") +"&"+ strlogintime +"&"+ strlogofftime +"&");
					}
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, "AgentTrayIconServlet:: Exception occured while updating ",ex);
		} 
	}
	/**
	 * Formats epoch millis as "MM/dd/yyyy hh:mm:ss a" in the default time zone. The date part is
	 * replaced by Today when it matches the current date, or by Yesterday when it matches the date
	 * 86,400,000 ms (24 h) earlier. For example, a time on the current day at 2:05:14 PM gives
	 * "Today 02:05:14 PM". A null argument throws NullPointerException.
	 */
	public String printdate(Long sentTime)
	{
		Long time = new Long(sentTime.longValue());
		String formattedDate = null;

		Date date = new Date(time.longValue());
		String dateFormat = "MM/dd/yyyy hh:mm:ss a";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat (dateFormat);
		formattedDate = simpleDateFormat.format(date);

		time = System.currentTimeMillis();
		date = new Date(time.longValue());
		dateFormat = "MM/dd/yyyy";
		simpleDateFormat = new SimpleDateFormat (dateFormat);
		String formattedCurrentDate = simpleDateFormat.format(date);
		if(formattedDate.startsWith(formattedCurrentDate)) {
			formattedDate = formattedDate.replaceFirst(formattedCurrentDate, "Today");
		} else {
			time = time-86400000;
			date = new Date(time.longValue());
			formattedCurrentDate = simpleDateFormat.format(date);
			if(formattedDate.startsWith(formattedCurrentDate)) {
				formattedDate = formattedDate.replaceFirst(formattedCurrentDate, "Yesterday");
			}
		}
		return formattedDate;
	}
	/*
	 * Reads the request body as a String
	 */
	private String readRequest(HttpServletRequest request) throws IOException, Exception{
		// Reads in 500-character chunks through the reader from getProperEncodedReader until end
		// of stream. An IOException is logged here, rethrown, logged again by the outer catch, and
		// rethrown to the caller.
		try {
			int read = 0;
			char[] chBuf = new char[500];
			StringBuilder strBuilder = new StringBuilder();
			try {
				Reader reader = null;
				reader = new SYMClientUtil().getProperEncodedReader(request,reader);
				while ((read = reader.read(chBuf)) > -1) {
					strBuilder.append(chBuf, 0, read);
				}
			} catch (IOException ex) {
				logger.log(Level.WARNING, "AgentTrayIconServlet => IOException occured while reading request : " + ex );
				throw ex;
			}
			return strBuilder.toString();
		} catch (Exception ex) {
			logger.log(Level.WARNING, "AgentTrayIconServlet => Exception occured while reading request : " + ex);
			throw ex;
		}
	}
	
	/**
	 * Asks the servlet factory's object for the server URL. On failure an empty buffer comes back,
	 * so links built on it have no host part.
	 */
	public StringBuffer getDCURL(){
		StringBuffer dcURL = new StringBuffer();
		try {
			dcURL = ServletFactoryProvider.getAgentTrayIconObject().getServerURL();
		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception while getDCURL",e);
		}
        return dcURL;
    }

	private StringBuffer getDCBaseURL()
	{
		String serverName = "";
		String serverIP = "";
		String serverProtocol = "";
		int serverPort = -1;
		StringBuffer baseURLStr = null;
		try
		{
			Properties serverProp = SyMUtil.getDCServerInfo();
			serverName = (String) serverProp.get("SERVER_MAC_NAME");
			int port = ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort();
			String http_type = "http";
			
			String enableHttps = SyMUtil.getSyMParameter("ENABLE_HTTPS");
			if(enableHttps != null && enableHttps.equals("true"))
			{
				http_type = "https";
				port = ApiFactoryProvider.getUtilAccessAPI().getSSLPort();
			}
			serverIP = (String) serverProp.get("SERVER_MAC_IPADDR");
			baseURLStr = new StringBuffer(http_type+"://"+serverName+":"+port+"/");
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, "Problem while getiing constructing DC base URL to send link to SDP : " + ex);
		}
		return baseURLStr;
	}
	/**
	 * <customer data dir>/HelpDesk/<computerName>_<ResourceID>/<filename>; for example, PC1,
	 * resource 42 and rec.mp4 give .../HelpDesk/PC1_42/rec.mp4. The path is only computed, not
	 * checked for existence. A missing customerId makes Long.valueOf throw, and a missing filename
	 * ends the path in "null".
	 */
	public String getVideoFileLocation(HttpServletRequest request) throws Exception {
		String videoFileName = request.getParameter("filename");
		if((videoFileName != null && FileUploadUtil.hasVulnerabilityInFileName(videoFileName)) || (request.getParameter("customerId")!= null && FileUploadUtil.hasVulnerabilityInFileName(request.getParameter("customerId"))) || (request.getParameter("computerName")!= null && FileUploadUtil.hasVulnerabilityInFileName(request.getParameter("computerName")))){
			throw new Exception("contains vulnerability in file name");
		}
		String server_home=DCMetaDataUtil.getInstance().getServerDataDir(Long.valueOf(request.getParameter("customerId")));//No I18N
		String fs = File.separator;
		String videoFile = server_home+fs+"HelpDesk"+fs+request.getParameter("computerName")+"_"+request.getParameter("ResourceID")+fs+videoFileName;
		logger.log(Level.INFO, "Video File: "+videoFile);
		return videoFile;
	}
	/**
	 * Deletes the request's video if it exists. Any failure, including a failed path check, is
	 * only logged.
	 */
	public void deleteVideoFile(HttpServletRequest request)
	{
		try{
			logger.log(Level.INFO, "In deleteVideoFile function");
			String video_file = getVideoFileLocation(request);
			boolean isExist= ApiFactory.getFileAccessAPI().isFileExists(video_file);
			if(isExist){
				ApiFactory.getFileAccessAPI().deleteFile(video_file);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, "Problem while getiing deleteVideoFile : ", ex);
		}
	}
	/**
	 * Resolves its target through getSDPImagePath, which first writes a new timestamped copy and
	 * returns an empty path on failure. Existence is checked before deleting, and errors are only
	 * logged.
	 */
	public void deleteImageFile(HttpServletRequest request)
	{
		try {
			logger.log(Level.INFO, "In deleteImageFile function");
			String imagePath = getSDPImagePath(request);
			boolean isExist= ApiFactory.getFileAccessAPI().isFileExists(imagePath);
			if(isExist){
				ApiFactory.getFileAccessAPI().deleteFile(imagePath);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception in deleteImageFile : ", ex);
		}
	}
}
