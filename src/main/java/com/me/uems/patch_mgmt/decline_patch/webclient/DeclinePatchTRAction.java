/*
 * Builds and filters the queries behind the declined-patch, declined-family and
 * declined-application tables, and behind the application pick lists, choosing what to do by the
 * view's unique id. getSelectQuery takes the parent's query and adds view-specific joins and
 * columns. setCriteria then works on that query's joins, including the derived
 * DCDeclinedApplications join that getSelectQuery adds. It checks group scope, builds a criteria
 * for the view and ANDs on optional request filters (platform, product, family, selected values).
 * It then limits users who are neither admin nor CA_Write to shared custom groups, merges
 * everything into the query and hands over to the parent class.
 */
package com.me.uems.patch_mgmt.decline_patch.webclient;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.adventnet.sym.webclient.patch.ApplicablePatchesTRAction;
import com.me.dc.patch.util.DeploymentUtils;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupCoreUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeclinePatchTRAction extends DCViewRetrieverAction {

    /**
     * Looked up by a shared logger name, so entries land wherever other code logging under that
     * name sends them; used only for unexpected exceptions in setCriteria.
     */
    private static final Logger PM_LOGGER = Logger.getLogger("PatchManagementLogger");
    /**
     * Per-class logger for the generated SQL at INFO and the completion message at FINE.
     */
    private static final java.util.logging.Logger out = java.util.logging.Logger.getLogger(DeclinePatchTRAction.class.getName());

    public DeclinePatchTRAction() {
    }

    @Override
    public com.adventnet.ds.query.SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        // The parent's query is the base every view starts from. Each branch below only adds to
        // it, and a view id that matches none of the branches gets it unchanged.
        SelectQuery query = super.getSelectQuery(customViewId, viewCtx);
        // Every comparison here is with viewCtx.getUniqueId(), so at most one of the first three
        // branches runs for a call. The combined check further down adds the description columns
        // only for the family and patch views.
        if (viewCtx.getUniqueId().equals("declineAppsViewTable")) {

            // An inner query over DCDeclinedApplications that brings in the declining user and the
            // description text; it is later wrapped as a derived table.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCDeclinedApplications"));

            //Creation of Join
            Join subQueryJoin = new Join("DCDeclinedApplications", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
            // LEFT join, so declined applications without a description row still appear, with
            // null description columns; the AaaUser join above is INNER and drops rows whose
            // USER_ID has no matching user.
            Join desmsgTableJoin = new Join("DCDeclinedApplications", "DCDeclinedDescriptions", new String[]{"DESCRIPTION_ID"}, new String[]{"DESCRIPTION_ID"}, Join.LEFT_JOIN);
            //Addition of Join
            selectQuery.addJoin(subQueryJoin);
            selectQuery.addJoin(desmsgTableJoin);

            //Addition of columns
            selectQuery.addSelectColumn(Column.getColumn("DCDeclinedApplications", "PRODUCT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DCDeclinedApplications", "CUSTOMER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DCDeclinedApplications", "UPDATED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("DCDeclinedApplications", "USER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DCDeclinedApplications", "GROUP_RESOURCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DCDeclinedDescriptions", "DESCRIPTION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DCDeclinedDescriptions", "DESCRIPTION_MSG"));

            Column userColumn = new Column("AaaUser", "USER_ID");
            // The alias keeps the user's id apart from DCDeclinedApplications.USER_ID, which the
            // inner select list already holds under the same column name.
            userColumn.setColumnAlias("AAAUser.userID");
            selectQuery.addSelectColumn(userColumn);
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));            
            // The derived table takes the base table's name, so column references and join-alias
            // checks that use "DCDeclinedApplications" (as in setCriteria) reach this subquery.
            DerivedTable derivedTable = new DerivedTable("DCDeclinedApplications", selectQuery);
            // Each Product row is matched to its declined-application rows through PRODUCTID =
            // PRODUCT_ID; being INNER, products with no decline record drop out of this view.
            Join derivedTableJoin = new Join(Table.getTable("Product"), derivedTable, new String[]{"PRODUCTID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN);
            query.addJoin(derivedTableJoin);

            // The derived columns are added with explicit indexes 7 through 15, in the order of
            // the inner select list, and each carries the qualified alias the view reads them by.
            query.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "PRODUCT_ID", "DCDeclinedApplications.PRODUCT_ID"), 7);
            query.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "CUSTOMER_ID", "DCDeclinedApplications.CUSTOMER_ID"), 8);
            query.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "UPDATED_TIME", "DCDeclinedApplications.UPDATED_TIME"), 9);
            query.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "USER_ID", "DCDeclinedApplications.USER_ID"), 10);
            query.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "GROUP_RESOURCE_ID", "DCDeclinedApplications.GROUP_RESOURCE_ID"), 11);
            // Both this and the column at index 10 read the derived USER_ID column; only the alias
            // differs, so the view can address it as either table's user id.
            query.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "USER_ID", "AaaUser.USER_ID"), 12);
            query.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "FIRST_NAME", "AaaUser.FIRST_NAME"), 13);
            query.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "DESCRIPTION_ID", "DCDeclinedDescriptions.DESCRIPTION_ID"), 14);
            query.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "DESCRIPTION_MSG", "DCDeclinedDescriptions.DESCRIPTION_MSG"), 15);

        }
        if (viewCtx.getUniqueId().equals("declinePatchesViewTable")) {
            // LEFT join, so patches without a PatchDetails row still list, with null description
            // and release time.
            Join patchDetails = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN);
            query.addJoin(patchDetails);
            // Joins from DeclinedPatches, which has to be in the parent's query already for this
            // join to attach.
            Join dcDeclinedDescriptions = new Join("DeclinedPatches", "DCDeclinedDescriptions", new String[]{"DESCRIPTION_ID"}, new String[]{"DESCRIPTION_ID"}, Join.LEFT_JOIN);
            query.addJoin(dcDeclinedDescriptions);

            Column patchDetailsPatchId = new Column("PatchDetails", "PATCHID", "PatchDetails.PATCHID");
            Column patchDetailsDescription = new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION");
            Column patchDetailsReleaseTime = new Column("PatchDetails", "RELEASEDTIME", "PatchDetails.RELEASEDTIME");

            // Raw List, because addSelectColumns is passed an untyped list of the three new
            // columns.
            java.util.List newColumnList = Arrays.asList(new Column[]{patchDetailsPatchId, patchDetailsDescription, patchDetailsReleaseTime});
            query.addSelectColumns(newColumnList);
        }
        if (viewCtx.getUniqueId().equals("declineFamilyViewTable")) {
            Join dcDeclinedDescriptions = new Join("DCDeclinedFamily", "DCDeclinedDescriptions", new String[]{"DESCRIPTION_ID"}, new String[]{"DESCRIPTION_ID"}, Join.LEFT_JOIN);
            query.addJoin(dcDeclinedDescriptions);
        }

        // The family and patch views both got a left join to DCDeclinedDescriptions above, so they
        // share this step; the applications view already carries these columns through the derived
        // table.
        if (viewCtx.getUniqueId().equals("declineFamilyViewTable") || viewCtx.getUniqueId().equals("declinePatchesViewTable")) {
            Column dcDescriptionId = new Column("DCDeclinedDescriptions", "DESCRIPTION_ID", "DCDeclinedDescriptions.DESCRIPTION_ID");
            Column dcDescriptionMsg = new Column("DCDeclinedDescriptions", "DESCRIPTION_MSG", "DCDeclinedDescriptions.DESCRIPTION_MSG");
            java.util.List newColumnList = Arrays.asList(new Column[]{dcDescriptionId, dcDescriptionMsg});
            query.addSelectColumns(newColumnList);
        }
        return query;
    }

    /**
     * Any RuntimeException raised inside the try, including a non-numeric groupResourceId or a
     * failed scope check, reaches the caller as the same "not authorized" error.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String uniqueID = viewCtx.getUniqueId();
            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isAllManagedUser = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            // Boolean.parseBoolean gives false for null or any text other than "true" in any case,
            // so a missing parameter means the scope check below runs.
            boolean isCGShareSettingsEnabled = Boolean.parseBoolean(SyMUtil.getSyMParameter("isCompCGShareSettingsEnabled"));
            if (!isCGShareSettingsEnabled && request.getParameter("groupResourceId") != null) {
                // A groupResourceId that is not a number throws NumberFormatException here; the
                // RuntimeException handler turns it into the authorization error.
                Long groupResourceId = Long.parseLong(request.getParameter("groupResourceId"));
                if (!DeploymentUtils.getInstance().isCGInScope(Arrays.asList(new Long[]{groupResourceId}), loginID)) {
                    throw new RuntimeException("You are not authorized to access the specified View.");
                }
            }

            // With no customer id, the join conditions keep whatever the query already had.
            if (custId != null) {
                Iterator it = selectQuery.getJoins().iterator();
                while (it.hasNext()) {
                    Join join = (Join) it.next();
                    // Joins are matched by the alias of the table they reference. Each matching
                    // join's condition is replaced with the key match ANDed with CUSTOMER_ID =
                    // custId, which keeps other customers' rows out at the join.
                    String table = join.getReferencedTableAlias();
                    if (table.equalsIgnoreCase("DCDeclinedFamily")) {
                        Criteria patchCrit = new Criteria(Column.getColumn("Family", "FAMILYID"),
                                Column.getColumn("DCDeclinedFamily", "FAMILY_ID"), QueryConstants.EQUAL);
                        Criteria custCrit = new Criteria(Column.getColumn("DCDeclinedFamily", "CUSTOMER_ID"),
                                (Object) custId, QueryConstants.EQUAL);
                        join.setCriteria(patchCrit.and(custCrit));
                    }
                    // Matches the derived-table join that getSelectQuery adds for
                    // declineAppsViewTable, since that table takes this name.
                    if (table.equalsIgnoreCase("DCDeclinedApplications")) {
                        Criteria patchCrit = new Criteria(Column.getColumn("Product", "PRODUCTID"),
                                Column.getColumn("DCDeclinedApplications", "PRODUCT_ID"), QueryConstants.EQUAL);
                        Criteria custCrit = new Criteria(Column.getColumn("DCDeclinedApplications", "CUSTOMER_ID"),
                                (Object) custId, QueryConstants.EQUAL);
                        join.setCriteria(patchCrit.and(custCrit));
                    }
                    if (table.equalsIgnoreCase("CustomerPatchStatus")) {
                        Criteria patchCrit = new Criteria(Column.getColumn("Patch", "PATCHID"),
                                Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                        Criteria custCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),
                                (Object) custId, QueryConstants.EQUAL);
                        join.setCriteria(patchCrit.and(custCrit));
                    }
                }
            }
            // Read again as a raw string, because the view criteria compare it as a String. The
            // value "-1" (in any case) means no group filter.
            String groupResourceId = request.getParameter("groupResourceId");
            Criteria criteria = null;
            if ("declineFamilyViewTable".equals(uniqueID)) {
                // Only rows with a declined family qualify; the same not-null pattern anchors the
                // applications and patches views below.
                criteria = new Criteria(Column.getColumn("DCDeclinedFamily", "FAMILY_ID"), (Object) null, QueryConstants.NOT_EQUAL);
                if (groupResourceId != null && !groupResourceId.equalsIgnoreCase("-1")) {
                    criteria = criteria.and(new Criteria(Column.getColumn("DCDeclinedFamily", "GROUP_RESOURCE_ID"),
                            (Object) groupResourceId, QueryConstants.EQUAL));
                }
                // Both joins start from ProductDetails, so that table must already be in the query
                // for these joins to attach.
                Join dcSupJoin = new Join("ProductDetails", "DCSupportedApplications", new String[]{"PRODUCTID"},
                        new String[]{"PRODUCTID"}, Join.INNER_JOIN);
                Join dcSupJoin1 = new Join("ProductDetails", "Product", new String[]{"PRODUCTID"},
                        new String[]{"PRODUCTID"}, Join.INNER_JOIN);
                selectQuery.addJoin(dcSupJoin);
                selectQuery.addJoin(dcSupJoin1);
                // The product-db criteria from EPMCriteriaProvider are built on top of what has
                // been collected so far, and the result replaces it.
                criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForProduct(criteria);
                Column platformid = Column.getColumn("Platform", "PLATFORM_ID");
                // Rows whose platform id equals 3 are left out of the family view, over and above
                // any platform filters from the request below.
                Criteria platformCirt = new Criteria(platformid, (Object) Integer.valueOf(3), QueryConstants.NOT_EQUAL);
                criteria = criteria.and(platformCirt);
            } else if ("declineAppsViewTable".equals(uniqueID)) {
                criteria = new Criteria(Column.getColumn("DCDeclinedApplications", "PRODUCT_ID"), (Object) null, QueryConstants.NOT_EQUAL);
                if (groupResourceId != null && !groupResourceId.equalsIgnoreCase("-1")) {
                    criteria = criteria.and(new Criteria(Column.getColumn("DCDeclinedApplications", "GROUP_RESOURCE_ID"),
                            (Object) groupResourceId, QueryConstants.EQUAL));
                }
                String applicationType = request.getParameter("applicationType");
                // Only applicationType "1" (in any case) adds the software-to-resource joins.
                // Those joins can repeat a product once per resource, which setDistinct below
                // collapses.
                if (applicationType != null && applicationType.equalsIgnoreCase("1")) {
                    Join resMsJoin = new Join("Product", "ResourceToMSSoftware", new String[]{"PRODUCTID"},
                            new String[]{"PRODUCTID"}, Join.INNER_JOIN);
                    Join resJoin = new Join("ResourceToMSSoftware", "Resource", new String[]{"RESOURCE_ID"},
                            new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                    selectQuery.addJoin(resMsJoin);
                    selectQuery.addJoin(resJoin);
                    // Falls back to the login user's customer id when no current customer id is
                    // set, so the Resource filter always gets a value from one of the two calls.
                    criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),
                            (Object) (custId != null ? custId : CustomerInfoUtil.getInstance().getCustomerIDForLoginUser()), QueryConstants.EQUAL));
                }
            } else if ("declinePatchesViewTable".equals(uniqueID)) {
                criteria = new Criteria(Column.getColumn("DeclinedPatches", "PATCH_ID"), (Object) null, QueryConstants.NOT_EQUAL);
                // The three-argument and(column, value, comparator) form takes raw comparator
                // constants (0 here, 8 with the arrays) rather than the QueryConstants names used
                // elsewhere.
                criteria = criteria.and(Column.getColumn("PMPatchLocation", "TYPE"), Integer.valueOf(0), 0);
                criteria = criteria.and(Column.getColumn("PMPatchLocation", "LANGUAGEID"),
                        new Integer[]{0, 1}, 8);
                // The allowed PMPatchType statuses come from PatchUtil at call time.
                criteria = criteria.and(Column.getColumn("PMPatchType", "STATUS"),
                        PatchUtil.getInstance().SupportedPatchTypes(), 8);
                if (groupResourceId != null && !groupResourceId.equalsIgnoreCase("-1")) {
                    criteria = criteria.and(new Criteria(Column.getColumn("DeclinedPatches", "GROUP_RESOURCE_ID"),
                            (Object) groupResourceId, QueryConstants.EQUAL));
                }
            } else if ("selectAppsView".equals(uniqueID) || "selectedAppsView".equals(uniqueID)) {
                Join dcSupJoin = new Join("ProductDetails", "DCSupportedApplications", new String[]{"PRODUCTID"},
                        new String[]{"PRODUCTID"}, Join.INNER_JOIN);
                selectQuery.addJoin(dcSupJoin);
                // No base criteria is set in this branch, so whatever the provider returns for the
                // null input becomes the starting criteria.
                criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForProduct(criteria);
            } else {
                // The default branch. Each call wraps the whole criteria so far, so the result is
                // (PATCH_ID is null OR STATUS_ID = 211) AND AFFECTEDSTATUS = 1 AND TYPE = 0 AND
                // LANGUAGEID matches {0, 1}.
                criteria = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), (Object) null, QueryConstants.EQUAL);
                criteria = criteria.or(new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"),
                        (Object) Integer.valueOf(211), QueryConstants.EQUAL));
                criteria = criteria.and(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"),
                        (Object) Integer.valueOf(1), 0);
                criteria = criteria.and(Column.getColumn("PMPatchLocation", "TYPE"), Integer.valueOf(0), 0);
                criteria = criteria.and(Column.getColumn("PMPatchLocation", "LANGUAGEID"),
                        new Integer[]{0, 1}, 8);
            }

            // The platform id is taken from "platFormId", or from "platform" when "platFormId" is
            // absent. An empty value or "-1" adds no filter.
            String platFormId = request.getParameter("platFormId");
            if (platFormId == null) {
                platFormId = request.getParameter("platform");
            }

            if ((platFormId != null) && (!platFormId.equals("")) && !platFormId.equals("-1")) {
                Column platformColumn = Column.getColumn("Platform", "PLATFORM_ID");
                Criteria platformCrit = new Criteria(platformColumn, platFormId, QueryConstants.EQUAL);

                criteria = criteria.and(platformCrit);
            }

            // A single excluded platform id, compared as the string the request holds.
            String platFormIdNotIn = request.getParameter("platFormIdNotIn");
            if ((platFormIdNotIn != null) && (!platFormIdNotIn.equals(""))) {
                Column platformColumn = Column.getColumn("Platform", "PLATFORM_ID");
                Criteria platformCrit = new Criteria(platformColumn, platFormIdNotIn, QueryConstants.NOT_EQUAL);

                criteria = criteria.and(platformCrit);
            }

            String platformList = request.getParameter("platformList");
            if ((platformList != null) && (!platformList.equals(""))) {
                // For example, "2,3" gives {"2", "3"} and an IN filter on those two ids; entries
                // are not trimmed, so "2, 3" passes " 3" as-is.
                String platforms[] = platformList.split(",");
                criteria = criteria.and(new Criteria(Column.getColumn("Platform", "PLATFORM_ID"), platforms, QueryConstants.IN));
            }

            // The filter is on PatchApplicableDetails.PRODUCTID, so that table has to be joined in
            // the view's query for this to resolve.
            String productId = request.getParameter("productId");
            if ((productId != null) && (!productId.equals("")) && !productId.equals("-1")) {
                Criteria productIDCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"),
                        productId, QueryConstants.EQUAL);
                criteria = criteria.and(productIDCrit);
            }

            String familyId = request.getParameter("family");
            // The "-1" test comes first; isEmpty is safe after the null check.
            if ((familyId != null) && (!familyId.equals("-1")) && !familyId.isEmpty()) {
                Criteria familyCriteria = new Criteria(Column.getColumn("Family", "FAMILYID"),
                        (Object) familyId, QueryConstants.EQUAL);
                criteria = criteria.and(familyCriteria);
            }
            // A missing or empty selectedValues gives an empty array, so the IN filter is built
            // over no products at all.
            if (viewCtx.getUniqueId().equals("selectedAppsView")) {
                String selectedProducts = request.getParameter("selectedValues");
                String[] products;
                if (selectedProducts == null || selectedProducts.isEmpty()) {
                    products = new String[]{};
                } else {
                    products = selectedProducts.split(",");
                }
                // The null check covers the case where the earlier steps left the criteria unset.
                if (criteria == null) {
                    criteria = new Criteria(Column.getColumn("Product", "PRODUCTID"), products, QueryConstants.IN);
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("Product", "PRODUCTID"), products, QueryConstants.IN));
                }
            }
            // Only the three decline views are limited, and only for users who are neither in the
            // admin role nor in the CA_Write role; everyone else sees every group's declines.
            if ((viewCtx.getUniqueId().equals("declinePatchesViewTable")
                    || viewCtx.getUniqueId().equals("declineFamilyViewTable")
                    || viewCtx.getUniqueId().equals("declineAppsViewTable")) && (!DMUserHandler.isUserInAdminRole(loginID)
                    && !DMUserHandler.isUserInRole(loginID, "CA_Write"))) {
                // Each view links its own decline table's GROUP_RESOURCE_ID to CustomGroup, and
                // the shared CustomGroup-to-Resource join follows.
                if (viewCtx.getUniqueId().equals("declinePatchesViewTable")) {
                    Join Join2 = new Join("DeclinedPatches", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"},
                            new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                    selectQuery.addJoin(Join2);
                }
                if (viewCtx.getUniqueId().equals("declineFamilyViewTable")) {
                    Join Join2 = new Join("DCDeclinedFamily", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"},
                            new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                    selectQuery.addJoin(Join2);
                }
                if (viewCtx.getUniqueId().equals("declineAppsViewTable")) {
                    Join Join2 = new Join("DCDeclinedApplications", "CustomGroup", new String[]{"GROUP_RESOURCE_ID"},
                            new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                    selectQuery.addJoin(Join2);
                }
                Join Join3 = new Join("CustomGroup", "Resource", new String[]{"RESOURCE_ID"},
                        new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(Join3);
                // Looked up again because custId from the start of the method may be null, with
                // the login user's customer id as the fallback.
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                if (customerId == null) {
                    customerId = CustomerInfoUtil.getInstance().getCustomerIDForLoginUser();
                }
                List<Integer> groupCategories = new ArrayList<>();
                if (isAllManagedUser) {
                    // Both branches pass the same categories {1, 5, 2, 10} and {1}; only the last
                    // argument of appendCGShareCriteria differs, false here and true for users who
                    // do not manage all computers.
                    groupCategories.addAll(Arrays.asList(new Integer[]{1, 5, 2, 10}));
                    CustomGroupCoreUtil.appendCGShareCriteria(selectQuery, customerId, Arrays.asList(new Integer[]{1}),
                            groupCategories, false);
                    // Read after appendCGShareCriteria so the OR below widens whatever that call
                    // put on the query.
                    Criteria cri = selectQuery.getCriteria();
                    Long systemUserID = DMUserHandler.getUserID("DC-SYSTEM-USER");
                    Criteria systemUserCri = new Criteria(Column.getColumn("CustomGroupExtn", "CREATED_BY"),
                            systemUserID, QueryConstants.EQUAL);
                    Criteria cgCategory = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"),
                            new Integer[]{13, 11}, QueryConstants.NOT_IN);
                    // The result is shared-group criteria OR (created by DC-SYSTEM-USER AND
                    // category not in {13, 11}); the view criteria are ANDed onto this whole
                    // expression afterwards.
                    selectQuery.setCriteria(cri.or(systemUserCri.and(cgCategory)));
                } else {
                    groupCategories.addAll(Arrays.asList(new Integer[]{1, 5, 2, 10}));
                    CustomGroupCoreUtil.appendCGShareCriteria(selectQuery, customerId, Arrays.asList(new Integer[]{1}),
                            groupCategories, true);
                }
            }

            // Existing query criteria, including those from the custom-group step, are kept and
            // ANDed with the view criteria built above.
            if (selectQuery.getCriteria() != null) {
                selectQuery.setCriteria((selectQuery.getCriteria()).and(criteria));
            } else {
                selectQuery.setCriteria(criteria);
            }
            // The added joins (custom groups, resources, software) can repeat a row, and DISTINCT
            // collapses such repeats.
            selectQuery.setDistinct(true);
            // The SQL is rendered only to be logged at INFO; the query object stays as it is.
            String sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            out.log(java.util.logging.Level.INFO, "Query  testing  ----- " + sQuery);
        } catch (RuntimeException re) {
            // The original exception, and its message, are dropped; the caller sees only the
            // authorization message.
            throw new RuntimeException("You are not authorized to access the specified View.");
        } catch (QueryConstructionException ex) {
            // Logged under the ApplicablePatchesTRAction logger name and not rethrown, so
            // execution carries on to super.setCriteria.
            java.util.logging.Logger.getLogger(ApplicablePatchesTRAction.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (Exception ee) {
            // Other checked exceptions are logged with their stack trace here, because the
            // exception rethrown next drops the cause.
            PM_LOGGER.log(Level.SEVERE, "Exception occurred while setting criteria", ee);
            throw new RuntimeException("You are not authorized to access the specified View.");
        }
        // Runs after a query construction exception as well; by then all criteria have been set
        // on the query.
        super.setCriteria(selectQuery, viewCtx);
        // The completion message names ApplicablePatchesTRAction, as does the logger used for
        // query construction errors above.
        out.log(java.util.logging.Level.FINE, "Finished ApplicablePatchesTRAction.setCriteria()");
    }

}
