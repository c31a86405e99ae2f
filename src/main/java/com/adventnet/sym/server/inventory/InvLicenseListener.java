/*
 * Clears two features' data when passed true: one method deletes every policy listed in
 * PolicyDetails through BlockExecUtil, the other resets IS_USAGE_PROHIBITED on every InvSW row and
 * rebuilds each customer's XML. Each acts only when a query over AaaRole joined to
 * AaaAuthorizedRole on ROLE_ID finds no row for its role name, BlockExe_Epr or PhbtSW_Epr.
 * Exceptions inside are logged at INFO level, not rethrown.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.DCLicenseListenerImpl;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class InvLicenseListener extends DCLicenseListenerImpl{
    private static Logger logger = Logger.getLogger("InventoryLog");

    /**
     * A null argument throws NullPointerException on unboxing before the try block, so it reaches
     * the caller.
     */
    public static void clearBlockExe(Boolean isProfessionalEdition) {
        if(isProfessionalEdition) {
            // for professional license update, clear all BlockEXE related stuff, if present
            try {
                SelectQuery userDetailsQuery = new SelectQueryImpl(Table.getTable("AaaRole"));
                userDetailsQuery.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
                Column roleNameCol = Column.getColumn("AaaRole", "NAME");
                Criteria crit = new Criteria(roleNameCol, "BlockExe_Epr", 0);
                userDetailsQuery.setCriteria(crit);
                DataObject blockExeDO = DataAccess.get(userDetailsQuery);
                if(blockExeDO.isEmpty()){
                    logger.log(Level.INFO, "Clear BlockEXE for license update was started");
                    JSONArray blockEXEList = new JSONArray();
                    SelectQuery policyListQuery = new SelectQueryImpl(Table.getTable("PolicyDetails"));
                    // A null criteria leaves the query unfiltered, so every POLICY_ID in
                    // PolicyDetails is collected.
                    Criteria nullCri = null;
                    policyListQuery.setCriteria(nullCri);

                    policyListQuery.addSelectColumn(new Column("PolicyDetails", "POLICY_ID"));

                    DataObject policyListDO = DataAccess.get(policyListQuery); 
                    Iterator<Row> policyListIterator = policyListDO.getRows("PolicyDetails"); 
                    while (policyListIterator.hasNext()) { 
                        Row policyRow = policyListIterator.next();
                        // Despite the variable name, this holds the POLICY_ID value.
                        Long ComputerID = (Long)policyRow.get("POLICY_ID"); 
                        blockEXEList.put(ComputerID); 
                    }
                    // All ids go to deletePolicy in one call, as a JSON array that is empty when
                    // PolicyDetails has no rows.
                    BlockExecUtil.deletePolicy(blockEXEList);
                    logger.log(Level.INFO, "Clear BlockEXE for license update was ended");
                }
            } catch (Exception e) {
                // Only the exception's toString is logged, with no stack trace, and the caller
                // sees no failure.
                logger.log(Level.INFO, "Exception Occured while clear block exe process"+e);
            }
        }
    }

    /**
     * Same null-argument behaviour as clearBlockExe: the unboxing happens outside the try.
     */
    public static void clearProhibitedSW(Boolean isProfessionalEdition) {
        if(isProfessionalEdition) {
            // for professional license update, clear all Prohibited SW related stuff, if present
            try {
                SelectQuery userDetailsQuery = new SelectQueryImpl(Table.getTable("AaaRole"));
                userDetailsQuery.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2));
                Column roleNameCol = Column.getColumn("AaaRole", "NAME");
                Criteria crit = new Criteria(roleNameCol, "PhbtSW_Epr", 0);
                userDetailsQuery.setCriteria(crit);
                DataObject prohibitedSWDO = DataAccess.get(userDetailsQuery);
                if(prohibitedSWDO.isEmpty()){
                    logger.log(Level.INFO, "Clear ProhibitedSW for license update was started");
                    // With no criteria the update touches every InvSW row, setting
                    // IS_USAGE_PROHIBITED to 1 and DB_UPDATED_TIME to the current epoch
                    // milliseconds.
                    UpdateQuery updateProhibitedStatus = new UpdateQueryImpl("InvSW");
                    updateProhibitedStatus.setUpdateColumn("IS_USAGE_PROHIBITED", 1);
                    updateProhibitedStatus.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
                    SyMUtil.getPersistence().update(updateProhibitedStatus);
                    // regenerateXML runs once per customer id from the database, after the update;
                    // a null array skips it.
                    Long[] customerIds = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
                    if (customerIds != null) {
                        for (Long customerId : customerIds) {
                            InvProhibitedSWReqUtil.regenerateXML(customerId);
                        }
                    }
                    logger.log(Level.INFO, "Clear ProhibitedSW for license update was ended");
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception Occured while clear ProhibitedSW process"+e);
            }
        }
    }
}
