/*
 * Runs as a scheduled task after an upgrade and acts on the server's certificate type. For any
 * type other than 3, it turns trusted communication on and notifies the TC change listeners. For
 * type 3, it records that TC still has to be enabled. It then disables its own scheduler.
 */
package com.me.ems.onpremise.security.certificate.task;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.ems.onpremise.security.certificate.api.core.utils.CertificateUtils;
import com.me.ems.onpremise.security.settings.tc.TCHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class enableTCAfterUpgradeTask implements SchedulerExecutionInterface {
	private static Logger logger = Logger.getLogger("SecurityLogger");
	public enableTCAfterUpgradeTask(){
	}
	@Override
	public void executeTask(Properties props) {
		logger.log(Level.INFO, "Inside the method executeTask() from enableTCAfterUpgradeTask Class");
        try {
            int certType = ApiFactoryProvider.getServerSettingsAPI().getCertificateType();
            
            // Only type 3 defers enabling; for that type the log text says UI access is blocked
            // instead.
            if(certType != 3) {
                SecurityUtil.updateTrustedCommunicationStatus(true);
                TCHandler.getInstance().invokeTCChangedListeners();
                logger.log(Level.INFO,"User not enable TC during 7days after PPM, hence successfully enabled TC after that 7day");
            }
            else {
                // The pending flag is both persisted as a security parameter and put in the cache,
                // so readers of either source see the same state.
                SecurityUtil.updateSecurityParameter("isTCToBeEnabled", "true");
                ApiFactoryProvider.getCacheAccessAPI().putCache("isTCToBeEnabled", Boolean.valueOf(true));
                logger.log(Level.INFO,"User not done any action during 7days after PPM, hence blocked UI access");
            }
            // Unlike the other tasks, this disable call sits inside the try, so an exception above
            // skips it.
            CertificateUtils.disableTCAfterUpgradeScheduler();
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while updating scheduled Certificate : ",ex);
        }
        
	}
}
