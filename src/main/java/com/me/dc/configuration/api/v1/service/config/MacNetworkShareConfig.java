/*
 * Turns a Mac network-share mount request from an API map into persistence rows, and rebuilds the
 * map from those rows. setConfigProps parses one map into operation type, URL and credential
 * fields on an instance. getDataObject then walks the ConfigData rows of a DataObject and pairs
 * the n-th row with the n-th instance of the array. For each pair it adds a NetworkMount row, plus
 * a ConfigDataCredMapping row when the credential is set and active. populateConfigDetails
 * reverses this for a single NetworkMount row, turning the numeric operation back into its name.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.credential.core.CredentialDAOUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class MacNetworkShareConfig implements Configuration {

	private static Logger configActionlog = Logger.getLogger("ConfigActionLogger");
	public static final String OPERATION_TYPE = "operationType";
	public static final String URL = "url";

	/**
	 * Starts as ADD, and setConfigProps always overwrites it.
	 */
	private Integer operationType = 1;
	private String operationTypeStr;
	/**
	 * "--" and -1L mean unset. getDataObject writes no credential mapping while either sentinel
	 * remains.
	 */
	private String url = "--";
	private Long credentialId = -1L;
	private String credentialUUID = "--";

	/**
	 * These codes are stored in the OPERATION_TYPE column. populateConfigDetails maps 1 to "add",
	 * 2 to "remove" and any other code to "removeAll".
	 */
	private static final int ADD = 1;
	private static final int REMOVE = 2;
	private static final int REMOVE_ALL = 3;

	@Override
	public void setConfigProps(LinkedHashMap configHash, Properties configProps) throws DCAPIException {
		/* Set the Config Properties */
		Boolean isValid = true;

		// If operationType is missing, it defaults to "add". "add" and "remove" are matched ignoring
		// case. Any other value becomes REMOVE_ALL.
		operationTypeStr = configHash.get(OPERATION_TYPE) == null ? "add" : (String) configHash.get(OPERATION_TYPE);
		if (operationTypeStr.equalsIgnoreCase("add")) {
			operationType = ADD;

			/* Get Credential details */
			if (configHash.get("credentialDetails") == null) {
				configActionlog.log(Level.SEVERE, "Credential missing for Mac NWShare  Config...");
				throw new DCAPIException(Response.Status.PRECONDITION_FAILED,
						DCAPIErrorCodes.CONFIG_NWSHARE_CREDENTIAL_MISSING,
						"dc.conf.nwshare.alertmsg_Credential_Missing");
			}
			// A credentialDetails value that is not a LinkedHashMap fails this cast with
			// ClassCastException. The credential fields are set only on the add path, so for
			// remove they keep their earlier values.
			LinkedHashMap credentialDetails = (LinkedHashMap) configHash.get("credentialDetails");
			// The ID is parsed from its string form, so an Integer 42 or the string "42" both give
			// 42L. A non-numeric ID throws NumberFormatException, which is not turned into a
			// DCAPIException.
			credentialId = credentialDetails.get("credentialID") == null ? -1L
					: Long.parseLong(credentialDetails.get("credentialID").toString());
			credentialUUID = credentialDetails.get("credentialUUID") == null ? "--"
					: credentialDetails.get("credentialUUID").toString();
		} else if (operationTypeStr.equalsIgnoreCase("remove")) {
			operationType = REMOVE;
		} else {
			operationType = REMOVE_ALL;
		}

		// The reset means a reused instance cannot carry over an earlier URL. For REMOVE_ALL the
		// URL stays "--" and is stored that way.
		url = "--";
		if (operationType == ADD || operationType == REMOVE) {
			if (configHash.get(MacNetworkShareConfig.URL) != null) {
				url = (String) configHash.get(MacNetworkShareConfig.URL);
			}

			/* Check whether the input fields of the Config are missing */
			if (url.equals("--") || url.equals("")) {
				isValid = false;
			}
		}

		if (!isValid) {
			configActionlog.log(Level.SEVERE, "Config Input fields missing...");
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING,
					"dc.config.errormsg.input_missing");
		}
	}

	@Override
	public DataObject getDataObject(Configuration[] configDetails, DataObject dataObject) throws SyMException {
		try {
			int count = 0;
			Iterator configDataItr = dataObject.getRows("ConfigData");

			while (configDataItr.hasNext()) {
				Row configDataRow = (Row) configDataItr.next();
				Object configDataID = configDataRow.get("CONFIG_DATA_ID");

				// count keeps the array index in step with the rows. Fewer array entries than
				// ConfigData rows raises ArrayIndexOutOfBoundsException, which the catch wraps as
				// SyMException 1001.
				MacNetworkShareConfig nwShareConfig = (MacNetworkShareConfig) configDetails[count];

				Row nwShareRow = new Row("NetworkMount");
				nwShareRow.set("CONFIG_DATA_ID", configDataID);
				nwShareRow.set("OPERATION_TYPE", nwShareConfig.operationType);
				nwShareRow.set("URL", nwShareConfig.url);

				/* Add the Credential id and uuid to the DO */
				if (nwShareConfig.credentialId != -1 && !nwShareConfig.credentialUUID.equals("--")
						&& SingleConfigUtil.getInstance().isUsedCredentialActive(nwShareConfig.credentialId,
								nwShareConfig.credentialUUID, 0L)) {
					Row credRow = new Row("ConfigDataCredMapping");
					credRow.set("CONFIG_DATA_ID", configDataID);
					credRow.set("CREDENTIAL_ID", nwShareConfig.credentialId);
					credRow.set("CREDENTIAL_UUID", nwShareConfig.credentialUUID);
					dataObject.addRow(credRow);
				}

				dataObject.addRow(nwShareRow);
				count++;
			}
			configActionlog.log(Level.INFO, "Mac NetworkShare Row constructed for NetworkShare Config...");
			configActionlog.log(Level.INFO, "Config DO constructed for NetworkShare Config");
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Caught exception while constructing DO for NetworkShare Config.", ex);
			throw new SyMException(1001, ex);
		}
		return dataObject;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
		ArrayList configDetailsArray = new ArrayList();
		try {
			// An empty DataObject gives an empty list.
			if (!configDO.isEmpty()) {
				LinkedHashMap nwShareHash = new LinkedHashMap();
				// Only one NetworkMount row is read, so each call yields at most one map.
				Row nwShareRow = configDO.getRow("NetworkMount");

				Integer operationType = (Integer) nwShareRow.get("OPERATION_TYPE");
				String operation = "removeAll";
				if (operationType.intValue() == ADD) {
					operation = "add";
				} else if (operationType.intValue() == REMOVE) {
					operation = "remove";
				}

				// A credential is restored only for add, and only from the first mapping row.
				if (operationType.intValue() == ADD && configDO.containsTable("ConfigDataCredMapping")) {

					Row credRow = configDO.getFirstRow("ConfigDataCredMapping");
					Long credential_id = (Long) credRow.get("CREDENTIAL_ID");
					String credential_uuid = (String) credRow.get("CREDENTIAL_UUID");

					LinkedHashMap credDetails = new LinkedHashMap();
					credDetails.put("credentialID", credential_id);
					credDetails.put("credentialUUID", credential_uuid);
					CredentialDAOUtil credentialDAOUtil = new CredentialDAOUtil();
					// credentialName is added for display; setConfigProps does not read it back.
					credDetails.put("credentialName", credentialDAOUtil.getCredentialName(credential_id));
					nwShareHash.put("credentialDetails", credDetails);
				}

				nwShareHash.put("operationType", operation);
				nwShareHash.put("url", nwShareRow.get("URL"));

				configDetailsArray.add(nwShareHash);

			}
		} catch (Exception exp) {
			configActionlog.log(Level.SEVERE,
					"Caught exception while populating config details for Mac Network Share Config.", exp);
			// Any failure, including the name lookup, surfaces as SyMException 1002.
			throw new SyMException(1002, exp);
		}
		return configDetailsArray;
	}

}
