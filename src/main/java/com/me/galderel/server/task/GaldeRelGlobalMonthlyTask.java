/*
 * Runs a monthly maintenance pass with three steps in a fixed order. First it measures Postgres
 * index and table bloat, saves the figures as server parameters and may unhide maintenance-window
 * messages. Next it asks for the client root CA certificate and key to be regenerated. Last it
 * purges migrated API keys once 30 days have passed since their migration. executeTask drives all
 * three steps. A certificate failure is caught on its own so key deletion still runs, but an
 * exception from the bloat check skips both later steps and is only logged as a warning.
 */
package com.me.galderel.server.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.task.GlobalMonthlyTask;
import com.me.dcop.maintenance.core.MaintenanceUtil;
import com.me.devicemanagement.onpremise.server.certificate.client.ClientCertificateGenerator;
import com.me.devicemanagement.onpremise.server.dbtuning.DBPostgresOptimizationUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GaldeRelGlobalMonthlyTask implements GlobalMonthlyTask {

    private static final Logger LOGGER = Logger.getLogger(GaldeRelGlobalMonthlyTask.class.getName());
    /**
     * Certificate progress goes to this named logger, while certificate failures go to the
     * security logger below.
     */
    private static final Logger agentServerAuthLogger = Logger.getLogger("AgentServerAuthLogger");
    private static final Logger SECURITY_LOGGER = Logger.getLogger("SecurityLogger");

    @Override
    public void executeTask() {
        String methodName="executeTask";
        LOGGER.log(Level.INFO, "{0} method is invoked", methodName);
             
        try {
            checkPostgresBloatMessages();
            try {
                agentServerAuthLogger.info("GaldeRelGlobalMonthlyTask going to perform monthly task.");
                // A true result is treated as a regeneration: it is logged and the restart message
                // is unhidden so administrators see that a restart is needed.
                if (ClientCertificateGenerator.getInstance().generateClientRootCACertificateAndKey()) {
                    agentServerAuthLogger.info("Client Root CA has been regenerated on GaldeRelGlobalMonthlyTask task.");
                    com.adventnet.sym.webclient.message.MessageProvider.getInstance().unhideMessage("CLIENT_ROOT_CERT_REGEN_RESTART");
                }
            }catch(Exception e){
                SECURITY_LOGGER.log(Level.SEVERE,"From GaldeRelGlobalMonthlyTask - Exception in generating client certificate : ",e);
            }
            deleteMigratedAPIKeys();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Caught exception in " + methodName + " method :", ex);
        }
    }

    private void checkPostgresBloatMessages(){
        // Bloat is measured when no maintenance is scheduled, or when one is scheduled but
        // maintenanceScheduleState() returns false; otherwise nothing happens. Both measuring
        // branches run identical code.
        if(MaintenanceUtil.isMaintenanceScheduled())
        {
            if(!MaintenanceUtil.maintenanceScheduleState())
            {
                Float indexBloat = DBPostgresOptimizationUtil.getInstance().indexBloatCalculator();
                Float tableBloat = DBPostgresOptimizationUtil.getInstance().tableBloatCalculator();
                // The Float values are unboxed for the sum, so a null from either calculator
                // throws NullPointerException. That exception reaches executeTask's outer catch
                // and skips the remaining steps.
                Float totalBloat = indexBloat + tableBloat;
                LOGGER.info("Total bloat in postgres DB = "+totalBloat);
                SyMUtil.getInstance().updateServerParameter("indexBloat",Float.toString(indexBloat));
                SyMUtil.getInstance().updateServerParameter("tableBloat",Float.toString(tableBloat));
                // The limit of 500 applies to the sum, e.g. an index bloat of 320.5 plus a table
                // bloat of 200 gives 520.5 and unhides both messages. A sum of 480 leaves them as
                // they are, and nothing here hides them again.
                if(totalBloat > 500){
                    com.me.devicemanagement.framework.webclient.message.MessageProvider.getInstance().unhideMessage("CONFIGURE_MAINTENANCE_WINDOW");
                    com.me.devicemanagement.framework.webclient.message.MessageProvider.getInstance().unhideMessage("CONFIGURE_MAINTENANCE_WINDOW_ADMIN");
                }
            }
        }
        else
        {
            Float indexBloat = DBPostgresOptimizationUtil.getInstance().indexBloatCalculator();
            Float tableBloat = DBPostgresOptimizationUtil.getInstance().tableBloatCalculator();
            Float totalBloat = indexBloat + tableBloat;
            LOGGER.info("Total bloat in postgres DB = "+totalBloat);
            SyMUtil.getInstance().updateServerParameter("indexBloat",Float.toString(indexBloat));
            SyMUtil.getInstance().updateServerParameter("tableBloat",Float.toString(tableBloat));
            if(totalBloat > 500){
                com.me.devicemanagement.framework.webclient.message.MessageProvider.getInstance().unhideMessage("CONFIGURE_MAINTENANCE_WINDOW");
                com.me.devicemanagement.framework.webclient.message.MessageProvider.getInstance().unhideMessage("CONFIGURE_MAINTENANCE_WINDOW_ADMIN");
            }
        
        }  
    }

    private void deleteMigratedAPIKeys(){
        try{
            String migratedTime = SyMUtil.getSyMParameterFromDB("API_KEY_MIGRATED_TIMESTAMP");
            // 30L*24*60*60*1000 is 2,592,000,000 ms, or 30 days. The long literal keeps the
            // product out of int overflow. A migration at 1,000,000,000,000 ms qualifies from
            // 1,002,592,000,000 ms on. A missing parameter skips deletion, and a non-numeric one
            // throws NumberFormatException, which is caught below.
            if(migratedTime != null && (Long.parseLong(migratedTime) + 30L*24*60*60*1000)<=SyMUtil.getCurrentTimeInMillis()){
                LOGGER.log(Level.INFO, "GaldeRelGlobalMonthlyTask :: deleteMigratedAPIKeys :: Deleting migrated API Keys from APIKeyDetails and APIKeyInfo table after 30+ days");
                // This delete has no criteria, so every APIKeyDetails row is removed.
                SyMUtil.getPersistence().delete(new DeleteQueryImpl("APIKeyDetails"));
                DeleteQueryImpl apiKeyInfoDelQuery = new DeleteQueryImpl("APIKeyInfo");
                // Only APIKeyInfo rows whose SERVICE_ID joins to an IntegrationService named
                // MOBILE-APP are deleted, and keys of other services remain.
                apiKeyInfoDelQuery.addJoin(new Join("APIKeyInfo", "IntegrationService", new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, Join.INNER_JOIN));
                apiKeyInfoDelQuery.setCriteria(new Criteria(Column.getColumn("IntegrationService", "NAME"), "MOBILE-APP", QueryConstants.EQUAL)); 
                SyMUtil.getPersistence().delete(apiKeyInfoDelQuery);
                LOGGER.log(Level.INFO, "GaldeRelGlobalMonthlyTask :: deleteMigratedAPIKeys :: Successfully deleted the API Keys from APIKeyDetails and APIKeyInfo table after 30+ days");
            }
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while deleting the migrated API keys from APIKeyDetails and APIKeyInfo table",e);
        }
    }
}
