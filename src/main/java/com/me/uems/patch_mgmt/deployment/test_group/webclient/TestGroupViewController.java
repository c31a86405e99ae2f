/*
 * Fills in named placeholders of the test-group patch and computer views with SQL text built from
 * request parameters, the login's role and patch settings, and logs the view's final query.
 * getVariableValue matches the variable name against a chain of if checks, and most matches return
 * a join, criteria fragment, table name or id list. Names it doesn't handle, and any exception,
 * fall through to the parent's value plus a per-login restriction that only the SCRITERIA branch
 * sets. SCRITERIA builds the largest fragment: it starts from the parent's criteria and appends
 * clauses chosen by the view's unique id and the filter parameters. Fragments that refer to one
 * another, such as the PatchDetails joins and the superseded-patch criteria, read the same
 * PatchDBHandler flag, so they stay in step.
 */
package com.me.uems.patch_mgmt.deployment.test_group.webclient;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.audit.EventViewerTRAction;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * One controller serves several views and tells them apart by the view context's unique id, for
 * example testGroupPatchView, testGroupApprovedPatchView and testGroupViewForSystem, so each
 * branch below checks that id before adding clauses.
 */
public class TestGroupViewController extends DMSqlViewRetrieverAction {
    private static final Logger logger = Logger.getLogger(TestGroupViewController.class.getName());
    
    
    /**
     * Takes the query the parent builds, logs it at INFO so the fully expanded view SQL can be
     * read in the logs, and returns it unchanged.
     */
    @Override
    public String getSQLString(ViewContext viewCtx) throws Exception {
        String sQuery = super.getSQLString(viewCtx);
        logger.log(Level.INFO, "Test Group - View Query  ---- "+sQuery);
        return sQuery;
    }
    
    /**
     * Returns the text for one placeholder. Numeric request values are parsed before they are
     * concatenated, so a non-numeric value throws, and the catch block then falls back to the
     * parent's value.
     */
    @Override
    public String getVariableValue(ViewContext viewCtx, String variableName) {
        // The unique id selects which view-specific clauses apply, and the login id drives every
        // role-based restriction below.
        String uniqueID = viewCtx.getUniqueId();
        HttpServletRequest request = viewCtx.getRequest() ;
        // Stays empty unless the SCRITERIA branch fills it. It only reaches the output through the
        // fallback return at the end of the method.
        String userRestriction = "";
        try {
            Long loginID = SYMClientUtil.getLoginId(request);
            if (variableName.equals("CUST_ID")) {
                Long custID = CustomerInfoUtil.getInstance().getCustomerId();
                return custID.toString();
            }
            if (variableName.equals("SUPPORTED_PATCHES_CRIT")) {
                return "("+PatchUtil.getInstance().SupportedPatchTypesStr()+")";
            }
            // The collection id comes from the collId parameter, or else from the request
            // attribute of the same name. Round-tripping it through Long normalises it, so "007"
            // becomes "7". If both are absent, the cast result is null, toString throws, and the
            // parent's value is used.
            if (variableName.equals("COLL_ID")) {
                String collID = request.getParameter("collId");
                if(collID == null) {
                    collID = ((Long) request.getAttribute("collId")).toString();
                }
                Long collId = Long.parseLong(collID);              
                return String.valueOf(collId);
            } 
            // Runs only when a resourceId parameter is present; without it this name falls through
            // to the final return. The result is a comma-and-space list of the custom group ids
            // mapped to the resource, so groups 4 and 9 give "4, 9".
            if (variableName.equals("GRP_RES_ID") && request.getParameter("resourceId")!=null) {
            	Long resourceId = Long.parseLong(request.getParameter("resourceId"));
            	if(resourceId == null){
            		resourceId = (Long)request.getAttribute("resourceId");
            	}
            	List<Long> cgList = new ArrayList<>(Arrays.asList(CustomGroupUtil.getAllMappedCGIds(resourceId)));
            		return String.join(", ", cgList.stream().map(String::valueOf).toArray(String[]::new));
			}
            // Picks which table name the view reads download status from, based on whether direct
            // download is enabled.
            if(variableName.equals("DOWNLOAD_TABLE")) {
                if(PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                    return "BODownloadStatus";
                }
                else{
                    return "PatchStoreLocation";
                }
            }
            // Returns an extra branch-office condition on psl. An explicit remoteOfficeID
            // parameter other than "" or "-1" wins and is parsed as a Long. Otherwise the
            // condition is derived from the collection's resources only when direct download is
            // enabled; when it is disabled, no condition is added.
            if(variableName.equals("DS_JOIN")) {
                String remoteOfficeID = request.getParameter("remoteOfficeID");
                if(remoteOfficeID != null && !remoteOfficeID.equals("") && !remoteOfficeID.equals("-1")){
                    Long branchOfficeId = Long.parseLong(request.getParameter("remoteOfficeID"));
                    String crit=" AND psl.BRANCH_OFFICE_ID="+branchOfficeId;
                    return crit;
                }
                else{
                    if(!PatchUtil.getInstance().isDSDirectDownloadEnabled()){
                        return "";
                    }
                    String collectionID = request.getParameter("collId");
                    if(collectionID == null) {
                        collectionID = ((Long) request.getAttribute("collId")).toString();
                    }
                    // A login that does not manage all computers is limited to the branch offices
                    // mapped to it, through the extra join and criterion below.
                    Boolean isAllManagedUser = DCCoreUserHandler.isUserManagingAllComputers(loginID);
                    // Finds the branch offices of every resource in the collection by joining
                    // CollnToResources to BranchMemberResourceRel and then to BranchOfficeDetails.
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("CollnToResources"));
                    sq.addJoin(new Join("CollnToResources", "BranchMemberResourceRel", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
                    sq.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                    sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
                    sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));        
                    Criteria crit = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Long.parseLong(collectionID), QueryConstants.EQUAL);
                    if(!isAllManagedUser) {
                        sq.addJoin(new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
                        crit = crit.and(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
                    }
                    sq.setCriteria(crit);
                    DataObject dobj = SyMUtil.getPersistence().get(sq);
                    // When no branch office matches, the fragment limits psl to rows with no
                    // branch office.
                    if(dobj.isEmpty()) {
                        return " AND psl.BRANCH_OFFICE_ID IS NULL";
                    }
                    else {
                        // Builds a comma-separated id list without a leading comma. Offices 3 and
                        // 7 yield " AND psl.BRANCH_OFFICE_ID IN (3,7)". If no row is returned,
                        // control continues to the later checks and ends at the parent's value.
                        Iterator iterator = dobj.getRows("BranchOfficeDetails");
                        Row row;
                        StringBuilder remoteOfficeList=null;
                        while(iterator.hasNext()) {
                            row = (Row) iterator.next();
                            if(remoteOfficeList==null)
                            {
                                remoteOfficeList=new StringBuilder();
                                remoteOfficeList.append((row.get("BRANCH_OFFICE_ID")).toString());
                            }
                            else
                            {
                                remoteOfficeList.append("," + (row.get("BRANCH_OFFICE_ID")).toString());
                            }
                        }
                        if(remoteOfficeList!=null && !remoteOfficeList.equals(""))
                            return " AND psl.BRANCH_OFFICE_ID IN (" + remoteOfficeList + ")";
                    }
                }
            }
            // With no downloadStatusId, or with "-1", the fragment matches the two default
            // statuses. Any other value is parsed as an int, so "5" gives " =5", and non-numeric
            // text falls back through the catch block.
            if(variableName.equals("DOWNLOAD_PENDING_CRITERIA")) {
                String downloadStatus = request.getParameter("downloadStatusId");
                if(downloadStatus == null || "-1".equals(downloadStatus)) {
                    return " IN (223,246)";
                } else {
                    int downloadStatusVal = Integer.parseInt(downloadStatus);
                    return " ="+downloadStatusVal;
                }
            }
            // The parent's criteria is the base, and each applicable filter is appended with " and
            // ", so the order below fixes only the order of clauses, not their meaning.
            if (variableName.equals("SCRITERIA")) {
                String crit= super.getVariableValue(viewCtx,variableName);
                // This restriction is only used if a later step throws. The normal return path
                // adds the same login criterion again in the testGroupViewForSystem block.
                if (uniqueID.equalsIgnoreCase("testGroupViewForSystem") && !DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
                    userRestriction = " and " + new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL).toString();
                }
                // For the approved-patch view, only approvals made on or after the collection's
                // creation time with status 211 are kept. This depends on the coll alias added by
                // the COLL_JOIN placeholder for the same view.
                if (uniqueID.equalsIgnoreCase("testGroupApprovedPatchView")) {
                    crit = crit+" and cps.UPDATED_TIME >=coll.CREATION_TIME";
                    crit = crit+" and cps.STATUS_ID=211";
                    
                    // With the superseded-patch extension, a patch is kept if it was released on
                    // or after the cutoff from getSupersededMonthsInMills, or if it is not
                    // superseded and has type status 0. Without the extension, only the supported
                    // patch types are kept.
                    if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
                        crit = crit + String.format(" AND (PatchDetails.RELEASEDTIME >= %d OR (Patch.ISSUPERCEDED = 0 AND PMPatchType.STATUS = 0))", PatchDBHandler.getSupersededMonthsInMills());
                    }else{
                        crit = crit+" AND PMPatchType.STATUS IN ("+PatchUtil.getInstance().SupportedPatchTypesStr()+")";
                    }
                    
                    String period = request.getParameter("period");
                    String startDateStr = request.getParameter("startDate");
                    String endDateStr = request.getParameter("endDate");
                    Hashtable startEndDates = null;
                    // A named period other than "" or "-1" takes precedence over explicit dates.
                    // Otherwise the startDate and endDate strings are converted in the login
                    // user's time zone.
                    if (period != null && !period.equals("") && !period.equals("-1")) {
                        startEndDates = Utils.getStartAndEndDates(period, true);
                    }
                    
                    Long startDate;
                    Long endDate;
                    if (startEndDates != null) {
                        startDate = (Long)(startEndDates).get("startDate");
                        endDate = (Long)(startEndDates).get("endDate");

                    } else {
                        startDate = DateTimeUtil.dateInLonginUserTimeZone(startDateStr, EventViewerTRAction.dateFormat);
                        endDate = DateTimeUtil.dateInLonginUserTimeZone(endDateStr, EventViewerTRAction.dateFormat);
                        } 
                    // A value of -1 from either source leaves that side of the range open, so only
                    // the bounds that are present narrow cps.UPDATED_TIME.
                    if (startDate != -1) {
                        crit = crit + " and cps.UPDATED_TIME >= " + startDate;
                    }
                    if (endDate != -1) {
                        crit = crit + " and cps.UPDATED_TIME <= " + endDate;
                    }

                    // toNumericIdList reduces the list to parsed numbers, so "12, 34" becomes
                    // "12,34", and any non-numeric entry sends the whole variable to the fallback
                    // value.
                    if (request.getParameter("patchList") != null) {
                        String patches = request.getParameter("patchList");
                        if (patches != null && !patches.equals("")) {
                            patches = toNumericIdList(patches);
                            crit += " and Patch.PATCHID IN (" + patches + ")";
                        }
                    }
                    // When isWindowConfigured is absent, a status other than -1 filters by
                    // equality. When it is present, -1 maps to the two default statuses, 246 stays
                    // a single match, and any other value is paired with 246, so 223 gives
                    // IN(223,246).
                    if (request.getParameter("downloadStatus") != null) {
                    	String isWindowConfigured = request.getParameter("isWindowConfigured");
                        int downloadStatus = Integer.parseInt(request.getParameter("downloadStatus"));
                        if(isWindowConfigured == null){
                            if (downloadStatus !=-1) {
                                crit = crit + " and psl.STATUS_ID=" + downloadStatus;
                            }
                        }else if(downloadStatus !=-1 && downloadStatus !=246){
                            crit = crit + " and psl.STATUS_ID IN("+downloadStatus+","+246+")";
                        } else if(downloadStatus == -1){
                            crit = crit + " and psl.STATUS_ID IN (223,246)";
                        } else{
                            crit = crit + " and psl.STATUS_ID=" + downloadStatus;
                        }
                    }
                }
                // For the four patch views, a row is kept only if at least one of the missing,
                // failed or installed counts is non-null.
                if (uniqueID.equalsIgnoreCase("testGroupPatchView") || uniqueID.equalsIgnoreCase("testGroupUnapprovedPatchView") || uniqueID.equalsIgnoreCase("testGroupPatchViewForMail") || uniqueID.equalsIgnoreCase("testGroupUnapprovedPatchViewForMail")) {
                    crit = crit + " and (q1.MISSING IS NOT NULL or q2.FAILED IS NOT NULL or q3.INSTALLED IS NOT NULL)";
                }
                if (uniqueID.equalsIgnoreCase("testGroupPatchView") || uniqueID.equalsIgnoreCase("testGroupUnapprovedPatchView") || uniqueID.equalsIgnoreCase("testGroupPatchViewForMail") || uniqueID.equalsIgnoreCase("testGroupUnapprovedPatchViewForMail")) {
                    // Applies the same superseded-patch choice as the approved view. In the
                    // non-extension case, it also excludes every superseded patch.
                    if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
                        crit = crit + String.format(" AND (PatchDetails.RELEASEDTIME >= %d OR (Patch.ISSUPERCEDED = 0 AND PMPatchType.STATUS = 0))",PatchDBHandler.getSupersededMonthsInMills());
                    }else{
                        crit = crit + " AND Patch.ISSUPERCEDED = 0 AND PMPatchType.STATUS in ("+PatchUtil.getInstance().SupportedPatchTypesStr()+")";
                    }
                    // The mail variants skip the approval filter. For the others, only an
                    // approveStatus of exactly "211" selects approved rows; any other value, or no
                    // parameter, selects rows with no approval status.
                    if(!uniqueID.equalsIgnoreCase("testGroupPatchViewForMail") && !uniqueID.equalsIgnoreCase("testGroupUnapprovedPatchViewForMail")) {
                        if (request.getParameter("approveStatus") != null) {
                            String approveStatus = request.getParameter("approveStatus");
                            if (approveStatus.equals("211")) {
                                crit = crit + " and cps.STATUS_ID = 211";
                            } else {
                                crit = crit + " and cps.STATUS_ID IS NULL";
                            }
                        } else {
                            crit = crit + " and cps.STATUS_ID IS NULL";
                        }
                    }
                    if (request.getParameter("patchList") != null) {
                        String patches = request.getParameter("patchList");
                        if (patches != null && !patches.equals("")) {
                            patches = toNumericIdList(patches);
                            crit += " and Patch.PATCHID IN (" + patches + ")";
                        }
                    }
                    // The unapproved views take no download-status clause. The other views follow
                    // the same isWindowConfigured rules as the approved view, except that a status
                    // paired with the window setting is matched alone, not together with 246.
                    if("testGroupUnapprovedPatchView".equalsIgnoreCase(uniqueID) || "testGroupUnapprovedPatchViewForMail".equalsIgnoreCase(uniqueID)) {

                    } else {
                        if (request.getParameter("isWindowConfigured") != null){
                            if (request.getParameter("downloadStatus") == null ||  Integer.parseInt(request.getParameter("downloadStatus")) == -1) {
                                                crit = crit + " and psl.STATUS_ID IN (223,246)";
                            } else {
                                    int downloadStatus = Integer.parseInt(request.getParameter("downloadStatus"));
                                    crit = crit + " and psl.STATUS_ID=" + downloadStatus;
                            }
                        }else if(request.getParameter("downloadStatus") != null) {
                            int downloadStatus = Integer.parseInt(request.getParameter("downloadStatus"));
                                    if(downloadStatus !=-1)
                                    {
                                        crit = crit + " and psl.STATUS_ID="+downloadStatus;
                                    }
                            
                        }
                    }
                    // Values other than 0 and 1 add no clause.
                    if (request.getParameter("installStatus") != null) {
                        int patchDepStatus = Integer.parseInt(request.getParameter("installStatus"));
                        // 0: computers with missing patches, 1: computers with failed patches
                        if (patchDepStatus == 0) {
                            crit = crit + " and (q3.INSTALLED IS NULL and q2.FAILED IS NULL)";
                        } else if(patchDepStatus == 1) {
                            crit = crit + " and q2.FAILED > 0";
                        }
                    }
                }
                // For both patchType and severity, -1 means no filter. Any other value must parse
                // as an int.
                if (request.getParameter("patchType") != null) {
                    int patchType = Integer.parseInt(request.getParameter("patchType"));
                    if (patchType != -1) {
                        crit = crit + " and PMPatchType.TYPE=" + patchType;
                    }
                }
                if (request.getParameter("severity") != null) {
                    int severity = Integer.parseInt(request.getParameter("severity"));
                    if (severity != -1) {
                        crit = crit + " and Patch.SEVERITYID=" + severity;
                    }
                }
                if (request.getParameter("patchStatus") != null) {
                    String patchStatus = request.getParameter("patchStatus");
                    int patchStatusVal=-1;
                    if (patchStatus.equalsIgnoreCase("missing")) {
                        patchStatusVal = 201;
                    } else if (patchStatus.equalsIgnoreCase("installed")) {
                        patchStatusVal = 202;
                    } else if (patchStatus.equalsIgnoreCase("failed")) {
                        patchStatusVal = 206;
                    }                    
                }
               
                // In the computer view, each filter is skipped for its "all" marker: "-1" for
                // deploy status, branch office and live status, and "all" for domain. The domain
                // is the only text value; it is run through DMIAMEncoder before it is placed
                // inside quotes.
                if (uniqueID.equalsIgnoreCase("testGroupViewForSystem")) {
                    if (!DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
                        String cUser = new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL).toString();
                        crit +=" and "+cUser;
                    }
                    String deployStatus = request.getParameter("deployStatus");
                    if(deployStatus!=null && !deployStatus.equals("-1")){
                        int deployStatusInt = Integer.parseInt(deployStatus);
                        crit +=" and ctr.STATUS = "+deployStatusInt;
                   }
                    String domain = request.getParameter("domain");
                    if(domain!=null && !"all".equals(domain)) {
                        domain = DMIAMEncoder.encodeSQLForNonPatternContext(domain);
                        crit += " and r.DOMAIN_NETBIOS_NAME = '" + domain + "'";
                    }
                    String branchId = request.getParameter("branchOffice");
                    if(branchId!=null && !branchId.equals("-1")){
                          crit +=" and bmr.BRANCH_OFFICE_ID = " + Long.parseLong(branchId);
                    }
                    String liveStatus = request.getParameter("liveStatus");
                    if(liveStatus!=null && !liveStatus.equals("-1")){
                        int liveStatusInt = Integer.parseInt(liveStatus);
                        String liveStatusCrit = new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), (Object)liveStatusInt, QueryConstants.EQUAL).toString();
                        crit +=" and "+liveStatusCrit;
                    }
                 }
                // For these two views, a downloadStatus parameter returns early without the
                // language clause. Otherwise rows are limited to language 0 or the default patch
                // language.
                if(uniqueID.equalsIgnoreCase("testGroupPatchView") || uniqueID.equalsIgnoreCase("testGroupApprovedPatchView") ){
                    if (request.getParameter("downloadStatus") != null) {
                        return crit;
                    }
                int languageid = PatchUtil.getInstance().getPatchDefaultLanguageId();
                crit = crit + " and ppl.LANGUAGEID IN (0," + languageid + ") ";
                }
                return crit;
            }
            
            // "(1=1)" is a neutral condition for logins that manage all computers. Other logins
            // are limited to their mapped resources through UserResourceMapping.LOGIN_ID.
            if (variableName.equals("SCRITERIA1")) {
                String crit = "(1=1)";
                if (!DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
                    crit = new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL).toString();
                }
                return crit;
            }
            if (variableName.equals("LANG_JOIN_CRIT")) {
                int languageid = PatchUtil.getInstance().getPatchDefaultLanguageId();
                String criteria = "and ppl.LANGUAGEID IN (0,"+languageid+") ";
                return criteria;
            }
            // The join is added under the same role check that SCRITERIA1 and SCRITERIA use for
            // their UserResourceMapping criterion, so restricted logins get both.
            if (variableName.equals("RBCA_JOIN")) {
                String rbcaJoinStr = "";
                if (!DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer")) {
                    rbcaJoinStr="INNER JOIN UserResourceMapping on r.RESOURCE_ID = UserResourceMapping.RESOURCE_ID ";
                }
                return rbcaJoinStr;
            }
            
            // Only the approved-patch view gets the Collection join that supplies the coll alias
            // used by its SCRITERIA clause.
            if (variableName.equals("COLL_JOIN") && uniqueID.equalsIgnoreCase("testGroupApprovedPatchView")) {
                return "INNER JOIN Collection coll on ctp.COLLECTION_ID=coll.COLLECTION_ID";
            }
            // Limits affected-patch rows to the current customer's scopes. If no customer id is
            // set, it is looked up from the collId parameter's collection.
            if (variableName.equals("CUST_AFF_JOIN") && (uniqueID.equals("testGroupPatchView") || uniqueID.equalsIgnoreCase("testGroupUnapprovedPatchView") || uniqueID.equalsIgnoreCase("testGroupPatchViewForMail") || uniqueID.equalsIgnoreCase("testGroupUnapprovedPatchViewForMail"))) {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                if(customerId == null){
                    String collIdStr = request.getParameter("collId");
                    if(collIdStr!=null){
                        Long collId = Long.valueOf(collIdStr);
                            customerId = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collId);
                         }
                    }
                    return "INNER JOIN ScopeAffPatchStatus on  ctp.PATCHID=ScopeAffPatchStatus.PATCH_ID INNER JOIN CustomerScopeRel on ScopeAffPatchStatus.SUMMARY_SCOPE_ID =CustomerScopeRel.SUMMARY_SCOPE_ID AND CustomerScopeRel.CUSTOMER_ID="+customerId;
               }
            
            // Each PATCH_JOINn adds PatchDetails as pdn only when the extension is enabled. The
            // matching SUPERSEDED_CRITERIAn refers to pdn only under that same flag, so the alias
            // exists whenever the criteria use it.
            if (variableName.equals("PATCH_JOIN1")) {
                return PatchDBHandler.isSupersededPatchesExtensionSupported() ? "INNER JOIN PatchDetails pd1 ON p1.PATCHID = pd1.PATCHID" : "";
            }
            if (variableName.equals("PATCH_JOIN2")) {
                return PatchDBHandler.isSupersededPatchesExtensionSupported() ? "INNER JOIN PatchDetails pd2 ON p2.PATCHID = pd2.PATCHID" : "";
            }
            if (variableName.equals("PATCH_JOIN3")) {
                return PatchDBHandler.isSupersededPatchesExtensionSupported() ? "INNER JOIN PatchDetails pd3 ON p3.PATCHID = pd3.PATCHID" : "";
            }
            // With the extension, superseded patches released on or after the cutoff still
            // qualify. Without it, only non-superseded patches qualify.
            if (variableName.equals("SUPERSEDED_CRITERIA1")) {
                if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
                    return String.format("(pd1.RELEASEDTIME >= %d OR (p1.ISSUPERCEDED = 0))", PatchDBHandler.getSupersededMonthsInMills());
                }
                return "p1.ISSUPERCEDED = 0";
            }
            if (variableName.equals("SUPERSEDED_CRITERIA2")) {
                if(PatchDBHandler.isSupersededPatchesExtensionSupported()){
                    return String.format("(pd2.RELEASEDTIME >= %d OR (p2.ISSUPERCEDED = 0))", PatchDBHandler.getSupersededMonthsInMills());
                }
                return "p2.ISSUPERCEDED = 0";
            }
            if (variableName.equals("SUPERSEDED_CRITERIA3")) {
                if(!PatchDBHandler.isSupersededPatchesExtensionSupported()){
                    return "p3.ISSUPERCEDED = 0";
                }
                return String.format("(pd3.RELEASEDTIME >= %d OR (p3.ISSUPERCEDED = 0))", PatchDBHandler.getSupersededMonthsInMills());
            }
        } catch(Exception e) {
            // Parse and cast failures land here. The stack trace is printed and the parent's value
            // is used instead, keeping any per-login restriction already found.
            e.printStackTrace();
        } 
        // Reached for unhandled names, for matched branches that return nothing, and after any
        // exception.
        return super.getVariableValue(viewCtx, variableName) + userRestriction;
    }

    /**
     * Turns a comma-separated id list into canonical Long text, so " 5,06 " becomes "5,6".
     * String.split drops trailing empty pieces, so "1,2," gives "1,2". An empty middle piece or
     * non-numeric text throws NumberFormatException to the caller.
     */
    private static String toNumericIdList(String values) {
        StringBuilder ids = new StringBuilder();
        for (String value : values.split(",")) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(Long.parseLong(value.trim()));
        }
        return ids.toString();
    }
}
