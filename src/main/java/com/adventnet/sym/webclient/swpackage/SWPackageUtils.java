/*
 * Builds and runs database queries over software packages for the current customer, returning them
 * either as parallel name, id and type lists or as a JSON list for a search view. getPackNames
 * resolves the customer id, getPackNamesQuery builds a union of the customer's own packages with
 * template and shared packages, and getPackageNames runs it with the thread-local customer filter
 * switched off only around the query. getPackagesList builds one query through
 * getPackagesListQuery, adding user-mapping joins only in MSP mode, then drops rows in memory by
 * appx status and publish type. Two helpers map numeric type and mode codes to strings.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.simple.JSONObject;

public class SWPackageUtils 
{
    /**
     * Assigned in the static block at the end of the class, which runs at class load, before any
     * static method here can use it.
     */
    private static Logger out;
    /**
     * Package type codes as stored in PACKAGE_TYPE; getPackageTypeStringValue maps both 4 and 8
     * (and 32) to the same "linux" label.
     */
    public static final int MSI_PACKAGE = 1;
    public static final int EXE_PACKAGE = 2;
    public static final int MAC_PACKAGE = 3;
    public static final int UBUNTU_PACKAGE = 4;
    public static final int DEBIAN_PACKAGE = 8;
    public static final int COMPUTER = 1;
    public static final int USER = 2;
    
    /**
     * Both extra arguments are applied to each half of the union, so exCriteria may only reference
     * tables reachable in both branches; the result map has the same layout as getPackageNames.
     */
    public static Map<Integer, List<String>> getPackNames(final List packageType, final Criteria exCriteria, final Join exJoin) throws Exception {
        final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        return getPackageNames(getPackNamesQuery(customerId, packageType, exCriteria, exJoin));
    }
    
    /**
     * Returns keys 0 to 3 mapped to name, id, type and approval lists whose positions line up row
     * by row. If anything fails before the lists are stored, the error is logged and an empty map
     * comes back. The approval list stays empty when the query has no IS_APPROVAL_REQUIRED column,
     * as with the three-column union from getPackNamesQuery.
     */
    public static Map<Integer, List<String>> getPackageNames(final Query query) {
        boolean isApprovalColumnPresent = false;
        // Turned off before execution because the query carries its own customer conditions; it is
        // switched back right after executing and again in finally, so an exception still leaves
        // the thread-local reset.
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
        final HashMap<Integer, List<String>> packageDetails = new HashMap<Integer, List<String>>();
        DataSet dataSet = null;
        try {
            try (final Connection connection = RelationalAPI.getInstance().getConnection()) {
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                // Column indexes start at 1; the name match ignores case, so
                // "is_approval_required" is found too.
                for (int columnCount = dataSet.getColumnCount(), i = 1; i <= columnCount; ++i) {
                    if (StringUtils.equalsIgnoreCase(dataSet.getColumnName(i), "IS_APPROVAL_REQUIRED")) {
                        isApprovalColumnPresent = true;
                        break;
                    }
                }
                final ArrayList<String> nameList = new ArrayList<String>();
                final ArrayList<String> idList = new ArrayList<String>();
                final ArrayList<String> typeList = new ArrayList<String>();
                final ArrayList<String> approvalList = new ArrayList<String>();
                while (dataSet.next()) {
                    // A null PACKAGE_NAME makes toString throw here, which lands in the catch
                    // below and returns the map without any lists.
                    nameList.add(dataSet.getValue("PACKAGE_NAME").toString());
                    // String.valueOf turns a null id or type into the text "null" rather than
                    // failing.
                    idList.add(String.valueOf(dataSet.getValue("PACKAGE_ID")));
                    typeList.add(String.valueOf(dataSet.getValue("PACKAGE_TYPE")));
                    if (isApprovalColumnPresent) {
                        approvalList.add(String.valueOf(dataSet.getValue("IS_APPROVAL_REQUIRED")));
                    }
                }
                // Callers index the map by these fixed keys, for example getPackNames(List) reads
                // 0, 1 and 2.
                packageDetails.put(0, nameList);
                packageDetails.put(1, idList);
                packageDetails.put(2, typeList);
                packageDetails.put(3, approvalList);
                SWPackageUtils.out.log(Level.FINEST, "Package name and path fetched...");
            }
        }
        catch (Exception e) {
            SWPackageUtils.out.log(Level.SEVERE, "Exception occurred while fetching package details", e);
        }
        finally {
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            if (dataSet != null) {
                try {
                    dataSet.close();
                }
                catch (SQLException e2) {
                    SWPackageUtils.out.log(Level.SEVERE, "Exception occurred while closing the dataset", e2);
                }
            }
        }
        return packageDetails;
    }
    
    /**
     * Flattens the map into three arrays; with packages A and B the result is
     * {{"A","B"},{idA,idB},{typeA,typeB}}. The approval list under key 3 is not copied.
     */
    public static String[][] getPackNames(final List packageType) throws Exception {
        final Map<Integer, List<String>> packageDetails = getPackNames(packageType, null, null);
        final String[][] packNames = new String[3][];
        if (packageDetails != null) {
            packNames[0] = packageDetails.get(0).toArray(new String[0]);
            packNames[1] = packageDetails.get(1).toArray(new String[0]);
            packNames[2] = packageDetails.get(2).toArray(new String[0]);
        }
        return packNames;
    }
    
    /**
     * The first branch selects packages linked to customerId through SWPkgToCustomerRel; the
     * second selects packages created from a template, or marked for all customers and owned by a
     * user mapped to customerId through LoginUserCustomerMapping. Both branches return the same
     * three columns so they can be combined.
     */
    private static UnionQuery getPackNamesQuery(final Long customerId, final List packageType, final Criteria exCriteria, final Join exJoin) {
        final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(new Table("SWPackage"));
        final Join customerRelJoin = new Join("SWPackage", "SWPkgToCustomerRel", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, 1);
        final Criteria customerCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), (Object)customerId, 0);
        // Shared by both branches, so the package-type restriction holds for every row of the
        // union.
        final Criteria typeCriteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_TYPE"), (Object)packageType.toArray(), 8);
        selectQuery.addJoin(customerRelJoin);
        selectQuery.setCriteria(typeCriteria.and(customerCriteria).and(exCriteria));
        selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_TYPE"));
        final SelectQuery subSelectQuery = (SelectQuery)new SelectQueryImpl(new Table("SWPackage"));
        final Join userRelJoin = new Join("SWPackage", "SWPackageToDCUserRel", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, 2);
        final Join userCustomerRelJoin = new Join("SWPackageToDCUserRel", "LoginUserCustomerMapping", new String[] { "DC_USER_ID" }, new String[] { "DC_USER_ID" }, 1);
        subSelectQuery.addJoin(userRelJoin);
        subSelectQuery.addJoin(userCustomerRelJoin);
        final Criteria templateCriteria = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"), (Object)true, 0);
        final Criteria allCustomerCriteria = new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), (Object)true, 0);
        final Criteria subCustomerCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), (Object)customerId, 0);
        // A template package qualifies in this branch without any customer condition; the customer
        // check applies only to the all-customers case.
        subSelectQuery.setCriteria(typeCriteria.and(templateCriteria.or(allCustomerCriteria.and(subCustomerCriteria))).and(exCriteria));
        subSelectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_ID"));
        subSelectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_NAME"));
        subSelectQuery.addSelectColumn(Column.getColumn("SWPackage", "PACKAGE_TYPE"));
        // Added to both branches because exCriteria is and-ed into both and may name the extra
        // table.
        if (exJoin != null) {
            selectQuery.addJoin(exJoin);
            subSelectQuery.addJoin(exJoin);
        }
        final UnionQuery unionQuery = (UnionQuery)new UnionQueryImpl((Query)selectQuery, (Query)subSelectQuery, false);
        // Sorting is set on the union, so the combined rows come back ordered by package name.
        unionQuery.addSortColumn(new SortColumn("SWPackage", "PACKAGE_NAME", true));
        return unionQuery;
    }
    
    /**
     * Returns a JSON object with "SearchedAvailableSwList" holding one entry per kept package; on
     * any failure the error is logged and an object without that key is returned. publishType is
     * used only in the in-memory filter, not in the query.
     */
    public static JSONObject getPackagesList(final int osType, final String searchValue, final int filterValue, final int publishType) throws Exception {
        final JSONArray jsArray = new JSONArray();
        final JSONObject finalSearchValues = new JSONObject();
        try {
            final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            final SelectQuery query = getPackagesListQuery(customerId, osType, searchValue, filterValue);
            // The customer filter is switched off only around the fetch, since the query builds
            // its own customer conditions in MSP mode.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            final DataObject dataObject = SyMUtil.getPersistence().get((Query)query);
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
            final Iterator iterator = dataObject.getRows("SWPackage");
            while (iterator.hasNext()) {
                final Row swPkgRow = (Row)iterator.next();
                final JSONObject searchVal = new JSONObject();
                searchVal.put("packageName", (Object)(String)swPkgRow.get("PACKAGE_NAME"));
                final Long packId = (Long)swPkgRow.get("PACKAGE_ID");
                searchVal.put("packageId", (Object)String.valueOf(packId));
                // Types 1 to 3 get a label; any other type, such as 4, is sent with an empty
                // packageType.
                final int type = (int)swPkgRow.get("PACKAGE_TYPE");
                String pack_type = "";
                if (type == 1) {
                    pack_type = "Msi";
                }
                else if (type == 2) {
                    pack_type = "Exe";
                }
                else if (type == 3) {
                    pack_type = "Mac";
                }
                searchVal.put("packageType", (Object)pack_type);
                // One appx lookup runs per row. Example: a non-appx Mac package is kept for
                // publishType 1 but skipped for 2; an appx package is skipped for publishType 1.
                final boolean isAppx = new SWPublishPkgHandler().isAppxPkg(packId);
                // Appx packages only for publish type 2; Mac packages never for publish type 2
                if (!((isAppx && publishType == 2 || !isAppx) && (type != 3 || publishType != 2))) {
                    continue;
                }
                jsArray.put((Object)searchVal);
            }
            // Stored even when no rows matched, giving an empty array.
            finalSearchValues.put("SearchedAvailableSwList", (Object)jsArray);
        }
        catch (Exception ex) {
            SWPackageUtils.out.log(Level.WARNING, "Exception while getting packages list - getPackagesList :: ", ex);
        }
        return finalSearchValues;
    }
    
    /**
     * osType 1 selects exe and msi, 2 selects mac, and any other value selects all three. An empty
     * searchValue and a licenseFilter of 0 each mean no extra condition; a null searchValue fails
     * at equals and is rethrown as SyMException. Outside MSP mode the criteria carry no customer
     * condition.
     */
    private static SelectQuery getPackagesListQuery(final Long customerId, final int osType, final String searchValue, final int licenseFilter) throws SyMException {
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(new Table("SWPackage"));
            // All SWPackage columns are fetched because getPackagesList reads name, id and type
            // from the returned rows.
            selectQuery.addSelectColumn(new Column("SWPackage", "*"));
            selectQuery.addSortColumn(new SortColumn("SWPackage", "PACKAGE_NAME", true));
            final Join sWPkgToCustomerRelJoin = new Join("SWPackage", "SWPkgToCustomerRel", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, 1);
            // The license table is joined always, since licenseFilter compares against its
            // PACKAGE_LICENSE_TYPE column.
            final Join sWPkgLicDetailsJoin = new Join("SWPackage", "SWPkgLicenseDetails", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, 1);
            final Join sWPkgInstallJoin = new Join("SWPackage", "SWPackageInstall", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, 1);
            selectQuery.addJoin(sWPkgToCustomerRelJoin);
            selectQuery.addJoin(sWPkgLicDetailsJoin);
            selectQuery.addJoin(sWPkgInstallJoin);
            final Criteria exeCri = new Criteria(new Column("SWPackage", "PACKAGE_TYPE"), (Object)2, 0);
            final Criteria msiCri = new Criteria(new Column("SWPackage", "PACKAGE_TYPE"), (Object)1, 0);
            final Criteria macCri = new Criteria(new Column("SWPackage", "PACKAGE_TYPE"), (Object)3, 0);
            Criteria criteria = null;
            if (osType == 1) {
                criteria = exeCri.or(msiCri);
            }
            else if (osType == 2) {
                criteria = macCri;
            }
            else {
                criteria = msiCri.or(exeCri.or(macCri));
            }
            final boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            if (isMSP) {
                final Join userRelJoin = new Join("SWPackage", "SWPackageToDCUserRel", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, 2);
                final Join userCustomerRelJoin = new Join("SWPackageToDCUserRel", "LoginUserCustomerMapping", new String[] { "DC_USER_ID" }, new String[] { "DC_USER_ID" }, 1);
                selectQuery.addJoin(userRelJoin);
                selectQuery.addJoin(userCustomerRelJoin);
                final Criteria customerRelNullCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "PACKAGE_ID"), (Object)null, 1);
                final Criteria packageCustomerRelCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), (Object)customerId, 0);
                final Criteria templatePackageCriteria = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"), (Object)Boolean.TRUE, 0);
                final Criteria sharingPackageCriteria = new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), (Object)Boolean.TRUE, 0);
                final Criteria userCustomerRelCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), (Object)customerId, 0);
                // Grouping keeps the type criterion required while any one of three paths admits a
                // package: template, its own customer link, or shared and owned by a user mapped
                // to this customer.
                criteria = criteria.and(templatePackageCriteria.or(customerRelNullCriteria.and(packageCustomerRelCriteria)).or(sharingPackageCriteria.and(userCustomerRelCriteria)));
            }
            if (!searchValue.equals("")) {
                // Name condition built from searchValue; it is and-ed so it narrows the type and
                // customer rules rather than replacing them.
                final Criteria searchFilter = new Criteria(new Column("SWPackage", "PACKAGE_NAME"), (Object)searchValue, 2, false);
                criteria = criteria.and(searchFilter);
            }
            if (licenseFilter != 0) {
                final Criteria pkgLicCri = new Criteria(new Column("SWPkgLicenseDetails", "PACKAGE_LICENSE_TYPE"), (Object)licenseFilter, 0);
                criteria = criteria.and(pkgLicCri);
            }
            selectQuery.setCriteria(criteria);
            return selectQuery;
        }
        catch (Exception ex) {
            SWPackageUtils.out.log(Level.WARNING, "Caught while getting getPackagesListQuery.", ex);
            // Any failure while building is wrapped with code 1001, so callers see only
            // SyMException.
            throw new SyMException(1001, (Throwable)ex);
        }
    }
    
    /**
     * Example: 1 gives "msi", 8 gives "linux", and 5 falls through to "install_uninstall". A null
     * argument throws when unboxed in the first comparison.
     */
    public static String getPackageTypeStringValue(final Integer pkgType) {
        String pkgTypeStr = "install_uninstall";
        if (pkgType == 1) {
            pkgTypeStr = "msi";
        }
        else if (pkgType == 2) {
            pkgTypeStr = "exe";
        }
        else if (pkgType == 3) {
            pkgTypeStr = "mac";
        }
        else if (pkgType == 4 || pkgType == 8 || pkgType == 32) {
            pkgTypeStr = "linux";
        }
        return pkgTypeStr;
    }
    
    /**
     * Mode 0 gives "install_only", 1 gives "uninstall_only", and any other value keeps
     * "install_uninstall"; a null argument throws on unboxing.
     */
    public static String getPackageModeStringValue(final Integer pkgMode) {
        String pkgModeStr = "install_uninstall";
        if (pkgMode == 0) {
            pkgModeStr = "install_only";
        }
        else if (pkgMode == 1) {
            pkgModeStr = "uninstall_only";
        }
        return pkgModeStr;
    }
    
    static {
        SWPackageUtils.out = Logger.getLogger("SWDistributionLogger");
    }
}
