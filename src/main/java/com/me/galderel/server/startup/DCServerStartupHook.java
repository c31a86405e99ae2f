/*
 * Server startup hook. Before the server starts, it subscribes to startup status notifications
 * when the default client settings allow it. After the server starts, it imports bin/latest.crt
 * into the keystore and stores it in the database, runs Component PPM startup handling, schedules
 * METrack and on-demand data collection, and may queue a SHA-256 credential migration task. Each
 * group of steps sits in its own try block that logs exceptions as warnings, so an exception in
 * one group does not stop the later ones. The certificate and Component PPM steps build their
 * paths from the server.home system property.
 */
package com.me.galderel.server.startup;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.InstanceConfig;
import com.me.devicemanagement.framework.server.certificate.verifier.FileIntegrityVerifier;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.metrack.ondemand.ImmediateOndemandDataCollector;
import com.me.devicemanagement.onpremise.server.startupstatus.StartupStatusNotifierImpl;
import com.me.ems.onpremise.componentppm.ComponentPPMHandler;
import com.me.ems.onpremise.componentppm.ComponentPPMUtil;
import com.me.ems.onpremise.server.util.ServerSettingsUtil;
import com.me.tools.zcutil.METrack;
import com.zoho.mickey.startup.ServerStartupHooks;
import com.zoho.tools.CertificateUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DCServerStartupHook implements ServerStartupHooks {
    
    public static Logger logger = Logger.getLogger(DCServerStartupHook.class.getName());

    @Override
    public void preStartServer() {
        try {
            // Subscription happens only when getDefaultClientSettings returns true, and any
            // exception is logged so startup continues.
            if (ServerSettingsUtil.getDefaultClientSettings()) {
                StartupStatusNotifierImpl.getInstance().subscribeStartupStatusNotification();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occurred while subscribe splash notification...", e);
        }
    }

    @Override
    public void postStartServer() {
    	logger.log(Level.INFO,"DCServerStartupHook.postStartServer() is invoked...!");
        try {
        	// One certificate path feeds both the keystore import and the database store. If
        	// server.home is unset, the path begins with "null".
        	final String crtPath = System.getProperty("server.home") + File.separator + "bin" + File.separator + "latest.crt";
        	Path certPath = Paths.get(crtPath);
        	// Each helper catches its own exceptions, so a failed import still lets the database
        	// store and Component PPM handling run.
        	syncPPMCertToKeyStore(certPath);
        	addLatestCertInDB(certPath);
        	componentPPMService();
		} catch (Exception e) {
			logger.log(Level.WARNING,"DCServerStartupHook.postStartServer() operations failed...!", e);
		}
        try {
        	METrack.ZCScheduler();
			ImmediateOndemandDataCollector.immediateODScheduleHandler();
		} catch (Exception e) {
			logger.log(Level.WARNING,"Invoking METrack post on start failed...!", e);
		}
        try {
			DataObject dataObject = ConfigUtil.checkBuildType();
			// Migration is considered only when checkBuildType returns a non-empty DataObject.
			if(dataObject != null && !dataObject.isEmpty()){
				String shaMigrationFlag = SyMUtil.getSyMParameterFromDB("CONFIG_SHA256_MIGRATION");
					// The task is queued when the flag is missing or "false" (ignoring case). Any
					// other value, such as "true", skips it.
					if(shaMigrationFlag == null || shaMigrationFlag.equalsIgnoreCase("false")) {
					HashMap taskInfoMap = new HashMap();
					taskInfoMap.put("taskName", "ConfigCredMigrationTask");
					Properties taskProp = new Properties();
					ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.config.task.ConfigCredentialSHA256MigrationTask", taskInfoMap, taskProp,
							"asynchThreadPool");
					}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING,"Invoking ConfigCredentialSHA256MigrationTask post on start failed...!", e);
		}
    }

	private void componentPPMService() {
		try {
			final String confFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "product.conf";
			Properties productProps = FileAccessUtil.readProperties(confFile);
			final String fromSDP = (String) productProps.get("prodkey");
			// A null product code makes trim throw, and the catch below logs it without setting
			// any Component PPM params.
			final boolean isProductDCEE = ProductUrlLoader.getInstance().getValue("productcode").trim().equalsIgnoreCase("DCEE");
			boolean toCallComponentPPMHandler = true;
			// Handling is skipped when the product code is not DCEE, when prodkey is "sdp"
			// (ignoring case), or when bin/component_ppm.forcedisable exists. For example, a DCEE
			// setup with prodkey "sdp" takes the else branch.
			if ((!isProductDCEE) || (fromSDP != null && fromSDP.equalsIgnoreCase("sdp"))|| (new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "component_ppm.forcedisable")).exists()) {
				toCallComponentPPMHandler = false;
			}

			if (toCallComponentPPMHandler) {
				ComponentPPMHandler.getInstance().onProductStart();
			} else {
				// Skipped setups record status 2001 and sync server code -1 as strings instead of
				// running the handler.
				JSONObject componentPPMParams = new JSONObject();
				componentPPMParams.put("componentppmstatus", Integer.toString(2001));
				componentPPMParams.put("componentppm_sync_server_code", Integer.toString(-1));
				ComponentPPMUtil.getInstance().setComponentPPMParams(componentPPMParams);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING,"Invoking startup handling for Component PPM on start failed...!", e);
		}
	}
    
    private void syncPPMCertToKeyStore(Path certPath) {
        try {
            logger.log(Level.INFO, "Going to import certificate: {0}", certPath);
            // The keystore is in the conf directory, and its password comes from
            // conf/um_instance.config.
            String confLocation = Paths.get(System.getProperty("server.home"), "conf").toString();
            InstanceConfig instanceConfig = UpdateManagerUtil.getInstanceConfig(confLocation + File.separator + "um_instance.config");
            String password = instanceConfig.getKeyStorePassword();
            CertificateUtil.importCertificate(certPath.toString(), confLocation, password);
            logger.log(Level.INFO, "PPM Signer Certificate imported successfully to keystore file. Cert File: {0}", certPath);
        }
        catch (Exception | Error e) {
            logger.log(Level.WARNING, String.format("Certificate Import failed. Cert: %s", certPath), e);
        }
    }
    
    private void addLatestCertInDB(Path certLocalPath) {
        try {
            logger.log(Level.INFO, "Going to update the latest.crt details in db");
            FileIntegrityVerifier fileIntegrityVerifier = new FileIntegrityVerifier();
            // Runs after the keystore import whether or not that import succeeded.
            fileIntegrityVerifier.storeCertificateToDB(certLocalPath);
        }
		catch (Exception e) {
			logger.log(Level.WARNING, "Exception while regenerating keystore.", e);
		}
    }
   
}
