/*
 * Polls SDP for the approval outcome of every software request that SWPublishPkgHandler still
 * lists as pending, and writes the outcome back through the same handler. For each request, and
 * only while integration mode is on, it fetches the request details as a JSON string and reads an
 * approval status, a ticket status and a work order id from whichever response layout it finds: an
 * MSP operation/result/details reply, a flat WORKORDERID/REQUESTID reply, a reply carrying
 * response_status, or an operation/result failure. The handler then stores the statuses and
 * regenerates the approval XML for the resource. Approved or Denied outcomes also trigger an
 * on-demand agent notification and a ticket-close check.
 */
package com.adventnet.sym.server.swpackage.task;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalStatusUpdatorTask implements SchedulerExecutionInterface{

    private static Logger swdistributelog = Logger.getLogger("SWDistributionLogger");

    @Override
    public void executeTask(Properties taskProps) {
    	// Declared outside the loop, so it holds the response for the request currently being
    	// handled.
    	String sdpStatus = "";
        try
        {
            swdistributelog.log(Level.FINEST, "**************** Executing ApprovalStatusUpdatorTask ****************");
            SWPublishPkgHandler handler = new SWPublishPkgHandler();
            JSONArray reqArray = handler.getPendingSDPRequestedIDsForApproval();
            // An empty pending list ends the run before any SDP call is made.
            if(reqArray.length()==0){
                swdistributelog.log(Level.FINEST, "No request has been waiting for the approval status from the SDP");
                return;
            }
            swdistributelog.log(Level.INFO, "Executing ApprovalStatusUpdatorTask : SDP request ids details pending for approval status "+reqArray);
            Long resourceId=0L;
            Long customerId=0L;
            String domain_name="";
            for(int i=0;i<reqArray.length();i++){
                JSONObject reqDetails = reqArray.getJSONObject(i);
                resourceId = reqDetails.getLong("RESOURCE_ID");
                customerId = reqDetails.getLong("CUSTOMER_ID");
                domain_name = reqDetails.get("DOMAIN_NAME").toString();
                String requestId = reqDetails.get("SDP_Request_id").toString();
                String approvalStatus="";
                String ticketStatus = "";
                // Starts as the request id and is replaced only when a response layout carries its
                // own work order or request id, so the update below always has an id to use.
                String workOrderID = requestId;
                // Checked for each request, so a change of mode during the loop takes effect on
                // the next one.
                boolean bserviceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
                if(bserviceDeskEnabled) {
            	  sdpStatus =  HelpDeskFactory.getRequestObject().getRequestDetails(requestId);
        		  swdistributelog.log(Level.INFO, "Response Status received for the requestId {"+requestId+"} from SDP : "+sdpStatus);

        		// An empty response ends the whole run, not just this request, so the requests
        		// after it wait for the next scheduled run.
        		if("".equals(sdpStatus)){
        			swdistributelog.log(Level.INFO, "Response Status received isEmpty. So Returning");
        			return;
        		}
                	JSONObject responseJSON = new JSONObject(sdpStatus);
                	// MSP setups read only the operation/result layout and the fields under
                	// details; the later branches apply only to non-MSP responses.
                	if(CustomerInfoUtil.getInstance().isMSP())
                	  {
                	    JSONObject operationResponse = responseJSON.getJSONObject("operation");
                 		
                		if(operationResponse!=null) {
                     		JSONObject resultofResponse = operationResponse.getJSONObject("result");
                			String statusValue=(String) resultofResponse.get("status");
                			String messageValue=(String) resultofResponse.get("message");     			
                			
                			// A Failed status together with a Failure message is recorded as a
                			// deleted request with a closed ticket, so it no longer waits for
                			// approval.
                			if(statusValue.equalsIgnoreCase("Failed") && messageValue.equalsIgnoreCase("Failure"))
                			{
                    			swdistributelog.log(Level.INFO, "Failed in getting the status from SDP-MSP with the message {"+messageValue+"} for the resource {"+resourceId+"}");
                    			approvalStatus = "Deleted";
                	   			ticketStatus ="closed";
                				
                			}
                			else if(statusValue.equalsIgnoreCase("Success"))
                			{
                				JSONObject detailsResponse = operationResponse.getJSONObject("details");
                 				approvalStatus = (String)detailsResponse.get("approval_status");
                 				ticketStatus = (String)detailsResponse.get("status");
                			}
                		}
                	}
                	else if(responseJSON.has("WORKORDERID") ||  responseJSON.has("REQUESTID"))
                      {
                    	if(responseJSON.has("WORKORDERID"))
                    	 {
                    		workOrderID = (String) responseJSON.get("WORKORDERID");
                    	 }
                    	 else
                    	 {
                    		workOrderID = (String) responseJSON.get("REQUESTID");
                    	 }
                     	 approvalStatus = (String) responseJSON.get("APPROVAL_STATUS");
                     	 ticketStatus =(String) responseJSON.get("STATUS");
                            // A closed ticket with no usable approval is given its own status. For
                            // example, STATUS "Closed" with APPROVAL_STATUS "Pending Approval"
                            // becomes "ClosedWithNoStatus", so the request is not kept pending
                            // forever.
                            if(ticketStatus.equalsIgnoreCase("closed") && ( approvalStatus.equalsIgnoreCase("Pending Approval")|| approvalStatus.equalsIgnoreCase("")))
                            {
                                approvalStatus="ClosedWithNoStatus";
                            }
                    }
                    else
                    {
                    	try
                    	 {
                    		if(responseJSON.has("response_status"))
                    		 {
                             	// Reading of the v3 layout, with the id taken through
                             	// SDPODIntegrationUtil; approval and ticket fields are read only
                             	// when approval_status is an object.
                             	workOrderID = SDPODIntegrationUtil.getInstance().getWorkOrderId(responseJSON,"v3");
                    			JSONObject requestJSON = responseJSON.getJSONObject("request");
                                if(requestJSON.optJSONObject("approval_status") != null){
                                    JSONObject approval = requestJSON.getJSONObject("approval_status");
                                    approvalStatus = (String) approval.get("name");
                                    JSONObject ticket = (JSONObject) requestJSON.get("status");
                		    ticketStatus = (String) ticket.get("name");
                                    if(ticketStatus.equalsIgnoreCase("closed") && ( approvalStatus.equalsIgnoreCase("Pending Approval")|| approvalStatus.equalsIgnoreCase("")))
                                    {
                                        approvalStatus="ClosedWithNoStatus";
                                    }
                                }
                    		 }
                    		else {
                        		JSONObject operationResponse = responseJSON.getJSONObject("operation");
                     		
                        		if(operationResponse!=null) {
                         		JSONObject resultofResponse = operationResponse.getJSONObject("result");
                    			String statusValue=(String) resultofResponse.get("status");
                    			String messageValue=(String) resultofResponse.get("message");     			
                    			
                    			// Only this exact message marks the request as deleted; any other
                    			// failure leaves both statuses empty.
                    			if(statusValue.equalsIgnoreCase("Failed") && messageValue.equalsIgnoreCase("Invalid requestID in given URL"))
                    			{
                        			swdistributelog.log(Level.INFO, "Failed in getting the status from SDP with the message {"+messageValue+"} for the resource {"+resourceId+"}");
                        			approvalStatus = "Deleted";
                    	   			ticketStatus ="closed";
                    				
                    			 }
                         	 }
    		    				
                    		}
                    	 }
                    	 catch (Exception e)
                		  {
                    		 // A malformed response is logged here, and the update below still
                    		 // runs with whatever values were set before the failure.
                    		 swdistributelog.log(Level.INFO, "Failed in getting the status from SDP with the message.processing next one");		
                		   }
                     }
                    swdistributelog.log(Level.INFO, "Approval Status received for the requestId {"+requestId+"} for the resource {"+resourceId+"} is : "+approvalStatus);
                    // Runs for every response that got this far, including those where no status
                    // was found, in which case empty strings are stored.
                    handler.updateApprovalStatus(workOrderID,approvalStatus,ticketStatus);
                    handler.generateApprovalStatusXML(customerId, domain_name,resourceId);
                    // Only final decisions (compared case-insensitively) notify the agent and may
                    // close the ticket; other statuses just wait for a later run.
                    if(approvalStatus.equalsIgnoreCase("Approved") || approvalStatus.equalsIgnoreCase("Denied")){
                        swdistributelog.log(Level.INFO, "Notify OnDemand for the requestId {"+requestId+"} as the status is approved/denied.");
                         Boolean isNotified = handler.notifyAgentOnDemand(resourceId);
                         if(isNotified){                         
                             swdistributelog.log(Level.INFO, "Status notified to {"+resourceId+"} on Demand");
                         }else{
                        	 swdistributelog.log(Level.INFO, "OnDemand Notification to resource id {"+resourceId+"} is failed");
                         }
                         // Runs whether or not the notification succeeded.
                         handler.checkSettingsAndcloseSDPRaisedTicket(customerId,requestId, resourceId);
                    }
	                }
	              else {
	            	  // With integration off, nothing is updated and every pending request stays
	            	  // pending.
	            	  swdistributelog.log(Level.INFO, "Service Desk is Disabled. So, Cannot able to check the Status.");
	              }
                }
            swdistributelog.log(Level.FINE, "**************** Finished Executing ApprovalStatusUpdatorTask ****************");
        }
        catch (Exception ex) {
            // Any exception outside the inner try stops processing of the remaining requests for
            // this run.
            swdistributelog.log(Level.WARNING, "Exception occured while executing the ApprovalStatusUpdatorTask ", ex);
        }
    }
}
