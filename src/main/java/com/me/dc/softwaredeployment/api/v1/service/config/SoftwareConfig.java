/*
 * Turns a software deployment request for non-Windows platforms into package configuration rows,
 * and reads them back. setConfigProps fills the packageId, operation and platform fields of one
 * instance. getDataObject later walks the ConfigData rows of a DataObject and pairs each row with
 * the instance at the same index of the passed array, so the array must hold one SoftwareConfig
 * per row, in row order. populateConfigDetails maps a stored SWPackageConfig row back to request
 * keys.
 */
package com.me.dc.softwaredeployment.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareConfig implements Configuration
{
    public static final String PACKAGE_ID = "packageId";
    public static final String OPERATION = "operation";
    public static final String PACKAGE_NAME = "packageName";
	public static final String PACKAGE_CREATED_BY = "packageCreatedBy";
	public static final String CREATED_USER_ID = "createdUserId";
	public static final int MAC_PACKAGE = 3;
	public static final int LINUX_PACKAGE = 4;
    private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
    private Long packageId = -1L;
    private Integer operation = 1;
	/**
	 * Platform code from configProps. getDataObject handles only 2 and 3 specially, and leaves
	 * PACKAGE_TYPE unset for any other value, including this default of 1.
	 */
	private Integer platform = 1;

    @Override
    public void setConfigProps(LinkedHashMap configHash, Properties configProps) throws DCAPIException 
	{
		// The input is rejected here when packageId is absent.
		if (configHash.get(PACKAGE_ID) == null) {
			configActionlog.log(Level.SEVERE, "Config Input fields missing...");
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
		}
		// configProps must hold a platform entry whose text parses as an int. A missing entry
		// fails here with a NullPointerException.
		platform = Integer.parseInt((configProps.get("platform")).toString());
        packageId = Long.parseLong(configHash.get(SoftwareConfig.PACKAGE_ID).toString());
        // An absent or unrecognised operation falls back to install (1).
        operation = getOperationType(configHash, OPERATION);
    }

    @Override
    public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException 
	{
        try {
            int count = 0;
            // Rows are matched to configDetails by position, so a shorter array throws
            // ArrayIndexOutOfBoundsException at the cast below.
            Iterator configDataItr = dataObject.getRows("ConfigData");
            while (configDataItr.hasNext()) {
                Row configDataRow = (Row) configDataItr.next();
                Object configDataID = configDataRow.get("CONFIG_DATA_ID");
                SoftwareConfig pkgConfig = (SoftwareConfig) configDetails[count];
                Row packRow = new Row("SWPackageConfig");
                packRow.set("CONFIG_DATA_ID", configDataID);
                packRow.set("PACKAGE_ID", pkgConfig.packageId);
                packRow.set("OPERATION", pkgConfig.operation);
                // These platforms always get no custom message, copy option 0 and an empty
                // password.
                packRow.set("CUSTOM_MESSAGE", "--");
                packRow.set("COPY_OPTION", 0);
                packRow.set("PASSWORD", "");
				// Platform 2 stores PACKAGE_TYPE 3 and platform 3 stores 4, the values of
				// MAC_PACKAGE and LINUX_PACKAGE.
				if(pkgConfig.platform == 2){
					packRow.set("PACKAGE_TYPE", 3);
				}
				else if(pkgConfig.platform == 3) {
					packRow.set("PACKAGE_TYPE", 4);
					// Platform 3 packages also need their linked patch. The PATCHID of the first
					// SWPackageToPatchRel row for the package is stored in an InstallPatchConfig
					// row with the same CONFIG_DATA_ID.
					DataObject patchDataObj = SyMUtil.getPersistence().get("SWPackageToPatchRel",
					new Criteria(Column.getColumn("SWPackageToPatchRel", "PACKAGE_ID"), pkgConfig.packageId, QueryConstants.EQUAL));
					Row patchRow = patchDataObj.getFirstRow("SWPackageToPatchRel");
					Long patchid = (Long) patchRow.get("PATCHID");
					Row patchinstallconfig = new Row("InstallPatchConfig");
					patchinstallconfig.set("CONFIG_DATA_ID", configDataID);
					patchinstallconfig.set("PATCH_ID", patchid);
					dataObject.addRow(patchinstallconfig);
				}
                dataObject.addRow(packRow);
                count++;
            }
            configActionlog.log(Level.INFO, "Software Package constructed for Software Config...");
            configActionlog.log(Level.INFO, "Config DO constructed for Software Config");
            return dataObject;
        } catch (DataAccessException ex) {
            configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Alert Config.", ex);
            throw new SyMException(1001, ex);
        }
    }

    @Override
    public ArrayList populateConfigDetails(DataObject configDO) throws SyMException 
	{
        ArrayList configDetailsArray = new ArrayList();
        try {
            // An empty DataObject yields an empty list. Otherwise a single SWPackageConfig row is
            // read, so the list holds at most one map.
            if (!configDO.isEmpty()) {
                LinkedHashMap swHash = new LinkedHashMap();
                Row swPkgConfigRow = configDO.getRow("SWPackageConfig");
                Integer operationType = (Integer) swPkgConfigRow.get("OPERATION");
                Long packageId = (Long) swPkgConfigRow.get("PACKAGE_ID");
                SWPackageUtil swPackageUtil = SWPackageUtil.getInstance();
                String packageName = swPackageUtil.getPackageName(packageId);
                Long createdUserId = swPackageUtil.getPackageCreatedDCUser(packageId);
                String packageCreatedBy = SYMClientUtil.getUserNameforUserID(createdUserId);

                swHash.put(PACKAGE_NAME, packageName);
                // Stored code 5 becomes uninstall, and every other code becomes install.
                swHash.put(OPERATION, getStrValueForOperation(operationType));
				swHash.put(PACKAGE_ID, packageId);
				swHash.put(CREATED_USER_ID, createdUserId);
                swHash.put(PACKAGE_CREATED_BY, packageCreatedBy);
                
                configDetailsArray.add(swHash);
            }
            return configDetailsArray;
        } catch (Exception exp) {
            configActionlog.log(Level.SEVERE, "Caught exception while populating config details for LoginItem Config.", exp);
            throw new SyMException(1002, exp);
        }
    }

    /**
     * Matches case-insensitively: install gives 1 and uninstall gives 5. An absent value or any
     * other text keeps the default 1. A non-String value fails the cast.
     */
    private Integer getOperationType(LinkedHashMap configHash, String propertyName) 
	{
		Integer value = 1;
        if (configHash.get(propertyName) != null) {
            String actionString = (String) configHash.get(propertyName);
            if (actionString.equalsIgnoreCase("install")) {
                value = 1;
            } else if (actionString.equalsIgnoreCase("uninstall")) {
                value = 5;
            }
        }
        return value;
    }
    
    private String getStrValueForOperation(Integer property) 
	{
        String value = "install";
        if (property.intValue() == 5) {
            value = "uninstall";
        }
        return value;
    }
	
    public Long getPackageId()
    {
        return packageId;
    }
}
