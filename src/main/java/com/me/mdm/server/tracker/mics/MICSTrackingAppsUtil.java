/*
 * Reports which kinds of apps appear in a batch of app distributions to
 * MICSAppDistributionFeatureController. One query joins the collections' apps to their details,
 * package data and package group. It then counts matching APP_IDs in ten category columns, each
 * pairing a platform with enterprise, store or account packaging, with Windows enterprise apps
 * split by APP_FILE_LOC. For each category whose count is above zero, addTrackingData is called
 * once with that category's platform and package values, plus the shared distribution type and
 * status. Exceptions are caught and logged, so callers do not see them from tracking.
 */
package com.me.mdm.server.tracker.mics;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.mdm.util.MDMUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance state, so the shared instance only gives callers an object to call the
 * tracking method on.
 */
public class MICSTrackingAppsUtil {

    public static final Logger LOGGER = Logger.getLogger(MICSTrackingAppsUtil.class.getName());
    /**
     * Filled lazily by getInstance and stays null until the first call.
     */
    public static MICSTrackingAppsUtil micsTrackingAppsUtil = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards, as long as
     * the public field is not reassigned.
     */
    public static MICSTrackingAppsUtil getInstance(){
        if(micsTrackingAppsUtil == null){
            micsTrackingAppsUtil = new MICSTrackingAppsUtil();
        }
        return micsTrackingAppsUtil;
    }

    /**
     * The boolean picks the distribution type sent with every tracking call, and
     * distributionStatus is forwarded unchanged. Each category is reported at most once per call
     * however many apps fall in it, so five store apps for one platform still produce a single
     * call.
     */
    public void trackMICSDataForAppDistribution(List<Long> collectionIds, boolean isSilentDistribution, final MICSAppDistributionFeatureController.DistributionStatus distributionStatus) {
        try {
            // An empty list skips the query and reports nothing, while a null list throws here and
            // is logged by the catch.
            if (collectionIds.size() > 0) {

                final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdAppToCollection"));
                Criteria criteriaTest = new Criteria(Column.getColumn("MdAppToCollection", "COLLECTION_ID"), collectionIds.toArray(), 8);
                Criteria iOSAgentExcludeCriteria = new Criteria(Column.getColumn("MdAppDetails", "IDENTIFIER"), "com.manageengine.mdm.iosagent", 1);
                // The chain links collection to app details by APP_ID, app details to package data
                // by APP_ID, then package data to package group by PACKAGE_ID. The category
                // conditions below read columns from all three joined tables, so each join is
                // needed.
                Join joinAppToCollection = new Join("MdAppToCollection", "MdAppDetails", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2);
                Join joinMdPackageToAppData = new Join("MdAppDetails", "MdPackageToAppData", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2);
                Join joinMdPackageToAppGroup = new Join("MdPackageToAppData", "MdPackageToAppGroup", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2);
                selectQuery.addJoin(joinAppToCollection);
                selectQuery.addJoin(joinMdPackageToAppData);
                selectQuery.addJoin(joinMdPackageToAppGroup);
                // Only the collection filter goes in the WHERE clause. The platform and package
                // conditions live inside the CASE expressions, so one pass over the rows can feed
                // all ten counts.
                selectQuery.setCriteria(criteriaTest);

                Criteria androidApp = new Criteria(Column.getColumn("MdAppDetails", "PLATFORM_TYPE"), 2, 0);
                // Adds the IDENTIFIER condition held in iOSAgentExcludeCriteria, which applies to
                // all three iOS categories and to no other platform.
                Criteria iOSApp = new Criteria(Column.getColumn("MdAppDetails", "PLATFORM_TYPE"), 1, 0).and(iOSAgentExcludeCriteria);
                Criteria windowsApp = new Criteria(Column.getColumn("MdAppDetails", "PLATFORM_TYPE"), 3, 0);
                Criteria chromeApp = new Criteria(Column.getColumn("MdAppDetails", "PLATFORM_TYPE"), 4, 0);
                // Store and account conditions split on IS_PURCHASED_FROM_PORTAL. Store requires
                // false plus PACKAGE_TYPE in the two listed values, while account requires true
                // with any package type, so one row cannot match both. Enterprise checks
                // PACKAGE_TYPE alone.
                Criteria enterpriseApp = new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_TYPE"), 2, 0);
                Criteria accountApp = new Criteria(Column.getColumn("MdPackageToAppGroup", "IS_PURCHASED_FROM_PORTAL"), true, 0);
                Criteria storeApp = new Criteria(Column.getColumn("MdPackageToAppGroup", "PACKAGE_TYPE"), new int[]{0,1}, 8).and(new Criteria(Column.getColumn("MdPackageToAppGroup", "IS_PURCHASED_FROM_PORTAL"), false, 0));

                // The Windows enterprise and MSI categories each add one of these two APP_FILE_LOC
                // conditions to the same platform and package conditions.
                Criteria msiApp = new Criteria(Column.getColumn("MdPackageToAppData", "APP_FILE_LOC"), ".msi", 12);
                Criteria nonMsiApp = new Criteria(Column.getColumn("MdPackageToAppData", "APP_FILE_LOC"), ".msi", 13);

               // True gives Silent_Distribution and false gives App_Catalog, and this value is
               // shared by every tracking call below.
               final MICSAppDistributionFeatureController.AppDistributionType appDistributionType = isSilentDistribution ? MICSAppDistributionFeatureController.AppDistributionType.Silent_Distribution : MICSAppDistributionFeatureController.AppDistributionType.App_Catalog;

                // Each CASE yields APP_ID when its conditions hold. The alias read back later
                // comes from the third argument of the count column, which is why the case named
                // MSIApp is read as MsiApp.
                CaseExpression androidEnterpriseApp = new CaseExpression("AndroidEnterpriseApp");
                androidEnterpriseApp.addWhen(androidApp.and(enterpriseApp), "APP_ID");

                CaseExpression androidStoreApp = new CaseExpression("AndroidStoreApp");
                androidStoreApp.addWhen(androidApp.and(storeApp), "APP_ID");

                CaseExpression androidAccountApp = new CaseExpression("AndroidAccountApp");
                androidAccountApp.addWhen(androidApp.and(accountApp), "APP_ID");

                CaseExpression iOSEnterpriseApp = new CaseExpression("IOSEnterpriseApp");
                iOSEnterpriseApp.addWhen(iOSApp.and(enterpriseApp), "APP_ID");

                CaseExpression iOSStoreApp = new CaseExpression("IOSStoreApp");
                iOSStoreApp.addWhen(iOSApp.and(storeApp), "APP_ID");

                CaseExpression iOSAccountApp = new CaseExpression("IOSAccountApp");
                iOSAccountApp.addWhen(iOSApp.and(accountApp), "APP_ID");

                CaseExpression windowsEnterpriseApp = new CaseExpression("WindowsEnterpriseApp");
                windowsEnterpriseApp.addWhen(windowsApp.and(enterpriseApp.and(nonMsiApp)), "APP_ID");

                CaseExpression msiAppCaseExpression = new CaseExpression("MSIApp");
                msiAppCaseExpression.addWhen(windowsApp.and(enterpriseApp).and(msiApp), "APP_ID");

                CaseExpression chromeStoreApp = new CaseExpression("ChromeStoreApp");
                chromeStoreApp.addWhen(chromeApp.and(storeApp), "APP_ID");

                CaseExpression chromeCustomApp = new CaseExpression("ChromeCustomApp");
                chromeCustomApp.addWhen(chromeApp.and(enterpriseApp), "APP_ID");

                // Each CASE is wrapped with function code 4 under the given alias. With no GROUP
                // BY added, these aggregates give a single result row over all matched rows.
                selectQuery.addSelectColumn(MDMUtil.getInstance().getCountCaseExpressionColumn(androidEnterpriseApp, 4, "AndroidEnterpriseApp"));
                selectQuery.addSelectColumn(MDMUtil.getInstance().getCountCaseExpressionColumn(androidStoreApp, 4, "AndroidStoreApp"));
                selectQuery.addSelectColumn(MDMUtil.getInstance().getCountCaseExpressionColumn(androidAccountApp, 4, "AndroidAccountApp"));
                selectQuery.addSelectColumn(MDMUtil.getInstance().getCountCaseExpressionColumn(iOSEnterpriseApp, 4, "IOSEnterpriseApp"));
                selectQuery.addSelectColumn(MDMUtil.getInstance().getCountCaseExpressionColumn(iOSStoreApp, 4, "IOSStoreApp"));
                selectQuery.addSelectColumn(MDMUtil.getInstance().getCountCaseExpressionColumn(iOSAccountApp, 4, "IOSAccountApp"));
                selectQuery.addSelectColumn(MDMUtil.getInstance().getCountCaseExpressionColumn(windowsEnterpriseApp, 4, "WindowsEnterpriseApp"));
                selectQuery.addSelectColumn(MDMUtil.getInstance().getCountCaseExpressionColumn(msiAppCaseExpression, 4, "MsiApp"));
                selectQuery.addSelectColumn(MDMUtil.getInstance().getCountCaseExpressionColumn(chromeCustomApp, 4, "ChromeCustomApp"));
                selectQuery.addSelectColumn(MDMUtil.getInstance().getCountCaseExpressionColumn(chromeStoreApp, 4, "ChromeStoreApp"));

                DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
                // Only the first row is read, and if there is none, nothing is tracked.
                if (ds.next()) {
                    // Each check casts the value to int, so a null or another numeric type throws,
                    // skips the remaining checks and reaches the log.
                    if(((int) ds.getValue("AndroidEnterpriseApp")) > 0){
                        // The arguments mirror the query constants. Platform 2 and package type 2
                        // here match the PLATFORM_TYPE and PACKAGE_TYPE values in the
                        // AndroidEnterpriseApp case. Store categories send package 0 even though
                        // their condition accepts two values.
                        MICSAppDistributionFeatureController.addTrackingData(2, 2, false, appDistributionType, distributionStatus, false);
                    }
                    if(((int) ds.getValue("AndroidStoreApp")) > 0){
                        MICSAppDistributionFeatureController.addTrackingData(2, 0, false, appDistributionType, distributionStatus, false);
                    }
                    if(((int) ds.getValue("AndroidAccountApp")) > 0){
                        // Account apps send the same platform and package values as store apps and
                        // differ only by true in the third argument.
                        MICSAppDistributionFeatureController.addTrackingData(2, 0, true, appDistributionType, distributionStatus, false);
                    }
                    if(((int) ds.getValue("IOSEnterpriseApp")) > 0){
                        MICSAppDistributionFeatureController.addTrackingData(1, 2, false, appDistributionType, distributionStatus, false);
                    }
                    if(((int) ds.getValue("IOSStoreApp")) > 0){
                        MICSAppDistributionFeatureController.addTrackingData(1, 0, false, appDistributionType, distributionStatus, false);
                    }
                    if(((int) ds.getValue("IOSAccountApp")) > 0){
                        MICSAppDistributionFeatureController.addTrackingData(1, 0, true, appDistributionType, distributionStatus, false);
                    }
                    if(((int) ds.getValue("WindowsEnterpriseApp")) > 0){
                        MICSAppDistributionFeatureController.addTrackingData(3, 2, false, appDistributionType, distributionStatus, false);
                    }
                    // Uses the same platform and package values as the Windows enterprise call,
                    // and only the last argument, true, tells the two apart.
                    if(((int) ds.getValue("MsiApp")) > 0){
                        MICSAppDistributionFeatureController.addTrackingData(3, 2, false, appDistributionType, distributionStatus,true);
                    }
                    if(((int) ds.getValue("ChromeCustomApp")) > 0){
                        MICSAppDistributionFeatureController.addTrackingData(4, 2, false, appDistributionType, distributionStatus, false);
                    }
                    if(((int) ds.getValue("ChromeStoreApp")) > 0){
                        MICSAppDistributionFeatureController.addTrackingData(4, 0, false, appDistributionType, distributionStatus, false);
                    }
                }
            }

        } catch (final Exception ex) {
            // Logged at SEVERE and swallowed. Tracking calls made before the failure are not
            // undone.
            LOGGER.log(Level.SEVERE, "Exception occured in trackMICSDataForAppDistribution() ", ex);
        }
    }
}
