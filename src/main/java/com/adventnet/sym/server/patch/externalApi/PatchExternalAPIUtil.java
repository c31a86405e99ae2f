/*
 * Carries out external API actions on patches: declining patches for a custom group and converting
 * JSON id arrays to Long lists. declineAction records the decline through a shared
 * PatchDeclineHandler, regenerates the declined-patch and CPS XML, logs an event, and optionally
 * removes the patches from test groups. It then recomputes affected patch status and refreshes the
 * patch summary report for the affected patches and resources.
 */
package com.adventnet.sym.server.patch.externalApi;

import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.report.PatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.decline_patch.core.PatchDeclineHandler;
import com.me.uems.patch_mgmt.deployment.test_group.util.TestGroupUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides utilities for the patch external API.
 */
public class PatchExternalAPIUtil {

    private static Logger reportlogger = Logger.getLogger("PatchReportsLogger");
    private Logger actionLogger = Logger.getLogger("PatchActionLogger");
     /**
      * One handler per util instance; every decline step in declineAction goes through it.
      */
     PatchDeclineHandler patchHandler = new PatchDeclineHandler();


    /**
     * This method is used to decline patches externally
     * @param customGroupId
     * @param excludedPatchList
     * @return 
     */
    public boolean declineAction(Long customGroupId,List excludedPatchList) {
        boolean isDeclined=false; 
        reportlogger.log(Level.INFO,"Entering into decline patches util for patches List:"+excludedPatchList+"\tCustom Group"+customGroupId);
    try{
        int groupCategory=CustomGroupingHandler.getCustomGroupCategory(customGroupId);
        Long customerId=CustomerInfoUtil.getInstance().getCustomerId();
        Long allManagedgroupResId=CustomGroupingHandler.getAllManagedGroupResourceId(customerId,1);
        // For a category-10 group the decline is recorded against the customer's all-managed group
        // resource instead of the given group id.
        if(groupCategory==10)
        {
            customGroupId=allManagedgroupResId;
        }
        Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        // The declined group record is added or updated even when the list is empty; an empty list
        // then skips everything else and still returns true.
        patchHandler.addOrUpDateDeclinedPatchGroup(customGroupId, userID,"");
        /*handling of declined patches*/
        int excludedPatchesCount = excludedPatchList.size();
        if (excludedPatchesCount > 0) {
        Long declinedPatch[] = (Long[]) excludedPatchList.toArray(new Long[excludedPatchList.size()]);
        Long[] newPatch = (Long[]) excludedPatchList.toArray(new Long[excludedPatchList.size()]);
        patchHandler.addToDeclinedPatches(declinedPatch, customerId, userID,new Long(customGroupId), 0L);
        // Only for category 10: partial declines for these patches are cleared and the patches
        // join the customer-wide declined list.
        if(groupCategory==10)
        {
            patchHandler.removePartiallyDeclinedPatches(customerId,new Long(customGroupId),declinedPatch);

            patchHandler.addToDeclinedPatchList(declinedPatch,customerId,userID);
        }
        patchHandler.generateDeclinedPatchesXML(customerId);
        patchHandler.generateXMLforAllComputersGroup(customerId);
        String i18n = "dc.patch.declinepatch.declined_patch_success";
        // Logs event 3100 with the success message key and the declined ids as arguments,
        // attributed to the current login name.
        DCEventLogUtil.getInstance().addEvent(3100, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18n, excludedPatchList, false, customerId);
        actionLogger.log(Level.INFO, "Number of declined patches for customer ::"+customerId+" is ::"+ excludedPatchesCount+" for customGroup Id ::"+customGroupId+" and List is :: "+excludedPatchList);
        boolean isManualPatchApproveEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
        // Declined patches are removed from test groups only when the PATCH_APPROVAL setting is
        // enabled for the customer.
        if (isManualPatchApproveEnabled) {
                    TestGroupUtil testGroupUtil = new TestGroupUtil();
                    testGroupUtil.removeDeclinedPatchesFromTestGroup(excludedPatchList.toArray(),customerId);
         }
        PatchUtil.getInstance().generateCpsXml(customerId);

        /*handling of affected patches*/
        ArrayList clonedaffectedPatches=new ArrayList();
        ArrayList affectedResources=new ArrayList();
       // Category-2 groups skip the affected-status update, so the lists stay empty and the
       // summary below is refreshed with no patches or resources.
       if(groupCategory!=2){
      JSONObject patchAndResJson = patchHandler.declinePatchFromAffectedPatchStatus(excludedPatchList, customerId,new Long(customGroupId), groupCategory);
          if(patchAndResJson.has("clonedaffectedPatches")){
            JSONArray js1  = (JSONArray) patchAndResJson.get("clonedaffectedPatches");
            clonedaffectedPatches = PatchDeclineHandler.getListFromJsonArray(js1);
          }
          if(patchAndResJson.has("affectedResources")) {
              JSONArray js2  = (JSONArray) patchAndResJson.get("affectedResources");
              affectedResources = PatchDeclineHandler.getListFromJsonArray(js2);
          }
       }
              Long[] clonedaffectedPatchesArray = ((Long[]) clonedaffectedPatches.toArray(new Long[clonedaffectedPatches.size()]));
              ArrayList approvedNewPatches = clonedaffectedPatches;
              if(groupCategory!=10){
                approvedNewPatches =   new PatchConfigUtil().getApprovedPatchListOnlyPatches(customerId, clonedaffectedPatchesArray);
              }
              // The summary refresh receives the cloned affected patches and the affected
              // resources returned by declinePatchFromAffectedPatchStatus.
              Properties prop = new Properties();
              prop.put("customerId", customerId);
              prop.put("IS_PATCH_SUMMARY", "true");
              prop.put("PATCH_LIST", clonedaffectedPatches);
              prop.put("RESOURCE_LIST", affectedResources);
              reportlogger.log(Level.INFO, "Generating patch summary after removing already declined patches");
              new PatchReportHandler().updatePatchStatus(prop);
        }
        isDeclined=true;
        reportlogger.log(Level.INFO,"Exit from decline patches util for patches List:"+excludedPatchList+"\tCustom Group"+customGroupId);
    }catch(Exception e){
        reportlogger.log(Level.WARNING,"Exception occured while decline patches:"+excludedPatchList+"\tCustom Group"+customGroupId,e);
        isDeclined=false;
        e.printStackTrace();
    }
        
    return isDeclined;
    }
    
    /**
     * Accepts numbers and numeric strings mixed, e.g. ["12", 34] gives [12, 34]. A non-numeric
     * string throws NumberFormatException, which this signature does not declare.
     */
    public ArrayList<Long> convertAsLongList(JSONArray jarr) throws JSONException{

            ArrayList<Long> larr = new ArrayList<Long>();
            for(int i=0; i<jarr.length(); i++)
            {
                if(jarr.get(i) instanceof String)
                    larr.add(Long.parseLong(jarr.getString(i)));
                else
                larr.add(jarr.getLong(i));
            }
        return larr;
    }
	


}
