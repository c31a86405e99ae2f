/*
 * Runs a scheduled step after certificate distribution. It reads a stored action name from cached
 * security parameters and then imports the enterprise certificate, enables strict HTTPS trusted
 * communication, or does both in that order. Whichever branch runs, and even when it fails, the
 * finally block turns the distribution scheduler off.
 */
package com.me.ems.onpremise.security.certificate.task;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.ems.onpremise.security.certificate.api.core.utils.CertificateUtils;
import com.me.ems.onpremise.security.securitysettings.SecuritySettingsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateDistributionTask implements SchedulerExecutionInterface  {
	private static Logger logger = Logger.getLogger("ImportCertificateLogger");
	public CertificateDistributionTask(){}

    
    @Override
    public void executeTask(Properties props) {
        logger.log(Level.INFO,"Inside the method executeTask() from CertificateDistributionTask Class");
        try {
            // Switching on a null string throws NullPointerException, so a missing action name
            // lands in the outer catch, and the finally block still disables the scheduler.
            String postDistributeProcess = SecurityUtil.getSecurityParamUsingCachedPersistence("distributionActionName");
            switch(postDistributeProcess){
            
                case "importSSL" :
                {
                    logger.log(Level.INFO,"Inside the importCert process of CertificateDistributionTask");
                    CertificateUtils.importEnterpriseCert(null);
                    break;
                }
                case "enableTC" : 
                {
                    logger.log(Level.INFO,"Inside the enableTC process of CertificateDistributionTask");
                    try{
                        Map securityMap = new HashMap<>();
                            securityMap.put("isStrictHttpsCommEnabled", true);
                            // isTCUpdateSafe is written just before the strict HTTPS update and
                            // deleted right after it. If the update throws, control jumps to the
                            // catch and the delete does not run.
                            SecurityUtil.updateSecurityParameter("isTCUpdateSafe", "true");
                            
                            SecuritySettingsUtil.updateEnableStrictHttpsComm(securityMap);
                            SecurityUtil.deleteSecurityParameter("isTCUpdateSafe");
                            logger.log(Level.INFO,"Successfully enabled TC and updated securecommdetails.json file");
                    }
                    catch(Exception ex){
                        // Errors are logged here and not rethrown, so the outer catch never sees
                        // them, but the finally block still runs.
                        logger.log(Level.SEVERE, "Exception in EnableTCForEnterpriseCertTask : ", ex);
                    }
                    break;
                }
                case "importSSLAndEnableTC":
                {
                    logger.log(Level.INFO,"Inside the importSSLAndEnableTC process of CertificateDistributionTask");
                    // The import and the TC enabling share one try, so an exception from the
                    // import skips enabling strict HTTPS.
                    try{ 
                        // The new certificate is imported before TC gets enabled
                      CertificateUtils.importEnterpriseCert(null);
                            Map securityMap = new HashMap<>();
                            securityMap.put("isStrictHttpsCommEnabled", true);
                            SecurityUtil.updateSecurityParameter("isTCUpdateSafe", "true");
                            SecuritySettingsUtil.updateEnableStrictHttpsComm(securityMap);
                            SecurityUtil.deleteSecurityParameter("isTCUpdateSafe");
                        logger.log(Level.INFO,"Successfully imported certificate, enabled TC and updated securecommdetails.json file");
                    }
                    catch(Exception ex){
                        logger.log(Level.SEVERE, "Exception in EnableTCForEnterpriseCertTask : ", ex);
                    }
                    break;
                }
                // Any other action name is only logged; the scheduler is still disabled below.
                default:logger.log(Level.INFO,"No process allocated for this {0} in CertificateDistributionTask",postDistributeProcess);
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while updating scheduled Certificate : ",ex);
        }finally{
            // Runs on every path, including exceptions and unmatched actions, so the distribution
            // scheduler is turned off after a single run whatever the outcome.
            CertificateUtils.disableCertificateDistributionScheduler();
        }
    }
}
