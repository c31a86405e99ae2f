/*
 * Stores permission entries for files, folders or registry keys: one PermissionConfig row per
 * object plus one PermissionConfigExtn row per grant. setConfigProps validates an entry and turns
 * the object type, access and grant kind names into 1-based codes with code. getDataObject writes
 * every configuration passed, each object row before its grants, and the grants take that row's
 * PERMISSION_ID. populateConfigDetails reverses this, fetching each object's grants by that ID and
 * naming codes with name; OBJECT_TYPES, ACCESSES and TYPES serve both directions, so reordering an
 * array changes what stored codes mean.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The permissions of one file, folder or registry key: each detail entry names the object
 * (PermissionConfig, with a PERMISSION_ID of its own) and the users or groups it grants or denies
 * an access (PermissionConfigExtn, by PERMISSION_ID, which does not hold the CONFIG_DATA_ID, see
 * ConfigUtil.setConfigDataItemID; ConfigQueryUtil reads them below PermissionConfig), optionally
 * replacing the object's existing permissions.
 */
public class PermissionMgmtConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");

	public static final String PATH = "path";
	public static final String OBJECT_TYPE = "objectType";
	public static final String REPLACE_EXISTING = "replaceExisting";
	public static final String PERMISSIONS = "permissions";
	public static final String TRUSTEE = "trustee";
	public static final String ACCESS = "access";
	public static final String TYPE = "type";

	/** The object types by their stored code (1 a file or folder, 2 a registry key). */
	private static final String[] OBJECT_TYPES = {"fileFolder", "registry"};
	/** The accesses by their stored code, from 1. */
	private static final String[] ACCESSES = {"fullControl", "modify", "readAndExecute", "read", "write"};
	/** The kinds of grant by their stored code (1 allow, 2 deny). */
	private static final String[] TYPES = {"allow", "deny"};

	/**
	 * Holds the entry's path; it is non-null once setConfigProps has succeeded.
	 */
	private String path = "";
	private Integer objectType = 1;
	private Boolean replaceExisting = Boolean.FALSE;
	/** Each grant: trustee, access code, type code. */
	private List<Object[]> permissions = new ArrayList<>();

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		// Rejects a null path and a missing, non-List or empty permissions list; an empty path
		// string passes this check.
		if (configHash.get(PATH) == null || !(configHash.get(PERMISSIONS) instanceof List) || ((List) configHash.get(PERMISSIONS)).isEmpty()) {
			configActionlog.log(Level.SEVERE, "Config Input fields missing for Permission Management Config...");
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing");
		}
		path = (String) configHash.get(PATH);
		// Converts the object type name to a code: "registry" gives 2, and anything else, absent
		// included, gives 1.
		objectType = code(OBJECT_TYPES, (String) configHash.get(OBJECT_TYPE));
		// Only a Boolean true replaces the object's existing permissions.
		replaceExisting = Boolean.TRUE.equals(configHash.get(REPLACE_EXISTING));
		for (Object permission : (List) configHash.get(PERMISSIONS)) {
			LinkedHashMap permissionHash = (LinkedHashMap) permission;
			// Each grant needs a trustee. Access and type may be absent and then take code 1,
			// which is fullControl and allow.
			if (permissionHash.get(TRUSTEE) == null) {
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing");
			}
			// Stored as trustee, access code and type code, the order getDataObject writes them
			// in.
			permissions.add(new Object[]{permissionHash.get(TRUSTEE), code(ACCESSES, (String) permissionHash.get(ACCESS)), code(TYPES, (String) permissionHash.get(TYPE))});
		}
	}

	/** The stored code (position from 1) of the name, ignoring case; the first one's when it is none of them. */
	private static Integer code(String[] names, String name) {
		// A null name matches nothing because equalsIgnoreCase(null) is false, so it falls through
		// to 1; "Read" gives 4.
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) {
				return i + 1;
			}
		}
		return 1;
	}

	/**
	 * Turns a stored code back into its name. A code that is not an Integer, or lies outside 1 to
	 * names.length, yields the first name: 5 in ACCESSES gives write, while 0 or 9 gives
	 * fullControl.
	 */
	private static String name(String[] names, Object code) {
		int index = code instanceof Integer ? (Integer) code - 1 : 0;
		return names[index >= 0 && index < names.length ? index : 0];
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException, DataAccessException {
		try {
			// Every object row shares this configuration's ID; the grant rows do not carry it.
			Object configDataID = dataObject.getFirstRow("ConfigData").get("CONFIG_DATA_ID");
			// Each detail becomes its own object row, with no check for repeated paths.
			for (Configuration configDetail : configDetails) {
				PermissionMgmtConfig permissionConfig = (PermissionMgmtConfig) configDetail;
				Row objectRow = new Row("PermissionConfig");
				objectRow.set("CONFIG_DATA_ID", configDataID);
				objectRow.set("OBJECT_PATH", permissionConfig.path);
				objectRow.set("OBJECT_TYPE", permissionConfig.objectType);
				objectRow.set("REPLACE_EXISTING", permissionConfig.replaceExisting);
				dataObject.addRow(objectRow);
				for (Object[] permission : permissionConfig.permissions) {
					Row grantRow = new Row("PermissionConfigExtn");
					// The grant takes the key held by the object row built just above, so that row
					// must be created first; populateConfigDetails filters grants on this key.
					grantRow.set("PERMISSION_ID", objectRow.get("PERMISSION_ID"));
					grantRow.set("TRUSTEE_NAME", permission[0]);
					grantRow.set("ACCESS_RIGHT", permission[1]);
					grantRow.set("ACCESS_TYPE", permission[2]);
					dataObject.addRow(grantRow);
				}
			}
			configActionlog.log(Level.INFO, "Config DO constructed for Permission Management Config");
			return dataObject;
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for Permission Management Config.", ex);
			// Build failures, including a detail of another type, are logged and rethrown as
			// SyMException 1001.
			throw new SyMException(1001, ex);
		}
	}

	@Override
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		try {
			// Produces one detail entry per object row, in the order the data object returns them.
			Iterator objectRows = configDO.getRows("PermissionConfig");
			while (objectRows.hasNext()) {
				Row objectRow = (Row) objectRows.next();
				LinkedHashMap objectHash = new LinkedHashMap();
				objectHash.put(PATH, objectRow.get("OBJECT_PATH"));
				objectHash.put(OBJECT_TYPE, name(OBJECT_TYPES, objectRow.get("OBJECT_TYPE")));
				objectHash.put(REPLACE_EXISTING, objectRow.get("REPLACE_EXISTING"));
				ArrayList permissionList = new ArrayList();
				// Only grants whose PERMISSION_ID equals this object's are read, so each entry
				// lists just its own grants.
				Iterator grantRows = configDO.getRows("PermissionConfigExtn", new Criteria(Column.getColumn("PermissionConfigExtn", "PERMISSION_ID"), objectRow.get("PERMISSION_ID"), QueryConstants.EQUAL));
				while (grantRows.hasNext()) {
					Row grantRow = (Row) grantRows.next();
					LinkedHashMap permissionHash = new LinkedHashMap();
					permissionHash.put(TRUSTEE, grantRow.get("TRUSTEE_NAME"));
					// Codes are named through name, so an unexpected code reads back as the first
					// name instead of failing.
					permissionHash.put(ACCESS, name(ACCESSES, grantRow.get("ACCESS_RIGHT")));
					permissionHash.put(TYPE, name(TYPES, grantRow.get("ACCESS_TYPE")));
					permissionList.add(permissionHash);
				}
				objectHash.put(PERMISSIONS, permissionList);
				configDetailsArray.add(objectHash);
			}
			return configDetailsArray;
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE, "Caught exception while populating config details for Permission Management Config.", exp);
			throw new SyMException(1002, exp);
		}
	}
}
