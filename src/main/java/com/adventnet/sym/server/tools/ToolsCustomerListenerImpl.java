/*
 * Reacts to customer lifecycle events for the Tools module. Adding a customer outside the PMP
 * product seeds that customer's Tools settings in a fixed sequence: system tools history, remote
 * control and file transfer settings, user configuration, the system manager export row and a
 * compress password. Deleting a customer removes its system tools log files, and the
 * first-customer and update events do nothing.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customer.CustomerListener;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ToolsCustomerListenerImpl implements CustomerListener {
    private static Logger logger = Logger.getLogger("ToolsLogger");

    public void firstCustomerAdded(final CustomerEvent customerEvent) {
    }

    public void customerUpdated(final CustomerEvent customerEvent) {
    }

    public void customerDeleted(final CustomerEvent customerEvent) {
        // Removes the system tools log files kept for the deleted customer.
        SystemToolsLogUtil.deleteLogFilesForCustomer(customerEvent.customerID);
    }

    public void customerAdded(final CustomerEvent customerEvent) {
        Long customerId = customerEvent.customerID;
        Properties prop = customerEvent.customerProperties;
        // For the PMP product none of these Tools defaults are written for the new customer.
        if(!CustomerInfoUtil.isPMPProduct()) {
            logger.log(Level.INFO, "ToolsCustomerListenerImpl () CustomerAdded going to updateSystemToolsHistorySettings ");
            SystemToolsLogUtil.updateSystemToolsHistorySettings(customerId);           
            logger.log(Level.INFO, "ToolsCustomerListenerImpl () CustomerAdded going to updateRCSettings with port details(true) ");
            CustomerInfoUtil cUtil = CustomerInfoUtil.getInstance();
            // In SAS mode the viewer type is written into the event's own properties before they
            // go to updateRCSettings, so the stored remote control settings carry html5Viewer.
            if(cUtil.isSAS()) {
            	prop.put("VIEWER_TYPE", "html5Viewer");
            }
            RDSUtil.getInstance().updateRCSettings(customerId, prop);
            logger.log(Level.INFO, "ToolsCustomerListenerImpl () CustomerAdded going to updateFileTransferSettings ");
            RDSUtil.getInstance().updateFileTransferSettings(customerId);
            logger.log(Level.INFO, "ToolsCustomerListenerImpl () CustomerAdded going to addUserConfSettingsForCustomer ");
            ToolsCommonUtil.getInstance().addUserConfSettingsForCustomer(customerId);     	
            logger.log(Level.INFO, "ToolsCustomerListenerImpl () CustomerAdded  going to update SystemManagerExport Settings");            
            LiveConnectUtil.getInstance().addSystemMgrExportSettingsRow(customerId);
            logger.log(Level.INFO, "ToolsCustomerListenerImpl () CustomerAdded: Generating Compress Password for customerID : {0}", customerId);
            // The compress password is added last, after the export settings row for the same
            // customer.
            ToolsCommonUtil.getInstance().addCompressPassword(customerId);

        }
    }
}
