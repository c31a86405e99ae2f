/*
 * Publishes software packages to custom groups and runs the approval workflow around them. Query
 * methods chain SWPackage, SWPublishPkgConfig, CfgDataToCollection, Collection, FilterToCollection
 * and FilterToCustomGroupRel to find which packages reach which groups, then flatten the rows into
 * maps for screens and reports. The construct and create methods assemble unsaved Collection,
 * ConfigData and filter DataObjects, which autoPublishUpgradePackageToGroups hands to
 * TargetBasedConfigHandler. Approval runs through sendRequestToSdp. It raises a help-desk ticket,
 * records SWPkgResourceReqMap before SWPkgSDPReqMap (the second is keyed by the first's id) and
 * schedules polling. Later results close tickets and store the statuses.
 */
package com.adventnet.sym.server.swpackage;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupingHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.AgentStatusUpdator;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.config.TargetBasedConfigHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.filter.FilterHandler;
import com.adventnet.sym.server.mesolutions.util.SDPAPIIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.sdp.HelpDeskFactory;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.RemoteResourceUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.adventnet.sym.webclient.statusupdate.factory.ServletFactoryProvider;
import com.adventnet.sym.webclient.swpackage.SWPublishTRAction;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state beyond its loggers and constants, so one instance can serve many
 * callers. Two query methods switch the thread-local skip-customer-filter flag on and must switch
 * it back on the same thread.
 */
public class SWPublishPkgHandler implements SDConstants{

    private String className = SWPackageHandler.class.getCanonicalName();
    /**
     * Logger for the distribution, approval and publishing messages in this class. It includes the
     * exception logs that most methods write instead of rethrowing.
     */
    private static Logger swdistributelog = Logger.getLogger("SWDistributionLogger");
    private static Logger autolog = Logger.getLogger("SWAutoUpdateLogger");

    /**
     * Publish-type codes read from the publishType property. constructConfigPropsWithoutDynaAction
     * maps 2 to the "User" config type and any other value to "Computer".
     */
    public static final int COMPUTER_PUBLISH_TYPE = 1;
    public static final int USER_PUBLISH_TYPE = 2;
    /**
     * Lowest help-desk build number that sdpBuildNoCompatiblecheck accepts outside MSP mode. Build
     * 9203 passes and 9202 does not.
     */
    public static final Long SSPSDPCOMPATIBLEBUILDNO = 9203L;
    /**
     * Threshold used when CustomerInfoUtil reports MSP mode. Build 9205 fails here, although it
     * would pass the non-MSP check.
     */
    private static final Long SSPSDPCOMPATIBLEBUILDNO_MSP = 9206L;
    /**
     * Group-type and publish-type codes. They are compared against CustomGroup.GROUP_TYPE and the
     * publishType arguments: 1 is a computer group, 2 a user group.
     */
    public static final int COMPUTER = 1;
    public static final int USER = 2;
    public static final int MAC = 2;

    /**
     * Upserts the SWPackageCollection row for a collection, writing PACKAGE_COUNT and a fresh
     * DB_UPDATED_TIME. The returned DataObject comes only from the insert. After an update, or
     * after a logged DataAccessException, the method returns null, so callers cannot use the
     * return value to detect success.
     */
    public DataObject addOrUpdateSwPackageColln(Long collectionId,int count ) {

        DataObject swCGDO = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("SWPackageCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get("SWPackageCollection", criteria);
            Row swPkgCollnRow = null;
            // An existing row is edited inside the fetched DataObject and written back with
            // update, so the row's other columns keep their values.
            if(!dataObject.isEmpty()){
                swPkgCollnRow = dataObject.getRow("SWPackageCollection");
                swPkgCollnRow.set("PACKAGE_COUNT", count);
                swPkgCollnRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                dataObject.updateRow(swPkgCollnRow);
                SyMUtil.getPersistence().update(dataObject);
            }else{
                // With no row yet, a new DataObject holding one row with the collection id is
                // added. From then on, isCustomGroupPublished and getCollectionIdforCG see the
                // collection.
                dataObject = SyMUtil.getPersistence().constructDataObject();
                swPkgCollnRow = new Row("SWPackageCollection");
                swPkgCollnRow.set("COLLECTION_ID", collectionId);
                swPkgCollnRow.set("PACKAGE_COUNT", count);
                swPkgCollnRow.set("DB_UPDATED_TIME", System.currentTimeMillis());
                dataObject.addRow(swPkgCollnRow);
                swCGDO = SyMUtil.getPersistence().add(dataObject);
            }
        } catch (DataAccessException ee) {
            swdistributelog.log(Level.WARNING, "Caught Exception while adding/updating swpublishcollection table entries.",ee);
        }
        return swCGDO;
    }

    /**
     * Builds the shared join skeleton from a package to every group it is published to, with no
     * select columns or criteria; callers add both. The path runs from SWPackage to
     * SWPublishPkgConfig (PACKAGE_ID equals PUBLISH_PACKAGE_ID), then through CfgDataToCollection,
     * Collection, FilterToCollection and FilterToCustomGroupRel to the group's Resource row. Every
     * join is inner, so a collection missing any link, including a DCUsersCollectionMapping row,
     * drops out of the results.
     */
    public SelectQuery packagePublishedQuery(){

        String baseTableName = "SWPackage";
        Table baseTable = Table.getTable(baseTableName);

        SelectQuery query = new SelectQueryImpl(baseTable);
        query.addJoin(new Join(baseTableName, "SWPublishPkgConfig", new String[] {
                "PACKAGE_ID"
        }, new String[] {
                "PUBLISH_PACKAGE_ID"
        }, Join.INNER_JOIN));
        query.addJoin(new Join("SWPublishPkgConfig", "CfgDataToCollection", new String[] {
                "CONFIG_DATA_ID"
        }, new String[] {
                "CONFIG_DATA_ID"
        }, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "Collection", new String[] {
                        "COLLECTION_ID"
                }, new String[] {
                        "COLLECTION_ID"
                }, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "FilterToCollection", new String[] {
                        "COLLECTION_ID"
                }, new String[] {
                        "COLLECTION_ID"
                }, Join.INNER_JOIN));
        query.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[] {
                        "FILTER_ID"
                }, new String[] {
                        "FILTER_ID"
                }, Join.INNER_JOIN));
        // The group is reached as a Resource row, because GROUP_RESOURCE_ID of the filter relation
        // is that row's RESOURCE_ID. Callers read the group NAME and CUSTOMER_ID from it.
        query.addJoin(new Join("FilterToCustomGroupRel", "Resource", new String[] {
                        "GROUP_RESOURCE_ID"
                }, new String[] {
                        "RESOURCE_ID"
                }, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "DCUsersCollectionMapping",
                new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" },Join.INNER_JOIN));

        return query;
    }

    /**
     * Turns a comma-separated id string into one map per collection, holding collectionId,
     * groupID, publishType (the group's GROUP_TYPE) and groupName. For "12,15" it returns two maps
     * in that order. Any failure ends the loop, for example a non-numeric or space-padded id such
     * as " 15". The exception is logged and the maps built so far are returned.
     */
    public List getPkgAssociatedCollnsList(String collectionIds) {
       List collectionList = new ArrayList();
       DataObject dobj = null;
       HashMap collnMap = null;
       try {
           String[] collectionIDArr = collectionIds.split(",");
           for (int i = 0; i < collectionIDArr.length; i++) {
               collnMap = new HashMap();
               Long collectionID = Long.valueOf(collectionIDArr[i]);
               collnMap.put("collectionId", collectionID);
               // Finds the owning group through the collection's filter link, then reads the
               // group's type and name from its resource properties.
               Long groupID = getCGIdForCollection(collectionID);
               collnMap.put("groupID",groupID);
               Hashtable cgProps=CustomGroupingHandler.getResourceProperties(groupID);
               // Unboxing GROUP_TYPE requires the properties to contain it. A missing value throws
               // and ends the loop as described above.
               int publishType=(Integer)cgProps.get("GROUP_TYPE");
               collnMap.put("publishType",publishType);
               String groupName= (String)cgProps.get("NAME");
               collnMap.put("groupName",groupName);
               collectionList.add(collnMap);
           }
       } catch (Exception ex) {
           swdistributelog.log(Level.WARNING, "Caught Exception while checking whether package published in SSP",ex);
       }
       return collectionList;
    }

    /**
     * Returns the collections with COLLECTION_STATE 0 that publish a package, with their groups
     * and user mappings, limited to groups the current login may see. Users in the
     * All_Managed_Computer role see every group. Other users get an extra join to CustomGroup and
     * an IN filter on their scoped group ids. A DataAccessException is logged and yields null. Any
     * other exception is logged and rethrown wrapped in RuntimeException.
     */
    public DataObject isPackagePublished(Long packageId,Boolean isSkipCustFilter){
        DataObject resultDO = null;
        List<Long> list = new ArrayList<>();
        // Login, customer and role are read before the try, so failures here propagate directly
        // instead of going through the handlers below.
        Long loginID = DMUserHandler.getLoginId();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        boolean isAllManagedComputerUser = DMUserHandler.isUserInRole(loginID,"All_Managed_Computer");

        try {
            // Setting the thread-local flag lets the query see collections of every customer. It
            // must be paired with the reset in the finally block on the same thread.
            if (isSkipCustFilter) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            }

            SelectQuery query = packagePublishedQuery();
            Criteria cri = new Criteria(new Column("SWPackage","PACKAGE_ID"), packageId, QueryConstants.EQUAL);

            cri = cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"),0,QueryConstants.EQUAL));

            query.addSelectColumn(Column.getColumn("Collection","COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_ID"));
            query.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource","NAME"));
            query.addSelectColumn(Column.getColumn("Resource","CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping","COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping","DC_USER_ID"));

            // The RBAC branch runs the scoped-group subquery on its own and copies the CustomGroup
            // ids into a list. The derived table is not embedded in this query.
            if(!isAllManagedComputerUser){
                //for RBAC
                Join join = new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                query.addJoin(join);
                DerivedTable derivedTable = SWPublishTRAction.scopedCG(loginID, customerID);
                SelectQuery selectQuery = (SelectQuery) derivedTable.getSubQuery();
                DataObject resultDO1 = SyMUtil.getPersistence().get(selectQuery);
                if(!resultDO1.isEmpty())
                {
                    Iterator iterator = resultDO1.getRows("CustomGroup");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        Long cgID = (Long) row.get("RESOURCE_ID");
                        list.add(cgID);
                    }
                }
                // The ids become an IN condition on CustomGroup.RESOURCE_ID, so only rows whose
                // group is in the login's scope remain.
                Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), list.toArray(), QueryConstants.IN);
                cri = cri.and(criteria);

            }

            query.setCriteria(cri);
            resultDO = SyMUtil.getPersistence().get(query);
        } catch (DataAccessException ex) {
            swdistributelog.log(Level.WARNING, "Caught Exception while checking whether package published in SSP",ex);
        }
        catch (Exception e)
        {
            swdistributelog.log(Level.WARNING,"Caught Exception while checking whether package published in SSP (derivedTable)", e);
            throw new RuntimeException(e);
        }
        finally {
            // The finally block sets the flag to "false" instead of restoring an earlier value.
            // Later queries on this thread are filtered by customer again, even after a failure.
            if (isSkipCustFilter) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
        }
        return resultDO;
    }

    /**
     * Runs the same query as isPackagePublished without the role check, so every collection with
     * COLLECTION_STATE 0 that publishes the package is returned, whatever the caller's scope. Only
     * DataAccessException is caught: it is logged and null is returned. Other runtime exceptions
     * propagate after the finally block has reset the customer-filter flag.
     */
    public DataObject isPkgPublished(Long packageId,Boolean isSkipCustFilter){
        DataObject resultDO = null;

        try {
            if (isSkipCustFilter) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            }

            SelectQuery query = packagePublishedQuery();
            Criteria cri = new Criteria(new Column("SWPackage","PACKAGE_ID"), packageId, QueryConstants.EQUAL);

            cri = cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"),0,QueryConstants.EQUAL));

            query.addSelectColumn(Column.getColumn("Collection","COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_ID"));
            query.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource","NAME"));
            query.addSelectColumn(Column.getColumn("Resource","CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping","COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping","DC_USER_ID"));

            query.setCriteria(cri);
            resultDO = SyMUtil.getPersistence().get(query);
        } catch (DataAccessException ex) {
            swdistributelog.log(Level.WARNING, "Caught Exception while checking whether package published in SSP",ex);
        }
        finally {
            if (isSkipCustFilter) {
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            }
        }
         return resultDO;
    }

    /**
     * Lists the packages published to one custom group, sorted by package name ascending, as the
     * maps built by getSwPackagesList(SelectQuery, int). The group's GROUP_TYPE is passed as the
     * publish type. Appx packages therefore appear only for user groups, and type-3 packages only
     * for non-user groups. Every failure is logged and rethrown as SyMException with code 1001.
     */
    public ArrayList getSwAddedPackages(Long resID) throws SyMException {
        try{
            SelectQuery selectQuery = new SelectQueryImpl(new Table("FilterToCustomGroupRel")); //No I18N
            Join filterJoin = new Join("FilterToCustomGroupRel","FilterToCollection", // No I18N
                         new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN); //No I18N
            Join groupJoin = new Join("FilterToCustomGroupRel","CustomGroup", // No I18N
                new String[] {"GROUP_RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN); //No I18N
            Join collnJoin = new Join("FilterToCollection","CfgDataToCollection", // No I18N
                    new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN); //No I18N
            Join publishJoin = new Join("CfgDataToCollection","SWPublishPkgConfig", // No I18N
                    new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, Join.INNER_JOIN); //No I18N

            Join pkgJoin = new Join("SWPublishPkgConfig","SWPackage", // No I18N
                    new String[] {"PUBLISH_PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, Join.INNER_JOIN); //No I18N

            // getSwPackagesList reads each package's creator row from SWPackageToDCUserRel. This
            // inner join ensures that row exists, so a package without one is excluded here.
            Join userRelJoin = new Join("SWPackage","SWPackageToDCUserRel", // No I18N
                    new String[] {"PACKAGE_ID"}, new String[] {"PACKAGE_ID"}, Join.INNER_JOIN); //No I18N

            // The credential mapping is a left join because only packages installed with a run-as
            // user carry a ConfigDataCredMapping row.
            Join cfgCredJoin = new Join("SWPublishPkgConfig","ConfigDataCredMapping", // No I18N
                    new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, Join.LEFT_JOIN); //No I18N

            selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel","FILTER_ID")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("FilterToCustomGroupRel","GROUP_RESOURCE_ID")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("FilterToCollection","FILTER_ID")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_ID")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_NAME")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_TYPE")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("SWPublishPkgConfig","CONFIG_DATA_ID")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("SWPublishPkgConfig","PUBLISH_PACKAGE_ID")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("SWPublishPkgConfig","IS_APPROVAL_REQUIRED")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("SWPublishPkgConfig","PRIVILEGE_OPTION")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("ConfigDataCredMapping","CONFIG_DATA_ID")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("ConfigDataCredMapping","CREDENTIAL_ID")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("ConfigDataCredMapping","CREDENTIAL_UUID")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup","RESOURCE_ID")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("CustomGroup","GROUP_TYPE")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("SWPackageToDCUserRel","PACKAGE_ID")); //No I18N
            selectQuery.addSelectColumn(Column.getColumn("SWPackageToDCUserRel","DC_USER_ID")); //No I18N


            selectQuery.addJoin(filterJoin);
            selectQuery.addJoin(collnJoin);
            selectQuery.addJoin(publishJoin);
            selectQuery.addJoin(cfgCredJoin);
            selectQuery.addJoin(pkgJoin);
            selectQuery.addJoin(groupJoin);
            selectQuery.addJoin(userRelJoin);

            SortColumn soCol = new SortColumn("SWPackage", "PACKAGE_NAME", true);
            selectQuery.addSortColumn(soCol);
            // The package query and the group-type lookup filter on the same resource id, so the
            // type passed on belongs to the group being listed.
            Criteria cri = new Criteria(new Column("FilterToCustomGroupRel","GROUP_RESOURCE_ID"), resID, QueryConstants.EQUAL); //No I18N
            selectQuery.setCriteria(cri);
            DataObject dObj = SyMUtil.getPersistence().get("CustomGroup",new Criteria(new Column("CustomGroup","RESOURCE_ID"), resID, QueryConstants.EQUAL));
            int groupType =  (Integer) dObj.getFirstValue("CustomGroup","GROUP_TYPE");
            ArrayList addedSwPkgList = getSwPackagesList(selectQuery,groupType);
            swdistributelog.log(Level.FINE,"Added SwPackage List",addedSwPkgList);
            return addedSwPkgList;
        }catch(Exception ex){
            swdistributelog.log(Level.WARNING, "Caught RemoteException while initializing msi Form for Windows Installer.",ex);
            throw new SyMException(1001, ex);
        }
    }
    /**
     * Builds a one-element list describing a package for the added-packages view. The list is
     * empty when an appx package is offered to a non-user publish type. Approval defaults to 0.
     * Type labels here are capitalised ("Msi", "Exe"), unlike the lower-case labels of the
     * query-based getSwPackagesList, and any other type, including 3, gets an empty label.
     * Failures are logged and the list, still empty, is returned.
     */
    public ArrayList constructAddedPkgsList(Long packageID,int publishType)
    {
        ArrayList availableSwPkgList = null;
        try {
            availableSwPkgList = new ArrayList();
            HashMap swPkgMap = null;
            swPkgMap = new HashMap();
            Properties pkgProps = SWPackageUtil.getInstance().getSWPacakgeProperty(packageID);

            swPkgMap.put("packageName", (String)pkgProps.get("PACKAGE_NAME"));
            swPkgMap.put("packageId",packageID);
            int type =  (Integer)pkgProps.get("PACKAGE_TYPE");
            String pack_type = "";
            if (type == 1) {
                pack_type = "Msi";
            } else if (type == 2) {
                pack_type = "Exe";
            }
            swPkgMap.put("packageType",pack_type);
            swPkgMap.put("packageApproval", 0); // no approval required by default

            boolean isAppx = isAppxPkg(packageID);
            // Reads as "not appx, or publishing to users", so appx packages are listed only for
            // user publishing. For a computer publish (type 1) an appx package is skipped.
            if((isAppx && publishType == USER) || !isAppx) {
                availableSwPkgList.add(swPkgMap);
            }
         }catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Exception while getting software packages list :: ", ex);
         }
        return availableSwPkgList;
    }
    /**
     * Builds package maps from parallel string lists keyed by position: 0 names, 1 ids, 2 numeric
     * type codes, 3 approval flags. Every list must be at least as long as the id list. Key 3 must
     * map to a list, possibly empty, because isEmpty is called on it. Unlike the query-based
     * overload, no creator, run-as or credential data is added.
     */
    public ArrayList getSwPackagesList(Map<Integer, List<String>> packages,int publishType) {
        ArrayList availableSwPkgList = new ArrayList();
        List<String> pkgIds=packages.get(1);
        List<String> pkgNames=packages.get(0);
        List<String> pkgTypes=packages.get(2);
        List<String> pkgApprovals=packages.get(3);
        // An empty approval list means the caller's data had no approval column. packageApproval
        // is then left out of every map instead of getting a default.
        boolean isApprovalColumnPresent= !pkgApprovals.isEmpty();
        for(int i=0;i<pkgIds.size();i++){
            Map<String, Object> swPkgMap = new HashMap<>();
            swPkgMap.put("packageName",pkgNames.get(i));
            String packageId=pkgIds.get(i);
            swPkgMap.put("packageId",packageId);
            String packageType="";
            // A non-numeric type string throws NumberFormatException, which this method does not
            // catch. Unknown numeric codes get an empty label.
            switch(Integer.parseInt(pkgTypes.get(i))){
                case 1:
                    packageType="Msi";
                    break;
                case 2:
                    packageType="Exe";
                    break;
                case 3:
                    packageType="Mac";
                    break;
                default:
                    break;
            }
            swPkgMap.put("packageType",packageType);
            if(isApprovalColumnPresent){
                swPkgMap.put("packageApproval", Integer.valueOf(pkgApprovals.get(i)));
            }
            boolean isAppx = isAppxPkg(Long.valueOf(packageId));
            // A package is kept unless it is appx and the publish type is not USER, or it is type
            // 3 and the publish type is USER. For example, an appx Exe is dropped for publishType
            // 1 and a type-3 package is dropped for publishType 2. A plain Msi is kept for both.
            boolean isAdd=(!isAppx || publishType==USER) && (Integer.parseInt(pkgTypes.get(i))!=3 || publishType!=USER);
            if(isAdd){
                availableSwPkgList.add(swPkgMap);
            }
        }

        return availableSwPkgList;
    }

   /**
    * Runs the query and turns each SWPackage row into a map. The map holds name, id as a string, a
    * lower-case type label and whether the current user created the package. When
    * publish-configuration columns are present, it also holds the approval flag, install mode and
    * active credential. The query must select SWPackageToDCUserRel so each package's creator row
    * can be found. Returns null if the query fails; a failure inside the loop keeps the packages
    * already added.
    */
   public ArrayList getSwPackagesList(SelectQuery query,int publishType) {
        ArrayList availableSwPkgList = null;
        try{
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            availableSwPkgList = new ArrayList();
            HashMap swPkgMap = null;
            Iterator iterator = dataObject.getRows("SWPackage");
            while(iterator.hasNext()){
                Row swPkgRow = (Row)iterator.next();
                swPkgMap = new HashMap();
                swPkgMap.put("packageName",(String)swPkgRow.get("PACKAGE_NAME"));
                Long pkgId = (Long) swPkgRow.get("PACKAGE_ID");
                swPkgMap.put("packageId",String.valueOf(pkgId));
                int type =  (Integer)swPkgRow.get("PACKAGE_TYPE");
                String pack_type = "";
                if (type == 1) {
                    pack_type = "msi";
                } else if (type == 2) {
                    pack_type = "exe";
                }else if (type == 3) {
                    pack_type = "mac";
                }
                swPkgMap.put("packageType",pack_type);
                // Looks up this package's creator row inside the result. If no row matches, the
                // call chain throws and the outer catch ends processing.
                Long pkgCreatedUserId = (Long) dataObject.getRow("SWPackageToDCUserRel", new Criteria(Column.getColumn("SWPackageToDCUserRel","PACKAGE_ID"), pkgId, QueryConstants.EQUAL)).getLong("DC_USER_ID");
                Long currentUserId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
                // With no logged-in user id, userCreationType is absent from the map.
                if(currentUserId != null) {
                    String userCreationType = (currentUserId.equals(pkgCreatedUserId)) ? I18N.getMsg("dc.sd.packages.create_by_you") : I18N.getMsg("dc.sd.packages.create_by_others");
                    swPkgMap.put("userCreationType", userCreationType);
                }
                // containsTable is true only when the query selected SWPublishPkgConfig columns,
                // as getSwAddedPackages does. Other callers get maps without packageApproval or
                // installUsing.
                if(dataObject.containsTable("SWPublishPkgConfig")){
                    Row swPublishPkgRow = (Row) dataObject.getRow("SWPublishPkgConfig", new Criteria(new Column("SWPublishPkgConfig","PUBLISH_PACKAGE_ID"), pkgId, QueryConstants.EQUAL));
                    swPkgMap.put("packageApproval", (Integer)swPublishPkgRow.get("IS_APPROVAL_REQUIRED"));
                    int runAsType = ((Integer)swPublishPkgRow.get("PRIVILEGE_OPTION")).intValue();
                    Long configDataID = (Long)swPublishPkgRow.get("CONFIG_DATA_ID");
                    String runAs="";
                    // PRIVILEGE_OPTION 0 means the install account follows the group, decided by
                    // the first CustomGroup row of the result. A computer group gives 2
                    // (systemUser) and a user group gives 3 (targetUser). That first row is used
                    // for every package, so the query should be limited to one group, as in
                    // getSwAddedPackages.
                    if(runAsType==0){
                        Iterator iter= dataObject.getRows("CustomGroup");
                        if(iter.hasNext()){
                            Row groupRow = (Row)iter.next();
                            Integer grpType=(Integer)groupRow.get("GROUP_TYPE");
                            if(grpType==COMPUTER){//if computer group
                                runAsType=2;
                            }
                            if(grpType==SWPublishPkgHandler.USER){ // if user group
                                runAsType=3;
                            }
                        }
                    }
                    // Maps the resolved code: 1 to runAsUser, 2 to systemUser, 3 to targetUser.
                    // Any other value leaves installUsing as an empty string.
                    if (runAsType == 1) {
                        runAs="runAsUser";
                    }
                    else if (runAsType == 2) {
                        runAs="systemUser";
                    }
                    else if (runAsType == 3) {
                        runAs="targetUser";
                    }
                    swPkgMap.put("installUsing",runAs);
                    // Credentials are attached only for runAsUser installs. The mapping needs an
                    // id that is not null and not -1, and a UUID other than "--", and
                    // SingleConfigUtil must report the credential as active. Otherwise
                    // credentialDetails is omitted.
                    if (runAsType == 1 && dataObject.containsTable("ConfigDataCredMapping")) {
                        Criteria crit = new Criteria(new Column("ConfigDataCredMapping", "CONFIG_DATA_ID"), configDataID, QueryConstants.EQUAL);
                        Row credRow = dataObject.getRow("ConfigDataCredMapping", crit);
                        Long credId = (Long)credRow.get("CREDENTIAL_ID");
                        String credUUID = (String)credRow.get("CREDENTIAL_UUID");
                        if (credId != null && credId != -1) {
                            if ((credUUID != null) && !(credUUID.equals("--"))) {
                                if (SingleConfigUtil.getInstance().isUsedCredentialActive(credId,credUUID, 1L)) {
                                    // LinkedHashMap keeps the keys in insertion order:
                                    // credentialID, credentialUUID, credentialName.
                                    LinkedHashMap credDetails = new LinkedHashMap();
                                    credDetails.put("credentialID",credId);
                                    credDetails.put("credentialUUID",credUUID);
                                    credDetails.put("credentialName",SYMConfigUtil.getCredentialDisplayValue(credId));
                                    swPkgMap.put("credentialDetails",credDetails);
                                }
                            }
                        }
                    }
                }
                Long packId = (Long) swPkgRow.get("PACKAGE_ID");
                boolean isAppx = isAppxPkg(packId);
                // Applies the same inclusion rule as the map-based overload: appx packages only
                // for USER publishing, and type-3 packages never for USER publishing.
                if((isAppx && publishType == USER) || !isAppx) {
                    if(type != 3 || publishType != USER)
                    {
                       availableSwPkgList.add(swPkgMap);
                    }
                }
            }

         }catch (Exception e) {
            swdistributelog.log(Level.WARNING, "Exception while getting software packages list :: ", e);
         }
        return availableSwPkgList;
    }
    /**
     * Returns the collection of an SWPackageCollection entry that is linked through its filter to
     * the given group. When several exist, the first row of the result is used. Returns null if
     * the group has none or the query fails.
     */
    public Long getCollectionIdforCG(Long resId){

            DataObject resultDO = null;
            Long collnId = null;
            try{
                SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPackageCollection"));
                selectQuery.addJoin(new Join("SWPackageCollection","FilterToCollection", //No I18N
                                     new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN)); //No I18N
                selectQuery.addJoin(new Join("FilterToCollection","FilterToCustomGroupRel", //No I18N
                  new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN)); //No I18N
                selectQuery.addSelectColumn(new Column("FilterToCollection","FILTER_ID")); // No I18N
                selectQuery.addSelectColumn(new Column("FilterToCollection","COLLECTION_ID")); //No I18N
                Criteria resCriteria = new Criteria(new Column("FilterToCustomGroupRel","GROUP_RESOURCE_ID"), resId, QueryConstants.EQUAL);  //No I18N
                selectQuery.setCriteria(resCriteria);
                resultDO = SyMUtil.getPersistence().get(selectQuery);

                if(!resultDO.isEmpty()){
                    collnId = (Long) resultDO.getFirstValue("FilterToCollection","COLLECTION_ID");
                }
            }
            catch(DataAccessException ex){
                swdistributelog.log(Level.WARNING, "Caught Exception while checking whether any configuration is defined for that package", ex);
            }
            return collnId;

    }
    /**
     * Finds a custom group's resource id by exact name, resource type 101 and the given group
     * type, and returns the first match. Returns null when nothing matches. Failures are logged
     * and also give null, so callers cannot tell "not found" from an error.
     */
    public Long getCustomGroupID(String customGroupName,int publishType){
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));

            selectQuery.addJoin(new Join("Resource","CustomGroup",
                new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));

            Criteria cri=new Criteria(Column.getColumn("Resource", "NAME"), customGroupName, QueryConstants.EQUAL);
            Criteria typeCriteria=new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(101), QueryConstants.EQUAL);
            Criteria criteria=cri.and(typeCriteria);
            Criteria typeCri=new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), publishType, QueryConstants.EQUAL);
            criteria=criteria.and(typeCri);
            selectQuery.setCriteria(criteria);
            DataObject dobj=SyMUtil.getPersistence().get("Resource", criteria);
            if(dobj.isEmpty() || !dobj.containsTable("Resource")){
                return null;
            }
            Row row=dobj.getFirstRow("Resource");
            if(row==null){
                return null;
            }
            return (Long)row.get("RESOURCE_ID");
        } catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Exception occured while getting custom group ID for group "+customGroupName, ex);
        }
        return null;
    }

    /**
     * Returns the custom group a collection targets, found through FilterToCollection and
     * FilterToCustomGroupRel. Returns null when no link exists or the query fails. A collection
     * whose filter maps to several groups yields only the first.
     */
    public Long getCGIdForCollection(Long collnId){

        DataObject resultDO = null;
        Long cgId = null;
        try{
            SelectQuery selectQuery = new SelectQueryImpl(new Table("FilterToCollection"));
            selectQuery.addJoin(new Join("FilterToCollection","FilterToCustomGroupRel", //No I18N
                     new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN)); //No I18N

            selectQuery.addSelectColumn(new Column("FilterToCollection","COLLECTION_ID")); //No I18N
            selectQuery.addSelectColumn(new Column("FilterToCollection","FILTER_ID")); // No I18N
            selectQuery.addSelectColumn(new Column("FilterToCustomGroupRel","GROUP_RESOURCE_ID")); //No I18N
            selectQuery.addSelectColumn(new Column("FilterToCustomGroupRel","FILTER_ID")); //No I18N
            Criteria resCriteria = new Criteria(new Column("FilterToCollection","COLLECTION_ID"), collnId, QueryConstants.EQUAL);  //No I18N
            selectQuery.setCriteria(resCriteria);
            resultDO = SyMUtil.getPersistence().get(selectQuery);

            if(!resultDO.isEmpty()){
                cgId = (Long) resultDO.getFirstValue("FilterToCustomGroupRel","GROUP_RESOURCE_ID");
            }
        }
        catch(DataAccessException ex){
            swdistributelog.log(Level.WARNING, "Caught Exception while checking whether any configuration is defined for that package", ex);
        }
        return cgId;

    }

    /**
     * Batch form of getCGIdForCollection: one IN query over all the given collection ids,
     * returning every linked group id. The result follows the DataObject row order, not the input
     * list, so positions do not line up with collnIdList. Returns an empty list on no match or
     * after a logged failure.
     */
    public List getCGIdsForCollectionIdList(ArrayList collnIdList){

        DataObject resultDO = null;
        List cgIdList=new ArrayList();
        try{
            SelectQuery selectQuery = new SelectQueryImpl(new Table("FilterToCollection"));
            selectQuery.addJoin(new Join("FilterToCollection","FilterToCustomGroupRel", //No I18N
                     new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN)); //No I18N

            selectQuery.addSelectColumn(new Column("FilterToCollection","COLLECTION_ID")); //No I18N
            selectQuery.addSelectColumn(new Column("FilterToCollection","FILTER_ID")); // No I18N
            selectQuery.addSelectColumn(new Column("FilterToCustomGroupRel","GROUP_RESOURCE_ID")); //No I18N
            selectQuery.addSelectColumn(new Column("FilterToCustomGroupRel","FILTER_ID")); //No I18N
            Criteria resCriteria = new Criteria(new Column("FilterToCollection","COLLECTION_ID"), collnIdList.toArray(), QueryConstants.IN);  //No I18N
            selectQuery.setCriteria(resCriteria);
            resultDO = SyMUtil.getPersistence().get(selectQuery);

            if(!resultDO.isEmpty()){
                Iterator groupItr=resultDO.getRows("FilterToCustomGroupRel");
                while(groupItr.hasNext()){
                    Row row=(Row)groupItr.next();
                    Long customGroupId=(Long) row.get("GROUP_RESOURCE_ID");
                    cgIdList.add(customGroupId);
                }
            }
        }
        catch(DataAccessException ex){
            swdistributelog.log(Level.WARNING, "Caught Exception while checking whether any configuration is defined for that package", ex);
        }
        return cgIdList;

    }

    /**
     * Looks up the collection's group and returns that group's category from
     * CustomGroupingHandler. The initial 1 is always replaced by that result.
     */
    public int getCGCategoryForCollection(Long collectionId){
        int groupCategory = 1;
        Long cgId = getCGIdForCollection(collectionId);
        groupCategory = CustomGroupingHandler.getCustomGroupCategory(cgId);
        return groupCategory;
    }

    /**
     * Builds the ordered label-to-value map for the group section of a published-collection
     * report. Group name and type come from the request parameters groupName and groupType; the
     * other entries come from the Collection row. Keys other than "Group Name" are localised
     * messages. A missing or non-numeric groupType ends the method before any entry is added,
     * leaving an empty map.
     */
    public LinkedHashMap getPublishedGroupDetails(Long collectionId,HttpServletRequest request)
    {
        LinkedHashMap publishedDetailsMap=new LinkedHashMap();

        try {
            DataObject resultDO = getPublishPkgDO(collectionId);
            String groupName=request.getParameter("groupName");
            int groupType=Integer.parseInt(request.getParameter("groupType"));
            String type=I18N.getMsg("dc.common.COMPUTER");
            // Group type 2 is labelled with the user message. Every other value, including 1, gets
            // the computer message.
            if (groupType == 2) {
                type=I18N.getMsg("dc.common.USER");
            }
            publishedDetailsMap.put("Group Name", groupName);
            // Times are added only when the publish DataObject has rows. Each is formatted with
            // the 12-hour pattern "MMM dd,yyyy hh:mm a".
            if(!resultDO.isEmpty()){
                Row collRow = resultDO.getRow("Collection");
                Long creationTime = (Long)collRow.get("CREATION_TIME");
                publishedDetailsMap.put(I18N.getMsg("dc.common.CREATED_TIME"), getDateString(creationTime, "MMM dd,yyyy hh:mm a"));
                publishedDetailsMap.put(I18N.getMsg("dc.common.GROUP_TYPE"), type);
                Long modifiedTime = (Long)collRow.get("MODIFIED_TIME");
                publishedDetailsMap.put(I18N.getMsg("dc.common.LAST_MODIFIED_TIME"), getDateString(modifiedTime, "MMM dd,yyyy hh:mm a"));
            }
        }
        catch(DataAccessException ex){
            swdistributelog.log(Level.WARNING, "Caught Exception while getting group details of the published one", ex);
        }
        catch(Exception ex){
            swdistributelog.log(Level.WARNING, "Caught Exception while getting group details of the published one", ex);
        }
        return publishedDetailsMap;
    }

    /**
     * Builds report rows for each package of a published collection, keyed "Row_0", "Row_1" and so
     * on in row order. Each value is a one-element list holding that package's ordered map. Type 1
     * shows the MSI label, 3 the MAC label and anything else the EXE label. The approval entry is
     * added only outside MSP mode with service-desk integration enabled.
     */
    public LinkedHashMap getPublishedPkgDetails(Long collectionId,HttpServletRequest request)
    {
        LinkedHashMap publishedDetailsMap = new LinkedHashMap();
        try {

            DataObject resultDO = getPublishPkgDO(collectionId);
            int i=0;
            if(!resultDO.isEmpty()){
                Iterator itr1 = resultDO.getRows("SWPackage");
                while(itr1.hasNext()){
                    ArrayList childList = new ArrayList();
                    LinkedHashMap map = new LinkedHashMap();
                    Row pkgRow = (Row)itr1.next();
                    Long pkgId = (Long)pkgRow.get("PACKAGE_ID");
                    String pkgName = (String)pkgRow.get("PACKAGE_NAME");
                    String pkgDesc = (String)pkgRow.get("PACKAGE_DESC");
                    int pkgType = (Integer)pkgRow.get("PACKAGE_TYPE");
                    // The creator is resolved for each package through SWPackageUtil, then
                    // converted to a user name for display.
                    String packageCreatedUser =SYMClientUtil.getUserNameforUserID(new SWPackageUtil().getPackageCreatedDCUser(pkgId));
                    String packValue = I18N.getMsg("dc.sd.filter.exe_only"); //No I18N "EXE only"
                     if(pkgType == 1){
                         packValue = I18N.getMsg("dc.sd.filter.msi_only"); //No I18N "MSI only"
                     }else if(pkgType == 3){
                           packValue = I18N.getMsg("dc.sd.filter.mac_only"); //No I18N "MAC only"
                     }
                     map.put("Package Name",pkgName);
                     map.put("Package Type",packValue);
                     map.put("Created By",packageCreatedUser);
                     map.put("Description",pkgDesc);
                     boolean serviceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
                     if(!CustomerInfoUtil.getInstance().isMSP() && serviceDeskEnabled){
                         if (resultDO.containsTable("SWPublishPkgConfig")) {
                             Row swPublishPkgRow = resultDO.getRow("SWPublishPkgConfig", new Criteria(new Column("SWPublishPkgConfig", "PUBLISH_PACKAGE_ID"), pkgId, QueryConstants.EQUAL));
                             Integer approval_type = (Integer) swPublishPkgRow.get("IS_APPROVAL_REQUIRED");
                             String appValue = I18N.getMsg("dc.patch.patchinfo.NotRequired");//No I18N
                             // IS_APPROVAL_REQUIRED 1 shows the "Required" message; 0 or any other
                             // value shows "Not Required".
                             if (approval_type == 1) {
                                 appValue = I18N.getMsg("dc.patch.patchinfo.Required");//No I18N
                             }
                            map.put("Approval",appValue);
                        }
                     }
                     childList.add(map);
                     publishedDetailsMap.put("Row_"+i,childList);
                     i++;
                }
            }
        }
        catch(DataAccessException ex){
            swdistributelog.log(Level.WARNING, "Caught Exception while getting published package details for pdf", ex);
        }
        catch(Exception ex){
            swdistributelog.log(Level.WARNING, "Caught Exception while getting published package details for pdf", ex);
        }
        return publishedDetailsMap;
    }

    /**
     * Formats epoch milliseconds with the given pattern in the JVM's default time zone and locale.
     * A new SimpleDateFormat is built for each call, so concurrent callers never share a
     * formatter.
     */
    public static String getDateString(long dateVal, String format) {
        Date date = new Date(dateVal);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

    /**
     * Fetches a collection's publish configuration with its packages and the Collection
     * timestamps. It joins SWPublishPkgConfig to SWPackage, and through CfgDataToCollection to
     * SWPackageCollection and Collection. SWPackageCollection is inner-joined, so only collections
     * recorded by addOrUpdateSwPackageColln return rows. Returns null when the query throws
     * DataAccessException.
     */
    public DataObject getPublishPkgDO(Long collectionId){
        DataObject resultDO = null;
        try{

            //Forming the join query
            String baseTableName = "SWPublishPkgConfig";
            Table baseTable = Table.getTable(baseTableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addJoin(new Join(baseTableName, "SWPackage", new String[] {
                    "PUBLISH_PACKAGE_ID"
            }, new String[] {
                    "PACKAGE_ID"
            }, Join.INNER_JOIN));
            query.addJoin(new Join(baseTableName, "CfgDataToCollection", new String[] {
                    "CONFIG_DATA_ID"
            }, new String[] {
                    "CONFIG_DATA_ID"
            }, Join.INNER_JOIN));
            query.addJoin(new Join("CfgDataToCollection", "SWPackageCollection", new String[] {
                    "COLLECTION_ID"
            }, new String[] {
                    "COLLECTION_ID"
            }, Join.INNER_JOIN));
            query.addJoin(new Join("SWPackageCollection","Collection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
            Column resCol = Column.getColumn("SWPackageCollection", "COLLECTION_ID");
            Criteria cri = new Criteria(resCol, collectionId, QueryConstants.EQUAL);

            query.setCriteria(cri);
            // All SWPublishPkgConfig columns are selected so callers can read IS_APPROVAL_REQUIRED
            // and PRIVILEGE_OPTION from the same result.
            query.addSelectColumn(Column.getColumn("SWPublishPkgConfig", "*"));
            query.addSelectColumn(Column.getColumn("Collection", "CREATION_TIME"));
            query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
            query.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
            query.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_NAME"));
            query.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_TYPE"));
            query.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_DESC"));

            resultDO = SyMUtil.getPersistence().get(query);
        }
        catch(DataAccessException ex){
            swdistributelog.log(Level.WARNING, "Caught Exception while getting published package query", ex);
        }
        return resultDO;
    }

    /**
     * Returns true when at least one SWPackageCollection entry is linked through a filter to the
     * group. Returns false when none is, or when the query throws; the stack trace is then
     * printed, not logged.
     */
    public static boolean isCustomGroupPublished(Long groupResourceId){
        boolean isGroupPublished = Boolean.FALSE;
        try {
            //Creating the select query forthe collection
            SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPackageCollection"));
            selectQuery.addJoin(new Join("SWPackageCollection", "FilterToCollection", new String[]{"COLLECTION_ID"},
                    new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"},
                     new String[]{"FILTER_ID"}, Join.INNER_JOIN));

            selectQuery.addSelectColumn((new Column("SWPackageCollection", "COLLECTION_ID")));
            selectQuery.addSelectColumn(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"));

            Criteria criteria = new Criteria(new Column("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), groupResourceId, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            // Any row counts as published; COLLECTION_STATE is not checked here.
            if(!dataObject.isEmpty()) {
                isGroupPublished = Boolean.TRUE;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return isGroupPublished;
    }

    /**
     * Lists one customer's package collections whose target group has category 2 or 10. Each entry
     * is a map with CollectionId, CollectionType, PlatformId and ApplyType taken from the
     * Collection rows of the result. Returns an empty list on no match or after a logged
     * DataAccessException.
     */
    public List getCollectionIdsforDynamicCGs(Long customerID)
    {
        DataObject resultDO = null;
        List collnIdsList=new ArrayList();
        try{
            SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPackageCollection"));
            selectQuery.addJoin(new Join("SWPackageCollection","Collection", new String[] {"COLLECTION_ID"},
                    new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("SWPackageCollection","FilterToCollection", //No I18N
                 new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN)); //No I18N
            selectQuery.addJoin(new Join("FilterToCollection","FilterToCustomGroupRel", //No I18N
                      new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN)); //No I18N
            selectQuery.addJoin(new Join("FilterToCustomGroupRel","CustomGroup",new String[] {"GROUP_RESOURCE_ID"},
                    new String[] {"RESOURCE_ID"}, Join.INNER_JOIN)); //No I18N
            selectQuery.addJoin(new Join("SWPackageCollection","CollnToCustomerRel", new String[] {"COLLECTION_ID"},
                   new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));

            selectQuery.addSelectColumn(new Column("SWPackageCollection","COLLECTION_ID")); //No I18N
            selectQuery.addSelectColumn(new Column("Collection","COLLECTION_ID")); //No I18N
            selectQuery.addSelectColumn(new Column("Collection","COLLECTION_TYPE")); //No I18N
            selectQuery.addSelectColumn(new Column("Collection","PLATFORM_ID")); //No I18N
            selectQuery.addSelectColumn(new Column("Collection","APPLY_TYPE")); //No I18N
            selectQuery.addSelectColumn(new Column("CustomGroup","GROUP_CATEGORY")); //No I18N

            Criteria dynamicCriteria = new Criteria(new Column("CustomGroup","GROUP_CATEGORY"),Integer.valueOf(2),QueryConstants.EQUAL);  //No I18N
            Criteria allNetworkCriteria = new Criteria(new Column("CustomGroup","GROUP_CATEGORY"),Integer.valueOf(10),QueryConstants.EQUAL);  //No I18N
            Criteria customerCriteria = new Criteria(new Column("CollnToCustomerRel","CUSTOMER_ID"),customerID,QueryConstants.EQUAL); //No I18N
            selectQuery.setCriteria(dynamicCriteria.or(allNetworkCriteria).and(customerCriteria));

            resultDO = SyMUtil.getPersistence().get(selectQuery);

            if(!resultDO.isEmpty()){
                Iterator rows = resultDO.getRows("Collection");
                while(rows.hasNext()){
                    HashMap map=new HashMap();
                    Row row = (Row)rows.next();
                    map.put("CollectionId",(Long) row.get("COLLECTION_ID"));
                    map.put("CollectionType",(Integer) row.get("COLLECTION_TYPE"));
                    map.put("PlatformId",(Integer) row.get("PLATFORM_ID"));
                    map.put("ApplyType",(Integer) row.get("APPLY_TYPE"));
                    collnIdsList.add(map);
                }
            }
        }
        catch(DataAccessException ex){
            swdistributelog.log(Level.WARNING, "Caught Exception while getting the list of collection ids that are dynamic and AllNetwok " +
                    "group category ", ex);
        }
        return collnIdsList;
     }

    /**
     * Counts the CfgDataToCollection rows of the collection. createConfigSWPackageDO builds one
     * configuration per published package, so this is the package count. Returns 0 on failure.
     */
    public int getPublishPkgCount(Long collectionId){
        int packageCount = 0;
        try {
            Criteria cri = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId,QueryConstants.EQUAL);
            packageCount = DBUtil.getRecordCount("CfgDataToCollection","CONFIG_DATA_ID",cri);
        } catch (Exception ex) {
            swdistributelog.log(Level.WARNING,
                    "Caught Exception while getting published packagecount for a group", ex);
        }
        return packageCount;
    }

    /**
     * Returns the SSPSettings row for a customer, or null when none exists or the lookup fails.
     */
    public Row getSelfServicePortalSettingsRow(Long customerId) {
        Row row = null;
        try {
            String tableName = "SSPSettings";
            Criteria custCrit = new Criteria(new Column(tableName, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject resultDO = SyMUtil.getPersistence().get(tableName, custCrit);
            row = resultDO.getRow(tableName);
        } catch (Exception ex) {
            swdistributelog.log(Level.WARNING,"Exception got while getting SSPSettings Row ", ex);
        }
        return row;
    }

    /**
     * Upserts a package's license type in SWPkgLicenseDetails and refreshes DB_UPDATED_TIME. The
     * returned DataObject is the one fetched at the start and then edited, so after an insert it
     * holds the new row. Errors are logged at SEVERE. The DataObject is returned as far as it got,
     * or null if the fetch itself failed.
     */
    public DataObject addOrUpdateSWPkgLicenseDetails(Long packageID,Integer licenseType) throws SyMException {
        DataObject resultDO = null;
        try {
                 Criteria criteria = new Criteria(Column.getColumn("SWPkgLicenseDetails", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
                 resultDO = SyMUtil.getPersistence().get("SWPkgLicenseDetails", criteria);
                  // The new row goes into the fetched, empty DataObject and is saved with add. The
                  // else branch edits the single existing row and saves with update.
                  if(resultDO.isEmpty()){
                      Row licRow = new Row("SWPkgLicenseDetails");
                      licRow.set("PACKAGE_ID",packageID);
                      licRow.set("PACKAGE_LICENSE_TYPE",licenseType);
                      licRow.set("DB_UPDATED_TIME",System.currentTimeMillis());
                      resultDO.addRow(licRow);
                      SyMUtil.getPersistence().add(resultDO);
                  }else{
                      Row licRow = resultDO.getRow("SWPkgLicenseDetails");
                      licRow.set("PACKAGE_LICENSE_TYPE",licenseType);
                      licRow.set("DB_UPDATED_TIME",System.currentTimeMillis());
                      resultDO.updateRow(licRow);
                      SyMUtil.getPersistence().update(resultDO);
                  }
        }catch(Exception ex){
             swdistributelog.log(Level.SEVERE,"Caught exception while add/updating swPackageLicense details : "+packageID,ex);
        }
         return resultDO;
    }

   /**
    * Returns the package's PACKAGE_LICENSE_TYPE. When the package has no license row, the inner
    * join returns nothing and 0 is returned. Unlike most methods here, DataAccessException
    * propagates to the caller.
    */
   public Integer getPackageLicenseType(Long packageId) throws DataAccessException {
        Integer licenseType = 0;
        SelectQuery query = new SelectQueryImpl(Table.getTable("SWPackage"));
        query.addJoin(new Join("SWPackage", "SWPkgLicenseDetails", new String[] {
                "PACKAGE_ID"
        }, new String[] {
                "PACKAGE_ID"
        }, Join.INNER_JOIN));
        Criteria nsCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
        query.setCriteria(nsCri);
        query.addSelectColumn(Column.getColumn("SWPkgLicenseDetails", "PACKAGE_ID"));
        query.addSelectColumn(Column.getColumn("SWPkgLicenseDetails", "PACKAGE_LICENSE_TYPE"));
        DataObject resultDO = SyMUtil.getPersistence().get(query);
        if(!resultDO.isEmpty()){
            Row reqRow = resultDO.getRow("SWPkgLicenseDetails");
            licenseType  = (Integer) reqRow.get("PACKAGE_LICENSE_TYPE");
        }
        return licenseType;
    }

     /**
      * Finds the SWPkgResourceReqMap entry identified by computer, package and requesting user.
      * The map holds RESOURCE_ID and PACKAGE_ID as strings, plus USER_NAME and
      * DOMAIN_NETBIOS_NAME, which are resolved to the user's resource id for the customer. Returns
      * null when a value is missing or not numeric, or the lookup fails. Callers call isEmpty on
      * the result, so a null surfaces in their own catch blocks.
      */
     public DataObject getSWPkgResReqMap(HashMap map,Long customerId) throws SyMException {
        DataObject resultDO = null;
        try {
            String resourceIDStr = (String)map.get("RESOURCE_ID");
            String domainName = (String)map.get("DOMAIN_NETBIOS_NAME");
            String userName = (String)map.get("USER_NAME");
            String pkgIDStr =  (String)map.get("PACKAGE_ID");
            Long pkgId = Long.parseLong(pkgIDStr);
            Long resId = Long.parseLong(resourceIDStr);
            Long userResourceID = AgentStatusUpdator.getInstance().getUserIdForUserName(userName, domainName, customerId);
            Criteria crit = new Criteria(Column.getColumn("SWPkgResourceReqMap", "RESOURCE_ID"), resId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("SWPkgResourceReqMap", "PACKAGE_ID"), pkgId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("SWPkgResourceReqMap", "USER_RESOURCE_ID"), userResourceID, QueryConstants.EQUAL, false));
            resultDO = SyMUtil.getPersistence().get("SWPkgResourceReqMap", crit);
        } catch (Exception ex) {
            swdistributelog.log(Level.SEVERE, "Caught exception while getSWPkgResReqMap : ", ex);
        }
        return resultDO;
    }

    /**
     * Records or updates a user's request for a package on a computer, using the same key as
     * getSWPkgResReqMap. A new entry stores CONFIG_TYPE, REASON and the request time. An existing
     * entry gets REQUEST_STATUS from STATUS and a new SERVER_POST_TIME; a new reason and request
     * time are written only when a reason is supplied. Returns false when anything throws,
     * otherwise true.
     */
    public boolean addOrUpdateSWPkgResReqMap(HashMap map,Long customerId) throws SyMException {
        Boolean isUpdated = true;
        try {
            String reason = (String)map.get("REQUEST_REASON");
            String resourceIDStr = (String)map.get("RESOURCE_ID");
            String domainName = (String)map.get("DOMAIN_NETBIOS_NAME");
            String userName = (String)map.get("USER_NAME");
            String config_typeStr = (String)map.get("CONFIG_TYPE");
            // STATUS must be an Integer, unlike the string-valued keys. It is written only on the
            // update branch, so a first request never stores it.
            Integer req_status = (Integer)map.get("STATUS");
            String pkgIDStr =  (String)map.get("PACKAGE_ID");
            Long pkgId = Long.parseLong(pkgIDStr);
            Long resId = Long.parseLong(resourceIDStr);
            // CONFIG_TYPE arrives as a string. A missing or non-numeric value throws here and the
            // method returns false.
            Integer config_type = Integer.valueOf(config_typeStr);
            Long userResourceID = AgentStatusUpdator.getInstance().getUserIdForUserName(userName, domainName, customerId);
            DataObject dobj = getSWPkgResReqMap(map, customerId);
            if (dobj.isEmpty()) {
                Row reqRow = new Row("SWPkgResourceReqMap");
                reqRow.set("RESOURCE_ID",resId);
                reqRow.set("USER_RESOURCE_ID",userResourceID);
                reqRow.set("PACKAGE_ID",pkgId);
                reqRow.set("CONFIG_TYPE",config_type);
                reqRow.set("REASON",reason);
                // Times here are whole seconds: 12,345,678 ms becomes 12,345 s after integer
                // division.
                reqRow.set("USER_REQUESTED_TIME",System.currentTimeMillis()/1000);
                dobj.addRow(reqRow);
                SyMUtil.getPersistence().add(dobj);
            } else {
                Row reqRow = dobj.getRow("SWPkgResourceReqMap");
                reqRow.set("REQUEST_STATUS",req_status);
                if(reason!=null){
                    reqRow.set("REASON",reason);
                    reqRow.set("USER_REQUESTED_TIME",System.currentTimeMillis()/1000);
                }
                reqRow.set("SERVER_POST_TIME",System.currentTimeMillis()/1000);
                dobj.updateRow(reqRow);
                SyMUtil.getPersistence().update(dobj);
            }
        } catch (Exception ex) {
            isUpdated = false;
            swdistributelog.log(Level.SEVERE, "Caught exception while add/updating swPackageLicense details : ", ex);
        }
        return isUpdated;
    }

    /**
     * Links the user's resource request to its help-desk ticket in SWPkgSDPReqMap. The resource
     * request must already exist, because its id is looked up from SWPkgResourceReqMap with the
     * same map. That is why sendRequestToSdp calls addOrUpdateSWPkgResReqMap first. Returns false
     * when anything throws.
     */
    public boolean addOrUpdateSWPkgSDPReqMap(HashMap map,Long customerId) throws SyMException {
        Boolean isUpdated = true;
        try {
            Long resReqId = getResourceReqId(customerId,map);
            Criteria crit = new Criteria(Column.getColumn("SWPkgSDPReqMap", "RESOURCE_REQUEST_ID"), resReqId, QueryConstants.EQUAL);
            DataObject dobj = SyMUtil.getPersistence().get("SWPkgSDPReqMap",crit);
            Long approvalStatus = 0L;

            // APPROVAL_STATUS is optional and must be a Long when present. It defaults to 0 and is
            // narrowed to int before storing, so 4L is stored as 4.
            if ((Long)map.get("APPROVAL_STATUS") != null) {
                approvalStatus = (Long)map.get("APPROVAL_STATUS");
            }
            if (dobj.isEmpty()) {
                Row reqRow = new Row("SWPkgSDPReqMap");
                reqRow.set("RESOURCE_REQUEST_ID",resReqId);
                reqRow.set("SDP_REQUEST_ID",(Long)map.get("SDP_REQUEST_ID"));
                reqRow.set("APPROVAL_STATUS",(int)approvalStatus.longValue());
                reqRow.set("RESPONDED_TIME",System.currentTimeMillis()/1000);
                dobj.addRow(reqRow);
                SyMUtil.getPersistence().add(dobj);
            } else {
                Row reqRow = dobj.getRow("SWPkgSDPReqMap");
                reqRow.set("SDP_REQUEST_ID",(Long)map.get("SDP_REQUEST_ID"));
                reqRow.set("APPROVAL_STATUS",(int)approvalStatus.longValue());
                reqRow.set("RESPONDED_TIME",System.currentTimeMillis()/1000);
                // Re-linking an existing request resets TICKET_STATUS to 0. When its approval
                // status is 0 or 1, the entry is then selected again by
                // getPendingSDPRequestedIDsForApproval.
                reqRow.set("TICKET_STATUS",0);
                dobj.updateRow(reqRow);
                SyMUtil.getPersistence().update(dobj);
            }
        } catch (Exception ex) {
            isUpdated = false;
            swdistributelog.log(Level.SEVERE, "Caught exception while add/updating swPackageLicense details : ", ex);
        }
        return isUpdated;
    }

    /**
     * Applies status text from the help desk to the SWPkgSDPReqMap row of a ticket id. The text is
     * converted with getApprovalStatusValue and getTicketStatusValue, and RESPONDED_TIME is
     * stamped in seconds. An unknown ticket id changes nothing and still returns true; a
     * non-numeric id or null status text returns false. Example: ("77", "Approved", "Closed")
     * stores approval 4 and ticket status 1.
     */
    public boolean updateApprovalStatus(String requestId,String appStatus,String tktStatus) throws SyMException {
        Boolean isUpdated = true;
        try {
            Long reqId = Long.valueOf(requestId);
            // The ticket id is the string form of the SDP_REQUEST_ID stored by
            // addOrUpdateSWPkgSDPReqMap.
            Criteria crit = new Criteria(Column.getColumn("SWPkgSDPReqMap", "SDP_REQUEST_ID"), reqId, QueryConstants.EQUAL);
            DataObject dobj = SyMUtil.getPersistence().get("SWPkgSDPReqMap",crit);
            int approvalStatus = getApprovalStatusValue(appStatus);
            int tickettStatus = getTicketStatusValue(tktStatus);
            if (!dobj.isEmpty()) {
                Row reqRow = dobj.getRow("SWPkgSDPReqMap");
                reqRow.set("APPROVAL_STATUS",approvalStatus);
                reqRow.set("TICKET_STATUS",tickettStatus);
                reqRow.set("RESPONDED_TIME",System.currentTimeMillis()/1000);
                dobj.updateRow(reqRow);
                SyMUtil.getPersistence().update(dobj);
            }
        } catch (Exception ex) {
            isUpdated = false;
            swdistributelog.log(Level.SEVERE, "Caught exception while updating updateApprovalStatus : ", ex);
        }
        return isUpdated;
    }

     /**
      * Maps help-desk approval text to stored codes, ignoring case: Pending Approval 1, Approved
      * 4, Denied 5, Deleted 6, ClosedWithNoStatus 7, anything else 0.
      * getPendingSDPRequestedIDsForApproval treats codes 0 and 1 as still pending, and
      * getSSPApprovalDO excludes them. A null status throws NullPointerException.
      */
     public int getApprovalStatusValue(String status) throws Exception {
         int approvalValue = 0;
         if (status.equalsIgnoreCase("Pending Approval"))
             approvalValue = 1;
         else if (status.equalsIgnoreCase("Approved"))
             approvalValue = 4;
         else if (status.equalsIgnoreCase("Denied"))
             approvalValue = 5;
         else if (status.equalsIgnoreCase("Deleted"))
             approvalValue = 6;
         else if (status.equalsIgnoreCase("ClosedWithNoStatus"))
             approvalValue = 7;
         return approvalValue;
    }

    /**
     * Returns 1 for "closed" in any case and 0 for any other text. A value of 1 drops the row from
     * the pending query, which requires TICKET_STATUS 0.
     */
    public int getTicketStatusValue(String status) throws Exception {
        int tktValue = 0;
        if (status.equalsIgnoreCase("closed")) {
            tktValue = 1;
        }
        return tktValue;
   }

   /**
    * Returns the RESOURCE_REQUEST_ID of the request matching the map, or null when no entry
    * exists. A null lookup result or any other exception prints a stack trace and also gives null.
    */
   public Long getResourceReqId(Long customerId,HashMap map){
       Long resourceReqId = null;
       try {
            DataObject dobj= getSWPkgResReqMap(map, customerId);
            if(!dobj.isEmpty()){
                Row swpkgRow = dobj.getRow("SWPkgResourceReqMap");
                resourceReqId = (Long)swpkgRow.get("RESOURCE_REQUEST_ID");
            }
       } catch (Exception e) {
           e.printStackTrace();
       }
       return resourceReqId;
   }

   /**
    * Creates, at most once, the named scheduler that runs ApprovalStatusUpdatorTask to poll ticket
    * approval status. If a scheduler with that name already exists it returns at once, so a later
    * change to the poll interval does not reach an existing schedule. The interval comes from
    * SWPackageUtil for the customer and is passed as minutes.
    */
   public void scheduleApprovalPollingProcess(HashMap map,Long customerId) {
        try {
            String schedulerName = "SSPApprovalStatusPollingScheduler";
            swdistributelog.log(Level.INFO, "SDP Polling Task For Approval Status Started..");
            if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(schedulerName)) {
                swdistributelog.log(Level.INFO, "SDP Polling Task is already Created. So Returning");
                return;
            }
            // Operation type 70 is passed as a string, as are the interval and every other
            // scheduler setting except customerID.
            String operationTypeStr = String.valueOf(70);
            String workflowName = "SSPApprovalStatusTask";
            String workEngineId = "DesktopCentral";
            String periodicTime = SWPackageUtil.getInstance().getPollTimeInterval(customerId);
            HashMap schedulerProps = new HashMap();
            schedulerProps.put("workEngineId", workEngineId);
            schedulerProps.put("operationType", operationTypeStr);
            schedulerProps.put("workflowName", workflowName);
            schedulerProps.put("schedulerName", schedulerName);
            schedulerProps.put("taskName", "sdsspApprovalStatus");
            schedulerProps.put("className", "com.adventnet.sym.server.swpackage.task.ApprovalStatusUpdatorTask");
            schedulerProps.put("description", "SD SSP Approval Status from SDP");
            schedulerProps.put("customerID", customerId);
            schedulerProps.put("schType", "Hourly");
            schedulerProps.put("timePeriod", String.valueOf(periodicTime));
            schedulerProps.put("unitOfTime", "minutes");
            Long taskId = ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
            swdistributelog.log(Level.INFO, "Successfully added SSPApprovalStatusTask at time " + periodicTime + " with operationType " + operationTypeStr + " and task_id " + taskId + " , customerID " + customerId);
        } catch (Exception ex) {
            swdistributelog.log(Level.SEVERE, "Caught exception  while creating SSPApprovalStatusTask", ex);
        }
    }

   /**
    * Asks the agent on one computer to fetch approval status at once through the NIO channel and
    * returns that call's result. When NIO is disabled it returns false without contacting the
    * agent. The method is synchronized on the handler instance, so concurrent notifications
    * through one instance run one at a time.
    */
   public synchronized boolean notifyAgentOnDemand(Long resourceId) throws Exception {
        if(AgentRequestHandler.getInstance().isNIOEnabled()){
        return RemoteResourceUtil.getInstance().executeApplicationNIO(resourceId, "SDSSP_APPROVAL_STATUS",null);
        }
        return false;
   }

   /**
    * Writes one computer's decided approval requests to an XML file under the customer's client
    * data directory, in sspapproval/resource_<id>.xml. Resource 42, for example, gives
    * resource_42.xml. The directory is created on first use, and each call builds the content from
    * a fresh getSSPApprovalDO query. Failures, including a null resource id, are logged and not
    * rethrown.
    */
   public synchronized void  generateApprovalStatusXML(Long customerID,String nameSpace,Long resourceId) throws SyMException {
       try {
           DCMetaDataUtil metaUtil = DCMetaDataUtil.getInstance();
           String metaDataFile = "sspapproval";
           String approvalMetaDataXMLDir = metaUtil.getClientDataDir(customerID) + File.separator + metaDataFile;
           boolean  exists = ApiFactory.getFileAccessAPI().isFileExists(approvalMetaDataXMLDir);
            if (!exists) {
                boolean success = ApiFactory.getFileAccessAPI().createDirectory(approvalMetaDataXMLDir);
                if (success) {
                    swdistributelog.log(Level.INFO, "{0} directory created", approvalMetaDataXMLDir.replace("\\", "\\\\"));
                }
            }

            String resId = resourceId.toString();
            String fileName = "resource_"+resId+".xml";
            String approvalMetaDataXMLFile = approvalMetaDataXMLDir + File.separator + fileName;
            DataObject collnMetaDO = getSSPApprovalDO(resourceId,customerID, nameSpace);
            metaUtil.generateXML(collnMetaDO, approvalMetaDataXMLFile);

       } catch (Exception ex) {
           swdistributelog.log(Level.WARNING,  "Caught exception while generating trash meta data for namespace: " + nameSpace + "\t customerID: " + customerID, ex);
       }
   }

   /**
    * Selects the computer's requests that have a help-desk mapping and APPROVAL_STATUS other than
    * 0 and 1. Approved (4), Denied (5), Deleted (6) and ClosedWithNoStatus (7) are included;
    * pending ones are not. Each request is joined to the requesting user's Resource row for domain
    * and name. The domainNBName argument appears only in the error log. Failures are rethrown as
    * SyMException 1002.
    */
   private DataObject getSSPApprovalDO(Long resId,Long customerID, String domainNBName) throws SyMException {
        DataObject resultDO = null;
        DataObject userResDO = null;
        try {

                SelectQuery query = new SelectQueryImpl(Table.getTable("SWPkgResourceReqMap"));
                query.addJoin(new Join("SWPkgResourceReqMap", "SWPkgSDPReqMap", new String[] {
                    "RESOURCE_REQUEST_ID"
                }, new String[] {
                    "RESOURCE_REQUEST_ID"
                }, Join.INNER_JOIN));

                // The user join goes through USER_RESOURCE_ID, so requests whose user id has no
                // Resource row are left out.
                query.addJoin(new Join("SWPkgResourceReqMap", "Resource", new String[] {
                            "USER_RESOURCE_ID"
                        }, new String[] {
                        "RESOURCE_ID"
                    }, Join.INNER_JOIN));

                Criteria nsCri = new Criteria(Column.getColumn("SWPkgResourceReqMap", "RESOURCE_ID"), resId, QueryConstants.EQUAL);
                Criteria statusCri = new Criteria(Column.getColumn("SWPkgSDPReqMap", "APPROVAL_STATUS"),
                        Integer.valueOf(0), QueryConstants.NOT_EQUAL);
                statusCri = statusCri.and(
                        new Criteria(Column.getColumn("SWPkgSDPReqMap", "APPROVAL_STATUS"),
                                Integer.valueOf(1), QueryConstants.NOT_EQUAL));

                nsCri = nsCri.and(statusCri);

                query.setCriteria(nsCri);
                query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
                query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
                query.addSelectColumn(Column.getColumn("Resource", "NAME"));
                query.addSelectColumn(Column.getColumn("SWPkgResourceReqMap", "RESOURCE_REQUEST_ID"));
                query.addSelectColumn(Column.getColumn("SWPkgResourceReqMap", "PACKAGE_ID"));
                query.addSelectColumn(Column.getColumn("SWPkgResourceReqMap", "USER_RESOURCE_ID"));
                query.addSelectColumn(Column.getColumn("SWPkgResourceReqMap", "CONFIG_TYPE"));

                query.addSelectColumn(Column.getColumn("SWPkgSDPReqMap", "RESOURCE_REQUEST_ID"));
                query.addSelectColumn(Column.getColumn("SWPkgSDPReqMap", "SDP_REQUEST_ID"));
                query.addSelectColumn(Column.getColumn("SWPkgSDPReqMap", "APPROVAL_STATUS"));
                query.addSelectColumn(Column.getColumn("SWPkgSDPReqMap", "RESPONDED_TIME"));
                resultDO = SyMUtil.getPersistence().get(query);

        } catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Caught exception while retrieving approval DO for given domain NetBIOS Name: " + domainNBName + "\t customerID :" + customerID, ex);
            throw new SyMException(1002, ex.getMessage(), ex);
        }

        return resultDO;
    }

     /**
      * Collects the tickets still awaiting a decision, for the polling task: SWPkgSDPReqMap rows
      * with approval status 0 or 1 and ticket status 0. Each becomes a JSON object with
      * SDP_Request_id, RESOURCE_ID, PACKAGE_ID, USER_RESOURCE_ID, DOMAIN_NAME and CUSTOMER_ID. It
      * is added only when the computer's Resource row exists. Failures are logged and the array
      * built so far is returned.
      */
     public JSONArray getPendingSDPRequestedIDsForApproval(){
        JSONArray resDetails = new JSONArray();
        try {
            Long resid = 0L;
            Long resreqid;
            JSONObject jobj=new JSONObject();
            Criteria criteria = new Criteria(Column.getColumn("SWPkgSDPReqMap", "APPROVAL_STATUS"), Integer.valueOf(0), QueryConstants.EQUAL);
            criteria = criteria.or(new Criteria(Column.getColumn("SWPkgSDPReqMap", "APPROVAL_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("SWPkgSDPReqMap", "TICKET_STATUS"), Integer.valueOf(0), QueryConstants.EQUAL));
            DataObject resultDO = SyMUtil.getPersistence().get("SWPkgSDPReqMap", criteria);
                if(!resultDO.isEmpty()){
                    Iterator itr = resultDO.getRows("SWPkgSDPReqMap");
                    while (itr.hasNext()) {
                        jobj = new JSONObject();
                        Row row = (Row) itr.next();
                        resreqid = (Long) row.get("RESOURCE_REQUEST_ID");
                        jobj.put("SDP_Request_id", row.get("SDP_REQUEST_ID"));
                        Criteria crit = new Criteria(Column.getColumn("SWPkgResourceReqMap", "RESOURCE_REQUEST_ID"), resreqid, QueryConstants.EQUAL);
                        DataObject swpkgDO = SyMUtil.getPersistence().get("SWPkgResourceReqMap", crit);
                        // A mapping whose resource request row is missing ends the scan and
                        // returns what has been gathered; later rows are not examined.
                        if(swpkgDO.isEmpty()){
                            return resDetails;
                        }
                        Row swRow = swpkgDO.getRow("SWPkgResourceReqMap");
                        resid = (Long) swRow.get("RESOURCE_ID");
                        jobj.put("RESOURCE_ID", swRow.get("RESOURCE_ID"));
                        jobj.put("PACKAGE_ID", swRow.get("PACKAGE_ID"));
                        jobj.put("USER_RESOURCE_ID", swRow.get("USER_RESOURCE_ID"));
                        Criteria rescrit = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resid, QueryConstants.EQUAL);
                        DataObject resDO = SyMUtil.getPersistence().get("Resource", rescrit);
                        if(!resDO.isEmpty()){
                            Row swRow1 = resDO.getRow("Resource");
                            jobj.put("DOMAIN_NAME", swRow1.get("DOMAIN_NETBIOS_NAME"));
                            jobj.put("CUSTOMER_ID", swRow1.get("CUSTOMER_ID"));
                            resDetails.put(jobj);
                        }
                  }
             }
        return resDetails;
        } catch (Exception e) {
             swdistributelog.log(Level.WARNING, "Caught exception while retrieving pending approval tasks ",e );
        }
      return resDetails;
    }

      /**
       * Flattens the AgentParams rows of an agent message into a name-to-value map; a repeated
       * PARAM_NAME keeps the later row's value. Callers then read RESOURCE_ID, PACKAGE_ID,
       * USER_NAME and DOMAIN_NETBIOS_NAME from it, all as strings.
       */
      public HashMap getAgentParamDetails(DataObject dobj) {
        HashMap map = new HashMap();
        try {
            Iterator iter = dobj.getRows("AgentParams");
            while (iter.hasNext()) {
                Row dataRow = (Row) iter.next();
                String paramName = (String) dataRow.get("PARAM_NAME");
                String paramValue = (String) dataRow.get("PARAM_VALUE");
                map.put(paramName, paramValue);
            }
        } catch (DataAccessException ex) {
            Logger.getLogger(SWPublishPkgHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return map;
    }

      /**
       * Entry point from an agent message. It converts the message parameters, sets STATUS to 1
       * and raises the ticket with isNotTrial true. Exceptions are logged under the
       * SWPackageHandler logger name, not the distribution logger.
       */
      public void sendRequestToSdp(Long customerId,DataObject dobj){
         try {
            HashMap map = getAgentParamDetails(dobj);
            map.put("STATUS",1);
            sendRequestToSdp(customerId,map,true);
         } catch (Exception ex) {
            Logger.getLogger(SWPackageHandler.class.getName()).log(Level.SEVERE, null, ex);
         }
      }

      /**
       * Re-raises an approval ticket by passing the same message to sendRequestToSdp. On success,
       * the stored SDP request id of the same resource request is overwritten with the new ticket
       * id.
       */
      public void resendRequestToSdp(Long customerId,DataObject dobj){
         String sdpStatus = "";
         try {
            swdistributelog.log(Level.INFO, "------ ReSending Approval Request to SDP ------");
            HashMap map = getAgentParamDetails(dobj);
            sendRequestToSdp(customerId,dobj);
         } catch (Exception ex) {
             swdistributelog.log(Level.WARNING, "Exception while resending request to SDP : ",ex);
         }
      }

       /**
        * Handles a user cancelling a request. It finds the resource request for the message, then
        * its help-desk mapping and ticket id. The ticket is closed with a fixed comment through
        * closeSDPRaisedTicket, which also stores the returned statuses. Nothing happens when no
        * resource request matches; other failures are logged.
        */
       public void cancelRequestToSdp(Long customerId ,DataObject dobj) {
        try {
            swdistributelog.log(Level.INFO, "------ Canceling the Approval Request in SDP ------");
            HashMap map = getAgentParamDetails(dobj);
            String sdpStatus = "";
            DataObject dbobj = getSWPkgResReqMap(map, customerId);
            if (!dbobj.isEmpty()) {
                Row swpkgRow = dbobj.getRow("SWPkgResourceReqMap");
                Long resourceReqId = (Long) swpkgRow.get("RESOURCE_REQUEST_ID");
                Criteria crit = new Criteria(Column.getColumn("SWPkgSDPReqMap", "RESOURCE_REQUEST_ID"), resourceReqId, QueryConstants.EQUAL);
                DataObject swsdpdobj = SyMUtil.getPersistence().get("SWPkgSDPReqMap",crit);
                Row row = swsdpdobj.getRow("SWPkgSDPReqMap");
                Long reqId = (Long) row.get("SDP_REQUEST_ID");
                String comment = "Approval request cancelled by the user - Ticket Closed automatically.";
                sdpStatus = closeSDPRaisedTicket(reqId.toString(), comment,Long.valueOf((String)map.get("RESOURCE_ID")));
           }
        } catch (Exception ex) {
             swdistributelog.log(Level.WARNING, "Exception while cancelRequestToSdp : ",ex);
        }
    }

      /**
       * Builds the properties for a new help-desk ticket from an agent message. The subject embeds
       * package and computer names; package Foo on PC1 gives Software Approval Request-DC-SSP-"Foo
       * "-"PC1 ". The email comes from ADUser when the user's resource is found. Failures are
       * logged and the properties set so far are returned, and sendRequestToSdp still submits
       * them.
       */
      private Properties getSDPRequestProperties(HashMap map,Long customerId) {
        Properties propRequest = new Properties();
        try {
            String resourceIdStr = (String)map.get("RESOURCE_ID");
            String computerName =SYMClientUtil.getNameOfResource(Long.valueOf(resourceIdStr));
            String userName = (String)map.get("USER_NAME");
            String domainName = (String)map.get("DOMAIN_NETBIOS_NAME");
            String uniqueValue = (String)map.get("UNIQUE_VALUE");
            String packageIdStr =  (String)map.get("PACKAGE_ID");
            String packageName = SWPackageUtil.getInstance().getPackageName(Long.valueOf(packageIdStr));
            String subject = "Software Approval Request-DC-SSP-\"" + packageName +" \"-\""+computerName+" \"";
            String description = (String)map.get("REQUEST_REASON");
            // A missing reason is replaced by a fixed sentence, so description is never null below
            // and appendNote always runs.
            if (description == null) {
                description = "Need approval for installing this software in my machine";
            }
            String reqTemplatetoRaise = SWPackageUtil.getInstance().getSDPRequestTemplate(customerId);
            boolean serviceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
            if(serviceDeskEnabled){
                // With integration on, the login name and domain are translated to the help-desk
                // user name. A null result leaves requester unset.
                userName = SDPAPIIntegrationUtil.getInstance().getUserNameForLoginName(userName,domainName);
            }
            if (userName != null) {
                propRequest.setProperty("requester", userName);
            }
            if (domainName != null) {
                propRequest.setProperty("DOMAIN_NAME", domainName);
            }
            // A lookup with resource type 2 and UNIQUE_VALUE finds the user's resource, whose
            // ADUser row supplies the email. If either is missing, the method only logs at INFO.
            Long resID = ResourceDataProvider.getResourceIdFromDB(userName,domainName, 2, customerId, uniqueValue);
            if (resID != null ) {
                String requesterEmail = (String)DBUtil.getValueFromDB("ADUser", "RESOURCE_ID", resID, "EMAIL_ADDR");
                if (requesterEmail != null ) {
                    propRequest.setProperty("requesterEmail", requesterEmail);
                } else {
                    swdistributelog.log(Level.INFO, "Unable to get the mail id from ad reports.Mail id is null");
                }
            } else {
                swdistributelog.log(Level.INFO, "Unable to get the resid of the user from resource table");
            }
            if (subject != null) {
                propRequest.setProperty("subject", subject);
            }
            if (description != null) {
                description = appendNote(map,description,computerName);
                propRequest.setProperty("DESCRIPTION", description);
            }
            swdistributelog.log(Level.INFO, "SDP Templates given to which the Request to be sent : " + reqTemplatetoRaise);
            propRequest.setProperty("reqTemplate", reqTemplatetoRaise);
            // MSP setups also set account (the customer's name) and site (the computer's remote
            // office) on the ticket.
            if (CustomerInfoUtil.getInstance().isMSP()) {
                propRequest.setProperty("account", CustomerInfoUtil.getInstance().getCustomerName(customerId));
                propRequest.setProperty("site", SoMUtil.getInstance().getRemoteOfficeName(Long.valueOf(resourceIdStr)));
            }
        } catch (Exception e) {
            swdistributelog.log(Level.WARNING, "Exception in getting sdp properties to send request : ",e);
        }
         return propRequest;
    }

    /**
     * Every value taken from the agent map is passed through escapeHtml before going into the HTML
     * note, so "a<b" appears as text ("a&lt;b") rather than markup. escapeHtml returns null for a
     * missing value, and StringBuffer.append writes that as "null", so a missing IP shows as
     * "(null)".
     */
    public String appendNote(HashMap map,String description,String computerName) throws Exception{
        // Output shape: the escaped description, four newlines, then "Request sent by USER from
        // <link>COMPUTER</link>/DOMAIN(IP)" and a final newline. The link points at the computer's
        // inventory summary page under the server URL.
        StringBuffer stf=new StringBuffer("Request sent by ");
        String userName=(String)map.get("USER_NAME");
        stf.append(escapeHtml(userName));
        StringBuffer baseURL =  ServletFactoryProvider.getAgentTrayIconObject().getServerURL();
        String resourceId=(String)map.get("RESOURCE_ID");
        baseURL.append("webclient#/uems/inventory/computers/");
        // The resource id is escaped before it goes into the single-quoted href, since ' becomes
        // &#39; and cannot close the attribute.
        baseURL.append(escapeHtml(resourceId));
        baseURL.append("/summary");
        String compInfo="<a href='"+baseURL+"' target='_blank' style='text-decoration:none;color:blue;'>"+escapeHtml(computerName)+"</a>";
        stf.append(" from "); stf.append(compInfo); stf.append("/");
        String domainName=(String)map.get("DOMAIN_NETBIOS_NAME");
        stf.append(escapeHtml(domainName));
        String ipaddress=(String)map.get("IP_ADDRESS");
        stf.append("("+escapeHtml(ipaddress));
        stf.append(")");
        String desc=stf.toString();
        return escapeHtml(description)+"\n"+"\n"+"\n"+"\n"+desc+"\n";
    }

    /**
     * Processes one character at a time, so an & in the input becomes &amp; while the entities
     * written are never escaped again. Example: Tom's <b> becomes Tom&#39;s &lt;b&gt;. A null
     * input returns null.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch); break;
            }
        }
        return sb.toString();
    }

    /**
     * Raises an approval ticket and records the outcome. With integration on, the stored help-desk
     * build picks the request type. Above 11111 it is SDP_SSP with an optional TEMPLATE; with no
     * build number it is ADD_REQUEST; at 11111 or below the type stays empty. On success the
     * ticket id is stored in both request tables and polling is scheduled. On failure only the
     * resource request is written, with STATUS 1. Returns the raw response, or "" when integration
     * is off or an exception is logged.
     */
    public String sendRequestToSdp(Long customerId, HashMap map,boolean isNotTrial) throws Exception {
        String sdpStatus = "";
        try {
            swdistributelog.log(Level.INFO, "------ Sending Approval Request to SDP ------");
            Properties propRequest = getSDPRequestProperties(map, customerId);
            boolean serviceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
            if (serviceDeskEnabled) {
                String typeOfRequest = "";
                String buildNum = SolutionUtil.getInstance().getSDPBuildNumber();
                if (buildNum!=null) {
                    Long buildno = Long.parseLong(buildNum);
                    // Build 11112 uses SDP_SSP; build 11111 leaves typeOfRequest as an empty
                    // string.
                    if (buildno > 11111) {
                        String templName = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_SSP_TEMPLATE");
                        if (templName != null) {
                            propRequest.setProperty("TEMPLATE", templName);
                        }
                        typeOfRequest = "SDP_SSP";
                    }
                } else {
                    typeOfRequest = "ADD_REQUEST";
                }
                sdpStatus = HelpDeskFactory.getRequestObject().addRequest(propRequest, typeOfRequest,isNotTrial,false);
                String statusValue = "";
                // Two response formats are read: one with a top-level response_status object (v3),
                // and one with operation.result.status. A null response goes to the second branch
                // and throws, and the exception is logged.
                if (sdpStatus!=null && sdpStatus.contains("response_status")) {
                    JSONObject responseJSON = new JSONObject(sdpStatus);
                    JSONObject statusJSON = responseJSON.getJSONObject("response_status");
                    statusValue = statusJSON.getString("status");
                } else {
                    JSONObject responseJSON = new JSONObject(sdpStatus);
                    JSONObject operationResponse = responseJSON.getJSONObject("operation");
                    JSONObject resultofResponse = operationResponse.getJSONObject("result");
                    statusValue = (String) resultofResponse.get("status");
                }
                String workOrderID = "";
                Integer status = 1;
                // The success check ignores case, so "Success" and "success" both pass.
                if (statusValue.equalsIgnoreCase("success")) {
                    if (sdpStatus.contains("response_status")) {// v3 API response
                        JSONObject responseJSON = new JSONObject(sdpStatus);
                        workOrderID = SDPODIntegrationUtil.getInstance().getWorkOrderId(responseJSON,"v3");
                    } else {
                        JSONObject responseJSON = new JSONObject(sdpStatus);
                        JSONObject operationResponse = responseJSON.getJSONObject("operation");
                        workOrderID  = SDPODIntegrationUtil.getInstance().getWorkOrderId(operationResponse,"v1");
                    }
                    // STATUS 0 marks a successful post. addOrUpdateSWPkgResReqMap writes it to
                    // REQUEST_STATUS only when the request row already exists.
                    status = 0;
                    String messageValue = "Request details added successfully.";
                    // A non-numeric work-order id throws here, before anything is persisted.
                    Long requestId = Long.valueOf(workOrderID);
                    map.put("SDP_REQUEST_ID", requestId);
                    map.put("SDP_MESSAGE", messageValue);
                    map.put("STATUS", status);
                    // Order matters: the resource request row must exist before
                    // addOrUpdateSWPkgSDPReqMap, which finds its RESOURCE_REQUEST_ID with the same
                    // map.
                    addOrUpdateSWPkgResReqMap(map,customerId);
                    addOrUpdateSWPkgSDPReqMap(map, customerId);
                    swdistributelog.log(Level.INFO, "SDP Request Send Status : Success.");
                    scheduleApprovalPollingProcess(map,customerId);
                }  else {
                    map.put("STATUS", status);
                    addOrUpdateSWPkgResReqMap(map,customerId);
                    swdistributelog.log(Level.INFO,"SDP Request Send Status :  Failed");
                }
            } else {
                swdistributelog.log(Level.INFO, "Service Desk is Disabled. So, Cannot able to raise the ticket.");
            }
        } catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Exception in sending RequestToSdp ",ex);
        }
        return sdpStatus;
    }

    /**
     * Closes a ticket after its approval result arrives, unless the customer's settings turn
     * auto-close off. When no settings row exists, the default of 1 applies and the ticket is
     * closed. A null ENABLE_TICKET_AUTOCLOSE throws on the comparison and is logged.
     */
    public String checkSettingsAndcloseSDPRaisedTicket(Long customerID,String reqId,Long resourceId) {
        String sdpStatus = "";
        try {
            Integer autoClose = 1;
            Row pkgRow = SWPackageUtil.getInstance().getSWSSPSettingsRow(customerID);
            if (pkgRow != null) {
                autoClose = (Integer) pkgRow.get("ENABLE_TICKET_AUTOCLOSE");
            } else {
                swdistributelog.log(Level.INFO, "SWSSPSETTINGS row is null. So Proceeding with the default value");
            }
            if (autoClose == 1) {
                swdistributelog.log(Level.INFO, "AutoClose Setting is Enabled. Hence going to close the ticket automatically");
                String comment = "Received approval status - Ticket Closed automatically.";
                sdpStatus = closeSDPRaisedTicket(reqId, comment,resourceId);
            } else {
                swdistributelog.log(Level.INFO, "AutoClose Setting is Disabled. Hence Not the closing the ticket automatically");
            }
        } catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Exception in checkSettingsAndcloseSDPRaisedTicket  ", ex);
        }
        return sdpStatus;
    }

     /**
      * Closes a help-desk ticket with a comment and copies the returned approval and ticket status
      * into SWPkgSDPReqMap. Only the operation.result.status format is parsed, and the success
      * check is case-sensitive ("Success"). MSP responses carry lower-case keys under details;
      * others use Details with WORKORDERID, or REQUESTID when that is absent. Returns the raw
      * response, or "" when integration is off or an exception, such as a null resource id, is
      * logged.
      */
     public String closeSDPRaisedTicket(String reqId,String closeComment,Long resourceId) throws Exception {
        String sdpStatus = "";
        try {
            Properties propRequest = new Properties();
            swdistributelog.log(Level.INFO, "Closing the SDP ticket id : " + reqId);
            boolean serviceDeskEnabled = SolutionUtil.getInstance().isIntegrationMode();
            propRequest.setProperty("closeComment", closeComment);
            propRequest.setProperty("ResourceID",resourceId.toString());
            if (serviceDeskEnabled) {
                sdpStatus = HelpDeskFactory.getRequestObject().closeRequest(propRequest,reqId);
                JSONObject responseJSON = new JSONObject(sdpStatus);
                JSONObject operationResponse = responseJSON.getJSONObject("operation");
                JSONObject resultofResponse = operationResponse.getJSONObject("result");
                String statusValue = (String) resultofResponse.get("status");
                if (statusValue.equals("Success")) {
                    swdistributelog.log(Level.INFO, "Request Closed Success ");
                    String workOrderID;
                    String approvalStatus;
                    String ticketStatus;
                    if (CustomerInfoUtil.getInstance().isMSP()) {//if MSP Case
                        JSONObject detailsResponse = operationResponse.getJSONObject("details");
                        workOrderID = (String) detailsResponse.get("workorderid");
                        approvalStatus = (String) detailsResponse.get("approval_status");
                        ticketStatus = (String) detailsResponse.get("status");
                    } else {
                        JSONObject detailsResponse = operationResponse.getJSONObject("Details");
                        if (detailsResponse.has("WORKORDERID")) {
                            workOrderID = (String) detailsResponse.get("WORKORDERID");
                        } else{
                            workOrderID = (String) detailsResponse.get("REQUESTID");
                        }
                        approvalStatus = (String) detailsResponse.get("APPROVAL_STATUS");
                        ticketStatus = (String) detailsResponse.get("STATUS");
                    }
                    // The id from the response, not reqId, selects the row to update. A closed,
                    // approved ticket stores approval 4 and ticket status 1, which drops it from
                    // the pending poll.
                    updateApprovalStatus(workOrderID,approvalStatus,ticketStatus);
                } else {
                    swdistributelog.log(Level.INFO, "Request send to SDP is Failed");
                }
            }
        } catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Exception while closing SDPRaisedTicket", ex);
        }
        return sdpStatus;
     }

    /**
     * Changes only the approval flag and leaves install mode and credentials untouched.
     */
    public ArrayList modifyApprovalType(Long packageID, int packageApproval,ArrayList addedList) {
        return modifyApprovalType(packageID, packageApproval, addedList,null,null);
    }

    /**
     * Updates in place every entry of addedList whose packageId equals packageID and whose
     * approval differs from packageApproval. Such entries get the new approval and, when given,
     * the credentials with installUsing set to runAsUser; otherwise a non-empty installUsing is
     * copied. Entries whose approval already matches are not touched, even if credentials differ;
     * modifyCredentialDetails covers that case. Each entry must hold an Integer packageApproval,
     * or the loop stops and the exception is logged.
     */
    public ArrayList modifyApprovalType(Long packageID, int packageApproval,ArrayList addedList,HashMap credentialDetails,String installUsing) {
        try {
            for (int i = 0; i < addedList.size(); i++) {
                HashMap map = (HashMap) addedList.get(i);
                int appType = (Integer) map.get("packageApproval");
                if (packageID.equals(Long.valueOf(map.get("packageId").toString()))) {
                    if (appType != packageApproval) {
                        map.put("packageApproval", packageApproval);
                        if (credentialDetails != null) {
                            map.put("credentialDetails", credentialDetails);
                            map.put("installUsing", "runAsUser");
                        } else {
                            if (installUsing != null && !installUsing.equals("")) {
                                map.put("installUsing", installUsing);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Exception while checkPkgIdPublishedToAllCompGroup", ex);
        }
        return addedList;
    }

    /**
     * Performs the same update as modifyApprovalType without the approval check. Every entry with
     * the package id gets the credentials, which force runAsUser, or else the non-empty
     * installUsing. With both null nothing changes.
     */
    public ArrayList modifyCredentialDetails(Long packageID,ArrayList addedList,HashMap credentialDetails,String installUsing) {
        try {
            for (int i = 0; i < addedList.size(); i++) {
                HashMap map = (HashMap) addedList.get(i);
                if (packageID.equals(Long.valueOf(map.get("packageId").toString()))) {
                    if (credentialDetails != null) {
                        map.put("credentialDetails", credentialDetails);
                        map.put("installUsing", "runAsUser");
                    } else {
                        if (installUsing != null && !installUsing.equals("")) {
                            map.put("installUsing", installUsing);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Exception while checkPkgIdPublishedToAllCompGroup", ex);
        }
        return addedList;
    }

    /**
     * Reports whether packageID is already in addedList, with the index of the first match.
     * returnValue is 0 with index -1 when absent, 1 when present with a different approval, and 2
     * when present with the same approval. Example: for a list [A approval 0, B approval 1], the
     * call (B, 1) gives returnValue 2 and returnIndex 1. Only the first matching entry is
     * examined.
     */
    public Map checkPkgIdPublishedToAllCompGroup(Long packageID, int packageApproval,ArrayList addedList) {
        Integer noSamePkgIdAvail = 0;
        Integer SamePkgIdwithDiffApprovalType =  1;
        Integer SamePkgIdwithSameApprovalType = 2;
        Map returnMap = new HashMap();
        returnMap.put("returnValue",noSamePkgIdAvail);
        returnMap.put("returnIndex",-1);
        try {
            for (int i = 0; i < addedList.size(); i++) {
                HashMap map = (HashMap) addedList.get(i);
                int appType = (Integer) map.get("packageApproval");
                    if (packageID.equals(Long.valueOf(map.get("packageId").toString())) && appType == packageApproval) {
                        returnMap.put("returnValue",SamePkgIdwithSameApprovalType);
                        returnMap.put("returnIndex",i);
                        return returnMap;
                    } else if (packageID.equals(Long.valueOf(map.get("packageId").toString())) && appType != packageApproval) {
                        returnMap.put("returnValue",SamePkgIdwithDiffApprovalType);
                        returnMap.put("returnIndex",i);
                        return returnMap;
                }
            }
        } catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Exception while checkPkgIdPublishedToAllCompGroup", ex);
        }
        return returnMap;
    }

    /**
     * Builds the map without credentials or install mode.
     */
    public HashMap getPkgDetailsForAutomation(Long packageID, Integer packageApproval) {
        return getPkgDetailsForAutomation(packageID,packageApproval,null,null);
    }

    /**
     * Builds a list entry for a package chosen by automation. Unlike the UI list maps, packageType
     * is the raw PACKAGE_TYPE property rather than a label, and packageId is a Long. Credentials
     * force installUsing to runAsUser; otherwise a non-empty installUsing is copied. On failure
     * the partly filled map is returned.
     */
    public HashMap getPkgDetailsForAutomation(Long packageID, Integer packageApproval,HashMap credentialDetails,String installUsing) {
         HashMap pkgMap = new HashMap();
         try {
            Properties swprops = SWPackageUtil.getInstance().getSWPacakgeProperty(packageID);
            pkgMap.put("packageId",packageID);
            pkgMap.put("packageName", swprops.get("PACKAGE_NAME"));
            pkgMap.put("packageType", swprops.get("PACKAGE_TYPE"));
            pkgMap.put("packageApproval",packageApproval);
            if (credentialDetails != null) {
                pkgMap.put("credentialDetails", credentialDetails);
                pkgMap.put("installUsing", "runAsUser");
            } else {
                if (installUsing != null && !installUsing.equals("")) {
                    pkgMap.put("installUsing", installUsing);
                }
            }
            return pkgMap;
        } catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Exception occured while automation process",ex);
        }
        return pkgMap;
    }

    /**
     * Serialises the list into the selectedPackagesIds JSON that
     * constructConfigPropsWithoutDynaAction parses: {"packagesDetails":[{"pacakgeId":...,
     * "isApprovalRequired":...}]}. The key pacakgeId must keep this exact spelling because the
     * parser reads that key. The one-entry and many-entry branches produce the same shape, and an
     * empty list gives an empty array.
     */
    public String getSelectedPkgIdForPublish(ArrayList addedPkgList) {
        String selectedPackagesIds = "";
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject groupActions = new JSONObject();
           if (addedPkgList.size() == 1) {
                HashMap map = (HashMap) addedPkgList.get(0);
                JSONObject jsonPro = new JSONObject();
                jsonPro.put("pacakgeId", map.get("packageId"));
                jsonPro.put("isApprovalRequired", map.get("packageApproval"));
                jsonArray.put(jsonPro);
            } else if (addedPkgList.size() > 1) {
                for (int i = 0; i < addedPkgList.size(); i++) {
                    HashMap map = (HashMap) addedPkgList.get(i);
                    JSONObject jsonPro = new JSONObject();
                    jsonPro.put("pacakgeId", map.get("packageId"));
                    jsonPro.put("isApprovalRequired", map.get("packageApproval"));
                    jsonArray.put(jsonPro);
                }
            }
            groupActions.put("packagesDetails",jsonArray);
            selectedPackagesIds = groupActions.toString();
        } catch (JSONException ex) {
            swdistributelog.log(Level.WARNING, "Exception occured while automation process",ex);
        }
        return selectedPackagesIds;
    }

    /**
     * Returns IS_APPROVAL_REQUIRED for the package within the collection. Returns 0 when the
     * package is not published there or the query fails.
     */
    public int isPackageRequiresApproval(Long collectionId,Long packageId) {
      int isApprovalReq = 0;
      try {
           SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPublishPkgConfig"));

           selectQuery.addJoin(new Join("SWPublishPkgConfig","CfgDataToCollection", //No I18N
                   new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, Join.INNER_JOIN));
           selectQuery.addJoin(new Join("CfgDataToCollection","Collection", //No I18N
                          new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN));


           selectQuery.addSelectColumn(new Column("SWPublishPkgConfig","CONFIG_DATA_ID")); // No I18N
           selectQuery.addSelectColumn(new Column("SWPublishPkgConfig","PUBLISH_PACKAGE_ID")); //No I18N
           selectQuery.addSelectColumn(new Column("SWPublishPkgConfig","IS_APPROVAL_REQUIRED")); //No I18N
           Criteria resCriteria = new Criteria(new Column("Collection","COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
           // Collection and package must both match, so a package published elsewhere but not to
           // this collection yields 0.
           selectQuery.setCriteria(resCriteria.and(new Criteria(new Column("SWPublishPkgConfig","PUBLISH_PACKAGE_ID"), packageId, QueryConstants.EQUAL)));
           DataObject resultDO = SyMUtil.getPersistence().get(selectQuery);

           if(!resultDO.isEmpty()){
                isApprovalReq =  (Integer) resultDO.getFirstValue("SWPublishPkgConfig","IS_APPROVAL_REQUIRED");
           }
      } catch (DataAccessException ex) {
                swdistributelog.log(Level.WARNING, "Exception occured while automation process", ex);
      }
      return isApprovalReq;
    }

    /**
     * Builds the same selectedPackagesIds JSON as getSelectedPkgIdForPublish for a single package.
     * The approval flag is the one already stored for the package in the collection, so a
     * republish keeps that setting.
     */
    public String constructSelectedPkgIdList(Long collectionID ,Long packageId) {
        String selectedPackagesIds = "";
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject groupActions = new JSONObject();
            JSONObject jsonPro = new JSONObject();
            jsonPro.put("pacakgeId", packageId);
            //get the collection pkg details to get whether approval reqd or not
            int isPackageReqApproval = isPackageRequiresApproval(collectionID,packageId);
            jsonPro.put("isApprovalRequired",isPackageReqApproval);
            jsonArray.put(jsonPro);
            groupActions.put("packagesDetails",jsonArray);
            selectedPackagesIds = groupActions.toString();
        } catch (JSONException ex) {
            swdistributelog.log(Level.WARNING, "Exception occured while automation process",ex);
        }
        return selectedPackagesIds;
    }

    /**
     * Re-deploys an existing published collection. props must carry COLLECTION_ID (a Long),
     * pkgCount (an Integer) and the keys that constructConfigPropsWithoutDynaAction reads. The
     * collection is persisted and deployed first; the package count in SWPackageCollection is
     * updated only after that succeeds. Failures are logged and recorded as a software event with
     * code 603.
     */
    public String autoPublishUpgradePackageToGroups(Properties props) {
        String groupName = "";
        SWPackageUtil util = SWPackageUtil.getInstance();
        try {
            Long collectionId = (Long)props.get("COLLECTION_ID");
             int pkgCount = (Integer)props.get("pkgCount");
             // Passing true marks the build as a modification of an existing collection, and it
             // becomes isModified.
             Properties collProps = constructConfigPropsWithoutDynaAction(props, true);
             collProps.put("collectionId", collectionId);
             collProps.put("targetChanged",false);
             collProps.put("time",SyMUtil.getCurrentTime());
             swdistributelog.log(Level.INFO,"Going to persist and deploy modified collection for the collectionId"+collectionId);
             ConfigRequestHandler confighandler = new ConfigRequestHandler();
             collProps = TargetBasedConfigHandler.getInstance().persistAndDeployModifiedCollection(collProps);
             swdistributelog.log(Level.FINE,"Published group has been modified with collprops :"+collProps);
             addOrUpdateSwPackageColln(collectionId, pkgCount);
             swdistributelog.log(Level.INFO,"Published group has been modified and SwPackageCollection DO is also updated");

        } catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Exception occured while automation process",ex);
            util.addSWEventEntry("dc.sd.swpackage.new_group_modified_error",new Object[]{groupName},603,props);

        }
        return groupName;
    }

    /**
     * Decides where automation publishes for a customer. If a category-10 group with that name
     * already has a package collection, it returns the group's id and name, COLLECTION_ID, and
     * MODIFY_COLLECTION true. Otherwise MODIFY_COLLECTION is false and the target falls back to
     * the customer's category-10 group named "All Computers Group". Properties rejects null
     * values, so a missing fallback group throws; the exception is logged and only
     * MODIFY_COLLECTION false remains.
     */
    public Properties getCollectionDetailsforCG(String cgName, Long custId) {
        Properties props = new Properties();
         try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("Resource"));

            selectQuery.addJoin(new Join("Resource","CustomGroup", //No I18N
                new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN)); //No I18N
            selectQuery.addJoin(new Join("CustomGroup","FilterToCustomGroupRel", //No I18N
                new String[] {"RESOURCE_ID"}, new String[] {"GROUP_RESOURCE_ID"}, Join.INNER_JOIN)); //No I18N
            selectQuery.addJoin(new Join("FilterToCustomGroupRel","FilterToCollection", //No I18N
              new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN)); //No I18N
            selectQuery.addJoin(new Join("FilterToCollection","SWPackageCollection", //No I18N
              new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN)); //No I18N
            selectQuery.addJoin(new Join("SWPackageCollection","Collection", //No I18N
                     new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN)); //No I18N
            selectQuery.addJoin(new Join("Collection","CollnToCustomerRel", //No I18N
                    new String[] {"COLLECTION_ID"}, new String[] {"COLLECTION_ID"}, Join.INNER_JOIN)); //No I18N

            selectQuery.addSelectColumn(new Column("Resource","RESOURCE_ID")); //No I18N
            selectQuery.addSelectColumn(new Column("Resource","NAME")); //No I18N
            selectQuery.addSelectColumn(new Column("FilterToCollection","COLLECTION_ID")); //No I18N
            selectQuery.addSelectColumn(new Column("FilterToCollection","FILTER_ID")); //No I18N
            selectQuery.addSelectColumn(new Column("CustomGroup","RESOURCE_ID")); //No I18N
            selectQuery.addSelectColumn(new Column("CustomGroup","GROUP_CATEGORY")); //No I18N
            selectQuery.addSelectColumn(new Column("CollnToCustomerRel","COLLECTION_ID")); //No I18N
            selectQuery.addSelectColumn(new Column("CollnToCustomerRel","CUSTOMER_ID")); //No I18N

            Criteria allNetworkCriteria = new Criteria(new Column("CustomGroup","GROUP_CATEGORY"),Integer.valueOf(10),QueryConstants.EQUAL);  //No I18N
            Criteria cgNameCriteria = new Criteria(new Column("Resource","NAME"),cgName,QueryConstants.EQUAL); //No I18N
            Criteria custidCriteria = new Criteria(new Column("CollnToCustomerRel","CUSTOMER_ID"),custId,QueryConstants.EQUAL); //No I18N
            allNetworkCriteria = allNetworkCriteria.and(cgNameCriteria);
            allNetworkCriteria = allNetworkCriteria.and(custidCriteria);
            selectQuery.setCriteria(allNetworkCriteria);
            DataObject resultDO = SyMUtil.getPersistence().get(selectQuery);
            // Only the first Resource and FilterToCollection rows are read, so a name matching
            // several groups uses the first.
            if(!resultDO.isEmpty()){
                  Row swRow = resultDO.getRow("Resource");
                  props.put("GROUP_RESOURCE_ID",swRow.get("RESOURCE_ID"));
                  props.put("GROUP_NAME",swRow.get("NAME"));
                  swRow = resultDO.getRow("FilterToCollection");
                  props.put("COLLECTION_ID",(Long)swRow.get("COLLECTION_ID"));
                  props.put("MODIFY_COLLECTION",true);
            }else{
                props.put("MODIFY_COLLECTION",false);
                Long cgId = getCGIDWithCateory("All Computers Group",10,custId);
                props.put("GROUP_RESOURCE_ID",cgId);
                props.put("GROUP_NAME","All Computers Group");
            }
         } catch (Exception e) {
             swdistributelog.log(Level.WARNING, "Exception occured while automation process"+e );
         }
        return props;
    }

    /**
     * Works like getCustomGroupID but matches group category and customer instead of group type.
     * Returns the first matching group's resource id, or null when none matches or the lookup
     * fails.
     */
    public Long getCGIDWithCateory(String customGroupName, int cgCategory,Long custid) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource")); // No I18N
            selectQuery.addJoin(new Join("Resource", "CustomGroup",  // No I18N
                    new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

            Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), customGroupName, QueryConstants.EQUAL);
            Criteria typeCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), cgCategory, QueryConstants.EQUAL);
            Criteria custCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), custid, QueryConstants.EQUAL);
            criteria = criteria.and(typeCri);
            criteria = criteria.and(custCri);
            selectQuery.setCriteria(criteria);
            DataObject dobj = SyMUtil.getPersistence().get("Resource", criteria); // No I18N
            if (dobj.isEmpty() || !dobj.containsTable("Resource")) {
                return null;
            }
            Row row = dobj.getFirstRow("Resource");  // No I18N
            if (row == null) {
                return null;
            }
             return (Long) row.get("RESOURCE_ID");  // No I18N
        } catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Exception occured while getting custom group ID for group " + customGroupName, ex);
        }
        return null;
    }

     /**
      * Builds, without saving, the DataObject for a new publish collection. The Collection row is
      * labelled "WP_" plus the group name, so group Sales gives WP_Sales. It comes with status,
      * version, schedule, active-period and replication-window rows, plus a customer link when a
      * customer is in context. publishType becomes COLLECTION_TYPE and must be an Integer.
      */
     private static DataObject createCollectionDO(Properties props) throws SyMException {
        String description = "Publishing packages";
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();

        String groupName = (String)props.get("GROUP_NAME");
        String label = "WP_"+groupName;

        long time = System.currentTimeMillis();

        Row collectionRow = new Row("Collection");
        collectionRow.set("COLLECTION_NAME", label);
        collectionRow.set("CREATION_TIME", new Long(time));
        collectionRow.set("MODIFIED_TIME", new Long(time));
        collectionRow.set("IS_SINGLE_CONFIG", Boolean.FALSE);
        collectionRow.set("DESCRIPTION", description);
        collectionRow.set("COLLECTION_TYPE", ((Integer)props.get("publishType")).intValue());
        collectionRow.set("PLATFORM_ID", Integer.valueOf(1));
        collectionRow.set("IS_CONFIG_COLLECTION", Boolean.FALSE);
        collectionRow.set("APPLY_TYPE", Integer.valueOf(2));
        collectionRow.set("SHOW_IN_VIEW", Boolean.FALSE);
        collectionRow.set("DB_UPDATED_TIME", new Long(time));

        Row collectionStatus = new Row("CollectionStatus");
        // Each companion row copies the COLLECTION_ID value of the new Collection row, so all rows
        // describe the same collection once the DataObject is persisted.
        collectionStatus.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collectionStatus.set("STATUS", 2);
        collectionStatus.set("DB_UPDATED_TIME", new Long(time));

        Row collnVersionData = new Row("CollectionVersion");
        collnVersionData.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        // Version and target version are the creation time in whole seconds; 12,345,678 ms gives
        // 12,345.
        collnVersionData.set("VERSION", (int)(time / 1000L));
        collnVersionData.set("TARGET_VERSION", (int)(time / 1000L));

        Row schExecutionRow = new Row("CollSchExecution");
        schExecutionRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        // Scheduling is enabled with execution option 3; both values are the same for every
        // collection built here.
        schExecutionRow.set("SCHEDULE_ENABLE", new Integer(1));
        schExecutionRow.set("EXECUTION_OPTION", new Integer(3));

        Row activePeriodRow = new Row("CollnActivePeriod");
        activePeriodRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));


        Row collnToCustomer = new Row("CollnToCustomerRel");
        if (customerID != null)
        {
            collnToCustomer.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
            collnToCustomer.set("CUSTOMER_ID", new Long(customerID.longValue()));
            collnToCustomer.set("DB_UPDATED_TIME", new Long(time));
        }

        // The flag from ConfigUtil.getRWApplicableStatus(452) is stored as IS_REPWINDOW_ENABLED
        // for the new collection.
        boolean isRWapplicable = ConfigUtil.getRWApplicableStatus(452);
        Row collnRWStatusRow = new Row("CollectionRWStatus");
        collnRWStatusRow.set("COLLECTION_ID", collectionRow.get("COLLECTION_ID"));
        collnRWStatusRow.set("IS_REPWINDOW_ENABLED", Boolean.valueOf(isRWapplicable));

        try
        {
          DataObject collectionDO = DataAccess.constructDataObject();
          collectionDO.addRow(collectionRow);
          collectionDO.addRow(collectionStatus);
          collectionDO.addRow(collnVersionData);
          collectionDO.addRow(schExecutionRow);
          collectionDO.addRow(activePeriodRow);
          collectionDO.addRow(collnRWStatusRow);
          // The customer link row is added only when a customer id is known. Otherwise the row
          // built above has no values and is left out.
          if (customerID != null) {
            collectionDO.addRow(collnToCustomer);
          }

          return collectionDO;
        } catch (DataAccessException ex) {
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Builds one ConfigData and ConfigDataStatus pair per entry of swPackStr, merged into a single
     * DataObject. Without swPackStr it builds one pair. An empty list leaves the result null.
     * Failures are logged only at FINEST and also give null.
     */
    public static DataObject createConfigSWPackageDO(Properties configProps) {
        DataObject configDO = null;
        try {
                ArrayList swPackStr = (ArrayList)configProps.get("swPackStr");
                if (swPackStr != null) {
                    for (int i = 0; i < swPackStr.size(); i++) {
                        // The first pass creates the DataObject. Later passes build a fresh pair
                        // and add its two rows to it.
                        if (configDO != null) {
                            DataObject configNewDo = createConfigDataDO(configProps);
                            Row configrow = configNewDo.getRow("ConfigData");
                            Row configdataStatus = configNewDo.getRow("ConfigDataStatus");
                            configDO.addRow(configrow);
                            configDO.addRow(configdataStatus);
                        } else {
                            configDO = createConfigDataDO(configProps);
                        }
                    }
                } else {
                    configDO = createConfigDataDO(configProps);
                }
        } catch (Exception e) {
             swdistributelog.log(Level.FINEST, "createSWPackageDO - Multiple package addition.........");
        }
        return configDO;
    }

    /**
     * Builds an unsaved ConfigData row labelled "WP_" plus the group name, with its
     * ConfigDataStatus row. GROUP_NAME, publishType (an Integer, stored as CONFIG_TYPE), status
     * and CONFIG_ID (both Integers) must be present. A missing status or CONFIG_ID throws
     * NullPointerException before any row is built.
     */
    public static DataObject createConfigDataDO(Properties configProps) throws SyMException {
        String description = "Publishing packages";

        String groupName = (String)configProps.get("GROUP_NAME");
        String label = "WP_"+groupName;
        Integer configType = (Integer)configProps.get("publishType");
        int status = ((Integer)configProps.get("status")).intValue();
        int configID = ((Integer)configProps.get("CONFIG_ID")).intValue();
        swdistributelog.log(Level.FINEST, "Configuration Type found {0}", new Object[] { configType });
        long time = System.currentTimeMillis();

        Row configDataRow = new Row("ConfigData");
        configDataRow.set("CONFIG_ID", Integer.valueOf(configID));
        configDataRow.set("LABEL", label);
        configDataRow.set("CREATION_TIME", Long.valueOf(time));
        configDataRow.set("MODIFIED_TIME", Long.valueOf(time));
        configDataRow.set("DB_UPDATED_TIME", Long.valueOf(time));
        configDataRow.set("DESCRIPTION", description);
        configDataRow.set("CONFIG_TYPE", configType);
        swdistributelog.log(Level.FINEST, "ConfigData Row constructed...");

        Row configDataStatusRow = new Row("ConfigDataStatus");
        // The status row copies CONFIG_DATA_ID from the new ConfigData row, so the two stay paired
        // when saved.
        configDataStatusRow.set("CONFIG_DATA_ID", configDataRow.get("CONFIG_DATA_ID"));
        configDataStatusRow.set("CONFIG_STATUS", Integer.valueOf(status));
        swdistributelog.log(Level.FINEST, "ConfigDataStatus Row constructed...");
        try
        {
          DataObject configDO = DataAccess.constructDataObject();
          configDO.addRow(configDataRow);
          configDO.addRow(configDataStatusRow);

          return configDO;
        } catch (DataAccessException ex) {
                swdistributelog.log(Level.WARNING, "Caught exception while constructing ConfigData instance.", ex);
                throw new SyMException(1001, ex);
        }
    }

   /**
    * Adds one SWPublishPkgConfig row for each ConfigData row, taking the package id and approval
    * flag from swPackStr by position. The n-th ConfigData row gets the n-th entry. swPackStr must
    * be present with at least as many entries as there are ConfigData rows. All rows share one
    * ADDED_TIME.
    */
   public static DataObject constructConfigurationDO(Properties configProps)
          throws DataAccessException, SyMException
        {
          DataObject configDO = createConfigSWPackageDO(configProps);
          Iterator configDataObj = configDO.getRows("ConfigData");
          Long currentTime = Long.valueOf(System.currentTimeMillis());
          int count = 0;
          ArrayList swPackStr = (ArrayList)configProps.get("swPackStr");
          while (configDataObj.hasNext()) {
                  Row row = (Row)configDataObj.next();
                  Hashtable packDetailsHash = (Hashtable)swPackStr.get(count);
                  Object configDataID = row.get("CONFIG_DATA_ID");
                  swdistributelog.log(Level.FINEST, "Constructing config DO for configData with ID {0}", new Object[] { configDataID });
                  Row swPublishConfigRow = new Row("SWPublishPkgConfig");
                  swPublishConfigRow.set("CONFIG_DATA_ID", configDataID);
                  Long packId = (Long)packDetailsHash.get("Package_Id");
                  Integer isApprovalRequired = (Integer)packDetailsHash.get("IsApprovalRequired");
                  swPublishConfigRow.set("PUBLISH_PACKAGE_ID", packId);
                  swPublishConfigRow.set("ADDED_TIME", currentTime);
                  swPublishConfigRow.set("IS_APPROVAL_REQUIRED",isApprovalRequired);
                  configDO.addRow(swPublishConfigRow);
                  count++;
          }
          return configDO;
  }

  /**
   * Assembles the full property set that TargetBasedConfigHandler receives for a package publish,
   * without a form. It builds the Collection DataObject, parses selectedPackagesIds into
   * swPackStr, and builds the config DataObject and the filter list. modify becomes isModified.
   * Required inputs include publishType, USER_ID, GROUP_NAME, selectedPackagesIds, includeValueDN,
   * environmentType and environmentValue.
   */
  public Properties constructConfigPropsWithoutDynaAction(Properties multipleConfigProps,boolean modify) throws DataAccessException, SyMException,Exception{
      // Action state "2" is converted into the status stored on each ConfigDataStatus row.
      String state = "2";
      int status = SYMConfigUtil.getStatusFromAction(state);
      swdistributelog.log(Level.INFO, "Into Creating ConfigProps without Dynaform properties");
      int publishType = ((Integer)multipleConfigProps.get("publishType")).intValue();
      Long userid = (Long)multipleConfigProps.get("USER_ID");
      String configTypStr = "Computer";
      // Type 2 selects the "User" config type; any other value, including 1, gives "Computer".
      if (publishType == USER_PUBLISH_TYPE) {
         configTypStr = "User";
      }
      String currentConfigName = "WINDOWS_PUBLISHER";
      // The config id is looked up by the fixed name WINDOWS_PUBLISHER and reused for the
      // ConfigData rows and collProps.
      int currentConfigID = SYMConfigUtil.getConfigID(currentConfigName);
      DataObject collectionDO = createCollectionDO(multipleConfigProps);
      swdistributelog.log(Level.FINE, "Created CollectionDO : "+collectionDO);
      Properties configProps = new Properties();
      configProps.put("status", new Integer(status));
      configProps.put("CONFIG_TYPE", configTypStr);
      configProps.put("MULTIPLE_CONFIG", new Boolean(false));
      configProps.put("CONFIG_ID", new Integer(currentConfigID));
      configProps.put("CONFIG_NAME", currentConfigName);
      // putAll runs after the defaults, so a caller key such as status or CONFIG_TYPE overrides
      // the value set above.
      configProps.putAll(multipleConfigProps);
      String selectedPackagesIds = (String)multipleConfigProps.get("selectedPackagesIds");
      JSONObject jsonObj = new JSONObject(selectedPackagesIds);
      JSONArray c = jsonObj.getJSONArray("packagesDetails");
      int count = c.length();
      ArrayList pkgList = new ArrayList(count);
      for (int i = 0; i < count; i++) {
           JSONObject obj = c.getJSONObject(i);
           Hashtable pkgtable = new Hashtable();
           // Each entry becomes a Hashtable with Package_Id (parsed to Long from the pacakgeId
           // text) and IsApprovalRequired as an int, matching the keys constructConfigurationDO
           // reads.
           pkgtable.put("Package_Id", Long.valueOf(obj.getString("pacakgeId")));
           pkgtable.put("IsApprovalRequired", obj.getInt("isApprovalRequired"));
           pkgList.add(pkgtable);
       }
      configProps.put("swPackStr", pkgList);

      List configDOList = new ArrayList();
      DataObject configDO = constructConfigurationDO(configProps);
      // Each configDOList entry is a two-element array of the DataObject and Integer 0; the filter
      // list uses the same shape.
      Object[] configObj = new Object[2];
      configObj[0] = configDO;
      configObj[1] = new Integer(0);
      configDOList.add(configObj);
      swdistributelog.log(Level.FINE, "Created configDO : "+configDO);
      List filterDOList = constructFilterDOList(multipleConfigProps);
      swdistributelog.log(Level.FINE, "Created filterDOList : "+filterDOList);
      Properties collProps = new Properties();
      // Of the configuration-kind flags set here, only isTargetBasedConfig is true, matching the
      // target-based filter built by constructFilterDOList.
      collProps.put("isModified", new Boolean(modify));
      collProps.put("actionToPerform", new Integer(2));
      collProps.put("containsCustomScriptConfig", new Boolean(false));
      collProps.put("isPatchConfig", new Boolean(false));
      collProps.put("isPatchUninstallConfig", new Boolean(false));
      collProps.put("isSPConfig", new Boolean(false));
      collProps.put("isSWConfig", new Boolean(false));
      collProps.put("isUSBConfig", new Boolean(false));
      collProps.put("isTargetBasedConfig", new Boolean(true));
      collProps.put("isFileFolderConfig", new Boolean(false));
      collProps.put("isOSXConfig", new Boolean(false));
      collProps.put("isWirelessConfig", new Boolean(false));
      collProps.put("CONFIG_TYPE", configTypStr);
      collProps.put("CONFIG_ID", Integer.valueOf(currentConfigID));
      collProps.put("isTools", new Boolean(false));
      collProps.put("userID", userid);
      collProps.put("collectionDO", collectionDO);
      collProps.put("configDOList", configDOList);
      collProps.put("filterDOList", filterDOList);
      return collProps;
  }

  /**
   * Builds the target filter for a target-based publish. It takes the group id from
   * includeValueDN, the environment type (a required Integer) and the environment value as
   * DOMAIN_NETBIOS_NAME, with technician mapping off and an empty branch label. Hashtable rejects
   * nulls, so includeValueDN and environmentValue must be present. The result holds one [filterDO,
   * 0] pair, or none if FilterHandler returns null.
   */
  public static List constructFilterDOList(Properties multipleConfigProps)
          throws SyMException,Exception
        {
          List filterDOList = new ArrayList();
          Vector typeVec = new Vector();
          Hashtable filters = new Hashtable();
          filters.put("isTechMappedwithCG", Boolean.FALSE);
          filters.put("isTechMappedwithRO", Boolean.FALSE);
          filters.put(new Integer(100), typeVec);
          filters.put("isTargetBasedConfig", Boolean.TRUE);
          filters.put("Target_CustomGroup_Id",multipleConfigProps.get("includeValueDN"));
          int env = ((Integer)multipleConfigProps.get("environmentType")).intValue();
          filters.put("ENVIRONMENT_TYPE", Integer.valueOf(env));
          String envName = (String)multipleConfigProps.get("environmentValue");
          filters.put("DOMAIN_NETBIOS_NAME",envName);
          filters.put("BRANCH_LABEL", "");
          DataObject filterDO = FilterHandler.getInstance().constructFilterDO(filters);
          if (filterDO != null)
          {
            Object[] filterObj = new Object[2];
            filterObj[0] = filterDO;
            filterObj[1] = Integer.valueOf(0);
            filterDOList.add(filterObj);
          }
          swdistributelog.log(Level.INFO, "Target Data Added...");
          return filterDOList;
    }

    /**
     * Sets two request attributes for the approval settings page: isAuthKeyAvailable and
     * isSDPBuildCompatible. The help-desk build must be at least 9203, or 9206 in MSP mode. A
     * stored build number that passes is used as is. When it is missing or below the threshold,
     * the live build is fetched so an upgraded help desk is recognised. Example, non-MSP: stored
     * 9100 and live 9210 give true. Both attributes are set even after an exception, with the
     * values reached so far.
     */
    public void sdpBuildNoCompatiblecheck(HttpServletRequest request) {
         Boolean isSDPBuildCompatible = false;
         boolean isKeyConfigured = true;
        try {
            Long sspSdCompatibleBuildNumber = CustomerInfoUtil.getInstance().isMSP() ? SSPSDPCOMPATIBLEBUILDNO_MSP : SSPSDPCOMPATIBLEBUILDNO;
            isKeyConfigured = SolutionUtil.getInstance().isAuthuKeyAvailable();
            String sdpBuildNumberDB =  SolutionUtil.getInstance().getIntegrationParamsValue("SDP_BUILD_NUMBER");
                // With no stored number and no live number, compatibility stays false.
                if (sdpBuildNumberDB == null) {
                     String sdpBuildNumber = SolutionUtil.getInstance().getBuildNumberFromSDP();
                     if (sdpBuildNumber != null) {
                         Long buildno = Long.parseLong(sdpBuildNumber);
                         swdistributelog.log(Level.INFO, "SDP BuildNumber from the API Call:: "+buildno);
                          if (buildno < sspSdCompatibleBuildNumber) {
                              swdistributelog.log(Level.INFO, "SDP BuildNumber is NotCompatible for Approval");
                              isSDPBuildCompatible = false;
                         } else {
                               swdistributelog.log(Level.INFO, "SDP BuildNumber is Compatible for Approval");
                              isSDPBuildCompatible = true;
                        }
                     }

                } else if(sdpBuildNumberDB != null) {
                      Long buildno = Long.parseLong(sdpBuildNumberDB);
                      swdistributelog.log(Level.INFO, "SDP BuildNumber  in the DB: "+buildno);
                      if (buildno < sspSdCompatibleBuildNumber) {
                        // A stored value below the threshold may be out of date, so the live
                        // number decides. A null live number throws here, and the catch still sets
                        // the attributes.
                        String sdpBuildNumber = SolutionUtil.getInstance().getBuildNumberFromSDP();
                         Long recentbuildNo = Long.parseLong(sdpBuildNumber);
                        if(recentbuildNo < sspSdCompatibleBuildNumber){
                                 swdistributelog.log(Level.INFO, "SDP BuildNumber is NotCompatible for Approval");
                                 isSDPBuildCompatible = false;
                        }else{
                            swdistributelog.log(Level.INFO, "SDP BuildNumber is Compatible for Approval");
                             isSDPBuildCompatible = true;
                        }
                    }else {
                             swdistributelog.log(Level.INFO, "SDP BuildNumber is Compatible for Approval");
                         isSDPBuildCompatible = true;
                    }
                }
                request.setAttribute("isSDPBuildCompatible",isSDPBuildCompatible);
                request.setAttribute("isAuthKeyAvailable",isKeyConfigured);

         } catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Exception while checking sdp build number compatibility :: ", ex);
            request.setAttribute("isSDPBuildCompatible",isSDPBuildCompatible);
            request.setAttribute("isAuthKeyAvailable",isKeyConfigured);
        }
    }

    /**
     * Detects appx packages, which the list builders offer only for user publishing. The install
     * command parameters are checked first for .appx or .appxbundle in any case. Failing that,
     * each source entry is checked, using its URL or, when none is stored, the file-system
     * location of its uploaded file. The first match ends the search. Any exception during the
     * lookups yields false.
     */
    public boolean isAppxPkg(Long packageId){
       boolean isappx = false;
       try {
           FileAccess dcFileAccess =new FileAccess();
           Criteria packCrit = new Criteria(new Column("SWPackageInstall","PACKAGE_ID"), packageId, QueryConstants.EQUAL);
           DataObject dObj = SyMUtil.getPersistence().get("SWPackageInstall", packCrit);
           String installParam  = dObj.getFirstValue("SWPackageInstall", "INSTALL_CMD_PARAMS").toString();
           if(!(installParam.toLowerCase().contains(".appx")) && !(installParam.toLowerCase().contains(".appxbundle"))){
                Criteria pkgCri = new Criteria(new Column("SWPackageSourceURL","PACKAGE_ID"), packageId, QueryConstants.EQUAL);
                DataObject dataObj = SyMUtil.getPersistence().get("SWPackageSourceURL", pkgCri);
                Iterator itr = dataObj.getRows("SWPackageSourceURL");
                while(itr.hasNext()){
                  Row pkgRow = (Row)itr.next();
                  String srcURL = "";
                  // A stored URL takes priority; only rows without one fall back to the uploaded
                  // file record, looked up under SWDeploy without a customer filter.
                  if(pkgRow.get("URL")!= null){
                      srcURL = pkgRow.get("URL").toString();
                   }else{
                        Long fileId = (Long) pkgRow.get("FILE_ID");
                        DataObject dataObject = dcFileAccess.getFileDetailsDOWithoutCustomerID(fileId,"SWDeploy");
                         srcURL = (String) dataObject.getFirstValue("DCFiles","FILE_SYSTEM_LOCATION");
                   }
                   if((srcURL.toLowerCase().contains(".appx")) || (srcURL.toLowerCase().contains(".appxbundle"))){
                         isappx = true;
                         break;
                   }
                }
           }else{
               isappx = true;
           }
       } catch (Exception ex) {
            swdistributelog.log(Level.WARNING, "Exception while checking the package is APPX/APPXBUNDLE or not  :: ", ex);
       }
       return isappx;
    }

    /**
     * Returns the ids of collections with COLLECTION_STATE 0 that publish the package, using the
     * packagePublishedQuery joins. Collections lacking a filter, group or user mapping are
     * therefore omitted. Returns null when the query fails and an empty list when nothing matches.
     */
    public  ArrayList getAssociatedCollectionIdsList(Long publishedPackageId) {
       ArrayList collnIdsList = null;
       try {
           SelectQuery query = packagePublishedQuery();
           Criteria cri = new Criteria(new Column("SWPackage","PACKAGE_ID"), publishedPackageId, QueryConstants.EQUAL);
           cri = cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"),0,QueryConstants.EQUAL));
           query.setCriteria(cri);
           query.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
           query.addSelectColumn(Column.getColumn("Collection","COLLECTION_ID"));
           query.addSelectColumn(Column.getColumn("Collection","COLLECTION_NAME"));

           DataObject resultDO = SyMUtil.getPersistence().get(query);
           collnIdsList = new ArrayList();
           if(!resultDO.isEmpty()){
               Iterator rows = resultDO.getRows("Collection");
               while(rows.hasNext()){
                    Row row = (Row)rows.next();
                     collnIdsList.add((Long) row.get("COLLECTION_ID"));
               }
           }
       } catch (Exception e) {
           swdistributelog.log(Level.WARNING, "Exception while getting the collections associated with the package id   :: ", e);
       }
       return collnIdsList;
    }

    /**
     * Maps a help-desk ticket id to the computer that raised it. The ticket leads to
     * RESOURCE_REQUEST_ID in SWPkgSDPReqMap, which then leads to RESOURCE_ID in
     * SWPkgResourceReqMap. Returns 0 when a lookup throws, and the stack trace is printed.
     */
    public Long getResourceIdforTicket(Long ticketId){
        Long resourceId = 0L;
        try {
            Long resourceRequestId = (Long) DBUtil.getValueFromDB("SWPkgSDPReqMap", "SDP_REQUEST_ID",ticketId, "RESOURCE_REQUEST_ID");
            resourceId = (Long) DBUtil.getValueFromDB("SWPkgResourceReqMap", "RESOURCE_REQUEST_ID",resourceRequestId, "RESOURCE_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
         return resourceId;
    }
}
