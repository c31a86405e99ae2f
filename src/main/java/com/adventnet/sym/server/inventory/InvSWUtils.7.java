package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.adventnet.persistence.WritableDataObject;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Helper for software inventory rows in InvSW and the tables tied to them. Most methods log and
 * swallow exceptions, so callers see null, false or no effect instead of an error.
 */
public class InvSWUtils {

    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvSWUtils";

    /**
     * Selects the request rows to remove in one of two ways. A null resourceIDs removes by
     * software and customer. Any non-null list, even an empty one, removes by resource and
     * approval status. Failures are only logged.
     */
    public void deleteRequestsFromUsers(final List resourceIDs, final Long[] softwareIDs, final Long customerId) {
        final String sourceMethod = "deleteRequestsFromUsers";
        try {
            SelectQuery reqquery = new SelectQueryImpl(Table.getTable("InvSWProhibitedExcReq"));
            reqquery.addSelectColumn(Column.getColumn(null, "*"));
            // Only null takes this branch. An empty list goes to the else branch.
            if (resourceIDs == null) {
                SyMLogger.debug(logger, InvSWUtils.sourceClass, sourceMethod, "resorce ID list is empty.. Proceeding to remove with sw ID and customer ID");
                final Criteria swIDCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), softwareIDs, 8);
                final Criteria custIDCri = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerId, 0);
                reqquery.addJoin(new Join("InvSWProhibitedExcReq", "InvSW", new String[] { "InvSWProhibitedExcReq" }, new String[] { "InvSW" }, 2));
                reqquery.setCriteria(swIDCri.and(custIDCri));
                this.deleteRequestsFromDB(reqquery);
            }
            else {
                SyMLogger.debug(logger, InvSWUtils.sourceClass, sourceMethod, "resorce ID list is NOT empty.. Deleting from InvSWProhibitedExcReq");
                final Criteria res = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "RESOURCE_ID"), resourceIDs.toArray(), 8);
                final Criteria pend = new Criteria(Column.getColumn("InvSWProhibitedExcReq", "PSW_APPROVAL_STATUS"), Integer.valueOf(0), 0, false);
                reqquery.setCriteria(res.and(pend));
                this.deleteRequestsFromDB(reqquery);
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Inventory Management : exception while deleting user requests " + softwareIDs, ex);
        }
    }

    /**
     * Deletes every InvSWProhibitedExcReq row the query matches. It returns true even when nothing
     * matched, and false only when an exception occurred.
     */
    public boolean deleteRequestsFromDB(final SelectQuery query) {
        final String sourceMethod = "deleteRequestsFromDB";
        final List deleteList = new ArrayList<>();
        try {
            final DataObject dobj = SyMUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {
                // Rows are copied into a list first, so deleteRow does not change the DataObject
                // while its row iterator is still in use.
                final Iterator iter = dobj.getRows("InvSWProhibitedExcReq");
                while (iter.hasNext()) {
                    final Row row = (Row)iter.next();
                    SyMLogger.debug(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "row to delete from DB is : " + row);
                    deleteList.add(row);
                }
                if (deleteList.size() > 0) {
                    for (int s = 0; s < deleteList.size(); ++s) {
                        final Row r = (Row)deleteList.get(s);
                        dobj.deleteRow(r);
                    }
                }
                // A single update writes every deletion gathered above.
                DataAccess.update(dobj);
            }
            return true;
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Inventory Management : exception while deleting user request query " + query, ex);
            return false;
        }
    }

    /**
     * Deletes the Filter rows linked to one software, using one delete per filter. An exception
     * stops the loop, and it is only logged. If there are no links, the method returns quietly.
     */
    public void deleteFilters(final Long softwareID) {
        final String sourceMethod = "deleteFilters";
        try {
            final Criteria swIDcri = new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), softwareID, 0);
            final DataObject dobj = SyMUtil.getPersistence().get("FilterToInvSW", swIDcri);
            if (dobj == null || dobj.isEmpty()) {
                return;
            }
            final Iterator rows = dobj.getRows("FilterToInvSW");
            while (rows.hasNext()) {
                final Row row = (Row)rows.next();
                final Long filterID = (Long)row.get("FILTER_ID");
                final Criteria fIdCri = new Criteria(Column.getColumn("Filter", "FILTER_ID"), filterID, 0);
                DataAccess.delete(fIdCri);
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Inventory Management : exception while deleting filters for software " + softwareID, ex);
        }
    }

    /**
     * Array form of the method. A single delete, joined through FilterToInvSW, removes the filters
     * for all the given ids.
     */
    public void deleteFilters(final Long[] softwareIDs) {
        final String sourceMethod = "deleteFilters";
        try {
            final DeleteQuery deleteQuery = new DeleteQueryImpl("Filter");
            deleteQuery.addJoin(new Join("Filter", "FilterToInvSW", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2));
            final Criteria swIDcri = new Criteria(Column.getColumn("FilterToInvSW", "SOFTWARE_ID"), softwareIDs, 8);
            deleteQuery.setCriteria(swIDcri);
            DataAccess.delete(deleteQuery);
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Inventory Management : exception while deleting filters for software " + softwareIDs, ex);
        }
    }

    /**
     * Finds managed software whose name or display name matches, with the same version. It returns
     * null when nothing matches or on error. Otherwise it returns a table with the keys
     * PARENT_SW_ID, PARENT_SW_NAME and IS_IN_USE.
     */
    public Hashtable getParentSWDetails(final String softwareName, final String version) {
        Hashtable swHash = null;
        final String sourceMethod = "getSoftwareID";
        try {
            final Criteria softwarenameCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), softwareName, 0, false);
            final Criteria displayNameCri = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), softwareName, 0, false);
            final Criteria versionCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), version, 0, false);
            Criteria criteria = softwarenameCri.or(displayNameCri);
            criteria = criteria.and(versionCri);
            final SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
            query.addJoin(new Join("InvSW", "InvManagedSW", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            final DataObject swDobj = SyMUtil.getPersistence().get(query);
            // Only the first InvManagedSW row is used. Its MANAGED_SW_ID is reported as the
            // parent.
            if (!swDobj.isEmpty() && swDobj.containsTable("InvManagedSW")) {
                SyMLogger.debug(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "A software with display name : " + softwareName + " and version : " + version + " is already available in InvSW.  Returning its id...");
                final Row swRow = swDobj.getFirstRow("InvManagedSW");
                final Long parentSWID = (Long)swRow.get("MANAGED_SW_ID");
                final String parentSWName = this.getSoftwareDisplayName(parentSWID);
                final Object isInUse = this.isSoftwareInstalledInNetwork(parentSWID);
                swHash = new Hashtable();
                swHash.put("PARENT_SW_ID", parentSWID);
                swHash.put("PARENT_SW_NAME", parentSWName);
                // Hashtable rejects null values, so a null name or in-use flag throws here. The
                // error is caught below, and null is returned.
                swHash.put("IS_IN_USE", isInUse);
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception while getting softwareID for : " + softwareName + ", Version : " + version, ex);
        }
        return swHash;
    }

    /**
     * Only users with the All_Managed_Computer role may add software. Otherwise a DCAPIException
     * is thrown. It returns null when the manufacturer cannot be resolved or when any other
     * exception occurs.
     */
    public Long addNewSoftware(final String softwareName, final String version, final String manufacturer, final Long loginID) throws DCAPIException {
        final String sourceMethod = "addNewSoftware";
        SyMLogger.info(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, " Entered add new software : ");
        Long softwareID = null;
        try {
            if (!DMUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
                InvSWUtils.logger.log(Level.WARNING, "Inventory Management : Manual Software cannot be added by non admin user.");
                throw new DCAPIException(Response.Status.EXPECTATION_FAILED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.inv.lic.unmanaged_sw", new String[0]);
            }
            final long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            final Long manufacturerID = this.addManufacturer(manufacturer);
            if (manufacturerID == null) {
                SyMLogger.warning(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Could not add manufacturer " + manufacturer + ".  Returning null");
                return null;
            }
            Row newInvSWRow = new Row("InvSW");
            newInvSWRow.set("SOFTWARE_NAME", softwareName);
            newInvSWRow.set("SOFTWARE_VERSION", version);
            newInvSWRow.set("DISPLAY_NAME", softwareName);
            newInvSWRow.set("MANUFACTURER_ID", manufacturerID);
            newInvSWRow.set("IS_IN_USE", Boolean.valueOf(false));
            newInvSWRow.set("CUSTOMER_ID", Long.valueOf(customerId));
            newInvSWRow.set("UPDATE_SOURCE", Integer.valueOf(1));
            newInvSWRow.set("DETECTED_TIME", Long.valueOf(System.currentTimeMillis()));
            newInvSWRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
            final DataObject swDobj = new WritableDataObject();
            swDobj.addRow(newInvSWRow);
            // The handler returns the stored row, so SOFTWARE_ID is read from the returned
            // DataObject rather than from the row that was built here.
            final DataObject updatedSWDobj = DBHandlerFactoryProvider.getDBHandler().update(swDobj);
            newInvSWRow = updatedSWDobj.getFirstRow("InvSW");
            softwareID = (Long)newInvSWRow.get("SOFTWARE_ID");
        }
        catch (DCAPIException ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception while adding software : " + softwareName + ", Version : " + version + " Manufacturer : " + manufacturer, ex);
            throw ex;
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception while adding software : " + softwareName + ", Version : " + version + " Manufacturer : " + manufacturer, ex);
        }
        return softwareID;
    }

    /**
     * Finds a manufacturer by name or creates it. A null, empty or "--" name is stored as
     * "Unknown". It returns null on error.
     */
    private Long addManufacturer(String manufacturer) {
        final String sourceMethod = "addManufacturer";
        Long manufacturerID = null;
        try {
            if (manufacturer == null || "".equals(manufacturer) || "--".equals(manufacturer)) {
                manufacturer = "Unknown";
            }
            final Criteria manuNameCri = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"), manufacturer, 0, false);
            final DataObject dobj = SyMUtil.getPersistence().get("InvManufacturer", manuNameCri);
            if (!dobj.isEmpty() && dobj.containsTable("InvManufacturer")) {
                final Row row = dobj.getFirstRow("InvManufacturer");
                manufacturerID = (Long)row.get("MANUFACTURER_ID");
                return manufacturerID;
            }
            Row manufacturerRow = new Row("InvManufacturer");
            manufacturerRow.set("MANUFACTURER_NAME", manufacturer);
            manufacturerRow.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
            // The row is added to the DataObject fetched above, which had no match, so the update
            // inserts it.
            dobj.addRow(manufacturerRow);
            final DataObject updatedDobj = DBHandlerFactoryProvider.getDBHandler().update(dobj);
            manufacturerRow = updatedDobj.getFirstRow("InvManufacturer");
            manufacturerID = (Long)manufacturerRow.get("MANUFACTURER_ID");
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception while adding manufacturer : " + manufacturer, ex);
        }
        return manufacturerID;
    }

    /**
     * Registers a manually added software as its own managed entry, so SOFTWARE_ID and
     * MANAGED_SW_ID are equal. It returns false on failure, and the exception appears only at
     * debug level.
     */
    public boolean addManagedSW(final Long softwareID) {
        final String sourceMethod = "addManagedSW";
        SyMLogger.info(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Going to add managed sw for new manually added software");
        try {
            final Row managedSWRow = new Row("InvManagedSW");
            managedSWRow.set("SOFTWARE_ID", softwareID);
            managedSWRow.set("MANAGED_SW_ID", softwareID);
            final DataObject swdobj = DataAccess.constructDataObject();
            swdobj.addRow(managedSWRow);
            DataAccess.add(swdobj);
            SyMLogger.info(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Added an entry for managed sw..");
            return true;
        }
        catch (Exception ex) {
            SyMLogger.info(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception while adding managed software entry");
            SyMLogger.debug(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception while adding managed software entry : " + ex);
            return false;
        }
    }

    /**
     * softwareName must not be null, because trim() runs outside the try block. A null version
     * means any version matches. When several rows match, the first one is returned.
     */
    public Long getSoftwareID(String softwareName, final String version, final Long customerID) {
        final String sourceMethod = "getSoftwareID";
        Long swID = null;
        softwareName = softwareName.trim();
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"), softwareName, 0, false);
            if (version != null) {
                final Criteria verCri = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), version, 0);
                criteria = criteria.and(verCri);
            }
            final Criteria custIDCrit = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"), customerID, 0);
            criteria = criteria.and(custIDCrit);
            final DataObject dobj = SyMUtil.getPersistence().get("InvSW", criteria);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                final Row row = dobj.getFirstRow("InvSW");
                swID = (Long)row.get("SOFTWARE_ID");
            }
            return swID;
        }
        catch (DataAccessException ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Caught exception while getting software id for software name : " + softwareName, ex);
            return null;
        }
    }

    /**
     * Returns true even when swID has no InvSW row, because nothing is updated in that case. It
     * returns false only on a DataAccessException.
     */
    public boolean updateSWRow(final Long swID, final String manName, final String version) {
        final String sourceMethod = "updateSWRow";
        try {
            final Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, 0);
            final DataObject dobj = SyMUtil.getPersistence().get("InvSW", criteria);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                Row swRow = dobj.getFirstRow("InvSW");
                // The manufacturer id is taken from the row after setManualManufacturerID has
                // processed manName.
                swRow = InvWMIDataHandler.setManualManufacturerID(manName, swRow);
                final Long manuID = (Long)swRow.get("MANUFACTURER_ID");
                final UpdateQuery updatequery = new UpdateQueryImpl("InvSW");
                final Criteria crit = new Criteria(new Column("InvSW", "SOFTWARE_ID"), swID, 0);
                updatequery.setCriteria(crit);
                updatequery.setUpdateColumn("MANUFACTURER_ID", manuID);
                updatequery.setUpdateColumn("SOFTWARE_VERSION", version);
                updatequery.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
                SyMUtil.getPersistence().update(updatequery);
            }
            return true;
        }
        catch (DataAccessException ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Caught exception while updating entries for swID : " + swID, ex);
            return false;
        }
    }

    /**
     * Returns the raw IS_IN_USE value. It is null when the id is unknown or the lookup fails.
     */
    public Object isSoftwareInstalledInNetwork(final Long swID) {
        final String sourceMethod = "isSoftwareInstalledInNetwork";
        Object isInUse = null;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, 0);
            final DataObject dobj = SyMUtil.getPersistence().get("InvSW", criteria);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                final Row row = dobj.getFirstRow("InvSW");
                isInUse = row.get("IS_IN_USE");
            }
        }
        catch (DataAccessException ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Caught exception while checking if the software is installed in the network : " + swID, ex);
            isInUse = null;
        }
        return isInUse;
    }

    /**
     * property is an InvSW column name. The result is null for an unknown swID or on error.
     */
    public Object getSWProperty(final Long swID, final String property) {
        final String sourceMethod = "getSWProperty";
        Object swProperty = null;
        try {
            final Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_ID"), swID, 0);
            final DataObject dobj = SyMUtil.getPersistence().get("InvSW", criteria);
            if (!dobj.isEmpty() && dobj.containsTable("InvSW")) {
                final Row row = dobj.getFirstRow("InvSW");
                swProperty = row.get(property);
            }
        }
        catch (DataAccessException ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Caught exception while fetching  property for software : " + swID, ex);
            swProperty = null;
        }
        return swProperty;
    }

    /**
     * Upserts one InvCommercialSWDetails row per software id. SEND_OPTION is 0 when cswSettings is
     * true and 2 otherwise. All the changes are written together at the end.
     */
    private void updateInvCommercialSWDetails(final List listOfSW, final boolean cswSettings, final int mailSent) {
        final String sourceMethod = "updateInvCommercialSWDetails";
        try {
            int sendOption = 2;
            if (cswSettings) {
                sendOption = 0;
            }
            // The whole table is loaded once. Each id is then looked up in memory rather than
            // queried on its own.
            final DataObject cswDO = DataAccess.get("InvCommercialSWDetails", (Criteria)null);
            for (final Object swID : listOfSW) {
                // Ids are parsed from toString(), so the list may hold Longs or numeric strings.
                // One unparsable entry aborts the loop, and nothing is written.
                final Long currentSW = Long.valueOf(swID.toString());
                final Row row = cswDO.getRow("InvCommercialSWDetails", new Criteria(Column.getColumn("InvCommercialSWDetails", "SOFTWARE_ID"), currentSW, 0));
                if (row != null) {
                    row.set("SEND_OPTION", Integer.valueOf(sendOption));
                    row.set("MAIL_SENT", Integer.valueOf(mailSent));
                    cswDO.updateRow(row);
                }
                else {
                    final Row newRow = new Row("InvCommercialSWDetails");
                    newRow.set("SOFTWARE_ID", currentSW);
                    newRow.set("SEND_OPTION", Integer.valueOf(sendOption));
                    newRow.set("MAIL_SENT", Integer.valueOf(mailSent));
                    cswDO.addRow(newRow);
                }
            }
            SyMUtil.getPersistenceLite().update(cswDO);
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, " ", ex);
        }
    }

    /**
     * Builds the request text for the commercial software rows in dobj. The result is one string,
     * and rows are separated by the two characters backslash and n, not by real line breaks.
     */
    private String convertToCSV(final DataObject custDO, final DataObject dobj) {
        final String sourceMethod = "convertToCsv";
        String firstLine = "";
        try {
            Row row = custDO.getFirstRow("CustomerInfo");
            final Long customerID = (Long)row.get("CUSTOMER_ID");
            String customerName = LicenseProvider.getInstance().getCompanyName();
            // customerName must not be null here. A null throws, is caught below, and only the
            // initial empty string is returned, since the header is set later.
            if (customerName.contains(",")) {
                customerName = "\"" + customerName + "\"";
            }
            final String csvPath = com.adventnet.sym.server.util.SyMUtil.getServerHomeDir() + File.separator + "inventory" + File.separator + customerID + File.separator + "commercialSWData" + File.separator + "CommercialSWData.csv";
            // "\\n" in the source is a backslash followed by n, so the header holds that literal
            // pair rather than a newline.
            firstLine = "desktop-central-request-support-form, Commercial_Software, Add \\n Customer_Name,Software_Name,Software_Version,Manufacturer,Date_field ";
            // The date is taken once, so every row gets the same timestamp, formatted like
            // yyyy/MM/dd HH:mm:ss.
            final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            final Date date = new Date();
            final Iterator iter = dobj.getRows("InvSW");
            while (iter.hasNext()) {
                String line = "";
                row = (Row)iter.next();
                final Long manufacturerID = (Long)row.get("MANUFACTURER_ID");
                // Each InvSW row needs its InvManufacturer row in the same dobj. A missing one
                // throws inside the loop, and the method returns the text built up to that point.
                final Row manRow = dobj.getRow("InvManufacturer", new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerID, 0));
                String manufacturerName = (String)manRow.get("MANUFACTURER_NAME");
                String swName = (String)row.get("SOFTWARE_NAME");
                String swVersion = (String)row.get("SOFTWARE_VERSION");
                // A field that contains a comma is wrapped in double quotes. For example, a
                // manufacturer named Foo, Ltd is written as "Foo, Ltd" so it stays one CSV column.
                if (manufacturerName.contains(",")) {
                    manufacturerName = "\"" + manufacturerName + "\"";
                }
                if (swName.contains(",")) {
                    swName = "\"" + swName + "\"";
                }
                if (swVersion.contains(",")) {
                    swVersion = "\"" + swVersion + "\"";
                }
                line = " \\n " + customerName + "," + swName + "," + swVersion + "," + manufacturerName + "," + dateFormat.format(date);
                firstLine += line;
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception occurred ", ex);
        }
        return firstLine;
    }

    /**
     * Sets MAIL_SENT only on rows that already exist. Ids without a row are skipped. An empty list
     * does nothing except log a message.
     */
    public void updateCommercialSWMailDetails(final ArrayList swList, final int mailSent) {
        final String sourceMethod = "updateCommercialSWMailDetails";
        try {
            if (!swList.isEmpty()) {
                final Criteria criteria = new Criteria(Column.getColumn("InvCommercialSWDetails", "SOFTWARE_ID"), swList.toArray(), 8);
                final DataObject dobj = DataAccess.get("InvCommercialSWDetails", criteria);
                final Iterator iter = dobj.getRows("InvCommercialSWDetails");
                while (iter.hasNext()) {
                    final Row row = (Row)iter.next();
                    row.set("MAIL_SENT", Integer.valueOf(mailSent));
                    dobj.updateRow(row);
                }
                DataAccess.update(dobj);
            }
            else {
                SyMLogger.info(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Data Object obtained is empty..");
            }
        }
        catch (Exception ex) {
            SyMLogger.error(InvSWUtils.logger, InvSWUtils.sourceClass, sourceMethod, "Exception occurred ", ex);
        }
    }
}
