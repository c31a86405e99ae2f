/*
 * Turns the hardware section of an inventory scan, held as JSON keyed by component-type number,
 * into pending database changes plus a list of history entries. populateHardwareData walks the
 * component types through populateHWData, which picks a full or diff path and a machine-wide or
 * per-user path. Those paths add rows to the add DataObject and edit or delete rows in the update
 * DataObject, then merge both into the owning InventoryDataPopulator. The two DataObjects live in
 * static fields or in per-instance InventoryHardwareDynamicData, chosen by
 * InventoryBasePopulator.staticFlag, so setInventoryBasePopulator must run first. The hwSize,
 * addedSize and removedSize fields carry memory-size totals between methods and into history
 * entries.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.dc.inventory.core.persistence.ReadOnlyDO;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryHardwareDataPopulator {

	/**
	 * Created lazily by getInstance and reused by every later caller, so all the instance fields
	 * below are shared by everyone who uses the singleton.
	 */
	private static InventoryHardwareDataPopulator hardwareDataPopulator = null;
	private static String sourceClass = "InventoryHardwareDataPopulator";
	private static Logger logger = Logger.getLogger("InventoryLog");
	/**
	 * Passed to createInvComponentRow for every new InvComponent row that addHardwareData builds.
	 */
	private static int hardwareCategory = 2;
	/**
	 * Used only while InventoryBasePopulator.staticFlag is true; otherwise
	 * inventoryHardwareDynamicData fills the same role. Reset to a new WritableDataObject at the
	 * start of each populateHardwareData call.
	 */
	private static DataObject hardwareAddDO = null;
	/**
	 * Working copy of the stored rows for one component type, or for one user SID; it is replaced
	 * with a fresh WritableDataObject before each type or SID, edited in place, then merged into
	 * the populator's update DataObject.
	 */
	private static DataObject hardwareUpdateDO = null;
	private InventoryBasePopulator inventoryBasePopulator = null;
	/**
	 * Created only by the first setInventoryBasePopulator call; the accessors at the end of the
	 * class dereference it whenever staticFlag is false, so that call must come before any
	 * population.
	 */
	public InventoryHardwareDynamicData inventoryHardwareDynamicData = null;
	/**
	 * Holds TOTAL_SIZE, seeded from the stored rows in populateHWData and then adjusted by added
	 * or removed sizes, and COMPONENT_SIZE, the size of the component being handled. The map
	 * itself is handed to every history entry by constructHWHistory.
	 */
	public HashMap<String, Double> hwSize = new HashMap<String, Double>();
	/**
	 * Sum of the sizes of components added in the current diff pass; reset to 0 at the start of
	 * populateDiffHWData.
	 */
	public Double addedSize = (double) 0;
	/**
	 * Sum of the sizes of components deleted by deleteRemovedHardwares; reset to 0 on each call to
	 * it and read afterwards by populateHardWareData.
	 */
	public Double removedSize = (double) 0;

	/**
	 * Only the first call wires the base populator and creates the dynamic data holder; later
	 * calls are ignored, so the instance keeps its first populator.
	 */
	public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator) {
		if (this.inventoryBasePopulator == null) {
			this.inventoryBasePopulator = inventoryBasePopulator;
			inventoryHardwareDynamicData = new InventoryHardwareDynamicData();
		}
	}

	/**
	 * Returns the single shared instance, creating it on the first call.
	 */
	public static InventoryHardwareDataPopulator getInstance() {
		if (hardwareDataPopulator == null) {
			hardwareDataPopulator = new InventoryHardwareDataPopulator();
		}
		return hardwareDataPopulator;
	}

	/**
	 * <code>populateHardwareData</code> is used to populate hardware data needed to be persisted to DB
	 * @param inventoryData
	 */
	public JSONArray populateHardwareData(JSONObject inventoryData, boolean isUserData, boolean isDiffData, Long resourceID) throws SyMException {
		String sourceMethod = "populateHardwareData";
		JSONArray listHistory = new JSONArray();
		// A fresh add DataObject per scan, so rows collected in an earlier scan are not merged
		// again at the end of this one.
		updateHardwareAddDO(new WritableDataObject());
		try {
			// Machine-wide component types are processed only for non-user scans; the user-scoped
			// pass below always runs.
			if (!isUserData) {
				ReadOnlyDO componentDO = InvDBUtil.getAllComponentTypeDO();
				JSONArray listHistoryUser = populateHWData(inventoryData, componentDO, isDiffData, isUserData, resourceID);
				for (int i = 0; i < listHistoryUser.length(); i++) {
					listHistory.put(listHistoryUser.getJSONObject(i));
				}
			}
			// Component types that are stored per user; populateHWData is called with isUserData
			// true here whatever the argument was.
			ReadOnlyDO componentDO = InvDBUtil.getUserInvComponentTypeDO();
			JSONArray listHistoryUser = populateHWData(inventoryData, componentDO, isDiffData, true, resourceID);
			for (int i = 0; i < listHistoryUser.length(); i++) {
				listHistory.put(listHistoryUser.getJSONObject(i));
			}
			// All rows collected by addHardwareData during both passes reach the scan's add
			// DataObject in this single merge.
			if(getHardwareAddDO() != null){
				inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().merge(getHardwareAddDO());
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating hardware details...");
			return listHistory;
		} catch (Exception e) {
			throw new SyMException(1001, e);
		}
	}

	/**
	 * Walks every InvComponentType row in componentDO and, for each type present in inventoryData
	 * under its number as key, dispatches to one of four population paths chosen by isDiffData and
	 * isUserData, then concatenates their history entries. A null componentDO yields an empty
	 * array.
	 */
	private JSONArray populateHWData(JSONObject inventoryData, ReadOnlyDO componentDO, boolean isDiffData, boolean isUserData, Long resourceID) throws SyMException {
		String sourceMethod = "populateHWData";
		JSONArray listHistory = new JSONArray();
		try {
			if (componentDO != null) {
				Iterator componentIte = componentDO.getRows("InvComponentType");
				while (componentIte.hasNext()) {
					Row compTypeRow = (Row) (componentIte.next());
					if (compTypeRow != null) {
						int hwClassID = ((Integer) compTypeRow.get("COMPONENT_TYPE")).intValue();
						// The alert type is read before the skip test below; it later decides
						// which adds and which removals produce history entries.
						Hashtable hashAuditGenerate = InvUtil.AuditGenerate(resourceID, hwClassID);
						int alertType = ((Integer) hashAuditGenerate.get("ALERTTYPE")).intValue();
						// Component types 1, 18, 20 and 24 are never handled here; they are
						// skipped before any mapping, loading or timing.
						if ((hwClassID == 1) || (hwClassID == 18) ||
								(hwClassID == 20) || (hwClassID == 24)) {
							continue;
						}
						String obj = InvDBUtil.getInvObjectName(hwClassID);
						SyMLogger.debug(logger, sourceClass, sourceMethod, inventoryBasePopulator.getInventoryDataPopulator().getComputerName() + " : Population started for " + obj + " data!!");
						// User and user-component mappings are refreshed for each component type
						// before stored data is read, so the caches used by the per-user paths
						// match this scan.
						inventoryBasePopulator.getInvSystemUsersDataPopulator().mapUserComponent();
						InvSystemUsersDataPopulator.mapUsers(inventoryData);
						Long startTime = System.currentTimeMillis();
						// Types absent from the payload are left alone: no stored rows are loaded
						// and nothing is deleted for them.
						if (inventoryData.has("" + hwClassID)) {
							// Stored rows for this computer, resource, type and customer, read
							// with the isUserData flag; they become the starting point of the
							// update DataObject.
							DataObject hardwareObject = InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), hwClassID, inventoryBasePopulator
									.getInventoryDataPopulator().getCustomerID(), isUserData);
							JSONArray hwHistory = new JSONArray();
							// For size-tracked types TOTAL_SIZE starts from the stored rows,
							// before any add or removal adjusts it.
							if(InvAlertsHandler.stateChangeHWTypes.contains(hwClassID)) {
								hwSize.put("TOTAL_SIZE", InvDBUtil.getTotalHWMemorySizefromDO(hardwareObject, hwClassID));
							}
							// Diff scans carry only changes under numbered keys; full scans carry
							// every item and removals are found by key comparison.
							if (isDiffData) {
								if (!isUserData) {
									hwHistory = populateDiffHWData(inventoryData, hardwareObject, hwClassID, obj, alertType);
								} else if (isUserData) {
									hwHistory = populateDiffUserHWData(inventoryData, hardwareObject, hwClassID, obj, alertType);
								}
							} else {
								if (!isUserData) {
									hwHistory = populateHardWareData(inventoryData, hardwareObject, hwClassID, obj, alertType);
								} else if (isUserData) {
									// The full per-user path receives only this type's object,
									// keyed by user SID, rather than the whole payload.
									JSONObject hardwareData = inventoryData.getJSONObject(String.valueOf(hwClassID));
									hwHistory = populateUserHWData(hardwareData, hwClassID, obj, alertType);
								}
							}
							for (int i = 0; i < hwHistory.length(); i++) {
								listHistory.put(hwHistory.getJSONObject(i));
							}
						}
						// Elapsed time per type is recorded even when the type had no data in the
						// payload.
						if (InvLogger.getInstance() != null) {
							InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.populationTime, Integer.toString(hwClassID), System.currentTimeMillis() - startTime);
						}
					}
				}
			}
			return listHistory;
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while populating hardware data : ", e);
			throw new SyMException(1001, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating hardware data : ", e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * <code>populateHardWareData</code> is used to populate hardware(except user based) data needed to be persisted to DB
	 * @param inventoryData
	 * @param hardwareObject
	 * @param hwClassID
	 * @param hwName
	 * @param alertType
	 */
	private JSONArray populateHardWareData(JSONObject inventoryData, DataObject hardwareObject, int hwClassID, String hwName, int alertType) throws SyMException {
		String sourceMethod = "populateHardWareData";
		JSONArray listHistory = new JSONArray();
		// optJSONArray gives null when the type's value is missing or is not an array; then
		// nothing is done and an empty history is returned.
		JSONArray hardwareData = inventoryData.optJSONArray(Integer.toString(hwClassID));
		// Component IDs already matched in this call, so two reported items with the same name and
		// device ID bind to two different stored components.
		HashMap processedCompIds = new HashMap();
		ArrayList columnList = InvDBUtil.getInvTableColumnList(hwClassID);

		try {
			if (hardwareData != null) {
				int noOFHardwares = 0;
				// The update DataObject starts as a copy of the stored rows for this type; all
				// matching, deleting and editing below works on it.
				updateHardwareUpdateDO(new WritableDataObject());
				getHardwareUpdateDO().merge(hardwareObject);
				// Keys for every reported item are built first, so stored components whose key is
				// absent can be deleted before the reported items are matched.
				HashMap hardwareKeys = getNormalizedData(inventoryData, hwClassID);
				JSONArray removedList = deleteRemovedHardwares(hardwareKeys, hwClassID, null);
				// Removal history is kept unless alertType is 1 or 2.
				if(removedList!=null && removedList.length()>0 && alertType!=1 && alertType!=2) {
					for (int i = 0; i < removedList.length(); i++) {
						listHistory.put(removedList.getJSONObject(i));
					}
				}
				// Machine-wide data has no user, so 0 is passed to the component lookup, which
				// then adds no user restriction unless the scan is a user scan.
				int user_id = 0;
				// org.json's NULL equals null, so an array whose first entry is JSON null counts
				// as no data; an empty array makes get(0) throw, which the outer catch turns into
				// a SyMException.
				if ((hardwareData.get(0) != null && !hardwareData.get(0).equals(null))) {
					// BigDecimal keeps the subtraction exact: TOTAL_SIZE 16.0 with removedSize 4.0
					// gives 12.0.
					if(InvAlertsHandler.stateChangeHWTypes.contains(hwClassID) && removedSize != 0) {
						hwSize.put("TOTAL_SIZE", (java.math.BigDecimal.valueOf(hwSize.get("TOTAL_SIZE")).subtract(java.math.BigDecimal.valueOf(removedSize)).doubleValue()));
					}
					noOFHardwares = hardwareData.length();
					// Each reported item is either matched to a stored component and updated, or
					// added as a new component.
					for (int i = 0; i < noOFHardwares; i++) {
						try {
							JSONObject hardware = hardwareData.getJSONObject(i);
							if(InvAlertsHandler.stateChangeHWTypes.contains(hwClassID)) {
								hwSize.put("COMPONENT_SIZE", InvDBUtil.getHWComponentMemorySize(hardware, hwClassID));
							}
							String hardwareName = InventoryDataHandler.getHWName(hardware, hwClassID);
							String deviceId = InventoryDataHandler.getDeviceID(hardware, hwClassID);
							int propertyID = InvObject.getManufacturerPropertyID(hwClassID);
							String strMfgName = InventoryDataHandler.getManufacturerName(hardware, propertyID);
							if(strMfgName==""){
								strMfgName="Unknown";
							}
							// Looks up the InvHW row by name, type, customer and manufacturer name
							// in the update DataObject; null means this hardware model is not
							// stored yet.
							Row hardwareRow = inventoryBasePopulator.getInventoryDataHandler().getHardwareRow(getHardwareUpdateDO(), hardwareName, hwClassID, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), strMfgName);
							if (hardwareRow == null) {
								// Add history is kept unless alertType is 0 or 2; an empty result
								// from addHardwareData is never kept.
								JSONObject addedHash = addHardwareData(hardware, columnList, hwClassID, null, i);
								if (addedHash != null && addedHash.length() > 0 && alertType != 0 && alertType != 2) {
									listHistory.put(addedHash);
								}
							} else {
								// Candidate stored components share this HW_ID and DEVICE_ID, and
								// are narrowed to one user's components when a user scan is
								// active.
								Iterator hwCompRows = getInvHWComponentRow(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), getHardwareUpdateDO(), (Long) hardwareRow.get("HW_ID"), deviceId, user_id, null);
								if (hwCompRows != null) {
									// The first candidate not yet used in this call; null means
									// every matching stored component is already taken, so the
									// item is another instance of known hardware and is added.
									Row hwCompRow = getHWCompRow(hwCompRows, processedCompIds);
									if (hwCompRow != null) {
										updateHardwareData(hardware, hwClassID, columnList, null, i,
												processedCompIds);
									} else {
										JSONObject addedHash = addHardwareData(hardware, columnList, hwClassID, null, i);
										if (addedHash != null && addedHash.length() > 0 && alertType != 0 && alertType != 2) {
											listHistory.put(addedHash);
										}
									}
								}
							}
						} catch (NullPointerException e) {
							SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while deleting removed hardware data : ", e);
						}
					}
					// Deletions and edits for this type reach the scan's update DataObject only
					// here, after every item is handled.
					if (getHardwareUpdateDO() != null) {
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(getHardwareUpdateDO());
					}
				}
				// The count is the length of the reported array, or 0 when the array was missing
				// or started with JSON null.
				if (InvLogger.getInstance() != null) {
					InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(hwClassID), noOFHardwares);
				}
			}
			return listHistory;
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while populating hardware data : " + hwName, e);
			throw new SyMException(1001, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating hardware data : " + hwName, e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * <code>populateUserHWData</code> is used to populate user based hardware data needed to be persisted to DB
	 * @param hardwareData
	 * @param hwClassID
	 * @param hwName
	 */
	private JSONArray populateUserHWData(JSONObject hardwareData, int hwClassID, String hwName, int alertType) throws SyMException {
		String sourceMethod = "populateHardWareData";
		JSONArray listHistory = new JSONArray();
		HashMap processedCompIds = new HashMap();
		ArrayList columnList = InvDBUtil.getInvTableColumnList(hwClassID);
		try {
			if (hardwareData != null) {
				// Totals the items over all SIDs for the record-count log.
				int recordCounts = 0;
				// The keys of hardwareData are user SIDs, each mapped to that user's array of
				// items.
				Iterator<String> sidIte = hardwareData.keys();
				while (sidIte.hasNext()) {
					String sid = sidIte.next();
					// Each SID gets its own update DataObject, so deletions for one user work only
					// on the rows loaded for that user.
					updateHardwareUpdateDO(new WritableDataObject());
					int user_id = 0;
					// The cached map from SID to user ID; a missing cache or an unknown SID leaves
					// user_id at 0.
					Hashtable<String, Integer> userMapping = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping", 2);
					if (userMapping == null) {
						userMapping = new Hashtable<String, Integer>();
					}
					if ((userMapping.containsKey(sid))) {
						user_id = userMapping.get(sid);
					}
					DataObject hardwareObject;
					// With a known user the stored rows are read for that SID; otherwise the read
					// passes a null SID.
					if (user_id > 0) {
						hardwareObject = InvDBUtil.getUserDatafromDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), hwClassID, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),
								inventoryBasePopulator.getInventoryDataPopulator().getUserScan(), sid, null);
					} else {
						hardwareObject = InvDBUtil.getUserDatafromDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), hwClassID, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(),
								inventoryBasePopulator.getInventoryDataPopulator().getUserScan(), null, null);
					}
					getHardwareUpdateDO().merge(hardwareObject);
					// Keys include the user ID, so identical hardware of two users gives two keys;
					// name A, device D, maker M and user 7 give the key ADM7.
					HashMap hardwareKeys = getNormalizedData(hardwareData, hwClassID, sid);
					JSONArray removedList = deleteRemovedHardwares(hardwareKeys, hwClassID, sid);
					if (removedList != null && removedList.length() > 0 && alertType != 1 && alertType != 2) {
						for (int i = 0; i < removedList.length(); i++) {
							listHistory.put(removedList.getJSONObject(i));
						}
					}
					JSONArray hardwaresForSID = hardwareData.optJSONArray(sid);
					// An absent array, or one whose first entry is JSON null, means no items for
					// this SID, though the removal step above has already run for it.
					if ((hardwaresForSID != null) && (hardwaresForSID.get(0) != null && !hardwaresForSID.get(0).equals(null))) {
						int noOFHardwares = hardwaresForSID.length();
						recordCounts = recordCounts + noOFHardwares;
						for (int i = 0; i < noOFHardwares; i++) {
							try {
								JSONObject hardware = hardwaresForSID.getJSONObject(i);
								String hardwareName = InventoryDataHandler.getHWName(hardware, hwClassID);
								String deviceId = InventoryDataHandler.getDeviceID(hardware, hwClassID);
								int propertyID = InvObject.getManufacturerPropertyID(hwClassID);
								// Items of type 4 whose name is "/" are skipped; every other
								// combination is processed.
								if ((!hardwareName.equalsIgnoreCase("/")) || (hwClassID != 4)) {
									String strMfgName = InventoryDataHandler.getManufacturerName(hardware, propertyID);
									Row hardwareRow = inventoryBasePopulator.getInventoryDataHandler().getHardwareRow(getHardwareUpdateDO(), hardwareName, hwClassID, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), strMfgName);
									if (hardwareRow == null) {
										JSONObject addedHash = addHardwareData(hardware, columnList, hwClassID, sid, i);
										if (addedHash != null && addedHash.length() > 0 && alertType != 0 && alertType != 2) {
											listHistory.put(addedHash);
										}
									} else {
										Iterator hwCompRows = getInvHWComponentRow(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), getHardwareUpdateDO(), (Long) hardwareRow.get("HW_ID"), deviceId, user_id, sid);
										if (hwCompRows != null) {
											Row hwCompRow = getHWCompRow(hwCompRows, processedCompIds);
											if (hwCompRow != null) {
												updateHardwareData(hardware, hwClassID, columnList, sid, i, processedCompIds);
											} else {
												JSONObject addedHash = addHardwareData(hardware, columnList, hwClassID, sid, i);
												if (addedHash != null && addedHash.length() > 0 && alertType != 0 && alertType != 2) {
													listHistory.put(addedHash);
												}
											}
										}
									}
								}
							} catch (NullPointerException e) {
								SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while deleting removed hardware data : ", e);
							}
						}
					}
					// Merged once per SID, so each user's changes reach the scan's update
					// DataObject before the next SID replaces the working copy.
					if (getHardwareUpdateDO() != null) {
						inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(getHardwareUpdateDO());
					}
				}
				if (InvLogger.getInstance() != null) {
					InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(hwClassID), recordCounts);
				}
			}
			return listHistory;
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while populating hardware data : " + hwName, e);
			throw new SyMException(1001, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating hardware data : " + hwName, e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * <code>populateDiffHWData</code> is used to populate hardware data where only difference in data is sent from agent
	 * @param inventoryData
	 * @param hardwareObject
	 * @param hwClassID
	 * @param hwName
	 * @param alertType
	 */
	private JSONArray populateDiffHWData(JSONObject inventoryData, DataObject hardwareObject, int hwClassID, String hwName, int alertType) throws SyMException {
		String sourceMethod = "populateDiffHWData";
		// Stored rows are merged into the update DataObject at most once, and only if removed or
		// updated entries exist.
		boolean isMerged = false;
		JSONArray lisHistory = new JSONArray();
		ArrayList columnList = InvDBUtil.getInvTableColumnList(hwClassID);
		updateHardwareUpdateDO(new WritableDataObject());
		HashMap processedCompIds = new HashMap();
		try {
			int noOFHardwares = 0;
			int recordCounts = 0;
			// addedSize covers only this call's added entries.
			addedSize = (double)0;
			// The diff payload for a type is an object whose key "0" holds items to add, "1" items
			// to remove and "2" items to update.
			JSONObject hardwareData = inventoryData.optJSONObject(Integer.toString(hwClassID));
			if (hardwareData != null) {
				if (hardwareData.has("0")) {
					JSONArray addedHardwares = hardwareData.optJSONArray("0");
					if (addedHardwares != null && addedHardwares.length() > 0) {
						noOFHardwares = addedHardwares.length();
						recordCounts = recordCounts + noOFHardwares;
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate added hardware for...." + hwName);
						for (int i = 0; i < noOFHardwares; i++) {
							try {
								Double size = (double)0;
								JSONObject hardware = addedHardwares.getJSONObject(i);
								String hardwareName = InventoryDataHandler.getHWName(hardware, hwClassID);
								if(InvAlertsHandler.stateChangeHWTypes.contains(hwClassID)) {
									size = InvDBUtil.getHWComponentMemorySize(hardware, hwClassID);
									hwSize.put("COMPONENT_SIZE", size);
								}
								if ((!hardwareName.equalsIgnoreCase("/")) || (hwClassID != 4)) {
									// Adds run before any stored rows are merged, so the
									// getHardwareRow lookup inside addHardwareData sees only what
									// the update DataObject holds at that point.
									JSONObject addedHash = addHardwareData(hardware, columnList, hwClassID, null, i);
									if (addedHash != null && addedHash.length() > 0 && alertType != 0 && alertType != 2) {
										lisHistory.put(addedHash);
										// A size of -1 is not counted, and the total grows only
										// for adds that also produced a history entry; sizes 8.0
										// and 4.0 give addedSize 12.0.
										if(InvAlertsHandler.stateChangeHWTypes.contains(hwClassID) && (size) != -1) {
											addedSize = addedSize + size;
										}
									}
								}
							} catch (NullPointerException e) {
								SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while adding new hardware data : ", e);
							}
						}
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating added hardware for...." + hwName);
					}
				}
				if (hardwareData.has("1")) {
					// The added total is applied to TOTAL_SIZE only when the diff also has a "1"
					// key, and before the removed items are handled.
					if(InvAlertsHandler.stateChangeHWTypes.contains(hwClassID) && addedSize != 0) {
						hwSize.put("TOTAL_SIZE", (java.math.BigDecimal.valueOf(hwSize.get("TOTAL_SIZE")).add(java.math.BigDecimal.valueOf(addedSize)).doubleValue()));
					}
					JSONArray removedHardwares = hardwareData.optJSONArray("1");
					if (removedHardwares != null && removedHardwares.length() > 0) {
						noOFHardwares = removedHardwares.length();
						recordCounts = recordCounts + noOFHardwares;
						if (!isMerged) {
							getHardwareUpdateDO().merge(hardwareObject);
							isMerged = true;
						}
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate removed hardware");
						for (int i = 0; i < noOFHardwares; i++) {
							try {
								JSONObject hardware = removedHardwares.getJSONObject(i);
								if(InvAlertsHandler.stateChangeHWTypes.contains(hwClassID)) {
									// COMPONENT_SIZE is set before deleteHardwareData so the
									// removal's history entry is built with this item's size.
									hwSize.put("COMPONENT_SIZE", InvDBUtil.getHWComponentMemorySize(hardware, hwClassID));
								}
								JSONObject deletedHash = deleteHardwareData(hardware, hwClassID, null);
								// Removal history is kept unless alertType is 1 or 2.
								if (deletedHash != null && deletedHash.length() > 0 && alertType != 1 && alertType != 2) {
									lisHistory.put(deletedHash);
								}
							} catch (NullPointerException e) {
								SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while deleting removed hardware data : ", e);
							}
						}
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed deleting removed hardwares");
					}
				}
				if (hardwareData.has("2")) {
					JSONArray updatedHardwares = hardwareData.optJSONArray("2");
					if (updatedHardwares != null && updatedHardwares.length() > 0) {
						noOFHardwares = updatedHardwares.length();
						recordCounts = recordCounts + noOFHardwares;
						if (!isMerged) {
							getHardwareUpdateDO().merge(hardwareObject);
							isMerged = true;
						}
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to update hardware details");
						for (int i = 0; i < noOFHardwares; i++) {
							try {
								JSONObject hardware = updatedHardwares.getJSONObject(i);
								// Updated entries bind to distinct stored components through
								// processedCompIds.
								updateHardwareData(hardware, hwClassID, columnList, null, i, processedCompIds);
							} catch (NullPointerException e) {
								SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while updating modified hardware data : ", e);
							}
						}
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed updating modified hardwares");
					}
				}
				// Adds went to the add DataObject; this merge carries the deletions and edits into
				// the scan's update DataObject.
				if (getHardwareUpdateDO() != null) {
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(getHardwareUpdateDO());
				}
				if (InvLogger.getInstance() != null) {
					InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(hwClassID), recordCounts);
				}
			} else {
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Data absent for hardwares from agent");
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Hardware data merged to update DataObject" + isMerged);
			return lisHistory;
		} catch (JSONException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while populating hardware data : " + hwName, e);
			throw new SyMException(1001, e);
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while populating hardware data : " + hwName, e);
			throw new SyMException(1001, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating hardware data : " + hwName, e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * <code>populateDiffUserHWData</code> is used to populate user based hardware data where only difference in data is sent from agent
	 * @param inventoryData
	 * @param hardwareObject
	 * @param hwClassID
	 * @param hwName
	 * @param alertType
	 */
	private JSONArray populateDiffUserHWData(JSONObject inventoryData, DataObject hardwareObject, int hwClassID, String hwName, int alertType) throws SyMException {
		String sourceMethod = "populateDiffUserHWData";
		boolean isMerged = false;
		JSONArray lisHistory = new JSONArray();
		ArrayList columnList = InvDBUtil.getInvTableColumnList(hwClassID);
		// User and component mappings are refreshed before any entry is handled, because
		// addHardwareData, getComponentIDs and getInvHWComponentRow read them from the cache.
		InvSystemUsersDataPopulator.mapUsers(inventoryData);
		inventoryBasePopulator.getInvSystemUsersDataPopulator().mapUserComponent();
		updateHardwareUpdateDO(new WritableDataObject());
		HashMap processedCompIds = new HashMap();

		try {
			int recordCounts = 0;
			// Same "0", "1", "2" layout as the machine-wide diff, but each value is an object
			// keyed by user SID whose values are item arrays; "3" holds unchanged items.
			JSONObject hardwareData = inventoryData.optJSONObject(Integer.toString(hwClassID));
			if (hardwareData != null) {
				if (hardwareData.has("0")) {
					JSONObject addedHardwares = hardwareData.optJSONObject("0");
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate added hardware for...." + hwName);
					if (addedHardwares != null && addedHardwares.length() > 0) {
						Iterator<String> sidIte = addedHardwares.keys();
						while (sidIte.hasNext()) {
							String sid = sidIte.next();
							JSONArray hardwaresForSID = addedHardwares.optJSONArray(sid);
							if (hardwaresForSID != null) {
								int noOFHardwares = hardwaresForSID.length();
								recordCounts = recordCounts + noOFHardwares;
								for (int i = 0; i < noOFHardwares; i++) {
									try {
										JSONObject hardware = hardwaresForSID.getJSONObject(i);
										String hardwareName = InventoryDataHandler.getHWName(hardware, hwClassID);
										if ((!hardwareName.equalsIgnoreCase("/")) || (hwClassID != 4)) {
											JSONObject addedHash = addHardwareData(hardware, columnList, hwClassID, sid, i);
											if (addedHash != null && addedHash.length() > 0 && alertType != 0 && alertType != 2) {
												lisHistory.put(addedHash);
											}
										}
									} catch (NullPointerException e) {
										SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while adding new hardware data : ", e);
									}
								}
							}
						}
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating added hardware for...." + hwName);
					}
				}
				if (hardwareData.has("1")) {
					JSONObject removedHardwares = hardwareData.optJSONObject("1");
					SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate removed hardware");
					if (removedHardwares != null && removedHardwares.length() > 0) {
						if (!isMerged) {
							getHardwareUpdateDO().merge(hardwareObject);
							isMerged = true;
						}
						Iterator<String> sidIte = removedHardwares.keys();
						while (sidIte.hasNext()) {
							String sid = sidIte.next();
							JSONArray hardwaresForSID = removedHardwares.optJSONArray(sid);
							if (hardwaresForSID != null) {
								int noOFHardwares = hardwaresForSID.length();
								recordCounts = recordCounts + noOFHardwares;
								for (int i = 0; i < noOFHardwares; i++) {
									try {
										JSONObject hardware = hardwaresForSID.getJSONObject(i);
										// Passing the SID limits the deletion to components linked
										// to that user, when the user has any.
										JSONObject deletedHash = deleteHardwareData(hardware, hwClassID, sid);
										if (deletedHash != null && deletedHash.length() > 0 && alertType != 1 && alertType != 2) {
											lisHistory.put(deletedHash);
										}
									} catch (NullPointerException e) {
										SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while deleting removed hardware data : ", e);
									}
								}
							}
						}
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed deleting removed hardwares");
					}
				}
				if (hardwareData.has("2")) {
					JSONObject updatedHardwares = hardwareData.optJSONObject("2");
					if (updatedHardwares != null && updatedHardwares.length() > 0) {
						if (!isMerged) {
							getHardwareUpdateDO().merge(hardwareObject);
							isMerged = true;
						}
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to update hardware details");
						Iterator<String> sidIte = updatedHardwares.keys();
						while (sidIte.hasNext()) {
							String sid = sidIte.next();
							JSONArray hardwaresForSID = updatedHardwares.optJSONArray(sid);
							if (hardwaresForSID != null) {
								int noOFHardwares = hardwaresForSID.length();
								recordCounts = recordCounts + noOFHardwares;
								for (int i = 0; i < noOFHardwares; i++) {
									try {
										JSONObject hardware = hardwaresForSID.getJSONObject(i);
										updateHardwareData(hardware, hwClassID, columnList, sid, i, processedCompIds);
									} catch (NullPointerException e) {
										SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while updating modified hardware data : ", e);
									}
								}
							}
						}
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed updating modified hardwares");
					}
				}
				// This merge must come before the "3" branch, because populateUserHWData replaces
				// the update DataObject for each SID.
				if (getHardwareUpdateDO() != null) {
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(getHardwareUpdateDO());
				}
				if (hardwareData.has("3")) {
					JSONObject unchangedHardwares = hardwareData.optJSONObject("3");
					if (unchangedHardwares != null && unchangedHardwares.length() > 0) {
						// Unchanged items go through the full per-user reconciliation, which also
						// deletes stored components of those users that the items no longer list.
						JSONArray unchangedList = populateUserHWData(unchangedHardwares, hwClassID, InvDBUtil.getInvObjectName(hwClassID), alertType);
						if (unchangedList != null && unchangedList.length() > 0) {
							for (int i = 0; i < unchangedList.length(); i++) {
								lisHistory.put(unchangedList.getJSONObject(i));
							}
						}
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed checking an updating the hardwares");
					}
				}
				// The count covers added, removed and updated entries; items under "3" are counted
				// by populateUserHWData's own log call.
				if (InvLogger.getInstance() != null) {
					InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(hwClassID), recordCounts);
				}
			} else {
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Data absent for hardwares from agent");
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Hardware data merged to update DataObject" + isMerged);
			return lisHistory;
		} catch (JSONException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while populating hardware data : " + hwName, e);
			throw new SyMException(1001, e);
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while populating hardware data : " + hwName, e);
			throw new SyMException(1001, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating hardware data : " + hwName, e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * Builds the rows for one new component into the add DataObject and returns its history entry.
	 * A null item, or a name that matches the empty check, returns an empty JSONObject.
	 */
	private JSONObject addHardwareData(JSONObject hardwareData, ArrayList columnList, int hwType, String sid, int index) throws SyMException {
		String sourceMethod = "addHardwareData";
		// History operation code: stays 1 when the hardware model is already stored and becomes 4
		// when a new InvHW row has to be built.
		int operationType = 1;
		JSONObject addedHardwares = new JSONObject();
		try {
			if (hardwareData != null) {
				String hardwareName = InventoryDataHandler.getHWName(hardwareData, hwType);
				String deviceId = InventoryDataHandler.getDeviceID(hardwareData, hwType);
				Object manufacturerId = inventoryBasePopulator.getInventoryDataHandler().getManufacturerID(hardwareData, hwType);
				int propertyID = InvObject.getManufacturerPropertyID(hwType);
				String strMfgName = InventoryDataHandler.getManufacturerName(hardwareData, propertyID);
				// When this check holds nothing is added, and the empty JSONObject is returned,
				// which callers skip because its length is 0.
				if (hardwareName == "") {
					SyMLogger.info(logger, sourceClass, sourceMethod, "HW Name retrieved is (empty). So continuing without processing");
				} else {
					// An existing model is reused, so several components can share one InvHW row
					// and its HW_ID.
					Row hardwareRow = inventoryBasePopulator.getInventoryDataHandler().getHardwareRow(getHardwareUpdateDO(), hardwareName, hwType, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), strMfgName);
					if (hardwareRow == null) {
						operationType = 4;
						hardwareRow = new Row("InvHW");
						hardwareRow = inventoryBasePopulator.getInventoryDataHandler().getInvHWRow(hardwareRow,
								hardwareName, hwType, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), manufacturerId);
					}
					// Each added item gets its own InvComponent row; its COMPONENT_ID and
					// COMPUTER_ID are copied into the InvHWComponent row below.
					Row newComponentRow = inventoryBasePopulator.getInventoryDataHandler().createInvComponentRow(hardwareCategory);
					Row newHWCompRow = new Row("InvHWComponent");
					newHWCompRow.set("COMPONENT_ID", newComponentRow.get("COMPONENT_ID"));
					newHWCompRow.set("COMPUTER_ID", newComponentRow.get("COMPUTER_ID"));
					newHWCompRow.set("HW_ID", hardwareRow.get("HW_ID"));
					// Type 22 gets no status; types 12, 14 and 15 also store a status description.
					if(hwType!=22) {
						newHWCompRow.set("COMPONENT_STATUS", inventoryBasePopulator.getInventoryDataHandler().getHWComponentStatusIns(hardwareData, hwType, false));
						if(hwType==12 || hwType==14 || hwType==15) {
							newHWCompRow.set("COMPONENT_STATUS_DESCRIPTION",inventoryBasePopulator.getInventoryDataHandler().getHWComponentStatusIns(hardwareData, hwType, true));
						}
					}
					String descMWI = inventoryBasePopulator.getInventoryDataHandler().getHWComponentDescIns(hardwareData, hwType);
					// A missing description is stored as "--".
					if (descMWI == null) {
						descMWI = "--";
					}
					newHWCompRow.set("COMPONENT_DESC", descMWI);
					newHWCompRow.set("DEVICE_ID", deviceId);
					Row objectRow = null;
					getHardwareAddDO().addRow(newComponentRow);
					getHardwareAddDO().addRow(newHWCompRow);
					// The cached SID-to-user-ID map; a missing cache acts as empty, so no user
					// link is written.
					Hashtable<String, Integer> userMapping = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping", 2);
					if (userMapping == null) {
						userMapping = new Hashtable<String, Integer>();
					}
					if (sid != null) {
						Object userID = userMapping.get(sid);
						// A user link is written when the SID has a user ID that is non-zero, or
						// has 0 during a user scan.
						if ((userID != null) && ((((Integer) userID).intValue() != 0) || inventoryBasePopulator.getInventoryDataPopulator().getUserScan())) {
							Hashtable<String, Object> userComponentMapping = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping", 2);
							if (userComponentMapping == null) {
								userComponentMapping = new Hashtable<String, Object>();
							}
							Row hwUserRow = new Row("InvHWInstalledToUserRel");
							SyMLogger.debug(logger, sourceClass, sourceMethod, "userMapping.get(user_id) : " + userComponentMapping.get(sid));
							hwUserRow.set("HW_INSTALLED_ID", newComponentRow.get("COMPONENT_ID"));
							// USER_COMPONENT_ID is taken as found in the cached
							// userComponentMapping, null if the SID has no entry there.
							hwUserRow.set("USER_COMPONENT_ID", userComponentMapping.get(sid));
							getHardwareAddDO().addRow(hwUserRow);
						}
					}
					// Types 14, 6, 26 and 10 get no per-class detail row; for the rest
					// createInvRowByClassID builds one from the item and the column list, and null
					// means none is added.
					if ((hwType != 14) && (hwType != 6) && (hwType != 26) && (hwType != 10)) {
						objectRow = inventoryBasePopulator.getInventoryDataHandler().createInvRowByClassID(hardwareData, hwType, columnList, index);
						if (objectRow != null) {
							objectRow.set("COMPONENT_ID", newComponentRow.get("COMPONENT_ID"));
							getHardwareAddDO().addRow(objectRow);
						}
					}
					// The history entry describes the new component with the operation code chosen
					// above and the current hwSize values.
					addedHardwares = constructHWHistory(hardwareRow, newHWCompRow, operationType, strMfgName);
				}
			}
			return addedHardwares;
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while populating hardware data : ", e);
			throw new SyMException(1001, e);
		} catch (SyMException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while populating hardware data : ", e);
			throw new SyMException(1001, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating hardware data : ", e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * Finds the stored component for a reported item and copies changed status, description and
	 * detail values onto it in the update DataObject. When no InvHW row matches by name, type and
	 * manufacturer ID, the old component is deleted and the item added again.
	 */
	private void updateHardwareData(JSONObject hardwareData, int hwType, ArrayList columnsList, String sid, int index, HashMap processedCompIds) throws SyMException {
		String sourceMethod = "updateHardwareData";
		try {
			if (hardwareData != null) {
				String hardwareName = InventoryDataHandler.getHWName(hardwareData, hwType);
				String deviceId = InventoryDataHandler.getDeviceID(hardwareData, hwType);
				// Matching here uses the manufacturer ID, while the lookups in the population
				// paths use the manufacturer name; a change of maker falls through to the
				// delete-and-add branch below.
				Long manufacturerID = inventoryBasePopulator.getInventoryDataHandler().getMaufacturerId(hardwareData, hwType);
				Criteria updateCriteria = new Criteria(new Column("InvHW", "HW_NAME"), hardwareName, 0);
				updateCriteria = updateCriteria.and(new Criteria(new Column("InvHW", "COMPONENT_TYPE"), Integer.valueOf(hwType), 0));
				updateCriteria = updateCriteria.and(new Criteria(new Column("InvHW", "MANUFACTURER_ID"), manufacturerID, 0));
				Iterator iterator = getHardwareUpdateDO().getRows("InvHW", updateCriteria);
				if (iterator != null && iterator.hasNext()) {
					Row hwRow = (Row) iterator.next();
					if (hwRow != null) {
						Criteria hwCri = new Criteria(new Column("InvHWComponent", "HW_ID"), hwRow.get("HW_ID"), 0);
						hwCri = hwCri.and(new Criteria(new Column("InvHWComponent", "DEVICE_ID"), deviceId, 0));
						// For a user, the component search is narrowed to that user's linked
						// components; when the user has none, no narrowing is applied.
						if (sid != null) {
							ArrayList componentIDs = getComponentIDs(getHardwareUpdateDO(), sid);
							if (!componentIDs.isEmpty()) {
								hwCri = hwCri.and(new Criteria(new Column("InvHWComponent", "COMPONENT_ID"), componentIDs.toArray(), 8));
							}
						}
						Iterator hwCompIte = getHardwareUpdateDO().getRows("InvHWComponent", hwCri);
						if ((hwCompIte != null) && (hwCompIte.hasNext())) {
							Row hwCompRow = (Row) hwCompIte.next();
							// skip component rows already handled in this run
							while (processedCompIds.containsKey(hwCompRow.get("COMPONENT_ID"))
									&& hwCompIte.hasNext()) {
								hwCompRow = (Row) hwCompIte.next();
							}
							if (hwCompRow != null) {
								Long compID = (Long) hwCompRow.get("COMPONENT_ID");
								// Claiming the component here is what lets getHWCompRow and later
								// calls in the same run pass over it.
								processedCompIds.put(compID, compID);
								// isComponentRowModified edits hwCompRow in place and returns it
								// when a status or description changed.
								Row newCompRow = isComponentRowModified(hwCompRow, hwType, hardwareData);
								if (newCompRow != null) {
									hwCompRow.setAll(newCompRow.getValues());
									getHardwareUpdateDO().updateRow(hwCompRow);
								}
								getHardwareUpdateDO().updateRow(hwCompRow);
								// Same type exclusion as addHardwareData: only types that get a
								// detail row have it compared and updated.
								if ((hwType != 14) && (hwType != 6) && (hwType != 26) && (hwType != 10)) {
									String strTable = InvDBUtil.getTableName(hwType);
									if (strTable != null) {
										Column column = Column.getColumn(strTable, "COMPONENT_ID");
										Criteria criteria = new Criteria(column, compID, 0);
										Row dbRow = getHardwareUpdateDO().getRow(strTable, criteria);
										// Null comes back when the generic path finds no change or
										// no detail row exists; the per-type checkers return the
										// row even when unchanged, so it is then always passed to
										// updateRow.
										dbRow = updateModifiedHWDetails(hardwareData, hwType, dbRow, columnsList, index);
										if (dbRow != null) {
											getHardwareUpdateDO().updateRow(dbRow);
										}
									}
								}
							}
						}
					}
				} else {
					// No InvHW row matched by name, type and manufacturer ID, so the name alone is
					// tried; if found, the stored maker name is read from the database for the
					// removal's history, the old component is deleted and the item is added
					// afresh. A card stored under maker A and now reported under maker B is
					// removed and re-added this way.
					Row hwRow = getHardwareUpdateDO().getRow("InvHW", new Criteria(new Column("InvHW", "HW_NAME"), hardwareName, 0));
					if (hwRow != null) {
						Long manufacturerIDInDB = (Long) hwRow.get("MANUFACTURER_ID");
						DataObject manufacDO = DataAccess.get("InvManufacturer", new Criteria(new Column("InvManufacturer", "MANUFACTURER_ID"), manufacturerIDInDB, 0));
						Row manufacRow = manufacDO.getRow("InvManufacturer");
						String manufacNameInDB = (String) manufacRow.get("MANUFACTURER_NAME");
						deleteHardware(hardwareName, deviceId, hwType, manufacNameInDB, sid);
						addHardwareData(hardwareData, columnsList, hwType, sid, index);
					}
				}
			}
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while updating hardware data : ", e);
			throw new SyMException(1001, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while updating hardware data : ", e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * The Method has to modified regarding which fields are to be marked as modified.
	 */
	private Row isComponentRowModified(Row hwCompRow, int hwType, JSONObject hardwareData) {
		boolean toBeUpdated = false;
		// Type 22 has no status columns, so only its description is compared.
		if(hwType!=22) {
			String status = inventoryBasePopulator.getInventoryDataHandler().getHWComponentStatusIns(hardwareData, hwType, false);
			// A null status from the item leaves the stored status as it is; the same holds for
			// the description checks below.
			if (status != null && !hwCompRow.get("COMPONENT_STATUS").toString().equals(status)) {
				hwCompRow.set("COMPONENT_STATUS", status);
				toBeUpdated = true;
			}
			if (hwType == 12 || hwType==14 || hwType==15) {
				String statusDesc =inventoryBasePopulator.getInventoryDataHandler().getHWComponentStatusIns(hardwareData, hwType, true);
				if(statusDesc!=null && !hwCompRow.get("COMPONENT_STATUS_DESCRIPTION").toString().equals(statusDesc)) {
					hwCompRow.set("COMPONENT_STATUS_DESCRIPTION", statusDesc);
					toBeUpdated = true;
				}
			}
		}
		String descInWMI = inventoryBasePopulator.getInventoryDataHandler().getHWComponentDescIns(hardwareData, hwType);
		if (descInWMI != null && !hwCompRow.get("COMPONENT_DESC").toString().equals(descInWMI)) {
			hwCompRow.set("COMPONENT_DESC", descInWMI);
			toBeUpdated = true;
		}
		// Null tells updateHardwareData there is nothing to copy back.
		if(toBeUpdated) {
			return hwCompRow;
		}
		return null;
	}

	/**
	 * Resolves name, device ID and manufacturer name from the item and hands them to
	 * deleteHardware; a null item returns an empty JSONObject.
	 */
	private JSONObject deleteHardwareData(JSONObject hardwareData, int hwType, String sid) throws SyMException {
		String sourceMethod = "deleteHardwareData";
		JSONObject lisDeletedHistory = new JSONObject();
		try {
			if (hardwareData != null) {
				String hardwareName = InventoryDataHandler.getHWName(hardwareData, hwType);
				String deviceId = InventoryDataHandler.getDeviceID(hardwareData, hwType);
				int propertyID = InvObject.getManufacturerPropertyID(hwType);
				String strMfgName = InventoryDataHandler.getManufacturerName(hardwareData, propertyID);
				lisDeletedHistory = deleteHardware(hardwareName, deviceId, hwType, strMfgName, sid);
			}
			return lisDeletedHistory;
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while deleting hardware data : ", e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * Deletes at most one stored component: the first InvHW row with this name and type, then its
	 * first InvHWComponent row with this device ID, narrowed to the SID's components when given.
	 * The manufacturer name is used only in the history entry; when nothing matches, an empty
	 * JSONObject is returned.
	 */
	private JSONObject deleteHardware(String hardwareName, String deviceId, int hwType, String strMfgName, String sid) throws SyMException {
		String sourceMethod = "deleteHardware";
		JSONObject lisDeletedHistory = new JSONObject();
		try {
			Criteria deleteCriteria = new Criteria(new Column("InvHW", "HW_NAME"), hardwareName, 0);
			deleteCriteria = deleteCriteria.and(new Criteria(new Column("InvHW", "COMPONENT_TYPE"), Integer.valueOf(hwType), 0));
			// InvHW is read from a clone, while the deletion below runs on the live update
			// DataObject.
			DataObject hardwareDataObject = (DataObject) getHardwareUpdateDO().clone();
			Iterator hwRowIte = hardwareDataObject.getRows("InvHW", deleteCriteria);
			if (hwRowIte != null && hwRowIte.hasNext()) {
				Row hwRow = (Row) hwRowIte.next();
				if (hwRow != null) {
					Object hwId = hwRow.get("HW_ID");
					deleteCriteria = new Criteria(new Column("InvHWComponent", "HW_ID"), hwId, 0).and(new Criteria(new Column("InvHWComponent", "DEVICE_ID"), deviceId, 0));
					if (sid != null) {
						ArrayList componentIDs = getComponentIDs(getHardwareUpdateDO(), sid);
						if (!componentIDs.isEmpty()) {
							deleteCriteria = deleteCriteria.and(new Criteria(new Column("InvHWComponent", "COMPONENT_ID"), componentIDs.toArray(), 8));
						}
					}
					Iterator iterator = getHardwareUpdateDO().getRows("InvHWComponent", deleteCriteria);
					if (iterator != null && iterator.hasNext()) {
						Row hwcompRow = (Row) iterator.next();
						if (hwcompRow != null) {
							deleteCriteria = new Criteria(new Column("InvComponent", "COMPONENT_ID"), hwcompRow.get("COMPONENT_ID"), 0);
							// History and the removal alert are produced before the row is
							// deleted, while its values can still be read.
							lisDeletedHistory = constructHWHistory(hwRow, hwcompRow, 3, strMfgName);
							logRemovedHardwares((Long) hwcompRow.get("COMPONENT_ID"), hwType, deviceId, hwRow);
							// Only the InvComponent row is deleted here, matched by COMPONENT_ID.
							getHardwareUpdateDO().deleteRows("InvComponent", deleteCriteria);
						}
					}
				}
			}
			return lisDeletedHistory;
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while deleting hardware data : ", e);
			throw new SyMException(1001, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while deleting hardware data : ", e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * Collects the HW_INSTALLED_ID values of InvHWInstalledToUserRel rows pointing at the SID's
	 * user component, read from dataObject or, when that is null, from the scan's update
	 * DataObject. An SID missing from the cache gives an empty list, which callers treat as no
	 * narrowing.
	 */
	private ArrayList getComponentIDs(DataObject dataObject, String sid) throws SyMException {
		String sourceMethod = "getComponentIds";
		ArrayList compIDs = new ArrayList();
		try {
			if (dataObject == null) {
				dataObject = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO();
			}
			Hashtable<String, Object> userComponentMapping = (Hashtable<String, Object>) ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping", 2);
			if (userComponentMapping == null) {
				userComponentMapping = new Hashtable<String, Object>();
			}
			Object userCompID = userComponentMapping.get(sid);
			if (userCompID != null) {
				Criteria criteria = new Criteria(new Column("InvHWInstalledToUserRel", "USER_COMPONENT_ID"), userCompID, 0);
				Iterator iterator = dataObject.getRows("InvHWInstalledToUserRel", criteria);
				if (iterator != null) {
					while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						compIDs.add(row.get("HW_INSTALLED_ID"));
					}
				}
			}
			return compIDs;
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while getting mapped hardwares for user : ", e);
			throw new SyMException(1001, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting mapped hardwares for user : ", e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * Builds one history entry through InvHistoryHandler; the current hwSize map is passed along,
	 * so size values set just before the call belong to this entry.
	 */
	private JSONObject constructHWHistory(Row hwRow, Row hwcompRow, int operationType, String strMfgName) throws SyMException {
		String sourceMethod = "constructHWHistory";
		JSONObject hash = new JSONObject();
		try {
			// A new handler is made for each entry, bound to the current computer name.
			InvHistoryHandler historyObj = new InvHistoryHandler(inventoryBasePopulator.getInventoryDataPopulator().getComputerName());
			hash = historyObj.getHWAuditData(null, null, null, hwRow, null, operationType, hwcompRow, strMfgName, hwSize);
			return hash;
		} catch (SyMException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while constructing hardware history data : ", e);
			throw new SyMException(1001, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while constructing hardware history data : ", e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * Dispatches on type to a field-by-field checker; other types are parsed into a fresh row and
	 * compared as a whole by isHWDataModified. Types 14, 6, 26 and 10, or a null stored row, give
	 * null.
	 */
	private Row updateModifiedHWDetails(JSONObject hardwareData, int hwType, Row dbRow, ArrayList columnsList, int index) throws SyMException {
		String sourceMethod = "updateModifiedHWDetails";
		Row updatedRow = null;
		try {
			if ((hwType != 14) && (hwType != 6) && (hwType != 26) && (hwType != 10) && (dbRow != null)) {
				if (hwType == 25) {
					updatedRow = isPrinterDataModified(hardwareData, dbRow);
				} else if (hwType == 3) {
					updatedRow = isProcessorDataModified(hardwareData, dbRow);
				} else if (hwType == 22) {
					updatedRow = isNWAdapterDataModified(hardwareData, dbRow);
					// Type 22 also appends the component ID and a comma to the shared
					// hwComponentsUpdated buffer each time it is checked, changed or not.
					InvDataPopulator.hwComponentsUpdated.append(dbRow.get("COMPONENT_ID") + ",");
				} else if (hwType == 7) {
					updatedRow = isVideoControllerDataModified(hardwareData, dbRow);
				} else if (hwType == 9) {
					updatedRow = isModemDataModified(hardwareData, dbRow);
				} else if (hwType == 2) {
					updatedRow = isBIOSDataModified(hardwareData, dbRow);
				}
				else if (hwType == 36) {
                    updatedRow = isMotherBoardDataModified(hardwareData, dbRow);
                }
				else if (hwType == 37) {
                    updatedRow = isMappedDriveDataModified(hardwareData, dbRow);
                } else {
					Row parsedRow = inventoryBasePopulator.getInventoryDataHandler().createInvRowByClassID(hardwareData, hwType, columnsList, index);
					if (parsedRow != null) {
						// The stored row's COMPONENT_ID is kept, so setAll cannot move the detail
						// row to another component.
						if (isHWDataModified(hwType, dbRow, parsedRow)) {
							parsedRow.set("COMPONENT_ID", dbRow.get("COMPONENT_ID"));
							dbRow.setAll(parsedRow.getValues());
							updatedRow = dbRow;
						}
					}
				}
			}
			return updatedRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Copies each reported printer field over the stored one when they differ and returns the
	 * stored row in every case. Placeholders "--", "-" and the empty string become 0 for number
	 * fields and false for flags; any other non-number makes new Integer throw, which is logged
	 * and rethrown.
	 */
	private static Row isPrinterDataModified(JSONObject hardwareData, Row dbRow) throws Exception {
		String sourceMethod = "isPrinterDataModified";
		try {
			boolean bVal = false;
			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2502);
			if (temp.compareTo((String) dbRow.get("DRIVER_NAME")) != 0) {
				bVal = true;
				dbRow.set("DRIVER_NAME", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2503);
			if (temp.compareTo((String) dbRow.get("PORT_NAME")) != 0) {
				// PORT_NAME is trimmed to the column's length before it is stored.
				int printerPortLen = InvDBUtil.getColumnLength("InvPrinter", "PORT_NAME");
				temp = InvDBUtil.getTrimmedValue(temp, printerPortLen);
				bVal = true;
				dbRow.set("PORT_NAME", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2504);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("HORIZONTAL_RESOLUTION")).intValue() != (new Integer(temp)).intValue()) {
				bVal = true;
				dbRow.set("HORIZONTAL_RESOLUTION", new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2505);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("VERTICAL_RESOLUTION")).intValue() != (new Integer(temp)).intValue()) {
				bVal = true;
				dbRow.set("VERTICAL_RESOLUTION", new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2506);
			if (temp.compareTo((String) dbRow.get("LOCATION")) != 0) {
				bVal = true;
				dbRow.set("LOCATION", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2507);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("PRINTER_STATE")).intValue() != (new Integer(temp)).intValue()) {
				bVal = true;
				dbRow.set("PRINTER_STATE", new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2508);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("PRINTER_STATUS")).intValue() != (new Integer(temp)).intValue()) {
				bVal = true;
				dbRow.set("PRINTER_STATUS", new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2509);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "false";
			}
			if (((Boolean) dbRow.get("IS_SHARED_PRINTER")).booleanValue() != (Boolean.valueOf(temp)).booleanValue()) {
				bVal = true;
				dbRow.set("IS_SHARED_PRINTER", Boolean.valueOf(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2510);
			if (temp.compareTo((String) dbRow.get("SERVER_NAME")) != 0) {
				bVal = true;
				dbRow.set("SERVER_NAME", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2513);
			// DEFAULT also treats "Unknown" as false.
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0 || temp.compareTo("Unknown") == 0) {
				temp = "false";
			}
			if (((Boolean) dbRow.get("DEFAULT")).booleanValue() != (Boolean.valueOf(temp)).booleanValue()) {
				bVal = true;
				dbRow.set("DEFAULT", Boolean.valueOf(temp));
			}
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
	}

	/**
	 * Same pattern as the printer checker, applied to processor columns; the stored row is
	 * returned whether or not anything changed.
	 */
	private static Row isProcessorDataModified(JSONObject hardwareData, Row dbRow) throws Exception {
		String sourceMethod = "isProcessorDataModified";
		try {
			boolean bVal = false;
			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 303);
			// StringUtils.isNumeric rejects empty, signed and decimal strings, so "" or "2.4" is
			// read as 0.
			if (temp == null || ((temp != null) && !StringUtils.isNumeric(temp.trim()))) {
				temp = "0";
			}
			if (((Integer) dbRow.get("CLOCK_SPEED")).intValue() != (new Integer(temp)).intValue()) {
				bVal = true;
				dbRow.set("CLOCK_SPEED", new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 305);
			if (temp.compareTo((String) dbRow.get("STEPPING")) != 0) {
				bVal = true;
				dbRow.set("STEPPING", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 306);
			if (temp != null) {

				// A blank or "--" family is stored as Other; otherwise the reported value is
				// looked up in the database and replaced by the result when that is non-empty.
				String processorFamily = (!temp.trim().equalsIgnoreCase("")) && (!temp.trim().equalsIgnoreCase("--")) ? InvWMIDataHandler.getProcessorFamilyFromDB(temp) : "Other";
				if ((processorFamily != null) && (processorFamily.trim().length() > 0)) {
					temp = processorFamily;
				}
				if (temp.compareTo((String) dbRow.get("FAMILY")) != 0) {
					bVal = true;
					dbRow.set("FAMILY", temp);
				}
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 307);
			if (temp.compareTo((String) dbRow.get("CHIP_SOCKET_TYPE")) != 0) {
				bVal = true;
				dbRow.set("CHIP_SOCKET_TYPE", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 308);
			if (temp.compareTo((String) dbRow.get("VOLTAGE_CAPABILITY")) != 0) {
				bVal = true;
				dbRow.set("VOLTAGE_CAPABILITY", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 310);
			if (temp.compareTo((String) dbRow.get("VERSION")) != 0) {
				bVal = true;
				dbRow.set("VERSION", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 313);
			if (temp == null || (temp != null && !StringUtils.isNumeric(temp.trim()))) {
				temp = "0";
			}
			try{
				// The inner catch keeps one bad core count, such as a null stored value, from
				// failing the whole row: NO_OF_CORES is set to 0 and the remaining fields are
				// still checked.
				if ((((Integer) dbRow.get("NO_OF_CORES")).intValue()) != (new Integer(temp)).intValue()) {
					bVal = true;
					dbRow.set("NO_OF_CORES", new Integer(temp));
				}
			}catch(Exception e){
				dbRow.set("NO_OF_CORES",0);
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting processor cores from database or from wmi DO. 0 will be inserted instead",e);
				SyMLogger.debug(logger, sourceClass, sourceMethod, "the value from the wmi DO is "+ temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 314);
			// A null reported architecture leaves the stored value alone; otherwise a differing
			// value is converted by getProcessorArchitecture before it is stored.
			if ((temp != null) && (temp.compareTo((String)dbRow.get("ARCHITECTURE")) != 0) ) {
				bVal = true;
				String processorArchitecture = InvWMIDataHandler.getProcessorArchitecture(temp);
				dbRow.set("ARCHITECTURE", processorArchitecture);
			}
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
	}

	/**
	 * Network adapter checker in the same pattern: DHCP times and INDEX are compared as longs, the
	 * DHCP and primary flags as booleans with placeholders read as false, text fields exactly; the
	 * stored row is always returned.
	 */
	private static Row isNWAdapterDataModified(JSONObject hardwareData, Row dbRow) throws Exception {
		String sourceMethod = "isNWAdapterDataModified";
		try {
			boolean bVal = false;
			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2203);
			if (temp.compareTo((String) dbRow.get("DNS_DOMAIN")) != 0) {
				bVal = true;
				dbRow.set("DNS_DOMAIN", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2204);
			if (temp.compareTo((String) dbRow.get("DNS_HOST_NAME")) != 0) {
				bVal = true;
				dbRow.set("DNS_HOST_NAME", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2205);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "false";
			}
			if (((Boolean) dbRow.get("IS_DHCP_ENABLED")).booleanValue() != (Boolean.valueOf(temp)).booleanValue()) {
				bVal = true;
				dbRow.set("IS_DHCP_ENABLED", Boolean.valueOf(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2207);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Long) dbRow.get("DHCP_EXPIRED")).longValue() != (new Long(temp)).longValue()) {
				bVal = true;
				dbRow.set("DHCP_EXPIRED", new Long(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2206);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Long) dbRow.get("DHCP_LEASE_OBTAINED")).longValue() != (new Long(temp)).longValue()) {
				bVal = true;
				dbRow.set("DHCP_LEASE_OBTAINED", new Long(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2208);
			if (temp.compareTo((String) dbRow.get("DHCP_SERVER")) != 0) {
				bVal = true;
				dbRow.set("DHCP_SERVER", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2209);
			if (temp.compareTo((String) dbRow.get("IP_ADDR")) != 0) {
				bVal = true;
				dbRow.set("IP_ADDR", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2219);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "false";
			}
			if (((Boolean) dbRow.get("IS_PRIMARY")).booleanValue() != (Boolean.valueOf(temp)).booleanValue()) {
				bVal = true;
				dbRow.set("IS_PRIMARY", Boolean.valueOf(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2212);
			if (temp.compareTo((String) dbRow.get("IP_SUBNET")) != 0) {
				bVal = true;
				dbRow.set("IP_SUBNET", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2210);
			if (temp.compareTo((String) dbRow.get("DEFAULT_IP_GATEWAY")) != 0) {
				bVal = true;
				dbRow.set("DEFAULT_IP_GATEWAY", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2218);
			if (temp.compareTo((String) dbRow.get("NET_CONNECTION_STATUS")) != 0) {
				bVal = true;
				dbRow.set("NET_CONNECTION_STATUS", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2214);
			if ("--".equalsIgnoreCase(temp) || "-".equalsIgnoreCase(temp) || "".equalsIgnoreCase(temp)) {
				temp = "0";
			}
			if (((Long) dbRow.get("INDEX")).longValue() != (new Long(temp)).longValue()) {

				bVal = true;
				dbRow.set("INDEX", new Long(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 2215);
			// A missing DNS search order is stored as "--".
			if (null == temp) {
				temp = "--";
			}
			if (temp.compareTo((String) dbRow.get("DNS_SERVER_SEARCH_ORDER")) != 0) {
				bVal = true;
				dbRow.set("DNS_SERVER_SEARCH_ORDER", temp);
			}
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
	}

	/**
	 * Video controller checker: adapter RAM and install date are compared as longs, resolutions as
	 * ints, with placeholders read as 0, and text fields exactly; the stored row is always
	 * returned.
	 */
	private static Row isVideoControllerDataModified(JSONObject hardwareData, Row dbRow) throws Exception {
		String sourceMethod = "isVideoControllerDataModified";
		try {
			boolean bVal = false;

			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 702);
			if (temp.compareTo((String) dbRow.get("COMPATIBILITY")) != 0) {
				bVal = true;
				dbRow.set("COMPATIBILITY", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 703);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Long) dbRow.get("ADAPTER_RAM")).longValue() != (new Long(temp)).longValue()) {
				bVal = true;
				dbRow.set("ADAPTER_RAM", new Long(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 704);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("HORIZONTAL_RESOLUTION")).intValue() != (new Integer(temp)).intValue()) {
				bVal = true;
				dbRow.set("HORIZONTAL_RESOLUTION", new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 705);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("VERTICAL_RESOLUTION")).intValue() != (new Integer(temp)).intValue()) {
				bVal = true;
				dbRow.set("VERTICAL_RESOLUTION", new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 706);
			if (temp.compareTo((String) dbRow.get("DRIVER_VERSION")) != 0) {
				bVal = true;
				dbRow.set("DRIVER_VERSION", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 707);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Long) dbRow.get("INSTALL_DATE")).longValue() != (new Long(temp)).longValue()) {
				bVal = true;
				dbRow.set("INSTALL_DATE", new Long(temp));
			}
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
	}

	/**
	 * Modem checker: baud rates are compared as ints with placeholders read as 0, the text fields
	 * by exact comparison; the stored row is always returned.
	 */
	private static Row isModemDataModified(JSONObject hardwareData, Row dbRow) throws Exception {
		String sourceMethod = "isModemDataModified";
		try {
			boolean bVal = false;
			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 902);
			if (temp.compareTo((String) dbRow.get("TYPE")) != 0) {
				bVal = true;
				dbRow.set("TYPE", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 903);
			if (temp.compareTo((String) dbRow.get("ATTACHED_TO_PORT")) != 0) {
				bVal = true;
				dbRow.set("ATTACHED_TO_PORT", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 904);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("MAX_BAUD_RATE_TO_PHONE")).intValue() != (new Integer(temp)).intValue()) {
				bVal = true;
				dbRow.set("MAX_BAUD_RATE_TO_PHONE", new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 905);
			if (temp.compareTo("--") == 0 || temp.compareTo("-") == 0 || temp.compareTo("") == 0) {
				temp = "0";
			}
			if (((Integer) dbRow.get("MAX_BAUD_RATE_TO_PORT")).intValue() != (new Integer(temp)).intValue()) {
				bVal = true;
				dbRow.set("MAX_BAUD_RATE_TO_PORT", new Integer(temp));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 906);
			if (temp.compareTo((String) dbRow.get("MODEL")) != 0) {
				bVal = true;
				dbRow.set("MODEL", temp);
			}
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
	}

	/**
	 * BIOS checker that also derives the installation year from the release date; the stored row
	 * is always returned.
	 */
	private static Row isBIOSDataModified(JSONObject hardwareData, Row dbRow) throws Exception {
		String sourceMethod = "isBIOSDataModified";
		try {
			boolean bVal = false;
			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 203);
			if (temp.compareTo((String) dbRow.get("VERSION")) != 0) {
				bVal = true;
				dbRow.set("VERSION", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 205);
			// A null or non-numeric release date is read as 0.
			if (temp == null || ((temp != null) && !StringUtils.isNumeric(temp.trim()))) {
				temp = "0";
			}
			if (((Long) dbRow.get("RELEASE_DATE")).longValue() != (new Long(temp)).longValue()) {
				bVal = true;
				dbRow.set("RELEASE_DATE", new Long(temp));
			}
			// The year comes from the release date: a year from 2000 to the current year is used
			// as is; a five-digit year starting with 20 is cut to four digits, so 20150 / 1000 is
			// 20 and yr becomes 20150 / 10 = 2015. Any other year leaves yr at 0, and 0 never
			// replaces the stored value.
			int yr = 0;
			Long dateval = new Long(temp);
			java.util.Date date = new java.util.Date(dateval.longValue());
			java.util.Calendar cobj = Calendar.getInstance();
			cobj.clear();
			cobj.setTime(date);
			java.util.Calendar cobj1 = Calendar.getInstance();
			cobj1.clear();
			cobj1.setTime(new java.util.Date(System.currentTimeMillis()));
			int releaseYr = cobj.get(Calendar.YEAR);
			if (releaseYr <= cobj1.get(Calendar.YEAR) && (releaseYr >= 2000)) {
				yr = releaseYr;
			} else {
				if (releaseYr / 1000 == 20) {
					yr = releaseYr / 10;
				}
			}
			if ((((Integer) dbRow.get("YEAR_OF_INSTALLATION")).intValue() != yr) && (yr > 0) && (yr <= cobj1.get(Calendar.YEAR))) {
				bVal = true;
				dbRow.set("YEAR_OF_INSTALLATION", new Integer(yr));
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 208);
			String dbValue = (String) dbRow.get("SMBIOS_VERSION");
			// The placeholders "--" and "-" never overwrite a stored SMBIOS version, and the
			// comparison ignores case; firmware type below follows the same rule.
			if ((!temp.equalsIgnoreCase(dbValue)) && !(temp.equalsIgnoreCase("--"))
					&& !(temp.equalsIgnoreCase("-"))) {
				bVal = true;
				dbRow.set("SMBIOS_VERSION", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 209);
			dbValue = (String) dbRow.get("FIRMWARE_TYPE");
			if ((!temp.equalsIgnoreCase(dbValue)) && !(temp.equalsIgnoreCase("--"))
					&& !(temp.equalsIgnoreCase("-"))) {
				bVal = true;
				dbRow.set("FIRMWARE_TYPE", temp);
			}
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
	}

	/**
     * Retrieves the mother board data such as Serial, Model, Product name, Version, Install date and bus types and modifies the
     * same.
     *
     * @param hardwareData
     * @param dbRow
     * @return dbRow
     * @throws Exception
     */
    private static Row isMotherBoardDataModified(JSONObject hardwareData, Row dbRow) throws Exception {
        String sourceMethod = "isMotherBoardDataModified";
        try {
            boolean bVal = false;
            String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3601);
            if ((temp.compareTo((String) dbRow.get("SERIAL_NUMBER")) != 0)) {
                bVal = true;
                dbRow.set("SERIAL_NUMBER", temp);
            }
            temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3603);
            if ((temp.compareTo((String) dbRow.get("MODEL")) != 0)) {
                bVal = true;
                dbRow.set("MODEL", temp);
            }
            temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3604);

            // PRODUCT is also rewritten whenever the reported value is "--", even if it equals the
            // stored one.
            if ((temp.compareTo((String) dbRow.get("PRODUCT")) != 0) ||
                    temp.equalsIgnoreCase("--")) {
                bVal = true;
                dbRow.set("PRODUCT", temp);
            }

            temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3607);
            if ((temp.compareTo((String) dbRow.get("VERSION")) != 0)) {
                bVal = true;
                dbRow.set("VERSION", temp);
            }
            temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3608);

            if ((temp.equalsIgnoreCase("--")) || (temp.compareTo("-") == 0) || (temp.compareTo("") == 0)) {
                temp = "0";
            }
            // A null stored install date counts as 0, so a reported placeholder, also read as 0,
            // causes no change.
            Object value = dbRow.get("INSTALL_DATE");

            Long tempIns = Long.parseLong(temp);
            Long insDate;

            if (value != null) {
                insDate = Long.parseLong(String.valueOf(value));
            } else {
                insDate = 0L;
            }
            if (insDate.compareTo(tempIns) != 0) {
                bVal = true;
                dbRow.set("INSTALL_DATE", tempIns);
            }

            temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3605);
            if ((temp.compareTo((String) dbRow.get("PART_NUMBER")) != 0)) {
                bVal = true;
                dbRow.set("PART_NUMBER", temp);
            }

            temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3606);

            // Missing hosting-board values default to true on both sides, so a placeholder against
            // a null stored value is no change.
            if ((temp.compareTo("--") == 0) || (temp.compareTo("-") == 0) || (temp.compareTo("") == 0)) {
                temp = "true";
            }
            Boolean tempHos = Boolean.parseBoolean(temp);

            value = dbRow.get("HOSTING_BOARD");
            Boolean dbHos = (value!=null) ? Boolean.parseBoolean(String.valueOf(value)) : Boolean.TRUE;

            if (dbHos != tempHos) {
                bVal = true;
                dbRow.set("HOSTING_BOARD", tempHos);
            }
            temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3610);
            if ((temp.compareTo((String) dbRow.get("PRIMARY_BUS_TYPE")) != 0)) {
                bVal = true;
                dbRow.set("PRIMARY_BUS_TYPE", temp);
            }

            temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3611);
            if ((temp.compareTo((String) dbRow.get("SECONDARY_BUS_TYPE")) != 0)) {
                bVal = true;
                dbRow.set("SECONDARY_BUS_TYPE", temp);
            }

            return dbRow;

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
            throw ex;
        }

    }

	/**
	 * Mapped drive checker: text fields by exact comparison, PERSISTENT as a boolean defaulting to
	 * true, FREE_SPACE and SIZE as trimmed longs with a null stored value read as 0; the stored
	 * row is always returned.
	 */
	private static Row isMappedDriveDataModified(JSONObject hardwareData, Row dbRow) throws Exception {
		String sourceMethod = "isMappedDriveDataModified";
		try {
			boolean bVal = false;
			String temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3702);
			if ((temp.compareTo((String) dbRow.get("CONNECTION_STATE")) != 0)) {
				bVal = true;
				dbRow.set("CONNECTION_STATE", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3704);
			if ((temp.compareTo((String) dbRow.get("DISPLAY_TYPE")) != 0)) {
				bVal = true;
				dbRow.set("DISPLAY_TYPE", temp);
			}
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3705);
			if ((temp.compareTo((String) dbRow.get("ACCESS_MASK")) != 0)) {
				bVal = true;
				dbRow.set("ACCESS_MASK", temp);
			}

			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3706);
			if ((temp.equalsIgnoreCase("--")) || (temp.compareTo("-") == 0) || (temp.compareTo("") == 0)) {
				temp = "true";
			}
			Boolean tempHos = Boolean.parseBoolean(temp);
			Object value = dbRow.get("PERSISTENT");
			Boolean dbHos = (value !=null) ? Boolean.parseBoolean(String.valueOf(value)): Boolean.TRUE;
			if (dbHos != tempHos) {
				bVal = true;
				dbRow.set("PERSISTENT", tempHos);
			}

			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3707);
			if ((temp.compareTo((String) dbRow.get("PROVIDER_NAME")) != 0)) {
				bVal = true;
				dbRow.set("PROVIDER_NAME", temp);
			}

			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3708);
			if ((temp.compareTo((String) dbRow.get("REMOTE_PATH")) != 0)) {
				bVal = true;
				dbRow.set("REMOTE_PATH", temp);
			}

			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3709);
			if ((temp.compareTo((String) dbRow.get("RESOURCE_TYPE")) != 0)) {
				bVal = true;
				dbRow.set("RESOURCE_TYPE", temp);
			}

			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3711);
			if ((temp.compareTo((String) dbRow.get("USER_NAME")) != 0)) {
				bVal = true;
				dbRow.set("USER_NAME", temp);
			}

			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3716);
			if ((temp.compareTo((String) dbRow.get("DEVICE_ID")) != 0)) {
				bVal = true;
				dbRow.set("DEVICE_ID", temp);
			}
			
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3713);
			if ((temp.compareTo((String) dbRow.get("FILE_SYSTEM")) != 0)) {
				bVal = true;
				dbRow.set("FILE_SYSTEM", temp);
			}
			
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3714);
			if ((temp.equalsIgnoreCase("--")) || (temp.compareTo("-") == 0) || (temp.compareTo("") == 0)) {
				temp = "0";
			}
			value = dbRow.get("FREE_SPACE");
			// Trimming both sides lets " 100" and "100" compare equal.
			Long tempIns = Long.parseLong(temp.trim());
			Long insDate = (value != null) ? Long.parseLong(String.valueOf(value).trim()) : 0L;
			if (insDate.compareTo(tempIns) != 0) {
				bVal = true;
				dbRow.set("FREE_SPACE", tempIns);
			}
			
			temp = InventoryDataHandler.getValueFromJSONObject(hardwareData, 3715);
			if ((temp.equalsIgnoreCase("--")) || (temp.compareTo("-") == 0) || (temp.compareTo("") == 0)) {
				temp = "0";
			}
			value = dbRow.get("SIZE");
			tempIns = Long.parseLong(temp.trim());
			insDate = (value != null) ? Long.parseLong(String.valueOf(value).trim()) : 0L;
			if (insDate.compareTo(tempIns) != 0) {
				bVal = true;
				dbRow.set("SIZE", tempIns);
			}
			return dbRow;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
	}

	/**
	 * Compare the hardware data received from the agent with the one saved in
	 * the DB.
	 */
	private boolean isHWDataModified(int nClassID, Row dbRow, Row parsedRow) throws SyMException {
		String sourceMethod = "isHWDataModified";
		boolean bRet = false;
		try {
			// Any difference reported by isWMIDataSyncWithDB marks the row modified; errors are
			// wrapped with code 1001.
			if (!InvWMIDataHandler.isWMIDataSyncWithDB(parsedRow, dbRow, nClassID)) {
				bRet = true;
			}
			return bRet;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, inventoryBasePopulator.getInventoryDataPopulator().getComputerName() + ": Error occured for while checking hardware data is modified or not : ", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Builds the key set for one SID's reported items: name, device ID, manufacturer name and the
	 * SID's user ID concatenated, plus the serial for type 17. Each key is stored as its own
	 * value, and deleteRemovedHardwares consumes the map.
	 */
	private HashMap getNormalizedData(JSONObject inventoryData, int hwType, String sid) throws SyMException {
		String sourceMethod = "getNormalizedData";
		int noOFHardwares = 0;
		HashMap hardwareKeys = new HashMap();
		try {
			int user_id = 0;
			Hashtable<String, Integer> userMapping = (Hashtable<String, Integer>) ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping", 2);
			if (userMapping == null) {
				userMapping = new Hashtable<String, Integer>();
			}
			// An SID not in the cached map keeps user ID 0 in its keys.
			if ((userMapping.containsKey(sid))) {
				user_id = userMapping.get(sid);
			}
			JSONArray hardwaresForSID = inventoryData.optJSONArray(sid);
			if ((hardwaresForSID != null) && (hardwaresForSID.get(0) != null && !hardwaresForSID.get(0).equals(null))) {
				noOFHardwares = hardwaresForSID.length();
				for (int i = 0; i < noOFHardwares; i++) {
					try {
						JSONObject hardwareData = hardwaresForSID.getJSONObject(i);
						String hardwareName = InventoryDataHandler.getHWName(hardwareData, hwType);
						String deviceId = InventoryDataHandler.getDeviceID(hardwareData, hwType);
						int propertyID = InvObject.getManufacturerPropertyID(hwType);
						String strMfgName = InventoryDataHandler.getManufacturerName(hardwareData, propertyID);
						String hardwareKey = hardwareName.concat(deviceId).concat(strMfgName).concat(Integer.toString(user_id));
						// Type 17 appends the serial, whose stored counterpart
						// deleteRemovedHardwares reads from InvMonitor; key ADM0 with serial S1
						// becomes ADM0S1.
						if (hwType == 17) {
							String serialNumber = (InventoryDataHandler.getValueFromJSONObject(hardwareData,1711)).toString();
							hardwareKey = hardwareKey.concat(serialNumber);
						}
						hardwareKeys.put(hardwareKey, hardwareKey);
					} catch (NullPointerException e) {
						SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while deleting removed hardware data : ", e);
					}
				}
			}
			return hardwareKeys;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, inventoryBasePopulator.getInventoryDataPopulator().getComputerName() + ": Error occured for while creating key to check removed hardware : ", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Machine-wide variant: reads the array under the type number, uses user ID 0 in every key,
	 * and applies the same empty-name-to-Unknown substitution as populateHardWareData.
	 */
	private HashMap getNormalizedData(JSONObject inventoryData, int hwType) throws SyMException {
		String sourceMethod = "getNormalizedData";
		int noOFHardwares = 0;
		HashMap hardwareKeys = new HashMap();
		try {
			int user_id = 0;
			JSONArray hardwaresForSID = inventoryData.optJSONArray(Integer.toString(hwType));
			if ((hardwaresForSID != null) && (hardwaresForSID.get(0) != null && !hardwaresForSID.get(0).equals(null))) {
				noOFHardwares = hardwaresForSID.length();
				for (int i = 0; i < noOFHardwares; i++) {
					try {
						JSONObject hardwareData = hardwaresForSID.getJSONObject(i);
						String hardwareName = InventoryDataHandler.getHWName(hardwareData, hwType);
						String deviceId = InventoryDataHandler.getDeviceID(hardwareData, hwType);
						int propertyID = InvObject.getManufacturerPropertyID(hwType);
						String strMfgName = InventoryDataHandler.getManufacturerName(hardwareData, propertyID);
						if(strMfgName==""){
							strMfgName="Unknown";
						}
						String hardwareKey = hardwareName.concat(deviceId).concat(strMfgName).concat(Integer.toString(user_id));
						if (hwType == 17) {
							String serialNumber = (InventoryDataHandler.getValueFromJSONObject(hardwareData,1711)).toString();
							hardwareKey = hardwareKey.concat(serialNumber);
						}
						hardwareKeys.put(hardwareKey, hardwareKey);
					} catch (NullPointerException e) {
						SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while deleting removed hardware data : ", e);
					}
				}
			}
			return hardwareKeys;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, inventoryBasePopulator.getInventoryDataPopulator().getComputerName() + ": Error occured for while creating key to check removed hardware : ", ex);
			throw new SyMException(1001, ex);
		}
	}

	/** Compares the reported hardwares with the hardwares in DB and deletes the ones which are no longer reported
	 * 
	 * @param hardwareKeys
	 * @param hwType
	 * @param sid
	 * @throws SyMException
	 */
	private JSONArray deleteRemovedHardwares(HashMap hardwareKeys, int hwType, String sid) throws SyMException {
		String sourceMethod = "deleteRemovedHardwares";
		Hashtable<String, Object> userComponentMapping = (Hashtable<String, Object>) ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping", 2);
		if (userComponentMapping == null) {
			userComponentMapping = new Hashtable<String, Object>();
		}
		Hashtable newMapping = new Hashtable();
		// In a diff scan the user is looked up by component ID through getModifiedHashTable;
		// otherwise the cached SID-to-user-ID map is used and looked up by SID.
		if (inventoryBasePopulator.getInventoryDataPopulator().getDiffScan()) {
			newMapping = getModifiedHashTable(userComponentMapping);
		} else {
			newMapping = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping", 2);
		}
		try {
			
			JSONArray lisDeletedHistory = new JSONArray();
			Column column = Column.getColumn("InvHW", "COMPONENT_TYPE");
			Criteria crit = new Criteria(column, new Integer(hwType), 0);
			// Reset here so removedSize reflects only this call's deletions.
			removedSize = (double)0;
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria : {0}", new Object[] { crit });
			int i = 1;
			// Both loops read from clones, because deleteRemovedHardware removes rows from the
			// live update DataObject while they run.
			DataObject hardwareDataObject = (DataObject) getHardwareUpdateDO().clone();
			Iterator iter = hardwareDataObject.getRows("InvHW", crit);
			// Need to iterate twice. In each hw row, there will be many hw component rows.
			while (iter.hasNext()) {
				SyMLogger.debug(logger, sourceClass, sourceMethod, "InvHW Iterator : " + i);
				i++;
				Row hwRow = (Row) iter.next();
				// The stored maker name rebuilds the same key shape as getNormalizedData; a
				// hardware row without a manufacturer row counts as Unknown.
				Row hwManRow = InvHWDataPopulator.getManufacturerRow(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), getHardwareUpdateDO(), hwRow.get("MANUFACTURER_ID"));
				String manufacturer = "Unknown";
				if(hwManRow!=null){
					manufacturer = hwManRow.get("MANUFACTURER_NAME").toString();
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod, "InvHW row : {0}", new Object[] { hwRow });
				String hardwareName = (String) hwRow.get("HW_NAME");
				Column col1 = Column.getColumn("InvHWComponent", "HW_ID");
				Criteria crit1 = new Criteria(col1, (Long) hwRow.get("HW_ID"), 0);
				DataObject hwCompDO = (DataObject) getHardwareUpdateDO().clone();
				Iterator hwCompIter = hwCompDO.getRows("InvHWComponent", crit1);
				while (hwCompIter.hasNext()) {
					Double size = (double)0;
					boolean toBeDeleted = false;
					Row hwCompRow = (Row) hwCompIter.next();
					if(InvAlertsHandler.stateChangeHWTypes.contains(hwType)) {
						size = InvDBUtil.getHWComponentMemorySizeFromDB((Long) hwCompRow.get("COMPONENT_ID"), hwType);
						hwSize.put("COMPONENT_SIZE", size);
					}
					Long compID = (Long) hwCompRow.get("COMPONENT_ID");
					Object user_id = null;
					if (sid != null) {
						// Without an SID, or with no user found, the user ID is 0, matching the
						// machine-wide keys.
						user_id = inventoryBasePopulator.getInventoryDataPopulator().getDiffScan() ? newMapping.get(compID) : newMapping.get(sid);
					}
					if (user_id == null) {
						user_id = 0;
					}
					String deviceId = (String) hwCompRow.get("DEVICE_ID");
					String hardwareKey = hardwareName.concat(deviceId).concat(manufacturer).concat(user_id.toString());
					// An Unknown maker is matched against keys ending in Unknown, an empty name,
					// "-" or "--", since the item may have reported any of these; matched keys are
					// not consumed in this case.
					if (manufacturer.equalsIgnoreCase("unknown")) {
						if (!hardwareKeys.containsKey(hardwareKey) && 
								!hardwareKeys.containsKey(hardwareName.concat(deviceId).concat("").concat(user_id.toString())) && 
								!hardwareKeys.containsKey(hardwareName.concat(deviceId).concat("-").concat(user_id.toString())) && 
								!hardwareKeys.containsKey(hardwareName.concat(deviceId).concat("--").concat(user_id.toString()))) {							
							toBeDeleted = true;
						}
					} else {
						// A matched key is removed, so it cannot keep a second stored component
						// with the same key; two stored components keyed ADM0 against one reported
						// ADM0 keep the first and delete the second.
						if (!hardwareKeys.containsKey(hardwareKey)) {
							toBeDeleted = true;
						}else if(hardwareKeys.containsKey(hardwareKey)){
							hardwareKeys.remove(hardwareKey);
						}
					}
					// Type 17 ignores the result above and decides on the serial: kept when key
					// plus stored serial, or key plus "-", was reported (that key is then
					// consumed), deleted otherwise. Without an InvMonitor row the component is
					// kept.
					if (hwType == 17) {
						toBeDeleted = false;
						Row serialRow = getHardwareUpdateDO().getRow("InvMonitor", new Criteria(Column.getColumn("InvMonitor", "COMPONENT_ID"), hwCompRow.get("COMPONENT_ID"), 0));
						if (serialRow != null) {
							String serialNumber = (serialRow.get("SERIAL_NUMBER")).toString();
							boolean serialNo = hardwareKeys.containsKey(hardwareKey.concat(serialNumber));
							if (!serialNo) {
								serialNo = hardwareKeys.containsKey(hardwareKey.concat("-"));
								if (!serialNo) {
									toBeDeleted = true;
								}
								else {
									hardwareKeys.remove(hardwareKey.concat("-"));
								}
							}else {
								hardwareKeys.remove(hardwareKey.concat(serialNumber));
							}
						}
					}
					if (toBeDeleted) {
						lisDeletedHistory.put(deleteRemovedHardware(compID, hwRow, hwCompRow, manufacturer, hwType, deviceId));
						// Deleted sizes other than -1 are summed for populateHardWareData to
						// subtract from TOTAL_SIZE.
						if(InvAlertsHandler.stateChangeHWTypes.contains(hwType) && (size) != -1) {
							removedSize = removedSize + size;
						}
					}
				}
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleted Hardware history list : {0}", new Object[] { lisDeletedHistory });
			return lisDeletedHistory;
		} catch(DataAccessException ex1){
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occured ", ex1);
			throw new SyMException(1001, ex1);
		} catch (Exception ex2) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured ", ex2);
			throw new SyMException(1001, ex2);
		}
	}

	/**
	 * Builds the property set for a Deleted alert from the hardware row, the scan's computer and
	 * domain names and extra details read for the component, then hands it to
	 * doMailAccessLogEntries. Each missing detail is written as "--".
	 */
	private void logRemovedHardwares(Long compID, int hwType, String deviceId, Row hwRow) {
		InvAlertsHandler alertsHandler = new InvAlertsHandler();
		Properties additionalDetails = alertsHandler.getAdditionalHWDetails(compID, hwType);
		Object driverDate = additionalDetails.get("DRIVER_INF_DATE");
		Object deviceID = additionalDetails.get("DEVICE_ID");
		Object hwId = additionalDetails.get("HARDWARE_ID");
		Object locationInf = additionalDetails.get("LOCATION_INFORMATION");
		Object locationPath = additionalDetails.get("LOCATION_PATH");
		Properties props = new Properties();
		props.put("state", "Deleted");
		props.put("hwName", hwRow.get("HW_NAME").toString());
		props.put("comp", inventoryBasePopulator.getInventoryDataPopulator().getComputerName());
		props.put("domain", inventoryBasePopulator.getInventoryDataPopulator().getDomainName());
		props.put("hwType", InvDBUtil.getInvObjectName(hwType));
		props.put("deviceId", (deviceID == null) ? "--" : deviceID.toString());
		// Types 5, 8 and 15 carry all driver and location details, with the driver date formatted
		// by getDriverInfDate ("0" when absent); type 37 carries raw values but no location path;
		// every other type gets "--" throughout.
		if (hwType != 5 && hwType != 8 && hwType != 15) {
			if(hwType == 37){
				props.put("driverInf", (driverDate == null) ? "--" : driverDate.toString());
				props.put("hwId", (hwId == null) ? "--" : hwId.toString());
				props.put("locInf", (locationInf == null) ? "--" : locationInf.toString());
				props.put("locPath","--");
			} else {
				props.put("driverInf", "--");
				props.put("hwId", "--");
				props.put("locInf", "--");
				props.put("locPath", "--");
			}
		} else {
			props.put("driverInf", InvAlertsHandler.getDriverInfDate((driverDate == null) ? "0" : driverDate.toString()));
			props.put("hwId", (hwId == null) ? "--" : hwId.toString());
			props.put("locInf", (locationInf == null) ? "--" : locationInf.toString());
			props.put("locPath", (locationPath == null) ? "--" : locationPath.toString());
		}
		if (props != null) {
			alertsHandler.doMailAccessLogEntries(props);
		}
	}

	/**
	 * Inverts the user-component cache into a map from installed component ID to user ID by
	 * querying InvHWInstalledToUserRel for each user component. Values whose class name contains
	 * UniqueValueHolder are skipped; a DataAccessException is logged and the map built so far is
	 * returned.
	 */
	public static Hashtable getModifiedHashTable(Hashtable userComponentMapping) {
		String sourceMethod = "getModifiedHashTable";
		Hashtable newMapping = new Hashtable();
		Enumeration enumeration = userComponentMapping.keys();
		Hashtable<String, Integer> userMapping = (Hashtable<String, Integer>) ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping", 2);
		if (userMapping == null) {
			userMapping = new Hashtable<String, Integer>();
		}
		try {
			while (enumeration.hasMoreElements()) {
				Object key = enumeration.nextElement();
				int user_id = 0;
				// SIDs absent from the user map give user ID 0.
				if ((userMapping.containsKey(key))) {
					user_id = userMapping.get(key);
				}
				if (!userComponentMapping.get(key).getClass().toString().contains("UniqueValueHolder")) {
					Criteria criteria = new Criteria(Column.getColumn("InvHWInstalledToUserRel", "USER_COMPONENT_ID"), userComponentMapping.get(key), 0);
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvHWInstalledToUserRel"));
					selectQuery.addSelectColumn(new Column("InvHWInstalledToUserRel", "USER_COMPONENT_ID"));
					selectQuery.addSelectColumn(new Column("InvHWInstalledToUserRel", "HW_INSTALLED_ID"));
					selectQuery.setCriteria(criteria);
					DataObject dataObject = DataAccess.get(selectQuery);
					if (dataObject != null && !dataObject.isEmpty()) {
						Iterator iterator = dataObject.getRows("InvHWInstalledToUserRel");
						if (iterator != null) {
							while (iterator.hasNext()) {
								Row row = (Row) iterator.next();
								newMapping.put(row.get("HW_INSTALLED_ID"), user_id);
							}
						}
					}
				}
			}
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occured ", e);
		}
		return newMapping;
	}

	private static Row getHWCompRow(Iterator hwCompRows, HashMap processedCompIds) {
		Row row = null;
		// This returns the first row not yet claimed. updateHardwareData records it in
		// processedCompIds.
		while (hwCompRows.hasNext()) {
			row = (Row) hwCompRows.next();
			if (!processedCompIds.containsKey(row.get("COMPONENT_ID"))) {
				return row;
			}
		}
		// If every row was already claimed, or the iterator is empty, null is returned.
		return null;
	}
	
	/**
	 * <code>getInvHWComponentRow</code> is used to get InvHWComponent rows for the corresponding hardware from DB
	 * @param strComputer
	 * @param dobj
	 * @param hwID
	 * @param deviceID
	 * @param user_id
	 * @param sid
	 * @return Iterator invHWComponentIterator
	 * @throws SyMException
	 */

	public Iterator getInvHWComponentRow(String strComputer, DataObject dobj, Long hwID, String deviceID, int user_id, String sid) throws SyMException {
		String sourceMethod = "getInvHWComponentRow";
		try {
			Column col1 = Column.getColumn("InvHWComponent", "HW_ID");
			Criteria crit1 = new Criteria(col1, hwID, 0);
			Column col2 = Column.getColumn("InvHWComponent", "DEVICE_ID");
			Criteria crit2 = new Criteria(col2, deviceID, 0);
			crit1 = crit1.and(crit2);
			// Narrowing applies when the user ID is positive or the scan is a user scan;
			// String.valueOf turns a missing mapping into the text "null", which is skipped, as
			// are UniqueValueHolder values.
			if ((user_id > 0) || inventoryBasePopulator.getInventoryDataPopulator().getUserScan()) {
				Hashtable<String, Object> userComponentMapping = (Hashtable<String, Object>) ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping", 2);
				if (userComponentMapping == null) {
					userComponentMapping = new Hashtable<String, Object>();
				}
				String userMappedID = String.valueOf(userComponentMapping.get(sid));
				if (userMappedID != null && !userMappedID.equalsIgnoreCase("null")
						&& !userComponentMapping.get(sid).getClass().toString().contains("UniqueValueHolder")) {
					long userComponentID = Long.parseLong(userMappedID);
					// The component IDs linked to that user component, taken from the update
					// DataObject by InvDBUtil.getUserHWMapping, become a COMPONENT_ID criterion.
					crit1 = crit1.and(new Criteria(Column.getColumn("InvHWComponent", "COMPONENT_ID"), InvDBUtil.getUserHWMapping(Long.valueOf(userComponentID), getHardwareUpdateDO()), 8));
				}
			}
			// Rows are read from dobj, which the callers pass as the update DataObject.
			Iterator iterator = dobj.getRows("InvHWComponent", crit1);
			return iterator;
		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured for:\nDataObject : " + dobj);
			SyMLogger.error(logger, sourceClass, sourceMethod, strComputer + ": Error occured for Device ID : " + deviceID, ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Records history with operation code 3 and the removal alert for one stored component, then
	 * deletes its InvComponent row from the update DataObject by COMPONENT_ID.
	 */
	private JSONObject deleteRemovedHardware(Long componentID, Row hwRow, Row hwcompRow, String strMfgName, int hwType, String deviceId) throws SyMException {
		String sourceMethod = "deleteHardware";
		JSONObject lisDeletedHistory = new JSONObject();
		try {
			Criteria deleteCriteria = new Criteria(new Column("InvComponent", "COMPONENT_ID"), componentID, 0);
			lisDeletedHistory = constructHWHistory(hwRow, hwcompRow, 3, strMfgName);
			logRemovedHardwares((Long) hwcompRow.get("COMPONENT_ID"), hwType, deviceId, hwRow);
			getHardwareUpdateDO().deleteRows("InvComponent", deleteCriteria);
			return lisDeletedHistory;
		} catch (DataAccessException e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while deleting hardware data : ", e);
			throw new SyMException(1001, e);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while deleting hardware data : ", e);
			throw new SyMException(1001, e);
		}
	}

	/**
	 * Stores the add DataObject in the static field when staticFlag is set, otherwise in the
	 * per-instance holder, which exists only after setInventoryBasePopulator.
	 */
	public void updateHardwareAddDO(DataObject value) {
		if (InventoryBasePopulator.staticFlag) {
			hardwareAddDO = value;
		} else {
			this.inventoryHardwareDynamicData.hardwareAddDO = value;
		}
	}

	/**
	 * Reads from the same place updateHardwareAddDO writes, so both must run under the same
	 * staticFlag value.
	 */
	public DataObject getHardwareAddDO() {
		if (InventoryBasePopulator.staticFlag) {
			return hardwareAddDO;
		} else {
			return this.inventoryHardwareDynamicData.hardwareAddDO;
		}
	}

	/**
	 * Same static-or-instance choice as for the add DataObject, applied to the update DataObject.
	 */
	public void updateHardwareUpdateDO(DataObject value) {
		if (InventoryBasePopulator.staticFlag) {
			hardwareUpdateDO = value;
		} else {
			this.inventoryHardwareDynamicData.hardwareUpdateDO = value;
		}
	}

	/**
	 * Returns the working update DataObject that every matching, deleting and editing method in
	 * this class works on.
	 */
	public DataObject getHardwareUpdateDO() {
		if (InventoryBasePopulator.staticFlag) {
			return hardwareUpdateDO;
		} else {
			return this.inventoryHardwareDynamicData.hardwareUpdateDO;
		}
	}
}
