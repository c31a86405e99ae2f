/*
 * Runs as a scheduled job that enforces secure agent communication, first for LAN agents outside
 * MSP setups and then for remote-office WAN agents in every setup. The WAN part counts unsecured
 * remote offices, enforces only if any exist, then recounts and stores the recount as
 * UNSECURED_RO_COUNT. The finally block disables the scheduler and hides the enforcement alert
 * only when the run completed and the recount is zero, so offices still unsecured keep the job
 * scheduled. When a userId is supplied, ENFORCE_TASK_PROGRESS records that user's success or
 * failure. A firewall check on the SSL port closes the run.
 */
package com.adventnet.sym.server.admin.task;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.util.SecurityUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.adventnet.sym.winaccess.WinAccessProvider;
import com.me.dc.som.core.RemoteOfficeDAOUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EnforceSecureCommunicationTask implements SchedulerExecutionInterface {
    private Logger logger = Logger.getLogger("SecurityLogger");

    @Override
    public void executeTask(Properties props) {
        logger.log(Level.INFO, "EnforceSecureCommunicationTask => Enable Secure Communication task started");

        try {
            Boolean isEnableCompleted = Boolean.FALSE;
            Long unsecureCount = 0L;
            // props may omit userId; a null skips every user-parameter update and is passed on to
            // the remote-office calls. A value of any type other than Long fails the cast and is
            // caught only by the outer catch.
            Long userId = (Long)props.get("userId"); //get userId for error occurrence (if any)
            try {
                // Only the LAN step depends on the MSP check; the WAN step below runs for MSP
                // setups too.
                if (!CustomerInfoUtil.getInstance().isMSP()) {
                    Boolean lanSetting = SecurityUtil.isSecureCommunicationEnabled();
                    
                    if (!lanSetting) {
                        logger.log(Level.INFO, "EnforceSecureCommunicationTask => Secure LAN Communication is disabled, enabling...");
                        SecurityUtil.secureAgentServerCommunication(!lanSetting, CustomerInfoUtil.getInstance().getDefaultCustomer());
                        AgentUtil agentUtil = new AgentUtil();
                        // Agents are modified only when the LAN setting was just changed, not on
                        // runs where it was already on.
                        agentUtil.ModifyLanAgent();
                    }

                    logger.log(Level.INFO, "EnforceSecureCommunicationTask => Lan Agent Communication : {0}", lanSetting.toString());
                }

                Boolean wanSetting = SecurityUtil.isWANSecureCommunicationEnabled();
                logger.log(Level.INFO, "EnforceSecureCommunicationTask => Wan Agent Communication : {0}", wanSetting);
                
                unsecureCount = RemoteOfficeDAOUtil.secureRemoteOffice(true, userId); // fetch unsecureROCount and update log for users
                if (unsecureCount > 0) {
                    logger.log(Level.INFO, "EnforceSecureCommunicationTask => WAN Agents not secured due to unsecure Remote Offices of count : " + unsecureCount);
                    logger.log(Level.INFO, "EnforceSecureCommunicationTask => Secure WAN Communication is disabled, enabling...");
                    RemoteOfficeDAOUtil.secureRemoteOffice(false, userId); // enforce and update log for users
                }
                // The recount runs after any enforcement, so it reflects what is still unsecured:
                // with 2 unsecured offices, enforcement then a recount of 0 lets the finally block
                // disable the scheduler, while a recount of 1 keeps it enabled.
                unsecureCount = RemoteOfficeDAOUtil.secureRemoteOffice(true, null); // not update log for users
                // Set before the parameter writes below, so if one of them throws, the catch
                // resets the flag and the scheduler stays enabled.
                isEnableCompleted = Boolean.TRUE;

                /*
                * Storing the unsecured remote office count.
                */
                SoMUtil.updateSoMParameter("UNSECURED_RO_COUNT", String.valueOf(unsecureCount));
                if(userId != null){
                    SyMUtil.updateUserParameter(userId, "ENFORCE_TASK_PROGRESS", Boolean.TRUE.toString());
                }
            }
            catch (Exception e) {
                if(userId != null){
                    SyMUtil.updateUserParameter(userId, "ENFORCE_TASK_PROGRESS", Boolean.FALSE.toString());
                }
                // Needed because the exception may come after the flag was already set true above.
                isEnableCompleted = Boolean.FALSE;
                logger.log(Level.SEVERE, "EnforceSecureCommunicationTask => Caught Exception in enabling secure Communication : {0}", e);
                SoMUtil.updateSoMParameter("HTTPS_ENFORCE_EXCEPTION", e.toString());
            }finally{
                // Both conditions are needed: a completed run with unsecured offices left, or a
                // failed run, leaves the alert and scheduler untouched.
                if(isEnableCompleted && unsecureCount == 0){
                    SoMUtil.updateSoMParameter("NOT_SECURED_COMMUNICATION", Boolean.FALSE.toString());
                    SoMUtil.updateSoMParameter("IS_HTTPS_ENFORCED_SUCCESSFULLY", isEnableCompleted.toString()); // agent communication enforcement is successful
                    MessageProvider.getInstance().hideMessage("HTTPS_ENFORCEMENT_ALERT_MESSAGE");
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "EnforceSecureCommunicationScheduler");
                    logger.log(Level.INFO, "EnforceSecureCommunicationTask => Disabled EnforceSecureCommunicationScheduler");
                }
            }
            //Show the port blocked alert if the firewall blocks the SSL port
            boolean isFireWallBlocked = WinAccessProvider.getInstance().isFirewallEnabledInDCServer(ApiFactoryProvider.getUtilAccessAPI().getSSLPort());
            // The alert is only ever shown here, never hidden, and this check still runs after an
            // enforcement failure because the inner catch absorbs it.
            if (isFireWallBlocked) {
                MessageProvider.getInstance().unhideMessage("PORT_BLOCKED");
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "EnforceSecureCommunicationTask => Caught Exception EnforceSecureCommunicationTask {0}", e);
        }
        logger.log(Level.INFO, "EnforceSecureCommunicationTask => Enable Secure Communication task closed");
    }
    
}
