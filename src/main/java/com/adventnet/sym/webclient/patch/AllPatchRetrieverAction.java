/*
 * Supplies the query behind a patch list view by narrowing the base query that the parent view
 * action builds to the patches that match the request parameters. getSelectQuery starts from that
 * base query, marks auto-approval on the request, and for installed patches swaps the collection
 * name column for a case expression. setCriteria rewrites the customer and collection join
 * conditions, builds one AND chain from resource, status, type, platform, vendor, severity,
 * approval, product, service pack, deployment, language, task, integration and health-summary
 * parameters, sets it on the query with distinct rows, and then calls the parent's setCriteria.
 * Both methods read the request through the ViewContext and share no instance state.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.server.util.TaskUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;
import com.me.uems.patch_mgmt.system_health_policy.util.SystemHealthPolicyUtil;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * View retriever whose two overrides both change the SelectQuery that the parent class produces
 * for the patch view.
 */
public class AllPatchRetrieverAction extends DCViewRetrieverAction {

    private static final Logger logger = Logger.getLogger(AllPatchRetrieverAction.class.getName());
    @Override
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        // The parent builds the base query first, so the column removed below must already be
        // present in it under the alias Collection.COLLECTION_NAME.
        SelectQuery query = super.getSelectQuery(customViewId, viewCtx);

        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // customerId may be null here and is passed as it is; the request attribute below is set
        // only when a customer is in context.
        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
        if (!isManualApprovedEnabled && customerId != null) { //customer specific set for manual approving as disabled
            viewCtx.getRequest().setAttribute("autoApproval", true);
        }
        String patchStatus = viewCtx.getRequest().getParameter("patchStatus");
        // For installed patches, show a placeholder text when the deployed configuration no longer exists
        if("Installed".equalsIgnoreCase(patchStatus)) {
            // The plain column is removed and a case expression is added back under the same
            // alias, so anything that reads Collection.COLLECTION_NAME from the result still finds
            // a value.
            query.removeSelectColumn(Column.getColumn("Collection","COLLECTION_NAME","Collection.COLLECTION_NAME"));
            CaseExpression caseExpression = new CaseExpression("COLLECTION_NAME");
            Criteria insPatchStatus = new Criteria(Column.getColumn("InstallPatchStatus", "COLLECTION_ID"), null, QueryConstants.NOT_EQUAL);
            Criteria collnTable = new Criteria(Column.getColumn("Collection" , "COLLECTION_NAME"), null, QueryConstants.EQUAL);
            // The text is chosen only when the install row points at a collection (COLLECTION_ID
            // not null) and the collection name is null, as happens when the joined collection row
            // no longer exists. In every other case the real name is returned.
            caseExpression.addWhen(insPatchStatus.and(collnTable), "Configuration has been deleted by the user");
            Column colName = new Column("Collection","COLLECTION_NAME");
            caseExpression.elseVal(colName);
            caseExpression.setColumnAlias("Collection.COLLECTION_NAME");
            query.addSelectColumn(caseExpression);
        }

        String uniqueId = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest();

        return query;
    }
    
    /**
     * Builds one criteria chain from the request and sets it on the query. Any exception is logged
     * and the request is refused, rather than the view running without the criteria built here.
     * A missing or non-numeric resourceId, patchType, approveStatus, depStatusId or languageId, or
     * missing health settings, all end up in that catch.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        logger.log(Level.FINE, "Entered into AllPatchRetrieverAction.setCriteria()");
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        String resId = request.getParameter("resourceId");
        String patchStatus = request.getParameter("patchStatus");
        String patchType = request.getParameter("patchType");
        String productId = request.getParameter("productId");
        String servicePackId = request.getParameter("servicePackId");
        String severity = request.getParameter("severity");
        String collId = request.getParameter("collId");
        String testGroup = request.getParameter("testGroup");
        String approveStatus = request.getParameter("approveStatus");
        String depStatusId = request.getParameter("depStatusId");
        // Defaults to language 1. Further down the query matches PMPatchLocation.LANGUAGEID IN (0,
        // langId), so without a parameter this becomes IN (0, 1).
        String langId = "1";
        if(request.getParameter("languageId")!=null){
            langId = request.getParameter("languageId");
        }
        Criteria crit = null;
        Criteria resCrit = null;
        try {
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if ((resId != null) && (!resId.isEmpty())) {
                // The access check parses resId, so a non-numeric id throws and the request is
                // refused. A resource the user does not manage is turned into "-1", which sends it
                // to the no-resource branch below and so to the RESOURCE_ID = -1 criteria.
                boolean isResourceAccessible = DCCoreUserHandler.isUserManagingComputer(loginId, Long.parseLong(resId));
                if (!isResourceAccessible) {
                    logger.log(Level.WARNING, "user does not have access to the resource - " + resId);
                    resId = "-1";
                }
            }

            Long custId = CustomerInfoUtil.getInstance().getCustomerId();
            if(custId == null){
                // With no customer in context, the customer comes from the resource. A null
                // resourceId makes Long.valueOf throw here, and the request is refused.
                custId = CustomerInfoUtil.getInstance().getCustomerIDForResID(Long.valueOf(resId));
            }

            // With a known customer, the loop rewrites the ON conditions of joins that the base
            // query already has. The CustomerPatchStatus join is limited to this customer's rows,
            // and the Collection join requires a non-null InstallPatchStatus.COLLECTION_ID. Joins
            // to other tables are left as they are.
            if (custId != null) {
                Join join;
                Iterator it = selectQuery.getJoins().iterator();
                while (it.hasNext()) {
                    join = (Join) it.next();
                    String table = join.getReferencedTableAlias();
                    if (table.equalsIgnoreCase("CustomerPatchStatus")) {
                        Criteria patchCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"),
                                Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                        Criteria custCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
                        join.setCriteria(patchCrit.and(custCrit));
                    }
                    else
                        if (table.equalsIgnoreCase("Collection")) {
                        Criteria joinCrit = new Criteria(Column.getColumn("InstallPatchStatus", "COLLECTION_ID"), Column.getColumn("Collection", "COLLECTION_ID"), QueryConstants.EQUAL);
                        Criteria statusCrit = new Criteria(Column.getColumn("InstallPatchStatus", "COLLECTION_ID"), null, QueryConstants.NOT_EQUAL);
                        join.setCriteria(joinCrit.and(statusCrit));
                    }
                }
            }

            logger.log(Level.FINE, "resId : "+resId+" , patchStatus : "+patchStatus+", patchType : "+patchType+", productId : "+productId+" , servicepackId : "+servicePackId+", serverity : "+severity+", approvedStatus : "+approveStatus);

            //FOR SPECIFIC RESOURCE
            if ((resId != null) && (!resId.equals("")) && (!resId.equals("-1"))) {
                Column resColumn = Column.getColumn("AffectedPatchStatus", "RESOURCE_ID");
                resCrit = new Criteria(resColumn, resId, QueryConstants.EQUAL);
                crit = resCrit;

                //ADDED TO RESTRICT NON-APPLICABLE PATCHES TO APPEAR
                //IN PATCH TAB ONLY FOR MICROSOFT APPLICATIONS
                Criteria resToMSCrit = new Criteria(Column.getColumn("ResourceToMSSoftware", "RESOURCE_ID"), Long.valueOf(resId), QueryConstants.EQUAL);
                crit = crit.and(resToMSCrit);
            }
            else {

                // Without a usable resource, both resource columns are compared to -1 instead of
                // being left unfiltered.
                crit = new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), -1, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("ResourceToMSSoftware", "RESOURCE_ID"), -1, QueryConstants.EQUAL));
            }

            //FOR TEST DEPLOYMENTS
            if (testGroup != null && testGroup.equalsIgnoreCase("true")) {

                // For test deployments an inner join to CollectionToPatch is added on the patch
                // id, with the collection id inside the join condition. This keeps only the
                // patches of collection collId.
                Criteria collCrit = new Criteria(Column.getColumn("CollectionToPatch", "COLLECTION_ID"), collId, QueryConstants.EQUAL);
                Criteria joinCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL);
                Join ctpJoin = new Join("AffectedPatchStatus", "CollectionToPatch", joinCrit.and(collCrit), Join.INNER_JOIN);
                selectQuery.addJoin(ctpJoin);
            }

            // to exclude superseded Patches
            if (PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                // Which superseded-patch rule applies depends on PatchDBHandler. When the
                // extension is not supported, the code requires ISSUPERCEDED = 0 and a PMPatchType
                // STATUS within PatchUtil's supported patch types.
                crit = crit.and(PatchDBHandler.getSupersededPatchExtensionSupportCri());
            } else {
                //AVOIDING SUPERSEDED PATCHES
                Criteria patchCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);

                Criteria crit2 = new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN);
                crit = crit.and(patchCrit).and(crit2);
            }

            //CRITERIA CONSIDERS CUSTOMIZED PATCH STATUS ALONG WITH PATCH STATUS TABLE FOR THE COMPUTER
            Criteria custCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), QueryConstants.EQUAL);
            Criteria nullCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), null, QueryConstants.EQUAL);
            // The OR lets a patch through when it has a CustomerPatchStatus row for the resource's
            // own customer, and also when it has no such row at all (null CUSTOMER_ID).
            Criteria custPatchStatusCrit = custCrit.or(nullCrit);
            crit = crit.and(custPatchStatusCrit);

            // "Missing" maps to 202. "Failed" also maps to 202 and overwrites depStatusId with
            // "206", replacing any depStatusId the request sent, even "-1". Any other non-empty
            // value that is not "-1", such as "Installed", keeps 201.
            int patchStatusId=201;
            if (patchStatus != null && !patchStatus.equals("") && !patchStatus.equals("-1")) {
                if (patchStatus.equals("Missing")) {
                    patchStatusId = 202;
                }else if (patchStatus.equals("Failed")) {
                    patchStatusId = 202;
                    depStatusId = "206";
                }

                Column statusColumn = Column.getColumn("AffectedPatchStatus", "STATUS_ID");
                Criteria statusCrit = new Criteria(statusColumn, patchStatusId, QueryConstants.EQUAL);

                crit = crit.and(statusCrit);
            }

            if (patchType != null && !patchType.equals("") && !patchType.equals("-1")) {
                Column patchTypeColumn = Column.getColumn("PMPatchType", "TYPE");
                Column updateCategory = Column.getColumn("UpdateDefinition", "CATEGORY");
                Criteria patchTypeCrit = null;
                // In the non-test branch, type 0 adds no filter. Types 1, 2 and 3 map to
                // UpdateDefinition.CATEGORY 0, 1 and 8, and any other value, for example 5, maps
                // to 9. In a test group the value is compared directly with PMPatchType.TYPE.
                int type = Integer.parseInt(patchType);
                if (testGroup != null && testGroup.equalsIgnoreCase("true")) {
                    patchTypeCrit = new Criteria(patchTypeColumn, type, QueryConstants.EQUAL);
                    crit = crit.and(patchTypeCrit);
                } else if(type != 0){
                    if(type == 1) {
                        patchTypeCrit = new Criteria(updateCategory, 0,QueryConstants.EQUAL);
                    } else if (type == 2) {//security updates
                        patchTypeCrit = new Criteria(updateCategory, 1,QueryConstants.EQUAL);
                    } else if (type == 3) {//service pack
                        patchTypeCrit = new Criteria(updateCategory, 8,QueryConstants.EQUAL);
                    } else {
                        patchTypeCrit = new Criteria(updateCategory, 9,QueryConstants.EQUAL);

                    }
                    crit = crit.and(patchTypeCrit);
                }
            }

            String platFormId= request.getParameter("platFormId");
            if (platFormId != null && !platFormId.equals("") && !platFormId.equals("-1")) {
                Column platformColumn = Column.getColumn("Platform", "PLATFORM_ID");
                Criteria platformCrit = new Criteria(platformColumn,  platFormId , QueryConstants.EQUAL);
                crit = crit.and(platformCrit);
            }

            String vendorName = request.getParameter("vendorName");
            if (vendorName != null && !vendorName.equals("") && !vendorName.equals("-1")) {
                Column vendorColumn = Column.getColumn("Vendor", "NAME");
                Criteria vendorCrit = new Criteria(vendorColumn,  vendorName , QueryConstants.EQUAL);
                crit = crit.and(vendorCrit);
            }

            // Only null and "-1" skip the severity filter; any other string, including an empty
            // one, is compared with SEVERITYID.
            if (severity != null && !severity.equals("-1")) {

                Column severityColumn = Column.getColumn("Patch", "SEVERITYID");
                Criteria severityCrit = new Criteria(severityColumn, severity, QueryConstants.EQUAL);
                crit = crit.and(severityCrit);
            }

            if (approveStatus != null && !approveStatus.equals("-1")) {

                int approveType = Integer.parseInt(approveStatus);
                Criteria approveCrit = null;

                // The setting is read again, this time with custId, which may have come from the
                // resource instead of the customer context.
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");

                // When manual approval is disabled the requested value is flipped: 0 becomes 1 and
                // any non-zero value becomes 0. For example, approveStatus "1" turns into 0 and
                // then filters on CustomerPatchStatus.STATUS_ID = 211, while "0" turns into 1 and
                // filters on a null STATUS_ID.
                if (!isManualApprovedEnabled && approveType == 0) { //customer specific set for manual approving as disabled
                    approveType = 1;
                } else if (!isManualApprovedEnabled && approveType != 0) { //customer specific set for manual approving as disabled
                      approveType = 0;
                 }
                if (approveType == 0) { //checking only customised patches with declined status
                    approveCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, QueryConstants.EQUAL);

                } else { //checking both default and customised patches with approved status
                    approveCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL);

                }
                crit = crit.and(approveCrit);
            }
            // Added without any condition, so every result row must have AFFECTEDSTATUS 1 in
            // PatchApplicableDetails.
            Criteria affCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
            crit = crit.and(affCrit);

            // based on products
            if (productId != null && !productId.equals("") && !productId.equals("-1")) {
                Criteria crt1 = new Criteria(Column.getColumn("Product", "PRODUCTID"), productId, QueryConstants.EQUAL);
                crit = crit.and(crt1);
            }

            //based on service pack
            if ((servicePackId != null) && (!servicePackId.equals("-1")) && (!servicePackId.equals(""))) {
                // The MSServicePack inner join is added only for this filter. It links
                // PatchApplicableDetails.SERVICEPACKID to the requested service pack.
                Join joinE = new Join("PatchApplicableDetails", "MSServicePack", new String[]{"SERVICEPACKID"}, new String[]{"SERVICEPACKID"}, Join.INNER_JOIN);
                selectQuery.addJoin(joinE);
                Criteria crt2 = new Criteria(Column.getColumn("MSServicePack", "SERVICEPACKID"), servicePackId, QueryConstants.EQUAL);
                Criteria crt3 = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
                crit = crit.and(crt2).and(crt3);
            }

            if (depStatusId != null && !depStatusId.equals("-1")) {
                Criteria depStausCrit = null;
                // depStatusId 208 matches a DEPLOY_STATUS_ID that is null or 209. A value of 206
                // matches 206 exactly, and any other value, for example 207, matches either 207 or
                // 210.
                Integer depStatus = Integer.parseInt(depStatusId);
                if (depStatus.intValue() != 208) { // if not installed
                    depStausCrit = null;
                    if (depStatus.intValue() == 206) {
                        depStausCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), depStatus, QueryConstants.EQUAL);
                    } else {
                        depStausCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), new int[]{207, 210}, QueryConstants.IN);
                    }
                    crit = crit.and(depStausCrit);
                }
                else{
                    Criteria depStausCriteriaNulll = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), null, QueryConstants.EQUAL);
                    Criteria depStausCriteria = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), 209, QueryConstants.EQUAL);
                    crit = crit.and(depStausCriteriaNulll.or(depStausCriteria));
                }
            }

            Integer[] langIds = new Integer[2];
            langIds[0] = 0;
            langIds[1] = Integer.parseInt(langId);
            Criteria langidCrit = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"), langIds, QueryConstants.IN);
            crit = crit.and(langidCrit);

            //show only installed/failed Patches of a particular deployment task
            String taskId = request.getParameter("taskId");
            if(taskId != null && !taskId.equals("")) {
                // The task's TYPE decides where the patch id list comes from. Type 18 takes the
                // patches from PatchConfigUtil for the task. Any other type asks PatchUtil for
                // patches of resId with status 202 when patchStatus is "Missing", otherwise 201,
                // filtered by tabSelection.
                Long apdTaskId = Long.valueOf(taskId);
                DataObject taskDo = TaskUtil.getInstance().getTaskDetailsDO(apdTaskId);

                // The code expects a TaskDetails row to exist for taskId; the row and its TYPE are
                // used without a null check, so a missing row or TYPE ends in the catch.
                Row taskRow = taskDo.getRow("TaskDetails");

                Integer opType = (Integer) taskRow.get("TYPE");

                if (opType.intValue() == 18) {
                    List patchesList = new PatchConfigUtil().getPatchesForTask(apdTaskId);
                    //                Define criteria based on deploytaskld
                    Criteria missingPatchCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patchesList.toArray(), QueryConstants.IN);
                    crit = crit.and(missingPatchCrit);
                }else{
                    Object[] patchIds = null;
                    int statusId = 201;
                    if("Missing".equals(patchStatus)){
                        statusId = 202;
                    }
                    String tabSelection=request.getParameter("tabSelection");
                    // Long.valueOf(resId) throws when resourceId is absent, so a taskId of a
                    // non-18 task also needs a resourceId.
                    patchIds = PatchUtil.getInstance().getAffectedPatchObject(Long.valueOf(resId), statusId, Long.valueOf(taskId), tabSelection) ;
                    // An empty or null result is replaced with a one-element array holding patch
                    // id 0, so the IN criterion always receives at least one value.
                    if(patchIds == null || patchIds.length == 0){
                        int len = 1;
                        long patchId = 0;
                        patchIds = new Long[len];
                        patchIds[0] = patchId;
                        logger.log(Level.INFO,"Missing Patch String is empty.So setting criteria for Patch Id "+patchId+".");
                    }
                    Criteria missingPatchCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), patchIds, QueryConstants.IN);
                    crit = crit.and(missingPatchCrit);
                }
            }
            // The patch selection and uninstall filters apply only to the integration view, and
            // the selection only when tabSelection is "integration".
            if (viewName.equalsIgnoreCase("integrationAllPatchesViewTable")) {
                if (request.getParameter("patchSelection") != null) {
                    if (request.getParameter("tabSelection") != null && request.getParameter("tabSelection").equalsIgnoreCase("integration")) {
                        String patchIdList = request.getParameter("patchSelection");
                        // An empty selection becomes a PATCHID = null criterion. A list such as
                        // "5,9" is split on commas into the strings "5" and "9" for an IN
                        // criterion.
                        if(patchIdList.isEmpty()){
                            Criteria integCriteria = new Criteria(Column.getColumn("Patch", "PATCHID"), null, QueryConstants.EQUAL);
                            crit = crit.and(integCriteria);
                        }else{
                            String[] patch = patchIdList.split(",");
                            Criteria integCriteria = new Criteria(Column.getColumn("Patch", "PATCHID"), patch, QueryConstants.IN);
                            crit = crit.and(integCriteria);
                        }
                    }
                }
                if(request.getParameter("uninstallStatus") != null)
                {
                    int uninstallStatus=Integer.parseInt(request.getParameter("uninstallStatus"));
                    crit=crit.and(new Criteria(Column.getColumn("Patch","UNINSTALL_STATUS"),uninstallStatus,QueryConstants.EQUAL));
                }
            }

            // Boolean.parseBoolean returns false for null or any value other than "true" in any
            // case, so the health-summary exclusions run only when the request explicitly asks for
            // them.
            Boolean fromHealthSummary = Boolean.parseBoolean(request.getParameter("fromHealthSummary"));
            if(fromHealthSummary) {
                Map<String, String> advHealthSettings = SystemHealthPolicyUtil.getInstance().getAdvSystemHealthSettings(custId);
                Boolean isExcludeTP = Boolean.parseBoolean(advHealthSettings.get("ignoreTPApplications"));
                Boolean isExcludeBIOS = Boolean.parseBoolean(advHealthSettings.get("ignoreBIOSApplications"));
                Integer excludePatchBasedOn = Integer.parseInt(advHealthSettings.get("excludePatchBasedOn"));
                Integer excludeForLast = Integer.parseInt(advHealthSettings.get("excludePatchForLast"));

                // Only when exclusion is based on release time (value 1) and the day count is
                // positive: the cutoff is the current time minus that many days. For example, 7
                // keeps only patches whose RELEASEDTIME is earlier than seven days ago.
                if(excludePatchBasedOn == 1 && excludeForLast > 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -excludeForLast);
                    long excludeForLastInMillis = cal.getTimeInMillis();
                    crit = crit.and(new Criteria(new Column("PatchDetails", "RELEASEDTIME"), excludeForLastInMillis, QueryConstants.LESS_THAN));
                }
                if(isExcludeBIOS){
                    crit = crit.and(new Criteria(Column.getColumn("PMPatchType", "TYPE"), 12, QueryConstants.NOT_EQUAL));
                }
                if(isExcludeTP) {
                    // By default every patch of type 2 is excluded. When the customer has
                    // IncludedTPAppForHealthCalc rows, a left join matches them on customer and on
                    // the ResourceToMSSoftware product, and the rule becomes: type 2 only where a
                    // matching application exists, or any other type.
                    Criteria criteria = new Criteria(Column.getColumn("PMPatchType", "TYPE"), 2, QueryConstants.NOT_EQUAL);
                    Criteria inclTPApp = new Criteria(Column.getColumn("IncludedTPAppForHealthCalc", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
                    // This lookup only decides whether the join is needed. It filters on custId,
                    // so a null customer here is passed to the persistence query as it is.
                    DataObject inclTPAppDO = SyMUtil.getPersistence().get("IncludedTPAppForHealthCalc", inclTPApp);
                    if(!inclTPAppDO.isEmpty()) {
                        Criteria joinCrit = new Criteria(Column.getColumn("IncludedTPAppForHealthCalc", "CUSTOMER_ID"), Column.getColumn("Resource", "CUSTOMER_ID"), QueryConstants.EQUAL);
                        joinCrit = joinCrit.and(new Criteria(Column.getColumn("IncludedTPAppForHealthCalc", "APPLICATION_ID"), Column.getColumn("ResourceToMSSoftware", "PRODUCTID"), QueryConstants.EQUAL));
                        Join join = new Join("Resource", "IncludedTPAppForHealthCalc", joinCrit, Join.LEFT_JOIN);
                        selectQuery.addJoin(join);
                        criteria = new Criteria(Column.getColumn("PMPatchType", "TYPE"), 2, QueryConstants.EQUAL);
                        criteria = criteria.and(new Criteria(Column.getColumn("IncludedTPAppForHealthCalc", "APPLICATION_ID"), null, QueryConstants.NOT_EQUAL));
                        Criteria criteria1 = new Criteria(Column.getColumn("PMPatchType", "TYPE"), 2, QueryConstants.NOT_EQUAL);
                        criteria = criteria.or(criteria1);
                    }
                    crit = crit.and(criteria);
                }
            }
            // The whole chain replaces whatever criteria the query had up to this point, before
            // the parent's setCriteria is called below.
            selectQuery.setCriteria(crit);

            selectQuery.setDistinct(true); //to eliminate duplicate rows

            // Renders the final SQL only so it can be logged; the text is not used otherwise.
            String sQuery = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            logger.log(Level.WARNING, "Query  testing  ----- " + sQuery);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception Occured while setting criteria ",ex);
            // Rethrowing stops the parent's setCriteria from running, so a query is never handed
            // on with only part of this chain.
            throw new IllegalStateException("Criteria could not be built for the patch view", ex);
        }
        // Reached only when the try block completed, which means the criteria and the distinct
        // flag above are already on the query.
        super.setCriteria(selectQuery, viewCtx);
        logger.log(Level.FINE, "Finished AllPatchRetrieverAction.setCriteria()");

    }

}
