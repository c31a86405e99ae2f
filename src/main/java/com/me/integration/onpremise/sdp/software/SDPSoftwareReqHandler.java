/*
 * Sends a prohibited-software request to the help desk and records the outcome.
 * sendProhibitSoftwareRequest runs three steps in order. addSdpProperties copies requester,
 * domain, CC list and template from the agent parameters into the request properties.
 * makeApiCallToSdp submits them and returns the raw reply text. processIntegrationChanges
 * classifies that reply and writes an ID and a remark for the request mapping through the DB util.
 * A successful submission also starts the approval status scheduler, and the logger used
 * throughout comes from the SDPRequestHandler interface.
 */
package com.me.integration.onpremise.sdp.software;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.mesolutions.util.SDPAPIIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;
import com.me.integration.factory.IntegrationAPIFactoryProvider;
import com.me.integration.sdp.software.SDPRequestHandler;
import com.me.integration.sdp.software.schedulers.ApprovalStatusUpdateScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class SDPSoftwareReqHandler implements SDPRequestHandler {


    /**
     * The properties must be filled before the call, because makeApiCallToSdp sends the set as it
     * stands.
     */
    @Override
    public Map sendProhibitSoftwareRequest(Map agentParamsMap, Properties requestProperties) {
        addSdpProperties(agentParamsMap, requestProperties);
        String sdpResponse=makeApiCallToSdp(requestProperties,true);
        return processIntegrationChanges(agentParamsMap,sdpResponse);
    }
    
    /**
     * Returns the map produced by addOrUpdateRequestStatus for the stored row. Returns null when
     * parsing or storing throws; a null reply text also ends in that catch, through isEmpty.
     */
    private static Map processIntegrationChanges(Map agentParamsMap, String sdpResponse) {
        Map<String,Object> responseMap= new HashMap<>();
        try{
            SDPODIntegrationUtil sdpODIntegrationUtil= SDPODIntegrationUtil.getInstance();
            // An empty reply covers both integration mode being off and a failed send, since
            // makeApiCallToSdp returns "" in those cases. The row is stored with "--" as its SDP
            // ID and the localized not-reachable remark.
            if(sdpResponse.isEmpty()||sdpResponse.equalsIgnoreCase("SDPNotReached")){
                sdpProhibitLogger.log(Level.SEVERE,"SDP is down/Not Reachable so Request is failed. Scheduler will be invoked to retry Later");
                String messageValue=I18N.getMsg("dc.admin.helpdeskserver.sdpnotreachable",new Object[0]);
                responseMap.put("SDP_REQUEST_ID","--");
		responseMap.put("REMARKS",messageValue);
		responseMap.put("REQUEST_MAPPING_ID", agentParamsMap.get("REQUEST_MAPPING_ID"));
                responseMap = IntegrationAPIFactoryProvider.getSDPSoftwareReqDBUtil().addOrUpdateRequestStatus(responseMap);
                return responseMap;
            }
            String statusValue="";
            String messageValue="";
            // The format is chosen by a plain substring test: any reply text containing
            // response_status is treated as V3. In V3 the status sits under
            // response_status.status, and no message is read.
            if(sdpResponse !=null && sdpResponse.contains("response_status")){ //SDP Response in V3 Format
                JSONObject responseJSON= new JSONObject(sdpResponse);
                JSONObject statusJSON=responseJSON.getJSONObject("response_status");
                statusValue=statusJSON.getString("status");
            }else{ //SDP Response in V1 Format
                JSONObject responseJSON= new JSONObject(sdpResponse);
                // V1 replies use the capitalised key Operation, unlike the lowercase operation key
                // read when polling the status.
                JSONObject operationResponse= responseJSON.getJSONObject("Operation");
                JSONObject resultofResponse = operationResponse.getJSONObject("result");
                statusValue=(String) resultofResponse.get("status");
                messageValue=(String) resultofResponse.get("message");
            }

            String workOrderID="";
            if(statusValue.equalsIgnoreCase("success")) {
                if(sdpResponse.contains("response_status")){ //SDP Response in V3 Format
                    JSONObject responseJSON = new JSONObject(sdpResponse);
                    workOrderID=sdpODIntegrationUtil.getWorkOrderId(responseJSON,"v3"); 
                }else{ //SDP Response in V1 Format
                    JSONObject responseJSON= new JSONObject(sdpResponse);
                    JSONObject operationResponse= responseJSON.getJSONObject("Operation");
                    workOrderID=sdpODIntegrationUtil.getWorkOrderId(operationResponse,"v1");
                }
                // A work order ID that is not a number throws here, and the outer catch then makes
                // the method return null before anything is stored.
                Long sdpRequestId = Long.valueOf(workOrderID);
                messageValue="Request details added successfully.";
                sdpProhibitLogger.log(Level.INFO, messageValue);
                responseMap.put("SDP_REQUEST_ID",sdpRequestId);
                responseMap.put("REMARKS",messageValue);
                responseMap.put("REQUEST_MAPPING_ID", agentParamsMap.get("REQUEST_MAPPING_ID"));
                responseMap = IntegrationAPIFactoryProvider.getSDPSoftwareReqDBUtil().addOrUpdateRequestStatus(responseMap);
                sdpProhibitLogger.log(Level.INFO, "Enabling the Approval status scheduler");
                // The scheduler is started only on this branch, after the row with the real SDP ID
                // has been stored.
                ApprovalStatusUpdateScheduler.scheduleTask();
                return responseMap;
            }else{
                // The remark joins status and message with a dot. For example, V1 status "Failed"
                // and message "Invalid input" give "Failed.Invalid input", while a V3 status
                // "failed" gives "failed." because its message stays empty.
                messageValue=statusValue+"."+messageValue;
                responseMap.put("SDP_REQUEST_ID","--");
                responseMap.put("REMARKS",messageValue); 
                responseMap.put("REQUEST_MAPPING_ID", agentParamsMap.get("REQUEST_MAPPING_ID"));
                sdpProhibitLogger.log(Level.INFO, "Prohibit SW Request to SDP has failed due to Internal Error");
                return IntegrationAPIFactoryProvider.getSDPSoftwareReqDBUtil().addOrUpdateRequestStatus(responseMap);
            }
        }catch(Exception e){
            sdpProhibitLogger.log(Level.SEVERE, "Exception when processing the response from SDP - {0}", e.getMessage());
        }
        return null;
    }
    
    /**
     * Only in integration mode is the login name mapped to a help desk user name and the CC list
     * forwarded. Outside it, the raw REQUESTED_USER_NAME is sent as requester.
     */
    private static void addSdpProperties(Map agentParams,Properties requestProperties) {
        sdpProhibitLogger.log(Level.INFO, "Adding SDP Request Properties from Agent Params");
        boolean serviceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
		String userName = (String)agentParams.get("REQUESTED_USER_NAME");
		String domainName =  (String)agentParams.get("DOMAIN_NETBIOS_NAME");
		if(serviceDeskEnabled){
            userName = SDPAPIIntegrationUtil.getInstance().getUserNameForLoginName(userName, domainName);
		}
		// Null values are skipped because Properties, being a Hashtable, rejects null values.
		if(userName != null){
			requestProperties.setProperty("requester", userName);
		}
		if(domainName!=null){
			requestProperties.setProperty("DOMAIN_NAME", domainName);
		}
		
		String ccAddress = (String) agentParams.get("CC_LIST");
		// An empty string or "-" means there is no CC list, so nothing is forwarded.
		if(ccAddress != null && !ccAddress.equals("") && !ccAddress.equals("-") && serviceDeskEnabled){
			requestProperties.setProperty("interestedParty", ccAddress);
		}
		String requestTemplate = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_REQUEST_TEMPLATE");
		sdpProhibitLogger.log(Level.INFO, "getSDPRequestProperties SDP Templates given to which the Request to be sent : {0}", requestTemplate);
		requestProperties.setProperty("reqTemplate", requestTemplate);
	}
	
	/**
	 * Returns the raw reply text, or "" when integration mode is off or the send throws. If a
	 * reply arrives but is not valid JSON, the parse for logging throws after sdpStatus was set,
	 * so the text is still returned.
	 */
	private static String makeApiCallToSdp(Properties propRequest, Boolean isNotTrial){
		sdpProhibitLogger.log(Level.INFO, "sendRequestToSdp Prohibit SW Request - {0}", propRequest.get("subject"));
		String sdpStatus="";
		boolean serviceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
		try {
			if(serviceDeskEnabled){
				String templName = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_REQUEST_TEMPLATE");
				if( templName != null){
					propRequest.setProperty("TEMPLATE", templName);
				}
				String typeOfRequest ="ADD_REQUEST";
				// Build numbers above 11111 choose the SDP_REQUEST call type, all others
				// ADD_REQUEST. For example, "11200" gives SDP_REQUEST and "11111" gives
				// ADD_REQUEST; a non-numeric build number throws, and the send is skipped.
				String buildNum = SolutionUtil.getInstance().getSDPBuildNumber();
				if(buildNum!=null){
					Long buildno = Long.parseLong(buildNum);
					if(buildno > 11111){
						typeOfRequest="SDP_REQUEST";
					}
				}else{  
					 typeOfRequest ="ADD_REQUEST";
				}
			    sdpStatus = HelpDeskFactory.getRequestObject().addRequest(propRequest, typeOfRequest, isNotTrial, false);
			    JSONObject jsonObject = new JSONObject(sdpStatus);
			    sdpProhibitLogger.log(Level.INFO, "SW request response from SDP - {0}", jsonObject.optJSONObject("response_status"));
			}
		} catch (Exception ex) {
			sdpProhibitLogger.log(Level.SEVERE, "sendRequestToSdp Exception while sending User request to SDP - {0}", ex.getMessage());
		}
		return sdpStatus;
	}
}
