/*
 * Builds and runs queries for software-deployment dashboard data.
 * getCriteriaAppliedQueryForSWPackage adds a left join to AutoUpdateEnabledSW onto a caller's
 * package query, which getAutoUpdateEnabledCriteria can then filter on. It also runs
 * getCustomGroupWisePackagesDetails, which walks from SWPackageCollection through collections,
 * filters and custom groups, optionally narrowed to one customer, and turns each row into a map.
 * Errors are logged rather than thrown, so callers get whatever rows were read before the failure.
 */
package com.me.dc.softwaredeployment.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDDashboardDataUtilImpl implements SDDashboardDataUtil{

    private Logger swDeployLogger = Logger.getLogger("SWDeploymentLogger");

    @Override
    public void getCriteriaAppliedQueryForSWPackage(SelectQuery selectQuery,HashMap params) {

        // A left join keeps packages that have no auto-update row; for them the
        // AutoUpdateEnabledSW columns come back null, which is what getAutoUpdateEnabledCriteria
        // tests.
        Join autoUpdateEnabled = new Join("PackageToSoftwareRel","AutoUpdateEnabledSW",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.LEFT_JOIN);
        selectQuery.addJoin(autoUpdateEnabled);

        getCustomGroupWisePackagesDetails(params);
    }

    @Override
    public Criteria getAutoUpdateEnabledCriteria() {
        // Comparing SOFTWARE_ID to null with NOT_EQUAL keeps only rows where the left join found a
        // match, so this criteria only makes sense on a query that already has that join.
        return new Criteria(Column.getColumn("AutoUpdateEnabledSW","SOFTWARE_ID"),null,QueryConstants.NOT_EQUAL);
    }

    public List<HashMap> getCustomGroupWisePackagesDetails(HashMap queryParams) {

        List<HashMap> customGroupDetails = new ArrayList<HashMap>();

        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackageCollection"));
            Join collectionJoin = new Join("SWPackageCollection","Collection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(collectionJoin);


            Join collectionToCusJoin = new Join("Collection","CollnToCustomerRel",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(collectionToCusJoin);

            Join filterToCollection = new Join("Collection","FilterToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(filterToCollection);

            Join filterToCustomerGroup = new Join("FilterToCollection","FilterToCustomGroupRel",new String[]{"FILTER_ID"},new String[]{"FILTER_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(filterToCustomerGroup);

            Join resurceJoin = new Join("FilterToCustomGroupRel","Resource",new String[]{"GROUP_RESOURCE_ID"},new String[]{"RESOURCE_ID"},(2));
            selectQuery.addJoin(resurceJoin);

            // Joined on the same group resource key as Resource; Resource supplies the group name
            // and CustomGroup supplies GROUP_CATEGORY.
            Join cgJoin = new Join("FilterToCustomGroupRel","CustomGroup",new String[]{"GROUP_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(cgJoin);


            // Without a customerID no criteria is set, so collections of every customer are
            // returned; a value that is not a Long fails the cast and is caught by the outer
            // handler, giving an empty list.
            if(queryParams.get("customerID") != null) {
                Long customerId = (Long) queryParams.get("customerID");

                Criteria custCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                selectQuery.setCriteria(custCriteria);
            }

            // The order of these select columns fixes the getValue indexes below: name 1, resource
            // 2, collection 3, category 4, package count 5.
            selectQuery.addSelectColumn(Column.getColumn("Resource","NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Collection","COLLECTION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup","GROUP_CATEGORY"));
            selectQuery.addSelectColumn(Column.getColumn("SWPackageCollection","PACKAGE_COUNT"));

            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            DataSet ds = null;

            try {
                conn = relapi.getConnection();
                ds = relapi.executeQuery(selectQuery,conn);

                while (ds.next()) {
                    HashMap map = new HashMap();

                    String resName = (String)ds.getValue(1);
                    long resourceID = (Long) ds.getValue(2);
                    long collectionId = (Long) ds.getValue(3);
                    // Integer columns are unboxed and widened to long; a null value would throw on
                    // unboxing, be caught below, and end the loop with earlier rows kept.
                    long ssPPackagesCount =((Integer)  ds.getValue(5));
                    long groupCategory =((Integer)  ds.getValue(4));

                    map.put("cgName",resName);
                    map.put("resourceId",resourceID);
                    map.put("collectionId",collectionId);
                    map.put("groupCategory",groupCategory);
                    map.put("count",ssPPackagesCount);

                    customGroupDetails.add(map);
                }
                // Closing here on success lets the isClosed check in finally skip a second close.
                ds.close();
                }
            catch (final Exception ex){
                // Connection or query failures stop here, leaving the list with only the rows
                // already added.
                swDeployLogger.log(Level.SEVERE,"Exception while getting probe wise count ex",ex);
            }
            finally{
                try {
                    if (conn != null) {
                        conn.close();
                    }
                    if (ds != null && !ds.isClosed()) {
                        ds.close();
                    }
                } catch (final Exception ex2) {
                    swDeployLogger.log(Level.SEVERE,"Exception while getting probe wise   count ex2",ex2);
                }
            }

        } catch (Exception e) {
            swDeployLogger.log(Level.SEVERE, "Exception while getting SW SSP CustomGroup Details", e);
        }
        // Returns an empty list, never null, when nothing matches or the query fails before any
        // row.
        return customGroupDetails;
    }
}
