package com.adventnet.sym.server.admin.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.start.util.DateTime;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SmartAdviserTask implements SchedulerExecutionInterface {
    
    private Logger logger = Logger.getLogger("SoMLogger");

    /*
    * This task will get all the unique users who have added the managed devices for last ONE day
    * These users will be marked to see Smart Adviser and the same is selected from reports(views) to display in Smart Adviser
    * After fetching the unique users it will call a common method to update the status of these users to be displayed in smart Adviser 
    */
    
    public void executeTask(Properties props) {
        try {
            Long startTime = System.currentTimeMillis();
            logger.log(Level.INFO, "SmartAdviserTask is invoked at {0}", SyMUtil.getDate(startTime));
            Hashtable ht = DateTime.determine_From_To_Times("today");
            // One day before "date2" of today: 86400000 ms = 24 × 60 × 60 × 1000.
            Long addedComputerInterval = (Long) ht.get("date2") - 86400000L;
            // comparator 5: agent installed after the interval start
            Criteria installedTimeCriteria = new Criteria(Column.getColumn("ManagedComputer","AGENT_INSTALLED_ON"),addedComputerInterval,QueryConstants.GREATER_THAN);
            // Rebuilt for each customer so users of one customer never reach another customer's
            // status update.
            Set allUsersSet = null;
            List customersList = CustomerInfoUtil.getInstance().getCustomerInfoList();           
            for(int i=0;i<customersList.size();i++) {
                Properties customerProp = (Properties) customersList.get(i);
                Long customerID = (Long) customerProp.get("CUSTOMER_ID");
                // Every lookup uses the same installed-time criteria, so only agents installed
                // within the interval count.
                Set windows10MappedUsers = SoMCoreUtil.getInstance().getEoLSystemMappedUsers(customerID, installedTimeCriteria, new SoMCoreUtil.OS_NAME[]{SoMCoreUtil.OS_NAME.WINDOWS_10});
                Set windows7MappedUsers = SoMCoreUtil.getInstance().getEoLSystemMappedUsers(customerID, installedTimeCriteria, new SoMCoreUtil.OS_NAME[]{SoMCoreUtil.OS_NAME.WINDOWS_7});
                Set windowsLegacyMappedUsers = SoMCoreUtil.getInstance().getEoLSystemMappedUsers(customerID, installedTimeCriteria, new SoMCoreUtil.OS_NAME[]{SoMCoreUtil.OS_NAME.WINDOWS_XP,SoMCoreUtil.OS_NAME.WINDOWS_VISTA});
                Set macVulnerableMappedUsers = InvUtil.get32BitSoftwareComputersMappedUsers(customerID,installedTimeCriteria,null);
                allUsersSet = new HashSet();
                // Set union keeps a user found in several groups only once per customer.
                allUsersSet.addAll(windows10MappedUsers);
                allUsersSet.addAll(windows7MappedUsers);
                allUsersSet.addAll(windowsLegacyMappedUsers);
                allUsersSet.addAll(macVulnerableMappedUsers);       
                
                // Customers with no matching users skip the update call.
                if(allUsersSet != null && allUsersSet.size() > 0){
                    SoMCoreUtil.getInstance().changeShowAdvisorStatus(allUsersSet, customerID);
                }
            }
            logger.log(Level.INFO, "SmartAdviserTask ended at {0}", SyMUtil.getDate(System.currentTimeMillis()));
            logger.log(Level.FINE, "Total time taken : {0}", (System.currentTimeMillis() - startTime));
        } catch (Exception ex) {
            // Any failure ends the loop, so the remaining customers wait for the next run.
            logger.log(Level.SEVERE, "Exception in smart adviser task", ex);
        }
    }    
}
