/*
 * Adds a move-contents option on top of the registry-based folder redirection that the superclass
 * handles. setConfigProps fills the inherited registryHashMap from the form fields for
 * configuration 106 and keeps the flag. getDataObject lets the superclass build its rows first,
 * then adds one FolderRedirOptions row under the ConfigData id. populateConfigDetails adds the
 * stored flag to the first map the superclass returns.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The user's folder redirection: the new locations of the user's folders, registry-based settings
 * under the ConfigKey labels of configuration 106 kept in RegistryConfig as the common folder
 * redirection keeps its folders, and whether the folders' contents move with them
 * (FolderRedirOptions).
 */
public class FolderRedirectionConfig extends CommonFolderRedirectionConfig {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	public static final String MOVE_CONTENTS = "moveContents";

	private Boolean moveContents = Boolean.FALSE;

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		try {
			registryHashMap = SingleConfigUtil.getInstance().setRegistryBasedConfigFieldValues(configHash, 106);
			// Only a Boolean true enables moving; a missing key or the string "true" leaves the
			// flag false.
			moveContents = Boolean.TRUE.equals(configHash.get(MOVE_CONTENTS));
		} catch (Exception e) {
			configActionlog.log(Level.SEVERE, "Caught exception while setting Folder Redirection Config Props.", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing", new String[0]);
		}
	}

	@Override
	public DataObject getDataObject(final Configuration[] configDetails, DataObject dataObject) throws SyMException {
		// The superclass runs first so that the ConfigData row and its id exist before the options
		// row is built. Exceptions from the superclass pass straight through, without the 1001
		// wrapping below.
		dataObject = super.getDataObject(configDetails, dataObject);
		try {
			Row optionsRow = new Row("FolderRedirOptions");
			optionsRow.set("CONFIG_DATA_ID", dataObject.getRow("ConfigData").get("CONFIG_DATA_ID"));
			// Only the first detail's flag is stored, because one options row serves the whole
			// configuration.
			optionsRow.set("MOVE_CONTENTS", ((FolderRedirectionConfig) configDetails[0]).moveContents);
			dataObject.addRow(optionsRow);
			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Folder Redirection Config.", ex);
			throw new SyMException(1001, ex);
		}
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = super.populateConfigDetails(configDO);
		try {
			Row optionsRow = configDO.containsTable("FolderRedirOptions") ? configDO.getRow("FolderRedirOptions") : null;
			// The flag is added only when the superclass returned at least one map and an options
			// row exists; otherwise the key is absent.
			if (!configDetailsArray.isEmpty() && optionsRow != null) {
				((LinkedHashMap) configDetailsArray.get(0)).put(MOVE_CONTENTS, optionsRow.get("MOVE_CONTENTS"));
			}
			return configDetailsArray;
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Folder Redirection Config.", exp);
			throw new SyMException(1002, exp);
		}
	}
}
