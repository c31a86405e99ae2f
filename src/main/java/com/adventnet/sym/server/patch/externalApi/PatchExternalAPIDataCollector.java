/*
 * Starts patch downloads requested through the external API. downloadPatches reads the "patchids"
 * array from the request, converts it to Long ids with PatchExternalAPIUtil.convertAsLongList, and
 * passes them to scheduleDownloadNow. That method builds a Properties task description, including
 * the acting user's name, and submits it to PatchGeneralTaskExecutor asynchronously. Failures are
 * reported as error code 3004, both in the returned JSON and in the APIUtil singleton's error
 * fields.
 */
package com.adventnet.sym.server.patch.externalApi;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.APIUtil;
import com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 *This class is used to Initiate patch downloads from external components
 *
 */
public class PatchExternalAPIDataCollector {

    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
    private Logger patchManagementLogger = Logger.getLogger("PatchManagementLogger");


    /**
     * This method is used to Download Patches
     * @param apiRequest
     * @return jsonobject
     * @throws Exception 
     */
    public JSONObject downloadPatches(APIRequest apiRequest) throws Exception {
        JSONObject patchDownloadSummary = new JSONObject();
        // This cast runs outside the try, so a "patchids" value that is not a JSON array
        // propagates as a ClassCastException instead of becoming error 3004.
        JSONArray patchIdList=(JSONArray)apiRequest.getParameterList().get("patchids");
        try {
           // A missing patchids parameter returns the 3004 error without scheduling anything.
           if(patchIdList==null || patchIdList.toString().equals(""))
           {
               patchDownloadSummary.put("error_code", "3004");
               patchDownloadSummary.put("error", "Download Failed");
               patchDownloadSummary.put("error_description", "No Patches Specified");
               /* Initializing Error Bundles */
               APIUtil.getInstance().setErrorCode("3004".toString());
               APIUtil.getInstance().setErrorMessage("Download Failed");
               return patchDownloadSummary;
           }
           else
           {
            ArrayList<Long> patchList=new PatchExternalAPIUtil().convertAsLongList(patchIdList);
            // Always requests a normal download (downloadAgain "false") with no notification
            // email. The returned task id is discarded, and success is reported once the call
            // returns without throwing.
            this.scheduleDownloadNow(patchList,"false", null,apiRequest.getHttpServletRequest());
            patchDownloadSummary.put("status", "Download initiated successfully");
            return patchDownloadSummary;
           }
         
        } catch (Exception e) {
            patchManagementLogger.log(Level.SEVERE, "Exception in downloadPatches", e);
            patchDownloadSummary.put("error_code", "3004");
            patchDownloadSummary.put("error", "Download Failed");
            patchDownloadSummary.put("error_description", "Patch Download Failed");
            /* Initializing Error Bundles */
            APIUtil.getInstance().setErrorCode("3004".toString());
            APIUtil.getInstance().setErrorMessage("Download Failed");
            return patchDownloadSummary;
        }
    }

    /**
     * This method is used to schedule patches to download.
     * @param patchList
     * @param downloadAgain
     * @param email
     * @param request
     * @return taskId
     */
    public Long scheduleDownloadNow(ArrayList patchList, String downloadAgain, String email,HttpServletRequest request) {
        Properties prop = new Properties();
        prop.put("operationType", 3);
        prop.put("downloadAgain", downloadAgain);
        prop.put("patches", patchList);
        String dloadhistory = request.getParameter("dloadhistoryId");
        // When a download history id is given, dloadtaskId is also required: Long.valueOf throws
        // NumberFormatException for a missing or non-numeric value, and that is not caught here.
        if (dloadhistory != null && !dloadhistory.equals("")) {
            prop.put("dloadhistoryId", dloadhistory);
            String dloadTask = request.getParameter("dloadtaskId");
            prop.put("dloadtaskId", Long.valueOf(dloadTask));
        }
        // Properties is a Hashtable and rejects null values, so email is stored only when present.
        if (email != null) {
            prop.put("email", email);
        }
        try {
            // API sessions carry the user name in the session; otherwise use the logged-in user
            String userName ;
            if((request.getSession()!=null) && (request.getSession().getAttribute("isAPI")!=null) && (request.getSession().getAttribute("isAPI").equals("true")) ){
                userName=(String) request.getSession().getAttribute("username");
            }
            else{
                userName=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            }
            // A null user name makes this put throw; the catch below logs it, and the task is
            // still submitted without a userName entry.
            prop.put("userName", userName);

            actionLogger.log(Level.INFO, "Patch Download manually initiated for :: " + patchList + "  by ::" + userName);
        } catch (Exception ex) {
            actionLogger.log(Level.SEVERE, "Exception in getting user name", ex);
        }
        try {
            PatchGeneralTaskExecutor generalTaskExecutor = new com.me.uems.patch_mgmt.task.PatchGeneralTaskExecutor();

            Long taskId = generalTaskExecutor.executeAsync(prop);
            return taskId;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

	


}
