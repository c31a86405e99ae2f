/*
 * Builds the database query behind a detailed patch-status table view, whose rows pair a patch
 * with an affected computer and carry approval, deployment and machine details. getSelectQuery
 * nests a base query (patches, affected computers, customer approval and install records) as a
 * derived table named "baseQuery" inside an outer query. That outer query joins lookup tables for
 * labels, OS, branch, network and agent data, and both are handed to the inherited join
 * rearrangement together with a flat reference query. setCriteria takes the base query back out of
 * the outer query, adds joins, filters and sort columns from request parameters and saved filters,
 * and swaps the collection-name column for a case expression. The "baseQuery" alias and the
 * "Table.COLUMN" aliases of the inner columns are shared by every builder, so a column renamed in
 * one must be renamed in the others. Failures are logged and swallowed, so callers can receive a
 * null or partly built query.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supplies the nested select query and its request-driven filters to the inherited meta-query view
 * handling, overriding the parent's criteria hook.
 */
public class DetailedPatchAuditTRAction extends DCMetaQueryVRAction {

    private static final Logger LOGGER = Logger.getLogger(DetailedPatchAuditTRAction.class.getName());

    /**
     * Builds the nested query for the view. The VMP professional check sits before the try block,
     * so for the view id "patchAuditDetailView$" (exact, case-sensitive match) the
     * RuntimeException reaches the caller instead of being logged. Inside the try, any failure is
     * logged and the method returns whatever metaQuery held at that moment: null if getMetaQuery
     * had not yet returned, otherwise the outer query without rearrangement.
     */
    public SelectQuery getSelectQuery(Object customViewId, final ViewContext viewCtx) throws Exception {
        if (PatchFeatureFlags.getInstance().isVMPProfessional() && viewCtx.getUniqueId().equals("patchAuditDetailView$")) {
        	throw new RuntimeException("You are not authorized to access the specified View.");
		}
        SelectQuery metaQuery = null;
        try {
            SelectQuery subQuery = getBaseQuery(viewCtx);

            //flag auto approval if manual approval disabled
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // Reads the per-customer approval setting. When manual approval is off, the request
            // gets an "autoApproval" attribute set to true; when it is on, the attribute is left
            // unset rather than set to false.
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
            if(!isManualApprovedEnabled) {
                viewCtx.getRequest().setAttribute("autoApproval", true);
            }
            
            // The alias "baseQuery" must equal the table name hard-coded in every outer column of
            // getMetaQuery and setCriteria, which read inner columns as ("baseQuery",
            // "Patch.PATCHID") and so on.
            DerivedTable baseQueryDtab = new DerivedTable("baseQuery", subQuery);
            metaQuery = getMetaQuery(baseQueryDtab);
            SelectQuery referenceQuery = getReferenceQuery();
            // rearrangeJoins is inherited. It receives the nested meta query along with the flat
            // reference query that joins the same tables directly from Patch. A null result leaves
            // the nested query in place.
            SelectQuery interChangedQuery = rearrangeJoins(metaQuery, referenceQuery, viewCtx);  //rearranges innerjoin and leftjoins
            
            if (interChangedQuery != null) {
                metaQuery = interChangedQuery;
            } 
        } catch(Exception e) {
            // Only the exception's string form is logged, without a stack trace.
            LOGGER.log(Level.SEVERE, "Error While forming meta query: "+e);
        }
        return metaQuery;
    }
    
    /**
     * Narrows the query for one request. Nearly all filters go onto the inner base query, so they
     * restrict rows before the outer lookup joins run, while sorting and search go through
     * inherited helpers on the outer query. Any exception, such as a non-numeric selectedPatchId,
     * is logged and the method returns. Because subQuery.setCriteria runs only near the end, an
     * early failure leaves none of the criteria built here attached.
     */
    @Override
	public void setCriteria(SelectQuery metaQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // Fetches the inner query through the inherited helper. Every join, column and
            // criterion below is added to it rather than to the outer query, except where
            // metaQuery is named.
            SelectQuery subQuery = getBaseQueryFromMetaQuery(metaQuery);
            // A second DerivedTable under the same "baseQuery" alias. It is used only as the left
            // side of the DCUsersCollectionMapping join added to the outer query.
            DerivedTable subQueryTable = new DerivedTable("baseQuery", subQuery);//baseQuery -> subQuery
            Column collectionName = Column.getColumn("Collection", "COLLECTION_NAME");
            // The "getCount" transient state, compared case-insensitively after toString, marks a
            // count-only pass, for which the collection and deployer joins, columns and sort are
            // skipped. A missing value counts as not "true".
            Object getCountViewCtxValue = viewCtx.getTransientState("getCount");
            String getCount = getCountViewCtxValue == null ? "" : getCountViewCtxValue.toString().toLowerCase(Locale.ROOT);
            if (!getCount.equals("true")) {
                String columnName = request.getParameter("_SB");
                String sortOrder = request.getParameter("_SO");
                // Sort direction is descending unless _SO is exactly "A" or "ASC". A missing or
                // lower-case value gives descending.
                boolean isAsc = false;
                if ((sortOrder != null) && (sortOrder.equals("A") || sortOrder.equals("ASC"))) {
                    isAsc = true;
                }
                // Without an explicit _SB, the default sort column is read from field index 13 of
                // the view's ACTableViewConfig row.
                if (columnName == null) {
                    Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
                    columnName = (String)tableRow.get(13);
                }
                // Reassigned with the "Collection.COLLECTION_NAME" alias, so the select column,
                // the sort column and the later removeSelectColumn all refer to this aliased form.
                collectionName = Column.getColumn("Collection", "COLLECTION_NAME", "Collection.COLLECTION_NAME");

                // The three left joins chain InstallPatchStatus to Collection, Collection to
                // DCUsersCollectionMapping, and that to AaaUser under the alias "Deployer".
                // Because they are left joins, rows without a deployment collection or a mapped
                // user are kept, with null collection and deployer names.
                subQuery.addJoin(new Join(Table.getTable("InstallPatchStatus"), Table.getTable("Collection"), new String[]{ "COLLECTION_ID" }, new String[]{ "COLLECTION_ID" }, Join.LEFT_JOIN));
                subQuery.addJoin(new Join(Table.getTable("Collection"), Table.getTable("DCUsersCollectionMapping"), new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN));
                subQuery.addJoin(new Join(Table.getTable("DCUsersCollectionMapping"), Table.getTable("AaaUser", "Deployer"), new String[] { "DC_USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
                subQuery.addSelectColumn(collectionName);
                subQuery.addSelectColumn(new Column("Collection", "COLLECTION_ID", "Collection.COLLECTION_ID"));
                // Each inner column gets a matching outer column that reads it from "baseQuery" by
                // its alias string; an outer column whose alias is missing from the inner select
                // list would have nothing to refer to.
                metaQuery.addSelectColumn(new Column("baseQuery", "Collection.COLLECTION_NAME", "Collection.COLLECTION_NAME"));
                subQuery.addSelectColumn(new Column("Deployer", "FIRST_NAME", "Deployer.FIRST_NAME"));
                metaQuery.addSelectColumn(new Column("baseQuery", "Deployer.FIRST_NAME", "Deployer.FIRST_NAME"));
                // Joins DCUsersCollectionMapping in the outer query on the collection id, which
                // the column added just above carries out of the derived table.
                metaQuery.addJoin(new Join(subQueryTable, Table.getTable("DCUsersCollectionMapping"), new String[] { "Collection.COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN));

                // Only these two columns are sorted inside the inner query; any other sort column
                // is left to setColumnSort on the outer query. The match ignores case, so
                // "deployer.first_name" also sorts by deployer name.
                if ((columnName != null) && (columnName.equalsIgnoreCase("Collection.COLLECTION_NAME") || columnName.equalsIgnoreCase("Deployer.FIRST_NAME"))) {
                    if (columnName.equalsIgnoreCase("Deployer.FIRST_NAME")) {
                        subQuery.addSortColumn(new SortColumn("Deployer", "FIRST_NAME", isAsc));
                    } else {
                        subQuery.addSortColumn(new SortColumn(collectionName, isAsc));
                    }
                }
            }
            // Every view is limited to the current customer's computers; each later filter is
            // ANDed onto this criterion.
            Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            // With the superseded-patch extension on, the three named views (matched ignoring
            // case) use the extension's criterion, which also ensures PatchDetails is joined. Any
            // other view, or any view with the extension off, keeps only patches with ISSUPERCEDED
            // 0, a supported patch type and PMPatchLocation TYPE 0.
            if(PatchDBHandler.isSupersededPatchesExtensionSupported() &&
                    (viewCtx.getUniqueId().equalsIgnoreCase("detailedApplicableFilterView") || viewCtx.getUniqueId().equalsIgnoreCase("missingDetailView") || viewCtx.getUniqueId().equalsIgnoreCase("installedDetailView"))) {
                criteria = criteria.and(this.getPatchBySupportedSupersedeMonthsAndLatest(subQuery));
            } else {
                criteria = criteria.and(new Criteria(new Column("Patch", "ISSUPERCEDED"), (Object) 0, QueryConstants.EQUAL));
                // The whole result of SupportedPatchTypes() is passed as the single value of an IN
                // comparison on PMPatchType.STATUS.
                criteria = criteria.and(new Criteria(new Column("PMPatchType", "STATUS"), (Object) PatchUtil.getInstance().SupportedPatchTypes(), QueryConstants.IN)).and(new Criteria(new Column("PMPatchLocation", "TYPE"), (Object) 0, QueryConstants.EQUAL));
            }
            String viewName = viewCtx.getUniqueId();
            String selectedPatchId = request.getParameter("selectedPatchId");
            // "-1" (any case) means no patch filter. Any other value must parse as an int,
            // otherwise Integer.valueOf throws and the outer catch abandons the rest of the
            // filters.
            if (selectedPatchId != null && !selectedPatchId.equalsIgnoreCase("-1")) {
                criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), (Object) Integer.valueOf(selectedPatchId), QueryConstants.EQUAL));
            }
            String selectedResourceId = request.getParameter("selectedResourceId");
            // Same "-1" convention for the resource filter, with the value parsed as a long.
            if (selectedResourceId != null && !selectedResourceId.equalsIgnoreCase("-1")) {
                criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), (Object) Long.valueOf(selectedResourceId), QueryConstants.EQUAL));
            }
            String selectedStatus = request.getParameter("selectedStatus");
            String status = request.getParameter("status");
            // A non-empty "status" parameter takes precedence over "selectedStatus"; for example,
            // status=failed with selectedStatus=installed filters for failed rows.
            if (status != null && !status.isEmpty()) {
                selectedStatus = status;
            }
            // Status names match ignoring case, and an empty or unrecognised name adds no status
            // filter. "missing" and "failed" both compare STATUS_ID with 202; "failed" also
            // requires DEPLOY_STATUS_ID 206.
            if (selectedStatus != null && !selectedStatus.equalsIgnoreCase("")) {
                if (selectedStatus.equalsIgnoreCase("missing")) {
                    criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), (Object) 202, QueryConstants.EQUAL));
                }
                else if (selectedStatus.equalsIgnoreCase("installed")) {
                    criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), (Object) 201, QueryConstants.EQUAL));
                }
                else if (selectedStatus.equalsIgnoreCase("failed")) {
                    criteria = criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"), (Object) 202, QueryConstants.EQUAL));
                    criteria = criteria.and(new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), (Object) 206, QueryConstants.EQUAL));
                }
            }
            String domain = request.getParameter("domain");
            // The literal "all" (case-sensitive) turns the domain filter off. Any other value is
            // URL-decoded as UTF-8 before being compared with the computer's NetBIOS domain name.
            if (domain != null && !"all".equals(domain)) {
                domain = URLDecoder.decode(domain, "UTF-8");
                Criteria domainCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), (Object) domain, QueryConstants.EQUAL, false);
                if (criteria != null) {
                    criteria = criteria.and(domainCrit);
                }
                else {
                    criteria = domainCrit;
                }
            }
            String branchId = request.getParameter("branchId");
            String branchOffice = request.getParameter("branchOffice");
            // A non-empty "branchOffice" overrides "branchId". An empty string or "-1" adds
            // nothing. Otherwise the inner join to BranchMemberResourceRel drops computers outside
            // any branch, and the criterion keeps those in the given branch; a non-numeric id
            // makes new Long throw into the outer catch.
            if (branchOffice != null && !branchOffice.isEmpty()) {
                branchId = branchOffice;
            }
            if (branchId != null && !branchId.equals("") && !branchId.equals("-1")) {
                subQuery.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), (Object) new Long(branchId), QueryConstants.EQUAL);
                if (criteria != null) {
                    criteria = criteria.and(branchCrit);
                }
                else {
                    criteria = branchCrit;
                }
            }
            String customGpStr = request.getParameter("customGroup");
            // "all" means every computer; any other value must parse as a long. The inner join
            // matches Resource.RESOURCE_ID to MEMBER_RESOURCE_ID, so only members of that custom
            // group remain.
            if (customGpStr != null && !"all".equals(customGpStr)) {
                Long customGroupID = Long.valueOf(customGpStr);
                subQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, Join.INNER_JOIN));
                Criteria customGpCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), (Object) customGroupID, QueryConstants.EQUAL);
                if (criteria == null) {
                    criteria = customGpCriteria;
                }
                else {
                    criteria = criteria.and(customGpCriteria);
                }
            }
            String selectedCollnId = request.getParameter("collectionID");
            // "-1" turns the collection filter off. Otherwise a computer is kept only if
            // CollnToResources links its resource id from AffectedPatchStatus to the given
            // collection.
            if (selectedCollnId != null && !selectedCollnId.equalsIgnoreCase("-1")) {
                subQuery.addJoin(new Join("AffectedPatchStatus", "CollnToResources", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), (Object) Long.valueOf(selectedCollnId), QueryConstants.EQUAL));
            }
            // The filter JSON is taken, in order, from the "criteriaJSON" parameter, then the
            // saved filter named by dcViewFilterID (which must be numeric), then the view's stored
            // "criteriaJSON" state unless isDCViewFilterReset is present. Sending
            // isDCViewFilterReset with neither of the others leaves no filter JSON.
            String criteriaJSONString = request.getParameter("criteriaJSON");
            String dcViewFilterID = request.getParameter("dcViewFilterID");
            if (dcViewFilterID != null && criteriaJSONString == null) {
                criteriaJSONString = String.valueOf(DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(dcViewFilterID)).dcViewFilterMapper());
            }
            String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
            criteriaJSONString = ((criteriaJSONString == null) && (isDCViewFilterReset == null)) ? (String) viewCtx.getStateParameter("criteriaJSON"): criteriaJSONString;
            boolean isLangFilterAvailable = false;
            boolean isDownloadStatusFilterAvailable = false;
            boolean isDSDownloadStatusFilterAvailable = false;
            if (criteriaJSONString != null && !criteriaJSONString.equals("")) {
                // The JSON is URL-decoded and must hold a "criteria" array. getJSONArray throws a
                // JSONException when it is absent, which ends processing in the outer catch.
                criteriaJSONString = URLDecoder.decode(criteriaJSONString, "UTF-8");
                LOGGER.log(Level.INFO, "criteriaJSON for detailed view  ----- " + criteriaJSONString);
                JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
                JSONArray criteriaArray = criteriaJSON.getJSONArray("criteria");
                // Only two filters are looked for here: the computer language filter, and the
                // patch download status filter on PatchStoreLocation.
                isLangFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "dc.common.COMPUTER", "LANGUAGEID");
                isDownloadStatusFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray, "desktopcentral.common.patch", "STATUS_ID", "PatchStoreLocation");
                // The download-status filter needs PatchStoreLocation in the inner query. It is
                // left-joined on patch id with STATUS_ID 221 inside the join condition, so patches
                // with no matching store row still appear, with nulls.
                if (isDownloadStatusFilterAvailable) {
                    Criteria joinCrit1 = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"),Column.getColumn("PatchStoreLocation", "PATCHID"), QueryConstants.EQUAL);
                    Criteria joinCrit2 = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), (Object) 221, QueryConstants.EQUAL);
                    Criteria joinCriteria = joinCrit1.and(joinCrit2);
                    // When a language filter is also present, the join accepts store rows whose
                    // LANGUAGEID is in the filtered list or equals 0.
                    if (isLangFilterAvailable) {
                        Criteria langCrit = new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), (Object) PatchFilterUtil.getInstance().getLangListFromJSON(criteriaArray), QueryConstants.IN);
                        Criteria mutliLangCrit = new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), (Object) 0, QueryConstants.EQUAL);
                        langCrit = langCrit.or(mutliLangCrit);
                        joinCriteria = joinCriteria.and(langCrit);
                    }
                    // Added to the inner query, where PMPatchLocation is already joined, because
                    // the join condition refers to PMPatchLocation.PATCHID.
                    Join patchStoreLocationJoin = new Join("PMPatchLocation", "PatchStoreLocation", joinCriteria, Join.LEFT_JOIN);
                    subQuery.addJoin(patchStoreLocationJoin);
                }
            }
            // Without a language filter, the patch location language is restricted with operator
            // code 8 against the pair {0, default language id}. With a language filter, this
            // criterion is not added.
            if (!isLangFilterAvailable) {
                criteria = criteria.and(Column.getColumn("PMPatchLocation", "LANGUAGEID"), (Object) new Integer[] { 0, PatchUtil.getInstance().getPatchDefaultLanguageId() }, 8);
            }
            // Every criterion gathered above is set on the inner query in this one call.
            subQuery.setCriteria(criteria);
            // Sets type code 12 on each select column present at this point; the case expression
            // added at the end is not among them.
            for (Column column : subQuery.getSelectColumns()) {
                column.setType(12);
            }
            /* Search logic */
            if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
                this.setSearchCriteria(metaQuery, viewCtx);
            }
            // The parent's criteria handling is given the inner query, not the outer one, so it
            // works inside the derived table alongside the filters above.
            super.setCriteria(subQuery, viewCtx);
            // Sorting goes through the inherited helper on the outer query.
            setColumnSort(metaQuery, viewCtx);
            setSearchCriteria(metaQuery, viewCtx);
            // Builds the displayed collection name. When an install record names a collection but
            // the Collection left join found no row, it shows "Configuration has been deleted by
            // the user"; otherwise it shows the real name, which is null when there is no install
            // record.
            CaseExpression caseExpression = new CaseExpression("COLLECTION_NAME");
            Criteria insPatchStatus = new Criteria(Column.getColumn("InstallPatchStatus", "COLLECTION_ID"), (Object) null, QueryConstants.NOT_EQUAL);
            Criteria collnTable = new Criteria(Column.getColumn("Collection", "COLLECTION_NAME"), (Object) null, QueryConstants.EQUAL);
            caseExpression.addWhen(insPatchStatus.and(collnTable), (Object) "Configuration has been deleted by the user");
            Column colName = new Column("Collection", "COLLECTION_NAME");
            caseExpression.elseVal(colName);
            // The case expression takes over the "Collection.COLLECTION_NAME" alias once the plain
            // column is removed. The outer column that reads ("baseQuery",
            // "Collection.COLLECTION_NAME") therefore resolves to the case result.
            caseExpression.setColumnAlias("Collection.COLLECTION_NAME");
            subQuery.removeSelectColumn(collectionName);
            subQuery.addSelectColumn(caseExpression);

            // The SQL is rendered only for the info log; the query objects are already complete.
            String query = RelationalAPI.getInstance().getSelectSQL(metaQuery);
            LOGGER.log(Level.INFO, viewName +" Meta Sql String: "+query);
        } catch(Exception ee) {
            LOGGER.log(Level.SEVERE, "Error while adding criteria to "+viewCtx.getUniqueId()+" : "+ee);
        }
    }

	/**
	 * Builds a fresh query on every call and stores nothing. It reads the custom view id from
	 * field index 2 of the ACTableViewConfig row and passes it on to getSelectQuery.
	 */
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = this.getSelectQuery(customViewId, viewCtx);
        return query;
    }

	/**
	 * Returns a flat single-level query that joins the same tables directly from Patch, using the
	 * same "Table.COLUMN" alias style, as the reference passed to rearrangeJoins. Any failure is
	 * logged and null is returned.
	 */
	protected SelectQuery getReferenceQuery() {
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            SelectQuery orgQuery = new SelectQueryImpl(Table.getTable("Patch"));
            orgQuery.addJoin(new Join("Patch", "PMSeverity", new String[]{"SEVERITYID"}, new String[]{"SEVERITYID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("Patch", "AffectedPatchStatus", new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN));
            // ConfigStatusDefn is joined three times under different aliases
            // (AffectedPatchStatusDefn, InstallStatusDefn, ApproveStatusDefn), so each status id
            // gets its own label and image columns.
            orgQuery.addJoin(new Join("AffectedPatchStatus", "ConfigStatusDefn", new String[]{"STATUS_ID"}, new String[]{"STATUS_ID"}, "AffectedPatchStatus", "AffectedPatchStatusDefn",Join.INNER_JOIN));
            orgQuery.addJoin(new Join("AffectedPatchStatus", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("ManagedComputer", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("PatchMgmtOSInfo", "OSLanguage", new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.INNER_JOIN));
            // Inner joins here keep only computers that have OS info, a language, a branch
            // membership and a live status row. ResourceMACIP and AgentContact are left joins, so
            // computers without them keep their row.
            orgQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("Resource", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            orgQuery.addJoin(new Join("Resource", "ResourceLiveStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("Resource", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            // InstallPatchStatus matches on both patch id and resource id, so an install record
            // attaches only to its own patch and computer. The left join keeps patches that were
            // never deployed.
            Criteria criteria = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL));
            orgQuery.addJoin(new Join("AffectedPatchStatus", "InstallPatchStatus", criteria, Join.LEFT_JOIN));
            orgQuery.addJoin(new Join("InstallPatchStatus", "ConfigStatusDefn", new String[]{"DEPLOY_STATUS_ID"}, new String[]{"STATUS_ID"}, "InstallPatchStatus", "InstallStatusDefn",Join.LEFT_JOIN));
            // Limits the collection-to-config link to rows with ORDER_OF_EXECUTION 0 for the
            // install record's collection.
            criteria = new Criteria(Column.getColumn("CfgDataToCollection", "ORDER_OF_EXECUTION"), (Object)0, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), Column.getColumn("InstallPatchStatus", "COLLECTION_ID"), QueryConstants.EQUAL));
            orgQuery.addJoin(new Join("InstallPatchStatus", "CfgDataToCollection", criteria, Join.LEFT_JOIN));
            orgQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
            orgQuery.addJoin(new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN));
            orgQuery.addJoin(new Join("Patch", "PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("PMPatchType", "UpdateDefinition", new String[]{"TYPE"}, new String[]{"UPDATEID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("PMPatchType", "Platform", new String[]{"PLATFORM_ID"}, new String[]{"PLATFORM_ID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("Patch", "MSPatch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            // The customer id sits in the join condition instead of a WHERE filter. As a result
            // the left join still returns patches with no status row for this customer, with null
            // approval columns.
            criteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL));
            orgQuery.addJoin(new Join("Patch", "CustomerPatchStatus", criteria, Join.LEFT_JOIN));
            orgQuery.addJoin(new Join("CustomerPatchStatus", "ConfigStatusDefn", new String[]{"STATUS_ID"}, new String[]{"STATUS_ID"}, "CustomerPatchStatus", "ApproveStatusDefn",Join.LEFT_JOIN));
            orgQuery.addJoin(new Join("CustomerPatchStatus", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            orgQuery.addJoin(new Join("Patch", "Vendor", new String[]{"VENDORID"}, new String[]{"VENDORID"}, Join.INNER_JOIN));
            orgQuery.addSelectColumn(new Column("Patch", "PATCHID", "Patch.PATCHID"));
            orgQuery.addSelectColumn(new Column("Patch", "BULLETINID", "Patch.BULLETINID"));
            orgQuery.addSelectColumn(new Column("Patch", "SEVERITYID", "Patch.SEVERITYID"));
            orgQuery.addSelectColumn(new Column("Patch", "UNINSTALL_STATUS", "Patch.UNINSTALL_STATUS"));
            orgQuery.addSelectColumn(new Column("Patch", "SUPERCEDEDBY", "Patch.SUPERCEDEDBY"));
            orgQuery.addSelectColumn(new Column("PMSeverity", "I18N","PMSeverity.I18N"));
            orgQuery.addSelectColumn(new Column("PMSeverity", "NAME", "PMSeverity.NAME"));
            orgQuery.addSelectColumn(new Column("AffectedPatchStatus", "STATUS_ID", "AffectedPatchStatus.STATUS_ID"));
            orgQuery.addSelectColumn(new Column("AffectedPatchStatusDefn", "LABEL", "AffectedPatchStatusDefn.LABEL"));
            orgQuery.addSelectColumn(new Column("AffectedPatchStatusDefn", "IMAGE_NAME", "AffectedPatchStatusDefn.IMAGE_NAME"));
            orgQuery.addSelectColumn(new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));
            orgQuery.addSelectColumn(new Column("PatchDetails", "RELEASEDTIME", "PatchDetails.RELEASEDTIME"));
            orgQuery.addSelectColumn(new Column("PatchDetails", "SUPPORTEDTIME", "PatchDetails.SUPPORTEDTIME"));
            orgQuery.addSelectColumn(new Column("PMPatchLocation", "PATCHNAME", "PMPatchLocation.PATCHNAME"));
            orgQuery.addSelectColumn(new Column("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE"));
            orgQuery.addSelectColumn(new Column("PMPatchType", "TYPE", "PMPatchType.TYPE"));
            orgQuery.addSelectColumn(new Column("UpdateDefinition", "UPDATENAME", "UpdateDefinition.UPDATENAME"));
            orgQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
            orgQuery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));
            orgQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
            orgQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
            orgQuery.addSelectColumn(new Column("ManagedComputer", "AGENT_VERSION", "ManagedComputer.AGENT_VERSION"));
            orgQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
            orgQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
            orgQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
            orgQuery.addSelectColumn(new Column("OSLanguage", "LANGUAGEID", "OSLanguage.LANGUAGEID"));
            orgQuery.addSelectColumn(new Column("OSLanguage", "I18N", "OSLanguage.I18N"));
            orgQuery.addSelectColumn(new Column("InstallPatchStatus", "DEPLOY_STATUS_ID", "InstallPatchStatus.DEPLOY_STATUS_ID"));
            orgQuery.addSelectColumn(new Column("InstallPatchStatus", "REMARKS", "InstallPatchStatus.REMARKS"));
            orgQuery.addSelectColumn(new Column("InstallPatchStatus", "REMARKS_ARGS", "InstallPatchStatus.REMARKS_ARGS"));
            orgQuery.addSelectColumn(new Column("InstallPatchStatus", "INSTALLED_TIME", "InstallPatchStatus.INSTALLED_TIME"));
            orgQuery.addSelectColumn(new Column("InstallPatchStatus", "ERROR_CODE", "InstallPatchStatus.ERROR_CODE"));
            orgQuery.addSelectColumn(new Column("InstallStatusDefn", "LABEL", "InstallStatusDefn.LABEL"));
            orgQuery.addSelectColumn(new Column("InstallStatusDefn", "IMAGE_NAME", "InstallStatusDefn.IMAGE_NAME"));
            orgQuery.addSelectColumn(new Column("MSPatch", "SQNUMBER", "MSPatch.SQNUMBER"));
            orgQuery.addSelectColumn(new Column("CustomerPatchStatus", "STATUS_ID", "CustomerPatchStatus.STATUS_ID"));
            orgQuery.addSelectColumn(new Column("CustomerPatchStatus", "UPDATED_TIME", "CustomerPatchStatus.UPDATED_TIME"));
            orgQuery.addSelectColumn(new Column("CustomerPatchStatus", "USER_ID", "CustomerPatchStatus.USER_ID"));
            orgQuery.addSelectColumn(new Column("ApproveStatusDefn", "LABEL", "ApproveStatusDefn.LABEL"));
            orgQuery.addSelectColumn(new Column("ApproveStatusDefn", "IMAGE_NAME", "ApproveStatusDefn.IMAGE_NAME"));
            orgQuery.addSelectColumn(new Column("ConfigData", "CONFIG_ID", "ConfigData.CONFIG_ID"));
            orgQuery.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "AaaUser.FIRST_NAME"));
            orgQuery.addSelectColumn(new Column("ResourceMACIP", "RESOURCE_ID", "ResourceMACIP.RESOURCE_ID"));
            orgQuery.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
            orgQuery.addSelectColumn(new Column("ResourceMACIP", "MAC_ADDRESS", "ResourceMACIP.MAC_ADDRESS"));
            orgQuery.addSelectColumn(new Column("Vendor", "NAME", "Vendor.NAME"));
            orgQuery.addSelectColumn(new Column("Platform", "PLATFORM_ID", "Platform.PLATFORM_ID"));
            orgQuery.addSelectColumn(new Column("Platform", "PLATFORM_NAME", "Platform.PLATFORM_NAME"));
            orgQuery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));           
            orgQuery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));           
            orgQuery.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));
            orgQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));           
            orgQuery.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
            return orgQuery;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error While generating Org Query For DetailedPatchAuditTRACtion: " + e);
            return null;
        }
    }
    
    /**
     * Builds the inner query: patches joined to the computers they affect, with this customer's
     * approval row, the install record and its config link. Every column is aliased
     * "Table.COLUMN", and getMetaQuery and setCriteria use those alias strings to reach the
     * columns through "baseQuery". On failure it logs and returns null.
     */
    protected SelectQuery getBaseQuery(ViewContext viewContext) {
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Patch"));
            subQuery.addJoin(new Join("Patch", "AffectedPatchStatus", new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN));
            subQuery.addJoin(new Join("AffectedPatchStatus", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            subQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Same customer-in-join-condition pattern as the reference query: patches without an
            // approval row for this customer survive with nulls.
            Criteria criteria = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL));
            subQuery.addJoin(new Join("Patch", "CustomerPatchStatus", criteria, Join.LEFT_JOIN));
            criteria = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL));
            subQuery.addJoin(new Join("AffectedPatchStatus", "InstallPatchStatus", criteria, Join.LEFT_JOIN));
            criteria = new Criteria(Column.getColumn("CfgDataToCollection", "ORDER_OF_EXECUTION"), (Object)0, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), Column.getColumn("InstallPatchStatus", "COLLECTION_ID"), QueryConstants.EQUAL));
            subQuery.addJoin(new Join("InstallPatchStatus", "CfgDataToCollection", criteria, Join.LEFT_JOIN));
            subQuery.addJoin(new Join("Patch", "PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            subQuery.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            // Resource.RESOURCE_ID and ManagedComputer.RESOURCE_ID are both selected. The outer
            // query joins ResourceMACIP, ResourceLiveStatus and AgentContact on the first, and
            // PatchMgmtOSInfo and BranchMemberResourceRel on the second.
            subQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID", "Resource.RESOURCE_ID"));
            subQuery.addSelectColumn(new Column("Patch", "PATCHID", "Patch.PATCHID"));
            subQuery.addSelectColumn(new Column("Patch", "BULLETINID", "Patch.BULLETINID"));
            subQuery.addSelectColumn(new Column("Patch", "SEVERITYID", "Patch.SEVERITYID"));
            subQuery.addSelectColumn(new Column("Patch", "UNINSTALL_STATUS", "Patch.UNINSTALL_STATUS"));
            subQuery.addSelectColumn(new Column("Patch", "SUPERCEDEDBY", "Patch.SUPERCEDEDBY"));
            subQuery.addSelectColumn(new Column("Patch", "VENDORID", "Patch.VENDORID"));
            subQuery.addSelectColumn(new Column("Resource", "NAME", "Resource.NAME"));
            subQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
            subQuery.addSelectColumn(new Column("AffectedPatchStatus", "STATUS_ID", "AffectedPatchStatus.STATUS_ID"));
            subQuery.addSelectColumn(new Column("CustomerPatchStatus", "STATUS_ID", "CustomerPatchStatus.STATUS_ID"));
            subQuery.addSelectColumn(new Column("CustomerPatchStatus", "UPDATED_TIME", "CustomerPatchStatus.UPDATED_TIME"));
            subQuery.addSelectColumn(new Column("CustomerPatchStatus", "USER_ID", "CustomerPatchStatus.USER_ID"));
            subQuery.addSelectColumn(new Column("PMPatchLocation", "PATCHNAME", "PMPatchLocation.PATCHNAME"));
            subQuery.addSelectColumn(new Column("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE"));
            subQuery.addSelectColumn(new Column("PMPatchType", "TYPE", "PMPatchType.TYPE"));
            subQuery.addSelectColumn(new Column("PMPatchType", "PLATFORM_ID", "PMPatchType.PLATFORM_ID"));
            subQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
            subQuery.addSelectColumn(new Column("ManagedComputer", "AGENT_VERSION", "ManagedComputer.AGENT_VERSION"));
            subQuery.addSelectColumn(new Column("ManagedComputer", "FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));
            subQuery.addSelectColumn(new Column("InstallPatchStatus", "DEPLOY_STATUS_ID", "InstallPatchStatus.DEPLOY_STATUS_ID"));
            subQuery.addSelectColumn(new Column("InstallPatchStatus", "REMARKS", "InstallPatchStatus.REMARKS"));
            subQuery.addSelectColumn(new Column("InstallPatchStatus", "REMARKS_ARGS", "InstallPatchStatus.REMARKS_ARGS"));
            subQuery.addSelectColumn(new Column("InstallPatchStatus", "INSTALLED_TIME", "InstallPatchStatus.INSTALLED_TIME"));
            subQuery.addSelectColumn(new Column("InstallPatchStatus", "ERROR_CODE", "InstallPatchStatus.ERROR_CODE"));
            // Carries the config data id out of the derived table for the outer ConfigData left
            // join. Like Patch.VENDORID and PMPatchType.PLATFORM_ID, it is selected as a join key
            // for the outer query rather than shown directly.
            subQuery.addSelectColumn(new Column("CfgDataToCollection", "CONFIG_DATA_ID", "CfgDataToCollection.CONFIG_DATA_ID"));
            return subQuery;
        } catch(Exception e) {
            // The failure is logged and null is returned.
            LOGGER.log(Level.SEVERE, "Error While forming Sub Query For DetailedPatchAuditTRACtion: "+e);
            return null;
        }
    }
    
    /**
     * Builds the outer query over the derived table. Joins name inner columns by their alias
     * strings (for example "Patch.SEVERITYID"), and select columns read them under the table name
     * "baseQuery", so the derived table must carry that alias and the aliases from getBaseQuery.
     * On failure it logs and returns null.
     */
    protected SelectQuery getMetaQuery(DerivedTable subQueryDtab) {
        SelectQuery subMQ = new SelectQueryImpl(subQueryDtab);
        try {
            // Inner joins to PMSeverity, AffectedPatchStatusDefn, PatchMgmtOSInfo, OSLanguage,
            // ResourceLiveStatus, Platform, MSPatch, Vendor, UpdateDefinition and the branch
            // tables drop any row without a match, so these lookups also act as filters.
            subMQ.addJoin(new Join(subQueryDtab, Table.getTable("PMSeverity"), new String[]{"Patch.SEVERITYID"}, new String[]{"SEVERITYID"}, Join.INNER_JOIN));
            // The alias-taking Join constructor joins ConfigStatusDefn under the name
            // AffectedPatchStatusDefn. InstallStatusDefn and ApproveStatusDefn below reuse the
            // same table as left joins, so rows without an install or approval status are kept.
            subMQ.addJoin(new Join(subQueryDtab.getTableAlias(), "ConfigStatusDefn", new String[]{"AffectedPatchStatus.STATUS_ID"}, new String[]{"STATUS_ID"}, subQueryDtab.getTableAlias(), "AffectedPatchStatusDefn",Join.INNER_JOIN));
            subMQ.addJoin(new Join(subQueryDtab, Table.getTable("PatchMgmtOSInfo"), new String[]{"ManagedComputer.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // This join starts from PatchMgmtOSInfo rather than the derived table, so it depends
            // on the PatchMgmtOSInfo join above; BranchOfficeDetails likewise depends on the
            // BranchMemberResourceRel join.
            subMQ.addJoin(new Join("PatchMgmtOSInfo", "OSLanguage", new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.INNER_JOIN));
            subMQ.addJoin(new Join(subQueryDtab, Table.getTable("ResourceMACIP"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            subMQ.addJoin(new Join(subQueryDtab, Table.getTable("ResourceLiveStatus"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            subMQ.addJoin(new Join(subQueryDtab.getTableAlias(), "ConfigStatusDefn", new String[]{"InstallPatchStatus.DEPLOY_STATUS_ID"}, new String[]{"STATUS_ID"}, subQueryDtab.getTableAlias(), "InstallStatusDefn",Join.LEFT_JOIN));
            subMQ.addJoin(new Join(subQueryDtab, Table.getTable("ConfigData"), new String[]{"CfgDataToCollection.CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.LEFT_JOIN));
            subMQ.addJoin(new Join(subQueryDtab, Table.getTable("PatchDetails"), new String[]{"Patch.PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN));
            subMQ.addJoin(new Join(subQueryDtab, Table.getTable("Platform"), new String[]{"PMPatchType.PLATFORM_ID"}, new String[]{"PLATFORM_ID"}, Join.INNER_JOIN));
            subMQ.addJoin(new Join(subQueryDtab, Table.getTable("MSPatch"), new String[]{"Patch.PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            subMQ.addJoin(new Join(subQueryDtab.getTableAlias(), "ConfigStatusDefn", new String[]{"CustomerPatchStatus.STATUS_ID"}, new String[]{"STATUS_ID"}, subQueryDtab.getTableAlias(), "ApproveStatusDefn",Join.LEFT_JOIN));
            // AaaUser is joined on CustomerPatchStatus.USER_ID, so AaaUser.FIRST_NAME is the user
            // on the approval row. The deployer name added in setCriteria comes from a separate
            // "Deployer" alias inside the inner query.
            subMQ.addJoin(new Join(subQueryDtab, Table.getTable("AaaUser"), new String[]{"CustomerPatchStatus.USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            subMQ.addJoin(new Join(subQueryDtab, Table.getTable("Vendor"), new String[]{"Patch.VENDORID"}, new String[]{"VENDORID"}, Join.INNER_JOIN));
            subMQ.addJoin(new Join(subQueryDtab, Table.getTable("UpdateDefinition"), new String[]{"PMPatchType.TYPE"}, new String[]{"UPDATEID"}, Join.INNER_JOIN));
            subMQ.addJoin(new Join(subQueryDtab, Table.getTable("BranchMemberResourceRel"), new String[]{"ManagedComputer.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            subMQ.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            subMQ.addJoin(new Join(subQueryDtab, Table.getTable("AgentContact"), new String[]{"Resource.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            // Columns from the derived table are addressed as ("baseQuery", alias) and exposed
            // again under the same alias. The view therefore sees the same "Table.COLUMN" names
            // whether a value came from the inner query or a lookup table.
            subMQ.addSelectColumn(new Column("baseQuery", "Patch.PATCHID", "Patch.PATCHID"));
            subMQ.addSelectColumn(new Column("baseQuery", "Patch.BULLETINID", "Patch.BULLETINID"));
            subMQ.addSelectColumn(new Column("baseQuery", "Patch.SEVERITYID", "Patch.SEVERITYID"));
            subMQ.addSelectColumn(new Column("baseQuery", "Patch.UNINSTALL_STATUS", "Patch.UNINSTALL_STATUS"));
            subMQ.addSelectColumn(new Column("baseQuery", "Patch.SUPERCEDEDBY", "Patch.SUPERCEDEDBY"));
            subMQ.addSelectColumn(new Column("PMSeverity", "I18N","PMSeverity.I18N"));
            subMQ.addSelectColumn(new Column("PMSeverity", "NAME", "PMSeverity.NAME"));
            subMQ.addSelectColumn(new Column("baseQuery", "AffectedPatchStatus.STATUS_ID", "AffectedPatchStatus.STATUS_ID"));
            subMQ.addSelectColumn(new Column("AffectedPatchStatusDefn", "LABEL", "AffectedPatchStatusDefn.LABEL"));
            subMQ.addSelectColumn(new Column("AffectedPatchStatusDefn", "IMAGE_NAME", "AffectedPatchStatusDefn.IMAGE_NAME"));
            subMQ.addSelectColumn(new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));
            subMQ.addSelectColumn(new Column("PatchDetails", "RELEASEDTIME", "PatchDetails.RELEASEDTIME"));
            subMQ.addSelectColumn(new Column("PatchDetails", "SUPPORTEDTIME", "PatchDetails.SUPPORTEDTIME"));
            subMQ.addSelectColumn(new Column("baseQuery", "PMPatchLocation.PATCHNAME", "PMPatchLocation.PATCHNAME"));
            subMQ.addSelectColumn(new Column("baseQuery", "PMPatchLocation.SIZE", "PMPatchLocation.SIZE"));
            subMQ.addSelectColumn(new Column("baseQuery", "PMPatchType.TYPE", "PMPatchType.TYPE"));
            subMQ.addSelectColumn(new Column("UpdateDefinition", "UPDATENAME", "UpdateDefinition.UPDATENAME"));
            subMQ.addSelectColumn(new Column("baseQuery", "Resource.RESOURCE_ID", "Resource.RESOURCE_ID"));
            subMQ.addSelectColumn(new Column("baseQuery", "Resource.NAME", "Resource.NAME"));
            subMQ.addSelectColumn(new Column("baseQuery", "Resource.DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
            subMQ.addSelectColumn(new Column("baseQuery", "ManagedComputer.RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
            subMQ.addSelectColumn(new Column("baseQuery", "ManagedComputer.AGENT_VERSION", "ManagedComputer.AGENT_VERSION"));
            subMQ.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
            subMQ.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
            subMQ.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
            subMQ.addSelectColumn(new Column("OSLanguage", "LANGUAGEID", "OSLanguage.LANGUAGEID"));
            subMQ.addSelectColumn(new Column("OSLanguage", "I18N", "OSLanguage.I18N"));
            subMQ.addSelectColumn(new Column("baseQuery", "InstallPatchStatus.DEPLOY_STATUS_ID", "InstallPatchStatus.DEPLOY_STATUS_ID"));
            subMQ.addSelectColumn(new Column("baseQuery", "InstallPatchStatus.REMARKS", "InstallPatchStatus.REMARKS"));
            subMQ.addSelectColumn(new Column("baseQuery", "InstallPatchStatus.REMARKS_ARGS", "InstallPatchStatus.REMARKS_ARGS"));
            subMQ.addSelectColumn(new Column("baseQuery", "InstallPatchStatus.INSTALLED_TIME", "InstallPatchStatus.INSTALLED_TIME"));
            subMQ.addSelectColumn(new Column("baseQuery", "InstallPatchStatus.ERROR_CODE", "InstallPatchStatus.ERROR_CODE"));
            subMQ.addSelectColumn(new Column("InstallStatusDefn", "LABEL", "InstallStatusDefn.LABEL"));
            subMQ.addSelectColumn(new Column("InstallStatusDefn", "IMAGE_NAME", "InstallStatusDefn.IMAGE_NAME"));
            subMQ.addSelectColumn(new Column("MSPatch", "SQNUMBER", "MSPatch.SQNUMBER"));
            subMQ.addSelectColumn(new Column("baseQuery", "CustomerPatchStatus.STATUS_ID", "CustomerPatchStatus.STATUS_ID"));
            subMQ.addSelectColumn(new Column("baseQuery", "CustomerPatchStatus.UPDATED_TIME", "CustomerPatchStatus.UPDATED_TIME"));
            subMQ.addSelectColumn(new Column("baseQuery", "CustomerPatchStatus.USER_ID", "CustomerPatchStatus.USER_ID"));
            subMQ.addSelectColumn(new Column("ApproveStatusDefn", "LABEL", "ApproveStatusDefn.LABEL"));
            subMQ.addSelectColumn(new Column("ApproveStatusDefn", "IMAGE_NAME", "ApproveStatusDefn.IMAGE_NAME"));
            subMQ.addSelectColumn(new Column("ConfigData", "CONFIG_ID", "ConfigData.CONFIG_ID"));
            subMQ.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "AaaUser.FIRST_NAME"));
            subMQ.addSelectColumn(new Column("ResourceMACIP", "RESOURCE_ID", "ResourceMACIP.RESOURCE_ID"));
            subMQ.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
            subMQ.addSelectColumn(new Column("ResourceMACIP", "MAC_ADDRESS", "ResourceMACIP.MAC_ADDRESS"));
            subMQ.addSelectColumn(new Column("Vendor", "NAME", "Vendor.NAME"));
            subMQ.addSelectColumn(new Column("Platform", "PLATFORM_ID", "Platform.PLATFORM_ID"));
            subMQ.addSelectColumn(new Column("Platform", "PLATFORM_NAME", "Platform.PLATFORM_NAME"));
            subMQ.addSelectColumn(new Column("baseQuery", "ManagedComputer.FRIENDLY_NAME", "ManagedComputer.FRIENDLY_NAME"));
            subMQ.addSelectColumn(new Column("ResourceLiveStatus", "STATUS", "ResourceLiveStatus.STATUS"));           
            subMQ.addSelectColumn(new Column("ResourceLiveStatus", "STATUS_UPDATE_TIME", "ResourceLiveStatus.STATUS_UPDATE_TIME"));
            subMQ.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));           
            subMQ.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));           
            subMQ.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));
            return subMQ;
        } catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Error While forming outer query: "+e);
          return null;
        }
    }
    
    /**
     * Returns the superseded-patch criterion from PatchDBHandler. As a side effect, it inner-joins
     * PatchDetails to Patch in the given query unless a table named PatchDetails (any case) is
     * already in its table list, which keeps the table from being joined twice. The inner join
     * drops patches without a PatchDetails row.
     */
    private Criteria getPatchBySupportedSupersedeMonthsAndLatest(final SelectQuery subQuery) {
        final boolean containsPatchDetailTable = subQuery.getTableList().stream().map(Table::getTableName).anyMatch(tableName -> tableName.equalsIgnoreCase("PatchDetails"));
        if (!containsPatchDetailTable) {
            final Join patchDetailsJoin = new Join("Patch", "PatchDetails", new String[] { "PATCHID" }, new String[] { "PATCHID" }, Join.INNER_JOIN);
            subQuery.addJoin(patchDetailsJoin);
        }
        return PatchDBHandler.getSupersededPatchExtensionSupportCri();
    }

}
