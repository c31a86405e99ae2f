package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.util.RemoteResourceUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.inventory.api.authorization.CGFeatureLevelSetting;
import com.me.dc.som.core.Computer;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static and instance helpers for inventory scans, existence checks, XML-to-JSON conversion and
 * API error mapping.
 */
public class InvUtil {
	private static Logger logger = Logger.getLogger("InventoryLog");
	/**
	 * Method to trigger the Current Scan Task which sends request to agent and fetches the Inventory
	 * 
	 * @param resourceID
	 * @param domainName
	 * @param customerID
	 * @param auditIDStr
	 */
	public void initiateOnDemandFullScan(Long resourceID , String domainName, Long customerID, String auditIDStr) {
		try {
			Long auditID;
			// isNumeric accepts only digits, so a null or signed id falls to a new audit id; a
			// digit string beyond Long range passes this check, but parseLong throws and the outer
			// catch drops the whole scan.
			if ((auditIDStr != null) && (StringUtils.isNumeric(auditIDStr))) {
				auditID = Long.parseLong(auditIDStr);
				// A numeric id is reused only when that audit already exists in DB; otherwise a
				// fresh full-scan id is taken.
				if(!InvAuditPopulator.isAuditIDPresentInDB(auditID)){
					auditID = InvAuditPopulator.getAuditIDForFullScan(resourceID);
				}
			} else {
				auditID = InvAuditPopulator.getAuditIDForFullScan(resourceID);
			}
			
			InvScanTaskExecutor.removeFromTaskList(resourceID);
			Hashtable clientsHash = new Hashtable();
			ArrayList domainsList = new ArrayList();
			domainsList.add(domainName);
			HashMap resourceMap = new HashMap();
			resourceMap.put(resourceID, new Integer(1));
			clientsHash.put("CLIENTS", resourceMap);
			clientsHash.put("DOMAINS", domainsList);
			clientsHash.put("SCAN_TYPE", new Integer(1));
			// Hashtable rejects null values, so a null auditID throws here and no scan starts.
			clientsHash.put("AUDIT_ID", auditID);
			clientsHash.put("ACTION_TO_CALL", new Integer(1));
			RemoteResourceUtil.getInstance().setInvetoryScanStatus(false);
			logger.log(java.util.logging.Level.INFO,	"Inventory Management : going to initiate scan for clients " + resourceMap + " under domains " + domainsList);
			InvScanTaskExecutor.executeTaskNow(clientsHash, customerID, -1L);
			logger.log(java.util.logging.Level.INFO,	"Inventory Management : Inventory Data Fetching for" + resourceMap + " successfully initiated!!!");
		} catch (Exception e) {
			logger.log(java.util.logging.Level.WARNING,	"Inventory Management : Exception Occurred while initiating a full scan for resource ID :" + resourceID, e);
		}
	}
	
	/**
	 * Checks whether inventory data of a resource exists in DB and its last scan has not failed.
	 * @param resourceID - Long
	 * @return boolean status
	 */
	public boolean checkIfInventoryDataPresent(Long resourceID) {
		logger.log(java.util.logging.Level.INFO,	"Inventory Management : Checking if inventory data is present for the Resource ID : {0}", resourceID);
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
			query.addJoin(new Join("InvComputer","InvComputerScan",new String []{ "COMPUTER_ID"}, new String []{ "COMPUTER_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resourceID, 0);
			// Any row matching both conditions means present; an exception also returns false, so
			// false does not tell absence from failure.
			criteria = criteria.and(new Criteria(Column.getColumn("InvComputerScan", "IS_LAST_SCAN_FAILED"), true, 1));
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			return !dataObject.isEmpty();
		} catch (Exception e) {
			logger.log(java.util.logging.Level.WARNING,	"Inventory Management : Exception Occurred while checking if inventory data is present for the  :" + resourceID, e);
		}
		return false;
	}

	/**
	 * Method to convert the xml data into a JSON
	 * 
	 * @param element
	 * @param tagName
	 * @return
	 */
	public static JSONObject convertElementToJSON(Element element, String tagName) {
		JSONObject resultJSON = new JSONObject();
		// A null element yields an empty object with no tagName key; otherwise the key is always
		// present, possibly with an empty array.
		if (element != null) {
			JSONArray elementArray = new JSONArray();
			// getElementsByTagName matches all descendants in document order, not only direct
			// children; each match becomes one object of its attributes, empty if it has none,
			// with values kept as strings.
			NodeList nodeList = element.getElementsByTagName(tagName);
			for (int i = 0; i < nodeList.getLength(); i++) {
				JSONObject elementJSON = new JSONObject();
				Node agentParam = nodeList.item(i);
				NamedNodeMap namedNodeMap = agentParam.getAttributes();
				for (int j = 0; j < namedNodeMap.getLength(); j++) {
					elementJSON.put(namedNodeMap.item(j).getNodeName(), namedNodeMap.item(j).getNodeValue());
				}
				elementArray.put(elementJSON);
			}
			resultJSON.put(tagName, elementArray);
		}
		return resultJSON;
	}
	/**
	 * Method to convert the xml data into a JSON
	 * 
	 * @param element
	 * @return
	 */
	public JSONObject getPSWUserRequestJSON(Element element) {
		JSONObject resultJSON = convertElementToJSON(element, "AgentParams");
		// element must not be null: convertElementToJSON then returns an object without this key
		// and getJSONArray throws JSONException.
		resultJSON.put("InvSWProhibitedExcReq", convertElementToJSON(element, "InvSWProhibitedExcReq").getJSONArray("InvSWProhibitedExcReq"));
		return resultJSON;
	}
	
	/**
	 * Always throws. WebApplicationException, DCAPIException and APIException pass through
	 * unchanged; anything else becomes an INTERNAL_SERVER_ERROR DCAPIException without the
	 * original attached as cause.
	 */
	public static void handleException(Exception exception,String errorMessage) throws DCAPIException, APIException {
		if(exception instanceof WebApplicationException) {
			throw (WebApplicationException) exception;
		}
		else if(exception instanceof DCAPIException) {
			throw (DCAPIException) exception;
		}
		else if(exception instanceof APIException) {
			throw (APIException) exception;
		} else {
			// Falls back to the exception's own message, which may itself be null.
			if (errorMessage == null) {
				errorMessage = exception.getMessage();
			}
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, errorMessage);
		}
	}
	
    public void populateSystemCompatibilityData(JSONObject queueData) {

        Logger win11Logger = Logger.getLogger("InvWin11CompatibilityLog");
        try {
            String computer = queueData.optString("COMPUTER_NAME");
            String domain = queueData.optString("DOMAIN_NAME");
            Long customerID = queueData.optLong("CUSTOMER_ID");
            String uniqueValue = queueData.optString("UNIQUE_VALUE");
            String processor = queueData.optString("WIN11_PROCESSOR","--");
            Long resourceID = queueData.optLong("RESOURCE_ID");
            // optLong gives 0 when RESOURCE_ID is missing or not a number, so 0 means look the
            // computer up by name, domain and unique value.
            if (resourceID == 0L) {
                resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(new Computer(computer, domain, customerID, uniqueValue, 1));
            }
            // "--" is the default for a missing WIN11_PROCESSOR; a null resource ID from the
            // lookup also skips the write.
            if (resourceID != null && !processor.equalsIgnoreCase("--")) {
                // Boolean.valueOf is true only for "true" in any case; every other value is stored
                // as false.
                Boolean win11Processor = Boolean.valueOf(processor);
                Column col = Column.getColumn("InvSysCompatibility", "COMPUTER_ID");
                Criteria criteria = new Criteria(col, resourceID, 0, false);
                DataObject dob = SyMUtil.getPersistence().get("InvSysCompatibility", criteria);
                // The first report for a computer inserts the row; later ones update the existing
                // row.
                if (dob.isEmpty()) {
                    Row row = new Row("InvSysCompatibility");
                    row.set("COMPUTER_ID", resourceID);
                    row.set("WIN11_PROCESSOR", win11Processor);
                    dob.addRow(row);
                    SyMUtil.getPersistence().add(dob);
                    win11Logger.log(java.util.logging.Level.INFO, "Win11 Processor Compatibility - Server Data - Adding InvSysCompatibility Entry for the First TIme - Computer Name : {0}, Resource ID (DB) : {1}, Win11 Processor : {2}", new Object[]{computer, resourceID, win11Processor});
                } else {
                    Row row = dob.getFirstRow("InvSysCompatibility");
                    boolean value = (Boolean) row.get("WIN11_PROCESSOR");
                    win11Logger.log(java.util.logging.Level.INFO, "Win11 Processor Compatibility - Server Data - Updating InvSysCompatibility Entry - Computer Name : {0}, Resource ID (DB) : {1}, Win11 Processor (DB): {2}, Win11 Processor (From Agent) : {3}", new Object[]{computer, resourceID, value, win11Processor});
                    // Both sides unbox, so values are compared; the row is written only when the
                    // value changed.
                    if (value == win11Processor) {
                        win11Logger.log(java.util.logging.Level.INFO, "Win11 Processor Compatibility - Skipping InvSysCompatibility data update as same value is present in DB");
                    } else {
                        row.set("WIN11_PROCESSOR", win11Processor);
                        dob.updateRow(row);
                        SyMUtil.getPersistence().update(dob);
                        win11Logger.log(java.util.logging.Level.INFO, "Win11 Processor Compatibility - InvSysCompatibility data has been updated in the server");
                    }
                }
            } else {
                win11Logger.log(java.util.logging.Level.WARNING, "Win11 Processor Compatibility - Resource ID / Processor Compatibility details not available.");
            }
        } catch (Exception ex) {
            win11Logger.log(java.util.logging.Level.SEVERE, "Win11 Processor Compatibility - Exception while populating InvSysCompatibility data", ex);
        }

    }

	/**
	 * Drops from the removed software list of the inventory data the entries that are still installed on the resource.
	 */
	public static JSONObject getQueueDataForSDP(JSONObject inventoryData, JSONArray swAuditList, Long resourceID) {
		// inventoryData is changed in place and the same object is returned; any exception is
		// logged and whatever was changed up to that point stays.
		try {
			int size = swAuditList.length();
			ArrayList unInstalledSW = new ArrayList();
			for (int i = 0; i < size; i++) {
				JSONObject hash = new JSONObject(swAuditList.get(i).toString());
				int operationType = (Integer) hash.get("OPERATION_TYPE");
				// Only entries with OPERATION_TYPE 3 feed the lookup; the value must be stored as
				// an Integer, or the cast throws and nothing is filtered.
				if (operationType == 3) {
					unInstalledSW.add(Long.parseLong(hash.get("SOFTWARE_ID").toString()));
				}
			}
			// With no such entries no query runs and inventoryData comes back untouched.
			if (unInstalledSW.size() > 0) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
				query.addJoin(new Join("InvSW", "InvSWInstalled", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
				Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), resourceID, 0);
				// Limits the lookup to the candidate IDs still installed on this resource.
				criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), unInstalledSW.toArray(), 8));
				query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
				query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
				query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
				query.setCriteria(criteria);
				DataObject dobj = SyMUtil.getPersistence().get(query);
				if ((dobj != null) && (!dobj.isEmpty())) {
					Iterator iter = dobj.getRows("InvSW");
					HashSet<String> installedSoftware = new HashSet<String>();
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						String swName = row.get("SOFTWARE_NAME").toString().toLowerCase();
						String swVersion = row.get("SOFTWARE_VERSION").toString().toLowerCase();
						installedSoftware.add(swName.concat("_").concat(swVersion));
					}
					if (!installedSoftware.isEmpty()) {
						JSONObject softwareData = inventoryData.optJSONObject(Integer.toString(18));
						if (softwareData.has("1")) {
							JSONObject removedSoftwares = softwareData.optJSONObject("1");
							if ((removedSoftwares != null) && (removedSoftwares.length() > 0)) {
								Iterator<String> sidIte = removedSoftwares.keys();
								while (sidIte.hasNext()) {
									String sid = sidIte.next();
									JSONArray softwaresForSID = removedSoftwares.optJSONArray(sid);
									if (softwaresForSID != null) {
										int noOFSoftware = softwaresForSID.length();
										// Walk backwards: remove(i) shifts later elements left, so
										// descending indexes keep every unvisited entry at its
										// original position.
										for (int i = noOFSoftware - 1; i >= 0; i--) {
											JSONObject software = softwaresForSID.getJSONObject(i);
											String swName = software.optString(Integer.toString(1801)).toLowerCase();
											String swVersion = software.optString(Integer.toString(1802)).toLowerCase();
											// Removed entries are matched to installed rows by
											// lowercased name and version, not by SOFTWARE_ID;
											// e.g. "Foo" and "1.2" on either side both give
											// "foo_1.2".
											if (installedSoftware.contains(swName.concat("_").concat(swVersion))) {
												softwaresForSID.remove(i);
											}
										}
										removedSoftwares.put(sid, softwaresForSID);
									}
								}
								softwareData.put("1", removedSoftwares);
							}
							inventoryData.put(Integer.toString(18), softwareData);
						}
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting Queue Data For SDP for Diff User Data", e);
		}
		return inventoryData;
	}

	/**
	 * Set and return the Data in a Request specific memory. <br>
	 * Note : Use this only for the data which is specific to request and other threads should not access it. <br>
	 * 
	 * @param supplier
	 * @param request
	 * @param attributeName
	 * @return
	 * @param <T>
	 */
	@SuppressWarnings("unchecked")
	public static <T> T setRequestCache(Supplier supplier,
			HttpServletRequest request, String attributeName) {
		// The supplier runs only while the attribute is absent. Per the servlet API, setting null
		// removes the attribute, so a null result is recomputed on every call.
		if (request.getAttribute(attributeName) == null) {
			request.setAttribute(attributeName, supplier.get());
		}
		// Unchecked cast: a mismatched T fails with ClassCastException at the caller's assignment.
		return (T) request.getAttribute(attributeName);
	}

	/**
	 * Method to check if the user can access the scheduled file scan,
	 * based on the All_Managed_Computer and Inventory_Admin roles
	 * 
	 * @param dcUser -- context of the user
	 * @return boolean
	 */
	public static boolean checkifScheduleFileScanAccessible(DCUser dcUser){
		// Both roles are required; either alone denies access.
		return dcUser.isUserInRole("All_Managed_Computer") && ((dcUser.isUserInRole("Inventory_Admin")));
	}
	
	/**
	 * API to get all Sub CG ids for  customGroupID 
	 * 
	 * @param customGroupID:Long
	 * @return customGroupIDs:Long[]
	 */
	public static Long[] getAllMappedSubCustomGroupIDs(Long customGroupID) {
		try {
			return CustomGroupUtil.getAllMappedCGIds(customGroupID);
		} catch (Exception e) {
			// On failure only the given group is returned, so callers still get a one-element
			// array; the exception itself is not logged.
			logger.log(Level.SEVERE, "Exception in getAllMappedSubCustomGroupIDs for customGroupID: {0}. Hence retuning customGroupID", customGroupID);
		}
		return new Long[] { customGroupID };
	}
	
	/**
	 * Checks whether an InvComputer row exists in DB for a resource.
	 * @param resourceID - Long
	 * @return boolean status
	 */
	public boolean checkIfInventoryComputerDataPresent(Long resourceID) {
		logger.log(java.util.logging.Level.INFO,	"Inventory Management : Checking if inventory data is present for the Resource ID : {0}", resourceID);
		try {
			// Unlike checkIfInventoryDataPresent, there is no InvComputerScan join, so scan state
			// is not considered.
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
			Criteria criteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resourceID, 0);
			query.addSelectColumn(new Column("InvComputer","COMPUTER_ID"));
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			return !dataObject.isEmpty();
		} catch (Exception e) {
			logger.log(java.util.logging.Level.WARNING,	"Inventory Management : Exception Occurred while checking if InvComputer Row  is present for the  :" + resourceID, e);
		}
		return false;
	}

	/**
	 * Builds the custom group setting used for checking the eligibility of a CG for prohibited software
	 *
	 * @param customerID
	 * @return
	 */
	public static CGFeatureLevelSetting getProhibitSoftwareCGSetting(Long customerID){
		// Read settings enable computer CG sharing and higher-tech sharing; write settings disable
		// both.
		CGFeatureLevelSetting cgFeatureLevelSetting = new CGFeatureLevelSetting(customerID);
		(cgFeatureLevelSetting.writeSetting).setCompCGShareSettingsEnabled(false);
		(cgFeatureLevelSetting.readSetting).setCompCGShareSettingsEnabled(true);
		cgFeatureLevelSetting.setUserCGShareSettingsEnabled(false);
		(cgFeatureLevelSetting.writeSetting).setHigherTechShareEnabled(false);
		(cgFeatureLevelSetting.readSetting).setHigherTechShareEnabled(true);
		cgFeatureLevelSetting.setTechCGShareEnabled(true);
		cgFeatureLevelSetting.setSupportedGroupTypes(Arrays.asList(new Integer[]{1}));
		cgFeatureLevelSetting.setSupportedGroupCategories(Arrays.asList(new Integer[] { 1 , 5 }));
		return cgFeatureLevelSetting;
	}

	/**
	 * E is inferred at the call site, typically as an unchecked type, so a checked exception
	 * escapes without a throws clause; the cast is erased and never checked at runtime.
	 */
	public static <E extends Throwable> void sneakyThrow(Throwable e) throws E { throw (E)e; }
}
