package com.adventnet.sym.server.inventory;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Helpers over the software inventory tables. The class has no instance fields, only a static
 * logger and class name.
 */
public class InvSWUtils {

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvSWUtils";

    /**
     * Points every listed software at categoryId, updating existing relation rows and adding
     * missing ones. A null or empty list returns without touching the database.
     */
    public void assignSWToCategory(List lisSoftwareIDs, Long categoryId) throws DataAccessException {

        String sourceMethod = "assignSWToCategory";
        try {
            // A null or empty list only logs a warning; no exception reaches the caller.
            if (lisSoftwareIDs == null || lisSoftwareIDs.size() <= 0) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot set software category. Software list is empty.");
                return;
            }
            Column col;
            Criteria cri;


            col = Column.getColumn("InvSWCategoryRel", "SOFTWARE_ID");

            cri = new Criteria(col, lisSoftwareIDs.toArray(), 8);
            DataObject dobj = SyMUtil.getPersistence().get("InvSWCategoryRel", cri);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Retrieved dobj : {0}", new Object[]{dobj});

            for (int ii = 0; ii < lisSoftwareIDs.size(); ii++) {

                // Each element's string form must parse as a long (a Long, an Integer or a digit
                // string works). Otherwise NumberFormatException is thrown before the update call,
                // so nothing is written.
                Long swID = Long.parseLong(lisSoftwareIDs.get(ii).toString());

                cri = new Criteria(Column.getColumn("InvSWCategoryRel", "SOFTWARE_ID"), swID, 0);

                // Matched against the fetched DataObject in memory, not in the database. Ids that
                // already have a relation row get a new category; the rest get a new row. All
                // changes go out in one update call.
                Row row = dobj.getRow("InvSWCategoryRel", cri);
                if (row != null) {

                    row.set("SW_CATEGORY_ID", categoryId);
                    dobj.updateRow(row);

                } else {
                    row = new Row("InvSWCategoryRel");
                    row.set("SOFTWARE_ID", swID);
                    row.set("SW_CATEGORY_ID", categoryId);
                    dobj.addRow(row);
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Updated dobj : {0}", new Object[]{dobj});
            SyMUtil.getPersistenceLite().update(dobj);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully assigned category id " + categoryId + " for software " + lisSoftwareIDs);
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while changing the software category : ", ex);
            throw ex;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while changing the software category : ", ex);
            // Only unchecked exceptions reach this catch, since DataAccessException is caught
            // above; precise rethrow lets them leave through the declared throws clause.
            throw ex;
        }
    }

    public Long createNewCategory(String categoryName, Long customerId) {
        Long categoryID = null;
        String sourceMethod = "createNewCategory";
        try {
            if (categoryName == null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot create software category. Category name is null.");
                return null;
            }
            Column col = Column.getColumn("InvSWCategory", "SW_CATEGORY_NAME");
            // The lookup matches the I18N-resolved text of categoryName, but a new row stores
            // categoryName as given. The match is by name only; customerId is written only on
            // insert.
            Criteria cri = new Criteria(col, I18N.getMsg(categoryName, new Object[0]), 0, false);
            DataObject dobj = SyMUtil.getPersistence().get("InvSWCategory", cri);
            // Find-or-create: if one or more rows match, the first one's id is returned and
            // nothing is written.
            if (dobj.isEmpty()) {
                Row swCategoryRow = new Row("InvSWCategory");
                swCategoryRow.set("SW_CATEGORY_NAME", categoryName);
                swCategoryRow.set("CUSTOMER_ID", customerId);
                swCategoryRow.set("CREATION_TIME", System.currentTimeMillis());
                dobj.addRow(swCategoryRow);
                // The category id is read from the DataObject returned by add, not from the row
                // built above.
                DataObject updatedDobj = SyMUtil.getPersistence().add(dobj);

                SyMLogger.debug(logger, sourceClass, sourceMethod, "Updated Dobj : {0}", new Object[]{updatedDobj});
                Row updatedRow = updatedDobj.getFirstRow("InvSWCategory");

                SyMLogger.debug(logger, sourceClass, sourceMethod, "Updated Row : {0}", new Object[]{updatedRow});
                if (updatedRow != null) {
                    categoryID = (Long) updatedRow.get("SW_CATEGORY_ID");
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully created category " + categoryName + " with category id " + categoryID);

            } else {
                Row row = dobj.getFirstRow("InvSWCategory");
                if (row != null) {
                    categoryID = (Long) row.get("SW_CATEGORY_ID");
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Category " + categoryName + " is already present with ID " + categoryID);
            }


        } catch (DataAccessException ex) {
            // Any failure yields null, the same result as a null name, so callers cannot tell the
            // two apart.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while creating software category : ", ex);
            categoryID = null;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while creating software category : ", ex);
            categoryID = null;
        }
        return categoryID;
    }

    /**
     * Same find-or-create as the two-argument form, but categoryName is not checked for null. The
     * passed categoryID is never stored. It is returned only if the added DataObject has no
     * InvSWCategory row; on any exception the result is null.
     */
    public Long createNewCategory(String categoryName, Long customerId, Long categoryID) {
        String sourceMethod = "createNewCategory";
        try {
            Column col = Column.getColumn("InvSWCategory", "SW_CATEGORY_NAME");
            Criteria cri = new Criteria(col, I18N.getMsg(categoryName, new Object[0]), 0, false);
            DataObject dobj = SyMUtil.getPersistence().get("InvSWCategory", cri);
            if (dobj.isEmpty()) {
                Row swCategoryRow = new Row("InvSWCategory");
                swCategoryRow.set("SW_CATEGORY_NAME", categoryName);
                swCategoryRow.set("CUSTOMER_ID", customerId);
                swCategoryRow.set("CREATION_TIME", System.currentTimeMillis());
                dobj.addRow(swCategoryRow);
                DataObject updatedDobj = SyMUtil.getPersistence().add(dobj);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Updated Dobj : {0}", new Object[]{updatedDobj});
                Row updatedRow = updatedDobj.getFirstRow("InvSWCategory");
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Updated Row : {0}", new Object[]{updatedRow});
                if (updatedRow != null) {
                    categoryID = (Long) updatedRow.get("SW_CATEGORY_ID");
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully created category " + categoryName + " with category id " + categoryID);

            } else {
                Row row = dobj.getFirstRow("InvSWCategory");
                if (row != null) {
                    categoryID = (Long) row.get("SW_CATEGORY_ID");
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Category " + categoryName + " is already present with ID " + categoryID);
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while creating software category : ", ex);
            categoryID = null;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while creating software category : ", ex);
            categoryID = null;
        }
        return categoryID;
    }

    /**
     * Returns null when no InvSW row exists for swID or on DataAccessException.
     */
    public String getSoftwareDisplayName(Long swID) {
        String sourceMethod = "getSoftwareDisplayName";

        String swName = null;
        try {

            Column col;
            Criteria cri;


            col = Column.getColumn("InvSW", "SOFTWARE_ID");
            cri = new Criteria(col, swID, 0);

            DataObject dobj = SyMUtil.getPersistence().get("InvSW", cri);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Row row = dobj.getFirstRow("InvSW");
                swName = (String) row.get("DISPLAY_NAME");
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while getting software display name for swID : " + swID, ex);
        }
        return swName;
    }

    /**
     * Returns null when no InvSW row exists for swID or on DataAccessException.
     */
    public String getSoftwareName(Long swID) {
        String sourceMethod = "getSoftwareDisplayName";

        String swName = null;
        try {

            Column col;
            Criteria cri;


            col = Column.getColumn("InvSW", "SOFTWARE_ID");
            cri = new Criteria(col, swID, 0);

            DataObject dobj = SyMUtil.getPersistence().get("InvSW", cri);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Row row = dobj.getFirstRow("InvSW");
                swName = (String) row.get("SOFTWARE_NAME");
            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while getting software name for swID : " + swID, ex);
        }
        return swName;
    }

    /**
     * Null id or name is a no-op. Other failures are only logged, so callers get no signal that
     * the update failed.
     */
    public void updateCategoryName(Long categoryId, String categoryName) {

        String sourceMethod = "updateCategoryName";
        try {
            if (categoryId == null || categoryName == null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot update software category. ");
                return;
            }
            Column col;
            Criteria cri;


            col = Column.getColumn("InvSWCategory", "SW_CATEGORY_ID");

            cri = new Criteria(col, categoryId, 0);
            DataObject dobj = SyMUtil.getPersistence().get("InvSWCategory", cri);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Retrieved dobj : {0}", new Object[]{dobj});

            if (!dobj.isEmpty()) {

                Row row = dobj.getFirstRow("InvSWCategory");

                if (row != null) {

                    row.set("SW_CATEGORY_NAME", new String(categoryName));
                    dobj.updateRow(row);
                }
            }
            // Runs whether or not a row was changed above.
            SyMUtil.getPersistence().update(dobj);
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while changing the category name: ", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while changing the category name: ", ex);
        }
    }

    /**
     * Deletes every InvSWCategoryRel row for the category, leaving its software with no category
     * row. A later assignSWToCategory then adds fresh rows. Failures are only logged.
     */
    public void resetSoftwareCategory(Long categoryId) {

        String sourceMethod = "resetSoftwareCategory";
        try {

            if (categoryId == null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot reset software category. category id empty.");
                return;
            }


            SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to reset software under category with category id " + categoryId);
            Column categoryIDCol = Column.getColumn("InvSWCategoryRel", "SW_CATEGORY_ID");
            Criteria deleteCriteria = new Criteria(categoryIDCol, categoryId, 0);
            DataAccess.delete(deleteCriteria);

        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while reseting the software category : ", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while reseting the software category : ", ex);

        }

    }

    /**
     * Deletes each category id with its own delete call, scoped to customerId. Returns true only
     * if every call completes.
     */
    public boolean deleteCategory(List categoryList, Long customerId) {

        String sourceMethod = "deleteCategory";
        try {

            if (categoryList == null || categoryList.size() <= 0) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot delete category. Category list is empty.");
                return false;
            }


            // If a delete fails part-way, deletes already issued are not undone here and the
            // result is false.
            for (int index = 0; index < categoryList.size(); index++) {
                // Accepts any element whose String.valueOf is a decimal long, such as a Long, an
                // Integer or a digit string.
                Long categoryID = Long.valueOf(String.valueOf(categoryList.get(index)));
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to Delete category with category id " + categoryID);
                Column categoryIDCol = Column.getColumn("InvSWCategory", "SW_CATEGORY_ID");
                Column customerIDCol = Column.getColumn("InvSWCategory", "CUSTOMER_ID");
                Criteria deleteCriteria = new Criteria(categoryIDCol, categoryID, 0);
                deleteCriteria = deleteCriteria.and(new Criteria(customerIDCol, customerId, 0));
                DataAccess.delete(deleteCriteria);
            }

            return true;

        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while changing the software category : ", ex);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while changing the software category : ", ex);
        }
        return false;
    }

    /**
     * Returns 0 when no summary row exists or on DataAccessException.
     */
    public int getTotalInstallations(Long swID) {
        String sourceMethod = "getTotalInstallations";
        int installations = 0;
        try {

            Column col;
            Criteria cri;


            col = Column.getColumn("InvSWSummary", "SOFTWARE_ID");
            cri = new Criteria(col, swID, 0);

            DataObject dobj = SyMUtil.getPersistence().get("InvSWSummary", cri);

            Row row = dobj.getRow("InvSWSummary");
            if (row != null) {
                // SW_COUNT is unboxed to int, so a null value throws NullPointerException, which
                // is not caught here.
                installations = (Integer) row.get("SW_COUNT");

            }
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while getting software installations for software " + swID + "...", ex);
        }
        return installations;
    }

    /**
     * A null swId returns quietly. Every other failure is logged and rethrown to the caller.
     */
    public void updateSwComments(Long swId, String comments) throws DataAccessException {

        String sourceMethod = "updateSwComments";
        try {
            if (swId == null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot update software category. software id is null");
                return;
            }
            Column col;
            Criteria cri;


            col = Column.getColumn("InvSW", "SOFTWARE_ID");

            cri = new Criteria(col, swId, 0);
            DataObject dobj = SyMUtil.getPersistence().get("InvSW", cri);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Retrieved dobj : {0}", new Object[]{dobj});

            if (!dobj.isEmpty()) {

                Row row = dobj.getFirstRow("InvSW");

                if (row != null) {

                    row.set("COMMENTS", new String(comments));
                    dobj.updateRow(row);
                }
            }
            SyMUtil.getPersistence().update(dobj);
        } catch (DataAccessException ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating comments: ", ex);
            throw ex;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while updating comments: ", ex);
            throw ex;
        }
    }

    /**
     * Returns a table with SOFTWARE_NAME and COMMENTS. A missing comment becomes an empty string.
     * Any exception is logged and turns into a null result.
     */
    public Hashtable getComments(Long softwareID) {

        String sourceMethod = "getComments";
        String swName = "";
        String comments = "";

            try {
                Criteria criteria = new Criteria(Column.getColumn("InvSW","SOFTWARE_ID"), softwareID, 0);
                DataObject dataObject = (DataObject) SyMUtil.getPersistence().get("InvSW", criteria);
                swName = (String) dataObject.getFirstRow("InvSW").get("SOFTWARE_NAME");
                comments = (String) dataObject.getFirstRow("InvSW").get("COMMENTS");
                if (comments == null) {
                    comments = "";
                }
                Hashtable swHash = new Hashtable();
                swHash.put("SOFTWARE_NAME", swName);
                swHash.put("COMMENTS", comments);
                SyMLogger.debug(logger, sourceClass, sourceMethod, "Software comments hash : {0}", new Object[]{swHash});
                return swHash;
            } catch (Exception exp) {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while geting sw details...", exp);
            }
            return null;
        }


    /**
     * Makes parentSWID the managed software for every child id, then runs the group, relation,
     * display-name, child-attribute and license steps in this order. Any exception is logged and
     * rethrown unchanged.
     */
    public void groupSW(List childSWList, Long parentSWID, Long previousParentID,
            String strParentSWName, Long customerID, boolean isAutoGroupingEnabled,
            String versionRegex) throws Exception {

        String sourceMethod = "groupSW";
        Criteria crit;

        try {

            SyMLogger.debug(logger, sourceClass, sourceMethod, "List of SW_ID : " + childSWList);


            SyMLogger.debug(logger, sourceClass, sourceMethod, "Parent  SW_ID : " + parentSWID);


            Column col = Column.getColumn("InvManagedSW", "SOFTWARE_ID");
            crit = null;
            // swList keeps the full child list, because childSWList is narrowed batch by batch
            // below; the later child steps need every id.
            List swList = childSWList;

            // Batches of at most 200 ids per update. For example, 450 ids give batches of 200, 200
            // and 50; exactly 200 ids take the else branch, skip the loop and go out as one batch;
            // 199 or fewer go out as one batch here.
            if (childSWList.size() < 200) {
                crit = new Criteria(col, childSWList.toArray(), 8);
                updateManagedSWID(crit, parentSWID);
            } else {
                while (childSWList.size() > 200) {
                    List subList = childSWList.subList(0, 200);
                    // childSWList becomes a subList view of the caller's list, so that list must
                    // not be structurally changed while this loop runs.
                    childSWList = childSWList.subList(200, childSWList.size());
                    crit = new Criteria(col, subList.toArray(), 8);
                    updateManagedSWID(crit, parentSWID);
                }
                crit = new Criteria(col, childSWList.toArray(), 8);
                updateManagedSWID(crit, parentSWID);
            }


            SyMLogger.debug(logger, sourceClass, sourceMethod, "addOrUpdateInvGroupedSW");
            addOrUpdateInvGroupedSW(parentSWID);
            addOrUpdateInvSWVersionGrouping(parentSWID, isAutoGroupingEnabled, versionRegex);
            setAutoGroupedSWDetails(customerID);

            SyMLogger.debug(logger, sourceClass, sourceMethod, "setInvComputerToManagedSWRel");
            // The delete for parentSWID runs before the set for the same id.
            deleteFromInvComputerToManagedSWRelTable(parentSWID);
            setInvComputerToManagedSWRel(parentSWID);

            SyMLogger.debug(logger, sourceClass, sourceMethod, "updateGroupDispName");
            updateGroupDisplayName(parentSWID, strParentSWName);

            assignParentSWAttrToChildSW(swList, parentSWID, customerID);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "assignParentSWAttrToChildSW");
            deleteChildLicenseDetails(swList, customerID, parentSWID, previousParentID);

            //Update the parent software table values to true for is in use column
            List<Long> parentSWIDList = new ArrayList<Long>();
            parentSWIDList.add(parentSWID);
            List subList = null;
            if(parentSWIDList.size() > 200){
                subList = parentSWIDList.subList(0, 200);
                setIsInUseColumnToTrue(subList);
                parentSWIDList = parentSWIDList.subList(200, parentSWIDList.size());
            }
            setIsInUseColumnToTrue(parentSWIDList);

            SyMLogger.info(logger, sourceClass, sourceMethod, "successfully updated the software group");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred.", ex);
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Performing rollback!!");
            throw ex;
        }
    }

    /**
     * Sets IS_IN_USE to true and stamps DB_UPDATED_TIME with the current time for all given ids in
     * one query. Callers keep lists to 200 ids or fewer.
     */
    public void setIsInUseColumnToTrue(List parentSWIDList) throws DataAccessException{
        UpdateQuery updateQuery = new UpdateQueryImpl("InvSW");
        updateQuery.setUpdateColumn("IS_IN_USE", true);
        updateQuery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
        updateQuery.setCriteria(new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), parentSWIDList.toArray(), 8));
        DBHandlerFactoryProvider.getDBHandler().update(updateQuery);
    }
    /**
     * Bulk update without loading rows: every InvManagedSW row matching criteria gets
     * MANAGED_SW_ID set to parentSWID.
     */
    public void updateManagedSWID(Criteria criteria, Long parentSWID) throws Exception {

        String sourceMethod = "updateManagedSWID";
        try {
            UpdateQuery managedSWupdateQuery = new UpdateQueryImpl("InvManagedSW");
            managedSWupdateQuery.setUpdateColumn("MANAGED_SW_ID", parentSWID);
            managedSWupdateQuery.setCriteria(criteria);
            SyMUtil.getPersistenceLite().update(managedSWupdateQuery);
        } catch (DataAccessException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred.", e);
            throw e;
        }
    }

    private void updateSoftwareID(Criteria criteria, Long parentSWID) throws Exception {

        String sourceMethod = "updateSoftwareID";

        SelectQuery query = new SelectQueryImpl(Table.getTable("InvManagedSW"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(criteria);
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Query to relate Managed SW : {0}", new Object[]{query});

        try {
            DataObject dobj = SyMUtil.getPersistenceLite().get(query);

            Iterator iter = dobj.getRows("InvManagedSW");
            while (iter.hasNext()) {
                Row swRow = (Row) iter.next();
                if (swRow != null) {
                    swRow.set("MANAGED_SW_ID", parentSWID);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Tamsin Row : {0}", new Object[]{swRow});
                    dobj.updateRow(swRow);
                }
            }
            SyMLogger.debug(logger, sourceClass, sourceMethod, "do to update");
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Tamsin DataObject : {0}", new Object[]{dobj});
            SyMUtil.getPersistence().update(dobj);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred.", ex);
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Performing rollback!!");
            throw ex;
        }
    }

    /**
     * Throws if swID has no InvSW row, so groupSW fails at this step for an unknown parent.
     */
    public void updateGroupDisplayName(Long swID, String strDispName)
            throws Exception {

        String sourceMethod = "updateGroupDisplayName";
        try {
            Criteria crit;

            crit = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, 0);
            DataObject swDObj = SyMUtil.getPersistence().get("InvSW", crit);
            if (swDObj == null || swDObj.isEmpty()) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Given SOFTWARE_ID : " + swID + " is ABSENT in InvSW");
                throw new Exception("Given SOFTWARE_ID : " + swID + " is ABSENT in InvSW");
            }

            Row row;
            // The same criteria used for the fetch picks the row, so this row is the one for swID.
            row = swDObj.getRow("InvSW", crit);
            row.set("DISPLAY_NAME", strDispName);
            swDObj.updateRow(row);
            SyMUtil.getPersistenceLite().update(swDObj);
        }
        catch (Exception ex) {
            throw ex;
        }
    }

}
