/*
 * Declares what a help-desk backend must support: request work (creating, editing, closing and
 * deleting requests, worklogs, notes, resolutions, attachments, details), API key checks, and
 * asset handling (states, owners, deletion). HelpDeskFactory returns implementations of it, and
 * SDPDataProcessor calls the asset methods when computers are removed.
 */
package com.adventnet.sym.server.sdp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;

public interface HelpDeskRequestInterface {

    String addRequest(Properties requestProps, String requestType, boolean systemRequest, boolean trial);

    String retreiveTemplateData(String remotePort, String remoteIP, String actualApiKey);

    String editRequest(Properties requestProps, HashMap userMap, String requestOpt);

    String closeRequest(Properties requestProps, String requestOpt);

    void deleteRequest(String requestId);

    String addWorklog(Properties requestProps, HashMap worklogMap, String requestId);

    String addNotes(Properties requestProps, String notes);

    String addResolution(Properties requestProps, String resolutionProps);

    boolean isValidAuthendicationKey(String authendicationKey) throws Exception;

    String addWorklogForTrialTicket(String workLog, Properties requestProps);

    String addAttachment(String requestId, String fileName, String filePath);

    String getRequestDetails(String requestId);


    /**
     * The raw List has no fixed element type across callers. SDPDataProcessor passes plain FQDN
     * strings to the getSDPODRequestObject implementation. It passes HashMaps holding FQDN_NAME,
     * RESOURCE_ID and serviceTag to the getRequestObject implementation.
     */
    void updateAssetStatus(String assetType, List assetNameList, String assetStateId);

    String updateAssetOwnerToSDP(String retinotnull, HashMap workStationList);

    void deleteAsset(String assetType, List reslist);

    /**
     * SDPDataProcessor reads each value of the returned table as a state id string.
     */
    Hashtable getAssetStates(JSONArray stateNamesArray);

    void updateAssetStates(ArrayList<Hashtable> assetStateList);

Hashtable isAssetStateActive(String assetStateName);

    ArrayList getAssetState(String workstations, String strParameterName, String strParameterValue);

    String isSDPODAdminTechnician(String userEmail);
}
