/*
 * Reads the current state of one software request from the help desk and stores it.
 * fetchAndUpdateRequestStatus turns a local mapping ID into the help desk request ID through
 * getSdpIdFromMappingId, then fetches the request details as JSON text. getStatusFromSDPResponse
 * reduces those details to an approval status and a ticket status, and that pair is written back
 * through the DB util. Failures are logged and end in a null result, not an exception.
 */
package com.me.integration.onpremise.sdp.software;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.integration.common.sdp.software.AbstractSDPSoftwareReqUtil;
import com.me.integration.factory.IntegrationAPIFactoryProvider;
import com.me.integration.sdp.software.SDPRequestHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class SDPOnpremiseSWReqUtilImpl extends AbstractSDPSoftwareReqUtil{

    /**
     * Returns the map with keys approvalStatus and ticketStatus after it has been passed to
     * updateStatusMappingTable. Returns null when the details come back empty or any step throws;
     * when an earlier step throws, the update call is skipped.
     */
    @Override
    public Map fetchAndUpdateRequestStatus(Long requestId) {
        String prohibitID="-";
        String sdpStatus = "";
        try{
            // On a lookup failure this yields "-", which is still sent to the help desk as the
            // request ID, and the reply for it goes through the same parsing.
            prohibitID=getSdpIdFromMappingId(requestId);
            sdpStatus = HelpDeskFactory.getRequestObject().getRequestDetails(String.valueOf(prohibitID));
            // An empty reply means no details were obtained. Returning here skips both parsing and
            // the table update, so the caller gets the same null as on an error.
            if(sdpStatus.isEmpty()){
                return null;
            }
                JSONObject responseJSON= new JSONObject(sdpStatus);
                SDPRequestHandler.sdpProhibitLogger.log(Level.INFO, "SDP Requests status for ID - {0} : {1}", new Object[]{prohibitID, responseJSON.optJSONObject("response_status")});
                // On the flat reply shape a missing key throws here and lands in the catch below,
                // which logs the raw reply text kept in sdpStatus.
                Map approvalStatus=getStatusFromSDPResponse(responseJSON);
                IntegrationAPIFactoryProvider.getSDPSoftwareReqDBUtil().updateStatusMappingTable(approvalStatus,requestId);
                return approvalStatus;
        }catch(Exception e){
            SDPRequestHandler.sdpProhibitLogger.log(Level.SEVERE, "Error fetching SDP Request status for Mapping ID - {0}. Error - {1}. SDP Response - {2}", new Object[]{requestId,e.getMessage(),sdpStatus});
        }
        return null;
    }
    
    /**
     * Reads SDP_REQUEST_ID from the SDPDCRequestMapping row whose REQUEST_MAPPING_ID equals the
     * given ID; any exception is logged and replaced by "-".
     */
    private String getSdpIdFromMappingId(Long mappingId){
        try{
            Criteria criteria = new Criteria(Column.getColumn("SDPDCRequestMapping", "REQUEST_MAPPING_ID"), mappingId, QueryConstants.EQUAL);
            return (String) SyMUtil.getPersistence().get("SDPDCRequestMapping", criteria).getFirstValue("SDPDCRequestMapping", "SDP_REQUEST_ID");
        }catch(Exception e){
            SDPRequestHandler.sdpProhibitLogger.log(Level.SEVERE, "Exception when getting SDP ID with Mapping ID - {0} from MAping Table. Error - {1}", new Object[]{mappingId,e.getMessage()});
        }
        return "-";
    }
    
    /**
     * Recognises three reply shapes and returns a map holding both keys, with empty strings for
     * whatever could not be read, unless the flat branch throws.
     */
    private Map getStatusFromSDPResponse(JSONObject responseJSON){
        HashMap<String, String> responseMap=new HashMap<>();
        String approvalStatus="";
        String ticketStatus="";
        // Flat shape: the status keys sit at top level and are read with get. This branch has no
        // local catch, so a missing APPROVAL_STATUS or status throws to the caller.
        if(responseJSON.has("WORKORDERID") || responseJSON.has("REQUESTID")){
            approvalStatus = (String) responseJSON.get("APPROVAL_STATUS");
            ticketStatus = (String) responseJSON.get("status");
            // A closed ticket without an approval decision is marked ClosedWithNoStatus. For
            // example, status "Closed" with approval "Pending Approval" or "" gives
            // ClosedWithNoStatus, while approval "Approved" is kept.
            if(ticketStatus.equalsIgnoreCase("closed")&& (approvalStatus.equalsIgnoreCase("Pending Approval") || approvalStatus.equalsIgnoreCase(""))){
                approvalStatus="ClosedWithNoStatus";
            }
        }else{
            try{
                // Nested shape: the ticket status is request.status.name. approval_status is
                // optional, so without it approvalStatus stays "" and a closed ticket becomes
                // ClosedWithNoStatus by the rule below.
                if(responseJSON.has("response_status")){
                    JSONObject requestJSON = responseJSON.getJSONObject("request");
                    JSONObject ticket = (JSONObject) requestJSON.get("status");
                    ticketStatus = (String) ticket.get("name");
                    if(requestJSON.optJSONObject("approval_status")!=null){
                        JSONObject approval=requestJSON.getJSONObject("approval_status");
                        approvalStatus=(String) approval.get("name");
                    }
                    if(ticketStatus.equalsIgnoreCase("closed") && (approvalStatus.equalsIgnoreCase("Pending Approval") || approvalStatus.equalsIgnoreCase(""))){
                        approvalStatus="ClosedWithNoStatus";
                    }
                }else{
                    // Error shape: only a Failed result with the exact message "Invalid requestID
                    // in given URL" is read as a deleted request, giving approval Deleted and
                    // ticket closed. Any other result leaves both values empty.
                    JSONObject operationResponse= responseJSON.getJSONObject("operation");
                    if(operationResponse!=null){
                        JSONObject resultofResponse = operationResponse.getJSONObject("result");
                        String statusValue=(String) resultofResponse.get("status");
                        String messageValue=(String) resultofResponse.get("message");
                        if(statusValue.equalsIgnoreCase("Failed") && messageValue.equalsIgnoreCase("Invalid requestID in given URL")){
                            approvalStatus="Deleted";
                            ticketStatus="closed";
                        }
                    }
                }
            }catch(Exception e){
                // Parse errors in the two lower shapes stop here, so any values read before the
                // failure are still returned.
                SDPRequestHandler.sdpProhibitLogger.log(Level.SEVERE, "Unable to construct details from Provided SDP Response - {0}", e.getMessage());
            }
        }
        responseMap.put("approvalStatus",approvalStatus);
        responseMap.put("ticketStatus",ticketStatus);
        return responseMap;
    }
    
}
