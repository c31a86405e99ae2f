/*
 * Publishes per-customer software-uninstall data. updateTimestampInMetaDataForSWUninstallXMLs
 * writes the auto-uninstall flag, the metadata entries and the master-repository locations for the
 * "AutoUninstallSWData" and "SilentUninstallSWData" keys, scoped to the customer's managed
 * domains, and then starts metadata file generation for both keys. getFilePathForKey maps each key
 * to its relative directory under the customer's client data directory.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.som.core.DcMetaDataObject;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvUninstallSWUtils {

    private static final String className = InvUninstallSWUtils.class.getName();
    private static final Logger logger        = Logger.getLogger(className); 
    
    public void updateTimestampInMetaDataForSWUninstallXMLs(Long customerID){
        // This call runs outside the try, so an exception from it reaches the caller instead of
        // being logged here.
        boolean isAutoUninstall = InvAutoUninstallSWUtils.getInstance().isAutoUninstallEnabled(customerID);
        try{
            // For example, this resolves to the client data directory followed by
            // "inventory/prohibited-sw", and the silent key below to "inventory/uninstall-sw".
            String autoUninstallDir  = getFilePathForKey("AutoUninstallSWData",customerID);
            String autoUninstallFileName = DCMetaDataUtil.getInstance().getMetaDataFileNameForKey("AutoUninstallSWData");
            
            String silentUninstallDir  = getFilePathForKey("SilentUninstallSWData",customerID);
            String silentUninstallFileName = DCMetaDataUtil.getInstance().getMetaDataFileNameForKey("SilentUninstallSWData");
            
            Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            // Copying the domain names into a set drops duplicates before they are passed to every
            // metadata call below.
            Set<String> domainsSet = new HashSet<String>(SoMUtil.getInstance().getManagedDomainNames(customerCriteria));
            logger.log(Level.INFO,"Managed Domain for CUSTOMER_ID : {0} , DOMAINS : {1}",new Object[]{customerID,domainsSet});

            logger.log(Level.INFO, "Going to set MetaDataParams for uninstall-sw");
            // All settings and repository entries are written before generateMetaData below, which
            // receives the same two keys and domain set.
            DCMetaDataUtil.getInstance().addOrUpdateMetaDataParam("EnableUninstallSW", String.valueOf(isAutoUninstall));
            DCMetaDataUtil.getInstance().addOrUpdateMetaData("AutoUninstallSWData",customerID,domainsSet);
            DCMetaDataUtil.getInstance().addOrUpdateMetaData("SilentUninstallSWData",customerID,domainsSet);
            DCMetaDataUtil.getInstance().addOrUpdateMasterRepository("AutoUninstallSWData", autoUninstallDir, autoUninstallFileName, DCMetaDataUtil.DS_GLOBAL_DATA,customerID);
            DCMetaDataUtil.getInstance().addOrUpdateMasterRepository("SilentUninstallSWData", silentUninstallDir, silentUninstallFileName, DCMetaDataUtil.DS_GLOBAL_DATA,customerID);
            logger.log(Level.INFO, "Completed updating MetaDataParams for uninstall-sw");

            logger.log(Level.INFO, "File generation for silent switches software uninstallation started.");
            // A single metadata object covers both keys for this customer and domain set, tagged
            // "INVENTORY".
            DcMetaDataObject dcMetaDataObject = new DcMetaDataObject(customerID,domainsSet,Boolean.TRUE,Boolean.FALSE,new String [] {"AutoUninstallSWData","SilentUninstallSWData"},"INVENTORY");
            DCMetaDataUtil.getInstance().generateMetaData(dcMetaDataObject);
            logger.log(Level.INFO, "File generation for silent switches software uninstallation completed successfully.");
        }catch(Exception ex){
            // A failure skips the remaining steps; updates already made above are not undone here.
            logger.log(Level.SEVERE, "An Exception occurred when setting metaDataParams : {0}",ex);
        }
    }

    public String getFilePathForKey(String metaDataKey,Long customerID){
    	String autoUninstallDir = DCMetaDataUtil.getInstance().getClientDataDirRelative(customerID) + File.separator + "inventory" + File.separator + "prohibited-sw";
        String silentUninstallDir = DCMetaDataUtil.getInstance().getClientDataDirRelative(customerID) + File.separator + "inventory" + File.separator + "uninstall-sw";
        // Keys match case-insensitively; any other key returns null. Both paths are built before
        // the check, whichever key is asked for.
        if(metaDataKey.equalsIgnoreCase("SilentUninstallSWData")){
            return silentUninstallDir;
        }else if(metaDataKey.equalsIgnoreCase("AutoUninstallSWData")){
            return autoUninstallDir;
        }
        return null;
    }
    
}
