/*
 * Turns agent group inventory into database rows for one computer's groups and group memberships.
 * A static path takes a WMI DataObject, builds a group row and a new InvComponent row for each
 * parsed entry, writes them all at once, and then hands the stored groups to
 * InvGroupMembersPopulator. The instance path reads a JSON payload, either a full list or a diff
 * split into added, removed and updated entries. It stages rows into the add, update and comp-add
 * DataObjects of the InventoryDataPopulator, reached through the injected InventoryBasePopulator,
 * which must be set first. Membership rows come from the "32-extn" object, which maps a group SID
 * to its member SIDs; unknown members may become nested group rows, and custom-populated users
 * that fall out of every group are deleted.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its only instance state is the injected populator; every staged row lives in the DataObjects
 * that populator exposes, so several calls in one run share and see each other's rows.
 */
public class InvGroupsDataPopulator {
    /**
     * Used only as the class tag passed to every SyMLogger call.
     */
    private static String sourceClass = "InvGroupsDataPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");
    /**
     * Key of the membership object in the JSON payload; the populate methods read the same text as
     * a literal rather than through this constant. Inside it, each group SID maps to an object
     * with one entry per member SID, and an entry may carry MEMBER_TYPE and CAPTION.
     */
    public static final String GROUP_EXTENSION = "32-extn";
    /**
     * Supplies the computer name, resource ID, customer ID, the add, update and comp-add
     * DataObjects, the handler that turns JSON into rows, and the system-users populator; every
     * instance method dereferences it.
     */
    private InventoryBasePopulator inventoryBasePopulator = null;

    /**
     * @param inventoryBasePopulator the inventoryBasePopulator to set
     */
    public void setInventoryBasePopulator(final InventoryBasePopulator inventoryBasePopulator) {
        // Only the first non-null value sticks: once the field is set, later calls are ignored, so
        // one instance stays bound to one base populator. A null argument leaves the field null,
        // and a later call can still set it.
        if (this.inventoryBasePopulator == null) {
            this.inventoryBasePopulator = inventoryBasePopulator;
        }
    }

    /**
     * Writes all parsed groups straight through the DB handler instead of staging them, and gives
     * each group its own new InvComponent row. An incoming SyMException is rethrown unchanged;
     * anything else is wrapped as SyMException 1001.
     */
    public static void populateGroupsData(final DataObject wmiDO, final String strComputer, final Long resID, final Long custID) throws SyMException {
        final String sourceMethod = "populateGroupsData";
        Row wmiParsedRow = null;
        Row compRow = null;
        Iterator iter = null;
        DataObject addDobj = null;
        SyMLogger.info(logger, sourceClass, sourceMethod, "Going to populate group account details");
        // Clears the "InvGroupsValueID" cache before any group rows are written.
        ApiFactoryProvider.getCacheAccessAPI().removeCache("InvGroupsValueID", 2);
        try {
            final int nClassID = 32;
            final Hashtable addMap = new Hashtable();
            // This first read only feeds the debug log below; the data is read again after the
            // insert.
            DataObject dobj = InvDBUtil.getInventoryDataInDB(strComputer, resID, nClassID, custID, false);
            // Existing user data under class ID 29, passed to the member builder at the end.
            final DataObject usrDobj = InvDBUtil.getInventoryDataInDB(strComputer, resID, 29, custID, false);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject from DB for groups : " + dobj);
            // Positions in wmiDO that carry class ID 32 data; each one yields at most one group
            // row.
            final List lisIndexes = InvWMIDataHandler.getClassIDIndexes(wmiDO, nClassID);
            addDobj = DataAccess.constructDataObject();
            final int size = lisIndexes.size();
            // s1 only measures how long the master hash takes to build, for the log line.
            final Long s1 = new Long(System.currentTimeMillis());
            // Built once and shared by every row built in the loop.
            final Hashtable table = InvWMIDataHandler.addWmiDOToMasterHash(nClassID, wmiDO);
            SyMLogger.info(logger, sourceClass, sourceMethod, "to table time : " + (System.currentTimeMillis() - s1));
            for (int t = 0; t < size; ++t) {
                final int index = (Integer) lisIndexes.get(t);
                // A fresh column iterator on each pass, because an Iterator can be walked only
                // once and the row builder is given one every time.
                iter = InvDBUtil.getInvTableColumnRows(nClassID);
                wmiParsedRow = InvWMIDataHandler.createInvRowByClassID(wmiDO, index, nClassID, table, iter);
                if (wmiParsedRow != null) {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI parsed row for groups : " + wmiParsedRow);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "service data not present in DB for : ", new Object[] { strComputer });
                    // If the component row cannot be created this returns null and the next line
                    // throws; the catch below wraps that as SyMException 1001 and nothing is
                    // written.
                    compRow = getInvComponentRow(resID);
                    wmiParsedRow.set("COMPONENT_ID", compRow.get("COMPONENT_ID"));
                    wmiParsedRow.set("COMPUTER_ID", compRow.get("COMPUTER_ID"));
                    final String name = (String) wmiParsedRow.get("NAME");
                    if (name != null) {
                        // Names longer than the InvGroups.NAME column are cut to the column length
                        // before insert.
                        final int colLen = InvDBUtil.getColumnLength("InvGroups", "NAME");
                        wmiParsedRow.set("NAME", InvDBUtil.getTrimmedValue(name, colLen));
                    }
                    // Keyed by the component row, which is new for each group, so entries never
                    // collide and each key maps a component to its own group.
                    addMap.put(compRow, wmiParsedRow);
                }
            }
            // Each component row is added before its group row; the order across groups follows
            // the Hashtable, not lisIndexes.
            final Enumeration enumeration = addMap.keys();
            while (enumeration.hasMoreElements()) {
                compRow = (Row) enumeration.nextElement();
                wmiParsedRow = (Row) addMap.get(compRow);
                addDobj.addRow(compRow);
                addDobj.addRow(wmiParsedRow);
            }
            // One insert for all pairs; when nothing parsed, the empty DataObject is still handed
            // to add.
            DBHandlerFactoryProvider.getDBHandler().add(addDobj);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Added values in db: " + addDobj);
            // Records size, the number of indexes found, which includes any index whose parsed row
            // came back null.
            InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(nClassID), size);
            // Re-read so the member builder sees the groups just written, with their stored
            // COMPONENT_IDs.
            dobj = InvDBUtil.getInventoryDataInDB(strComputer, resID, nClassID, custID, false);
            InvGroupMembersPopulator.createMemberRow(wmiDO, usrDobj, dobj, resID);
        }
        catch (final SyMException ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred : " + strComputer, ex1);
            throw ex1;
        }
        catch (final Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : " + strComputer, ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Instance entry point: isDiffData selects diff or full handling, and both work from the
     * groups and users already stored for this computer and customer. Any failure, SyMException
     * from the helpers included, is wrapped again as a new SyMException 1001.
     */
    public void populateGroupsData(final JSONObject inventoryData, final boolean isDiffData) throws SyMException {
        final String sourceMethod = "populateGroupsData";
        try {
            // Stored class 32 rows for this computer; full mode always merges them into the update
            // DataObject, diff mode only when removals or updates arrive.
            final DataObject groupsObject = InvDBUtil.getInventoryDataInDB(this.inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 32, this.inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), false);
            // Stored users, the last place getUserComponentID looks when resolving member SIDs.
            final DataObject userObject = InvDBUtil.getInventoryDataInDB(this.inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 29, this.inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), false);
            if (isDiffData) {
                this.populateDiffGroupsData(inventoryData, groupsObject, userObject);
            }
            else {
                try {
                    // Full mode merges first because populateFullGroupsData matches incoming
                    // groups by SID against the update DataObject and removes the groups left
                    // over.
                    this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(groupsObject);
                }
                catch (DataAccessException e) {
                    // A merge failure is only logged and the full pass still runs; without the
                    // merged rows, incoming groups may take the new-group branch and stale ones
                    // are not found.
                    SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, "deleteSystemDetails", "DataAccessException while populating the existing group details... ", e);
                }
                this.populateFullGroupsData(inventoryData, userObject);
            }
            SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Completed populating groups details...");
        }
        catch (SyMException e2) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "SyMException occurred while populating groups data : ", e2);
            throw new SyMException(1001, e2);
        }
        catch (Exception e3) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Exception occurred while populating groups data : ", e3);
            throw new SyMException(1001, e3);
        }
    }

    /**
     * Full mode: the array under "32" is the complete current list. Each entry is matched by SID
     * against the merged update rows and either updated or staged as new, its memberships are
     * rebuilt from the extension data, and any merged group that was not reported is removed.
     */
    private void populateFullGroupsData(final JSONObject inventoryData, final DataObject userObject) throws SyMException {
        final String sourceMethod = "populateFullGroupsData";
        boolean isMerged = false;
        // Column list for class ID 32, shared by every row built in the loop.
        final ArrayList columnsList = InvDBUtil.getInvTableColumnList(32);
        try {
            JSONObject groupExtnData = null;
            final List groups = new ArrayList();
            // Without this object no membership rows are built and no custom users are cleaned up,
            // but the groups themselves are still processed.
            if (inventoryData.has("32-extn")) {
                groupExtnData = inventoryData.optJSONObject("32-extn");
            }
            // optJSONArray yields null when "32" is missing or is not an array.
            final JSONArray groupsData = inventoryData.optJSONArray(Integer.toString(32));
            // A missing, non-array or empty value skips everything, stale-group removal included,
            // so an empty report never deletes groups.
            if (groupsData != null && groupsData.length() > 0) {
                final int noOFGroups = groupsData.length();
                SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Going to populate added groups");
                for (int i = 0; i < noOFGroups; ++i) {
                    try {
                        // getJSONObject throws JSONException for an entry that is not an object;
                        // the per-entry catch does not handle that, so the whole pass fails as
                        // SyMException 1001.
                        final JSONObject group = groupsData.getJSONObject(i);
                        if (group == null) {
                            continue;
                        }
                        final Row groupRow = this.inventoryBasePopulator.getInventoryDataHandler().createInvRowByClassID(group, 32, columnsList, i);
                        final String groupSID = (String) groupRow.get("SID");
                        final Criteria criteria = new Criteria(Column.getColumn("InvGroups", "SID"), groupSID, QueryConstants.EQUAL, false);
                        // Matches on SID alone, and getRow returns the first matching group row in
                        // the update DataObject.
                        final Row groupRowInDB = this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvGroups", criteria);
                        if (groupRowInDB != null) {
                            // Copying the stored IDs first means any difference equals finds comes
                            // from the reported values, so an unchanged group is not marked for
                            // update.
                            groupRow.set("COMPONENT_ID", groupRowInDB.get("COMPONENT_ID"));
                            groupRow.set("COMPUTER_ID", groupRowInDB.get("COMPUTER_ID"));
                            if (!groupRow.equals(groupRowInDB)) {
                                groupRowInDB.setAll(groupRow.getValues());
                                this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(groupRowInDB);
                            }
                            // Runs before the memberships are deleted below, because it reads this
                            // group's current InvGroupMembers rows to find the custom users that
                            // belonged to it.
                            if (groupExtnData != null && groupExtnData.has(groupSID)) {
                                this.delCustomUsrWithoutGrp(groupExtnData, groupSID, groupRow);
                            }
                            // All existing memberships of the group are dropped here; the block
                            // below stages the current set into the add DataObject.
                            final Criteria deleteCri = new Criteria(new Column("InvGroupMembers", "GROUP_COMPONENT_ID"), groupRow.get("COMPONENT_ID"), QueryConstants.EQUAL);
                            this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvGroupMembers", deleteCri);
                        }
                        else {
                            // Unknown SID: a new InvComponent row is generated, and if that
                            // returns null the group is not staged at all.
                            final Row compRow = getInvComponentRow(this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
                            if (compRow != null) {
                                groupRow.set("COMPONENT_ID", compRow.get("COMPONENT_ID"));
                                groupRow.set("COMPUTER_ID", compRow.get("COMPUTER_ID"));
                                // Component row first, then the group row that points to it.
                                this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(compRow);
                                this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(groupRow);
                            }
                        }
                        if (groupExtnData != null) {
                            // Null entries in the returned list are skipped.
                            final ArrayList<Row> groupMembersRowList = this.updateGroupMembers(groupExtnData, groupRow, userObject);
                            final int groupMembersLength = groupMembersRowList.size();
                            for (int groupMem = 0; groupMem < groupMembersLength; ++groupMem) {
                                final Row groupMemRow = groupMembersRowList.get(groupMem);
                                if (groupMemRow != null) {
                                    this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(groupMemRow);
                                }
                            }
                        }
                        // Every processed group's COMPONENT_ID, stored or new, goes into the keep
                        // list used for removal below. A group that failed with
                        // NullPointerException never reaches this line, so a stored one counts as
                        // unreported.
                        groups.add(groupRow.get("COMPONENT_ID"));
                    }
                    catch (NullPointerException e) {
                        SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "NullPointerException occurred while adding group details : ", e);
                    }
                }
                // Removal is skipped when no group got through, which also avoids an empty NOT_IN
                // list.
                if (groups.size() > 0) {
                    // Example: stored groups with component IDs 10, 11 and 12 and a report that
                    // keeps 10 and 12 leave only 11 to be removed.
                    final Criteria removedGroups = new Criteria(Column.getColumn("InvGroups", "COMPONENT_ID"), groups.toArray(), QueryConstants.NOT_IN);
                    final Iterator itr = this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows("InvGroups", removedGroups);
                    final List componentIDs = new ArrayList();
                    if (itr != null) {
                        while (itr.hasNext()) {
                            final Row row = (Row) itr.next();
                            componentIDs.add(row.get("COMPONENT_ID"));
                        }
                        if (componentIDs.size() > 0) {
                            // Removal deletes the InvComponent rows with those IDs from the update
                            // DataObject; the InvGroups rows are not deleted here directly.
                            final Criteria deleteCriteria = new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), componentIDs.toArray(), QueryConstants.IN);
                            this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvComponent", deleteCriteria);
                        }
                    }
                }
                SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Completed populating added groups");
                // Counts the entries in the reported array, including any that failed.
                InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(32), noOFGroups);
            }
            else {
                SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Data absent for group from agent");
            }
            SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Group data merged to update DataObject" + isMerged);
        }
        catch (JSONException e2) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "JSONException occurred while populating group data : ", e2);
            throw new SyMException(1001, e2);
        }
        catch (Exception e3) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Exception occurred while populating group data : ", e3);
            throw new SyMException(1001, e3);
        }
    }

    /**
     * Diff mode: the object under "32" holds up to three arrays, "0" handed to addGroupData, "1"
     * to deleteGroupData and "2" to updateGroupData, processed in that order. A
     * NullPointerException skips only its entry, while any other failure aborts the pass as
     * SyMException 1001.
     */
    private void populateDiffGroupsData(final JSONObject inventoryData, final DataObject groupsObject, final DataObject userObject) throws SyMException {
        final String sourceMethod = "populateDiffGroupsData";
        boolean isMerged = false;
        final ArrayList columnsList = InvDBUtil.getInvTableColumnList(32);
        try {
            JSONObject groupExtnData = null;
            if (inventoryData.has("32-extn")) {
                groupExtnData = inventoryData.optJSONObject("32-extn");
            }
            // optJSONObject yields null when "32" is missing or is not an object, for example a
            // full-format array sent in diff mode; that case only logs.
            final JSONObject groupsData = inventoryData.optJSONObject(Integer.toString(32));
            if (groupsData != null) {
                int noOFGroups = 0;
                int recordCounts = 0;
                // Additions need no stored rows, so no merge happens before them.
                if (groupsData.has("0")) {
                    final JSONArray addedGroups = groupsData.optJSONArray("0");
                    if (addedGroups != null && addedGroups.length() > 0) {
                        noOFGroups = addedGroups.length();
                        // recordCounts sums all three arrays, so 2 added, 1 removed and 3 updated
                        // give 6; noOFGroups only holds the length of the array being processed.
                        recordCounts += noOFGroups;
                        SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Going to populate added groups");
                        for (int i = 0; i < noOFGroups; ++i) {
                            try {
                                final JSONObject group = addedGroups.getJSONObject(i);
                                this.addGroupData(group, columnsList, groupExtnData, userObject, i);
                            }
                            catch (NullPointerException e) {
                                SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "NullPointerException occurred while adding group details : ", e);
                            }
                        }
                        SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Completed populating added groups");
                    }
                }
                if (groupsData.has("1")) {
                    final JSONArray removedGroups = groupsData.optJSONArray("1");
                    if (removedGroups != null && removedGroups.length() > 0) {
                        noOFGroups = removedGroups.length();
                        recordCounts += noOFGroups;
                        // Stored groups are merged into the update DataObject only once, on the
                        // first removal or update batch; the flag keeps the update batch from
                        // merging them again.
                        if (!isMerged) {
                            this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(groupsObject);
                            isMerged = true;
                        }
                        SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Going to populate removed groups");
                        for (int i = 0; i < noOFGroups; ++i) {
                            try {
                                final JSONObject group = removedGroups.getJSONObject(i);
                                // An SID that is not among the merged rows is ignored by
                                // deleteGroupData.
                                this.deleteGroupData(group, groupExtnData);
                            }
                            catch (NullPointerException e) {
                                SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "NullPointerException occurred while deleting group data : ", e);
                            }
                        }
                        SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Completed removing groups");
                    }
                }
                if (groupsData.has("2")) {
                    final JSONArray updatedGroups = groupsData.optJSONArray("2");
                    if (updatedGroups != null && updatedGroups.length() > 0) {
                        noOFGroups = updatedGroups.length();
                        recordCounts += noOFGroups;
                        if (!isMerged) {
                            this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(groupsObject);
                            isMerged = true;
                        }
                        SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Going to populate updated groups");
                        for (int i = 0; i < noOFGroups; ++i) {
                            try {
                                final JSONObject group = updatedGroups.getJSONObject(i);
                                // An SID that is not among the merged rows is ignored by
                                // updateGroupData, so an update never creates a group.
                                this.updateGroupData(group, columnsList, groupExtnData, userObject, i);
                            }
                            catch (NullPointerException e) {
                                SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "NullPointerException occurred while updating group data : ", e);
                            }
                        }
                        SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Completed populating updated groups");
                    }
                }
                // Logged even when none of the three arrays was present, with a count of 0.
                InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(32), recordCounts);
            }
            else {
                SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Data absent for group from agent");
            }
            SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Group data merged to update DataObject" + isMerged);
        }
        catch (JSONException e2) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "JSONException occurred while populating group data : ", e2);
            throw new SyMException(1001, e2);
        }
        catch (DataAccessException e3) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "DataAccessException occurred while populating group data : ", e3);
            throw new SyMException(1001, e3);
        }
        catch (Exception e4) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Exception occurred while populating group data : ", e4);
            throw new SyMException(1001, e4);
        }
    }

    /**
     * Stages one added group: a new InvComponent row, the group row that points to it, and then
     * its memberships. A null entry, a row that cannot be built or a failed component row means
     * nothing is staged for the entry; any exception is wrapped as SyMException 1001.
     */
    private void addGroupData(final JSONObject groupData, final ArrayList columnsList, final JSONObject groupExtnData, final DataObject userObject, final int index) throws SyMException {
        final String sourceMethod = "addgroupData";
        try {
            if (groupData != null) {
                // No SID lookup is done here; the entry is always staged as a new group.
                final Row groupRow = this.inventoryBasePopulator.getInventoryDataHandler().createInvRowByClassID(groupData, 32, columnsList, index);
                if (groupRow != null) {
                    SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "WMI parsed row for group : " + groupRow);
                    final Row compRow = getInvComponentRow(this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
                    if (compRow != null) {
                        groupRow.set("COMPONENT_ID", compRow.get("COMPONENT_ID"));
                        groupRow.set("COMPUTER_ID", compRow.get("COMPUTER_ID"));
                        this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(compRow);
                        this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(groupRow);
                        if (groupExtnData != null) {
                            // Memberships go to the add DataObject together with the group and use
                            // its new COMPONENT_ID.
                            final ArrayList<Row> groupMembersRowList = this.updateGroupMembers(groupExtnData, groupRow, userObject);
                            final int groupMembersLength = groupMembersRowList.size();
                            for (int groupMem = 0; groupMem < groupMembersLength; ++groupMem) {
                                final Row groupMemRow = groupMembersRowList.get(groupMem);
                                if (groupMemRow != null) {
                                    this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(groupMemRow);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (SyMException e) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "SyMException occurred while populating group data : ", e);
            throw new SyMException(1001, e);
        }
        catch (Exception e2) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Exception occurred while populating group data : ", e2);
            throw new SyMException(1001, e2);
        }
    }

    /**
     * Builds one InvGroupMembers row for each member SID listed under this group in the extension
     * data, without staging them. Known users are linked by their COMPONENT_ID; other members are
     * kept only when MEMBER_TYPE is 2 or 3, and then link to a group row found or created by
     * addOrUpdateSubGroupMember. Returns an empty list when the group has no entry.
     */
    private ArrayList<Row> updateGroupMembers(final JSONObject groupExtnData, final Row groupRow, final DataObject userObject) throws SyMException {
        final String sourceMethod = "updateGroupMembers";
        Row groupMemberRow = null;
        final ArrayList<Row> groupMemberList = new ArrayList<Row>();
        try {
            // A group row without SID makes toString throw; the catch below turns it into
            // SyMException 1001 and no memberships are returned.
            final String groupSID = groupRow.get("SID").toString();
            if (groupExtnData != null && groupExtnData.has(groupSID)) {
                final JSONObject users = groupExtnData.optJSONObject(groupSID);
                if (users != null) {
                    final Iterator<String> userIter = users.keys();
                    if (userIter != null) {
                        while (userIter.hasNext()) {
                            final String userSID = userIter.next();
                            // Staged and stored users are searched before the nested-group path is
                            // tried.
                            final Row userRow = this.getUserComponentID(userObject, userSID);
                            if (userRow != null) {
                                groupMemberRow = new Row("InvGroupMembers");
                                // Rows for known users carry no MEMBER_TYPE.
                                groupMemberRow.set("GROUP_COMPONENT_ID", groupRow.get("COMPONENT_ID"));
                                groupMemberRow.set("USER_COMPONENT_ID", userRow.get("COMPONENT_ID"));
                                groupMemberList.add(groupMemberRow);
                            }
                            else {
                                final String memberTypeKey = "MEMBER_TYPE";
                                final String captionKey = "CAPTION";
                                final JSONObject userData = users.optJSONObject(userSID);
                                // An unknown SID whose value is not an object is skipped.
                                if (userData == null) {
                                    continue;
                                }
                                // optString gives an empty string for a missing MEMBER_TYPE, and
                                // parseInt then throws NumberFormatException, which fails this
                                // group's whole member list as SyMException 1001.
                                final int memberType = Integer.parseInt(userData.optString(memberTypeKey));
                                // Any other member type is dropped without a membership row.
                                if (memberType != 2 && memberType != 3) {
                                    continue;
                                }
                                final String caption = userData.optString(captionKey);
                                String domainName;
                                String groupName;
                                // Splits at the first backslash only: "LAB\Ops" gives domain "LAB"
                                // and name "Ops", and "A\B\C" gives "A" and "B\C". Without a
                                // backslash the domain is the placeholder "--".
                                if (caption.contains("\\")) {
                                    domainName = caption.substring(0, caption.indexOf("\\"));
                                    groupName = caption.substring(caption.indexOf("\\") + 1);
                                }
                                else {
                                    domainName = "--";
                                    groupName = caption;
                                }
                                // The returned row's COMPONENT_ID links the nested group, and
                                // unlike user memberships this row records MEMBER_TYPE.
                                final Row subGroupRow = this.addOrUpdateSubGroupMember(userSID, domainName, groupName);
                                groupMemberRow = new Row("InvGroupMembers");
                                groupMemberRow.set("GROUP_COMPONENT_ID", groupRow.get("COMPONENT_ID"));
                                groupMemberRow.set("USER_COMPONENT_ID", subGroupRow.get("COMPONENT_ID"));
                                groupMemberRow.set("MEMBER_TYPE", memberType);
                                groupMemberList.add(groupMemberRow);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Exception occurred while populating group members data : ", e);
            throw new SyMException(1001, e);
        }
        return groupMemberList;
    }

    /**
     * Finds the nested group by SID on this computer, or creates it. Rows staged earlier in this
     * run are searched first, then rows already in the database.
     */
    private Row addOrUpdateSubGroupMember(final String groupSID, final String domainName, final String groupName) throws DataAccessException {
        final String sourceMethod = "addOrUpdateSubGroupMember";
        Row subgroupRow = null;
        // Scoped to this computer by COMPUTER_ID as well as SID, unlike the SID-only lookups in
        // the other methods.
        Criteria criteria = new Criteria(Column.getColumn("InvGroups", "COMPUTER_ID"), this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("InvGroups", "SID"), groupSID, QueryConstants.EQUAL));
        final Iterator stagedIter = this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRows("InvGroups", criteria);
        // Returning a staged row stops a nested group that appears under several parents from
        // being created twice in one run; staged rows are returned unchanged.
        if (stagedIter != null && stagedIter.hasNext()) {
            return (Row) stagedIter.next();
        }
        // Read straight from the database, not from the merged update DataObject.
        final DataObject grpDO = DataAccess.get("InvGroups", criteria);
        if (grpDO != null && !grpDO.isEmpty()) {
            final Iterator grpIter = grpDO.getRows("InvGroups");
            if (grpIter != null && grpIter.hasNext()) {
                subgroupRow = (Row) grpIter.next();
                if (subgroupRow != null) {
                    final String prevDomainName = (String) subgroupRow.get("DOMAIN_NAME");
                    // Only a missing or "--" domain is filled in, compared case-insensitively; a
                    // stored real domain is never overwritten and the stored name is kept.
                    // Example: a stored "--" with caption "LAB\Ops" becomes "LAB".
                    if (prevDomainName == null || prevDomainName.equalsIgnoreCase("--")) {
                        SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Updating group with SID: " + groupSID);
                        subgroupRow.set("DOMAIN_NAME", domainName);
                        // Staged in the update DataObject even when domainName is itself "--".
                        this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(subgroupRow);
                    }
                }
            }
        }
        else {
            SyMLogger.debug(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Adding new group with SID: " + groupSID);
            // Reached only when the database returns no group for this computer and SID.
            subgroupRow = this.addSubgroup(groupSID, domainName, groupName);
        }
        return subgroupRow;
    }

    /**
     * Creates a placeholder row for a nested group that is known only as a member: a new
     * InvComponent row, then an InvGroups row with "--" description, IS_LOCAL_GROUP false and
     * STATUS "OK". Both go to the add DataObject, so a later lookup for the same SID in this run
     * finds them.
     */
    private Row addSubgroup(final String groupSID, final String domainName, final String groupName) throws DataAccessException {
        final Row componentRow = getInvComponentRow(this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
        // The component row is staged before the group row that references it.
        this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(componentRow);
        final Row subGroupRow = new Row("InvGroups");
        subGroupRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
        subGroupRow.set("COMPUTER_ID", this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
        subGroupRow.set("DESCRIPTION", "--");
        subGroupRow.set("NAME", groupName);
        subGroupRow.set("DOMAIN_NAME", domainName);
        subGroupRow.set("IS_LOCAL_GROUP", Boolean.valueOf(false));
        subGroupRow.set("SID", groupSID);
        subGroupRow.set("STATUS", "OK");
        this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(subGroupRow);
        return subGroupRow;
    }

    /**
     * Returns the whole InvSystemUsers row for an SID, not just its COMPONENT_ID, or null when
     * none is found. It searches the add DataObject, then the update DataObject, then the stored
     * users passed in, so a staged row is preferred over a stored one. Any failure is wrapped as
     * SyMException 1001.
     */
    private Row getUserComponentID(final DataObject userObject, final String userSID) throws SyMException {
        final String sourceMethod = "getUserComponentID";
        try {
            final Criteria userCri = new Criteria(new Column("InvSystemUsers", "SID"), userSID, QueryConstants.EQUAL);
            Iterator userIterator = this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRows("InvSystemUsers", userCri);
            if (userIterator != null && userIterator.hasNext()) {
                return (Row) userIterator.next();
            }
            userIterator = this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows("InvSystemUsers", userCri);
            if (userIterator != null && userIterator.hasNext()) {
                return (Row) userIterator.next();
            }
            userIterator = userObject.getRows("InvSystemUsers", userCri);
            if (userIterator != null && userIterator.hasNext()) {
                return (Row) userIterator.next();
            }
            return null;
        }
        catch (DataAccessException e) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "DataAccessException occurred while getting user component id : ", e);
            throw new SyMException(1001, e);
        }
        catch (Exception e2) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Exception occurred while getting user component id : ", e2);
            throw new SyMException(1001, e2);
        }
    }

    /**
     * Removes one reported group: it finds the group by SID among the merged update rows, cleans
     * up custom users that only this group held, then deletes the group's InvComponent row from
     * the update DataObject. An unknown SID is ignored, and errors become SyMException 1001.
     */
    private void deleteGroupData(final JSONObject groupData, final JSONObject groupExtnData) throws SyMException {
        final String sourceMethod = "deleteGroupData";
        try {
            if (groupData != null) {
                // The SID is read with key 3203; no row is built for a removal.
                final String groupSID = InventoryDataHandler.getValueFromJSONObject(groupData, 3203);
                Criteria deleteCriteria = new Criteria(new Column("InvGroups", "SID"), groupSID, QueryConstants.EQUAL);
                final Iterator iterator = this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows("InvGroups", deleteCriteria);
                if (iterator != null && iterator.hasNext()) {
                    final Row groupRow = (Row) iterator.next();
                    if (groupRow != null) {
                        // Cleanup runs while this group's membership rows are still in the update
                        // DataObject, since it reads them.
                        if (groupExtnData != null && groupExtnData.has(groupSID)) {
                            this.delCustomUsrWithoutGrp(groupExtnData, groupSID, groupRow);
                        }
                        // Only the InvComponent row is deleted here, keyed by the group's
                        // COMPONENT_ID.
                        deleteCriteria = new Criteria(new Column("InvComponent", "COMPONENT_ID"), groupRow.get("COMPONENT_ID"), QueryConstants.EQUAL);
                        this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvComponent", deleteCriteria);
                    }
                }
            }
        }
        catch (DataAccessException e) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "DataAccessException occurred while deleting group data : ", e);
            throw new SyMException(1001, e);
        }
        catch (Exception e2) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Exception occurred while deleting group data : ", e2);
            throw new SyMException(1001, e2);
        }
    }

    /**
     * Applies one reported change to a stored group matched by SID in the update DataObject.
     * Fields are updated only when they differ, custom users dropped from the group are cleaned
     * up, and all of its memberships are replaced.
     */
    private void updateGroupData(final JSONObject updateGroupData, final ArrayList columnsList, final JSONObject groupExtnData, final DataObject userObject, final int index) throws SyMException {
        final String sourceMethod = "updateGroupData";
        try {
            if (updateGroupData != null) {
                final Row newGroupRow = this.inventoryBasePopulator.getInventoryDataHandler().createInvRowByClassID(updateGroupData, 32, columnsList, index);
                final String groupSID = InventoryDataHandler.getValueFromJSONObject(updateGroupData, 3203);
                final Criteria updateCriteria = new Criteria(new Column("InvGroups", "SID"), groupSID, QueryConstants.EQUAL);
                final Iterator iterator = this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows("InvGroups", updateCriteria);
                if (iterator != null && iterator.hasNext()) {
                    final Row groupRow = (Row) iterator.next();
                    if (groupRow != null && newGroupRow != null) {
                        newGroupRow.set("COMPONENT_ID", groupRow.get("COMPONENT_ID"));
                        // COMPUTER_ID is set from the current resource ID rather than copied from
                        // the stored row as the full pass does.
                        newGroupRow.set("COMPUTER_ID", this.inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
                        if (!newGroupRow.equals(groupRow)) {
                            groupRow.setAll(newGroupRow.getValues());
                            this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(groupRow);
                        }
                        if (groupExtnData != null && groupExtnData.has(groupSID)) {
                            // This must come before the delete below, which removes the membership
                            // rows this cleanup reads.
                            this.delCustomUsrWithoutGrp(groupExtnData, groupSID, groupRow);
                        }
                        // All old memberships go; the rebuilt set is staged in the comp-add
                        // DataObject, not the add DataObject used by the full and add paths.
                        final Criteria deleteCri = new Criteria(new Column("InvGroupMembers", "GROUP_COMPONENT_ID"), groupRow.get("COMPONENT_ID"), QueryConstants.EQUAL);
                        this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvGroupMembers", deleteCri);
                        if (groupExtnData != null) {
                            final ArrayList<Row> groupMembersRowList = this.updateGroupMembers(groupExtnData, groupRow, userObject);
                            final int groupMembersLength = groupMembersRowList.size();
                            for (int groupMem = 0; groupMem < groupMembersLength; ++groupMem) {
                                final Row groupMemRow = groupMembersRowList.get(groupMem);
                                if (groupMemRow != null) {
                                    this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryCompAddDO().addRow(groupMemRow);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (DataAccessException e) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "DataAccessException occurred while updating group members data : ", e);
            throw new SyMException(1001, e);
        }
        catch (Exception e2) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "Exception occurred while updating group members data : ", e2);
            throw new SyMException(1001, e2);
        }
    }

    /**
     * Deletes custom-populated users that were members of this group, are no longer among the
     * member SIDs the agent reports for it, and belong to no other group in the update or comp-add
     * DataObject. Failures are only logged, so the caller's group processing continues.
     */
    private void delCustomUsrWithoutGrp(final JSONObject groupExtnData, final String groupSID, final Row groupRow) {
        final String sourceMethod = "delCustomUsrWithoutGrp";
        try {
            final ArrayList<String> usersFromAgent = new ArrayList<String>();
            if (groupExtnData != null && groupExtnData.has(groupSID)) {
                final Iterator<String> jsonUsersIterator = groupExtnData.getJSONObject(groupSID).keys();
                while (jsonUsersIterator.hasNext()) {
                    usersFromAgent.add(jsonUsersIterator.next());
                }
            }
            // With no reported members nothing is removed, which also avoids an empty NOT_IN list.
            if (!usersFromAgent.isEmpty()) {
                final ArrayList<Long> removedUserCompList = new ArrayList<Long>();
                // Inner join from users to their memberships on COMPONENT_ID = USER_COMPONENT_ID,
                // so each returned row is one membership of a matching user.
                final Join sysuserJoin = new Join(new Table("InvSystemUsers"), new Table("InvGroupMembers"), new String[] { "COMPONENT_ID" }, new String[] { "USER_COMPONENT_ID" }, Join.INNER_JOIN);
                Criteria customUserCriteria = new Criteria(Column.getColumn("InvSystemUsers", "CUSTOM_POPULATED"), Boolean.valueOf(true), QueryConstants.EQUAL);
                customUserCriteria = customUserCriteria.and(new Criteria(Column.getColumn("InvSystemUsers", "SID"), usersFromAgent.toArray(), QueryConstants.NOT_IN));
                Iterator customUserIter = this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows("InvGroupMembers", customUserCriteria, sysuserJoin);
                while (customUserIter.hasNext()) {
                    final Row row = (Row) customUserIter.next();
                    // The query spans all groups; this keeps only memberships of the group being
                    // processed. Example: the agent reports S1 and S2 for group G; custom user S3,
                    // a member only of G, is deleted, while custom user S4, also in group H, is
                    // kept.
                    if (row.get("GROUP_COMPONENT_ID").equals(groupRow.get("COMPONENT_ID"))) {
                        removedUserCompList.add((Long) row.get("USER_COMPONENT_ID"));
                    }
                }
                final ArrayList<Long> usersToDelete = new ArrayList<Long>();
                if (!removedUserCompList.isEmpty()) {
                    for (final Long userCompID : removedUserCompList) {
                        // A membership in any other group keeps the user; the comp-add DataObject
                        // is checked only when the update DataObject has none.
                        Criteria otherGroupCriteria = new Criteria(Column.getColumn("InvGroupMembers", "GROUP_COMPONENT_ID"), groupRow.get("COMPONENT_ID"), QueryConstants.NOT_EQUAL);
                        otherGroupCriteria = otherGroupCriteria.and(new Criteria(Column.getColumn("InvGroupMembers", "USER_COMPONENT_ID"), userCompID, QueryConstants.EQUAL));
                        Iterator customUsersToDelete = this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows("InvGroupMembers", otherGroupCriteria);
                        if (!customUsersToDelete.hasNext()) {
                            customUsersToDelete = this.inventoryBasePopulator.getInventoryDataPopulator().getInventoryCompAddDO().getRows("InvGroupMembers", otherGroupCriteria);
                            if (!customUsersToDelete.hasNext()) {
                                usersToDelete.add(userCompID);
                            }
                        }
                    }
                }
                if (!usersToDelete.isEmpty()) {
                    // The actual deletion is left to the system-users populator, which gets the
                    // whole list in one call.
                    this.inventoryBasePopulator.getInvSystemUsersDataPopulator().deleteCustomPopulatedUser(usersToDelete);
                }
            }
        }
        catch (DataAccessException e) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "DataAccessException occurred while deleting custom populated user data : ", e);
        }
        catch (JSONException e2) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "JSONException occurred while deleting custom populated user data : ", e2);
        }
        catch (SyMException e3) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, sourceMethod, "SyMException occurred while deleting custom populated user data : ", e3);
        }
    }

    /**
     * Builds an InvComponent row for the computer with category 4 and lets
     * DataAccess.generateValues fill its generated columns, so callers can read COMPONENT_ID
     * before anything is saved. Returns null after logging on any failure.
     */
    public static Row getInvComponentRow(final Long resourceID) {
        try {
            final Row compRow = new Row("InvComponent");
            compRow.set("COMPUTER_ID", resourceID);
            compRow.set("COMPONENT_CATEGORY", new Integer(4));
            DataAccess.generateValues(compRow);
            return compRow;
        }
        catch (Exception e) {
            SyMLogger.error(InvGroupsDataPopulator.logger, InvGroupsDataPopulator.sourceClass, "getInvComponentRow", "Exception occurred while creating InvComponent Row : ", e);
            return null;
        }
    }
}
