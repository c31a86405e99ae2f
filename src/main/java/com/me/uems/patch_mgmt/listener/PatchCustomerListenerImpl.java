/*
 * Handles customer add and delete events for the patch and vulnerability modules. Adding a
 * customer seeds its health-to-severity counts and advanced system health settings, then makes
 * sure both summary in-progress flags exist. Deleting a customer removes its APD tasks. The update
 * and first-customer callbacks are empty.
 */
package com.me.uems.patch_mgmt.listener;

import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.dc.vulnerability.core.summary.MCSummaryUtil;
import com.me.dc.vulnerability.core.summary.VulSummaryUtil;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.uems.patch_mgmt.deployment.apd.util.APDUtil;
import com.me.uems.patch_mgmt.system_health_policy.util.SystemHealthPolicyUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchCustomerListenerImpl implements CustomerListener {

    @Override
    public void customerAdded(CustomerEvent customerEvent) {
        Long customerId = customerEvent.customerID;
        // Per-customer setup is skipped for a null id, but the summary flags below are still
        // checked.
        if (customerId != null) {
            PatchUtil.getInstance().insertToHealthToSevCount(customerId);
            //Updating advanced system health settings
            SystemHealthPolicyUtil.getInstance().addAdvSystemHealthSettingsToDB(customerId);
        }

        Logger vulLogger = Logger.getLogger("VulModuleLogger");
        try {
            vulLogger.log(Level.INFO, "Going to insert DB Lock Params..");
            String vulParamVal = VulSummaryUtil.getInstance().getVulSummaryParam("IS_VUL_SCOPE_SUMMARY_IN_PROGRESS");
            String mcParamVal = MCSummaryUtil.getInstance().getMCSummaryParam("IS_MC_SCOPE_SUMMARY_IN_PROGRESS");
            // Each flag is written as "false" only when it has no value yet, so an existing value
            // is left as it is. Example: if the vul flag exists and the MC flag is null, only the
            // MC flag is written and the success line is still logged.
            if (vulParamVal == null) {
                VulSummaryUtil.getInstance().setVulSummaryParam("IS_VUL_SCOPE_SUMMARY_IN_PROGRESS", Boolean.FALSE.toString());
            }
            if (mcParamVal == null) {
                MCSummaryUtil.getInstance().setMCSummaryParam("IS_MC_SCOPE_SUMMARY_IN_PROGRESS", Boolean.FALSE.toString());
            }
            if (vulParamVal == null || mcParamVal == null) {
                vulLogger.log(Level.INFO, "Successfully inserted DB Lock params");
            }
        } catch (Exception e) {
            // Failures are logged at INFO and not rethrown, so the add event completes.
            vulLogger.log(Level.INFO, "Exception while setting DB Lock params", e);
        }

    }

    @Override
    public void customerDeleted(CustomerEvent customerEvent) {
        Long customerId = customerEvent.customerID;
        // APD task cleanup runs only when isRAP() is false, and the customer id is passed on
        // without a null check.
        if (!CustomerInfoUtil.getInstance().isRAP()) {
            APDUtil.deleteAPDTaskForCustomers(customerId);
        }
    }

    @Override
    public void customerUpdated(CustomerEvent customerEvent) {
    }

    @Override
    public void firstCustomerAdded(CustomerEvent customerEvent) {
    }
}
