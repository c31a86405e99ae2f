/*
 * Handles inventory API actions on software, metering rules, block policies and warranty data.
 * Each public method reads parameters from the APIRequest parameter list, checks that the login id
 * or customer id has scope over the target, makes the change through inventory utility classes or
 * direct DataAccess calls, and returns a JSONObject. A success yields one "status" message. A
 * scope failure or caught exception yields the object from
 * InventoryAPIDataCollector.setErrorDetails with a numeric code, and several methods return an
 * empty object when a required parameter is absent. Changes to license type, access type, license
 * data or groups also clear COMPLETE_SUMMARY_UPTODATE through resetInventorySummary.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

public class InventoryActionsForAPI {
	/**
	 * Every caught exception in the public methods is logged here at SEVERE before an error object
	 * is returned, so this log holds the stack trace the API response omits.
	 */
	private Logger logger = Logger.getLogger("InventoryAPILogger");

	/**
	 * Sets one license type on a comma-separated list of software ids. For example, swid "12,40"
	 * with licensetype "3" becomes [12, 40] and type 3, which go to changeSWType with its flag set
	 * to true. If either parameter is absent, the method returns an empty object rather than an
	 * error.
	 */
	public JSONObject assignLicenseTypeForSoftwares(APIRequest apiRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			Object swID = apiRequest.getParameterList().get("swid");
			Object licensetype = apiRequest.getParameterList().get("licensetype");
			if (swID == null || licensetype == null) {
				return responseObject;
			}
			// Any token that is not a number aborts the whole request before anything changes. For
			// example, "12,,40" splits into "12", "" and "40", and parseLong("") throws, so the
			// catch returns 1010.
			List listOfSW = castSoftwareIDSToLong(swID.toString().split(","));
			// loginid is read without a null check. If it is absent, the NullPointerException is
			// caught and the method returns the generic 1010 error, not 1036.
			Long techID = Long.parseLong(apiRequest.getParameterList().get("loginid").toString());
			if (InvSWUtils.getInstance().checkIfSoftwaresManaged(listOfSW, techID)) {
				int type = Integer.parseInt(licensetype.toString());
				InvSWUtils.getInstance().changeSWType(listOfSW, type, true);
				responseObject.put("status", "Successfully assigned license type for the for the given softwares.");
				// Runs only after changeSWType returns, so the summary flag is cleared only when
				// the type change did not throw.
				resetInventorySummary(apiRequest);
			} else {
				return InventoryAPIDataCollector.setErrorDetails("1036", "Given software is not managed by the user.");
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while assigning licensetype to software. ", e);
			responseObject = InventoryAPIDataCollector.setErrorDetails("1010", "Problem in assigning license type for the for the given softwares.");
		}
		return responseObject;
	}

	/**
	 * Parses each token in order and keeps duplicates. Tokens are not trimmed, so " 40" throws
	 * NumberFormatException, which every caller catches and turns into its own error code. The
	 * result is a raw List holding Long values.
	 */
	private List castSoftwareIDSToLong(String[] swids) {
		List<Long> softwareids = new ArrayList<>();
		for (String softwareid : swids) {
			softwareids.add(Long.parseLong(softwareid));
		}
		return softwareids;
	}

	/**
	 * On MSP setups the flag is cleared for the request's customerid. Otherwise the single global
	 * parameter is cleared. Callers run this after their change, so a missing customerid here
	 * turns the response into an error even though the change has already been made.
	 */
	private void resetInventorySummary(APIRequest apiRequest) {
		Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		if (isMSP) {
			Long customerID = Long.parseLong(apiRequest.getParameterList().get("customerid").toString());
			InvDBUtil.updateInvCustTechnicianParameter(customerID, "COMPLETE_SUMMARY_UPTODATE", "false");
		} else {
			InvDBUtil.updateInvParameter("COMPLETE_SUMMARY_UPTODATE", "false");
		}
	}

	/**
	 * Moves the listed software ids into a category found by name through getCategoryID. Unlike
	 * the license and access-type actions, this method does not clear the inventory summary flag.
	 */
	public JSONObject moveSoftwaresToCategory(APIRequest apiRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			Object swID = apiRequest.getParameterList().get("swid");
			Object softwarecategory = apiRequest.getParameterList().get("softwarecategory");
			if (swID == null || softwarecategory == null) {
				return responseObject;
			}
			List listOfSW = castSoftwareIDSToLong(swID.toString().split(","));
			Long techID = Long.parseLong(apiRequest.getParameterList().get("loginid").toString());
			if (InvSWUtils.getInstance().checkIfSoftwaresManaged(listOfSW, techID)) {
				Long categoryId = getCategoryID(softwarecategory.toString());
				// getCategoryID returns 0 when no category row matches, so 0 is the not-found
				// marker that leads to 1033.
				if (categoryId != 0l) {
					InvSWUtils.getInstance().assignSWToCategory(listOfSW, categoryId);
					responseObject.put("status", "Successfully moved softwares to given category.");
				} else {
					responseObject = InventoryAPIDataCollector.setErrorDetails("1033", "Given software category is not found in database. PLease provide correct software category name.");
				}
			} else {
				return InventoryAPIDataCollector.setErrorDetails("1036", "Given software is not managed by the user.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while moving softwares to given category. ", e);
			responseObject = InventoryAPIDataCollector.setErrorDetails("1011", "Problem in moving softwares to given category.");
		}
		return responseObject;
	}

	/**
	 * Applies a caller-given access type to the listed software. The prohibit and unprohibit
	 * actions below make the same changeSWAccessType call with the fixed values 2 and 1.
	 */
	public JSONObject changeAccessTypeOfSoftwares(APIRequest apiRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			Object swID = apiRequest.getParameterList().get("swid");
			Object accesstype = apiRequest.getParameterList().get("accesstype");
			if (swID == null || accesstype == null) {
				return responseObject;
			}
			List listOfSW = castSoftwareIDSToLong(swID.toString().split(","));
			Long techID = Long.parseLong(apiRequest.getParameterList().get("loginid").toString());
			if (InvSWUtils.getInstance().checkIfSoftwaresManaged(listOfSW, techID)) {
				Integer accesstypeID = Integer.parseInt(accesstype.toString());
				InvSWUtils.getInstance().changeSWAccessType(listOfSW, accesstypeID);
				// customerid is needed here even on setups that are not MSP, because the
				// prohibited-software XML is rebuilt per customer. It runs before the summary
				// reset, so a failure here leaves the summary flag untouched.
				generatePSWRequiredXMLs(Long.parseLong(apiRequest.getParameterList().get("customerid").toString()));
				resetInventorySummary(apiRequest);
				responseObject.put("status", "Successfully assigned access type for the given softwares.");
			} else {
				return InventoryAPIDataCollector.setErrorDetails("1036", "Given software is not managed by the user.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while changing access type of the software ", e);
			responseObject = InventoryAPIDataCollector.setErrorDetails("1012", "Problem in assigning access type for the given software.");
		}
		return responseObject;
	}

	/**
	 * Rebuilds the prohibited-software XML for the customer synchronously. It then queues an
	 * asynchronous task carrying the same customer id and operationType 6101 through
	 * InvUtil.executeAsAsynTask.
	 */
	private void generatePSWRequiredXMLs(Long customerID) throws SyMException {
		InvProhibitedSWReqUtil.populateXML(customerID);
		Properties props = new Properties();
		props.put("customerID", customerID);
		props.put("operationType", 6101);
		new InvUtil();
		InvUtil.executeAsAsynTask(props);
	}

	/**
	 * Starts uninstalling one software id (not a list) on a comma-separated list of resource ids.
	 * It proceeds only when the stored installed format is "msi", compared ignoring case. For
	 * example, swid "55" and resids "5,9" give software [55] and resources [5, 9].
	 */
	public JSONObject uninstallSoftware(APIRequest apiRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			Object swID = apiRequest.getParameterList().get("swid");
			Object resids = apiRequest.getParameterList().get("resids");
			if (swID == null || resids == null) {
				return responseObject;
			}
			Long softwareID = Long.parseLong(swID.toString());
			List<Long> listOfSW = new ArrayList<>();
			String[] resIDsArr = resids.toString().split(",");
			// Long::valueOf throws on any token that is not a number. That exception goes to the
			// catch and yields 1013 before any scope check runs.
			List<Long> listOfResourceIDs = new ArrayList<>(Stream.of(resIDsArr).map(Long::valueOf).collect(Collectors.toList()));
			listOfSW.add(softwareID);
			Long techID = Long.parseLong(apiRequest.getParameterList().get("loginid").toString());
			if (InvSWUtils.getInstance().checkIfSoftwaresManaged(listOfSW, techID)) {
				// If this returns null, equalsIgnoreCase throws and the catch reports 1013. Any
				// other format returns 1031.
				String installedFormat = InvDBUtil.getInstalledFormat(softwareID);
				if (installedFormat.equalsIgnoreCase("msi")) {
					// The original swid string is passed here rather than the parsed Long,
					// together with the fixed third argument "0".
					InvDBUtil.uninstallSoftware(swID.toString(), listOfResourceIDs, "0");
					responseObject.put("status", "Successfully initiated unistallation for the given software.");
				} else {
					responseObject = InventoryAPIDataCollector.setErrorDetails("1031", "Uninstallation supported only for software that can be uninstalled with msi extension.");
				}
			} else {
				return InventoryAPIDataCollector.setErrorDetails("1036", "Given software is not managed by the user.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while uninstalling the software. ", e);
			responseObject = InventoryAPIDataCollector.setErrorDetails("1013", "Problem in initiating unistallation for the given software.");
		}
		return responseObject;
	}

	/**
	 * Marks the listed software as prohibited using access type 2, then rebuilds the
	 * prohibited-software XML and resets the summary in the same order as
	 * changeAccessTypeOfSoftwares.
	 */
	public JSONObject addSoftwaresToProhibitState(APIRequest apiRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			// swid is tested for null before it is converted to a string.
			Object swid = apiRequest.getParameterList().get("swid");
			if (swid == null) {
				return responseObject;
			}
			List listOfSWToProhibit = castSoftwareIDSToLong(swid.toString().split(","));
			Long techID = Long.parseLong(apiRequest.getParameterList().get("loginid").toString());
			if (InvSWUtils.getInstance().checkIfSoftwaresManaged(listOfSWToProhibit, techID)) {
				InvSWUtils.getInstance().changeSWAccessType(listOfSWToProhibit, 2);
				generatePSWRequiredXMLs(Long.parseLong(apiRequest.getParameterList().get("customerid").toString()));
				resetInventorySummary(apiRequest);
				responseObject.put("status", "Successfully moved the given softwares to prohibited state.");
			} else {
				return InventoryAPIDataCollector.setErrorDetails("1036", "Given software is not managed by the user.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while moving softwares to prohibited state. ", e);
			responseObject = InventoryAPIDataCollector.setErrorDetails("1014", "Problem in prohibiting the given softwares.");
		}
		return responseObject;
	}

	/**
	 * Reverses addSoftwaresToProhibitState by setting access type 1 with the same follow-up steps.
	 * A missing swid still returns an empty object.
	 */
	public JSONObject removeSoftwaresFromProhibitState(APIRequest apiRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			Object swid = apiRequest.getParameterList().get("swid");
			if (swid == null) {
				return responseObject;
			}
			List listOfSWToProhibit = castSoftwareIDSToLong(swid.toString().split(","));
			Long techID = Long.parseLong(apiRequest.getParameterList().get("loginid").toString());
			if (InvSWUtils.getInstance().checkIfSoftwaresManaged(listOfSWToProhibit, techID)) {
				InvSWUtils.getInstance().changeSWAccessType(listOfSWToProhibit, 1);
				generatePSWRequiredXMLs(Long.parseLong(apiRequest.getParameterList().get("customerid").toString()));
				resetInventorySummary(apiRequest);
				responseObject.put("status", "Successfully whitelisted the given softwares.");
			} else {
				return InventoryAPIDataCollector.setErrorDetails("1036", "Given software is not managed by the user.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while removing softwares from prohibited state. ", e);
			responseObject = InventoryAPIDataCollector.setErrorDetails("1015", "Problem in whitelisting the given softwares.");
		}
		return responseObject;
	}

	/**
	 * Deletes block policies from a comma-separated policyid list, recording the request's
	 * username on each deletion. Deletion starts only after every id passes
	 * arePoliciesUnderCustomer.
	 */
	public JSONObject removeBlockedPolicy(APIRequest apiRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			Object policyids = apiRequest.getParameterList().get("policyid");
			if (policyids == null) {
				return responseObject;
			}
			String[] policyIDS = policyids.toString().split(",");
			Long customerID = Long.parseLong(apiRequest.getParameterList().get("customerid").toString());
			boolean haspolicyUnderScope = arePoliciesUnderCustomer(policyIDS, customerID);
			if (haspolicyUnderScope) {
				// Policies are deleted one at a time. If a later deletion throws, the earlier ones
				// stay deleted and the catch still returns 1016, the same code used for a scope
				// failure.
				for (String policyid : policyIDS) {
					BlockExecUtil.deletePolicy(Long.parseLong(policyid), apiRequest.getParameterList().get("username").toString());
				}
				responseObject.put("status", "Successfully unblocked the executables.");
			} else {
				return InventoryAPIDataCollector.setErrorDetails("1016", "Unable to remove the give policy from blocking.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while removing applied block policy. ", e);
			responseObject = InventoryAPIDataCollector.setErrorDetails("1016", "Unable to remove the give policy from blocking.");
		}
		return responseObject;
	}

	/**
	 * Starts a warranty scan for one resource. It needs resid and loginid, a managing check for
	 * that technician, and a DownloadManager proxyType other than 3.
	 */
	public JSONObject initiateWarrantyScanForMachines(APIRequest apiRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			Object resID = apiRequest.getParameterList().get("resid");
			if (resID != null) {
				Long resourceID = Long.parseLong(resID.toString());
				Long techID = Long.parseLong(apiRequest.getParameterList().get("loginid").toString());
				if (checkIfResourceManaged(resourceID, techID)) {
					// The proxy settings are read before the proxyType check. They are used only
					// when the scan proceeds.
					Properties proxyProps = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();
					if (!(DownloadManager.getInstance().proxyType == 3)) {
						DataObject dataObject = InvSWUtils.getInstance().getWarrantyDO(resourceID);
						Row computerRow = dataObject.getRow("InvComputer");
						// The service tag comes from the InvComputer row of the warranty
						// DataObject. If that row or tag is missing, the resulting
						// NullPointerException is caught and the method returns 1017. The final
						// argument passed is false.
						InvWarrantyScanUtil.startWarrantyScan(resourceID, computerRow.get("SERVICETAG").toString(), dataObject, proxyProps, false);
						responseObject.put("status", "Successfully initiated warranty scan for the given devices.");
					} else {
						responseObject = InventoryAPIDataCollector.setErrorDetails("1034", "Proxy has not been configured for the network. Please configure proxy.");
					}
				} else {
					return InventoryAPIDataCollector.setErrorDetails("1001", "Provided Resource is not managed under EndpointCentral.");
				}
			} else {
				responseObject = InventoryAPIDataCollector.setErrorDetails("1000", "Resource ID is not provided or null.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while performing warranty scan for given machines ", e);
			responseObject = InventoryAPIDataCollector.setErrorDetails("1017", "Could not fetch warranty for the given devices from their manufacturers website.");
		}
		return responseObject;
	}

	/**
	 * Returns only the stored warranty expiry value for one resource, under "expiry_date". Nothing
	 * is fetched from outside the database here.
	 */
	public JSONObject getWarrantyInfoForMachines(APIRequest apiRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			Object resID = apiRequest.getParameterList().get("resid");
			if (resID != null) {
				Long resourceID = Long.parseLong(resID.toString());
				Long techID = Long.parseLong(apiRequest.getParameterList().get("loginid").toString());
				if (checkIfResourceManaged(resourceID, techID)) {
					DataObject dataObject = InvSWUtils.getInstance().getWarrantyDO(resourceID);
					Row computerExtnRow = dataObject.getRow("InvComputerExtn");
					String expiryDate = "--";
					// The cast unboxes the value, so a null WARRANTY_EXPIRY_DATE throws and the
					// catch returns 1018. A stored 0 and a missing row both give "--", while a
					// stored 12345 gives the string "12345".
					if (computerExtnRow != null && (Long) computerExtnRow.get("WARRANTY_EXPIRY_DATE") != 0L) {
						expiryDate = String.valueOf(computerExtnRow.get("WARRANTY_EXPIRY_DATE"));
					}
					responseObject.put("expiry_date", expiryDate);
				} else {
					return InventoryAPIDataCollector.setErrorDetails("1001", "Provided Resource is not managed under EndpointCentral.");
				}
			} else {
				responseObject = InventoryAPIDataCollector.setErrorDetails("1000", "Resource ID is not provided or null.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting warranty information for the given computer from database. ", e);
			responseObject = InventoryAPIDataCollector.setErrorDetails("1018", "Could not fetch warranty for the given machine from the database.");
		}
		return responseObject;
	}

	/**
	 * Removes a metering rule by name for the request's customer only. It resolves the name to an
	 * id, checks scope, deletes the customer relation row, and then rebuilds the customer's
	 * metering rules XML.
	 */
	public JSONObject removeSoftwareMeteringRule(APIRequest apiRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			Object ruleName = apiRequest.getParameterList().get("rulename");
			if (ruleName == null) {
				return responseObject;
			}
			Long appdefid = InvDBUtil.getMeteringRuleID(ruleName);
			// A rule name with no matching id returns an empty object, not an error code.
			if (appdefid == 0l) {
				return responseObject;
			}
			Long customerID = Long.parseLong(apiRequest.getParameterList().get("customerid").toString());
			Long techID = Long.parseLong(apiRequest.getParameterList().get("loginid").toString());
			if (isMeteringRuleUnderScope(appdefid, customerID, techID)) {
				// Both the rule id and the customer id are in the delete criteria, so the same
				// rule stays linked to any other customer.
				DataAccess.delete("AppDefDetailsToCustomerRel", new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "APP_DEFINITION_ID"), appdefid, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
				InvSWMeteringUtil.getInstance().updateSWMeteringRulesXML(customerID);
				responseObject.put("status", "Successfully removed the given metering rules.");
			} else {
				return InventoryAPIDataCollector.setErrorDetails("1037", "Given Software Metering rule is not managed by the user.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while removing given software metering rule. ", e);
			responseObject = InventoryAPIDataCollector.setErrorDetails("1023", "Unable to remove the given metering rules.");
		}
		return responseObject;
	}

	/**
	 * Enables a metering rule for the customer by setting APP_DEFINITION_STATUS to true on its
	 * relation row.
	 */
	public JSONObject enableSoftwareMeteringRule(APIRequest apiRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			Object ruleName = apiRequest.getParameterList().get("rulename");
			if (ruleName == null) {
				return responseObject;
			}
			Long appdefid = InvDBUtil.getMeteringRuleID(ruleName);
			if (appdefid == 0l) {
				return responseObject;
			}

			Long customerID = Long.parseLong(apiRequest.getParameterList().get("customerid").toString());
			Long techID = Long.parseLong(apiRequest.getParameterList().get("loginid").toString());

			if (isMeteringRuleUnderScope(appdefid, customerID, techID)) {
				Criteria criteria = new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "APP_DEFINITION_ID"), appdefid, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
				DataObject dataObject = DataAccess.get("AppDefDetailsToCustomerRel", criteria);
				// Scope can pass while this lookup is still empty. That case reports 1024 instead
				// of success.
				if (dataObject.isEmpty() == false) {
					Row row = dataObject.getRow("AppDefDetailsToCustomerRel");
					// A null status would throw here when unboxed, and the catch would report
					// 1024.
					Boolean enabled = (Boolean) row.get("APP_DEFINITION_STATUS");
					// The write and the XML rebuild happen only when the status actually changes.
					// An already-enabled rule still gets the success message, so repeated calls
					// are harmless.
					if (enabled == false) {
						row.set("APP_DEFINITION_STATUS", true);
						dataObject.updateRow(row);
						DataAccess.update(dataObject);
						InvSWMeteringUtil.getInstance().updateSWMeteringRulesXML(customerID);
					}
					responseObject.put("status", "Successfully enabled the given metering rules.");
				} else {
					responseObject = InventoryAPIDataCollector.setErrorDetails("1024", "Could not enable the given metering rules.");
				}
			} else {
				return InventoryAPIDataCollector.setErrorDetails("1037", "Given Software Metering rule is not managed by the user.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while enabling the given software metering rule. ", e);
			responseObject = InventoryAPIDataCollector.setErrorDetails("1024", "Could not enable the given metering rules.");
		}
		return responseObject;
	}

	/**
	 * Mirrors enableSoftwareMeteringRule but sets the status to false. The row is written and the
	 * XML rebuilt only when the rule is currently enabled.
	 */
	public JSONObject disableSoftwareMeteringRule(APIRequest apiRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			Object ruleName = apiRequest.getParameterList().get("rulename");
			if (ruleName == null) {
				return responseObject;
			}
			Long appdefid = InvDBUtil.getMeteringRuleID(ruleName);
			if (appdefid == 0l) {
				return responseObject;
			}
			Long customerID = Long.parseLong(apiRequest.getParameterList().get("customerid").toString());
			Long techID = Long.parseLong(apiRequest.getParameterList().get("loginid").toString());
			if (isMeteringRuleUnderScope(appdefid, customerID, techID)) {
				Criteria criteria = new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "APP_DEFINITION_ID"), appdefid, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
				DataObject dataObject = DataAccess.get("AppDefDetailsToCustomerRel", criteria);

				if (dataObject.isEmpty() == false) {
					Row row = dataObject.getRow("AppDefDetailsToCustomerRel");
					Boolean enabled = (Boolean) row.get("APP_DEFINITION_STATUS");
					// When the rule is already disabled, nothing is written and success is still
					// returned.
					if (enabled == true) {
						row.set("APP_DEFINITION_STATUS", false);
						dataObject.updateRow(row);
						DataAccess.update(dataObject);
						InvSWMeteringUtil.getInstance().updateSWMeteringRulesXML(customerID);
					}
					responseObject.put("status", "Successfully disabled the given metering rules.");
				} else {
					responseObject = InventoryAPIDataCollector.setErrorDetails("1024", "Could not enable the given metering rules.");
				}
			} else {
				return InventoryAPIDataCollector.setErrorDetails("1037", "Given Software Metering rule is not managed by the user.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while disabling the given software metering rule. ", e);
			responseObject = InventoryAPIDataCollector.setErrorDetails("1025", "Could not disable the given metering rules.");
		}
		return responseObject;
	}

	/**
	 * Adds a license with nooflicense copies to one software id. All other license fields get
	 * placeholder values, and the record goes to InvSWLicenseHandler.addOrUpdateLicenseInfo as a
	 * list of one. A missing swid returns 1035.
	 */
	public JSONObject addMoreLicense(APIRequest apiRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			Object swid = apiRequest.getParameterList().get("swid");
			if (swid != null) {
				Long softwareID = Long.parseLong(swid.toString());
				List<Long> listOfSW = new ArrayList<>();
				listOfSW.add(softwareID);
				Long techID = Long.parseLong(apiRequest.getParameterList().get("loginid").toString());
				if (!InvSWUtils.getInstance().checkIfSoftwaresManaged(listOfSW, techID)) {
					return InventoryAPIDataCollector.setErrorDetails("1036", "Given software is not managed by the user.");
				}
				Long customerID = Long.parseLong(apiRequest.getParameterList().get("customerid").toString());
				// The lookup matches on the raw swid parameter value, not the parsed softwareID.
				DataObject dataObject = DataAccess.get("InvLicenseToSWRel", new Criteria(Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID"), swid, QueryConstants.EQUAL));
				String addMoreLicense = "false";
				// addMoreLicStatus is "true" only when the software has no InvLicenseToSWRel rows
				// yet, and "false" when it already has a license linked.
				if (dataObject.isEmpty()) {
					addMoreLicense = "true";
				}

				logger.log(Level.INFO, "Inventory Management : Request to save license informations for Software : " + softwareID);
				HashMap licenseInfoHash = new HashMap();
				// nooflicense is required. If it is absent or not a number, the exception is
				// caught and the method returns 1026.
				licenseInfoHash.put("NO_OF_COPIES", Integer.parseInt(apiRequest.getParameterList().get("nooflicense").toString()));
				licenseInfoHash.put("CUSTOMER_ID", customerID);
				// nextInt(15000) yields 0 to 14999, so a draw of 421 gives the name
				// "LicenseName_421".
				licenseInfoHash.put("LICENSENAME", "LicenseName_" + new SecureRandom().nextInt(15000));
				licenseInfoHash.put("addMoreLicStatus", addMoreLicense);
				licenseInfoHash.put("LICENSED_TO", "--");
				// Dates are stored as 0 and text fields as "--". The file fields and
				// LICENSE_DETAILS_ID are null, and MAPPEDCOMPUTER is an empty list, so no
				// computers are mapped.
				licenseInfoHash.put("PURCHASE_DATE", 0l);
				licenseInfoHash.put("EXPIRY_DATE", 0l);
				licenseInfoHash.put("REMARKS", "--");
				licenseInfoHash.put("INVOICE_FILE", null);
				licenseInfoHash.put("LICENSE_FILE", null);
				licenseInfoHash.put("LICENSE_KEY", "--");
				licenseInfoHash.put("LICENSE_DETAILS_ID", null);
				licenseInfoHash.put("DELETE_LICENSE_FILE", false);
				licenseInfoHash.put("DELETE_INVOICE_FILE", false);
				licenseInfoHash.put("LICENSEOWNER", "--");
				licenseInfoHash.put("MAPPEDCOMPUTER", new ArrayList<>());
				List licenseInfoList = new ArrayList<>();
				licenseInfoList.add(licenseInfoHash);
				InvSWLicenseHandler licenseHandler = new InvSWLicenseHandler();
				licenseHandler.addOrUpdateLicenseInfo(licenseInfoList, softwareID, customerID);
				resetInventorySummary(apiRequest);
				responseObject.put("status", "Successfully associated the given license information.");
			} else {
				responseObject = InventoryAPIDataCollector.setErrorDetails("1035", "Given software is not found in database. PLease provide correct software name.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding license with given details. ", e);
			responseObject = InventoryAPIDataCollector.setErrorDetails("1026", "Problem in associating the given license information.");
		}
		return responseObject;
	}

	/**
	 * Deletes a software group given by id or by name, then refreshes data for its member
	 * software. If both parameters are present, swgroupid wins and swgroupname is ignored.
	 */
	public JSONObject removeSoftwareGroup(APIRequest apiRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			Object swGroupID = apiRequest.getParameterList().get("swgroupid");
			Object swGroupName = apiRequest.getParameterList().get("swgroupname");
			Long groupID = 0l;
			if (swGroupID != null) {
				groupID = Long.parseLong(swGroupID.toString());
			} else if (swGroupName != null) {
				// A result of 0 is treated as not found by the check below, as is the case where
				// neither parameter is given.
				groupID = InvDBUtil.getSoftwareGroupID(swGroupName.toString());
			}
			if (groupID != 0L) {
				List<Long> listOfSW = new ArrayList<>();
				// The group id goes through the same software-managed check as ordinary software
				// ids.
				listOfSW.add(groupID);
				Long techID = Long.parseLong(apiRequest.getParameterList().get("loginid").toString());
				if (!InvSWUtils.getInstance().checkIfSoftwaresManaged(listOfSW, techID)) {
					return InventoryAPIDataCollector.setErrorDetails("1036", "Given software is not managed by the user.");
				}
				// The child list and prohibited status are captured before deleteSWGroup runs, so
				// the steps that follow work from the group as it was before deletion.
				List childSWList = InvSWUtils.getInstance().getChildSWIDs(groupID);
				boolean isProhibited = InvSWUtils.getInstance().getProhibitedStatus(groupID);
				InvSWUtils.getInstance().deleteSWGroup(groupID);
				// The computer relations, software summary, technician summary and license details
				// are each refreshed for the former members after the group is gone.
				InvSWUtils.getInstance().setInvComputerToManagedSWRel(childSWList);
				InvSWUtils.getInstance().updateInvSWSummary(childSWList);
				InvSWUtils.getInstance().updateTechSummary(childSWList);
				InvSWUtils.getInstance().checkAndUpdateLicenseDetailsForGroups(groupID, groupID);
				// The prohibited-software XML is regenerated only when the deleted group was
				// prohibited, and only then is customerid read.
				if (isProhibited) {
					Long customerID = Long.parseLong(apiRequest.getParameterList().get("customerid").toString());
					InvProhibitedSWReqUtil.regenerateXML(customerID);
				}
				resetInventorySummary(apiRequest);
				responseObject.put("status", "Successfully removed the given software group.");
			} else {
				responseObject = InventoryAPIDataCollector.setErrorDetails("1032", "Given software group is not found in database. PLease provide correct group name.");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while removing the given software group. ", e);
			responseObject = InventoryAPIDataCollector.setErrorDetails("1029", "Could not remove the given software group.");
		}
		return responseObject;
	}

	/**
	 * Looks up a category id by name and returns 0 when nothing matches. For nine names, compared
	 * ignoring case, the criteria also OR in a second stored value, so either form of the name
	 * matches. For example, "game" also matches "dc.inventory.sfw_category.db.Game".
	 */
	private Long getCategoryID(String categoryName) throws DataAccessException {
		Column column = Column.getColumn("InvSWCategory", "SW_CATEGORY_NAME");
		Criteria criteria = new Criteria(column, categoryName, QueryConstants.EQUAL, Boolean.FALSE.booleanValue());
		if (categoryName.equalsIgnoreCase("Accounting")) {
			criteria = criteria.or(new Criteria(column, "dc.inventory.sfw_category.db.Accounting", QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));
		} else if (categoryName.equalsIgnoreCase("Database")) {
			criteria = criteria.or(new Criteria(column, "dc.inventory.sfw_category.db.Database", QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));
		} else if (categoryName.equalsIgnoreCase("Development")) {
			criteria = criteria.or(new Criteria(column, "dc.inventory.sfw_category.db.Development", QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));
		} else if (categoryName.equalsIgnoreCase("Driver")) {
			criteria = criteria.or(new Criteria(column, "dc.inventory.sfw_category.db.Driver", QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));
		} else if (categoryName.equalsIgnoreCase("Game")) {
			criteria = criteria.or(new Criteria(column, "dc.inventory.sfw_category.db.Game", QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));
		} else if (categoryName.equalsIgnoreCase("Graphics")) {
			criteria = criteria.or(new Criteria(column, "dc.inventory.sfw_category.db.Graphics", QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));
		} else if (categoryName.equalsIgnoreCase("Internet")) {
			criteria = criteria.or(new Criteria(column, "dc.image.nat.internet", QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));
		} else if (categoryName.equalsIgnoreCase("Multimedia")) {
			criteria = criteria.or(new Criteria(column, "dc.inventory.sfw_category.db.Multimedia", QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));
		} else if (categoryName.equalsIgnoreCase("Others")) {
			criteria = criteria.or(new Criteria(column, "dc.common.OTHERS", QueryConstants.EQUAL, Boolean.FALSE.booleanValue()));
		}
		DataObject dataObject = DataAccess.get("InvSWCategory", criteria);
		// If several rows match, the id comes from the first row getRow returns.
		if (!dataObject.isEmpty()) {
			return (Long) dataObject.getRow("InvSWCategory").get("SW_CATEGORY_ID");
		}
		return 0L;
	}

	/**
	 * Returns true when at least one AppDefDetailsToCustomerRel row links the rule to the
	 * customer. Users in the All_Managed_Computer role pass on that link alone. For other users,
	 * the added joins and the login id criterion must also match.
	 */
	private boolean isMeteringRuleUnderScope(Long ruleID, Long customerID, Long loginID) throws Exception {
		boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
		SelectQuery query = new SelectQueryImpl(Table.getTable("AppDefDetailsToCustomerRel"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria = new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "APP_DEFINITION_ID"), ruleID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
		// Other users only see rules whose software is installed on computers mapped to them
		if (!isAdmin) {
			// The rule's SOFTWARE_ID is joined to managed software, then to installations, then to
			// UserResourceMapping by computer. All are inner joins, so a rule whose software is
			// installed nowhere fails the scope check for these users.
			query.addJoin(new Join("AppDefDetailsToCustomerRel", "InvManagedSW", new String[] { "SOFTWARE_ID" }, new String[] { "MANAGED_SW_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("InvManagedSW", "InvSWInstalled", new String[] { "MANAGED_SW_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("InvSWInstalled", "UserResourceMapping", new String[] { "COMPUTER_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		return !dataObject.isEmpty();
	}

	/**
	 * Returns true only if none of the given policies is tied to another customer and every one is
	 * tied to this customer. For ids [7, 8] and customer 3: if policy 8 is also mapped to customer
	 * 4, the first query finds a row and the result is false. If 8 is mapped to no customer, the
	 * first query is empty, the second yields {7}, and containsAll fails.
	 */
	public boolean arePoliciesUnderCustomer(String[] policyIDs, Long customerID) throws Exception {
		List<Long> policyIDList = new ArrayList<>();
		// A non-numeric id throws NumberFormatException here, which propagates to the caller's
		// catch.
		Arrays.stream(policyIDs).forEach(i -> policyIDList.add(Long.parseLong(i)));
		SelectQuery query = new SelectQueryImpl(Table.getTable("PolicyDetails"));
		query.addJoin(new Join("PolicyDetails", "CfgDataToCollection", new String[] { "POLICY_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("CfgDataToCollection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria = new Criteria(Column.getColumn("PolicyDetails", "POLICY_ID"), policyIDList.toArray(), QueryConstants.IN);
		// Any match here means a given policy belongs to a different customer
		criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.NOT_EQUAL));
		query.setCriteria(criteria);
		// This first check reads through cached persistence, while the ownership query below reads
		// through SyMUtil.getPersistence.
		DataObject dataObject = SyMUtil.getCachedPersistence().get(query);
		if (!dataObject.isEmpty()) {
			return false;
		}
		// Every given policy must be mapped to the customer
		SelectQuery ownQuery = new SelectQueryImpl(Table.getTable("PolicyDetails"));
		ownQuery.addJoin(new Join("PolicyDetails", "CfgDataToCollection", new String[] { "POLICY_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN));
		ownQuery.addJoin(new Join("CfgDataToCollection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
		ownQuery.addSelectColumn(Column.getColumn(null, "*"));
		Criteria ownCriteria = new Criteria(Column.getColumn("PolicyDetails", "POLICY_ID"), policyIDList.toArray(), QueryConstants.IN);
		ownCriteria = ownCriteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
		ownQuery.setCriteria(ownCriteria);
		DataObject ownDataObject = SyMUtil.getPersistence().get(ownQuery);
		Set<Long> ownedPolicyIDs = new HashSet<>();
		// Only the POLICY_ID values are collected, so a policy reached through several collections
		// counts once.
		Iterator rows = ownDataObject.getRows("PolicyDetails");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			ownedPolicyIDs.add((Long) row.get("POLICY_ID"));
		}
		return ownedPolicyIDs.containsAll(policyIDList);
	}

	/**
	 * Delegates to DCCoreUserHandler, which takes the technician id first and the resource id
	 * second, the reverse of this method's parameter order.
	 */
	private boolean checkIfResourceManaged(Long resID, Long techID) {
		return DCCoreUserHandler.isUserManagingComputer(techID, resID);
	}
}
