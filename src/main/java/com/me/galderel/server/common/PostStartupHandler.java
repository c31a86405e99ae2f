/*
 * Runs post-startup work when it receives a Properties message whose "message" value is "Server
 * started", and ignores other messages. It first delegates to DMOnpremisePostStartupHandler,
 * registers the configured sensitive-data listeners and checks minimum system requirements, then
 * updates OS details for MSP setups, then handles restore flags in ServerFlags.properties. Each
 * stage has its own exception handling, so a failure in one stage is logged and the later stages
 * still run.
 */
package com.me.galderel.server.common;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.msp.core.billing.ComputerManagedDetailsHandler;
import com.me.galderel.server.admin.CustomerInfoUtil;
import com.me.galderel.server.serverrequirements.manager.SystemRequirementsManager;
import com.me.galderel.server.serverrequirements.utils.ServerRequirementsHelper;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.onpremise.server.sensitive.data.SensitiveData;
import com.me.devicemanagement.onpremise.server.sensitive.data.SensitiveDataHandler;
import com.me.devicemanagement.onpremise.server.sensitive.data.SensitiveDataUtil;
import com.me.ems.onpremise.server.common.DMOnpremisePostStartupHandler;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostStartupHandler implements MessageListener {

    private Logger logger = Logger.getLogger(PostStartupHandler.class.getName());
    private final String SOURCE_CLASS = PostStartupHandler.class.getName();

    @Override
    public void onMessage(Object msg) {
        try {
            // The match ignores case; a message without a "message" property throws
            // NullPointerException here, which is logged, and the stages below make the same check
            // and log their own failure.
            if(((Properties)msg).getProperty("message").equalsIgnoreCase("Server started")) {
                DMOnpremisePostStartupHandler.onMessage(msg);
                if(SensitiveDataUtil.isSensitiveLogger()) {
                    for(String classpath : SensitiveDataUtil.handlerList()) {
                        Class classDefinition = null;
                        try {
                            // Each listener class is loaded and created by its no-argument
                            // constructor. A class that fails to load or construct, or is not a
                            // SensitiveData, is logged and skipped, and the loop goes on with the
                            // next class.
                            classDefinition = Class.forName(classpath);
                            SensitiveDataHandler.getInstance().addSensitiveDataListener((SensitiveData) classDefinition.newInstance());
                        } catch(Exception e) {
                            logger.log(Level.WARNING, "Exception while loading the data handler class.", e);
                        }
                    }
                    // Called once, only after every loadable listener from the list has been
                    // added.
                    SensitiveDataHandler.getInstance().initiate();
                }
                //To check MSR during server startup.
                validateMinimumSystemRequirement();
            }
        } catch(Exception e) {
            logger.log(Level.WARNING,"Caught Exception in Post Startup Process.", e);
        }
        try{
        	if(((Properties)msg).getProperty("message").equalsIgnoreCase("Server started")) {
        		updateOsDetails();
        	}
        }
        catch(Exception e) {
            logger.log(Level.WARNING,"Caught Exception in Post Startup Process. updateOsDetails", e);
        }
        //To check flag for restored server during startup. Disregarding Exception if any happen.
        validateRestoreStatus(msg);
    }
    
    /**
     * Runs once per set flag: the finally block deletes SERVER_DETAILS_UPDATE even when the setup
     * is not MSP, the flag is absent or the update throws.
     */
    private void updateOsDetails() {
    	logger.log(Level.INFO, "Inside PostStartupHandler class - updateOsDetails ");
		try {
			if(CustomerInfoUtil.getInstance().isMSP()) {
				String updateReq = SyMUtil.getSyMParameterFromDB("SERVER_DETAILS_UPDATE");
				if(updateReq != null) {
					new ComputerManagedDetailsHandler().updateOsDetails();
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING,"Exception in PostStartupHandler class - updateOsDetails :",ex);
		}
		finally {
			SyMUtil.deleteSyMParameter("SERVER_DETAILS_UPDATE");
		}
	}

    private void validateMinimumSystemRequirement() {
    	try {
    		// With the feature off, the alert box is disabled instead of checking the
    		// configuration.
    		if(ServerRequirementsHelper.isFeatureEnabled()) {
    			SystemRequirementsManager.checkForSystemConfigurationChanges();
    		}    		
    		else {
    			ServerRequirementsHelper.disableAlertBox();
    		}
    	}
    	catch(Exception e) {
    		logger.log(Level.INFO,"Exception while validateMinimumSystemRequirement on PostStartupHandler ", e);
    	}
	}

	private void validateRestoreStatus(Object msg) {
		logger.log(Level.INFO, "Inside validateRestoreStatus Method:  ");
		try {
			if (((Properties) msg).getProperty("message").equalsIgnoreCase("Server started")) {
				// The flags file is resolved from the server.home system property, under its conf
				// folder.
				String restoreStatusFilePath =System.getProperty("server.home") + File.separator + "conf" + File.separator + "ServerFlags.properties";
				if (ApiFactory.getFileAccessAPI().isFileExists(restoreStatusFilePath)) {
					logger.log(Level.INFO, "Restore properties File is present ");
					Properties properties = FileAccessUtil.readProperties(restoreStatusFilePath);
					// If this throws, the catch below skips the key removal and the store, so the
					// file keeps its Restore. keys.
					regenerateCustomerMeta(properties);
					// stringPropertyNames returns its own set of names, so removing keys from
					// properties during this loop does not disturb the iteration.
					Iterator<String> iterator = properties.stringPropertyNames().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						if (key.startsWith("Restore.")) {
							properties.remove(key);
						}
					}
					logger.log(Level.INFO, "Successfully deleted the ServerFlags for Restore");
					// Rewrites the file with every key except those starting with "Restore.", so
					// the restore handling does not repeat on the next startup.
					FileAccessUtil.storeProperties(properties, restoreStatusFilePath, false);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while validateRestoreStatus on PostStartupHandler ", ex);
		}
	}

	 private void regenerateCustomerMeta(Properties properties) {
	    	final String sourceMethod = "regenerateCustomerMeta";
	        logger.log(Level.INFO, SOURCE_CLASS, sourceMethod);
	        Long customerID = null;
	        try {
	            // Example: with BLM enabled on a DC or MSP setup, Restore.RESTORE_PERFORMED=true
	            // and Restore.TYPE_OF_RESTORE=manual_restore pass, since both compare without
	            // case; a missing key or any other restore type skips regeneration.
	            if (CustomerInfoUtil.isBLMEnabled() && (CustomerInfoUtil.isDC() || CustomerInfoUtil.getInstance().isMSP()) && properties!=null && properties.getProperty("Restore.RESTORE_PERFORMED")!=null && properties.getProperty("Restore.RESTORE_PERFORMED").equalsIgnoreCase("true") && 
	                properties.getProperty("Restore.TYPE_OF_RESTORE")!=null && properties.getProperty("Restore.TYPE_OF_RESTORE").equalsIgnoreCase("MANUAL_RESTORE")) {
	                logger.log(Level.INFO, "BLM Restore key is true, going to regenerate Customer Meta");
	                // MSP setups refresh the blm_all_rec_key meta and regenerate metadata for all
	                // customers; other setups do this only for the current customer id.
	                if(CustomerInfoUtil.getInstance().isMSP()) {
	                    DCMetaDataUtil.getInstance().addOrUpdateCustomerMetaForAllCustomers("blm_all_rec_key"); 
	                    DCMetaDataUtil.getInstance().generateCustomerMetaDataForAllCustomers();
	                }
	                else {
	                    customerID = CustomerInfoUtil.getInstance().getCustomerId();
	                    DCMetaDataUtil.getInstance().addOrUpdateCustomerMeta("blm_all_rec_key", customerID);
	                    DCMetaDataUtil.getInstance().generateCustomerMetaData(customerID);
	                }
	            }
	        } catch (Exception e) {
	            logger.logp(Level.SEVERE, SOURCE_CLASS, sourceMethod, "Exception occurred ::", e);
	            // Rethrown so validateRestoreStatus stops before clearing the Restore. keys.
	            throw new RuntimeException(e);
	        }
	    }

}
