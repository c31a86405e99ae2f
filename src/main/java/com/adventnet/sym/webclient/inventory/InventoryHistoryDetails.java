/*
 * Reads one audit's hardware or software change history for one computer and splits the rows into
 * added and removed lists for display. Each method builds a select query on InvAuditHistory joined
 * to its detail tables, filtered by audit id and computer id, and runs it on a connection from
 * RelationalAPI. Each row becomes a Hashtable of display values. Rows with operation type 1 or 4
 * go to the added list, type 3 rows go to the removed list, and any other type is dropped. Each
 * list gets its own alternating "zebra" row style. The returned Hashtable holds both lists and
 * their sizes, failures are logged and rethrown as SyMException with code 1001, and the dataset
 * and connection are closed in finally.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Inventory History Details fetches the history details(hardware and software)
 *
 */
public class InventoryHistoryDetails {
    
    
    /** Holds the class name. */
    static String className = InventoryHistoryDetails.class.getName();
    
    /** Holds the logger object. */
    static Logger out = Logger.getLogger(className);
    
    /**
     * Gets the hardware history details from the database for a particular audit id
     * @param auditID the audit id of the history
     * @param resourceID the computer id
     * @return Hashtable the hardware details
     * @throws SyMException 
     */
    public Hashtable getHardwareHistory(long auditID, long resourceID) throws SyMException
    {
        // Declared outside the try so the finally block can close whatever was opened before a
        // failure.
        Connection conn = null;
        DataSet ds = null;
        out.log(Level.FINE,"Inventory Management : Entered into InventoryHistoryDetails.getHardwareHistory()");
        try
        {
            List hwAddedList = new ArrayList();
            List hwRemovedList = new ArrayList();
            int hwAddedCount = 0;
            int hwRemovedCount = 0;
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            // The joins link each audit row to its hardware detail row and that hardware's type
            // description.
            query.addJoin(new Join("InvAuditHistory","InvHWAuditHistory",new String[] {"INV_AUDIT_HISTORY_ID"},new String[] {"INV_AUDIT_HISTORY_ID"},2));
            query.addJoin(new Join("InvHWAuditHistory","InvHardwareType",new String[] {"HARDWARE_TYPE"},new String[] {"HARDWARE_TYPE"},2));
            // The order of these five select columns fixes the positional indexes read by
            // ds.getValue(1) to ds.getValue(5) in the loop, so adding or reordering columns means
            // updating those reads.
            query.addSelectColumn(Column.getColumn("InvHWAuditHistory","HARDWARE_NAME"));
            query.addSelectColumn(Column.getColumn("InvHWAuditHistory","MANUFACTURER_NAME"));
            query.addSelectColumn(Column.getColumn("InvHardwareType","DESCRIPTION"));
            query.addSelectColumn(Column.getColumn("InvHWAuditHistory","HW_DETAILS"));
            query.addSelectColumn(Column.getColumn("InvAuditHistory","OPERATION_TYPE"));
            // Both conditions must hold, so only rows for this audit id on this computer are
            // returned.
            Criteria criteria = new Criteria(Column.getColumn("InvAuditHistory","AUDIT_ID"),auditID,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory","COMPUTER_ID"),resourceID,QueryConstants.EQUAL));
            query.setCriteria(criteria);
            out.log(Level.FINE,"Inventory Management : query for getting hardware history details : "+query);
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query,conn);
            out.log(Level.FINE,"Inventory Management : dataset obtained after executing query for getting hardware history details : "+ds);
            String style = "";
            // Each list has its own counter starting at 1, so its first row gets an empty style
            // and its second gets "zebra". Striping therefore restarts for the added and removed
            // tables instead of following the mixed result order.
            int added_Count = 1;
            int removed_Count = 1;
            while(ds.next())
            {
                Hashtable hwHistoryHash = new Hashtable();
                String hwName = (String)ds.getValue(1);
                String manufacturer = (String)ds.getValue(2);
                String hwType = (String)ds.getValue(3);
                // Only the part of HW_DETAILS before the first "@@@" is kept as the message; for
                // example "a@@@b" becomes "a", and text without the separator is kept whole.
                String message = ((ds.getValue(4).toString()).split("@@@"))[0];
                int operationType = ((Integer)ds.getValue(5)).intValue();
                hwHistoryHash.put("HARDWARE_NAME",hwName);
                hwHistoryHash.put("MANUFACTURER",manufacturer);
                hwHistoryHash.put("HARDWARE_TYPE",hwType);
                hwHistoryHash.put("MESSAGE",message);
                // Operation type 3 rows are treated as removed hardware.
                if(operationType == 3)
                {
                    if((removed_Count%2)==0)
                        style = "zebra";
                    else
                        style = "";
                    hwHistoryHash.put("STYLE",style);
                    hwRemovedList.add(hwHistoryHash);
                    removed_Count++;
                }
                else if((operationType == 1)||(operationType == 4))
                {
                    if((added_Count%2)==0)
                        style = "zebra";
                    else
                        style = "";
                    hwHistoryHash.put("STYLE",style);
                    hwAddedList.add(hwHistoryHash);
                    added_Count++;
                }
            }
            // Closing here and setting ds to null stops the finally block from closing the dataset
            // a second time.
            ds.close();
            ds = null;
            // The counts are the list sizes, stored alongside the lists so the caller need not
            // compute them.
            hwAddedCount = hwAddedList.size();
            hwRemovedCount = hwRemovedList.size();
            out.log(Level.FINE,"Inventory Management : History Details : Hardware Added List"+hwAddedList);
            out.log(Level.FINE,"Inventory Management : History Details : Hardware Removed List"+hwRemovedList);
            // The caller reads the result through these four keys, and the two lists keep the
            // query's row order.
            Hashtable historyListHash = new Hashtable();
            historyListHash.put("hwAddedList",hwAddedList);
            historyListHash.put("hwRemovedList",hwRemovedList);
            historyListHash.put("hwAddedCount",hwAddedCount);
            historyListHash.put("hwRemovedCount",hwRemovedCount);
            return historyListHash;
        }
        catch(Exception exp)
        {
            out.log(Level.WARNING,"Inventory Management : Exception while getting Hardware History details...",exp);
            // Any failure in query building, execution or row mapping reaches the caller only as
            // this wrapped exception.
            throw new SyMException(1001, exp);
        }
        finally
        {
            // Close failures are only logged, so they never replace the returned result or the
            // SyMException already being thrown.
            try
            {
                if(ds != null)
                    ds.close();
            }
            catch(Exception e)
            {
                out.log(Level.WARNING,"Inventory Management : Could not close the dataset opened for querying hardware history ",e);
            }
            try
            {
                conn.close();
            }
            catch(Exception e)
            {
                out.log(Level.WARNING,"Inventory Management : Could not close the connection opened for querying hardware history ",e);
            }
        }
    }
    
    /**
     * Gets the software history details from the database for a particular audit id
     * @param auditID the audit id of the history
     * @param resourceID the computer id
     * @return Hashtable the software details
     * @throws SyMException 
     */
    public Hashtable getSoftwareHistory(long auditID, long resourceID) throws SyMException
    {
        Connection conn = null;
        DataSet ds = null;
        out.log(Level.FINE,"Inventory Management : Entered into InventoryHistoryDetails.getSoftwareHistory()");
        try
        {
            List swAddedList = new ArrayList();
            List swRemovedList = new ArrayList();
            int swAddedCount = 0;
            int swRemovedCount = 0;
            // The joins attach each software audit row to its software record, its usage type and,
            // through the software record, its manufacturer.
            SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
            query.addJoin(new Join("InvAuditHistory","InvSWAuditHistory",new String[] {"INV_AUDIT_HISTORY_ID"},new String[] {"INV_AUDIT_HISTORY_ID"},2));
            query.addJoin(new Join("InvSWAuditHistory","InvSW",new String[] {"SOFTWARE_ID"},new String[] {"SOFTWARE_ID"},2));
            query.addJoin(new Join("InvSWAuditHistory","InvSWUsageType",new String[] {"SW_USAGE_TYPE"},new String[] {"SW_USAGE_ID"},2));
            query.addJoin(new Join("InvSW","InvManufacturer",new String[] {"MANUFACTURER_ID"},new String[] {"MANUFACTURER_ID"},2));
            // Eight columns are selected, and the loop reads them by position 1 to 8 in this
            // order.
            query.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME"));
            query.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_VERSION"));
            query.addSelectColumn(Column.getColumn("InvSW","IS_USAGE_PROHIBITED"));
            query.addSelectColumn(Column.getColumn("InvSW","SW_TYPE"));
            query.addSelectColumn(Column.getColumn("InvManufacturer","MANUFACTURER_NAME"));
            query.addSelectColumn(Column.getColumn("InvSWUsageType","SW_USAGE_TYPE"));
            query.addSelectColumn(Column.getColumn("InvSWAuditHistory","INSTALLED_DATE"));
            query.addSelectColumn(Column.getColumn("InvAuditHistory","OPERATION_TYPE"));
            Criteria criteria = new Criteria(Column.getColumn("InvAuditHistory","AUDIT_ID"),auditID,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("InvAuditHistory","COMPUTER_ID"),resourceID,QueryConstants.EQUAL));
            query.setCriteria(criteria);
            out.log(Level.FINE,"Inventory Management : query for getting software history details : "+query);
            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(query,conn);
            out.log(Level.FINE,"Inventory Management : dataset obtained after executing query for getting software history details : "+ds);
            String style = "";
            int added_Count = 1;
            int removed_Count = 1;
            while(ds.next())
            {
                Hashtable swHistoryHash = new Hashtable();
                String swName = (String)ds.getValue(1);
                String swVersion = (String)ds.getValue(2);
                // IS_USAGE_PROHIBITED is read as an int access type: 1 maps to allowed, 2 to
                // prohibited, and any other value to not assigned.
                int accessType = ((Integer)ds.getValue(3)).intValue();
                int swType = ((Integer)ds.getValue(4)).intValue();
                String manufacturer = (String)ds.getValue(5);
                String swUsage = I18NUtil.transformRemarks((String)ds.getValue(6),null);
                long installedDate = ((Long)ds.getValue(7)).longValue();
                int operationType = ((Integer)ds.getValue(8)).intValue();
                String accessTypeStr = I18N.getMsg("dc.common.NOT_ASSIGNED", new Object[0]);
                if (accessType == 1) {
                    accessTypeStr = I18N.getMsg("dc.inv.sw.ALLOWED", new Object[0]);
                } else if (accessType == 2) {
                    accessTypeStr = I18N.getMsg("dc.common.PROHIBITED", new Object[0]);
                }

                // SW_TYPE maps 1 to commercial and 2 to non-commercial; any other value shows as
                // unidentified.
                String swTypeStr = I18N.getMsg("dc.common.UNIDENTIFIED", new Object[0]);
                if (swType == 1) {
                    swTypeStr = I18N.getMsg("dc.inv.sw.COMMERCIAL", new Object[0]);
                } else if (swType == 2) {
                    swTypeStr = I18N.getMsg("dc.common.NON_COMMERCIAL", new Object[0]);
                }
                // An installed date of 0 or less is shown as "--"; only positive values are
                // formatted by Utils.getEventDate.
                String installedDateStr = "--";
                if(installedDate >0)
                    installedDateStr = Utils.getEventDate(installedDate);
                swHistoryHash.put("SOFTWARE_NAME",swName);
                swHistoryHash.put("VERSION",swVersion);
                swHistoryHash.put("MANUFACTURER",manufacturer);
                swHistoryHash.put("ACCESS_TYPE",accessTypeStr);
                swHistoryHash.put("LICENSE_TYPE",swTypeStr);
                swHistoryHash.put("USAGE",swUsage);
                swHistoryHash.put("INSTALLED_DATE",installedDateStr);
                
                // The operation type mapping matches the hardware method (1 or 4 added, 3 removed,
                // others dropped), with each list striped by its own counter.
                if((operationType == 1)||(operationType == 4))
                {
                    if((added_Count%2)==0)
                        style = "zebra";
                    else
                        style = "";
                    swHistoryHash.put("STYLE",style);
                    swAddedList.add(swHistoryHash);
                    added_Count++;
                }
                else if(operationType == 3)
                {
                    if((removed_Count%2)==0)
                        style = "zebra";
                    else
                        style = "";
                    swHistoryHash.put("STYLE",style);
                    swRemovedList.add(swHistoryHash);
                    removed_Count++;
                }
            }
            // Closed and nulled here so the finally block only closes the dataset when the loop
            // did not finish.
            ds.close();
            ds = null;
            swAddedCount = swAddedList.size();
            swRemovedCount = swRemovedList.size();
            out.log(Level.FINE,"Inventory Management : History Details : Software Added List"+swAddedList);
            out.log(Level.FINE,"Inventory Management : History Details : Software Removed List"+swRemovedList);
            // The keys mirror the hardware result with a "sw" prefix.
            Hashtable historyListHash = new Hashtable();
            historyListHash.put("swAddedList",swAddedList);
            historyListHash.put("swRemovedList",swRemovedList);
            historyListHash.put("swAddedCount",swAddedCount);
            historyListHash.put("swRemovedCount",swRemovedCount);
            return historyListHash;
        }
        catch(Exception exp)
        {
            out.log(Level.WARNING,"Exception while getting Software History details...",exp);
            throw new SyMException(1001, exp);
        }
        finally
        {
            // As in the hardware method, close failures are logged without affecting the result or
            // the thrown exception.
            try
            {
                if(ds != null)
                    ds.close();
            }
            catch(Exception e)
            {
                out.log(Level.WARNING,"Inventory Management : Could not close the dataset opened for querying software history ",e);
            }
            try
            {
                conn.close();
            }
            catch(Exception e)
            {
                out.log(Level.WARNING,"Could not close the connection opened for querying hardware history ",e);
            }
        }
    }
}
