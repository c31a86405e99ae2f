package com.adventnet.sym.server.patch.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Patch configuration helpers: download-status checks on dependency files, rewriting of
 * notification addresses, patch dependency lookups and per-OS system counts. Every method except
 * getActionToStatusData and getPatchesFromDependenciesPatches logs failures rather than throwing
 * them.
 */
public class PatchConfigUtil {
    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Returns true when at least one dependency file of a patch in the collection has STATUS_ID
     * 223 or 246. It returns false when no row matches and also when the query throws, so callers
     * cannot tell the two apart.
     */
    public boolean isDepFileTabPresent(long collectionId) {
        boolean downFailed = false;
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionToPatch"));
            query.addJoin(new Join("CollectionToPatch", "PatchToDepFiles", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN));
            String downloadTableName = "FileStoreLocation";
            String downloadColumnName = "FILE_ID";
            String downloadStatusColumn = "STATUS_ID";
            // With direct download enabled, status is kept per branch office. Rows are therefore
            // reached through the collection's resources and their branch membership, and each
            // status row must match both the file and the resource's branch office.
            if (PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                downloadTableName = "BOFileDownloadStatus";
                downloadColumnName = "FILE_ID";
                downloadStatusColumn = "STATUS_ID";
                query.addSelectColumn(Column.getColumn(downloadTableName, "BRANCH_OFFICE_ID"));
                query.addJoin(new Join("CollectionToPatch", "CollnToResources", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
                query.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                Criteria joinCrit = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), Column.getColumn("BOFileDownloadStatus", "FILE_ID"), 0);
                joinCrit = joinCrit.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), Column.getColumn("BOFileDownloadStatus", "BRANCH_OFFICE_ID"), 0));
                query.addJoin(new Join("BranchMemberResourceRel", "BOFileDownloadStatus", joinCrit, Join.INNER_JOIN));
            }
            else {
                // Otherwise one FileStoreLocation status row per file is checked, with no branch
                // office involved.
                query.addJoin(new Join("PatchToDepFiles", downloadTableName, new String[] { "FILE_ID" }, new String[] { downloadColumnName }, Join.INNER_JOIN));
            }
            query.addSelectColumn(Column.getColumn("CollectionToPatch", "COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("CollectionToPatch", "PATCHID"));
            query.addSelectColumn(Column.getColumn(downloadTableName, downloadColumnName));
            final Criteria collCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collectionId, 0);
            final Criteria failedStatusCrit = new Criteria(Column.getColumn(downloadTableName, downloadStatusColumn), new Integer[] { 223, 246 }, 8);
            query.setCriteria(collCrit.and(failedStatusCrit));
            final DataObject dobj = DataAccess.get(query);
            if (!dobj.isEmpty()) {
                downFailed = true;
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return downFailed;
    }

    /**
     * Removes the addresses in emailids from the EMAIL_ADDR column of matching rows in tablename
     * and appends newEmail. A row holding a single address is replaced by newEmail or deleted.
     * Matching is case-insensitive because both sides are lowercased.
     */
    public void updateEmailIdfromPatch(String emailids, String tablename, String primarykey, ArrayList newEmail) {
        try {
            if(newEmail==null){
                newEmail=new ArrayList();
            }
            emailids = emailids.toLowerCase();
            String otheremailids = "";
            String columnname = "EMAIL_ADDR";
            
            final SelectQuery selectquery = new SelectQueryImpl(Table.getTable(tablename));
            final Column column = new Column(tablename, columnname);
            final Column column1 = new Column(tablename, primarykey);
            selectquery.addSelectColumn(column1);
            selectquery.addSelectColumn(column);

            Criteria criteria = new Criteria(Column.getColumn(tablename, columnname), (Object)emailids, 12, false);
            // ALERTSETTINGS rows are limited to the one named test-group-alert.
            if(tablename.equalsIgnoreCase("ALERTSETTINGS")){
                Column column2 = new Column(tablename, "ALERT_NAME");
                criteria=criteria.and(new Criteria(Column.getColumn(tablename, "ALERT_NAME"),"test-group-alert",0,false));
                selectquery.addSelectColumn(column2);
            }
            ArrayList Patchtask=new ArrayList(Arrays.asList("AutoApprovalTask","AutoUpdateDBTask","PatchStoreCleanup"));
                        
            // EMAILADDR rows are limited to the three patch task modules, so addresses kept for
            // other modules are left alone.
            if(tablename.equalsIgnoreCase("EMAILADDR")){
                Column column3 = new Column(tablename, "MODULE");
                selectquery.addSelectColumn(column3);
                criteria=criteria.and(new Criteria(Column.getColumn(tablename, "MODULE"),Patchtask.toArray(),8,false));
            }
                selectquery.setCriteria(criteria);            
            DataObject dataObject = SyMUtil.getPersistence().get(selectquery);
            if (dataObject.isEmpty() == false) {
                Iterator itr = dataObject.getRows(tablename);
                while (itr.hasNext()) {
                    String emailidsAfterRemoving = "";
                    Row row = (Row) itr.next();
                    otheremailids = (String) row.get(columnname);
                    long id = (Long) row.get(primarykey);
                    UpdateQuery query = new UpdateQueryImpl(tablename);
                    // Each row is updated by its own primary key, so one row's rewrite never
                    // touches another.
                    final Criteria upcriteria = new Criteria(Column.getColumn(tablename, primarykey), (Object) id, 0);                    
                    query.setCriteria(upcriteria);
                    if (otheremailids.contains(",")) {
                        String[] items = otheremailids.split(",");
                        for (int i = 0; i < items.length; i++) {
                            items[i] = items[i].trim();
                            items[i] = items[i].toLowerCase();
                            if (emailids.contains(items[i])) {
                                items[i] = "";
                                
                            }                            
                            if (!items[i].equalsIgnoreCase("")) {
                                emailidsAfterRemoving += items[i] + ",";
                            }
                        }
                        // A new-address list whose first entry is empty counts as no new
                        // addresses. A new address is appended only if its lowercased text is not
                        // already in the kept list.
                        if(newEmail!=null && !newEmail.isEmpty() && !newEmail.get(0).toString().equalsIgnoreCase("")){
                            for (int i = 0; i < newEmail.size(); i++) {
                                if(!emailidsAfterRemoving.contains(newEmail.get(i).toString().toLowerCase())){
                                    emailidsAfterRemoving += newEmail.get(i).toString() + ",";
                                }
                                
                            }
                        }
                        if (!emailidsAfterRemoving.equalsIgnoreCase("")) {
                            emailidsAfterRemoving = emailidsAfterRemoving.substring(0, emailidsAfterRemoving.length() - 1);
                            query.setUpdateColumn("EMAIL_ADDR", (Object) emailidsAfterRemoving);
                            SyMUtil.getPersistence().update(query);
                            logger.log(Level.FINE, "New Email updated successfully");
                        }
                    } else {
                        if(newEmail!=null && !newEmail.isEmpty() && !newEmail.get(0).toString().equalsIgnoreCase("")){
                            String newEmailList="";
                            for (int i = 0; i < newEmail.size(); i++) {
                                newEmailList+=newEmail.get(i).toString()+",";
                            }
                            newEmailList=newEmailList.substring(0,newEmailList.length()-1);
                            query.setUpdateColumn("EMAIL_ADDR", (Object) newEmailList);
                            SyMUtil.getPersistence().update(query);
                            logger.log(Level.FINE, "updateing the old Email id by new Email is successfull is done");
                        }
                        else{
                            // No replacement address exists, so the whole row is deleted.
                            DeleteQuery deleteQuery=new DeleteQueryImpl(tablename);
                            Criteria deleteCri=new Criteria(Column.getColumn(tablename, primarykey), (Object) id, 0);
                            deleteQuery.setCriteria(deleteCri);
                            try {
                                SyMUtil.getPersistenceLite().delete(deleteQuery);
                                logger.log(Level.FINE, "Deleteing record in table while new Emails is null is done");
                            } catch (DataAccessException ex) {
                                logger.log(Level.SEVERE, "Exception in deleting the container DO..", ex);
                            }
                        }
                    }
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception in  the container DO..", exp);
        }
    }
    /**
     * Same removal and replacement as updateEmailIdfromPatch, applied to the EMAIL column of
     * TaskDetails rows whose TYPE is in TypeList. Single-address rows are cleared to null instead
     * of deleted.
     */
    public void updateEmailInTaskDeatils(String emailid,ArrayList newEmail) {
        try {
            if(newEmail==null){
                newEmail=new ArrayList();
            }
            Long id=0L;
            emailid = emailid.toLowerCase();
            ArrayList<Integer> TypeList=new ArrayList(Arrays.asList(4, 5, 8, 9, 10, 15, 16, 18, 105, 600));
            
            final SelectQuery selectquery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            final Column primarykeycolumn = new Column("TaskDetails", "TASK_ID");
            final Column Emailcolumn = new Column("TaskDetails", "EMAIL");
            Column column = new Column("TaskDetails", "TYPE");
            selectquery.addSelectColumn(primarykeycolumn);
            selectquery.addSelectColumn(column);            
            selectquery.addSelectColumn(Emailcolumn);
            Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "TYPE"),TypeList.toArray(), 8, false) ;
            criteria=criteria.and(Column.getColumn("TaskDetails", "EMAIL"), emailid, 12, false);                       
            selectquery.setCriteria(criteria);   
            DataObject dataObject = SyMUtil.getPersistence().get(selectquery);
            if (dataObject.isEmpty() == false) {
                Iterator itr = dataObject.getRows("TaskDetails");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String otheremailids = "";
                    String emailidsAfterRemoving="";
                    otheremailids = (String) row.get("EMAIL");
                    id = (Long) row.get("TASK_ID");
                    int typeId=(Integer) row.get("TYPE");
                    UpdateQuery query = new UpdateQueryImpl("TaskDetails");
                    Criteria upcriteria = new Criteria(Column.getColumn("TaskDetails", "TASK_ID"), (Object) id, 0);
                    // TYPE is part of the update key as well as TASK_ID, so only the row read here
                    // is changed.
                    upcriteria=upcriteria.and(Column.getColumn("TaskDetails", "TYPE"), typeId, 0);
                    query.setCriteria(upcriteria);
                    // A null EMAIL goes to the else branch, where it gets the new list or stays
                    // null.
                    if (otheremailids != null && otheremailids.contains(",")) {
                        String[] items = otheremailids.split(",");
                        for (int i = 0; i < items.length; i++) {
                            items[i] = items[i].trim();
                            items[i] = items[i].toLowerCase();
                            if (emailid.contains(items[i])) {
                                items[i] = "";                                
                            }
                            if(!items[i].equalsIgnoreCase("")){
                                emailidsAfterRemoving+=items[i]+",";
                            }
                        }
                        if(newEmail!=null && !newEmail.isEmpty() && !newEmail.get(0).toString().equalsIgnoreCase("")){
                            for (int i = 0; i < newEmail.size(); i++) {                                
                                if(!emailidsAfterRemoving.contains(newEmail.get(i).toString().toLowerCase())){
                                        emailidsAfterRemoving+=newEmail.get(i).toString()+",";
                                }
                            }
                        }
                        if (!emailidsAfterRemoving.equalsIgnoreCase("")) {
                            emailidsAfterRemoving = emailidsAfterRemoving.substring(0, emailidsAfterRemoving.length() - 1);
                            query.setUpdateColumn("EMAIL", (Object) emailidsAfterRemoving);
                            SyMUtil.getPersistence().update(query);
                            logger.log(Level.FINE, "Removing perticular Email Id from group of email ids");
                        }
                    }
                    else{
                        if(newEmail!=null && !newEmail.isEmpty() && !newEmail.get(0).toString().equalsIgnoreCase("")){
                            String newEmailList="";
                            for (int i = 0; i < newEmail.size(); i++) {
                                newEmailList+=newEmail.get(i).toString()+",";
                            }   
                            newEmailList=newEmailList.substring(0, newEmailList.length() - 1);
                            query.setUpdateColumn("EMAIL", (Object) newEmailList);
                            SyMUtil.getPersistence().update(query);
                            logger.log(Level.FINE, "Updateing  old email Id by new Email Id in task details");
                        }
                        else {                                                                 
                             // Stored as null rather than an empty string when no address remains.
                             query.setUpdateColumn("EMAIL", (Object) null);
                            SyMUtil.getPersistence().update(query);
                            logger.log(Level.FINE, "Updateing null values to taskdetails table is no Email Id is present");
                        }
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO, "Exception Occured ",e);
            logger.log(Level.SEVERE, "Exception in deleting Taskdetails list..", e);
        }
    }
    
    /**
     * Returns the distinct PATCHIDs that have at least one of the given files with
     * FileStoreLocation status 221. On any query error, the IDs gathered so far are returned,
     * possibly an empty list.
     */
    public ArrayList getSuccesPatchesFromFailedFiles(ArrayList files) {
        Connection conn = null;
        DataSet dataSet = null;
        // A Set removes duplicates as well as setDistinct.
        Set patches = new HashSet();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PatchToDepFiles"));
            selectQuery.addJoin(new Join("PatchToDepFiles", "FileStoreLocation", new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("PatchToDepFiles", "FILE_ID"), files.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("FileStoreLocation", "STATUS_ID"), 221, 0));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("PatchToDepFiles", "PATCHID"));
            selectQuery.setDistinct(true);

            logger.log(Level.INFO, "Query for download success files", RelationalAPI.getInstance().getSelectSQL(selectQuery));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, conn);

            if (dataSet != null) {
                while (dataSet.next()) {
                    // Column 1 is PATCHID, the only column selected.
                    long patchid = (long) dataSet.getValue(1);
                    patches.add(patchid);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception Occured ", ex);
            logger.log(Level.WARNING, "Exception in querying success patches from failed files", ex);
        } finally {
            // The data set is closed before the connection it was read from.
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception Occured ", e);
            }
        }
        return new ArrayList(patches);
    }
    /**
     * Reads MsgGroupToAction with its joined MsgContent and MsgToGlobalStatus rows for one action
     * name compared case-insensitively. Unlike the other methods here, errors propagate to the
     * caller.
     */
    public DataObject getActionToStatusData(String actionName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("MsgGroupToAction"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join("MsgGroupToAction", "MsgContent", new String[]{"MSG_GROUP_ID"}, new String[]{"MSG_GROUP_ID"}, 2));
        query.addJoin(new Join("MsgContent", "MsgToGlobalStatus", new String[]{"MSG_CONTENT_ID"}, new String[]{"MSG_CONTENT_ID"}, 1));
        Criteria nameCriteria = new Criteria(Column.getColumn("MsgGroupToAction", "ACTION_NAME"), (Object)actionName, 0, false);
        query.setCriteria(nameCriteria);
        DataObject contentDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get(query);
        return contentDO;
    }
    
    /**
     * Collects PATCHID from PatchDependencies rows filtered by DEPENDENCYPATCHID and PATCHID
     * against the given list. Of those, it returns only patches whose ISSUPERCEDED is 0, as a list
     * of Long. Errors propagate.
     */
    public ArrayList getPatchesFromDependenciesPatches(ArrayList patches) throws DataAccessException{
        // A Set, so a patch reached through several dependency rows is queried once.
        Set<Long> parentPatches=new HashSet<>();
        
        SelectQuery DepQuery=new SelectQueryImpl(Table.getTable("PatchDependencies")); 
        Criteria depCrit=new Criteria(Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID"),patches.toArray() , 8);
        depCrit=depCrit.and(new Criteria(Column.getColumn("PatchDependencies", "PATCHID"),patches.toArray() , 9));
        DepQuery.setCriteria(depCrit);
        
        DepQuery.addSelectColumn(Column.getColumn("PatchDependencies", "DEPENDENCYID"));
        DepQuery.addSelectColumn(Column.getColumn("PatchDependencies", "PATCHID"));
        DepQuery.addSelectColumn(Column.getColumn("PatchDependencies", "DEPENDENCYPATCHID"));

        DataObject preDependencyDataObj = SyMUtil.getPersistence().get(DepQuery);
        if(!preDependencyDataObj.isEmpty()){
            Iterator itr=preDependencyDataObj.getRows("PatchDependencies");
            while(itr.hasNext()){
                Row row =(Row)itr.next();
                long patchId=(Long) row.get("PATCHID");
                parentPatches.add(patchId);
            }
        }
        
        ArrayList mainPatches=new ArrayList();
        SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("Patch"));
        Criteria crit=new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0 , 0);
        crit=crit.and(new Criteria(Column.getColumn("Patch", "PATCHID"),parentPatches.toArray() , 8));
        selectQuery.setCriteria(crit);
        selectQuery.addSelectColumn(Column.getColumn("Patch", "PATCHID"));
        DataObject dataObj = SyMUtil.getPersistence().get(selectQuery);
        if(!dataObj.isEmpty()){
            Iterator itr=dataObj.getRows("Patch");
            while(itr.hasNext()){
                Row row =(Row)itr.next();
                long patchId=(Long) row.get("PATCHID");
                mainPatches.add(patchId);
            }
        }
        return mainPatches;
    }

    /**
     * Builds label-to-count pairs for the OS chart. Each OS name is counted under the first label
     * that claims it, and Server takes only what no label claimed. Labels with a count of zero are
     * left out.
     */
    public HashMap<String, Long> getSystemsGraphbyOS() {
        HashMap<String, Long> data = new HashMap<String, Long>();
        try {
            ArrayList<String> labelList = InvDBUtil.getDefaultOSList();
            // Cloned before removing Server, so the list returned by InvDBUtil is not changed
            // here.
            ArrayList<String> labelListWOServer = (ArrayList<String>) labelList.clone();
            // Server is handled after the loop, from the leftover names only.
            labelListWOServer.remove("Server");
            HashMap<String, Integer> sysCountByOS = getSystemCountByOS();
            for (String label : labelListWOServer) {
                long totalCount = 0L;
                ArrayList<String> osToRemove = new ArrayList<String>();
                for (Map.Entry<String, Integer> sysCount : sysCountByOS.entrySet()) {
                    final String osName = sysCount.getKey();
                    final int count = sysCount.getValue();

                    // Red Hat names appear both with and without the space.
                    if (label.equalsIgnoreCase("Redhat")) {
                        if (osName.toLowerCase().contains("redhat") || osName.toLowerCase().contains("red hat")) {
                            totalCount += count;
                            osToRemove.add(osName);
                        } else {
                            continue;
                        }
                    } else if (label.equalsIgnoreCase("Suse")) {
                        // SUSE names containing "open" are excluded from the Suse label.
                        if (osName.toLowerCase().contains("suse") && !osName.toLowerCase().contains("open")) {
                            totalCount += count;
                            osToRemove.add(osName);
                        }
                        continue;
                    } else {
                        // Other labels match by case-insensitive substring of the OS name.
                        if (osName.toLowerCase().contains(label.toLowerCase())) {
                            totalCount += count;
                            osToRemove.add(osName);
                        } else {
                            continue;
                        }
                    }
                }

                // Claimed names are removed after iterating, not during it, so the map is not
                // modified while its entries are walked. Removal also stops a later label from
                // counting the same systems again. For example, with labels Windows then Redhat
                // and counts {"Windows 10": 5, "Windows Server 2019": 3, "Red Hat Enterprise Linux
                // Server": 2}, Windows gets 8, Redhat gets 2, and Server is left out because
                // nothing remains.
                for (String osName : osToRemove) {
                    sysCountByOS.remove(osName);
                }
                if (totalCount > 0) {
                    data.put(label, totalCount);
                }
            }

            long serverCount = 0L;

            // OS names not matched by any label are counted as Server when their name says so
            for (Map.Entry<String, Integer> sysCount : sysCountByOS.entrySet()) {
                final String osName = sysCount.getKey();
                final int count = sysCount.getValue();
                if (osName.toLowerCase().contains("server")) {
                    serverCount += count;
                }
            }
            if (serverCount > 0) {
                data.put("Server", serverCount);
            }
        } catch (Exception e) {
            // Labels already added stay in the returned map, so a failure yields a partial chart
            // instead of none.
            logger.log(Level.INFO, "Exception Occured ", e);
        }
        return data;
    }

}
