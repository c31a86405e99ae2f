/*
 * Runs as a scheduled job that, outside MSP setups, turns on secure agent-server communication for
 * LAN and WAN agents when either is off, then tidies related home-page alerts. executeTask reads
 * both settings and enables whichever is off. Only when no exception is thrown does it delete the
 * gdprIsExistingCustomer parameter, hide the no-revert alerts and disable its own scheduler, so a
 * failed run leaves the schedule active. A second, independent block hides the HTTPS enable alert
 * and may show the port-blocked alert; its failures are only logged.
 */
package com.adventnet.sym.server.admin.task;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EnableSecureCommunicationTask implements SchedulerExecutionInterface {

    private Logger somLogger = Logger.getLogger("SoMLogger");

    @Override
    public void executeTask(Properties taskProps) {
        somLogger.log(Level.INFO, "EnableSecureCommunicationTask => Enable Secure Communication task started");
        Boolean isEnableCompleted = Boolean.FALSE;
        // In MSP setups the method logs its start and does nothing else, not even the end log.
        if(!CustomerInfoUtil.getInstance().isMSP()){
            try {
                Boolean lanSetting = SecurityUtil.isSecureCommunicationEnabled();
                Boolean wanSetting = SecurityUtil.isWANSecureCommunicationEnabled();
                somLogger.log(Level.INFO,"EnableSecureCommunicationTask => Lan Agent Communication : " + lanSetting.toString() + " ,Wan Agent Communication : " + wanSetting);
                if (!lanSetting) {
                    somLogger.log(Level.INFO, "EnableSecureCommunicationTask => Secure LAN Communication is disabled, enabling...");
                    // This branch runs only when lanSetting is false, so !lanSetting always passes
                    // true here, asking for LAN communication to be secured for the default
                    // customer.
                    SecurityUtil.secureAgentServerCommunication(!lanSetting, CustomerInfoUtil.getInstance().getDefaultCustomer()); 
                }
                if (!wanSetting) {
                    somLogger.log(Level.INFO, "EnableSecureCommunicationTask => Secure WAN Communication is disabled, enabling...");
                    // As above, the first argument is always true here. The returned count of
                    // remote offices left unsecured is only logged, so a positive count still lets
                    // the run count as complete.
                    Long secureCount = SecurityUtil.secureRemoteOffice(!wanSetting, false); 
                    if (secureCount > 0) {
                        somLogger.log(Level.INFO, "EnableSecureCommunicationTask => WAN Agents not secured due to unsecure Remote Offices of count : " + secureCount);
                    }
                }
                // Reached only if neither enabling call threw; skipping it keeps the cleanup below
                // from running and the scheduler enabled.
                isEnableCompleted = Boolean.TRUE;
            }
            catch (Exception e) {
                somLogger.log(Level.SEVERE, "EnableSecureCommunicationTask => Caught Exception in enabling secure Communication :" + e);
                SoMUtil.updateSoMParameter("HTTPS_ENFORCE_EXISTING", e.toString());
                // taskProps must carry schedulerClassID as a numeric String; otherwise this line
                // throws out of the catch block and out of executeTask, skipping the alert block
                // below.
                Long schedulerClassID = Long.valueOf((String) taskProps.get("schedulerClassID"));
                ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(schedulerClassID, "dailyIntervalType", "Weekly");
                somLogger.log(Level.SEVERE, "EnableSecureCommunicationTask => Updated Schedule Interval to Daily Type");
            }
            
            // Cleanup is tied to success so the gdprIsExistingCustomer flag and no-revert alerts
            // stay in place until secure communication has actually been enabled.
            if (isEnableCompleted) {
                //on enabling Secure communication in SOM context, need to delete
                SyMUtil.deleteSyMParameter("gdprIsExistingCustomer");
                MessageProvider.getInstance().hideMessage("HTTP_NO_REVERT_ALERT_MESSAGE");
                MessageProvider.getInstance().hideMessage("HTTP_NO_REVERT_ALERT_MESSAGE_HOME");
                //deleted message and deleted the parameter - GDPRIsExistingCustomer
                //disable the scheduler once enable automatic secure comm is executed successfully
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "EnableSecureCommunicationTask");
                somLogger.log(Level.INFO, "EnableSecureCommunicationTask => Disabled the scheduler and Deleted the gdprIsExistingCustomer parameter from DB");
            }
            // Runs whether or not enabling succeeded, since its own catch keeps a failure here
            // from affecting the steps above.
            try {//The below code removes the alert message HTTPS_ENABLE_ALERT_MESSAGE
                MessageProvider.getInstance().hideMessage("HTTPS_ENABLE_ALERT_MESSAGE");
                int firewallAndDCOMStatus = 0;
                SYMClientUtil.getFirewallAndDCOMStatus();
                //getting the Firewall and DCOM status
                firewallAndDCOMStatus = SoMUtil.getInstance().getFirewallAndDCoMStatus();
                MessageProvider msgPro = MessageProvider.getInstance();
                // Any status other than -1 shows PORT_BLOCKED; this block never hides it, so a -1
                // leaves the alert as it was.
                if(firewallAndDCOMStatus != -1) {
                    msgPro.unhideMessage("PORT_BLOCKED");
                }
            }
            catch (Exception e) {
                somLogger.log(Level.SEVERE, "EnableSecureCommunicationTask => Caught Exception in checking firewall status" + e);
            }
            somLogger.log(Level.INFO, "EnableSecureCommunicationTask => Enable Secure Communication task Ended");
        }
    }
    
}
