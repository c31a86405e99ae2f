/*
 * Counts software packages for dashboard breakdowns. Each breakdown calls getSWPackagesCount once
 * per bucket, passing an equality criterion from the small builder methods. That method adds the
 * customer filter, the PACKAGE_STATE 0 condition, and whatever the SDDashboardDataUtil from
 * SDFactoryProvider adds to the query. Each breakdown returns a map from label to count, or null
 * when all of its buckets are 0.
 */
package com.me.dc.softwaredeployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.dc.configuration.core.ConfigCoreUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDCoreUtil {
    private Logger swDeployLogger = Logger.getLogger("SWDeploymentLogger");

    /**
     * Matches packages whose PACKAGE_LICENSE_TYPE equals the given code. The license breakdown
     * below passes 1 for its "Commercial License" bucket and 2 for "Non Commercial License".
     */
    public Criteria getCommercialLicenceCriteria(int licenceType){
        return new Criteria(Column.getColumn("SWPkgLicenseDetails","PACKAGE_LICENSE_TYPE"),licenceType,0);
    }

    public Criteria getManualPackageCriteria(){
        return new Criteria(Column.getColumn("SWPackage","IS_CREATED_FROM_TEMPLATE"),false,0);
    }

    /**
     * Matches packages with the given OS_PLATFORM code. getSWPackagesBasedonOS passes 1, 2 and 3
     * for its Windows, Mac and Linux buckets.
     */
    public Criteria getOSCriteriaForSW(int platformId){
        return new Criteria(Column.getColumn("SWPackage","OS_PLATFORM"),platformId,0);
    }

    /**
     * Returns the number of matching packages, or 0 if any step throws. A null criteria adds no
     * extra condition, while a null queryParams fails inside the try and also yields 0.
     */
    public long getSWPackagesCount(Criteria criteria,HashMap queryParams){
        long count = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWPackage"));
            Join licenseDetailsJoin = new Join("SWPackage","SWPkgLicenseDetails",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},2);
            selectQuery.addJoin(licenseDetailsJoin);
            Join swCustomerRelJoin = new Join("SWPackage","SWPkgToCustomerRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
            selectQuery.addJoin(swCustomerRelJoin);
            Join usersSWJoin = new Join("SWPackage","SWPackageToDCUserRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},2);
            selectQuery.addJoin(usersSWJoin);
            Join swJoin = new Join("SWPackage","PackageToSoftwareRel",new String[]{"PACKAGE_ID"},new String[]{"PACKAGE_ID"},1);
            selectQuery.addJoin(swJoin);
            Criteria archivedCriteria = new Criteria(Column.getColumn("SWPackage","PACKAGE_STATE"),0,0);
            if(queryParams.get("customerID") != null){
                Long customerId = (Long)queryParams.get("customerID");
                // Keeps packages marked for all customers or mapped to the given customer. This OR
                // is built as one group before being ANDed with the caller's criteria.
                Criteria customerCriteria = new Criteria(Column.getColumn("SWPackage","IS_FOR_ALL_CUSTOMERS"),true,0);
                if(criteria == null) {
                    criteria = customerCriteria.or(new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerId, 0));
                } else{
                    criteria = criteria.and(customerCriteria.or(new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerId, 0)));
                }
            }
            // PACKAGE_STATE 0 is always required, whether or not any earlier condition exists.
            if(criteria != null){
                criteria = criteria.and(archivedCriteria);
            } else {
                criteria = archivedCriteria;
            }
            selectQuery.setCriteria(criteria);
            // Lets the deployment-specific implementation add its own joins or criteria to the query.
            SDDashboardDataUtil swDashboardDataUtil = SDFactoryProvider.getSDDashboardUtilInstance();
            // SDDashboardDataUtilImpl joins AutoUpdateEnabledSW from the PackageToSoftwareRel join
            // added above. That is why a criteria on AutoUpdateEnabledSW can be counted here, and
            // why this hook must run before counting.
            swDashboardDataUtil.getCriteriaAppliedQueryForSWPackage(selectQuery,queryParams);
            selectQuery.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_ID").count());
            // The query selects only a count of PACKAGE_ID, and the value from
            // ConfigCoreUtil.getCount becomes the result.
            count = ConfigCoreUtil.getInstance().getCount(selectQuery);
        } catch (Exception e) {
            swDeployLogger.log(Level.SEVERE, "Exception while getting packages count", e);
        }
        return count;
    }

    public HashMap getSWPackagesBasedonOS(HashMap queryParams) {
        HashMap osPackageDetails = new HashMap();
        long windowsSWPackagesCount = getSWPackagesCount(getOSCriteriaForSW(1),queryParams);
        long macSWPackagesCount = getSWPackagesCount(getOSCriteriaForSW(2),queryParams);
        long linuxSWPackagesCount = getSWPackagesCount(getOSCriteriaForSW(3),queryParams);
        // Returns null rather than an all-zero map. Counts of 4, 0 and 1 give Windows=4, Mac=0 and
        // Linux=1.
        if(windowsSWPackagesCount + macSWPackagesCount + linuxSWPackagesCount == 0){
            return null;
        }
        osPackageDetails.put("Windows", windowsSWPackagesCount);
        osPackageDetails.put("Mac", macSWPackagesCount);
        osPackageDetails.put("Linux", linuxSWPackagesCount);
        return osPackageDetails;
    }

    public  HashMap getSWPackageDetailsBasedonLicenceType(HashMap queryParams) {
        HashMap licencePackageDetails = new HashMap();
        long commercialLicensedSWPackagesCount = getSWPackagesCount(getCommercialLicenceCriteria(1),queryParams);
        long nonCommercialLicensedSWPackagesCount = getSWPackagesCount(getCommercialLicenceCriteria(2),queryParams);
        // Null when neither license code matches any package.
        if(commercialLicensedSWPackagesCount + nonCommercialLicensedSWPackagesCount == 0){
            return null;
        }
        licencePackageDetails.put("Commercial License", getSWPackagesCount(getCommercialLicenceCriteria(1),queryParams));
        licencePackageDetails.put("Non Commercial License", getSWPackagesCount(getCommercialLicenceCriteria(2),queryParams));
        return licencePackageDetails;
    }

    public HashMap getAutoUpdatePackagesDetails(HashMap queryParams) {
        HashMap autoUpdatePackageDetails = new HashMap();
        SDDashboardDataUtil swDashboardDataUtil = SDFactoryProvider.getSDDashboardUtilInstance();
        Criteria autoUpdateEnabledCriteria = swDashboardDataUtil.getAutoUpdateEnabledCriteria();
        long autoEnabledPackagesCount = getSWPackagesCount(autoUpdateEnabledCriteria,queryParams);
        // Not-enabled is derived as all packages (null criteria) minus the enabled ones. For
        // example, 10 packages in total with 4 enabled gives 6.
        long autoUpdateNotEnabledPackagesCount = getSWPackagesCount(null, queryParams) - autoEnabledPackagesCount;
        // This sum equals the total package count, so null means no package passes the filters at
        // all.
        if(autoEnabledPackagesCount + autoUpdateNotEnabledPackagesCount == 0){
            return null;
        }
        autoUpdatePackageDetails.put("Auto Update Enabled", autoEnabledPackagesCount);
        autoUpdatePackageDetails.put("Auto Update Not Enabled", autoUpdateNotEnabledPackagesCount);
        return autoUpdatePackageDetails;
    }
}
