/*
 * Turns request parameters into query criteria for several software package views, picking one
 * branch by the view's unique id. Most ids are matched exactly, ignoring case, but the two status
 * views are matched by substring. Each branch reads its parameters, combines Criteria objects with
 * and/or and sets the result on the SelectQuery, sometimes also making the query distinct. Several
 * branches also write filter values back as request attributes for the page. Any id not matched
 * falls through to the repository branch, which scopes packages to the current customer. After the
 * branch, MSIRepositoryView gets its column trim status, and only then does the superclass
 * setCriteria run.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.ModifyMCColumnTrimUtils;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds view-specific criteria keyed on the view's unique id. Missing or non-numeric parameters
 * throw, and the exception is logged and rethrown, so the view does not load with partly set
 * criteria.
 */
public class DuplicatedMSIInventoryRetrieverAction extends DCViewRetrieverAction {

    /**
     * Static and shared by every call; each failure inside setCriteria is logged here before it is
     * rethrown.
     */
    private static Logger out = Logger.getLogger("SWDeploymentLogger");
    /**
     * In the details branch this value 3 is compared against both the package's platform type and
     * the automated_status parameter.
     */
    public static final int LINUX = 3;
    public static final int HOW_TO_DOC = 3;

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        try {
            String viewName = viewCtx.getUniqueId();
            // Fetched for every view, but only the AssociatedConfigurationView branch reads it;
            // when it is null the per-user restriction below is skipped rather than failing.
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            if (viewName.equalsIgnoreCase("AssociatedConfigurationView")) {
                // Missing or non-numeric packageID throws here, and the view does not load.
                long packageID = Long.parseLong(request.getParameter("packageID"));
                // The three conditions are ANDed, so a row must match the package, have
                // COLLECTION_STATE 0 and have SHOW_IN_VIEW true.
                Criteria configCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
                configCri = configCri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0, QueryConstants.EQUAL));
                configCri = configCri.and(new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), Boolean.TRUE, QueryConstants.EQUAL));
                // The user filter applies only when all three checks pass, so a user holding both
                // Common_Write and RESTRICT_USER_TASKS still sees every collection because
                // Common_Write wins.
                if (!request.isUserInRole("Common_Write") && request.isUserInRole("RESTRICT_USER_TASKS") && userID != null) {
                    configCri = configCri.and(new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), userID, QueryConstants.EQUAL));
                }
                selectQuery.setCriteria(configCri);
            } else if (viewName.equalsIgnoreCase("AssociatedGroupView")) {
                // Only the package filter applies here, and the query is also made distinct.
                long packageID = Long.parseLong(request.getParameter("packageID"));
                Criteria configCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
                selectQuery.setCriteria(configCri);
                selectQuery.setDistinct(true);
            } else if ((viewName.equalsIgnoreCase("PublishedPackagesInGroupView") || viewName.equalsIgnoreCase("PublishedApprovalPkgInGroupView"))) {
                // Both published-package views filter on the group given by groupResourceID; a
                // missing or non-numeric value throws.
                long resID = Long.parseLong(request.getParameter("groupResourceID"));
                Criteria resCri = new Criteria(Column.getColumn("FilterToCustomGroupRel", "GROUP_RESOURCE_ID"), resID, QueryConstants.EQUAL);
                selectQuery.setCriteria(resCri);
            } else if ((viewName.equalsIgnoreCase("ApplicationDetailsView") || viewName.equalsIgnoreCase("PackageDetailsListView"))) {
                // Without packageID no criteria are set, though the query is still made distinct;
                // with packageID, automated_status becomes required and a missing value makes
                // parseInt throw.
                if (request.getParameter("packageID") != null) {
                    long packageID = Long.parseLong(request.getParameter("packageID"));
                    int automatedStatus = Integer.parseInt(request.getParameter("automated_status"));
                    // The platform type is looked up from the stored package, not taken from the
                    // request.
                    int platformId = SWPackageUtil.getInstance().getPlatformType(packageID);
                    Criteria detailsCri = new Criteria(Column.getColumn("PackageExtn", "PATCHID"), packageID, QueryConstants.EQUAL);
                    // Language criteria is skipped when either the platform or the automated status is 3
                    if (!(platformId == LINUX || automatedStatus ==LINUX)) {
                        Criteria langcriteria = new Criteria(Column.getColumn("PatchExecutableFile", "LANGUAGEID"), new Integer[]{0, 1}, QueryConstants.IN);
                        detailsCri = detailsCri.and(langcriteria);
                    }
                    selectQuery.setCriteria(detailsCri);
                }
                selectQuery.setDistinct(true);
            } else if (viewName.contains("PackageCreationStatusView")) {
                // The id is matched by substring, so any view id containing this text lands here;
                // packageID "12,15" becomes ["12","15"], and those strings go into the IN filter
                // as they are; a missing parameter throws on split.
                String packIDList = request.getParameter("packageID");
                String[] packID = packIDList.split(",");
                Criteria statusCriteria = new Criteria(Column.getColumn("PackageExtn", "PATCHID"), packID, QueryConstants.IN);
                selectQuery.setCriteria(statusCriteria);
            } else if (viewName.contains("PackagesStatusView")) {
                // Same comma-split IN filter as the creation status branch; the earlier contains
                // check is tested first.
                String packIDList = request.getParameter("packageID");
                String[] packID = packIDList.split(",");
                Criteria statusCriteria = new Criteria(Column.getColumn("PackageExtn", "PATCHID"), packID, QueryConstants.IN);
                selectQuery.setCriteria(statusCriteria);
            } else if (viewName.equalsIgnoreCase("AutomatedPackagesView") || viewName.equalsIgnoreCase("UpgradeAutomatedPackagesView")) {
                // All three filters are optional; a vendor of "All" is still stored as an
                // attribute but adds no criterion.
                String vendor = request.getParameter("filterParam");
                String status = request.getParameter("statusFilter");
                String platformFilter = request.getParameter("platformFilter");
                Criteria vendorCriteria = null;
                if (vendor != null) {
                    request.setAttribute("filterParamSw", vendor);
                    if (!vendor.equalsIgnoreCase("All")) {
                        // A named vendor also requires IS_AUTOMATED true; the same criteria object
                        // is ANDed into finalCrit further down, and finalCrit is what this branch
                        // sets last.
                        vendorCriteria = new Criteria(Column.getColumn("Vendor", "NAME"), vendor, QueryConstants.EQUAL);
                        vendorCriteria = vendorCriteria.and(new Criteria(Column.getColumn("PackageExtn", "IS_AUTOMATED"), Boolean.TRUE, QueryConstants.EQUAL));
                        selectQuery.setCriteria(vendorCriteria);
                    }
                }
                Criteria finalCrit = null;
                finalCrit = new Criteria(Column.getColumn("PackageExtn", "SHOW_IN_TEMPLATE_MANUAL"), new Integer[]{0, 2}, QueryConstants.IN); //0-Automated 1-ManualAddWizard 2-ManualTemplate
                Criteria statusCri = new Criteria(Column.getColumn("PMPatchType", "STATUS"), 0, QueryConstants.EQUAL); //0-Must, 1-Optional
                Criteria pkgStatus = new Criteria(Column.getColumn("Patch", "PackageStatus"), new Integer[]{2, 3}, QueryConstants.IN); //2-Implemented, 3-SelfPublished
                Criteria sbidCri = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
                // The base conditions are all ANDed, so every row must pass the template, type,
                // package status and not-superseded checks together.
                finalCrit = finalCrit.and(statusCri.and(pkgStatus.and(sbidCri)));
                if (viewName.equalsIgnoreCase("UpgradeAutomatedPackagesView")) {
                    // The upgrade view also keeps only rows whose creation status is either not 0
                    // or null.
                    Criteria pkgCreationSummaryCri1 = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"), 0, QueryConstants.NOT_EQUAL);
                    Criteria pkgCreationSummaryCri2 = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"), null, QueryConstants.EQUAL);
                    finalCrit = finalCrit.and(pkgCreationSummaryCri1.or(pkgCreationSummaryCri2));
                }
                // The status filter is expected as "prefix:id"; a value with no colon makes env[1]
                // throw. Traces: "Type:3" gives AUTOMATED_STATUS 3, "Type:0" gives
                // AUTOMATED_STATUS not 3, "Stat:3" gives a null creation status with
                // AUTOMATED_STATUS not 3, and "Stat:1" gives creation status "1" with
                // AUTOMATED_STATUS 1.
                if ((status != null) && ("all".equalsIgnoreCase(status) != true)) {
                    String[] env = status.split(":");
                    Criteria statusCrit = null;
                    Integer automated_status = 1; //0-Installable 1-Script
                    String typeStr = env[0];
                    String typeId = env[1];
                    if (typeStr.equals("Type")) {
                        if (typeId.equals("3")) {
                            statusCrit = new Criteria(Column.getColumn("PackageExtn", "AUTOMATED_STATUS"), 3, QueryConstants.EQUAL);
                        } else {
                            statusCrit = new Criteria(Column.getColumn("PackageExtn", "AUTOMATED_STATUS"), 3, QueryConstants.NOT_EQUAL);
                        }
                    } else if (typeStr.equals("Stat") && typeId.equals("3")) {
                        statusCrit = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"), null, QueryConstants.EQUAL, false);
                        statusCrit = statusCrit.and(new Criteria(Column.getColumn("PackageExtn", "AUTOMATED_STATUS"), 3, QueryConstants.NOT_EQUAL));
                    } else {
                        //TypeStr can be either Type or Stat. typeId is the corresponding value, For Type 0-Installable 1-Script, For Stat 0-Queued 1-Success 2-Failure 3-Link.
                        statusCrit = new Criteria(Column.getColumn("SWPatchPkgCreationSummary", "CREATION_STATUS"), typeId, QueryConstants.EQUAL);
                        statusCrit = statusCrit.and(new Criteria(Column.getColumn("PackageExtn", "AUTOMATED_STATUS"), automated_status, QueryConstants.EQUAL));
                    }
                    if (statusCrit != null) {
                        finalCrit = finalCrit.and(statusCrit);
                    }
                }
                if ((platformFilter != null) && ("all".equalsIgnoreCase(platformFilter) != true)) {
                    // "4" and "8" are treated as flavor ids under PLATFORM_ID 3, while any other
                    // value is parsed as the platform id itself, so "2" gives PLATFORM_ID 2 and a
                    // non-numeric value throws.
                    if (platformFilter.equals("4") || platformFilter.equals("8")) {
                        Criteria platFormCrit = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), 3, QueryConstants.EQUAL); //3-Linux 4-Mac
                        Criteria flavorCrit = new Criteria(Column.getColumn("Flavor", "FLAVORID"), platformFilter, QueryConstants.EQUAL);
                        finalCrit = finalCrit.and(flavorCrit.and(platFormCrit));
                    } else {
                        Criteria platFormCrit = new Criteria(Column.getColumn("PMPatchType", "PLATFORM_ID"), Integer.parseInt(platformFilter), QueryConstants.EQUAL); //3-Linux 4-Mac
                        finalCrit = finalCrit.and(platFormCrit);
                    }
                }
                String period = request.getParameter("periodFilter");
                Criteria periodCrit = null;
                if ((period != null) && ("all".equalsIgnoreCase(period) != true)) {
                    // Start of the day that lies the given number of days back
                    Calendar cal = Calendar.getInstance();
                    int noOfDays = Integer.parseInt(period);
                    noOfDays = -1 * noOfDays;
                    Date today = new Date();
                    cal.setTime(today);
                    cal.add(Calendar.DATE, noOfDays);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    String strDate = formatter.format(cal.getTime());
                    Long startDate = DateTimeUtil.dateInLonginUserTimeZone(strDate, "yyyy-MM-dd");
                    periodCrit = new Criteria(Column.getColumn("PatchDetails", "SUPPORTEDTIME"), startDate, 4);
                }
                if (periodCrit != null) {
                    finalCrit = finalCrit.and(periodCrit);
                }
                // Adding the vendor condition to finalCrit keeps it in effect, since finalCrit is
                // the criteria set at the end of this branch.
                if (vendorCriteria != null) {
                    finalCrit = finalCrit.and(vendorCriteria);
                }
                selectQuery.setCriteria(finalCrit);
            } else {
                // ISO & App Catalogs in repo
                String fl = request.getParameter("filterParam");
                String osFilter = request.getParameter("osFilterParam");
                String licenseFilter = request.getParameter("licenseFilterParam");
                Criteria c = null;
                Criteria finalCrit = null;
                if (fl != null) {
                    // Integer.decode also accepts hex and octal forms, so "0x8" or "010" both
                    // decode to 8. Only the values 1, 2, 3, 4 and 8 are stored as an attribute,
                    // and only MSIRepositoryView turns them into a package type filter.
                    Integer filterParam = Integer.decode(fl);
                    String isMacEnabled = request.getParameter("isMacEnabled");
                    request.setAttribute("isMacEnabled", isMacEnabled);
                    if ((filterParam == 1) || (filterParam == 2) || (filterParam == 3) || (filterParam == 4) || (filterParam == 8)) {
                        request.setAttribute("filterParamSw", fl);
                        if (viewName.equalsIgnoreCase("MSIRepositoryView")) {
                            c = new Criteria(Column.getColumn("SWPackage", "PACKAGE_TYPE"), filterParam, QueryConstants.EQUAL);
                        }
                    }
                }
                Criteria crit = null;
                if (osFilter != null) {
                    // Any os filter, even an out-of-range one, overwrites the isMacEnabled
                    // attribute copied from the request with "true".
                    Integer osFilterParam = Integer.decode(osFilter);
                    request.setAttribute("osfilterParamSw", osFilter);
                    request.setAttribute("isMacEnabled", "true");
                    if ((osFilterParam == 1) || (osFilterParam == 2) || (osFilterParam == 3)) {
                        request.setAttribute("isMacEnabled", "true");
                        if (viewName.equalsIgnoreCase("MSIRepositoryView")) {
                            crit = new Criteria(Column.getColumn("SWPackage", "OS_PLATFORM"), osFilterParam, QueryConstants.EQUAL);
                        }
                    }
                }

                Criteria liccrit = null;
                if (licenseFilter != null) {
                    // Only license values 1 or 2 add a filter, and only for MSIRepositoryView; any
                    // other number is still stored as an attribute.
                    Integer licenseFilterParam = Integer.decode(licenseFilter);
                    request.setAttribute("licenseFilterParamSw", licenseFilter);
                    request.setAttribute("isMacEnabled", "true");
                    if ((licenseFilterParam == 1) || (licenseFilterParam == 2)) {
                        request.setAttribute("isMacEnabled", "true");
                        if (viewName.equalsIgnoreCase("MSIRepositoryView")) {
                            liccrit = new Criteria(Column.getColumn("SWPkgLicenseDetails", "PACKAGE_LICENSE_TYPE"), licenseFilterParam, QueryConstants.EQUAL);
                        }
                    }
                }
                // The customer id comes from CustomerInfoUtil, not from the request.
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                Criteria customerRelNullCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "PACKAGE_ID"), null, QueryConstants.NOT_EQUAL);
                Criteria packageCustomerRelCriteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                Criteria templatePackageCriteria = new Criteria(Column.getColumn("SWPackage", "IS_CREATED_FROM_TEMPLATE"), Boolean.TRUE, QueryConstants.EQUAL);
                Criteria sharingPackageCriteria = new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), Boolean.TRUE, QueryConstants.EQUAL);
                Criteria userCustomerRelCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
                // A package is visible if it was created from a template, if it is related to this
                // customer, or if it is shared with all customers and the login user is mapped to
                // this customer.
                Criteria customerCriteria = templatePackageCriteria.or(customerRelNullCriteria.and(packageCustomerRelCriteria)).or(sharingPackageCriteria.and(userCustomerRelCriteria));
                if (viewName.equalsIgnoreCase("MSIRepositoryView")) {
                    // Only MSIRepositoryView sets the thread-local skip-customer-filter flag;
                    // customerCriteria still scopes rows to the customer explicitly.
                    CustomerInfoThreadLocal.setSkipCustomerFilter(Boolean.TRUE.toString());
                }
                // Each optional filter that was built is ANDed in front of the customer scope;
                // filters that stayed null are left out.
                if (c != null) {
                    customerCriteria = c.and(customerCriteria);
                }
                if (crit != null) {
                    customerCriteria = crit.and(customerCriteria);
                }
                if (liccrit != null) {
                    customerCriteria = liccrit.and(customerCriteria);
                }
                // Exclude removed packages
                Criteria alivePackageCri = new Criteria(Column.getColumn("SWPackage", "PACKAGE_STATE"), 0, QueryConstants.EQUAL);
                customerCriteria = customerCriteria.and(alivePackageCri);
                selectQuery.setCriteria(customerCriteria);
                // Distinct is set for every view that falls into this branch, not only the
                // repository view.
                selectQuery.setDistinct(Boolean.TRUE);
            }

                // Runs after whichever branch was taken but acts only for MSIRepositoryView,
                // exposing the trim status to the page as a request attribute.
                if (viewName.equalsIgnoreCase("MSIRepositoryView")) {
                ModifyMCColumnTrimUtils.getInstance().globalViewTrim("MSIRepositoryView");
                boolean trimColumn = ModifyMCColumnTrimUtils.getInstance().getViewColumnTrimStatus("MSIRepositoryView");
                request.setAttribute("trimColumn", trimColumn);
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception Occured while setting criteria ", ex);
            // Wrapping keeps the unchecked signature and stops the superclass call below from
            // running on a failed build.
            throw new RuntimeException(ex);
        }
        // Runs only when building the criteria completed.
        super.setCriteria(selectQuery, viewCtx);
    }

}
