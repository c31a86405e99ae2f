/*
 * Builds the SelectQuery behind the patch listing views in two layers. An inner query over Patch,
 * PMPatchLocation, PMPatchType and PatchDetails is wrapped as the derived table "baseQuery". An
 * outer meta query joins lookup tables onto it and, outside the two SS views, also joins
 * PatchStoreLocation and a per-customer CustomerPatchStatus derived table. getSelectQuery
 * assembles both layers, builds a flat reference query over the same tables and hands both to
 * rearrangeJoins, keeping its result when that result is non-null. setCriteria runs on that meta
 * query: it rewrites the superseded status label, adds the joins that the chosen patch type or
 * filters need, and folds request parameters and the criteriaJSON filter into one criteria that it
 * sets on the inner query. Three methods read criteriaJSON the same way, from the request first
 * and otherwise from the saved view state unless a filter reset was requested.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.filter.PatchFilterUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCMetaQueryVRAction;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.audit.EventViewerTRAction;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.uems.patch_mgmt.patch_database_settings.util.PatchDBHandler;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * fetchAndCacheSelectQuery builds the query through getSelectQuery, and setCriteria filters it
 * afterwards. Both rely on the nested "baseQuery" layout, so a change to an inner column alias
 * must be matched in every method that reads it through the outer query.
 */
public class ApplicablePatchesTRAction extends DCMetaQueryVRAction {

    /**
     * getSelectQuery, getBaseQuery, outerQuery and getReferenceQuery catch their exceptions, log
     * them here at SEVERE and return null or a partly built query. A broken view may therefore be
     * visible only in this log.
     */
    private static Logger out = Logger.getLogger(ApplicablePatchesTRAction.class.getName());

    /**
     * Returns the nested meta query for the view. Any exception after the feature check is logged
     * and swallowed. The result is null if the failure happens before the meta query is created;
     * otherwise it is a query missing whatever steps had not yet run.
     */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
		// This check sits outside the try block, so its RuntimeException reaches the caller
		// instead of being logged and turned into a null query.
		if(PatchFeatureFlags.getInstance().isVMPProfessional()){
			throw new RuntimeException("You are not authorized to access the specified View.");
		}
        SelectQuery metaQuery = null;
		try {
            // getBaseQuery logs and returns null on its own failure, and nothing here checks for
            // null before the result is wrapped into the derived table below.
            SelectQuery subQuery = getBaseQuery();
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // The "autoApproval" request attribute is set only when the PATCH_APPROVAL general
            // setting is off. When the setting is on, the attribute is left untouched rather than
            // set to false.
            boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
            if(!isManualApprovedEnabled){
                viewCtx.getRequest().setAttribute("autoApproval", true);
            }
            // The alias "baseQuery" is the name that every outer column and outer setCriteria
            // condition uses, for example Column("baseQuery","Patch.PATCHID"). Renaming it here
            // breaks those references.
            DerivedTable baseQueryDtab = new DerivedTable("baseQuery",subQuery);
            metaQuery = new SelectQueryImpl(baseQueryDtab);
            
            // outerQuery adds the outer joins and select columns to metaQuery in place. It finds
            // the derived table again through getBaseQueryDerivedTable rather than taking it as a
            // parameter.
            outerQuery(metaQuery, viewCtx);
            
            // The reference query joins the same tables directly on Patch with no derived table,
            // and it also has the PatchApplicableDetails join. It is built fresh on each call and
            // is null if its construction failed.
            SelectQuery referenceQuery = getReferenceQuery(viewCtx);
            
            // A null return from rearrangeJoins keeps the nested meta query as built; a non-null
            // result replaces it wholesale.
            SelectQuery interChangedQuery =  rearrangeJoins(metaQuery, referenceQuery, viewCtx);
			if(interChangedQuery != null){
				metaQuery = interChangedQuery;
			}
        }
        catch (Exception e){
            // Because the exception is only logged, the caller gets null if metaQuery was never
            // created, or an incomplete query otherwise.
            out.log(Level.SEVERE, "Error While forming meta query: " + e);
        }

        return metaQuery;
    }
    
	@Override
	public void setCriteria(SelectQuery metaQuery, ViewContext viewCtx) {
		try {
            // Conditions below that name real tables such as Patch or PMPatchLocation resolve only
            // inside this inner query. The outer query sees those tables only through "baseQuery"
            // aliases.
            SelectQuery subQuery = getSubQueryFromMetaQuery(metaQuery);
            Criteria isSBIDCriteria = null;
            String viewName = viewCtx.getUniqueId();
            // The superseded label rewrite applies only to SupportedPatchesView; other views keep
            // CustomerPatchStatus.LABEL as it was selected.
            if(viewName.equalsIgnoreCase("SupportedPatchesView")) {
                // removeSelectColumn reports whether the label was a column of the outer query,
                // which decides where the replacement goes. If it was, the case expression is
                // added to the outer query; if not, the else branch puts it into the inner query.
                boolean isStatusLabeAddedAsSelectColumn = metaQuery.removeSelectColumn(new Column("CustomerPatchStatus", "LABEL", "CustomerPatchStatus.LABEL"));
                if(isStatusLabeAddedAsSelectColumn) {
					// With the superseded extension, a patch counts as superseded when its release
					// time is below the configured cut-off value and ISSUPERCEDED is non-zero.
					// Without the extension, only ISSUPERCEDED = 1 counts. For example, a patch
					// with ISSUPERCEDED 2 and an old release time matches the first rule but not
					// the second.
					if(PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                        long monthsInMills = PatchDBHandler.getSupersededMonthsInMills();
                        // These columns go through the "baseQuery" alias because this case
                        // expression is evaluated in the outer query.
                        isSBIDCriteria = new Criteria(new Column("baseQuery","PatchDetails.RELEASEDTIME"), monthsInMills, QueryConstants.LESS_THAN);
                        isSBIDCriteria = isSBIDCriteria.and(new Criteria(new Column("baseQuery","Patch.ISSUPERCEDED"), 0, QueryConstants.NOT_EQUAL));
                    } else {
                        isSBIDCriteria = new Criteria(new Column("baseQuery","Patch.ISSUPERCEDED"), 1, QueryConstants.EQUAL);
                    }

                    // The case expression keeps the removed column's alias
                    // "CustomerPatchStatus.LABEL", so readers still find the label under the same
                    // name. Matching rows show the superseded i18n key, and all other rows keep
                    // their stored label through the else value.
                    CaseExpression supersededCase = new CaseExpression("CustomerPatchStatus.LABEL");
                    supersededCase.addWhen(isSBIDCriteria, "desktopcentral.patch.storedPatches.superseded");
                    supersededCase.elseVal(new Column("CustomerPatchStatus", "LABEL", "CustomerPatchStatus.LABEL"));
                    metaQuery.addSelectColumn(supersededCase);
                } else {
                    // This is the same superseded rule as above, but with bare table columns,
                    // because this case expression is added to the inner query, where those tables
                    // are joined directly.
                    if(PatchDBHandler.isSupersededPatchesExtensionSupported()) {
                        long monthsInMills = PatchDBHandler.getSupersededMonthsInMills();
                        isSBIDCriteria = new Criteria(new Column("PatchDetails","RELEASEDTIME"), monthsInMills, QueryConstants.LESS_THAN);
                        isSBIDCriteria = isSBIDCriteria.and(new Criteria(new Column("Patch","ISSUPERCEDED"), 0, QueryConstants.NOT_EQUAL));
                    } else {
                        isSBIDCriteria = new Criteria(new Column("Patch","ISSUPERCEDED"), 1, QueryConstants.EQUAL);
                    }
                    SelectQuery baseQuery = getSubQueryFromMetaQuery(metaQuery);
					// The plain label column is removed first so that the case expression added
					// below takes its place under the label alias.
					baseQuery.removeSelectColumn(new Column("CustomerPatchStatus","LABEL"));
                    CaseExpression supersededCase = new CaseExpression("CustomerPatchStatus.LABEL");
                    supersededCase.addWhen(isSBIDCriteria, "desktopcentral.patch.storedPatches.superseded");
                    supersededCase.elseVal(new Column("CustomerPatchStatus","LABEL"));
                    baseQuery.addSelectColumn(supersededCase);
                }
            }
            HttpServletRequest request = viewCtx.getRequest();
	
            // These two conditions start the criteria for every branch: PMPatchLocation.TYPE must
            // be 0 and PatchApplicableDetails.AFFECTEDSTATUS must be 1. Every later filter is
            // added to them with and.
            Criteria pmPatchTypeCrit = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), new Integer(0),
					QueryConstants.EQUAL, false);
			Criteria affCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"),
					new Integer(1), QueryConstants.EQUAL);
			Criteria criteria = pmPatchTypeCrit.and(affCrit);
            // patchTypeParam selects the branch. When it is absent, the whole block up to the
            // severity filter is skipped, including the language, download status and approve
            // status handling.
            String status = request.getParameter("patchTypeParam");
			Long custId = CustomerInfoUtil.getInstance().getCustomerId();
			// loginID is read for every request, but it is used only by the technician condition
			// of the "applicable" branch.
			Long loginID = SYMClientUtil.getLoginId(request);
			String languageId = request.getParameter("languageId");
            if (status != null) {

				// For "Latest", NewPatchInfo is left-joined in the inner query and then required
				// to be non-null, so only patches with a NewPatchInfo row remain, and superseded
				// patches are excluded.
				if(status.equalsIgnoreCase("Latest")){
					subQuery.addJoin(new Join("Patch", "NewPatchInfo",
                            new String[] { "PATCHID" }, new String[] { "PATCHID" },
                            Join.LEFT_JOIN));
					Criteria patchStatusCrit = new Criteria(Column.getColumn("NewPatchInfo", "PATCHID"), null,
						QueryConstants.NOT_EQUAL);
					criteria = criteria.and(patchStatusCrit);
					Criteria supersededCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), new Integer(0),
						QueryConstants.EQUAL);
					criteria = criteria.and(supersededCrit);
                }
                else if (status.equalsIgnoreCase("applicable")) {

                    // For "applicable", ScopeAffPatchStatus.PATCH_ID must equal the patch id,
                    // TechnicianScopeRel.TECH_ID must equal the login id, the patch must not be
                    // superseded, and PMPatchType.STATUS must be in the supported type list.
                    Criteria patchIdCrit = new Criteria(Column.getColumn("ScopeAffPatchStatus", "PATCH_ID"),Column.getColumn("Patch", "PATCHID"),
                            QueryConstants.EQUAL);
                    criteria = criteria.and(patchIdCrit);
					Criteria techCrit = new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), loginID,
                            QueryConstants.EQUAL);
                    criteria = criteria.and(techCrit);
					Criteria sbidCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
					Criteria suppCrit = new Criteria(Column.getColumn("PMPatchType", "STATUS"),PatchUtil.getInstance().SupportedPatchTypes(),QueryConstants.IN);
					criteria = criteria.and(sbidCrit).and(suppCrit);
                    // For multi-customer setups, the technician scope is further narrowed to the
                    // summary scope id of the current customer.
                    if(CustomerInfoUtil.getInstance().isMSP()) {
                        Long summaryScopeId = PatchUtil.getInstance().getSummaryScopeIdForCustomer(CustomerInfoUtil.getInstance().getCustomerId());
                        Criteria customerScopeCriteria = new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), summaryScopeId, QueryConstants.EQUAL);
                        criteria = criteria.and(customerScopeCriteria);
	  }
                  }

				// For these three types, a PatchStoreLocation join already present in the inner
				// query has its condition replaced with a language-aware one. Only the first
				// matching join is changed, because of the break below.
				if((status.equalsIgnoreCase("Latest") || status.equalsIgnoreCase("Supported") || status.equalsIgnoreCase("applicable"))){
					Iterator it = subQuery.getJoins().iterator();
					while(it.hasNext())
					{
						 Join join = (Join)it.next();
						String table = join.getReferencedTableAlias();
							if (table.equalsIgnoreCase("PatchStoreLocation")) {
								Criteria patchCrit = new Criteria(Column.getColumn("PMPatchLocation",
									"PATCHID"), Column.getColumn("PatchStoreLocation", "PATCHID"),
									QueryConstants.EQUAL);
							Criteria statusCrit=null;
							String criteriaJSONString = request.getParameter("criteriaJSON");
							String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
							// The request's criteriaJSON wins. The saved view state is used only
							// when the request has neither criteriaJSON nor isDCViewFilterReset,
							// so a reset request without criteria runs with no JSON filter.
							criteriaJSONString = (criteriaJSONString == null && isDCViewFilterReset == null) ? (String)viewCtx.getStateParameter("criteriaJSON") : criteriaJSONString;
							JSONArray criteriaArray =new JSONArray();
							if ((criteriaJSONString != null) && !criteriaJSONString.equals("")) {
							// The text is URL-decoded as UTF-8 before parsing. A JSON object
							// without a "criteria" array makes getJSONArray throw, which is caught
							// below and fails the view.
							criteriaJSONString = URLDecoder.decode(criteriaJSONString,"UTF-8");
									JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
									criteriaArray = criteriaJSON.getJSONArray("criteria");
								}
		// Languages from the JSON filter take precedence over the languageId parameter. For
		// example, JSON languages 1 and 3 give LANGUAGEID IN (1, 3) OR LANGUAGEID = 0. When
		// getLangListFromJSON returns null and languageId is "3", the condition becomes LANGUAGEID
		// IN (0, 3).
		Object[] languages = PatchFilterUtil.getInstance().getLangListFromJSON(criteriaArray);
	                    if(languages != null)
		{
			Criteria langCrit = new Criteria(Column.getColumn("PatchStoreLocation","LANGUAGEID"), languages, QueryConstants.IN);
			// Every language condition in this class admits LANGUAGEID 0 alongside the chosen
			// languages.
			Criteria mutliLangCrit = new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), new Integer(0),QueryConstants.EQUAL);
		        langCrit = langCrit.or(mutliLangCrit);
		        statusCrit = langCrit;
		}
	                    else if (languageId != null && !languageId.equals("-1")) {
		Integer langIds[] = new Integer[2];
                                langIds[0] = 0;
                                // A non-numeric languageId throws NumberFormatException here. The
                                // outer catch then logs it and rethrows, failing the view.
                                langIds[1] = Integer.parseInt(languageId);
		statusCrit = new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), langIds, QueryConstants.IN);
	}
		// The join's condition is replaced, not extended; the new condition is the patch id match
		// plus the language rule chosen above.
		join.setCriteria(patchCrit.and(statusCrit));
		break;
							}
                    }
				}
         // For "Latest" and "Supported", every CustomerPatchStatus join in the inner query is
         // narrowed to the current customer. Unlike the loop above, this one has no break, so all
         // matching joins are updated. The step is skipped when custId is null.
         if(status.equalsIgnoreCase("Latest") || status.equalsIgnoreCase("Supported")){
	           if(custId!=null){
                            Iterator it = subQuery.getJoins().iterator();
                            while(it.hasNext())
                            {
                                 Join join = (Join)it.next();
                                String table = join.getReferencedTableAlias();
                                    if (table.equalsIgnoreCase("CustomerPatchStatus")) {
					Criteria patchCrit = new Criteria(Column.getColumn("PMPatchLocation",
						"PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"),
						QueryConstants.EQUAL);
					Criteria custCrit = new Criteria(Column.getColumn("CustomerPatchStatus",
											"CUSTOMER_ID"), custId, QueryConstants.EQUAL);
								join.setCriteria(patchCrit.and(custCrit));
                            }
                       }
		}
		// Builds the PatchApplicableDetails derived table that the base AFFECTEDSTATUS condition
		// refers to. It holds affected rows for products present in DCSupportedApplications,
		// grouped by patch id and affected status. Because AFFECTEDSTATUS is fixed at 1, the
		// grouping yields at most one row per patch, so the left join below does not multiply
		// patch rows.
		Column patchIdColumn = Column.getColumn("PatchApplicableDetails","PATCHID");
							Column affectedStatusColumn = Column.getColumn("PatchApplicableDetails","AFFECTEDSTATUS");
							List colList = new ArrayList();
							colList.add(patchIdColumn);
							colList.add(affectedStatusColumn);
							
							SelectQuery selectQuery2 = new SelectQueryImpl(Table.getTable("PatchApplicableDetails"));
		selectQuery2.addJoin(new Join("PatchApplicableDetails","DCSupportedApplications",new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},Join.INNER_JOIN));
							
							selectQuery2.addSelectColumn(patchIdColumn);
							selectQuery2.addSelectColumn(affectedStatusColumn);
							
							Criteria affectedStatusCriteria = new Criteria(affectedStatusColumn, (Integer) 1, QueryConstants.EQUAL);
							
							selectQuery2.setGroupByClause(new GroupByClause(colList));
							selectQuery2.setCriteria(affectedStatusCriteria);
							
							Criteria derivedTableJoinCriteria = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("PatchApplicableDetails","PATCHID"), QueryConstants.EQUAL);
		DerivedTable derivedTable = new DerivedTable("PatchApplicableDetails", selectQuery2);
		// The derived table is left-joined under the alias "PatchApplicableDetails", so the base
		// condition AFFECTEDSTATUS = 1 then drops patches that have no such row.
		subQuery.addJoin(new Join(Table.getTable("Patch"),derivedTable, derivedTableJoinCriteria, Join.LEFT_JOIN));
	}
		// The filter JSON is read again here, with the same request-then-state rule, to detect
		// which filters the user set. A parse error propagates to the outer catch and fails the
		// view.
		String criteriaJSONString = request.getParameter("criteriaJSON");
		String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
		criteriaJSONString = (criteriaJSONString == null && isDCViewFilterReset == null) ? (String)viewCtx.getStateParameter("criteriaJSON") : criteriaJSONString;
		JSONArray criteriaArray =new JSONArray();
		boolean isLangFilterAvailable = false;
		boolean isDownloadStatusFilterAvailable = false;
		boolean isApproveStatusFilter = false;
		if (criteriaJSONString != null && !criteriaJSONString.equals("")) {
		criteriaJSONString = URLDecoder.decode(criteriaJSONString,"UTF-8");
				out.log(Level.INFO, "criteriaJSON for detailed view  ----- "+criteriaJSONString);
								JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
								criteriaArray = criteriaJSON.getJSONArray("criteria");
				// The three flags test the JSON for three filters: a LANGUAGEID filter, a
				// STATUS_ID filter tied to PatchStoreLocation (download status), and a STATUS_ID
				// filter without that table argument, which this code treats as the approve
				// status.
				isLangFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray,"desktopcentral.common.patch","LANGUAGEID");
				isDownloadStatusFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray,"desktopcentral.common.patch","STATUS_ID","PatchStoreLocation");
				isApproveStatusFilter = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(criteriaArray,"desktopcentral.common.patch","STATUS_ID");
		}
		/* handle approve status filter */
		if(isApproveStatusFilter){
			boolean containsCPS = false;
			for (Join join : subQuery.getJoins()) {
				// contains matches any alias that includes this text, not just an exact alias.
				if (join.getReferencedTableAlias().contains("CustomerPatchStatus")) {
					containsCPS = true;
				}
			} 
			if (!containsCPS) {

				// This derived table repeats the one built in outerQuery and getSelectSubQuery. It
				// holds customer status rows with their ConfigStatusDefn label and image and the
				// AaaUser first name, exposed under the alias CustomerPatchStatus.
				SelectQuery selectCustPath = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));

				// Joining by CustomerPatchStatus.statusID to get the label and
				// image_name of the status
				Criteria joinCriteria = new Criteria(
						Column.getColumn("CustomerPatchStatus", "STATUS_ID"),
						Column.getColumn("ConfigStatusDefn", "STATUS_ID"),
						QueryConstants.EQUAL);
				// The customer id sits in the ConfigStatusDefn join condition, so in this left
				// join the rows of other customers still appear, but without a label or image. The
				// outer join condition set below is what drops them.
				joinCriteria = joinCriteria.and(new Criteria(
						Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),
						custId, QueryConstants.EQUAL));
				Join subQJoin1 = new Join("CustomerPatchStatus",
						"ConfigStatusDefn", joinCriteria, Join.LEFT_JOIN);
									
				// Joining by CustomerPatchStatus.USER_ID to get the Aaauser.
				// first_name of the User
				Join subQJoin = new Join("CustomerPatchStatus",
						"AaaUser", new String[] { "USER_ID" },
						new String[] { "USER_ID" }, Join.LEFT_JOIN);

									
				selectCustPath.addJoin(subQJoin1);
				selectCustPath.addJoin(subQJoin);

				selectCustPath.addSelectColumn(Column.getColumn(
						"CustomerPatchStatus", "CUSTOMER_ID"));
				selectCustPath.addSelectColumn(Column.getColumn(
						"CustomerPatchStatus", "PATCH_ID"));
				selectCustPath.addSelectColumn(Column.getColumn(
						"CustomerPatchStatus", "STATUS_ID"));
				selectCustPath.addSelectColumn(Column.getColumn(
						"CustomerPatchStatus", "UPDATED_TIME"));
				selectCustPath.addSelectColumn(Column.getColumn(
						"ConfigStatusDefn", "LABEL"));
				selectCustPath.addSelectColumn(Column.getColumn(
						"ConfigStatusDefn", "IMAGE_NAME"));
				selectCustPath.addSelectColumn(Column.getColumn("AaaUser",
						"FIRST_NAME", "FIRST_NAME"));

				DerivedTable custPathDtab = new DerivedTable(
						"CustomerPatchStatus", selectCustPath);
				// The column-pair form is overridden a few lines below: setCriteria replaces the
				// join condition with an explicit patch id match plus the customer id.
				Join join = new Join(Table.getTable("PMPatchLocation"),
						custPathDtab, new String[] { "PMPatchLocation.PATCHID" },
						new String[] { "PATCH_ID" }, Join.LEFT_JOIN);
				Criteria patchCrit = new Criteria(Column.getColumn(
						"PMPatchLocation", "PATCHID"), Column.getColumn(
						"CustomerPatchStatus", "PATCH_ID"),
						QueryConstants.EQUAL);
				Criteria custCrit = new Criteria(Column.getColumn(
						"CustomerPatchStatus", "CUSTOMER_ID"), CustomerInfoUtil
						.getInstance().getCustomerId(), QueryConstants.EQUAL);
				join.setCriteria(patchCrit.and(custCrit));
				subQuery.addJoin(join);
									
			}
		}

							// An explicit languageId restricts PMPatchLocation to language 0 plus
							// that language. Without it, and without a language filter in the
							// JSON, the condition is IN (0, default patch language). When the JSON
							// carries a language filter and no languageId is given, no language
							// condition is added here.
							if(languageId != null && !languageId.equals("-1")){
		Integer langIds[] = new Integer[2];
                    langIds[0] = 0;
                    langIds[1] = Integer.parseInt(languageId);
		Criteria languageCrit = new Criteria(Column.getColumn("PMPatchLocation","LANGUAGEID"), langIds, QueryConstants.IN,false);
		criteria = criteria.and(languageCrit);
                    } else if(!isLangFilterAvailable) {
		Criteria languageCrit = new Criteria(Column.getColumn("PMPatchLocation","LANGUAGEID"), new Integer[]{0,  PatchUtil.getInstance().getPatchDefaultLanguageId()},QueryConstants.IN, false);
		criteria = criteria.and(languageCrit);
							}
							
							// A download status filter needs PatchStoreLocation joined to the
							// inner query. It is left-joined on patch id, limited to the JSON's
							// languages plus language 0.
							if(isDownloadStatusFilterAvailable){
		Criteria isDownloadStatusCriteria = new Criteria(Column.getColumn("PMPatchLocation","PATCHID"), Column.getColumn("PatchStoreLocation","PATCHID"), QueryConstants.EQUAL);
		Criteria langCrit = new Criteria(Column.getColumn("PatchStoreLocation","LANGUAGEID"), PatchFilterUtil.getInstance().getLangListFromJSON(criteriaArray), QueryConstants.IN);
		Criteria mutliLangCrit = new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), new Integer(0),QueryConstants.EQUAL);
		langCrit = langCrit.or(mutliLangCrit);
		isDownloadStatusCriteria = isDownloadStatusCriteria.and(langCrit);
		subQuery.addJoin(new Join(Table.getTable("PMPatchLocation"),Table.getTable("PatchStoreLocation"), isDownloadStatusCriteria,Join.LEFT_JOIN));
							}
					
	            }
            
                    // severity and the id parameters below are compared as raw request strings.
                    // Most of them skip null, "" and "-1", but severity skips only null and "-1".
                    String severity = request.getParameter("severity");
                    if (severity != null && !severity.equals("-1")) {
                        Column severityColumn = Column.getColumn("Patch", "SEVERITYID");
                        Criteria severityCrit = new Criteria(severityColumn, severity,QueryConstants.EQUAL);
                        criteria = criteria.and(severityCrit);
                    }
                    // Mapping: 0 selects STATUS_ID 211, 2 selects 212, and any other number (for
                    // example 1) selects rows with no status. A non-numeric value throws and fails
                    // the view.
                    String approvedValue = request.getParameter("approvedValue");
                    if (approvedValue != null && !approvedValue.equals("") && !approvedValue.equals("-1")) {
                        int approveType = Integer.parseInt(approvedValue);
                        Criteria approveCrit = null;
                        if (approveType == 0) {
                            approveCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 211, QueryConstants.EQUAL);
                        } else if (approveType == 2){
                            approveCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), 212, QueryConstants.EQUAL);
                        } else {
                            approveCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, QueryConstants.EQUAL);
                        }
                        criteria = criteria.and(approveCrit);
                    }
                    String productId = request.getParameter("productId");
                    if(productId!= null && !productId.equals("") && !productId.equals("-1")){
                        Criteria productIDCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "PRODUCTID"), productId, QueryConstants.EQUAL);
                        criteria = criteria.and(productIDCrit);
                    }

                    String servicePackId = request.getParameter("servicePackId");
                    if(servicePackId!= null && !servicePackId.equals("-1") && !servicePackId.equals("")){
                        Criteria servicePackIDCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "SERVICEPACKID"), servicePackId, QueryConstants.EQUAL);
                        criteria = criteria.and(servicePackIDCrit);
                    }
                    // patchType filters UpdateDefinition.UPDATEID. It is separate from
                    // patchTypeParam, which chose the branch above.
                    String patchType = request.getParameter("patchType");
                    if(patchType != null && !patchType.equals("") && !patchType.equals("-1")){
                        Column patchTypeColumn = Column.getColumn("UpdateDefinition", "UPDATEID");
                        Criteria patchTypeCrit = new Criteria(patchTypeColumn,patchType, QueryConstants.EQUAL);
                        criteria = criteria.and(patchTypeCrit);
                    }

                    String platFormId = request.getParameter("platFormId");
                    if(platFormId != null && !platFormId.equals("") && !platFormId.equals("-1")){
                        Column platformColumn = Column.getColumn("Platform", "PLATFORM_ID");
                        Criteria platformCrit = new Criteria(platformColumn,platFormId, QueryConstants.EQUAL);
                        criteria = criteria.and(platformCrit);
                    }

                    String vendorName = request.getParameter("vendorName");
                    if(vendorName != null && !vendorName.equals("") && !vendorName.equals("-1")){
                        Column vendorColumn = Column.getColumn("Vendor", "NAME");
                        Criteria vendorCrit = new Criteria(vendorColumn,vendorName, QueryConstants.EQUAL);
                        criteria = criteria.and(vendorCrit);
                    }

                    // A dloadValue of 0 keeps patches whose store STATUS_ID is 221. Any other
                    // number keeps patches whose STATUS_ID differs from 221, or-combined with a
                    // second condition on a null STATUS_ID. A non-numeric value throws and fails
                    // the view.
                    String dloadValue = request.getParameter("dloadValue");
                    if(dloadValue != null && !dloadValue.equals("") && !dloadValue.equals("-1")){
                        int dLoadValue = Integer.parseInt(dloadValue);
                        Criteria dloadCrit = null;
                        if(dLoadValue == 0) {
			dloadCrit = new Criteria(Column.getColumn("PatchStoreLocation","STATUS_ID"), 221,QueryConstants.EQUAL);
			} else {
			dloadCrit = new Criteria(Column.getColumn("PatchStoreLocation","STATUS_ID"), 221,QueryConstants.NOT_EQUAL);
			dloadCrit = dloadCrit.or(Column.getColumn("PatchStoreLocation","STATUS_ID"), null,0);
                        }
                        criteria = criteria.and(dloadCrit);
                    }

                    // A PERIOD value sets both bounds through Utils.getStartAndEndDates. Otherwise
                    // startDate and endDate are parsed in the user's time zone with the event
                    // viewer date format.
                    Long startDate;
                    Long endDate;
                    String period = request.getParameter("PERIOD");
                    String startDateStr = request.getParameter("startDate");
                    String endDateStr = request.getParameter("endDate");
                    Hashtable startEndDates = null;
                    if (period != null && !period.equals("") && !period.equals("-1")) {
                    startEndDates = Utils.getStartAndEndDates(period, Boolean.valueOf(true));
			}
                    if (startEndDates != null) {
                    startDate = (Long) startEndDates.get("startDate");
                    endDate = (Long) startEndDates.get("endDate");
                    } else {
                    startDate = DateTimeUtil.dateInLonginUserTimeZone(startDateStr, EventViewerTRAction.dateFormat);
                    endDate = DateTimeUtil.dateInLonginUserTimeZone(endDateStr, EventViewerTRAction.dateFormat);
                    }
                    
                    // A bound of -1 means no bound. For example, a start of -1 with a real end
                    // date gives only RELEASEDTIME <= end.
                    if (startDate != -1L) {
                        Criteria startCriteria = new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), startDate, QueryConstants.GREATER_EQUAL);
                        criteria = criteria.and(startCriteria);
                    }
                    if (endDate != -1L) {
                        Criteria endCriteria = new Criteria(Column.getColumn("PatchDetails", "RELEASEDTIME"), endDate, QueryConstants.LESS_EQUAL);
                        criteria = criteria.and(endCriteria);
                    }

					// The EPM provider receives the fully combined criteria, and its return value
					// is what gets set on the inner query.
					criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForSupportedPatchesView(criteria);

                    // This call replaces any criteria the inner query had with everything built
                    // above.
                    subQuery.setCriteria(criteria);
                    
                    // Search is applied only when both SEARCH_COLUMN and SEARCH_VALUE are
                    // non-empty. It works on the outer query, where the aliased columns are
                    // visible.
                    if (request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
                        setSearchCriteria(metaQuery, viewCtx);
                    }
            
            // The inherited filtering gets the inner query, not metaQuery, so its conditions work
            // with real table names. Sorting on the next line uses the outer query.
            super.setCriteria(subQuery, viewCtx);
            setColumnSort(metaQuery, viewCtx);
        }
        catch (Exception ee){
            out.log(Level.SEVERE, "Error While applying criteria in ApplicablePatchesTRAction setCriteria: "+ ee);
            // Rethrowing makes a bad parameter or a bad JSON fail the view instead of rendering it
            // unfiltered.
            throw new RuntimeException(ee);
        }
        // "Query" is kept as the logged text if SQL generation fails.
        String sQuery = "Query";
        try {
            // The SQL is generated before the SAS step below clears the derived table criteria, so
            // the logged text still shows those conditions.
            sQuery = RelationalAPI.getInstance().getSelectSQL(metaQuery);

            // For SAS, drop the criteria of the CustomerPatchStatus derived tables
            if (CustomerInfoUtil.isSAS() && viewCtx.getUniqueId().equals("SupportedPatchesView")) {
                // The outer query is searched first, then the inner one. In each, only the first
                // derived table named CustomerPatchStatus has its criteria cleared.
                for(DerivedTable derivedTable:metaQuery.getDerivedTables()) {
                    if(derivedTable.getTableName().equals("CustomerPatchStatus")){
                        ((SelectQuery) derivedTable.getSubQuery()).setCriteria((Criteria) null);
                        break;
                    }
                }
                
                SelectQuery baseQuery = getSubQueryFromMetaQuery(metaQuery);
                for(DerivedTable derivedTable: baseQuery.getDerivedTables()){
                    if(derivedTable.getTableName().equals("CustomerPatchStatus")){
                        ((SelectQuery) derivedTable.getSubQuery()).setCriteria((Criteria) null);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Failures here are only logged, so setCriteria returns normally even if the SQL text
            // or the SAS step failed.
            out.log(Level.SEVERE, "Exception in ApplicablePatchesTRAction: " + e);
            out.log(Level.INFO, "Select Query Object: " + sQuery);
        }

        out.log(Level.INFO,"Query for view "+viewCtx.getUniqueId()+" | " + sQuery);

        out.log(Level.FINE, "Finished ApplicablePatchesTRAction.setCriteria()");
        }

    /**
     * Adds the per-customer CustomerPatchStatus derived table to the given query, left-joined from
     * PMPatchLocation on patch id and customer id. It inserts status columns at select positions
     * 22 to 27 and 32, then returns the same query object. The caller's query must already contain
     * PMPatchLocation, Patch and PatchDetails, since the join and the superseded test name them.
     */
    public static SelectQuery getSelectSubQuery(SelectQuery query){

        SelectQuery selectCustPath = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));

        // The same customer id is used in the inner ConfigStatusDefn join and in the outer join
        // condition.
        Long custId = CustomerInfoUtil.getInstance().getCustomerId();

        Criteria joinCriteria = new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"), Column.getColumn("ConfigStatusDefn", "STATUS_ID"), QueryConstants.EQUAL);
        joinCriteria = joinCriteria.and (new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"), custId, QueryConstants.EQUAL));

        Join subQJoin1 = new Join ("CustomerPatchStatus", "ConfigStatusDefn", joinCriteria, Join.LEFT_JOIN);

        Join subQJoin3 = new Join("CustomerPatchStatus", "AaaUser",
                    new String[]{"USER_ID"},
                    new String[]{"USER_ID"},
                    Join.LEFT_JOIN);

        selectCustPath.addJoin(subQJoin1);
        selectCustPath.addJoin(subQJoin3);
        
        selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"));
        selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","PATCH_ID"));
        selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","STATUS_ID"));
        selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","UPDATED_TIME"));
        selectCustPath.addSelectColumn(Column.getColumn("ConfigStatusDefn","LABEL"));
        selectCustPath.addSelectColumn(Column.getColumn("ConfigStatusDefn","IMAGE_NAME"));
		selectCustPath.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
        
        DerivedTable dtab = new DerivedTable("CustomerPatchStatus",selectCustPath);
        Join join = new Join(Table.getTable("PMPatchLocation"),dtab,
                new String[]{"PATCHID"},
                new String[]{"PATCH_ID"},
                Join.LEFT_JOIN);
        Criteria patchCrit = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
        join.setCriteria(patchCrit.and(new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custId, QueryConstants.EQUAL)));

        query.addJoin(join);

        // This is the same superseded rule as in setCriteria. It is the first when in the case
        // expressions below, so a superseded patch gets status -1 whatever its stored status is.
        Criteria supersededCrit;
        if(PatchDBHandler.isSupersededPatchesExtensionSupported()) {
            long monthsInMills = PatchDBHandler.getSupersededMonthsInMills();
            supersededCrit = new Criteria(new Column("PatchDetails", "RELEASEDTIME"), monthsInMills, QueryConstants.LESS_THAN);
            supersededCrit = supersededCrit.and(new Criteria(new Column("Patch", "ISSUPERCEDED"), 0, QueryConstants.NOT_EQUAL));
        } else {
            supersededCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 1, QueryConstants.EQUAL);
        }

        boolean isManualPatchApproveEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
        // With manual approval off, a null STATUS_ID, as left by a missing row, is shown as
        // approved. For example, a non-superseded patch with no row gets STATUS_ID 211, the label
        // key dc.common.APPROVED and the approved icon. A row that exists keeps its own values.
        if (!isManualPatchApproveEnabled) {
            CaseExpression cpsStatusIDCase = new CaseExpression("CustomerPatchStatus.STATUS_ID");
            cpsStatusIDCase.addWhen(supersededCrit, -1);
            cpsStatusIDCase.addWhen(new Criteria(Column.getColumn(dtab.getTableName(), "STATUS_ID"), null, QueryConstants.EQUAL), 211);
            cpsStatusIDCase.elseVal(Column.getColumn(dtab.getTableName(), "STATUS_ID"));
            // The index argument places each column at a given select position. The calls run in
            // the order shown, with 24, 26 and 27 set before 22, 23, 25 and 32.
            query.addSelectColumn(cpsStatusIDCase, 24);

            CaseExpression cpsLabelCase = new CaseExpression("ConfigStatusDefn.LABEL");
            cpsLabelCase.addWhen(new Criteria(Column.getColumn(dtab.getTableName(), "LABEL"), null, QueryConstants.EQUAL), "dc.common.APPROVED");
            cpsLabelCase.elseVal(Column.getColumn(dtab.getTableName(), "LABEL"));
            query.addSelectColumn(cpsLabelCase, 26);

            CaseExpression cpsImageCase = new CaseExpression("ConfigStatusDefn.IMAGE_NAME");
            cpsImageCase.addWhen(new Criteria(Column.getColumn(dtab.getTableName(), "IMAGE_NAME"), null, QueryConstants.EQUAL), "images/approved_icon.gif");
            cpsImageCase.elseVal(Column.getColumn(dtab.getTableName(), "IMAGE_NAME"));
            query.addSelectColumn(cpsImageCase, 27);
        } else {
            CaseExpression cpsStatusIDCase = new CaseExpression("CustomerPatchStatus.STATUS_ID");
            cpsStatusIDCase.addWhen(supersededCrit, -1);
            cpsStatusIDCase.elseVal(Column.getColumn(dtab.getTableName(), "STATUS_ID"));
            query.addSelectColumn(cpsStatusIDCase, 24);

            query.addSelectColumn(Column.getColumn(dtab.getTableName(), "LABEL", "status_label"), 26);
            query.addSelectColumn(Column.getColumn(dtab.getTableName(), "IMAGE_NAME", "status_image"), 27);
        }

		// These four columns are passed through with aliases matching the names used elsewhere in
		// this class, such as CustomerPatchStatus.CUSTOMER_ID.
		query.addSelectColumn(Column.getColumn(dtab.getTableName(),"CUSTOMER_ID", "CustomerPatchStatus.CUSTOMER_ID"),22);
		query.addSelectColumn(Column.getColumn(dtab.getTableName(),"PATCH_ID", "CustomerPatchStatus.PATCH_ID"),23);
		query.addSelectColumn(Column.getColumn(dtab.getTableName(),"UPDATED_TIME", "CustomerPatchStatus.UPDATED_TIME"),25);
		query.addSelectColumn(Column.getColumn(dtab.getTableName(),"FIRST_NAME", "AaaUser.FIRST_NAME"),32);

        return query;
    }
    
    /**
     * Builds the inner query. Every select column is aliased "Table.COLUMN", and these aliases
     * become the column names of the derived table, so the outer query reads them as
     * Column("baseQuery","Patch.PATCHID"). PMPatchLocation and PMPatchType are inner-joined, so a
     * patch needs rows in both, while PatchDetails is left-joined, so missing details give nulls.
     * The method returns null after logging if construction throws.
     */
    private SelectQuery getBaseQuery(){
        try {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Patch"));
            
            subQuery.addJoin(new Join("Patch", "PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            subQuery.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            subQuery.addJoin(new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN));
            subQuery.addSelectColumn(new Column("Patch", "PATCHID", "Patch.PATCHID"));
            subQuery.addSelectColumn(new Column("Patch", "BULLETINID", "Patch.BULLETINID"));
            subQuery.addSelectColumn(new Column("Patch", "NOREBOOT", "Patch.NOREBOOT"));
            subQuery.addSelectColumn(new Column("Patch", "SEVERITYID", "Patch.SEVERITYID"));
            subQuery.addSelectColumn(new Column("Patch", "SUPERCEDEDBY", "Patch.SUPERCEDEDBY"));
            // ISSUPERCEDED is selected here because the outer superseded case in setCriteria reads
            // it, together with PatchDetails.RELEASEDTIME, through the baseQuery alias.
            subQuery.addSelectColumn(new Column("Patch", "ISSUPERCEDED", "Patch.ISSUPERCEDED"));
            subQuery.addSelectColumn(new Column("Patch", "UNINSTALL_STATUS", "Patch.UNINSTALL_STATUS"));
            subQuery.addSelectColumn(new Column("Patch", "VENDORID", "Patch.VENDORID"));
            subQuery.addSelectColumn(new Column("PMPatchLocation","PATCHID", "PMPatchLocation.PATCHID"));
            subQuery.addSelectColumn(new Column("PMPatchLocation","LANGUAGEID", "PMPatchLocation.LANGUAGEID"));
            subQuery.addSelectColumn(new Column("PMPatchLocation","PATCHNAME", "PMPatchLocation.PATCHNAME"));
            subQuery.addSelectColumn(new Column("PMPatchLocation","SIZE", "PMPatchLocation.SIZE"));
            subQuery.addSelectColumn(new Column("PMPatchType","TYPE", "PMPatchType.TYPE"));
            subQuery.addSelectColumn(new Column("PMPatchType","STATUS", "PMPatchType.STATUS"));
            subQuery.addSelectColumn(new Column("PMPatchType","PLATFORM_ID", "PMPatchType.PLATFORM_ID"));
            subQuery.addSelectColumn(new Column("PatchDetails","PATCHID", "PatchDetails.PATCHID"));
            subQuery.addSelectColumn(new Column("PatchDetails","DESCRIPTION", "PatchDetails.DESCRIPTION"));            
            subQuery.addSelectColumn(new Column("PatchDetails","RELEASEDTIME", "PatchDetails.RELEASEDTIME"));
            subQuery.addSelectColumn(new Column("PatchDetails","UPDATED", "PatchDetails.UPDATED"));
            subQuery.addSelectColumn(new Column("PatchDetails","REMARKS", "PatchDetails.REMARKS"));
	    subQuery.addSelectColumn(new Column("PatchDetails","SUPPORTEDTIME", "PatchDetails.SUPPORTEDTIME"));
            return subQuery;
        }
        catch (Exception e){
            out.log(Level.SEVERE, "Error while constructing SubQuery: " + e);
        }

        return null;
    }

    /**
     * Adds the lookup joins and the outer select columns to metaQuery. Joins from the derived
     * table name the inner aliases, for example "Patch.SEVERITYID" joined to
     * PMSeverity.SEVERITYID. Inner joins to PMSeverity, Platform, Vendor and MSPatch drop patches
     * lacking those rows, while UpdateDefinition and NewPatchInfo are left joins. Errors are
     * logged and leave the query partly built.
     */
    private void outerQuery(SelectQuery metaQuery, ViewContext viewContext){
        try {
            DerivedTable subQueryDTable = getBaseQueryDerivedTable(metaQuery);
            SelectQuery subQuery = (SelectQuery) subQueryDTable.getSubQuery();

            String viewName = viewContext.getUniqueId();

            HttpServletRequest request = viewContext.getRequest();
			// The JSON read here feeds only the language list for the PatchStoreLocation join
			// below.
			String criteriaJSONString = request.getParameter("criteriaJSON");
			String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
			criteriaJSONString = (criteriaJSONString == null && isDCViewFilterReset == null) ? (String)viewContext.getStateParameter("criteriaJSON") : criteriaJSONString;
			JSONArray criteriaArray =new JSONArray();
			if ((criteriaJSONString != null) && !criteriaJSONString.equals("")) {
				criteriaJSONString = URLDecoder.decode(criteriaJSONString,"UTF-8");
                        JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
                        criteriaArray = criteriaJSON.getJSONArray("criteria");
			}

            metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("PMSeverity"),new String[]{"Patch.SEVERITYID"}, new String[]{"SEVERITYID"},  Join.INNER_JOIN));
            metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("UpdateDefinition"), new String[]{"PMPatchType.TYPE"}, new String[]{"UPDATEID"}, Join.LEFT_JOIN));
            metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("Platform"), new String[]{"PMPatchType.PLATFORM_ID"}, new String[]{"PLATFORM_ID"}, Join.INNER_JOIN));
            metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("NewPatchInfo"), new String[]{"Patch.PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN));
            metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("Vendor"), new String[]{"Patch.VENDORID"}, new String[]{"VENDORID"}, Join.INNER_JOIN));
            metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("MSPatch"), new String[]{"Patch.PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            
	    
			// SSLatestPatchesView and SSSupportedPatchesView get none of the store or customer
			// status joins. The matching select columns are skipped further down with the same
			// test.
			if(!viewName.equalsIgnoreCase("SSLatestPatchesView") && !viewName.equalsIgnoreCase("SSSupportedPatchesView")){
				// The derived table column is addressed by its alias "PMPatchLocation.PATCHID"
				// under the derived table's own alias.
				Criteria criteria = new Criteria(Column.getColumn((subQueryDTable.getTableAlias()), "PMPatchLocation.PATCHID"), Column.getColumn("PatchStoreLocation", "PATCHID"), QueryConstants.EQUAL);
				Criteria langCrit = new Criteria(Column.getColumn("PatchStoreLocation","LANGUAGEID"), PatchFilterUtil.getInstance().getLangListFromJSON(criteriaArray), QueryConstants.IN);
				Criteria mutliLangCrit = new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), new Integer(0),QueryConstants.EQUAL);
				langCrit = langCrit.or(mutliLangCrit);
				criteria = criteria.and(langCrit);
				metaQuery.addJoin(new Join(subQueryDTable, Table.getTable("PatchStoreLocation"), criteria, Join.LEFT_JOIN));
				// ConfigStatusDefn is joined here under the alias PatchStoreStatusDefn, which
				// keeps the store status label and image distinct from the customer status
				// ConfigStatusDefn inside the derived table below.
				metaQuery.addJoin(new Join("PatchStoreLocation", "ConfigStatusDefn",
							new String[] { "STATUS_ID" }, new String[] { "STATUS_ID" },
							"PatchStoreLocation", "PatchStoreStatusDefn", Join.LEFT_JOIN));

				SelectQuery selectCustPath = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));

				Long custId = CustomerInfoUtil.getInstance().getCustomerId();

				Criteria joinCriteria = new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"), Column.getColumn("ConfigStatusDefn", "STATUS_ID"), QueryConstants.EQUAL);
				joinCriteria = joinCriteria.and (new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"), custId, QueryConstants.EQUAL));

				Join subQJoin1 = new Join ("CustomerPatchStatus", "ConfigStatusDefn", joinCriteria, Join.LEFT_JOIN);
				Join subQJoin = new Join("CustomerPatchStatus", "AaaUser",
						new String[]{"USER_ID"},
						new String[]{"USER_ID"},
						Join.LEFT_JOIN);

				selectCustPath.addJoin(subQJoin1);
				selectCustPath.addJoin(subQJoin);
				selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"));
				selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","PATCH_ID"));
				selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","STATUS_ID"));
				selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","UPDATED_TIME"));
				selectCustPath.addSelectColumn(Column.getColumn("ConfigStatusDefn","LABEL"));
				selectCustPath.addSelectColumn(Column.getColumn("ConfigStatusDefn","IMAGE_NAME"));
				selectCustPath.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME","FIRST_NAME"));
				// The alias CustomerPatchStatus lets outer columns such as
				// CustomerPatchStatus.LABEL address the derived table's LABEL, which comes from
				// ConfigStatusDefn.
				DerivedTable custPathDtab = new DerivedTable("CustomerPatchStatus",selectCustPath);

				Join join = new Join(subQueryDTable,custPathDtab,
						new String[]{"PMPatchLocation.PATCHID"},
			new String[] { "PATCH_ID" }, Join.LEFT_JOIN);
												
				Criteria patchCrit = new Criteria(Column.getColumn((subQueryDTable.getTableAlias()), "PMPatchLocation.PATCHID"), Column
						.getColumn("CustomerPatchStatus", "PATCH_ID"),
						QueryConstants.EQUAL);
				Criteria custCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"),
									CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);

				// The explicit condition replaces the column-pair form: a patch id match on the
				// derived table's alias plus the current customer id.
				join.setCriteria(patchCrit.and(custCrit));
				metaQuery.addJoin(join);
	        }

            // These columns depend on the joins above and are added only when those joins were
            // made. setCriteria later removes the "CustomerPatchStatus.LABEL" entry for
            // SupportedPatchesView and replaces it with a case expression. IMAGE_NAME is aliased
            // ConfigStatusDefn.IMAGE_NAME rather than under CustomerPatchStatus.
            List<Column> patchSupported = new ArrayList<>();

            patchSupported.add(new Column("PatchStoreLocation","STATUS_ID", "PatchStoreLocation.STATUS_ID"));
            patchSupported.add(new Column("CustomerPatchStatus","CUSTOMER_ID", "CustomerPatchStatus.CUSTOMER_ID"));
            patchSupported.add(new Column("CustomerPatchStatus","PATCH_ID", "CustomerPatchStatus.PATCH_ID"));
            patchSupported.add(new Column("CustomerPatchStatus","STATUS_ID", "CustomerPatchStatus.STATUS_ID"));
            patchSupported.add(new Column("CustomerPatchStatus","UPDATED_TIME", "CustomerPatchStatus.UPDATED_TIME"));
            patchSupported.add(new Column("CustomerPatchStatus","LABEL", "CustomerPatchStatus.LABEL"));
            patchSupported.add(new Column("CustomerPatchStatus","IMAGE_NAME", "ConfigStatusDefn.IMAGE_NAME"));
            patchSupported.add(new Column("PatchStoreStatusDefn","LABEL", "PatchStoreStatusDefn.LABEL"));
            patchSupported.add(new Column("PatchStoreStatusDefn","IMAGE_NAME", "PatchStoreStatusDefn.IMAGE_NAME"));
			patchSupported.add(new Column("CustomerPatchStatus","FIRST_NAME","CustomerPatchStatus.FIRST_NAME"));
			if(!viewName.equalsIgnoreCase("SSLatestPatchesView") && !viewName.equalsIgnoreCase("SSSupportedPatchesView")){
				metaQuery.addSelectColumns(patchSupported); // Not required for Supported View
			}
            // Inner columns are taken by their alias and exposed again under the same name, so the
            // outer result columns keep the "Table.COLUMN" names of the inner query.
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.PATCHID", "Patch.PATCHID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.BULLETINID", "Patch.BULLETINID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.NOREBOOT", "Patch.NOREBOOT"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.SEVERITYID", "Patch.SEVERITYID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.SUPERCEDEDBY", "Patch.SUPERCEDEDBY"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.UNINSTALL_STATUS", "Patch.UNINSTALL_STATUS"));
            metaQuery.addSelectColumn(new Column("PMSeverity", "I18N", "PMSeverity.I18N"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PMPatchLocation.PATCHID", "PMPatchLocation.PATCHID" ));
            metaQuery.addSelectColumn(new Column("baseQuery", "PMPatchLocation.LANGUAGEID", "PMPatchLocation.LANGUAGEID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PMPatchLocation.PATCHNAME", "PMPatchLocation.PATCHNAME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PMPatchLocation.SIZE", "PMPatchLocation.SIZE"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PMPatchType.TYPE", "PMPatchType.TYPE"));
            metaQuery.addSelectColumn(new Column("UpdateDefinition", "UPDATEID", "UpdateDefinition.UPDATEID"));
            metaQuery.addSelectColumn(new Column("UpdateDefinition", "UPDATENAME", "UpdateDefinition.UPDATENAME"));
            metaQuery.addSelectColumn(new Column("Platform", "PLATFORM_ID", "Platform.PLATFORM_ID"));
            metaQuery.addSelectColumn(new Column("Platform", "PLATFORM_NAME", "Platform.PLATFORM_NAME"));
            metaQuery.addSelectColumn(new Column("NewPatchInfo", "PATCHID", "NewPatchInfo.PATCHID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PatchDetails.PATCHID", "PatchDetails.PATCHID"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PatchDetails.DESCRIPTION", "PatchDetails.DESCRIPTION"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PatchDetails.RELEASEDTIME", "PatchDetails.RELEASEDTIME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PatchDetails.UPDATED", "PatchDetails.UPDATED"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PatchDetails.REMARKS", "PatchDetails.REMARKS"));
			metaQuery.addSelectColumn(new Column("Vendor", "NAME", "Vendor.NAME"));
			metaQuery.addSelectColumn(new Column("MSPatch", "SQNUMBER", "MSPatch.SQNUMBER"));
		metaQuery.addSelectColumn(new Column("PMSeverity","NAME","PMSeverity.NAME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PatchDetails.SUPPORTEDTIME","PatchDetails.SUPPORTEDTIME"));
            metaQuery.addSelectColumn(new Column("baseQuery", "Patch.ISSUPERCEDED","Patch.ISSUPERCEDED"));
            metaQuery.addSelectColumn(new Column("baseQuery", "PMPatchType.STATUS","PMPatchType.STATUS"));
        }
        catch (Exception e){
            out.log(Level.SEVERE, "Error while constructing outerQuery: " + e);
        }
    }
    
    /**
     * Builds a flat counterpart of the meta query: the same tables are joined directly from Patch
     * instead of through baseQuery, with the same SS view exception for the store and customer
     * status joins. It also left-joins the grouped PatchApplicableDetails derived table and
     * selects PMPatchType.PLATFORM_ID, neither of which the outer meta query has. It returns null
     * after logging on failure.
     */
    private SelectQuery getReferenceQuery(ViewContext viewContext){

        try {
            HttpServletRequest request = viewContext.getRequest();
            String viewName = viewContext.getUniqueId();
            String criteriaJSONString = request.getParameter("criteriaJSON");
            String isDCViewFilterReset = request.getParameter("isDCViewFilterReset");
            criteriaJSONString = (criteriaJSONString == null && isDCViewFilterReset == null) ? (String)viewContext.getStateParameter("criteriaJSON") : criteriaJSONString;
            JSONArray criteriaArray =new JSONArray();
            if ((criteriaJSONString != null) && !criteriaJSONString.equals("")) {
                criteriaJSONString = URLDecoder.decode(criteriaJSONString,"UTF-8");
                JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
                criteriaArray = criteriaJSON.getJSONArray("criteria");
            }
        SelectQuery orgQuery = new SelectQueryImpl(Table.getTable("Patch"));
        orgQuery.addJoin(new Join("Patch", "PMSeverity", new String[]{"SEVERITYID"}, new String[]{"SEVERITYID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("Patch", "PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("PMPatchType", "UpdateDefinition", new String[]{"TYPE"}, new String[]{"UPDATEID"}, Join.LEFT_JOIN));
            orgQuery.addJoin(new Join("PMPatchType", "Platform", new String[]{"PLATFORM_ID"}, new String[]{"PLATFORM_ID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("Patch", "NewPatchInfo", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN));
            orgQuery.addJoin(new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.LEFT_JOIN));
            orgQuery.addJoin(new Join("Patch", "Vendor", new String[]{"VENDORID"}, new String[]{"VENDORID"}, Join.INNER_JOIN));
            orgQuery.addJoin(new Join("Patch", "MSPatch", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN));
            
        		if(!viewName.equalsIgnoreCase("SSLatestPatchesView") && !viewName.equalsIgnoreCase("SSSupportedPatchesView")){
	              Criteria criteria = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), Column.getColumn("PatchStoreLocation", "PATCHID"), QueryConstants.EQUAL);
	              Criteria langCrit = new Criteria(Column.getColumn("PatchStoreLocation","LANGUAGEID"), PatchFilterUtil.getInstance().getLangListFromJSON(criteriaArray), QueryConstants.IN);
	              Criteria mutliLangCrit = new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), new Integer(0),QueryConstants.EQUAL);
	              langCrit = langCrit.or(mutliLangCrit);
	              criteria = criteria.and(langCrit);
	              // The condition and the PatchStoreStatusDefn alias follow outerQuery, but with
	              // direct table columns in place of alias paths.
	              orgQuery.addJoin(new Join("PMPatchLocation", "PatchStoreLocation",criteria , Join.LEFT_JOIN));
	              orgQuery.addJoin(new Join("PatchStoreLocation", "ConfigStatusDefn",
	              			new String[] { "STATUS_ID" }, new String[] { "STATUS_ID" },
	              			"PatchStoreLocation", "PatchStoreStatusDefn", Join.LEFT_JOIN));
	              SelectQuery selectCustPath = new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
	
	              Long custId = CustomerInfoUtil.getInstance().getCustomerId();
	
	              Criteria joinCriteria = new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"), Column.getColumn("ConfigStatusDefn", "STATUS_ID"), QueryConstants.EQUAL);
	              joinCriteria = joinCriteria.and (new Criteria(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"), custId, QueryConstants.EQUAL));
	
									Join subQJoin1 = new Join ("CustomerPatchStatus", "ConfigStatusDefn", joinCriteria, Join.LEFT_JOIN);
	
									Join subQJoin = new Join("CustomerPatchStatus", "AaaUser",
											new String[]{"USER_ID"},
											new String[]{"USER_ID"},
											Join.LEFT_JOIN);
	
	              selectCustPath.addJoin(subQJoin1);
	              selectCustPath.addJoin(subQJoin);
	
	              selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","CUSTOMER_ID"));
	              selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","PATCH_ID"));
	              selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","STATUS_ID"));
	              selectCustPath.addSelectColumn(Column.getColumn("CustomerPatchStatus","UPDATED_TIME"));
	              selectCustPath.addSelectColumn(Column.getColumn("ConfigStatusDefn","LABEL"));
	              selectCustPath.addSelectColumn(Column.getColumn("ConfigStatusDefn","IMAGE_NAME"));
								selectCustPath.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME","FIRST_NAME"));
	
	              DerivedTable custPathDtab = new DerivedTable("CustomerPatchStatus",selectCustPath);
	
	              // The join follows the one in outerQuery. Its condition below is again replaced
	              // with a patch id match plus the current customer id.
	              Join join = new Join(Table.getTable("PMPatchLocation"),custPathDtab,
	                      new String[]{"PATCHID"},
	                      new String[]{"PATCH_ID"},
	                      Join.LEFT_JOIN);
	              												
	              Criteria patchCrit = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"),
			            QueryConstants.EQUAL);
	            Criteria custCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), CustomerInfoUtil
			            .getInstance().getCustomerId(), QueryConstants.EQUAL);
	
	              join.setCriteria(patchCrit.and(custCrit));
	              orgQuery.addJoin(join);
				
	    	}        

            // This is the same grouped PatchApplicableDetails derived table that setCriteria
            // builds for "Latest" and "Supported". It has at most one row per patch, so the left
            // join does not multiply patches.
            Column patchIdColumn = Column.getColumn("PatchApplicableDetails","PATCHID");
            Column affectedStatusColumn = Column.getColumn("PatchApplicableDetails","AFFECTEDSTATUS");
            List colList = new ArrayList();
            colList.add(patchIdColumn);
            colList.add(affectedStatusColumn);

	    SelectQuery selectQuery2 = new SelectQueryImpl(Table.getTable("PatchApplicableDetails"));
            selectQuery2.addJoin(new Join("PatchApplicableDetails","DCSupportedApplications",new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},Join.INNER_JOIN));

            selectQuery2.addSelectColumn(patchIdColumn);
            selectQuery2.addSelectColumn(affectedStatusColumn);

            Criteria affectedStatusCriteria = new Criteria(affectedStatusColumn, (Integer) 1, QueryConstants.EQUAL);

            selectQuery2.setGroupByClause(new GroupByClause(colList));
            selectQuery2.setCriteria(affectedStatusCriteria);

            Criteria derivedTableJoinCriteria = new Criteria(Column.getColumn("Patch", "PATCHID"), Column.getColumn("PatchApplicableDetails","PATCHID"), QueryConstants.EQUAL);
            DerivedTable derivedTable = new DerivedTable("PatchApplicableDetails", selectQuery2);
            orgQuery.addJoin(new Join(Table.getTable("Patch"),derivedTable, derivedTableJoinCriteria, Join.LEFT_JOIN));

            // This is the same set of status columns as in outerQuery, in a different order, and
            // it is added only outside the two SS views.
            List<Column> patchSupported = new ArrayList<>();
            
            patchSupported.add(new Column("CustomerPatchStatus","CUSTOMER_ID", "CustomerPatchStatus.CUSTOMER_ID"));
            patchSupported.add(new Column("CustomerPatchStatus","PATCH_ID", "CustomerPatchStatus.PATCH_ID"));
            patchSupported.add(new Column("CustomerPatchStatus","STATUS_ID", "CustomerPatchStatus.STATUS_ID"));
            patchSupported.add(new Column("CustomerPatchStatus","UPDATED_TIME", "CustomerPatchStatus.UPDATED_TIME"));
            patchSupported.add(new Column("CustomerPatchStatus","LABEL", "CustomerPatchStatus.LABEL"));
            patchSupported.add(new Column("CustomerPatchStatus","IMAGE_NAME", "ConfigStatusDefn.IMAGE_NAME"));
								patchSupported.add(new Column("CustomerPatchStatus","FIRST_NAME", "CustomerPatchStatus.FIRST_NAME"));
            patchSupported.add(new Column("PatchStoreLocation","STATUS_ID", "PatchStoreLocation.STATUS_ID"));
            patchSupported.add(new Column("PatchStoreStatusDefn","LABEL", "PatchStoreStatusDefn.LABEL"));
            patchSupported.add(new Column("PatchStoreStatusDefn","IMAGE_NAME", "PatchStoreStatusDefn.IMAGE_NAME"));
			if(!viewName.equalsIgnoreCase("SSLatestPatchesView") && !viewName.equalsIgnoreCase("SSSupportedPatchesView")){
				orgQuery.addSelectColumns(patchSupported); // Not required for Supported View
			}
            orgQuery.addSelectColumn(new Column("Patch", "PATCHID", "Patch.PATCHID"));
            orgQuery.addSelectColumn(new Column("Patch", "BULLETINID", "Patch.BULLETINID"));
            orgQuery.addSelectColumn(new Column("Patch", "NOREBOOT", "Patch.NOREBOOT"));
            orgQuery.addSelectColumn(new Column("Patch", "SEVERITYID", "Patch.SEVERITYID"));
            orgQuery.addSelectColumn(new Column("Patch", "SUPERCEDEDBY", "Patch.SUPERCEDEDBY"));
            orgQuery.addSelectColumn(new Column("Patch", "UNINSTALL_STATUS", "Patch.UNINSTALL_STATUS"));
            orgQuery.addSelectColumn(new Column("PMSeverity", "I18N", "PMSeverity.I18N"));
            orgQuery.addSelectColumn(new Column("PMPatchLocation", "PATCHID", "PMPatchLocation.PATCHID"));
            orgQuery.addSelectColumn(new Column("PMPatchLocation", "LANGUAGEID", "PMPatchLocation.LANGUAGEID"));
            orgQuery.addSelectColumn(new Column("PMPatchLocation", "PATCHNAME", "PMPatchLocation.PATCHNAME"));
            orgQuery.addSelectColumn(new Column("PMPatchLocation", "SIZE", "PMPatchLocation.SIZE"));
            orgQuery.addSelectColumn(new Column("PMPatchType", "TYPE", "PMPatchType.TYPE"));
            orgQuery.addSelectColumn(new Column("UpdateDefinition", "UPDATEID", "UpdateDefinition.UPDATEID"));
            orgQuery.addSelectColumn(new Column("UpdateDefinition", "UPDATENAME", "UpdateDefinition.UPDATENAME"));
            orgQuery.addSelectColumn(new Column("Platform", "PLATFORM_ID", "Platform.PLATFORM_ID"));
            orgQuery.addSelectColumn(new Column("Platform", "PLATFORM_NAME", "Platform.PLATFORM_NAME"));
            orgQuery.addSelectColumn(new Column("NewPatchInfo", "PATCHID", "NewPatchInfo.PATCHID"));
            orgQuery.addSelectColumn(new Column("PatchDetails", "PATCHID", "PatchDetails.PATCHID"));
            orgQuery.addSelectColumn(new Column("PatchDetails", "DESCRIPTION", "PatchDetails.DESCRIPTION"));
            orgQuery.addSelectColumn(new Column("PatchDetails", "RELEASEDTIME", "PatchDetails.RELEASEDTIME"));
            orgQuery.addSelectColumn(new Column("PatchDetails", "UPDATED", "PatchDetails.UPDATED"));
            orgQuery.addSelectColumn(new Column("PatchDetails", "REMARKS", "PatchDetails.REMARKS"));
	    orgQuery.addSelectColumn(new Column("Vendor", "NAME", "Vendor.NAME"));
	    orgQuery.addSelectColumn(new Column("MSPatch", "SQNUMBER", "MSPatch.SQNUMBER"));
		orgQuery.addSelectColumn(new Column("PMSeverity", "NAME", "PMSeverity.NAME"));
            orgQuery.addSelectColumn(new Column("PatchDetails", "SUPPORTEDTIME","PatchDetails.SUPPORTEDTIME"));
            orgQuery.addSelectColumn(new Column("Patch", "ISSUPERCEDED","Patch.ISSUPERCEDED"));
			orgQuery.addSelectColumn(new Column("PMPatchType", "STATUS", "PMPatchType.STATUS"));
			orgQuery.addSelectColumn(new Column("PMPatchType", "PLATFORM_ID", "PMPatchType.PLATFORM_ID"));
			return orgQuery;
		} catch (Exception e){
			out.log(Level.SEVERE,"Exception while generating orgQuery: "+ e);
		}
		return null;
	}

    /**
     * Reads a value from the view configuration's ACTableViewConfig through getFirstValue and
     * passes it to getSelectQuery. Each call builds a new query; nothing is cached within this
     * method.
     */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
        SelectQuery query = getSelectQuery(customViewId, viewCtx);
        return query;
    }
}
