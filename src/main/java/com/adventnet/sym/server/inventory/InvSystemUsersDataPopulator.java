/*
 * Writes a computer's user-account inventory into InvSystemUsers from one of two inputs. A WMI
 * DataObject goes to the static populateSysUserData, which writes and deletes rows in the database
 * itself. An agent JSON payload goes to the instance methods, which stage rows in the add and
 * update DataObjects reached through the injected InventoryBasePopulator. Every new user gets a
 * freshly generated InvComponent row from getInvComponentRow and reuses its COMPONENT_ID. The JSON
 * steps share state through the cache entries sidList, userMapping and userComponentMapping, which
 * the instance populateSysUserData clears first, and setInventoryBasePopulator must be called
 * before any instance method.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold only the injected populator; the static members work without one and use their
 * arguments or static fields of InventoryDataPopulator instead.
 */
public class InvSystemUsersDataPopulator {
/**
 * Source-class name passed to every SyMLogger call in this class.
 */
private static String sourceClass = "InvSystemUsersDataPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");
    
    /**
     * Key of the agent JSON object that maps each SID to that user's details; mapUsers and the
     * JSON populateAdditionalUserData read it, and populateDiffUsersData checks for it.
     */
    public static final String USERS = "USER";
    
    /**
     * Field read from each user object under USERS, and also the WMIData column that the static
     * populateAdditionalUserData requires to be non-zero.
     */
    public static final String USER_ID = "USER_ID";
    
    /**
     * Supplies the computer name, resource and customer IDs, the add and update DataObjects and
     * the data handler; every instance method reads through it, so it must be set before any of
     * them runs.
     */
    private InventoryBasePopulator inventoryBasePopulator = null; 

    public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator) {
        // Once a populator is stored, later calls leave the field unchanged; a null argument
        // leaves it open for a later call.
        if (this.inventoryBasePopulator == null) {
            this.inventoryBasePopulator = inventoryBasePopulator;
        }
    }
/**
 * Used to populate System User Details to the persistence
 * @param wmiDO - DataObject with WMI data
 * @param strComputer - Resource Name
 * @param resID - Resource Id
 * @param custID - Customer Id
 * @throws SyMException as default 
 */
 public static void populateSysUserData(DataObject wmiDO, String strComputer, Long resID, Long custID, boolean isUserData) throws SyMException
{
        // Steps run in a fixed order: match or create users from WMI entries, add unlisted group
        // members, write the new rows, add WMIData users, cache the kept components and then,
        // unless isUserData is set, delete users and their installs, certificates and rows that
        // are not kept.
        String sourceMethod = "populateSysUsersData";
        
     SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate user account details");
     try
    {
         // The same value 29 is passed to the DB and WMI lookups below and used as the key of the
         // record count logged at the end.
         int nClassID = 29;
         // Maps each newly generated InvComponent row to the user row that uses its COMPONENT_ID;
         // all pairs are written together in one add call after the WMI and group-member passes.
         Hashtable addMap = new Hashtable();
         // Stored InvSystemUsers rows for this computer; existing users are matched against it by
         // SID and updated in place, and it later receives the deletions.
         DataObject dobj = InvDBUtil.getInventoryDataInDB( strComputer, resID, 29, 
                 custID, false);
         SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject from DB for system users : " + dobj);
         // Positions of the WMI entries to parse; their count is also the figure logged at the
         // end.
         List lisIndexes = InvWMIDataHandler.getClassIDIndexes(wmiDO, nClassID);               
         DataObject addDobj = DataAccess.constructDataObject();
         int size = lisIndexes.size();
         // Collects COMPONENT_ID values, not SIDs, of every user kept in this run, both existing
         // and new; anything outside it is removed in the deletion step.
         ArrayList sidList = new ArrayList();
         // Raw SIDs of the users parsed from WMI, used only to keep those users out of the
         // group-member pass.
         ArrayList sidsOfSystemUsers = new ArrayList(); 
         Hashtable table = InvWMIDataHandler.addWmiDOToMasterHash( nClassID, wmiDO );
         for( int t = 0; t < size; t++ )
         {
             // Each element is an Integer position into the WMI data, unboxed for
             // createInvRowByClassID.
             int index = (Integer)lisIndexes.get(t);
             // An Iterator can be walked only once, so a new column iterator is taken for every
             // entry.
             Iterator iter = InvDBUtil.getInvTableColumnRows( nClassID );
             Row wmiParsedRow   = InvWMIDataHandler.createInvRowByClassID( wmiDO, index, nClassID, table, iter ); 
             if(wmiParsedRow != null)
             {
                  SyMLogger.debug(logger, sourceClass, sourceMethod, "System user data not present in DB" );
                  SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI parsed row for system users : " + wmiParsedRow);
                  // FULL_NAME is cut to the column length of InvSystemUsers.FULL_NAME; a null
                  // FULL_NAME would throw here and end the whole run as SyMException 1001.
                  wmiParsedRow.set("FULL_NAME",InvDBUtil.getTrimmedValue(wmiParsedRow.get("FULL_NAME").toString(), 
                 InvDBUtil.getColumnLength("InvSystemUsers", "FULL_NAME")));
                  // String.valueOf turns a missing SID into the text "null" instead of throwing.
                  String sid = String.valueOf(wmiParsedRow.get("SID"));
                  sidsOfSystemUsers.add(sid);
                  // A stored user with the same SID hands its COMPONENT_ID and COMPUTER_ID to the
                  // parsed row, so updateRow replaces that stored row instead of adding a second
                  // one.
                  Row row = dobj.getRow( "InvSystemUsers", new Criteria(Column.getColumn("InvSystemUsers", "SID"), sid, QueryConstants.EQUAL) );
                  if(row != null)
                  {
                    wmiParsedRow.set( "COMPONENT_ID", row.get("COMPONENT_ID") );
                    wmiParsedRow.set( "COMPUTER_ID", row.get("COMPUTER_ID") );
                    // The update time is refreshed on every matched user, whether or not any other
                    // field changed.
                    wmiParsedRow.set( "DB_UPDATED_TIME", System.currentTimeMillis());
                    dobj.updateRow( wmiParsedRow );
                    // The stored component is kept, so the deletion step leaves this user in
                    // place.
                    sidList.add(row.get("COMPONENT_ID"));
                  }
                  else
                  {
                      // Unknown SID: a new InvComponent row with a generated COMPONENT_ID is made,
                      // and the user row is staged in addMap rather than in dobj.
                      Row compRow = getInvComponentRow(resID);
                      wmiParsedRow.set( "COMPONENT_ID", compRow.get("COMPONENT_ID") );
                      wmiParsedRow.set( "COMPUTER_ID", compRow.get("COMPUTER_ID") );
                      wmiParsedRow.set( "DB_UPDATED_TIME", System.currentTimeMillis());
                      SyMLogger.debug(logger, sourceClass, sourceMethod, "DO to be populated (added) with InvSystemUsers row : " + addDobj);
                      addMap.put(compRow, wmiParsedRow);
                      // The new component is listed too, although it is not in dobj yet.
                      sidList.add(wmiParsedRow.get("COMPONENT_ID"));
                  }
             } else{
                 SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI Parsed row is null");
             } 
          }
         // Group members whose SID is not among the WMI users, and whose member type is neither 2
         // nor 3, are treated as extra users.
         Criteria groupMembersCriteria = new Criteria(Column.getColumn("WMIGroupMembers", "USERSID"),sidsOfSystemUsers.toArray(), QueryConstants.NOT_IN);
         groupMembersCriteria = groupMembersCriteria.and(new Criteria(Column.getColumn("WMIGroupMembers", "MEMBER_TYPE"),2,QueryConstants.NOT_EQUAL));
         groupMembersCriteria = groupMembersCriteria.and(new Criteria(Column.getColumn("WMIGroupMembers", "MEMBER_TYPE"),3,QueryConstants.NOT_EQUAL));
         for (Iterator membersNotInSysUsersClassIte =  wmiDO.getRows("WMIGroupMembers",groupMembersCriteria); membersNotInSysUsersClassIte.hasNext();) {
             Row membersNotInSysUsersClassRow = (Row) membersNotInSysUsersClassIte.next();
             // USERSID and USERNAME are read with toString, so a row missing either throws and
             // ends the run as SyMException 1001.
             String membersNotInSysUsersClassSID = membersNotInSysUsersClassRow.get("USERSID").toString();
             // A member whose SID is already stored keeps that row and component; only an unknown
             // SID gets a new custom-populated row.
             Row row = dobj.getRow("InvSystemUsers", new Criteria(Column.getColumn("InvSystemUsers", "SID"), membersNotInSysUsersClassSID, QueryConstants.EQUAL));
             if(row == null)
             {
                 Row compRow = getInvComponentRow(resID);
                 row = new Row("InvSystemUsers");
                 row.set( "SID", membersNotInSysUsersClassSID);
                 String caption = membersNotInSysUsersClassRow.get("USERNAME").toString();
                 row.set("CAPTION", caption);
                 row.set("DB_UPDATED_TIME", System.currentTimeMillis());
                 // CAPTION is split at the first backslash: CORP\alice gives DOMAIN CORP and NAME
                 // alice, while a caption without one, such as alice, gives DOMAIN -- and NAME
                 // alice.
                 if (caption.contains("\\")) {
                     String domainName = caption.substring( 0, caption.indexOf("\\"));
                     String userName = caption.substring( caption.indexOf("\\") + 1);
                     row.set("DOMAIN", domainName);
                     row.set("NAME", userName);
                     } else {
                     row.set("DOMAIN", "--");
                     row.set("NAME", caption);
                     }
                 row.set( "COMPONENT_ID", compRow.get("COMPONENT_ID") );
                 // COMPUTER_ID is taken from resID, the same value the component row was built
                 // with.
                 row.set( "COMPUTER_ID", resID );
                 // CUSTOM_POPULATED marks users that came from group membership instead of the
                 // user entries themselves.
                 row.set( "CUSTOM_POPULATED", true );
                 addMap.put(compRow, row);
             }
             // Runs for stored and new members alike, so both keep their component in the
             // surviving set.
             sidList.add(row.get("COMPONENT_ID"));
         }        
         // Each pair is added component row first, then the user row that refers to its
         // COMPONENT_ID; Hashtable order across pairs is unspecified.
         Enumeration enumeration = addMap.keys();
         while(enumeration.hasMoreElements())
         {
             Row compRow = (Row)enumeration.nextElement();
             Row wmiParsedRow = (Row)addMap.get(compRow);                        
             addDobj.addRow(compRow);
             addDobj.addRow(wmiParsedRow);
         }
         // All new user and component rows are written in this one call, before the WMIData pass
         // and before any deletion.
         SyMUtil.getPersistence().add( addDobj );
         // Adds the components of WMIData users to the list and returns that same list, possibly
         // extended.
         sidList = populateAdditionalUserData(dobj, wmiDO, resID, sidList);
         SyMLogger.debug(logger, sourceClass, sourceMethod, "sidList : "+sidList);
         // The kept components are cached under sidList for later steps of the run.
         ApiFactoryProvider.getCacheAccessAPI().putCache("sidList", sidList, 2);

        //Inventory deletion
         if(!isUserData)
         {
         // This block runs only when isUserData is false; with it true, stored users missing from
         // this scan are kept.
         List swInstalledID = new ArrayList();   
         // Matches relation rows whose user component is not kept in this run.
         Criteria criteria = new Criteria(Column.getColumn("InvSystemUsers", "COMPONENT_ID"), sidList.toArray(), QueryConstants.NOT_IN);
         // The relation rows come from dobj, the snapshot loaded at the start of the method.
         Iterator iterator = dobj.getRows("InvSWInstalledToUserRel", criteria);
         while(iterator.hasNext())
         {
             Row deleteRow = (Row) iterator.next();
             swInstalledID.add(deleteRow.get("SW_INSTALLED_ID"));
         }
         // Deletes the InvComponent rows of software installs linked to users that are not kept.
         SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), swInstalledID.toArray(), QueryConstants.IN));
         // Hardware IDs are appended to the same list, so the following delete is given both the
         // software and the hardware IDs.
         iterator = dobj.getRows("InvHWInstalledToUserRel", criteria);
         while(iterator.hasNext())
         {
             Row deleteRow = (Row) iterator.next();
             swInstalledID.add(deleteRow.get("HW_INSTALLED_ID"));
         }
         SyMUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), swInstalledID.toArray(), QueryConstants.IN));
         // Certificate relations of the dropped users on this computer are removed in the database
         // before their user rows go.
         deleteUserCertificatesData(sidList, resID);
         ArrayList newSIDList = new ArrayList();
         for(int i=0; i < sidList.size();i++)
         {
             Object object = sidList.get(i);
             // Entries whose class name contains UniqueValueHolder are left out of the NOT_IN list
             // used to drop stored users.
             if (!(object.getClass().toString().contains("UniqueValueHolder")))
                 newSIDList.add(object);
         }
         // Removes from dobj every user row whose component is not kept; the update call then
         // writes dobj back, applying these removals and the in-place updates made above.
         dobj.deleteRows("InvSystemUsers", new Criteria(Column.getColumn("InvSystemUsers", "COMPONENT_ID"), newSIDList.toArray(), QueryConstants.NOT_IN));
         SyMUtil.getPersistence().update( dobj ); 
         }
         // The logged count is the number of WMI entries, including any whose parsed row was null.
         InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(nClassID), size);
    } 
    catch(SyMException ex1) {
        // A SyMException is logged and passed on unchanged; any other exception is wrapped as
        // SyMException 1001 below.
        SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred : " + strComputer, ex1);
         throw ex1;
    } catch (Exception ex) {
         SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred : " + strComputer, ex);
         throw new SyMException(1001, ex); 
    } 
 }
 
/**
 * Finds certificate relations of this computer's users whose component is not in sidList, by
 * joining InvSystemUsers to InvCertToUserRel in the database, and deletes the matching
 * InvCertToComputerRel rows for the same computer. Failures are logged and swallowed, so the
 * caller's cleanup goes on.
 */
private static void deleteUserCertificatesData(List sidList, Long resID) {
        try {
            ArrayList<Long> certificatesRelIds = new ArrayList<>();
            SelectQuery selectQuery = new SelectQueryImpl(new Table("InvSystemUsers"));
            selectQuery.addJoin(new Join("InvSystemUsers", "InvCertToUserRel", new String[]{"COMPONENT_ID"}, new String[]{"USER_COMPONENT_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("InvCertToUserRel", "CERT_REL_ID"));
            // NOT_IN selects users outside the kept set; the COMPUTER_ID condition keeps other
            // computers' users out.
            Criteria criteria = new Criteria(Column.getColumn("InvSystemUsers", "COMPONENT_ID"), sidList.toArray(), QueryConstants.NOT_IN);
            criteria = criteria.and(new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"), resID, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            // The record stream is opened in try-with-resources so it is closed once the IDs are
            // collected.
            try (Stream<Record> records = Records.query(selectQuery).stream()) {
                certificatesRelIds = (ArrayList<Long>) records.map(record -> record.getAsLong("CERT_REL_ID")).collect(Collectors.toList());
            }
            long startTime = System.currentTimeMillis();
            if (!certificatesRelIds.isEmpty()) {
                // Size and elapsed time are recorded only when there is something to delete.
                InvLogger.getInstance().getLogObject().put("sysCertDeletionSize", certificatesRelIds.size());
                // Deletes in slices of 5000 IDs to keep the IN list bounded: 12000 IDs give slices
                // 0-5000, 5000-10000 and 10000-12000, so three deletes.
                int batchSize = 5000;
                int limit = certificatesRelIds.size();
                for (int i = 0; i < limit; i += batchSize) {
                    // Math.min keeps the last slice inside the list when the size is not a
                    // multiple of 5000.
                    int endIndex = Math.min(i + batchSize, limit);
                    List<Long> subList = certificatesRelIds.subList(i, endIndex);
                    Criteria delCriteria = new Criteria(Column.getColumn("InvCertToComputerRel", "CERT_REL_ID"), subList.toArray(), QueryConstants.IN);
                    // Each delete is limited to this computer's relations as well as the listed
                    // IDs.
                    delCriteria = delCriteria.and(new Criteria(Column.getColumn("InvCertToComputerRel", "COMPUTER_ID"), resID, QueryConstants.EQUAL));
                    DataAccess.delete("InvCertToComputerRel", delCriteria);
                }
                InvLogger.getInstance().getLogObject().put("sysCertDeletionTime", System.currentTimeMillis() - startTime);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "deleteUserCertificatesData", "Exception occurred while deleting certificate data", ex);
        }
    }

/**
 * Returns the COMPONENT_ID of the user with the given SID in the supplied DataObject; 0 means no
 * row was found or the lookup raised DataAccessException.
 */
public static long getUserComponentID(String userSID,DataObject dataObject)
    {
        String sourceMethod = "getUserComponentID";
        long userComponentID = 0L;
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvSystemUsers", "SID"), userSID, QueryConstants.EQUAL);
            Row row = dataObject.getRow("InvSystemUsers", criteria); 
            if(row != null){
                // Going through String accepts any numeric type: a COMPONENT_ID of 1234L gives
                // 1234, while a null value gives NumberFormatException, which this method does not
                // catch.
                userComponentID = Long.valueOf(String.valueOf(row.get("COMPONENT_ID")));
            }    
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting user component id..", e);
        }
        return userComponentID;
    }
/**
 * Adds users recorded in WMIData rows with a non-zero USER_ID that are missing from the stored
 * SIDs, and returns sidList extended with the COMPONENT_IDs of both matched and new users. Any
 * exception is logged and the list built so far is returned, so the caller carries on.
 */
private static ArrayList populateAdditionalUserData(DataObject dobj,DataObject wmiDO,Long resID,ArrayList sidList){
    String sourceMethod = "populateAdditionalUserData";
    
    try
    {
     Hashtable addMap = new Hashtable();
     ArrayList requiredColumns = new ArrayList();
     requiredColumns.add("sid");
     // SIDs stored for the resource, read through a native query; only its sid column is
     // requested.
     List<Hashtable> userSIDList = InvDBUtil.executeNativeQuery(InvDBUtil.getInvSystemUsersSQL(resID), requiredColumns);
     ArrayList<String> sid = new ArrayList<String>();
     for (int i = 0; i < userSIDList.size(); i++) {
         sid.add(String.valueOf(userSIDList.get(i).get("sid")));
     }
     // Only WMIData rows whose USER_ID is not 0 are considered.
     Criteria criteria = new Criteria(Column.getColumn("WMIData", InvSystemUsersDataPopulator.USER_ID), 0, QueryConstants.NOT_EQUAL);
     for (Iterator iterator = wmiDO.getRows("WMIData", criteria); iterator.hasNext();) {
         Row row = (Row) iterator.next();
         String rowSid = row.get("USER_SID").toString();
         // A SID not in that list becomes a new user with its own generated component.
         if (row != null && sid.indexOf(rowSid) == -1) {
         Row compRow = getInvComponentRow(resID);
         Row userRow = new Row("InvSystemUsers");
         userRow.set("COMPONENT_ID", compRow.get("COMPONENT_ID"));
         userRow.set("COMPUTER_ID", resID);
         // NAME and DOMAIN are copied as they are; CAPTION below is built from the same two
         // values.
         userRow.set("SID", row.get("USER_SID"));
         userRow.set("NAME", row.get("USER_NAME"));
         userRow.set("DOMAIN", row.get("DOMAIN_NAME"));

         userRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
         // Only the text 1, compared ignoring case, marks the account local; anything else stores
         // false.
         if (row.get("IS_LOCAL_ACCOUNT").toString().equalsIgnoreCase("1")) {
             userRow.set("IS_LOCAL_ACCOUNT", true);
         } else {
             userRow.set("IS_LOCAL_ACCOUNT", false);
         }

         // CAPTION is rebuilt as domain, backslash, name: CORP and alice give CORP\alice.
         userRow.set("CAPTION", row.get("DOMAIN_NAME") + "\\" + row.get("USER_NAME"));
         // FULL_NAME is filled with the user name because WMIData carries no separate full name
         // here.
         userRow.set("FULL_NAME", row.get("USER_NAME"));
         userRow.set("STATUS", "OK");
         addMap.put(compRow, userRow);
         }
         else {
            // For a SID already stored, the component of the matching row in dobj, if any, is
            // kept.
            Criteria cri = new Criteria(Column.getColumn("InvSystemUsers", "SID"), rowSid, QueryConstants.EQUAL);
            Row r = dobj.getRow("InvSystemUsers", cri);
            if(r != null)
            {
            sidList.add(r.get("COMPONENT_ID"));
            }
            }
     }
         Enumeration enumeration = addMap.keys();
         // New rows go into a fresh DataObject so only they are written by the add call below.
         DataObject addDobj = DataAccess.constructDataObject();
         while (enumeration.hasMoreElements()) {
             Row compRow = (Row) enumeration.nextElement();
             Row wmiParsedRow = (Row) addMap.get(compRow);
             addDobj.addRow(compRow);
             addDobj.addRow(wmiParsedRow);
             // New components are appended so the caller's deletion step does not treat them as
             // dropped.
             sidList.add(compRow.get("COMPONENT_ID"));
         }
         SyMUtil.getPersistence().add(addDobj);
    }
             catch(Exception e)
             {
                 SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting user component id..", e);
             }
return sidList;
}
/**
 * This method is used to populate System User Details.
 * The details are collected from the JSON object sent by the Agent
 * @param inventoryData - JSON object with the details sent by the agent.
 * @throws SyMException - if there is an error
 */
public void populateSysUserData(JSONObject inventoryData,boolean isUserData,boolean isDiffData) throws SyMException {
        
        // Loads the stored users, clears the shared cache entries, runs the diff or the full pass
        // and then builds the SID to component map.
        String sourceMethod = "populateSysUsersData";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate user account details...");
        
        DataObject dobj = InvDBUtil.getInventoryDataInDB(inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 29, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), false);
        SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject from DB for system users : " + dobj);
        // Clearing must come before either pass, because both read sidList and userMapping from
        // the cache and extend what they find.
        ApiFactoryProvider.getCacheAccessAPI().removeCache("userComponentMapping", 2);
        ApiFactoryProvider.getCacheAccessAPI().removeCache("sidList", 2);	
        ApiFactoryProvider.getCacheAccessAPI().removeCache("userMapping", 2);
       
        // isDiffData chooses between applying added, removed and updated users and replacing the
        // whole set.
        if(isDiffData)
        {
            populateDiffUsersData(dobj, inventoryData);
        }
        else {
            try {
                // Full pass: stored rows are merged into the update DataObject, which
                // addSystemUsersData searches by SID, before the handler's deleteSystemDetails
                // runs for InvSystemUsers.
                inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
                inventoryBasePopulator.getInventoryDataHandler().deleteSystemDetails("InvSystemUsers");
                // Every stored user component is passed, so all certificate relations of this
                // computer's users are deleted before the full data is applied.
                deleteCertificatesRelIDs((ArrayList) DBUtil.getColumnValuesAsList(dobj.getRows("InvSystemUsers"), "COMPONENT_ID"));
            } catch (DataAccessException e) {
                // A DataAccessException here is logged and the full pass still runs.
                SyMLogger.error(logger, sourceClass, "deleteSystemDetails", "DataAccessException while populating the existing group member details... ", e);
            }
            populateFullUsersData(inventoryData);
        }
        // Runs after either pass so the map covers the rows they staged.
        getUserMapping();
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating user account details...");
}

/**
 * Builds SID to COMPONENT_ID entries from the InvSystemUsers rows of the add DataObject and then
 * the update DataObject, limited to SIDs in the cached sidList when it has any, and caches the
 * map. A SID found in both ends with the update DataObject's component, since that loop writes
 * second.
 */
private void getUserMapping() throws SyMException
{
    String sourceMethod = "getUserMapping";
    try{
        // Starts from any cached map, so entries from earlier steps are kept unless overwritten.
        Hashtable<String, Object> userComponentMapping = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping", 2);
        if (userComponentMapping == null) {
            userComponentMapping = new Hashtable<>();
        }
        Criteria criteria = null;
        ArrayList sidList = (ArrayList) ApiFactoryProvider.getCacheAccessAPI().getCache("sidList", 2);
        // With no cached SIDs the criteria stays null and is passed to getRows as is.
        if ( sidList != null && sidList.size()>0) {
            String[] sids = getSIDFromList(sidList);
            criteria = new Criteria(new Column("InvSystemUsers", "SID"), sids, QueryConstants.IN);
        }
        
        Iterator sysUsersIter = inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().getRows("InvSystemUsers", criteria);
        if (sysUsersIter != null) {
            while (sysUsersIter.hasNext()) {
                Row row = (Row) sysUsersIter.next();
                if (row != null) {
                    userComponentMapping.put(row.get("SID").toString(), row.get("COMPONENT_ID"));
                }
            }
        }
        sysUsersIter = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows("InvSystemUsers", criteria);
        if (sysUsersIter != null) {
            while (sysUsersIter.hasNext()) {
                Row row = (Row) sysUsersIter.next();
                if (row != null) {
                    userComponentMapping.put(row.get("SID").toString(), row.get("COMPONENT_ID"));
                }
            }
        }
        // The map is written back only when both reads succeed; any failure is rethrown as
        // SyMException 1001.
        ApiFactoryProvider.getCacheAccessAPI().putCache("userComponentMapping", userComponentMapping, 2);
        
    } catch (DataAccessException e) {
        SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while getting the list of available user account details for the computer : ", e);
        throw new SyMException(1001, e); 
    } catch(Exception e){
        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting the available user account details for the computer : ", e);
        throw new SyMException(1001, e); 
    }
}

/**
 * Handles a full payload: each element of the JSON array under key 29 goes through
 * addSystemUsersData, stored users are then added to sidList, the list is cached and users under
 * USER are added. A NullPointerException for one user is logged and that user skipped; JSON and
 * other errors end the pass as SyMException 1001.
 */
private void populateFullUsersData(JSONObject inventoryData) throws SyMException
{
    String sourceMethod = "populateFullUsersData";
    boolean isMerged = false;
    // Column metadata rows shared by every addSystemUsersData call.
    ArrayList columnsList = InvDBUtil.getInvTableColumnList(29); 
    
        ArrayList sidList = (ArrayList) ApiFactoryProvider.getCacheAccessAPI().getCache("sidList", 2);
        if (sidList == null) {
            sidList = new ArrayList();
        }
        
        try {
            // optJSONArray gives null when the key is absent or not an array, which leads to the
            // no-data branch.
            JSONArray usersData = inventoryData.optJSONArray(Integer.toString(29));
            if (usersData != null && usersData.length() > 0) {
                int noOFUsers = usersData.length();
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate added users");
                for (int i = 0; i < noOFUsers; i++) {
                    try {
                        JSONObject user = usersData.getJSONObject(i);
                        // addSystemUsersData appends only new SIDs and returns the same list.
                        sidList = addSystemUsersData(user, columnsList, i, sidList);
                    } catch (NullPointerException e) {
                        SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while adding system users data : ", e);
                        continue;
                    }
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating added users");
                // The count is the array length, including users skipped after a
                // NullPointerException.
                InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(29), noOFUsers);
                // getAvailableUsers appends stored SIDs to the list and returns that same list
                // object.
                ArrayList updatedArrayList = getAvailableUsers(sidList);
                sidList.addAll(updatedArrayList);
                // sidList has to be cached before the next call, which reads it to skip SIDs
                // already handled.
                ApiFactoryProvider.getCacheAccessAPI().putCache("sidList", sidList, 2);
                Iterator iter = InvDBUtil.getInvTableColumnRows(29);
                populateAdditionalUserData(inventoryData, iter);
            }  else{
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Data absent for system users from agent");
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "System users dat merged to update DataObject" + isMerged);
        } catch (JSONException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while populating system users data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating system users data : ", e);
            throw new SyMException(1001, e); 
        }
}

/**
 * Applies a diff payload. Under key 29, array 0 holds added users, array 1 removed users and array
 * 2 updated users, each sent to its helper. Stored rows are merged into the update DataObject
 * once, on the first section with data, through isMerged. Afterwards sidList is refreshed and
 * cached and USER entries are added; 32-extn group members come last.
 */
private void populateDiffUsersData(DataObject dobj, JSONObject inventoryData) throws SyMException
{
        String sourceMethod = "populateDiffUsersData"; 
        boolean isMerged = false;
        ArrayList columnsList = InvDBUtil.getInvTableColumnList(29);
        // Continues from any cached SID list instead of starting empty.
        ArrayList sidList = (ArrayList) ApiFactoryProvider.getCacheAccessAPI().getCache("sidList", 2);
        if(sidList==null){
                sidList = new ArrayList();
             }
        try {

            JSONObject usersData = inventoryData.optJSONObject(Integer.toString(29));
            if (usersData != null) {
                // Sum over all three arrays: 2 added, 1 removed and 3 updated log 6.
                int recordCounts = 0;
                if (usersData.has("0")) {
                    JSONArray addedUsers = usersData.optJSONArray("0");
                    if (addedUsers != null && addedUsers.length() > 0) {
                        int noOFUsers = addedUsers.length();
                        recordCounts += noOFUsers;
                        // The merge has to come before the helpers, which look up existing users
                        // by SID in the update DataObject.
                        if (isMerged == false) {
                            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
                            isMerged = true;
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate added users");
                        for (int i = 0; i < noOFUsers; i++) {
                            try {
                                JSONObject user = addedUsers.getJSONObject(i);
                                sidList = addSystemUsersData(user, columnsList, i, sidList);
                            } catch (NullPointerException e) {
                                SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while adding system users data : ", e);
                                continue;
                            }
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating added users");
                    }
                }
                if (usersData.has("1")) {
                    JSONArray removedUsers = usersData.optJSONArray("1");
                    if (removedUsers != null && removedUsers.length() > 0) {
                        int noOFUsers = removedUsers.length();
                        recordCounts += noOFUsers;
                        if (isMerged == false) {
                            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
                            isMerged = true;
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate removed users");
                        ArrayList componentIDs = new ArrayList();
                        for (int i = 0; i < noOFUsers; i++) {
                            try {
                                JSONObject user = removedUsers.getJSONObject(i);
                                // Collects the component IDs of removed users present in the
                                // update DataObject; unknown SIDs add nothing.
                                componentIDs = deleteSystemUsersData(user, componentIDs);
                            } catch (NullPointerException e) {
                                SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while deleting system users data : ", e);
                                continue;
                            }
                        }
                        if (componentIDs != null && componentIDs.size() > 0) {
                            // Installed software and hardware IDs are looked up while the relation
                            // rows are still in the update DataObject, before anything is deleted.
                            ArrayList softwareInsCompIDs = getSoftwareInsCompIDs(componentIDs);
                            ArrayList hardwareInsCompIDs = getHardwareInsCompIDs(componentIDs);
                            // Certificate relations of these users are deleted in the database
                            // directly, not staged.
                            deleteCertificatesRelIDs(componentIDs);
                            // toArray copies the IDs now, so the addAll calls below change only
                            // what is logged, not these criteria.
                            Criteria componentCri = new Criteria(new Column("InvComponent", "COMPONENT_ID"), componentIDs.toArray(), QueryConstants.IN);
                            Criteria swComponentCri = new Criteria(new Column("SWComponentAlias", "COMPONENT_ID"), softwareInsCompIDs.toArray(), QueryConstants.IN);
                            Criteria hwComponentCri = new Criteria(new Column("HWComponentAlias", "COMPONENT_ID"), hardwareInsCompIDs.toArray(), QueryConstants.IN);
                            componentIDs.addAll(softwareInsCompIDs);
                            componentIDs.addAll(hardwareInsCompIDs);
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to remove the all the details of the removed users..." + componentIDs);
                            // The deletions are staged in the update DataObject: user components
                            // from InvComponent, installed components from SWComponentAlias and
                            // HWComponentAlias.
                            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvComponent", componentCri);
                            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("SWComponentAlias", swComponentCri);
                            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("HWComponentAlias", hwComponentCri);
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed removing users");
                    }
                }
                if (usersData.has("2")) {
                    JSONArray updatedUsers = usersData.optJSONArray("2");
                    if (updatedUsers != null && updatedUsers.length() > 0) {
                        int noOFUsers = updatedUsers.length();
                        recordCounts += noOFUsers;
                        if (isMerged == false) {
                            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
                            isMerged = true;
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate updated users");
                        for (int i = 0; i < noOFUsers; i++) {
                            try {
                                JSONObject user = updatedUsers.getJSONObject(i);
                                // Updates only SIDs already present; unknown ones are ignored.
                                updateSystemUsersData(user, columnsList, i);
                            } catch (NullPointerException e) {
                                SyMLogger.error(logger, sourceClass, sourceMethod, "NullPointerException occurred while updating system users data : ", e);
                                continue;
                            }
                        }
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Completed populating updated users");
                    }
                }
                // Stored SIDs are appended and the list cached before the USER entries are added,
                // since that step reads the cache.
                ArrayList updatedArrayList = getAvailableUsers(sidList);
                sidList.addAll(updatedArrayList);
                Iterator iter = InvDBUtil.getInvTableColumnRows(29);
                ApiFactoryProvider.getCacheAccessAPI().putCache("sidList", sidList, 2);
                populateAdditionalUserData(inventoryData, iter);
                InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(29),recordCounts); 
            } else if (inventoryData.has(USERS)) {
                if (isMerged == false) {
                    inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
                    isMerged = true;
                }
                ArrayList updatedArrayList = getAvailableUsers(sidList);
                sidList.addAll(updatedArrayList);
                Iterator iter = InvDBUtil.getInvTableColumnRows(29);
                ApiFactoryProvider.getCacheAccessAPI().putCache("sidList", sidList, 2);
                populateAdditionalUserData(inventoryData, iter);
            }else {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Data absent for system users from agent");
            }
            // Group-member users are handled in both cases above whenever 32-extn is present.
            if (inventoryData.has("32-extn")) {
                if (isMerged == false) {
                    inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj);
                    isMerged = true;
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to populate users which were not listed in System users but are listed as Group members");
                populateGroupMemberUsers(dobj, inventoryData);
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "System users data merged to update DataObject" + isMerged);
        } catch (JSONException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while populating system users data : ", e);
            throw new SyMException(1001, e);
        }catch(DataAccessException e){
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while populating system users data : ", e);
            throw new SyMException(1001, e);
        }catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating system users data : ", e);
            throw new SyMException(1001, e); 
        }
}

/**
 * Adds members of the groups under 32-extn, mapped from group SID to member SID to details, that
 * are not yet in sidList, keeping only member type 1 with a caption. Each added SID goes into
 * sidList, so a user listed in two groups is added once. A missing or non-numeric MEMBER_TYPE
 * raises NumberFormatException, rethrown as SyMException 1001.
 */
public void populateGroupMemberUsers(DataObject dobj, JSONObject inventoryData) throws SyMException
{
        String sourceMethod = "populateGroupMemberUsers";
        ArrayList sidList = (ArrayList) ApiFactoryProvider.getCacheAccessAPI().getCache("sidList", 2);
        if ( sidList == null ) {
          // Without a cached list, the SIDs stored in the update DataObject are used.
          sidList = getAvailableUsers(new ArrayList());
        }
        
       try {
            JSONObject groups = inventoryData.optJSONObject("32-extn");
            if ( groups != null ) {
                String memberTypeKey = "MEMBER_TYPE";
                String captionKey    = "CAPTION";
                // Iteration order of org.json keys is not fixed, so which group first adds a
                // shared member can vary.
                for ( Iterator<String> groupIter = groups.keys(); groupIter != null && groupIter.hasNext();) {
                    String groupSid = groupIter.next();
                    JSONObject users = groups.optJSONObject(groupSid);
                    if ( users != null ) {
                        for ( Iterator<String> userIter = users.keys(); userIter != null && userIter.hasNext();) {
                            String userSid = userIter.next();
                            // Checked before reading details, so a member already listed, from any
                            // source, is skipped.
                            if ( !sidList.contains(userSid) ) {
                                JSONObject userData = users.optJSONObject(userSid);
                                if ( userData != null ) {
                                    // optString gives an empty string for a missing MEMBER_TYPE,
                                    // and parseInt rejects it.
                                    int memberType =  Integer.parseInt(userData.optString(memberTypeKey));
                                    String caption = userData.optString(captionKey);
                                    if ( memberType == 1 && caption != null ) {
                                        addGroupMemberUser(userSid, caption);
                                        sidList.add(userSid);
                                    }
                                }
                            }
                        }
                    }
                }
                // The list is cached only when a 32-extn object exists.
                ApiFactoryProvider.getCacheAccessAPI().putCache("sidList", sidList, 2);
            }
            
        } catch (NumberFormatException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "NumberFormatException occurred while populating system users data : ", e);
            throw new SyMException(1001, e);
        } 
        
}

/**
 * Stages a custom-populated user with a new component in the add DataObject. CAPTION is split as
 * in the WMI path: CORP\alice gives DOMAIN CORP and NAME alice, and a caption without a backslash
 * gets DOMAIN --. If getInvComponentRow returns null, the get call throws and the error is
 * rethrown as SyMException 1001.
 */
public void addGroupMemberUser( String userSid, String caption ) throws SyMException
{
    String sourceMethod = "addGroupMemberUser";
    try{
        Row compRow = getInvComponentRow(inventoryBasePopulator.getInventoryDataPopulator().getResourceID());    
        Row sysUsersRow = new Row( "InvSystemUsers" );
        sysUsersRow.set( "COMPONENT_ID", compRow.get("COMPONENT_ID"));
        sysUsersRow.set( "COMPUTER_ID", compRow.get("COMPUTER_ID") );
        sysUsersRow.set( "SID", userSid );
        sysUsersRow.set("CAPTION", caption);
        sysUsersRow.set( "DB_UPDATED_TIME", System.currentTimeMillis() );
        if( caption.contains( "\\" ) ) {
            String domainName = caption.substring( 0, caption.indexOf( "\\" ) );
            String userName = caption.substring( caption.indexOf( "\\" ) + 1 );
            sysUsersRow.set( "DOMAIN", domainName );
            sysUsersRow.set( "NAME", userName );
        } else {
            sysUsersRow.set("DOMAIN", "--");
            sysUsersRow.set("NAME", caption);
        }
        sysUsersRow.set( "CUSTOM_POPULATED", true ); 
        SyMLogger.debug(logger, sourceClass, sourceMethod,"Populating user "+caption+" with SID "+userSid);
        // The component row is added ahead of the user row that refers to its COMPONENT_ID.
        inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(compRow);
        inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(sysUsersRow); 
    }
    catch (DataAccessException e) {
               SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while populating system users data : ", e);
               throw new SyMException(1001, e);
    }catch (Exception e) {
               SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating system users data : ", e);
               throw new SyMException(1001, e); 
    }
        
}

/**
 * Stages removal from InvComponent in the update DataObject of the given user components and the
 * components installed by those users. The caller's list is extended in place, and the hardware
 * lookup runs over the list that already holds the software IDs. An empty list does nothing.
 */
public void deleteCustomPopulatedUser(ArrayList<Long> componentIDs) throws SyMException
{
    String sourceMethod = "deleteCustomPopulatedUser";
    try {
        if(componentIDs.size() > 0){
            componentIDs.addAll(getSoftwareInsCompIDs(componentIDs));
            componentIDs.addAll(getHardwareInsCompIDs(componentIDs));
            Criteria componentCri = new Criteria(new Column("InvComponent", "COMPONENT_ID"), componentIDs.toArray(), QueryConstants.IN);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to remove the all the details of the removed users..." + componentIDs);
            inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvComponent", componentCri);   
        }
    } catch (SyMException ex) {
        SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while deleting system users data : ", ex);
        throw new SyMException(1001, ex);
    } catch (DataAccessException e) {
        SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while deleting system users data : ", e);
        throw new SyMException(1001, e);
    }
}

/**
 * Used to add users sent under the additional user data and to map their SID to the user ID
 * @param inventoryData - JSON object with the details sent by the agent
 * @param itr - Column rows of the system users class
 * @throws SyMException as default
 */
private void populateAdditionalUserData(JSONObject inventoryData,Iterator itr) throws SyMException
{
        // Every SID under USER has its USER_ID, default 0, written to userMapping, replacing any
        // earlier value. SIDs not in sidList also get a new component and user row in the add
        // DataObject with CUSTOM_POPULATED false. Both cache entries are written back at the end
        // so later steps see these users.
        String sourceMethod = "populateAdditionalUserData";
        
        ArrayList sidList = (ArrayList) ApiFactoryProvider.getCacheAccessAPI().getCache("sidList", 2);
        if(sidList == null) {  
            sidList = new ArrayList();
        }
        
        // Starts from any cached mapping so entries from earlier steps survive unless replaced.
        Hashtable<String, Integer> userMapping = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping", 2);
        if(userMapping == null) {  
            userMapping = new Hashtable<String, Integer>();
        }
                    
        try {
               if(inventoryData != null) {
                  JSONObject  usersData = inventoryData.optJSONObject(USERS);
                  if (usersData != null && usersData.length() > 0) {
                     Iterator<String> sidIds = usersData.keys();
                     if ( sidIds != null) {
                          while(sidIds.hasNext()) {
                              String sid = sidIds.next();
                              JSONObject userObj = usersData.optJSONObject(sid);
                              if ( userObj != null ) {
                                  // A non-numeric USER_ID raises NumberFormatException, rethrown
                                  // as SyMException 1001.
                                  String userID = userObj.optString(USER_ID, "0"); 
                                  userMapping.put(sid, Integer.parseInt(userID));

                                  // Only SIDs not already handled in this run get new rows.
                                  if (!sidList.contains(sid)) {
                                      Row compRow = getInvComponentRow(inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
                                      Row sysUsersRow = new Row("InvSystemUsers");

                                      sysUsersRow.set("COMPONENT_ID", compRow.get("COMPONENT_ID"));
                                      sysUsersRow.set("COMPUTER_ID", compRow.get("COMPUTER_ID"));
                                      // The SID column is filled from the USID field, while
                                      // sidList and userMapping use the object's key.
                                      sysUsersRow.set("SID", userObj.optString("USID", ""));
                                      sysUsersRow.set("NAME", userObj.optString("USER_NAME", ""));
                                      sysUsersRow.set("DOMAIN", userObj.optString("DOMAIN_NAME", ""));
                                      if (userObj.optString("IS_LOCAL_ACCOUNT", "").equalsIgnoreCase("1")) {
                                          sysUsersRow.set("IS_LOCAL_ACCOUNT", true);
                                      } else {
                                          sysUsersRow.set("IS_LOCAL_ACCOUNT", false);
                                      }

                                      // DOMAIN_NAME CORP and USER_NAME alice give CORP\alice;
                                      // missing fields leave empty strings around the backslash.
                                      sysUsersRow.set("CAPTION", userObj.optString("DOMAIN_NAME", "") + "\\" + userObj.optString("USER_NAME", ""));

                                      sysUsersRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                                      sysUsersRow.set("FULL_NAME", userObj.optString("USER_NAME", ""));
                                      sysUsersRow.set("STATUS", "OK");
                                      sysUsersRow.set("CUSTOM_POPULATED", false);
                                      // Adding the key here stops a later step from adding the
                                      // same user again.
                                      sidList.add(sid);
                                      SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI parsed row for system users : " + sysUsersRow);
                                      inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(compRow);
                                      inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(sysUsersRow);
                                  }
                              }
                        }
                     }
                  }
               }
              // Written back even when there is no USER object, so the cache always holds the
              // current lists after this call.
              ApiFactoryProvider.getCacheAccessAPI().putCache("sidList", sidList, 2);
              ApiFactoryProvider.getCacheAccessAPI().putCache("userMapping", userMapping, 2);
         } catch (Exception e) {
               SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating users data : ", e);
               throw new SyMException(1001, e); 
       }
}

/**
 * Appends to sidList the SID of every InvSystemUsers row in the update DataObject whose SID is not
 * already listed, and returns that same list object. For an empty list the criteria stays null and
 * is passed to getRows as is.
 */
private ArrayList getAvailableUsers(ArrayList sidList) throws SyMException
{
    String sourceMethod = "getAvailableUsers";
    try{
        Criteria criteria = null;
        if (sidList != null && sidList.size() > 0) {
            String[] sids = getSIDFromList(sidList);
            criteria = new Criteria(new Column("InvSystemUsers", "SID"), sids, QueryConstants.NOT_IN);
        }
        
        Iterator sysUsersIter = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows("InvSystemUsers", criteria);
        if (sysUsersIter != null) {
            while (sysUsersIter.hasNext()) {
                Row row = (Row) sysUsersIter.next();
                if (row != null) {
                    sidList.add(row.get("SID"));
                }
            }
        }
        return sidList;
    } catch (DataAccessException e) {
        SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while getting the list of available user account details for the computer : ", e);
         throw new SyMException(1001, e); 
    } catch(Exception e){
        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while getting the available user account details for the computer : ", e);
         throw new SyMException(1001, e); 
    }
}

/**
 * Returns the SW_INSTALLED_ID of each InvSWInstalledToUserRel row in the update DataObject whose
 * USER_COMPONENT_ID is one of the given user components.
 */
private ArrayList getSoftwareInsCompIDs(ArrayList componentIDs) throws SyMException
{
    String sourceMethod = "getSoftwareInsCompIDs";	
    ArrayList softwareCompIds = new ArrayList();
    try {
        Criteria criteria = new Criteria(Column.getColumn("InvSWInstalledToUserRel", "USER_COMPONENT_ID"), componentIDs.toArray(), QueryConstants.IN);
        Iterator iterator = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows("InvSWInstalledToUserRel", criteria);
        while(iterator.hasNext())
        {
            Row deleteRow = (Row) iterator.next();
            softwareCompIds.add(deleteRow.get("SW_INSTALLED_ID"));
        }
    } catch (DataAccessException e) {
        SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while removing the softwares installed by the user : ", e);
        throw new SyMException(1001, e); 
    } catch(Exception e){
        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while removing the softwares installed by the user : ", e);
        throw new SyMException(1001, e);
    }
    return softwareCompIds;
}

/**
 * Returns the HW_INSTALLED_ID of each InvHWInstalledToUserRel row in the update DataObject whose
 * USER_COMPONENT_ID is one of the given user components.
 */
private ArrayList getHardwareInsCompIDs(ArrayList componentIDs) throws SyMException
{
    String sourceMethod = "getHardwareInsCompIDs";
    ArrayList hardwareCompIds = new ArrayList();
    try {
        Criteria criteria = new Criteria(Column.getColumn("InvHWInstalledToUserRel", "USER_COMPONENT_ID"), componentIDs.toArray(), QueryConstants.IN);
        Iterator iterator = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows("InvHWInstalledToUserRel", criteria);
        while(iterator.hasNext())
        {
            Row deleteRow = (Row) iterator.next();
            hardwareCompIds.add(deleteRow.get("HW_INSTALLED_ID"));
        }
    } catch (DataAccessException e) {
        SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while removing hardwares mapped for the removed users : ", e);
        throw new SyMException(1001, e); 
    } catch(Exception e) {
        SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while removing hardwares mapped for the removed users : ", e);
        throw new SyMException(1001, e); 
    }
    return hardwareCompIds;
}

/**
 * The same database cleanup as deleteUserCertificatesData, but for the listed components (IN
 * instead of NOT_IN) on the populator's resource. With 12000 relations it runs three batched
 * deletes of at most 5000 IDs. Errors are logged and not rethrown.
 */
private void deleteCertificatesRelIDs(ArrayList componentIDs)
{
    try {
        ArrayList<Long> certificatesRelIds = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("InvSystemUsers"));
        selectQuery.addJoin(new Join("InvSystemUsers", "InvCertToUserRel", new String[]{"COMPONENT_ID"}, new String[]{"USER_COMPONENT_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("InvCertToUserRel", "CERT_REL_ID"));
        Criteria criteria = new Criteria(Column.getColumn("InvSystemUsers", "COMPONENT_ID"), componentIDs.toArray(), QueryConstants.IN);
        // The computer condition keeps other computers' users out even if a component ID matches.
        criteria = criteria.and(new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        try (Stream<Record> records = Records.query(selectQuery).stream()) {
            certificatesRelIds = (ArrayList<Long>) records.map(record -> record.getAsLong("CERT_REL_ID")).collect(Collectors.toList());
        }
        long startTime = System.currentTimeMillis();
        if (!certificatesRelIds.isEmpty()) {
            InvLogger.getInstance().getLogObject().put("sysCertDeletionSize", certificatesRelIds.size());
            int batchSize = 5000;
            int limit = certificatesRelIds.size();
            for (int i = 0; i < limit; i += batchSize) {
                int endIndex = Math.min(i + batchSize, limit);
                List<Long> subList = certificatesRelIds.subList(i, endIndex);
                Criteria delCriteria = new Criteria(Column.getColumn("InvCertToComputerRel", "CERT_REL_ID"), subList.toArray(), QueryConstants.IN);
                delCriteria = delCriteria.and(new Criteria(Column.getColumn("InvCertToComputerRel", "COMPUTER_ID"), inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), QueryConstants.EQUAL));
                DataAccess.delete("InvCertToComputerRel", delCriteria);
            }
            InvLogger.getInstance().getLogObject().put("sysCertDeletionTime", System.currentTimeMillis() - startTime);
        }
    } catch (Exception ex) {
        SyMLogger.error(logger, sourceClass, "deleteUserCertificatesData", "Exception occurred while deleting certificate data", ex);
    }
}

/**
 * Used to add User Data from JSONObject to DB
 * @param sysUsersObj - User JSONObject
 * @param columnsList - User fields
 * @param index - User index
 * @param sidList - All User's SID
 * @return Updated array list
 * @throws SyMException as default
 */
 public ArrayList<String> addSystemUsersData(JSONObject sysUsersObj, ArrayList columnsList, int index, ArrayList sidList) throws SyMException
    {
        // Builds the row from the JSON object, then looks up its SID, property 2913, in the update
        // DataObject. A new SID is appended to sidList and staged in the add DataObject with a
        // fresh component. A known SID keeps its stored COMPONENT_ID, replaces the stored row
        // through updateRow and is not appended. The list passed in is returned.
        String sourceMethod = "addSystemUsersData";
        
        try {
            if (sysUsersObj != null) {
                // A null row from the handler is logged and the user skipped.
                Row sysUsersRow = inventoryBasePopulator.getInventoryDataHandler().createInvRowByClassID(sysUsersObj, 29, columnsList, index);
                if (sysUsersRow != null) {
                    // get throws JSONException when the SID property is absent, and this user ends
                    // as SyMException 1001.
                    String sid = sysUsersObj.get("2913").toString();
                    Criteria usersCri = new Criteria(new Column("InvSystemUsers", "SID"), sid, QueryConstants.EQUAL);
                    Row sysUsersDBRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvSystemUsers", usersCri);
                    if (sysUsersDBRow == null) {
                        sidList.add(sid);
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI parsed row for system users : " + sysUsersRow);
                        Row compRow = getInvComponentRow(inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
                        sysUsersRow.set("COMPONENT_ID", compRow.get("COMPONENT_ID"));
                        sysUsersRow.set("COMPUTER_ID", compRow.get("COMPUTER_ID"));
                        sysUsersRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                        // The component row is added ahead of the user row that refers to its
                        // COMPONENT_ID.
                        inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(compRow);
                        inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(sysUsersRow);
                    } else {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Sid already present in DB. Updating row for " + sid);
                        sysUsersRow.set("COMPONENT_ID", sysUsersDBRow.get("COMPONENT_ID"));
                        // COMPUTER_ID is taken from the populator's resource rather than the
                        // stored row.
                        sysUsersRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
                        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(sysUsersRow);
                    }
                } else {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "WMI Parsed row is null");
                }
            }
            return sidList;
        } catch (JSONException ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while adding system users data : ", ex1);
            throw new SyMException(1001, ex1);
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while adding system users data : ", ex1);
            throw new SyMException(1001, ex1);
        } catch (SyMException ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while adding system users data : ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while adding system users data : ", ex1);
            throw new SyMException(1001, ex1); 
        }
    }
 
 /**
 * Used to create the user row from JSONObject
 * @param classObject - User JSONObject
 * @param retRow - New Row Object
 * @param columnList - User fields
 * @return Returns new row object contains Agent data
 * @throws SyMException as default
 */
    public static Row createSystemUserRow(JSONObject classObject, Row retRow, ArrayList columnList) throws SyMException
  {
        // Each column metadata row gives a JSON key, its PROPERTY_ID as a string, a target column
        // and a datatype; PROPERTY_ID 100 reads key 100. A missing key yields an empty string,
        // which is still passed to setColumnValueInRow. A null object or column list leaves retRow
        // as passed.
        String sourceMethod = "createInvRowByClassID-overloaded";
        
        try {
            if ((classObject != null) && (columnList != null)) {
                int totalColumns = columnList.size();
                for (int i = 0; i < totalColumns; i++) {
                    Row rowProps = (Row) columnList.get(i);
                    Integer objPropID    = (Integer)rowProps.get("PROPERTY_ID");
                    String  strPropName = (String)rowProps.get("COLUMN_NAME");
                    Integer objDatatype  = (Integer)rowProps.get("DATATYPE");
                    
                    String strVal  = classObject.optString(Integer.toString(objPropID.intValue()), "");
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Agent data for " + strPropName + " is : " + strVal);
                    // optString with a default never returns null, so every column is set.
                    if(strVal != null) {
                        retRow = InvWMIDataHandler.setColumnValueInRow(retRow, strPropName, strVal, objPropID, objDatatype);
                    }
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Formed row : {0}", new Object[]{retRow});
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught java exception in getInvObjectDO(...).", ex2);
            throw new SyMException(1001, ex2); 
        }
        return retRow;
    }
    
    /**
 * Used to collect the component IDs of removed users for deletion
 * @param sysUsersObj - User JSONObject
 * @param componentIDs - Required for deletion
 * @return Updated component Ids
 * @throws SyMException as default
 */
public ArrayList deleteSystemUsersData(JSONObject sysUsersObj, ArrayList componentIDs) throws SyMException
    {
        // Appends the stored COMPONENT_ID of the user with the given SID; a SID not in the update
        // DataObject changes nothing. No row is removed here; populateDiffUsersData deletes the
        // collected IDs.
        String sourceMethod = "deleteSystemUsersData";
        
        try {
            if (sysUsersObj != null) {
                String sid = sysUsersObj.get("2913").toString();
                Criteria usersCri = new Criteria(new Column("InvSystemUsers", "SID"), sid, QueryConstants.EQUAL);
                Row sysUsersRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvSystemUsers", usersCri);
                if (sysUsersRow != null) {
                    // The cast needs the stored COMPONENT_ID to be a Long.
                    Long userComponentID = (Long) sysUsersRow.get("COMPONENT_ID");
                    componentIDs.add(userComponentID);
                }
            }
            return componentIDs;
        } catch (JSONException ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while deleting system users data : ", ex1);
            throw new SyMException(1001, ex1);
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while deleting system users data : ", ex1);
            throw new SyMException(1001, ex1);
        } 
    }
    
    /**
 * Used to update the existing user row from JSONObject
 * @param sysUsersObj - User JSONObject
 * @param columnsList - User fields
 * @param index - User index
 * @throws SyMException as default
 */
public void updateSystemUsersData(JSONObject sysUsersObj, ArrayList columnsList, int index) throws SyMException
    {
        // Rebuilds the row from JSON and, only when its SID is already in the update DataObject,
        // replaces the stored row there, keeping its COMPONENT_ID; an unknown SID creates nothing.
        String sourceMethod = "updateSystemUsersData";
        
        try {
            if (sysUsersObj != null) {
                Row sysUsersRow = inventoryBasePopulator.getInventoryDataHandler().createInvRowByClassID(sysUsersObj, 29, columnsList, index);
                if (sysUsersRow != null) {
                    String sid = sysUsersObj.get("2913").toString();
                    Criteria usersCri = new Criteria(new Column("InvSystemUsers", "SID"), sid, QueryConstants.EQUAL);
                    Row sysUsersDBRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvSystemUsers", usersCri);
                    if (sysUsersDBRow != null) {
                        sysUsersRow.set("COMPONENT_ID", sysUsersDBRow.get("COMPONENT_ID"));
                        sysUsersRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
                        sysUsersRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                        inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(sysUsersRow);
                    }
                }
            }
        } catch (JSONException ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException occurred while deleting system users data : ", ex1);
            throw new SyMException(1001, ex1);
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occurred while deleting system users data : ", ex1);
            throw new SyMException(1001, ex1);
        } catch (SyMException ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "SyMException occurred while deleting system users data : ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex1) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while deleting system users data : ", ex1);
            throw new SyMException(1001, ex1);
        }
    }

/**
 * Used to get All User's SID
 * @param sidList - All User's SID
 * @return Array of users sid
 */
private static String[] getSIDFromList(ArrayList sidList) {
    // Converts each entry with toString, so mixed entries work: abc and 42L give abc and 42. A
    // null or empty list returns null, which callers take as no SID filter.
    if (sidList != null && sidList.size() > 0) {
        String[] sids = new String[sidList.size()];
        for (int i = 0; i < sidList.size(); i++) {
            sids[i] = sidList.get(i).toString();
        }
        return sids;
    }
    return null;
}
/**
 * Used to map the sid and user ID
 * @param inventoryData - User JSONObject
 * @throws SyMException as Default
 */
public static void mapUsers(JSONObject inventoryData) throws SyMException{
    // Adds each SID under USER to the cached sidList and records its USER_ID, default 0, in
    // userMapping, keeping any mapping already present instead of replacing it. Only userMapping
    // is written back to the cache here. A non-numeric USER_ID raises NumberFormatException,
    // rethrown as SyMException 1001.
    String sourceMethod = "mapUsers"; 
    ArrayList sidList = (ArrayList) ApiFactoryProvider.getCacheAccessAPI().getCache("sidList", 2);
    if(sidList == null) {  
        sidList = new ArrayList();
    }

    Hashtable<String, Integer> userMapping = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("userMapping", 2);
    if(userMapping == null) {  
        userMapping = new Hashtable<String, Integer>();
    }
    
    try
    {
        JSONObject userObject = inventoryData.optJSONObject(USERS);
        if(userObject != null)  
        {
            Iterator<String> sidIte = userObject.keys();
            while(sidIte.hasNext())  
            {
            String sid = sidIte.next();
            // The check keeps one entry per SID in the list.
            if(!sidList.contains(sid))
            {
                sidList.add(sid);
            }
            JSONObject userForSID = userObject.optJSONObject(sid);
            if(userForSID != null)  
            {
                String user_id = userForSID.optString("USER_ID", "0");
                
                // A mapping that already exists is kept, unlike the JSON
                // populateAdditionalUserData, which replaces it.
                if(!userMapping.containsKey(sid)){
                    userMapping.put(sid, Integer.parseInt(user_id));
                }
            }
         }
        ApiFactoryProvider.getCacheAccessAPI().putCache("userMapping", userMapping, 2);
    } 
    }catch(Exception ex1)
    {
         SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while mapping system users data : ", ex1);
         throw new SyMException(1001, ex1);
    }
 }
 /**
 * Used to map the sid and user row for component table
 * @throws SyMException as Default
 */
 public void mapUserComponent() throws SyMException
 {
    // Fills userComponentMapping for the SIDs in the cached sidList from the static add
    // DataObject, then the static update DataObject, and reads stored users from the database only
    // when neither gave rows. The first component seen for a SID is kept, so the add DataObject
    // wins over the update DataObject, unlike getUserMapping. With no cached SIDs no SID filter is
    // built.
    String sourceMethod = "mapUserComponent";
    ArrayList sidList = (ArrayList) ApiFactoryProvider.getCacheAccessAPI().getCache("sidList", 2);
    if(sidList == null) 
    {  
        sidList = new ArrayList();
    }
    
    try
    {
        boolean dbCheckRequired = true;
        Hashtable<String, Object> userComponentMapping = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("userComponentMapping", 2);
        if(userComponentMapping == null) 
        {  
            userComponentMapping = new Hashtable<String, Object>();
        }
        String[] sids = getSIDFromList(sidList);
        Criteria criteria = null;
        if(sids != null)
            criteria = new Criteria(new Column("InvSystemUsers", "SID"), sids, QueryConstants.IN);
        // These static fields are read directly, not through inventoryBasePopulator.
        if( InventoryDataPopulator.inventoryAddDO != null ) {
            DataObject dobj = InventoryDataPopulator.inventoryAddDO.getDataObject("InvSystemUsers", criteria);
            if (dobj != null && !dobj.isEmpty()) {
                Iterator sysUsersIter = dobj.getRows("InvSystemUsers", criteria);
                if (sysUsersIter != null) {
                    while (sysUsersIter.hasNext()) {
                        Row row = (Row) sysUsersIter.next();
                        if (row != null && !userComponentMapping.containsKey(row.get("SID").toString())) {
                            userComponentMapping.put(row.get("SID").toString(), row.get("COMPONENT_ID"));
                        }
                    }
                    // Cleared only when a non-empty InvSystemUsers subset was found, which skips
                    // the database read.
                    dbCheckRequired = false;
                }
            }
        }
        if( InventoryDataPopulator.inventoryUpdateDO != null ) {
            DataObject dobj = InventoryDataPopulator.inventoryUpdateDO.getDataObject("InvSystemUsers", criteria);
            if (dobj != null && !dobj.isEmpty()) {
                Iterator sysUsersIter = dobj.getRows("InvSystemUsers", criteria);
                if (sysUsersIter != null) {
                    while (sysUsersIter.hasNext()) {
                        Row row = (Row) sysUsersIter.next();
                        if (row != null && !userComponentMapping.containsKey(row.get("SID").toString())) {
                            userComponentMapping.put(row.get("SID").toString(), row.get("COMPONENT_ID"));
                        }
                    }
                    dbCheckRequired = false;
                }
            }
        }
        // Fallback to the stored rows, using the static computer name, resource and customer IDs.
        if(dbCheckRequired) {
            DataObject dobj = InvDBUtil.getInventoryDataInDB(InventoryDataPopulator.computerName, InventoryDataPopulator.resourceID, 29, InventoryDataPopulator.customerID, false);
            if (dobj != null && !dobj.isEmpty()) {
                Iterator sysUsersIter = dobj.getRows("InvSystemUsers", criteria);
                if (sysUsersIter != null) {
                    while (sysUsersIter.hasNext()) {
                        Row row = (Row) sysUsersIter.next();
                        if (row != null && !userComponentMapping.containsKey(row.get("SID").toString())) {
                            userComponentMapping.put(row.get("SID").toString(), row.get("COMPONENT_ID"));
                        }
                    }
                }
            }
        }
        // Cached even when no rows were found, so later readers get a map instead of null.
        ApiFactoryProvider.getCacheAccessAPI().putCache("userComponentMapping", userComponentMapping, 2);
    } catch(Exception ex1){
         SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while mapping system users component data : ", ex1);
          throw new SyMException(1001, ex1);
    } 
 }

    /**
     * Creates an unsaved InvComponent row for the computer with category 4 and lets
     * DataAccess.generateValues fill its generated columns, which supplies the COMPONENT_ID every
     * caller reads. On failure it logs and returns null, and callers here read the row without a
     * null check, so the failure turns into an exception in the caller.
     */
    public static Row getInvComponentRow(Long resourceID) {
        try {
            Row compRow = new Row("InvComponent");
            compRow.set("COMPUTER_ID", resourceID);
            compRow.set("COMPONENT_CATEGORY", new Integer(4));
            DataAccess.generateValues(compRow);
            return compRow;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getInvComponentRow", "Exception occurred while generating InvComponentRow : ", e);
            return null;
        }
    }
}
