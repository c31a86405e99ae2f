/*
 * Republishes, for every customer in the database, the collections of app profiles with platform
 * type 3 whose package type is neither 1 nor 0. Three helpers build one query on MdPackage. One
 * adds two ProfileToCollection columns, one adds an inner-join chain from package through app
 * group and collection to profile and its customer link, and one sets the base filter. The loop
 * then narrows that query to one customer at a time and hands each returned collection id to
 * MDMConfigHandler with install on and remove off.
 */
package com.me.mdm.server.profiles.windows;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.MDMConfigHandler;
import com.adventnet.sym.server.mdm.util.MDMDBUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsRepublishProfileTask {

    private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");



    /**
     * Only SyMException is logged here before being rethrown; any other exception leaves the
     * method without a log line. With no customer ids the loop is skipped and only the completion
     * line is logged.
     */
    public void rePublishAppWindowsCollection() throws Exception {

        try {
            CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
            Long[] customerIds = customerInfoUtil.getCustomerIdsFromDB();
            LOGGER.log(Level.INFO,"Republish App Collection for the customer ID {0}",customerIds);
            SelectQuery appSelectQuery = new SelectQueryImpl(Table.getTable("MdPackage"));
            addSelectColumnsForRepublishAppQuery(appSelectQuery);
            addJoinsForRepublishAppQuery(appSelectQuery);
            addCriteriaForRepublishEnterpriseAppQuery(appSelectQuery);
            // The base filter is kept so each customer's filter is ANDed onto it afresh. Reading
            // getCriteria inside the loop would stack customer filters, so a second customer would
            // need two different ids at once and match nothing.
            Criteria baseCriteria = appSelectQuery.getCriteria();
            for (int i = 0; i < customerIds.length; i++) {
                Long customerID = customerIds[i];
                appSelectQuery.setCriteria(MDMDBUtil.andCriteria(baseCriteria, new Criteria(Column.getColumn("ProfileToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
                DataObject appDataObject = DataAccess.get(appSelectQuery);
                // One republish call is made per ProfileToCollection row returned for this
                // customer.
                Iterator<Row> rowIterator = appDataObject.getRows("ProfileToCollection");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    Long collectionId = (Long) row.get("COLLECTION_ID");
                    // A fresh Properties per collection keeps one republish call from seeing
                    // another's values.
                    Properties publishProperties = new Properties();
                    publishProperties.put("collectionId", collectionId);
                    publishProperties.put("APP_CONFIG", true);
                    publishProperties.put("CUSTOMER_ID", customerID);
                    publishProperties.put("installprofileneeded", true);
                    publishProperties.put("removeprofileneeded", false);
                    // platform type 3 is Windows
                    new MDMConfigHandler().republishProfileBasedOnPlatform(3, publishProperties);
                }
            }
            LOGGER.log(Level.INFO," Republishing Windows App Collection ID is Completed");

        }catch (SyMException e) {
            LOGGER.log(Level.SEVERE,"Exception in getting customerIds or republishing Profile",e) ;
            throw e;
        }
    }
    /**
     * Only ProfileToCollection columns are needed, since the caller reads rows of that table
     * alone.
     */
    private void addSelectColumnsForRepublishAppQuery(SelectQuery appSelectQuery) {

        appSelectQuery.addSelectColumn(Column.getColumn("ProfileToCollection", "COLLECTION_ID"));
        appSelectQuery.addSelectColumn(Column.getColumn("ProfileToCollection", "PROFILE_ID"));
    }

    /**
     * Every join is inner, so a package missing any link in the chain, such as an app group with
     * no collection, yields no row. ProfileToCustomerRel is joined so that the per-customer filter
     * in the caller can refer to it.
     */
    private void addJoinsForRepublishAppQuery(SelectQuery appSelectQuery) {
        appSelectQuery.addJoin(new Join("MdPackage", "MdPackageToAppGroup", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
        appSelectQuery.addJoin(new Join("MdPackageToAppGroup", "MdAppGroupDetails", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        appSelectQuery.addJoin(new Join("MdAppGroupDetails", "AppGroupToCollection", new String[]{"APP_GROUP_ID"}, new String[]{"APP_GROUP_ID"}, Join.INNER_JOIN));
        appSelectQuery.addJoin(new Join("AppGroupToCollection", "ProfileToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        appSelectQuery.addJoin(new Join("ProfileToCollection", "Profile", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
        appSelectQuery.addJoin(new Join("Profile", "ProfileToCustomerRel", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));

    }

    /**
     * setCriteria replaces any filter already on the query, so this must run before the caller
     * reads the base criteria and before any customer filter is added.
     */
    private void addCriteriaForRepublishEnterpriseAppQuery(SelectQuery appSelectQuery) {

        Criteria criteria = new Criteria(Column.getColumn("Profile", "PLATFORM_TYPE"), 3, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_TYPE"), new int[]{1, 0}, QueryConstants.NOT_IN));

        appSelectQuery.setCriteria(criteria);
    }

}
