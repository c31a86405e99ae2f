/*
 * Converts local group entries between form maps and LocalGroupConfig rows. setConfigProps checks
 * the group name, defaults the text fields to empty strings and turns the action string into a
 * code. getDataObject writes one row for each detail in the array, all under the id of the first
 * ConfigData row. populateConfigDetails turns each stored row back into a map with the same keys,
 * converting the action code back to its string.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One local group of a Windows group management configuration: each detail entry adds, modifies
 * or removes a group and the members (comma separated, as the local user configuration takes
 * them) added to or removed from it, kept as a LocalGroupConfig row.
 */
public class GroupManagementConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	/**
	 * These are the action codes stored in ACTION; populateConfigDetails reads any code other than
	 * 3 or 4 back as "addGroup".
	 */
	public static final int ADDGROUP = 1;
	public static final int REMOVEGROUP = 3;
	public static final int MODIFYGROUP = 4;

	public static final String GROUP_NAME = "groupName";
	public static final String DESC = "groupDescription";
	public static final String ADD_MEMBER = "addMember";
	public static final String REMOVE_MEMBER = "removeMember";
	public static final String ACTION_TO_PERFORM = "action";

	private String groupName = "";
	private String description = "";
	private String addMember = "";
	private String removeMember = "";
	private Integer action = ADDGROUP;

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		// A null, empty or all-blank name such as "  " is rejected. The stored name is the
		// untrimmed input, so " Admins " keeps its spaces.
		if (configHash.get(GROUP_NAME) == null || ((String) configHash.get(GROUP_NAME)).trim().isEmpty()) {
			configActionlog.log(Level.SEVERE, "Config Input fields missing for Group Management Config...");
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing");
		}
		groupName = (String) configHash.get(GROUP_NAME);
		description = configHash.get(DESC) == null ? "" : (String) configHash.get(DESC);
		// Members are kept as the single strings given, with no splitting or checking here.
		addMember = configHash.get(ADD_MEMBER) == null ? "" : (String) configHash.get(ADD_MEMBER);
		removeMember = configHash.get(REMOVE_MEMBER) == null ? "" : (String) configHash.get(REMOVE_MEMBER);
		// "removeGroup" and "modifyGroup" (any case) have codes of their own; any other action adds.
		String actionString = configHash.get(ACTION_TO_PERFORM) == null ? "" : (String) configHash.get(ACTION_TO_PERFORM);
		// For example, "ModifyGroup" gives 4, while "addGroup", "delete" or a missing action all
		// give 1.
		action = actionString.equalsIgnoreCase("removeGroup") ? REMOVEGROUP : actionString.equalsIgnoreCase("modifyGroup") ? MODIFYGROUP : ADDGROUP;
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
		try {
			Object configDataID = dataObject.getFirstRow("ConfigData").get("CONFIG_DATA_ID");
			// Every detail becomes its own row, and all of them share one CONFIG_DATA_ID.
			for (Configuration configDetail : configDetails) {
				// A detail of another type fails the cast and is reported as SyMException 1001.
				GroupManagementConfig groupConfig = (GroupManagementConfig) configDetail;
				Row groupRow = new Row("LocalGroupConfig");
				groupRow.set("CONFIG_DATA_ID", configDataID);
				groupRow.set("GROUP_NAME", groupConfig.groupName);
				groupRow.set("ACTION", groupConfig.action);
				groupRow.set("DESCRIPTION", groupConfig.description);
				groupRow.set("ADD_MEMBERS", groupConfig.addMember);
				groupRow.set("REMOVE_MEMBERS", groupConfig.removeMember);
				dataObject.addRow(groupRow);
			}
			configActionlog.log(Level.INFO, "Config DO constructed for Group Management Config");
			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Group Management Config.", ex);
			throw new SyMException(1001, ex);
		}
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		try {
			// With no LocalGroupConfig table the result is an empty list.
			if (configDO.containsTable("LocalGroupConfig")) {
				Iterator iterator = configDO.getRows("LocalGroupConfig");
				while (iterator.hasNext()) {
					Row groupRow = (Row) iterator.next();
					Object storedAction = groupRow.get("ACTION");
					LinkedHashMap groupHash = new LinkedHashMap();
					// The stored code maps back to the form strings, so "ModifyGroup" round-trips
					// as "modifyGroup" and a null ACTION reads as "addGroup".
					groupHash.put(ACTION_TO_PERFORM, Integer.valueOf(REMOVEGROUP).equals(storedAction) ? "removeGroup" : Integer.valueOf(MODIFYGROUP).equals(storedAction) ? "modifyGroup" : "addGroup");
					groupHash.put(GROUP_NAME, groupRow.get("GROUP_NAME"));
					// Text columns come back exactly as stored, including the empty strings
					// written for missing input.
					groupHash.put(DESC, groupRow.get("DESCRIPTION"));
					groupHash.put(ADD_MEMBER, groupRow.get("ADD_MEMBERS"));
					groupHash.put(REMOVE_MEMBER, groupRow.get("REMOVE_MEMBERS"));
					configDetailsArray.add(groupHash);
				}
			}
			return configDetailsArray;
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Group Management Config.", exp);
			throw new SyMException(1002, exp);
		}
	}
}
