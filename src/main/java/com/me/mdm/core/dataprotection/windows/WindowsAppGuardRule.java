/*
 * Holds one Windows app-guard configuration as a ConfigurationRule. It is built either from API
 * values or from a base rule row plus a WindowsAppGuardConfig row. createRowAndUpdateDo writes the
 * base row through the superclass first, then adds the app-guard row linked to it by RULE_ID.
 */
package com.me.mdm.core.dataprotection.windows;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.mdm.core.dataprotection.data.ConfigurationRule;

import org.json.JSONArray;

public class WindowsAppGuardRule extends ConfigurationRule {

	/**
	 * Package-private so AppGuardPolicyHandler, in the same package, can read the settings
	 * directly when rendering JSON.
	 */
	Integer performAudit;
	Integer allowCmaeraMic;
	Integer allowPersistence;
	Integer allowGPU;
	Integer alllowAppGuard;
	Integer blockNonEnterrpise;
	String certThumbPrint;
	Integer clipboardType;
	Integer clipboardSettings;
	Integer printSettings;
	Integer saveSettings;



	/**
	 * The certificate thumbprint array is flattened into a single string here, while every other
	 * value is stored exactly as given.
	 */
	public WindowsAppGuardRule(Integer performAudit, Integer allowCmaeraMic, Integer allowPersistence,
			Integer allowGPU, Integer alllowAppGuard, Integer blockNonEnterrpise, JSONArray certthumprintList,
			Integer clipboardType, Integer clipboardSettings, Integer printSettings, Integer saveSettings) {
		super(4,4);
		this.performAudit = performAudit;
		this.allowCmaeraMic = allowCmaeraMic;
		this.allowPersistence = allowPersistence;
		this.allowGPU = allowGPU;
		this.alllowAppGuard = alllowAppGuard;
		this.blockNonEnterrpise = blockNonEnterrpise;

		// Thumbprints are stored as a single comma-separated string
		this.certThumbPrint = "";
		// The first element starts the string and each later one is appended after a comma, e.g.
		// ["x","y"] gives "x,y"; a null array leaves the string empty.
		if(certthumprintList != null){
			for(int i=0;i<certthumprintList.length();i++)
			{
				if(MDMStringUtils.isEmpty(this.certThumbPrint))
				{
					this.certThumbPrint = certthumprintList.getString(i);
				}
				else {
					this.certThumbPrint = this.certThumbPrint + ","+certthumprintList.getString(i);
				}

			}
		}
		this.clipboardType = clipboardType;
		this.clipboardSettings = clipboardSettings;
		this.printSettings = printSettings;
		this.saveSettings = saveSettings;
	}

	/**
	 * Rebuilds the rule from stored rows; the column names match those getRow writes, so a saved
	 * rule reads back with the same values. The casts fail with a ClassCastException if a column
	 * holds a different type.
	 */
	public WindowsAppGuardRule(Row baseConfigRuleRow, Row appGuardRow)
	{
		super(baseConfigRuleRow, 4);
		this.performAudit = (Integer) appGuardRow.get("PERFORM_AUDIT");
		this.allowCmaeraMic = (Integer) appGuardRow.get("ALLOW_CAMERA_MIC");
		this.allowPersistence = (Integer) appGuardRow.get("ALLOW_PERSISTENCE");
		this.allowGPU = (Integer) appGuardRow.get("ALLOW_GPU");
		this.alllowAppGuard = (Integer) appGuardRow.get("ALLOW_APP_GUARD");
		this.blockNonEnterrpise = (Integer) appGuardRow.get("BLOCK_NON_ENTERPRISE");
		this.certThumbPrint = (String) appGuardRow.get("CERT_THUMBPRINTS");
		this.clipboardType = (Integer) appGuardRow.get("CLIPBOARD_TYPE");
		this.clipboardSettings = (Integer) appGuardRow.get("CLIPBOARD_SETTINGS");
		this.printSettings = (Integer) appGuardRow.get("PRINT_SETTINGS");
		this.saveSettings = (Integer) appGuardRow.get("SAVE_FILES");
	}


	/**
	 * The row is built without RULE_ID; createRowAndUpdateDo sets it.
	 */
	private Row getRow()
	{
		Row row = new Row("WindowsAppGuardConfig");


		row.set("PERFORM_AUDIT", 		performAudit);
		row.set("ALLOW_CAMERA_MIC",	allowCmaeraMic);
		row.set("ALLOW_PERSISTENCE",	allowPersistence);
		row.set("ALLOW_GPU",			allowGPU);
		row.set("ALLOW_APP_GUARD",		alllowAppGuard);
		row.set("BLOCK_NON_ENTERPRISE", blockNonEnterrpise);
		row.set("CERT_THUMBPRINTS", 	certThumbPrint);
		row.set("CLIPBOARD_TYPE", 		clipboardType);
		row.set("CLIPBOARD_SETTINGS",  clipboardSettings);
		row.set("PRINT_SETTINGS", 		printSettings);
		row.set("SAVE_FILES", 			saveSettings);

		return row;
	}


	@Override
	public Row createRowAndUpdateDo(DataObject dataObject) throws DataAccessException
	{
		// The superclass call must come first because it yields the base rule row whose RULE_ID
		// links the app-guard row to it. The app-guard row is what gets returned.
		Row configRuleRow = super.createRowAndUpdateDo(dataObject);
		Row appGuardRow = getRow();
		appGuardRow.set("RULE_ID",			    configRuleRow.get("RULE_ID"));
		dataObject.addRow(appGuardRow);
		return appGuardRow;
	}


}
