package com.adventnet.sym.server.inventory.task;

import com.adventnet.sym.server.inventory.InvFileScanRulesUtil;
import com.adventnet.sym.server.inventory.InvFileScanUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The one-time task the start schedules (DCCoreHandler.addFileScanRulesPopulatorTask): every
 * customer without file scan rules gets the default rules, as a customer added later gets them,
 * and the customer's rules are written for its agents. A customer that fails is logged and the
 * others go on.
 */
public class InvFileScanRulesPopulatorScheduler implements SchedulerExecutionInterface {

    private static Logger logger = Logger.getLogger("InvFileScanLog");

    @Override
    public void executeTask(Properties taskProps) {
        Long[] customerIDs;
        try {
            customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while listing the customers for the file scan rules", ex);
            return;
        }
        JSONObject defaultRules = InvFileScanUtil.getFileScanRulesConfFileJSONObject();
        for (Long customerID : customerIDs) {
            try {
                InvFileScanUtil.populateDefaultFileScanRules(defaultRules, customerID);
                new InvFileScanUtil().generateFileScanRulesClientDataJSONFile(customerID);
                InvFileScanRulesUtil.invFileExtentionRulepopulator(customerID, null);
                logger.log(Level.INFO, "File scan rules populated for customer {0}", customerID);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while populating the file scan rules of customer " + customerID, ex);
            }
        }
    }
}
