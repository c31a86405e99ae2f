/*
 * Creates ConnectWise Manage tickets for incoming requests and attaches files and a configuration
 * to each new ticket, as the ConnectWise implementation of the help-desk request interface.
 * addRequest checks the HTR flag for help-desk requests, builds the ticket fields through
 * constructTicketProperties (which adds the attachment link and footer text), creates the ticket,
 * uploads files through uploadAttachments and addAttachment, and then links the mapped
 * configuration. Results are reported as the strings "SUCCESS", "FAILURE" or "DISABLED", and
 * exceptions are logged instead of thrown. API calls update tracking counters, and failed calls
 * also store their last response body. The remaining interface methods return null or false, or do
 * nothing.
 */
package com.me.galderel.integration.connectwise.handler;

import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.HelpDeskRequestInterface;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.integration.core.connectwise.util.CWManageDocumentsUtil;
import com.me.dc.integration.core.connectwise.util.CWManageTicketUtil;
import com.me.dc.integration.core.handler.AssetHandlerInterface;
import com.me.dc.integration.core.tracking.IntegrationMETrackUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CWManageTicketHandler implements HelpDeskRequestInterface {

    private static Logger logger = Logger.getLogger("CWManageLogger");

    /**
     * Resolved from the factory key "CW_MANAGE_ASSET_HANDLER_CLASS" when the handler is
     * constructed. It supplies the configuration ID mapped to a resource and the asset and System
     * Manager links placed in the footer.
     */
    AssetHandlerInterface cwManageAssetHandler = (AssetHandlerInterface) ApiFactoryProvider.getImplClassInstance("CW_MANAGE_ASSET_HANDLER_CLASS");

    /**
     * Reads the flag from SolutionUtil on each call, so addRequest reads it twice: once for the
     * log line and once for the check.
     */
    private boolean isHTREnabled() {
        return  SolutionUtil.getInstance().getIntegrationParams("CW_HTR_REQUESTS");
    }

    @Override
    public String addRequest(Properties requestDetails, String typeOfRequest, boolean isNotTrial, boolean isWorkLogEnabled) {
        try {
            logger.log(Level.INFO, "CW_HTR_REQUEST status - {0}", isHTREnabled());
            // Only help-desk requests are gated by the flag, and other request types go on to
            // ticket creation even when it is off. A null typeOfRequest throws here and ends in
            // "FAILURE" through the catch below.
            if (typeOfRequest.equalsIgnoreCase("HELPDESK_REQUEST") && !isHTREnabled()) {
                return "DISABLED";
            }
            // The cast requires resourceID to be stored as a Long. Any other type throws
            // ClassCastException, which the catch turns into "FAILURE".
            Long resourceID = (Long) requestDetails.get("resourceID");
            Long mappedAssetID = cwManageAssetHandler.getMappedAssetID(resourceID);
            logger.log(Level.INFO, "CWManageTicketHandler - Request type - {0} | resourceID - {1} | configurationId - {2}", new Object[]{typeOfRequest, resourceID, mappedAssetID});
            // The fields are built before any remote call, so a failing customer lookup or
            // description step stops the request before a ticket exists.
            Properties ticketParams = constructTicketProperties(requestDetails, typeOfRequest);
            JSONObject responseMap = CWManageTicketUtil.createTicket(ticketParams);
            int statusCode = responseMap.getInt("statusCode");
            // Only 201 Created counts as success, so any other code, even another 2xx such as 200,
            // takes the failure branch.
            if (statusCode == 201){
                JSONObject ticketJSON = responseMap.getJSONObject("responseObject");
                Long createdTicketID = ticketJSON.getLong("id");
                logger.log(Level.INFO, "::::: CREATED CW TICKET | resourceID - {0} | configurationID - {1} | ticketID - {2} | Ticket props : {3} :::::",
                        new Object[]{resourceID, mappedAssetID, createdTicketID, ticketParams.keySet()});
                IntegrationMETrackUtil.incrementParam("CW_HtrCount");
                // Attachments are uploaded before the configuration is linked, and their outcome
                // never changes the value returned here. Upload failures show up only in logs and
                // tracking counters.
                uploadAttachments(createdTicketID, requestDetails);
                // With a mapped configuration, "SUCCESS" is returned only when it is also attached.
                // Otherwise the ticket still exists but the method falls through to "FAILURE".
                if (mappedAssetID != null) {
                    logger.log(Level.INFO, "Mapping asset to ticket ...");
                    // responseMap and statusCode are reused for the second call, so the failure
                    // branch below records the configuration API response, not the create
                    // response.
                    responseMap = CWManageTicketUtil.addConfigurationToTicket(createdTicketID, mappedAssetID);
                    statusCode = responseMap.getInt("statusCode");
                    if (statusCode == 201){
                        logger.log(Level.INFO, "::::: ADDED CONFIGURATION TO CW TICKET | resourceID - {0} | configurationID - {1} | ticketID - {2} :::::",
                                new Object[]{resourceID, mappedAssetID, createdTicketID});
                        return "SUCCESS";
                    }else{
                        logger.log(Level.SEVERE, "CW Update Ticket Configuration API Failed with response : {0}",responseMap);
                        // The response must carry a "responseObject" JSON object. If it is absent,
                        // getJSONObject throws, the error counter is skipped, and the catch still
                        // leads to "FAILURE".
                        IntegrationMETrackUtil.addOrUpdateParam("CW_LastHtrAssetFailureResponse", responseMap.getJSONObject("responseObject").toString());
                        // The counter name includes the status code, so a 400 increments
                        // "CW_Error_HtrAssetFailure_400_Count".
                        IntegrationMETrackUtil.incrementParam(String.format("CW_Error_%1$s_%2$s_Count", "HtrAssetFailure", statusCode));
                    }
                } else {
                    // The ticket was created without a configuration, so this path returns "SUCCESS".
                    IntegrationMETrackUtil.incrementParam("CW_HtrWithoutMappingCount");
                    logger.log(Level.WARNING, "Asset has not been mapped to any CW Configuration, Skipping asset mapping in ticket");
                    return "SUCCESS";
                }
            }else{
                logger.log(Level.SEVERE, "CW Create Ticket API Failed with response : {0}",responseMap);
                IntegrationMETrackUtil.addOrUpdateParam("CW_LastHtrFailureResponse", responseMap.getJSONObject("responseObject").toString());
                // For example, a 401 from the create call increments
                // "CW_Error_HtrFailure_401_Count".
                IntegrationMETrackUtil.incrementParam(String.format("CW_Error_%1$s_%2$s_Count", "HtrFailure", statusCode));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in creating ticket in CW Manage");
        }
        // Reached after a failed create call, a failed configuration link, or any exception in the
        // steps above.
        return "FAILURE";
    }

    /**
     * Builds the field map passed to CWManageTicketUtil.createTicket: summary, description,
     * company, contact email and CC list. Lookup and string errors are thrown to addRequest, which
     * handles them.
     */
    private Properties constructTicketProperties(Properties requestDetails, String typeOfRequest) throws Exception {
        Properties ticketProperties = new Properties();
        logger.log(Level.INFO, "Constructing ticket properties...");
        String description = requestDetails.getProperty("description");
        // Only help-desk requests get the attachment link and footer. Other request types send the
        // description exactly as received.
        if (typeOfRequest.equalsIgnoreCase("HELPDESK_REQUEST")) {
            if (requestDetails.containsKey("attachmentType")) {
                String attachmentType = requestDetails.getProperty("attachmentType");
                logger.log(Level.INFO, "Attachment Type - {0}", attachmentType);
                // Attachment type "1" puts the video in the description as a link. Type "2" is
                // handled by uploadAttachments, which uploads the video as a file instead.
                if (attachmentType.equals("1")) {
                    // concat needs a non-null description, so a request without one throws
                    // NullPointerException here, and addRequest returns "FAILURE".
                    description = description.concat(getAttachmentDetails(requestDetails));
                }
            }
            // add footer note as static text
            description = description.concat(getFooterNote(requestDetails));

        }
        ticketProperties.put("summary", requestDetails.getProperty("subject"));
        ticketProperties.put("initialDescription", description);

        // The cast requires customerID to be a Long.
        Long customerID = (Long) requestDetails.get("customerID");
        Long cwIntegID = IntegrationDBUtil.getIntegrationIdOfIntegrationName("ConnectWise PSA");
        // Maps the local customer to its ConnectWise company through the "ConnectWise PSA"
        // integration record. The company is sent as the nested object {"id": mappedCustomerID}.
        Long mappedCustomerID = IntegrationDBUtil.getIntegratedCustomerID(customerID, cwIntegID);
        Map companyMap = new HashMap<>();
        companyMap.put("id", mappedCustomerID);
        ticketProperties.put("company", companyMap);

        if(requestDetails.containsKey("emailAddress")) {
            String emailAddress = requestDetails.getProperty("emailAddress");
            // The same address fills both the contact email and the contact lookup field.
            ticketProperties.put("contactEmailAddress", emailAddress);
            ticketProperties.put("contactEmailLookup", emailAddress);
        }
        String ccAddresses = requestDetails.getProperty("ccAddresses");
        if(ccAddresses!=null && !ccAddresses.isEmpty()) {
            ccAddresses = ccAddresses.replaceAll(", ", ",").replaceAll(",", ";");
            ticketProperties.put("automaticEmailCc", ccAddresses);
        }
        return ticketProperties;
    }

    /**
     * Returns an empty string when there is no video URL, which leaves the description unchanged.
     */
    private String getAttachmentDetails(Properties requestDetails) {
        logger.log(Level.INFO,"Adding attachments as links to ticket ...");
        StringBuilder attachmentDetails = new StringBuilder();
        String videoURL = requestDetails.getProperty("videoURL");
        if (videoURL != null && !videoURL.isEmpty()) {
            // Produces Markdown such as "[Click here](videoURL)", placed after a blank line in the
            // description.
            String videoMarkdownLink = String.format("[%1$s](%2$s)", "Click here", videoURL);
            attachmentDetails.append(String.format("\n\nAttached Video Link : %s", videoMarkdownLink));
            IntegrationMETrackUtil.incrementParam("CW_HtrVideoCount");
        } else {
            logger.log(Level.INFO, "Video URL is null / empty - {0}", videoURL);
        }
        return attachmentDetails.toString();
    }

    /**
     * The screenshot at imagePath is uploaded whenever it is set, whatever the attachmentType. The
     * video file is uploaded only for type "2". The results of addAttachment are not inspected,
     * and the method returns "" in every case.
     */
    private String uploadAttachments(Long createdTicketID, Properties requestDetails){
        logger.log(Level.INFO,"Uploading attachments to ticket ...");
        String imagePath = requestDetails.getProperty("imagePath");
        logger.log(Level.INFO, "Image Path - {0}", imagePath);
        if (imagePath != null && !imagePath.isEmpty()) {
            // "-1" is passed as the resourceId argument. addAttachment does not read that
            // argument.
            addAttachment(createdTicketID.toString(), imagePath, "-1");
        }
        if (requestDetails.containsKey("attachmentType")) {
            String attachmentType = requestDetails.getProperty("attachmentType");
            if (attachmentType.equals("2")) {
                String videoURL = requestDetails.getProperty("videoURL");
                logger.log(Level.INFO, "Video Path - {0}", videoURL);
                if (videoURL != null && !videoURL.isEmpty()) {
                    addAttachment(createdTicketID.toString(), videoURL, "-1");
                }
            }
        }
        return "";
    }

    /**
     * Produces text such as "\n\nRequest sent by user1 from CORP/[PC1](assetLink)(ip) | [Launch
     * System Manager](managerLink)". Any missing property appears as the word "null".
     */
    private String getFooterNote(Properties requestDetails){
        Long resourceID = (Long) requestDetails.get("resourceID");
        String userName = requestDetails.getProperty("userName");
        String domainName = requestDetails.getProperty("domainName");
        String computerName = requestDetails.getProperty("computerName");
        String ipAddress = requestDetails.getProperty("ipAddress");
        // Both links come from the asset handler for this resource, so the computer name becomes a
        // Markdown link to its asset page.
        String computerLinkMarkdown = String.format("[%1$s](%2$s)", computerName, cwManageAssetHandler.getAssetManagementLink(resourceID));
        String footerNote = String.format("\n\nRequest sent by %1$s from %2$s/%3$s(%4$s)", userName, domainName, computerLinkMarkdown, ipAddress);
        String systemManagerLinkMarkdown = String.format("[%1$s](%2$s)", "Launch System Manager", cwManageAssetHandler.getSystemManagerLink(resourceID));
        footerNote += " | " + systemManagerLinkMarkdown;
        return footerNote;
    }

    @Override
    public String addAttachment(String requestIDStr, String filePath, String resourceId) {
        try {
            logger.log(Level.INFO, "Uploading file - {0} to ticket - {1}", new Object[]{filePath, requestIDStr});
            Map<String, File> fileParams = new HashMap<>();
            /* Potential path traversal vulnerability, as file path
             * depends on user input.
             */
            File file = new File(filePath);
            // Both paths are canonicalised, so ".." segments and symbolic links are resolved
            // before the comparison.
            String canonicalPath = file.getCanonicalPath();
            String canonicalBase = new File(ApiFactoryProvider.getFileAccessAPI().getPathForServerHomeValidation()).getCanonicalPath();
            // The separator suffix keeps sibling folders out. With base "/opt/server", the path
            // "/opt/server2/f" fails the check, even though a plain startsWith on the base would
            // accept it.
            String basePrefix = canonicalBase.endsWith(File.separator) ? canonicalBase : canonicalBase + File.separator;
            if (!canonicalPath.equals(canonicalBase) && !canonicalPath.startsWith(basePrefix)) {
                // The exception is caught below, so a path outside the server home is logged and
                // returns "FAILURE" without any upload.
                throw new IOException("Filepath is outside of the target dir");
            }
            // A missing file is logged and reported as "FAILURE" without calling the API.
            if (file.exists()) {
                fileParams.put("file", file);
                JSONObject responseMap = CWManageDocumentsUtil.uploadDocument(requestIDStr, "Ticket", fileParams );
                int statusCode = responseMap.getInt("statusCode");
                if (statusCode == 201){
                    logger.log(Level.INFO,"::::: UPLOADED FILE TO CW TICKET | ticketID - {0} | fileName - {1} :::::",
                            new Object[]{requestIDStr, file.getName()});
                    // This counter is incremented for every successful upload made through this
                    // method, including the video file uploaded by uploadAttachments.
                    IntegrationMETrackUtil.incrementParam("CW_HtrScreenshotCount");
                    return "SUCCESS";
                }else{
                    logger.log(Level.SEVERE, "CW Documents API Failed with response : {0}",responseMap);
                    // As in addRequest, a response without a "responseObject" object throws here
                    // and is handled by the catch.
                    IntegrationMETrackUtil.addOrUpdateParam("CW_LastHtrScreenshotFailureResponse", responseMap.getJSONObject("responseObject").toString());
                    IntegrationMETrackUtil.incrementParam(String.format("CW_Error_%1$s_%2$s_Count", "HtrScreenshotFailure", statusCode));
                }
            } else {
                logger.log(Level.INFO, "addAttachment File Not Present: {0}", filePath);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in addAttachment for file - {0}", ex);
        }
        return "FAILURE";
    }

    @Override
    public String retreiveTemplateData(String templatePayload, String method, String templateUrl) {
        return null;
    }

    @Override
    public String editRequest(Properties propRequest, HashMap resPropMap, String requestId) {
        return null;
    }

    @Override
    public String closeRequest(Properties propRequest, String requestId) {
        return null;
    }

    @Override
    public void deleteRequest(String workOrderValue) {

    }

    @Override
    public String addWorklog(Properties worklogProp, HashMap resPropMap, String ticketId) {
        return null;
    }

    @Override
    public String addNotes(Properties notesProp, String ticketId) {
        return null;
    }

    @Override
    public String addResolution(Properties notesProp, String ticketId) {
        return null;
    }

    @Override
    public boolean isValidAuthendicationKey(String hechnicianKey) throws Exception {
        return false;
    }

    @Override
    public String addWorklogForTrialTicket(String workOrderValue, Properties propRequest) {
        return null;
    }

    @Override
    public String getRequestDetails(String requestId) {
        return null;
    }


    @Override
    public void updateAssetStatus(String ciType, List assetList, String assetStatus) {

    }

    @Override
    public String updateAssetOwnerToSDP(String ciType, HashMap userMappinghshMap) {
        return null;
    }

    @Override
    public void deleteAsset(String ciType, List assetList) {

    }

    @Override
    public Hashtable getAssetStates(JSONArray statesArray) {
        return null;
    }

    @Override
    public void updateAssetStates(ArrayList<Hashtable> assetStatesArray) {

    }

    @Override
    public Hashtable isAssetStateActive(String assetState) {
        return null;
    }

    @Override
    public ArrayList getAssetState(String assetStatusName, String startIndex, String limit) {
        return null;
    }

    @Override
    public String isSDPODAdminTechnician(String baseUrl) {
        return null;
    }
}
