/*
 * Converts between the API's camelCase custom-field names (owner, location, searchTag, notes,
 * ownerEmail, productNumber, shippingDate, expiryDate) and the resource-detail column keys that
 * EditResourceDetailUtil reads and saves. One path reads a single resource's details into a table
 * where missing values become "--". Two paths write fields, either to a comma-separated list of
 * resources after a scope check or to one given resource, and a fourth imports CSV rows and turns
 * the returned counts into a message. Each write path returns a Hashtable holding "status" and
 * "statusMessage". The multi-resource and CSV paths also add an action-log entry through
 * CustomColumnCoreUtil on success, and the methods share no state beyond the static logger.
 */
package com.me.dc.common.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.EditResourceDetailUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.customcolumn.core.CustomColumnCoreUtil;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class CustomDataService {
	private static Logger logger = Logger.getLogger(CustomDataService.class.getName());

	/**
	 * Gets the custom field details for the given resource ID
	 * @param resourceID
	 * @return {@link Hashtable}
	 */

	public Hashtable getResourceDetails(final Long resourceID) {
		// Errors are logged and swallowed, so a failed lookup, such as getResourceDetails
		// returning null, yields an empty table rather than an exception.
		final Hashtable hashtable = new Hashtable<>();
		try {
			final Hashtable resDetailHash = EditResourceDetailUtil.getResourceDetails(resourceID);
			// A missing column becomes "--", so on success all eight API keys are present; for
			// example, a null OWNER gives owner "--".
			hashtable.put("owner", resDetailHash.get("OWNER") == null ? "--" : resDetailHash.get("OWNER"));
			hashtable.put("location", resDetailHash.get("LOCATION") == null ? "--" : resDetailHash.get("LOCATION"));
			hashtable.put("searchTag", resDetailHash.get("SEARCH_TAG") == null ? "--" : resDetailHash.get("SEARCH_TAG"));
			hashtable.put("notes", resDetailHash.get("DESCRIPTION") == null ? "--" : resDetailHash.get("DESCRIPTION"));
			hashtable.put("ownerEmail", resDetailHash.get("OWNER_EMAIL_ID") == null ? "--" : resDetailHash.get("OWNER_EMAIL_ID"));
			hashtable.put("productNumber", resDetailHash.get("PRODUCT_NUMBER") == null ? "--" : resDetailHash.get("PRODUCT_NUMBER"));
			hashtable.put("shippingDate", resDetailHash.get("SHIPPING_DATE") == null ? "--" : resDetailHash.get("SHIPPING_DATE"));
			hashtable.put("expiryDate", resDetailHash.get("WARRANTY_EXPIRY_DATE") == null ? "--" : resDetailHash.get("WARRANTY_EXPIRY_DATE"));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Inventory Management : Exception while getting custom fields for the given resource.", ex);
		}
		return hashtable;
	}

	/**
	 * Update the given fields in the given computers
	 * @param customFieldsMap
	 * @param loginId
	 * @param customerID
	 * @return {@link Hashtable}
	 */

	public Hashtable updateCustomFields(final Map customFieldsMap, final Long loginId, final Long customerID) throws DCAPIException {
		final Hashtable hashtable = new Hashtable<>();
		try {
			// Only fields whose values are non-null are copied, so the save receives just the
			// columns the caller actually supplied.
			final Hashtable resDetails = new Hashtable();
			if (customFieldsMap.get("owner") != null) {
				resDetails.put("OWNER", customFieldsMap.get("owner"));
			}
			if (customFieldsMap.get("location") != null) {
				resDetails.put("LOCATION", customFieldsMap.get("location"));
			}
			if (customFieldsMap.get("searchTag") != null) {
				resDetails.put("SEARCH_TAG", customFieldsMap.get("searchTag"));
			}
			if (customFieldsMap.get("notes") != null) {
				resDetails.put("DESCRIPTION", customFieldsMap.get("notes"));
			}
			if (customFieldsMap.get("ownerEmail") != null) {
				resDetails.put("OWNER_EMAIL_ID", customFieldsMap.get("ownerEmail"));
			}
			if (customFieldsMap.get("productNumber") != null) {
				resDetails.put("PRODUCT_NUMBER", customFieldsMap.get("productNumber"));
			}
			if (customFieldsMap.get("shippingDate") != null) {
				resDetails.put("SHIPPING_DATE", customFieldsMap.get("shippingDate"));
			}
			if (customFieldsMap.get("expiryDate") != null) {
				resDetails.put("WARRANTY_EXPIRY_DATE", customFieldsMap.get("expiryDate"));
			}
			// The "resourceIDs" entry is required; for example, "101,102" gives resources {101,
			// 102}. A missing entry or a non-numeric or space-padded ID throws, and that error
			// ends as INTERNAL_ERROR in the generic catch below.
			final String[] selectedSystems = customFieldsMap.get("resourceIDs").toString().split(",");
			final int length = selectedSystems.length;
			final long[] resources = new long[length];
			final List<String> resourceIDList = new ArrayList<>();
			for (int i = 0; i < length; ++i) {
				final Long resID = new Long(selectedSystems[i]);
				resources[i] = resID;
				resourceIDList.add(selectedSystems[i]);
			}
			// The scope check runs before any save, so if it fails BAD_REQUEST with
			// RESOURCE_NOT_IN_SCOPE is thrown and saveResourceDetails is never reached.
			final boolean isComputersManaged = DCCoreUserHandler.isUserManagingResources(loginId, new HashSet<>(resourceIDList));
			if (!isComputersManaged) {
				throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "dc.patch.util.resource_not_managed", new String[0]);
			}
			final boolean saved = EditResourceDetailUtil.saveResourceDetails(resources, resDetails);
			String statusMessage = I18N.getMsg("dc.inv.compDetails.CUSTOM_DATA_ADD_SUCCESS",new Object[0]);
			String status = "SUCCESS";
			if (!saved) {
				statusMessage = I18N.getMsg("dc.inv.compDetails.CUSTOM_DATA_ADD_FAILED",new Object[0]);
				status = "FAILURE";
			}
			hashtable.put("statusMessage", statusMessage);
			hashtable.put("status", status);
			// Adds one action-log entry (code 2201) per saved column whose value is neither empty
			// nor "--", using the column key as the message argument. For example, OWNER set to a
			// name with LOCATION set to "--" logs only OWNER.
			if(status.equals("SUCCESS")){
				Set<String> s=resDetails.keySet();
				for(String keys:s){
					String val=String.valueOf(resDetails.get(keys));
					if(!val.isEmpty() && !val.equals("--")){
						new CustomColumnCoreUtil().addActionLogViewerForCustomColumn(2201,I18N.getMsg("dc.customcolumn.addCustomColSuccess", new Object[]{ keys}),customerID);
					}
				}
			}
		} catch (final DCAPIException e) {
			// Rethrown unchanged so the scope error keeps its BAD_REQUEST status instead of being
			// wrapped as INTERNAL_ERROR by the catch that follows.
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Inventory Management : Exception while updating custom fields for the given resource.", e);
			throw new DCAPIException(e, DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
		return hashtable;
	}

	/**
	 * Update the given fields in the given computer
	 * @param resourceID
	 * @param customFieldsMap
	 * @return {@link Hashtable}
	 */

	public Hashtable updateCustomField(final Long resourceID, final Map customFieldsMap) {
		final Hashtable hashtable = new Hashtable<>();
		// Fixed lookup from API name to column key. Unlike updateCustomFields, a name that is
		// present is copied even when its value is null, and putting a null into a Hashtable
		// throws, which ends in the generic FAILURE result.
		final Hashtable customFieldsKeyMap = new Hashtable<>();
		try {
			String statusMessage =  I18N.getMsg("dc.inv.compDetails.CUSTOM_DATA_ADD_SUCCESS",new Object[0]);
			String status = "SUCCESS";
			customFieldsKeyMap.put("owner", "OWNER");
			customFieldsKeyMap.put("location", "LOCATION");
			customFieldsKeyMap.put("searchTag", "SEARCH_TAG");
			customFieldsKeyMap.put("notes", "DESCRIPTION");
			customFieldsKeyMap.put("ownerEmail", "OWNER_EMAIL_ID");
			customFieldsKeyMap.put("productNumber", "PRODUCT_NUMBER");
			customFieldsKeyMap.put("shippingDate", "SHIPPING_DATE");
			customFieldsKeyMap.put("expiryDate", "WARRANTY_EXPIRY_DATE");
			if (customFieldsKeyMap.size() > 0) {
				final Iterator iterator = customFieldsKeyMap.keySet().iterator();
				final Hashtable resDetails = new Hashtable();
				while (iterator.hasNext()) {
					final String key = iterator.next().toString();
					if (customFieldsMap.containsKey(key)) {
						resDetails.put(customFieldsKeyMap.get(key), customFieldsMap.get(key));
					}
				}
				// If none of the eight names appear in the input, nothing is saved and FAILURE is
				// returned with a fixed English message rather than an I18N one.
				if (resDetails.size() > 0) {
					final long[] resources = { resourceID };
					if (!EditResourceDetailUtil.saveResourceDetails(resources, resDetails)) {
						statusMessage = I18N.getMsg("dc.inv.compDetails.CUSTOM_DATA_ADD_FAILED",new Object[0]);
						status = "FAILURE";
					}
				} else {
					statusMessage = "Given custom field is not available to update. Please check the custom field name and try again.";
					status = "FAILURE";
				}
			} else {
				statusMessage = "Custom fields are not given to update. Please check the custom field name and try again.";
				status = "FAILURE";
			}
			hashtable.put("statusMessage", statusMessage);
			hashtable.put("status", status);
		} catch (Exception ex) {
			// This method never throws; any exception is reported as FAILURE in the returned
			// table.
			logger.log(Level.SEVERE,"updateCustomFields  -> Inventory Management : Exception while updating custom fields for the given resource.", ex);
			hashtable.put("statusMessage", "Exception while updating custom fields for the given resource.");
			hashtable.put("status", "FAILURE");
		}
		return hashtable;
	}
	


	/**
	 * Imports custom field details from the given CSV file
	 * @param csvFile
	 * @param customerID
	 * @param technicianID
	 * @return Hashtable
	 * @throws DCAPIException
	 */

	public Hashtable saveResourceDetails(final File csvFile, final Long customerID, final Long technicianID) throws DCAPIException {
		Hashtable hashtable = new Hashtable<>();
		try {
			String message = "Successfully imported data for all the given records.";
			String status = "SUCCESS";
			final List listOfValues;
			// Try-with-resources closes the file before the rows are processed, and readAll holds
			// every row in memory.
			try (final FileReader fileReader = new FileReader(csvFile);
					final BufferedReader bufferedReader = new BufferedReader(fileReader)) {
				final UEMSCSVReader csvReader = new UEMSCSVReader(bufferedReader);
				listOfValues = csvReader.readAll();
			}
			final Hashtable props = EditResourceDetailUtil.saveResourceDetails(listOfValues, customerID, technicianID);
			// If the util returns null, the method returns an empty table with no status or
			// message.
			if (props != null) {
				// The counts are cast to int, so a missing or non-Integer count throws and is
				// reported as INTERNAL_ERROR by the last catch.
				final int successCount = (int) props.get("SUCCESS_COUNT");
				final int failureCount = (int)props.get("FAILURE_COUNT");
				final int dbInsertionFailureCount = (int) props.get("DB_INSERTION_FAILURE");
				// For example, 5 successes and 2 failures give the partial-success text joined by
				// ",\n" to the unmanaged-computer text while status stays SUCCESS. With 0
				// successes and 2 failures, only the failure text is used and status becomes
				// FAILURE.
				if (failureCount > 0) {
					if (successCount > 0) {
						final String messageSeperator = ",\n";
						message = I18N.getMsg("dc.inv.compDetails.CUSTOM_DATA_ADD_PARTIAL_SUCCESS", new Object[] { successCount })+messageSeperator+I18N.getMsg("dc.inv.compDetails.CUSTOM_DATA_ADD_UNMANAGED_COMP_FAILURE", new Object[] { failureCount });
					} else {
						message = I18N.getMsg("dc.inv.compDetails.CUSTOM_DATA_ADD_UNMANAGED_COMP_FAILURE", new Object[] { failureCount });
						status = "FAILURE";
					}
				}
				// DB insertion failures are appended to whatever message was built and force
				// FAILURE even when every other row succeeded.
				if (dbInsertionFailureCount > 0) {
					message = message + " " +  I18N.getMsg("dc.inv.compDetails.DB_INSERTION_FAILURE", new Object[] { dbInsertionFailureCount});
					status = "FAILURE";
				}
				hashtable.put("status", status);
				hashtable.put("statusMessage", message);
				// The import is logged (code 2207) only when status is still SUCCESS, which
				// includes the case of zero successes and zero failures.
				if(status.equals("SUCCESS")){
					new CustomColumnCoreUtil().addActionLogViewerForCustomColumn(2207,"dc.customdata.importCsv",customerID);
				}
				
			}
			return hashtable;
		} catch (DCAPIException e) {
			logger.log(Level.SEVERE,"saveResourceDetailsSoftware: Inventory Management : Exception while importing the custom fields for computer.", e);
			throw e;
		} catch (FileNotFoundException e2) {
			logger.log(Level.SEVERE, "saveResourceDetailsSoftware: Inventory Management : Imported file is not found.", e2);
			throw new DCAPIException(e2, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rep.reportDetails.filenotfound",new String[0]);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "saveResourceDetailsSoftware: Inventory Management :Exception while reading the imported csv file.", ex);
			throw new DCAPIException(ex, DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		} catch (Exception ex2) {
			logger.log(Level.SEVERE, "saveResourceDetailsSoftware: Inventory Management :  Exception while importing the custom fields for computer.", ex2);
			throw new DCAPIException(ex2, DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
	}

	
}
