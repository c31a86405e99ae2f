/*
 * Builds group-membership records for one computer's inventory from scanned WMI group-member rows.
 * createMemberRow takes a cached map from group name to value ID. For each value ID it walks the
 * matching WMIGroupMembers rows, finds the member by SID among the user rows and the group by name
 * among the group rows, and collects InvGroupMembers rows in a new data object. A member with no
 * user row and member type 2 or 3 is treated as a nested group: it is found by SID in the group
 * rows or the pending additions, or created with its own InvComponent row. Afterwards grpDobj is
 * written as an update and the collected rows as one add, and getKeysFromValue turns a value ID
 * back into its group name.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class InvGroupMembersPopulator {

    private static String sourceClass = "InvGroupMembersPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");

    public static void createMemberRow(DataObject wmiDObj, DataObject usrDobj, DataObject grpDobj,
            Long resID) throws SyMException {
        // Keys are used as group names (cast to String in getKeysFromValue) and values as Integer
        // value IDs. When the cache has nothing, the empty map makes the loop do nothing, but the
        // update and add below still run.
        HashMap valueID = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache("InvGroupsValueID", 2);
        if (valueID == null) {
            valueID = new HashMap();
        }
        Long startTime = System.currentTimeMillis();
        String sourceMethod = "createMemberRow";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate group members details");
        Long userCompID = 0L;
        Long groupCompID = 0L;

        // The value IDs are copied to an array once, so the loop visits each cached group exactly
        // once.
        Collection col = valueID.values();
        Object[] al = col.toArray();
        int listSize = al.length;
        try {
            DataObject addDobj = DataAccess.constructDataObject();
            //Finding the Unique ID corresponding to a group name
            for (int gm = 0; gm < listSize; gm++) {
                // A value that is not an Integer throws ClassCastException here, which the general
                // catch turns into SyMException 1001.
                int valID = (Integer) al[gm];

                Column valIDCol = Column.getColumn("WMIGroupMembers", "VALUE_ID");
                Criteria crit = new Criteria(valIDCol, valID, QueryConstants.EQUAL);

                Iterator iter = wmiDObj.getRows("WMIGroupMembers", crit);
                while (iter.hasNext()) {
                    Row rowVal = (Row) iter.next();

                    String userSID = (String) rowVal.get("USERSID");
                    Object memberType = rowVal.get("MEMBER_TYPE");
                    //Fetching SID value from the user table for getting the compid
                    Column userCol = Column.getColumn("InvSystemUsers", "SID");
                    Criteria criteria = new Criteria(userCol, userSID, QueryConstants.EQUAL,
                            false);
                    Row userRow = usrDobj.getRow("InvSystemUsers", criteria);
                    // The name is recovered by scanning the whole map, and it is found again for
                    // every member row of the same value ID.
                    String grpName = getKeysFromValue(valueID, valID);

                    //Fetching group name from the group table for getting compid
                    Column grpCol = Column.getColumn("InvGroups", "NAME");
                    Criteria grpCriteria = new Criteria(grpCol, grpName, QueryConstants.EQUAL,
                            false);
                    Row grpRow = grpDobj.getRow("InvGroups", grpCriteria);
                    // If the group name is not among grpDobj's InvGroups rows, every member of
                    // that value ID is skipped.
                    if (grpRow != null) {
                        if (userRow != null) {
                            //User or group component ID found so creating an
                            //entry to the group_members table
                            userCompID = (Long) userRow.get("COMPONENT_ID");
                            groupCompID = (Long) grpRow.get("COMPONENT_ID");
                            // A row is written only when both component IDs are non-zero.
                            // MEMBER_TYPE is always set to 1 on this path, whatever the scanned
                            // type was.
                            if (groupCompID != 0 && userCompID != 0) {
                                Row grpMemberRow = new Row("InvGroupMembers");
                                grpMemberRow.set("GROUP_COMPONENT_ID", groupCompID);
                                grpMemberRow.set("USER_COMPONENT_ID", userCompID);
                                grpMemberRow.set("MEMBER_TYPE", 1);
                                //if grpRow is already present in addDObj then dont add
                                Row alreayAdded = addDobj.getRow("InvGroupMembers", grpMemberRow);
                                if (alreayAdded == null) {
                                    addDobj.addRow(grpMemberRow);
                                }
                            }

                        } else if (memberType != null && (memberType.equals(2) || memberType.equals(3))) {
                            //Member is itself a group; create the group row if it is not known yet
                            Object groupUserName = rowVal.get("USERNAME");
                            // A "DOMAIN\Name" value is split at the first backslash, so
                            // "CORP\Admins" gives name "Admins" and domain "CORP". Without a
                            // backslash the whole value becomes the name and the domain stays "".
                            String groupName = groupUserName != null ? groupUserName.toString() : "";
                            String domainName = "";
                            if (groupUserName != null && groupUserName.toString().contains("\\")) {
                                groupName = groupUserName.toString().substring(groupUserName.toString().indexOf("\\") + 1);
                                domainName = groupUserName.toString().substring(0, groupUserName.toString().indexOf("\\"));
                            }
                            groupCompID = (Long) grpRow.get("COMPONENT_ID");
                            Column grpSIDCol = Column.getColumn("InvGroups", "SID");
                            // The member's own SID, not its name, is what identifies the nested
                            // group in InvGroups.
                            Criteria grSIDCriteria = new Criteria(grpSIDCol, userSID, QueryConstants.EQUAL, false);
                            Row userGrpRow = grpDobj.getRow("InvGroups", grSIDCriteria);
                            if (userGrpRow != null) {
                                Object domainNameFromDB = userGrpRow.get("DOMAIN_NAME");
                                // An existing domain is kept. Only a missing one or the "--"
                                // placeholder is replaced, and updateRow puts the change into the
                                // update at the end of the method.
                                if (domainNameFromDB == null || domainNameFromDB.toString().equalsIgnoreCase("--")) { //domain not present in DB update the domain name
                                    userGrpRow.set("DOMAIN_NAME", domainName);
                                    grpDobj.updateRow(userGrpRow);
                                }
                            } else if (userGrpRow == null) {          //Check whether the group row was already added in this run
                                // Pending additions are checked too, so a nested group that
                                // belongs to several groups is created only once in a run.
                                userGrpRow = addDobj.getRow("InvGroups", grSIDCriteria);
                                if (userGrpRow != null) {
                                    Object domainNameFromDB = userGrpRow.get("DOMAIN_NAME");
                                    if (domainNameFromDB == null || domainNameFromDB.toString().equalsIgnoreCase("--")) { //domain not present in DB update the domain name
                                        userGrpRow.set("DOMAIN_NAME", domainName);
                                        addDobj.updateRow(userGrpRow);
                                    }
                                } else {
                                    // A component row with category 4 is added first, and its
                                    // COMPONENT_ID is copied into the new group row, so the two
                                    // rows are linked when they are added together.
                                    Row componentRow = new Row("InvComponent");
                                    componentRow.set("COMPUTER_ID", resID);
                                    componentRow.set("COMPONENT_CATEGORY", new Integer(4));
                                    addDobj.addRow(componentRow);
                                    userGrpRow = new Row("InvGroups");
                                    userGrpRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                                    userGrpRow.set("COMPUTER_ID", resID);
                                    userGrpRow.set("DESCRIPTION", "--");
                                    userGrpRow.set("NAME", groupName);
                                    userGrpRow.set("DOMAIN_NAME", domainName);
                                    userGrpRow.set("IS_LOCAL_GROUP", false);
                                    userGrpRow.set("SID", userSID);
                                    userGrpRow.set("STATUS", "OK");
                                    addDobj.addRow(userGrpRow);
                                }
                            }
                            // Here MEMBER_TYPE keeps the scanned value (2 or 3), and the member
                            // points to the nested group's component. That comes from an existing
                            // row, a pending row or the one just created.
                            Row grpMemberRow = new Row("InvGroupMembers");
                            grpMemberRow.set("GROUP_COMPONENT_ID", groupCompID);
                            grpMemberRow.set("USER_COMPONENT_ID", userGrpRow.get("COMPONENT_ID"));
                            grpMemberRow.set("MEMBER_TYPE", memberType);
                            //if grpRow is already present in addDObj then dont add
                            Row alreayAdded = addDobj.getRow("InvGroupMembers", grpMemberRow);
                            if (alreayAdded == null) {
                                addDobj.addRow(grpMemberRow);
                            }
                        }
                    }
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "grpDobj : " + grpDobj);
            // Changes to grpDobj go in one update, then all collected rows go in one add. A
            // failure in either ends up as SyMException 1001.
            DBHandlerFactoryProvider.getDBHandler().update(grpDobj);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "addDobj : " + addDobj);
            DBHandlerFactoryProvider.getDBHandler().add(addDobj);
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught sym exception while populating members details", ex);
            throw new SyMException(1001, ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception while populating members details", ex);
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Reverse lookup that scans every key and compares values with equals. It returns the last
     * matching key in the map's iteration order, or "" if none match. For example, with
     * {"Admins"=5, "Users"=7} and value 7 it returns "Users".
     */
    public static String getKeysFromValue(Map hm, Object value) {
        String list = "";
        Iterator i = hm.keySet().iterator();
        while (i.hasNext()) {
            Object obj = i.next();
            if (hm.get(obj).equals(value)) {
                list = (String) obj;
            }
        }
        return list;
    }
}
