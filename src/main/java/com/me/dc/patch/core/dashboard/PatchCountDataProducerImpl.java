/*
 * Answers a dashboard count-card request with a JSON array holding one patch count, picked by card
 * name and scoped to the current customer and logged-in technician. The count comes from the
 * shared PatchDashboardUtil instance. Any failure is logged and yields an empty array rather than
 * an exception.
 */
package com.me.dc.patch.core.dashboard;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.patch.core.constants.PatchDashboardConstants;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.core.handler.CardCountDataProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;

public class PatchCountDataProducerImpl extends CardCountDataProvider{
    
    private Logger logger = Logger.getLogger(PatchCountDataProducerImpl.class.getName());
    
    @Override
    public JSONArray getCountDataArray(String cardName, Properties cardProps){
        // Created before the try so the caller always receives an array, which stays empty when
        // the card name is unknown or a lookup throws.
        JSONArray countArray = new JSONArray();
        
        try{
            // The casts throw if these properties hold another type, and the flag tested below
            // also throws on unboxing if it is absent; the catch then returns the empty array.
            Boolean isResourceDashboard = (Boolean)cardProps.get("isResourceDashboard");
            Boolean isCardFilterApplied = (Boolean)cardProps.get("isCardFilterApplied");
            
            Long resourceId = null, techId = null, custId = null;
            
            // The counts are scoped to the customer and login on a resource dashboard too.
            if(isResourceDashboard){
                resourceId = (Long)cardProps.get("resourceId");
            }
            // Both ids come from server-side utilities, not from cardProps.
            custId = CustomerInfoUtil.getInstance().getCustomerId();
            techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            
            
            // Each known card adds exactly one count; an unmatched name falls to default and
            // leaves the array empty.
            switch(cardName){
            case PatchDashboardConstants.CARD_NAME_TOP_DEPLOYMENT_FAILED_SYSTEMS:
                countArray.add(PatchDashboardUtil.getInstance().getDeploymentFailedSystems(custId, techId));
                break;
            case PatchDashboardConstants.CARD_NAME_TOP_REBOOT_REQUIRED_SYSTEMS:
                countArray.add(PatchDashboardUtil.getInstance().getResCountWithRebootPending(custId, techId));
                break;
            case PatchDashboardConstants.CARD_NAME_TOP_UNAPPROVED_MISSING_PATCH_COUNT:
                countArray.add(PatchDashboardUtil.getInstance().getUnApprovedMissingPatchCount(custId, techId));
                break;
            case PatchDashboardConstants.CARD_NAME_TOP_APD_COUNT:
                countArray.add(PatchDashboardUtil.getInstance().getAPDCount(custId, techId));
                break;
            default:
                break;
            }
        } catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while fetching the count cards for application control. Card Name:"+cardName+". Exception::", ex);
        }
        return countArray;
    }
}
