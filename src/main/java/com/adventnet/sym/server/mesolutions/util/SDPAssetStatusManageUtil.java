/*
 * Works out and stores a numeric integration STATUS for each managed computer from help desk asset
 * data. generateAssetStatusByState matches incoming asset properties to managed computers by
 * service tag and picks a status from the managed status and whether the asset state is in the
 * removable set from getDeletableAssetStateList. updateIntegrateApplicationComputers then inserts
 * or updates INTEGRATEDAPPLICATIONCOMPUTERS rows keyed by the enabled ApplnServerSettings ID from
 * getHelpDeskID and the resource ID. updateAssetStateInfo and getAssetState find or create
 * SDPAssetState entries by name, getRemovableListFromIntgrationsService selects resources that
 * qualify for removal, and updateIntegAssetComputer writes one status to many resources. Most
 * methods log and swallow exceptions, returning empty or null results instead of throwing.
 */
package com.adventnet.sym.server.mesolutions.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class SDPAssetStatusManageUtil {

    /**
     * All instances write to the same named java.util.logging logger, so their output from every
     * method ends up in one log.
     */
    protected Logger logger = Logger.getLogger("SDPIntegrationLog");

    /**
     * Returns a new object on every call; the class keeps no state apart from the logger, so any
     * instance behaves the same.
     */
    public static SDPAssetStatusManageUtil getInstance() {
        return new SDPAssetStatusManageUtil();
    }

    /**
     * Method to generate Asset state by managed status
     *
     * @param integAssetInfo
     * @param resourceDO
     * @param removableAssetList
     * @return ArrayList<Hashtable>
     */
    public ArrayList<Hashtable> generateAssetStatusByState(List<Properties> integAssetInfo, DataObject resourceDO, Set<String> removableAssetList) {
        ArrayList<Hashtable> assetToTable = new ArrayList<>();
        // Each asset is handled inside its own try, so one bad entry, such as one with no
        // serviceTag or assetStateId, is logged and skipped while the rest are still processed.
        for (int i = 0; i < integAssetInfo.size(); i++) {
            try {
                Properties assetProp = integAssetInfo.get(i);
                Hashtable<String, String> assetInfo = new Hashtable<>();
                // The state name is used only for the removable-set check; a null state is simply
                // not found in the set.
                String assetState = (String) assetProp.get("assetState");
                String serviceTag = assetProp.get("serviceTag").toString();
                assetInfo.put("SDP_ASSET_STATE", assetProp.get("assetStateId").toString());
                // Starts at 0, but when a managed computer is found the four branches below cover
                // every combination, so every returned entry ends with a STATUS from 1 to 4.
                assetInfo.put("STATUS", String.valueOf(0));
                // resourceDO must hold joined ManagedComputer and InvComputer rows, since the
                // criteria is on InvComputer.SERVICETAG while the value is read from
                // ManagedComputer; null means no computer has this tag and the asset is left out.
                Integer managedStatus = (Integer) resourceDO.getValue("ManagedComputer", "MANAGED_STATUS", new Criteria(Column.getColumn("InvComputer", "SERVICETAG"), serviceTag, QueryConstants.EQUAL));
                Boolean removableAS = removableAssetList.contains(assetState);
                if (managedStatus != null) {
                    Long resourceId = (Long) resourceDO.getValue("ManagedComputer", "RESOURCE_ID", new Criteria(Column.getColumn("InvComputer", "SERVICETAG"), serviceTag, QueryConstants.EQUAL));
                    assetInfo.put("RESOURCE_ID", resourceId.toString());
                    // Status mapping: managed status not 65 and state kept gives 3, 65 and kept
                    // gives 2, not 65 and removable gives 1, 65 and removable gives 4. For
                    // example, managed status 65 with state "Disposed", which is always in the
                    // removable set, gives 4.
                    if ((managedStatus.intValue() != 65) && !removableAS) {
                        assetInfo.put("STATUS", String.valueOf(3));
                    } else if ((managedStatus.intValue() == 65) && !removableAS) {
                        assetInfo.put("STATUS", String.valueOf(2));
                    } else if ((managedStatus.intValue() != 65) && removableAS) {
                        logger.log(Level.INFO, "ResourceId {0} is Marked As DC_ONLY State by {1} Asset state ", new Object[]{resourceId, managedStatus});
                        assetInfo.put("STATUS", String.valueOf(1));
                    } else if ((managedStatus.intValue() == 65) && removableAS) {
                        logger.log(Level.INFO, "ResourceId {0} is Marked As Unmanaged State by {1} Asset state ", new Object[]{resourceId, managedStatus});
                        assetInfo.put("STATUS", String.valueOf(4));
                    }
                    // Only assets matched to a managed computer are added, so the result can be
                    // shorter than integAssetInfo.
                    assetToTable.add(assetInfo);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception While generate AssetState ", e);
            }
        }
        logger.log(Level.WARNING, "Asset State Value generation completed");
        return assetToTable;
    }

    /**
     * Method to get or create an asset state and record its ID in the given map
     *
     * @param assetStateId
     * @param assetState
     * @param ownership
     * @param assetInfofromDB
     */
    public void updateAssetStateInfo(String assetStateId, String assetState, String ownership, Map<String, String> assetInfofromDB) {
        try {
            // getAssetState returns null both when the name is absent and when its query fails, so
            // a failed lookup also takes the creation path.
            Long assetStateID = getAssetState(assetState);
            ArrayList<Hashtable> assetStateToTable = new ArrayList<>();
            if (assetStateID == null) {
                Hashtable<String, String> assetData = new Hashtable<>();
                // The new state is stored under the ID the caller supplies, not a generated one.
                assetData.put("ID", assetStateId);
                assetData.put("ASSET_STATE", assetState);
                assetData.put("REQUIRES_OWNERSHIP", ownership);
                assetStateToTable.add(assetData);
                HelpDeskFactory.getSDPRequestObject().updateAssetStates(assetStateToTable);
                // The map is filled with state name to ID in both branches, so callers can resolve
                // the name afterwards whichever branch ran.
                assetInfofromDB.put(assetState, String.valueOf(assetStateId));
                logger.log(Level.INFO, "assetState Created into Database : assetState {0} ,assetStateID {1} ", new Object[]{assetState, assetStateId});
            } else {
                String assetId = null;
                if (assetStateID != null) {
                    assetId = String.valueOf(assetStateID);
                }
                // When the state already exists, the ID read from the database is recorded and the
                // assetStateId argument is ignored.
                assetInfofromDB.put(assetState, assetId);
                logger.log(Level.INFO, "assetState Fetch from Database : assetState {0} ,assetStateID {1} ", new Object[]{assetState, assetStateId});
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception While GetAndUpdate AssetStateInfo  ", e);
        }
    }

    /**
     * Method to get the asset state ID for the given asset state name
     *
     * @param assetStatusName
     * @return Long
     */
    public Long getAssetState(String assetStatusName) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("SDPAssetState"));
        selectQuery.addSelectColumn(new Column("SDPAssetState", "ASSET_STATE_ID"));
        selectQuery.addSelectColumn(new Column("SDPAssetState", "ASSET_STATE"));
        selectQuery.addSortColumn(new SortColumn("SDPAssetState", "ASSET_STATE", true));
        // Filters on the exact state name. The sort only fixes the row order when several rows
        // share that name, and the first row in that order is returned.
        Criteria condition = new Criteria(new Column("SDPAssetState", "ASSET_STATE"), assetStatusName, QueryConstants.EQUAL, false);
        selectQuery.setCriteria(condition);
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject.isEmpty()) {
                return null;
            }
            Iterator rows = dataObject.getRows("SDPAssetState");
            // If several rows match, only the first in sorted order is used.
            Row row = (Row) rows.next();
            return row.getLong("ASSET_STATE_ID");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception While getAssetState(String assetStatusName) ", e);
            return null;
        }
    }

    /**
     * Method to get removable asset state list
     *
     * @return Set<String>
     */
    public Set<String> getDeletableAssetStateList() {
        Set<String> removableAssetstateList = new HashSet<>();
        try {
            // The parameter is a comma-separated list. Entries are not trimmed, so "Disposed, In
            // Store" yields "Disposed" and " In Store" with a leading space.
            String removableAsset = SolutionUtil.getInstance().getIntegrationParamsValue("removableAssetState");
            if (removableAsset != null) {
                String[] AssetStateList = removableAsset.split(",");
                removableAssetstateList = Arrays.stream(AssetStateList).collect(Collectors.toSet());
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception While get Deletable AssetState List ", e);
        }
        // "Disposed" is always added, even when the parameter is missing or the lookup threw, so
        // the set is never empty.
        removableAssetstateList.add("Disposed");
        logger.log(Level.INFO, "Fetch removable Assetstate List {0}", removableAssetstateList.toString());
        return removableAssetstateList;
    }

    /**
     * Method to update Asset status in integrated application computers table
     *
     * @param assetToInterationTable
     * @return HashSet<String>
     */
    public HashSet<String> updateIntegrateApplicationComputers(ArrayList<Hashtable> assetToInterationTable) {
        HashSet<String> savedResourceID = new HashSet<>();
        try {
            // The settings ID is read once and used for every row written in this call.
            String helpDeskId = String.valueOf(getHelpDeskID());
            logger.log(Level.INFO, "helpDeskId : {0}", helpDeskId);

            // A single try surrounds the whole loop, so an exception on one entry stops the
            // remaining entries; resource IDs saved before it are still returned.
            for (Hashtable assetData : assetToInterationTable) {
                String resourceId = (String) assetData.get("RESOURCE_ID");
                String assetStateId = (String) assetData.get("SDP_ASSET_STATE");
                String status = (String) assetData.get("STATUS");
                Criteria condition = new Criteria(new Column("INTEGRATEDAPPLICATIONCOMPUTERS", "APPLNSERVERSETTINGS_ID"), helpDeskId, QueryConstants.EQUAL);
                condition = condition.and(new Criteria(new Column("INTEGRATEDAPPLICATIONCOMPUTERS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                // A row is identified by the pair of settings ID and resource ID, and that pair
                // decides between insert and update.
                DataObject dataObject = DataAccess.get("INTEGRATEDAPPLICATIONCOMPUTERS", condition);
                if (dataObject.isEmpty()) {
                    dataObject = new WritableDataObject();
                    // A new row needs an asset state. When the entry has none, this makes sure a
                    // "Default" state with ID 0 exists and uses 0. Entries built by
                    // updateIntegAssetComputer carry no state, so rows they create get 0.
                    if ((assetStateId == null) || (assetStateId.isEmpty())) {
                        updateAssetStateInfo("0", "Default", "true", new HashMap<>());
                        assetStateId = "0";
                    }
                    Row row = new Row("INTEGRATEDAPPLICATIONCOMPUTERS");
                    row.set("APPLNSERVERSETTINGS_ID", helpDeskId);
                    row.set("RESOURCE_ID", resourceId);
                    row.set("SDP_ASSET_STATE", assetStateId);
                    row.set("STATUS", status);
                    dataObject.addRow(row);
                    DataAccess.add(dataObject);
                    savedResourceID.add(resourceId);
                } else {
                    UpdateQuery updateRow = new UpdateQueryImpl("INTEGRATEDAPPLICATIONCOMPUTERS");
                    updateRow.setCriteria(condition);
                    // On update, an entry without an asset state keeps the stored one, so only
                    // STATUS changes.
                    if ((assetStateId != null) && (!assetStateId.isEmpty())) {
                        updateRow.setUpdateColumn("SDP_ASSET_STATE", assetStateId);
                    }
                    updateRow.setUpdateColumn("STATUS", status);
                    DataAccess.update(updateRow);
                    // Both the insert and the update branch record the resource ID, so the set
                    // lists every entry processed without error.
                    savedResourceID.add(resourceId);
                }
            }
            logger.log(Level.INFO, "IntergrateApplicationComputers update completed");
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "DataAccessException While updateAssetStates(ArrayList<Hashtable> assetStateToTable) ", e);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception While updateAssetStates(ArrayList<Hashtable> assetStateToTable) ", e);
        }
        return savedResourceID;
    }

    /**
     * Method to get ApplnServerSettings ID from ApplnServerSettings
     *
     * @return Long
     */
    public Long getHelpDeskID() {
        try {
            logger.log(Level.INFO, "Enter into fetch helpdesk method");
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ApplnServerSettings"));
            selectQuery.addSelectColumn(new Column("ApplnServerSettings", "APPLNSERVERSETTINGS_ID"));
            // No sort column is set, so when several settings rows are enabled, this query does
            // not fix which one's ID is returned.
            Criteria condition = new Criteria(new Column("ApplnServerSettings", "IS_ENABLED"), true, QueryConstants.EQUAL);
            selectQuery.setCriteria(condition);
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject.isEmpty()) {
                return null;
            }
            Iterator rows = dataObject.getRows("ApplnServerSettings");
            Row row = (Row) rows.next();
            return row.getLong("APPLNSERVERSETTINGS_ID");
        } catch (DataAccessException e) {
            logger.log(Level.WARNING, "Exception While GetHelpDeskID ", e);
            return null;
        }
    }

    /**
     * Method to get removable list from integration service
     *
     * @param resourceIDArray
     * @return ArrayList
     */
    public ArrayList getRemovableListFromIntgrationsService(List resourceIDArray) {
        ArrayList<Long> removableList = new ArrayList<>();
        try {
            logger.log(Level.INFO, "entered into  Fetch RemovableList From Integration Applications computer Table");
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            SelectQuery selectQuery = new SelectQueryImpl(new Table("Resource"));
            // ManagedComputer is inner-joined, so only managed resources can qualify. The other
            // joins are left joins, so a missing integration, inventory or post-status row does
            // not drop the resource.
            selectQuery.addJoin(new Join("Resource", "INTEGRATEDAPPLICATIONCOMPUTERS", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("Resource", "InvComputer", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("INTEGRATEDAPPLICATIONCOMPUTERS", "DCSDPAssetPostStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            Column resourceIdColumn = Column.getColumn("Resource", "RESOURCE_ID");
            selectQuery.addSelectColumn(resourceIdColumn);
            selectQuery.addSelectColumn(Column.getColumn("InvComputer", "COMPUTER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("InvComputer", "SERVICETAG"));
            selectQuery.addSelectColumn(Column.getColumn("INTEGRATEDAPPLICATIONCOMPUTERS", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("INTEGRATEDAPPLICATIONCOMPUTERS", "APPLNSERVERSETTINGS_ID"));

            // Only the resource IDs passed in are considered; the list must not be null.
            Criteria resIdRemoveCriteria = new Criteria(resourceIdColumn, resourceIDArray.toArray(), QueryConstants.IN);
            // Qualifying without an MSP exemption needs integration STATUS 1 and an existing
            // DCSDPAssetPostStatus row, the NOT_EQUAL null criteria acting as "is not null".
            Criteria dcOnlyCriteria = new Criteria(new Column("INTEGRATEDAPPLICATIONCOMPUTERS", "STATUS"), 1, QueryConstants.EQUAL);
            Criteria assetPostCriteria = new Criteria(Column.getColumn("DCSDPAssetPostStatus", "RESOURCE_ID"), (Long) null, QueryConstants.NOT_EQUAL);
            if (isMSP) {
                Column integCustIsActive = Column.getColumn("IntegratedProductCustomerMapping", "IS_ACTIVE");
                Column integCustId = Column.getColumn("IntegratedProductCustomerMapping", "CUSTOMER_ID");
                selectQuery.addSelectColumn(integCustId);
                selectQuery.addSelectColumn(integCustIsActive);
                selectQuery.addJoin(new Join("Resource", "IntegratedProductCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
                Criteria notIntegCustomer = new Criteria(integCustIsActive, (Long) null, QueryConstants.EQUAL);
                Criteria integNotActiveCust = new Criteria(integCustIsActive, false, QueryConstants.EQUAL);
                Criteria integCust = new Criteria(integCustIsActive, true, QueryConstants.EQUAL);
                // With MSP, a resource qualifies when its customer has no mapping or an inactive
                // one, whatever its status. A resource of an active customer must also have STATUS
                // 1 and a post-status row.
                resIdRemoveCriteria = resIdRemoveCriteria.and(notIntegCustomer.or(integNotActiveCust).or(integCust.and(dcOnlyCriteria).and(assetPostCriteria)));
            } else {

                resIdRemoveCriteria = resIdRemoveCriteria.and(dcOnlyCriteria).and(assetPostCriteria);
            }
            selectQuery.setCriteria(resIdRemoveCriteria);
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject.isEmpty() == false) {
                Iterator<Row> rows = dataObject.getRows("Resource");
                while (rows.hasNext()) {
                    boolean customerState = false;
                    Row row = rows.next();
                    Long resID = row.getLong("RESOURCE_ID");
                    // Every row is from Resource; custID is used only in the MSP case to find the
                    // customer's mapping row among the fetched rows.
                    Long custID = row.getLong("CUSTOMER_ID");
                    if (isMSP) {
                        Criteria cusMappingCrit = new Criteria(Column.getColumn("IntegratedProductCustomerMapping", "CUSTOMER_ID"), custID, QueryConstants.EQUAL);
                        Object cusIsActive = dataObject.getValue("IntegratedProductCustomerMapping", "IS_ACTIVE", cusMappingCrit);
                        // A missing mapping gives the string "null", which parses to false, so
                        // customers with no mapping and inactive customers both end up with
                        // customerState false.
                        customerState = Boolean.parseBoolean(String.valueOf(cusIsActive));
                    }
                    Criteria specificResCriteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), resID, QueryConstants.EQUAL);
                    String serviceTag = (String) dataObject.getValue("InvComputer", "SERVICETAG", specificResCriteria);
                    // A service tag counts as valid when it is non-null, non-empty and neither "-"
                    // nor "--".
                    boolean validServiceTag = (serviceTag != null && !serviceTag.isEmpty() && !serviceTag.equals("-")) && (!serviceTag.equals("--"));
                    // With MSP, a resource of an unmapped or inactive customer is added whatever
                    // its tag. Any other resource needs a valid tag; for example, a tag "--" on an
                    // active customer's resource is only logged and not added.
                    if ((isMSP && !customerState) || validServiceTag) {
                        removableList.add(resID);
                    } else {
                        logger.log(Level.WARNING, "This resource id {0} has an incorrect service tag [{1}] .", new Object[]{resID, serviceTag});
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception While updateAssetStates(ArrayList<Hashtable> assetStateToTable) ", e);
        }
        return removableList;
    }

    /**
     * Method to update status in integrated application computers table
     *
     * @param resIDs
     * @param status
     */
    public void updateIntegAssetComputer(List resIDs, String status) {
        try {
            ArrayList<Hashtable> assetToTable = new ArrayList<>();
            // Each entry holds only STATUS and RESOURCE_ID; with no SDP_ASSET_STATE, existing rows
            // keep their asset state and new rows get the default state 0.
            for (int i = 0; i < resIDs.size(); i++) {
                Hashtable<String, String> assetInfo = new Hashtable<>();
                assetInfo.put("STATUS", status);
                assetInfo.put("RESOURCE_ID", resIDs.get(i).toString());
                assetToTable.add(assetInfo);
            }
            // The set of saved IDs returned by the call is not used here, and failures inside that
            // call are logged there rather than reaching this catch.
            SDPAssetStatusManageUtil.getInstance().updateIntegrateApplicationComputers(assetToTable);
            logger.log(Level.INFO, "update integrated application computers Details Values updated  ");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while update  values from integrated application computers table ", ex);
        }
    }

    /**
     * Method to get computer values by service tag
     *
     * @param criteria
     * @param colList
     * @return DataObject
     * @throws DataAccessException
     */
    public DataObject getComputerByServiceTag(Criteria criteria, List<Column> colList) throws DataAccessException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
            // InvComputer is inner-joined, so only managed computers that have an inventory row
            // are returned. Computer is left-joined, so C_RESOURCE_ID may be null.
            query.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ManagedComputer", "InvComputer", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.INNER_JOIN));
            query.addSortColumn(new SortColumn("Resource", "NAME", false));
            query.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            query.addSelectColumn(new Column("Resource", "NAME"));
            // Aliases keep the resource ID columns of ManagedComputer and Computer apart from
            // Resource.RESOURCE_ID in the result.
            query.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "MC_RESOURCE_ID"));
            query.addSelectColumn(new Column("Computer", "RESOURCE_ID", "C_RESOURCE_ID"));

            if (colList != null) {
                query.addSelectColumns(colList);
            }
            // The filter is whatever the caller passes; a null criteria returns every managed
            // computer that has an inventory row.
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        } catch (Exception ex) {
            // Any failure, including a DataAccessException raised inside the try, is logged here
            // and the method returns null, so callers must check for null.
            logger.log(Level.WARNING, "Exception while get Computer By ServiceTag ", ex);
        }
        return null;
    }

}
