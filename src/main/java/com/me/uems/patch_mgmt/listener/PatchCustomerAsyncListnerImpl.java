/*
 * Prepares patch download settings and client metadata when a customer is added; the delete,
 * update and first-customer callbacks are empty. All of the added-customer work sits inside one
 * try block, so a failure at any step stops the remaining steps and is only logged.
 */
package com.me.uems.patch_mgmt.listener;

import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.util.PatchDownloadUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerAsyncListener;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.uems.patch_mgmt.decline_patch.core.PatchDeclineHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchCustomerAsyncListnerImpl implements CustomerAsyncListener {

    private static Logger logger = SyMLogger.getCustomerLogger();

    @Override
    public void customerAdded(CustomerEvent customerEvent) {
        Long customerId = customerEvent.customerID;
        try {
            // The work runs only when isRAP() is false. Any exception is logged at SEVERE and the
            // listener returns normally.
            if (!CustomerInfoUtil.getInstance().isRAP()) {
                logger.log(Level.INFO, "GeneralCustomerListenerImpl () CustomerAdded going to update all patches as approved for customer  ::" + customerId);
                DMUserHandler.getUserID("DC-SYSTEM-USER");
                new PatchDeclineHandler();
                // Sets this customer's download window values before its metadata is registered
                // and generated below.
                PatchDownloadUtil.getInstance().updateDownloadWindowValuesForCustomer(customerId);

                // Register the OS detection metadata for the customer when the file is present
                DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
                String osDetectionFilePath = metaDataUtil.getClientDataDir() + File.separator + "OSDetection.json.gz";
                // The OS-Detection entry is registered only when OSDetection.json.gz exists in the
                // client data directory, while generateCustomerMetaData runs for the customer
                // either way.
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(osDetectionFilePath)) {
                    metaDataUtil.addOrUpdateCustomerMeta("OS-Detection", customerId.longValue());
                }
                metaDataUtil.generateCustomerMetaData(customerId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in listener customersAdded", e);
        }
    }

    @Override
    public void customerDeleted(CustomerEvent customerEvent) {
    }

    @Override
    public void customerUpdated(CustomerEvent customerEvent) {
    }

    @Override
    public void firstCustomerAdded(CustomerEvent customerEvent) {
    }
}
