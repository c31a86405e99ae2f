/*
 * Adapts prebuilt patch-management list queries to one API request through two hooks that both
 * branch on the view configuration's name: updateSelectQuery adds joins, derived tables, computed
 * select columns and fixed per-customer conditions, while setCriteria narrows the query by request
 * parameters. Most filter helpers read one parameter and treat a missing value (which
 * String.valueOf turns into "null") or an empty one as no filter. Otherwise they AND their
 * condition onto the query's current criteria and write it back into the same SelectQuery object.
 * Recognised filter values map to fixed ids, and most unrecognised ones become a -1 comparison
 * rather than being dropped. The customer comes from CustomerInfoUtil, and several helpers replace
 * the ON condition of an existing CustomerPatchStatus join so its status rows belong to that
 * customer.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.epm.EPMConstants;
import com.adventnet.sym.server.patch.epm.EPMCriteriaProvider;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.ApiViewController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fits patch views into ApiViewController by overriding updateSelectQuery and setCriteria. The
 * only instance field is the logger, so every call works only on the query and request passed in.
 */
public class PatchApiViewController extends ApiViewController {

    /**
     * Looked up by the shared name "DCAPILogger". It gets the FINE SQL dumps and INFO and WARNING
     * messages, while the domain and branch helpers log through a logger named after this class
     * instead.
     */
    private Logger logger = Logger.getLogger("DCAPILogger");
    /**
     * Keys into APIRequest.getParameterList(). Each setXxxCriteria helper looks up one of them and
     * converts its value with String.valueOf, so a key that is absent reads as "null".
     */
    public static final String HEALTH_FILTER = "healthfilter";
    public static final String SEVERITY_FILTER = "severityfilter";
    public static final String PATCH_TYPE_FILTER = "patchtypefilter";
    public static final String PATCH_STATUS_FILTER ="patchstatusfilter";
    public static final String AGENT_INSTALLATION_STATUS_FILTER = "agentinstallationstatusfilter";
    public static final String SCAN_STATUS_FILTER = "scanstatusfilter";
    public static final String DOMAIN_FILTER = "domainfilter";
    public static final String BRANCH_OFFICE_FILTER = "branchofficefilter";
    public static final String LIVE_STATUS_FILTER = "livestatusfilter";
    public static final String PLATFORM_FILTER = "platformfilter";
    public static final String VENDOR_FILTER = "vendorfilter";
    public static final String CUSTOM_GROUP_FILTER = "customgroupfilter";
    public static final String LANGUAGE_FILTER = "languagefilter";
    public static final String APPROVAL_STATUS_FILTER = "approvalstatusfilter";
    public static final String DOWNLOAD_STATUS_FILTER = "downloadstatusfilter";
    /**
     * Unlike the keys above, these carry plain id-style names; the resource, patch and bulletin
     * values are matched directly against Resource.RESOURCE_ID, Patch.PATCHID and
     * Patch.BULLETINID.
     */
    public static final String RESOURCE_FILTER = "resid";
    public static final String PATCH_FILTER = "patchid";
    public static final String BULLETIN_FILTER = "bulletinid";
    /**
     * Read only by setDeployPolicyCriteria: the policy name is matched against
     * DeploymentTemplates.TEMPLATE_NAME, and the platform value is parsed as an Integer.
     */
    public static final String DEPLOYMENT_POLICY_FILTER = "policyname";
    public static final String DEPLOYMENT_POLICY_PLATFORM_FILTER = "platform";
    public static final String SUPERCEDE_STATUS_FILTER = "supercedestatusfilter";
    public static final String CONFIG_STATUS_FILTER = "configstatusfilter";
    public final static String DEPLOYMENT_STATUS_FILTER = "deploymentstatusfilter";
    /**
     * setViewTypeCriteria acts on the values "globalview" and "myview" only; any other value
     * leaves the query as it is.
     */
    public final static String VIEW_TYPE_FILTER = "viewtypefilter";
    public final static String CONFIG_TYPE_FILTER = "configtypefilter";
    public final static String CONFIG_NAME_FILTER = "configname";

    @Override
    public SelectQuery updateSelectQuery(SelectQuery selectQuery, APIRequest apiRequest) throws Exception {
        RequestMapper.Entity.Request request = apiRequest.getRequest();
        RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = request.getViewConfiguration();
        if(viewConfiguration != null){
            String cvName = viewConfiguration.getCvName();
            if("patchDownloadViewTable".equals(cvName)){
                selectQuery = updateDownloadViewQuery(selectQuery);
            } else if("SupportedPatchesView".equals(cvName)){
                // The flag may arrive as any object, so toString is compared ignoring case: "TRUE"
                // or "true" selects the latest-patches variant, and any other value or an absent
                // key keeps "supportedpatches".
                Object isLatest = apiRequest.getParameterList().get("latestpatches");
                String view = "supportedpatches";
                if(isLatest != null && isLatest.toString().equalsIgnoreCase("true")){
                    view = "latestpatches";
                }
                // The query returned by ApplicablePatchesTRAction.getSelectSubQuery replaces the
                // original before the supported-patch joins and criteria are layered on top of it.
                selectQuery = ApplicablePatchesTRAction.getSelectSubQuery(selectQuery);
                selectQuery = updateSupportedPatchViewQuery(selectQuery, view);
            } else if("templatesListView".equals(cvName)){
                selectQuery = updateDeployPolicyViewQuery(selectQuery);
            } else if("ConfigurationsView".equals(cvName)){
                selectQuery = updateConfigViewQuery(selectQuery);
            } else if ("patchAuditDetailView".equals(cvName)) {
               selectQuery =  updatePatchDetailViewQuery(selectQuery, apiRequest.getParameterList());
            }
        }
        // Set for every view, whether or not a branch ran. The derived tables and the custom-group
        // and status joins added here and in setCriteria can each produce several rows for one
        // entity.
        selectQuery.setDistinct(true);

        return selectQuery;
    }
    
    /**
     * Builds the fixed conditions for the patch audit detail view, scoped to a single customer.
     * The customer id is resolved first and then used both in a join condition and in the WHERE
     * clause.
     */
    private SelectQuery updatePatchDetailViewQuery(SelectQuery selectQuery, HashMap parameterList) {
        Long custId = CustomerInfoUtil.getInstance().getCustomerId();
		// In MSP mode the request must carry customerid. Its value is parsed with Long.valueOf, so
		// a non-numeric value throws NumberFormatException out of updateSelectQuery.
		if (CustomerInfoUtil.getInstance().isMSP()) {
			custId = Long.valueOf(parameterList.get("customerid").toString());
		}
        // Neither the current customer nor the request supplied an id, so customer 1 is used; the
        // query always gets a concrete customer.
        if(custId == null){
            custId = 1L;
        }
        // Every join whose referenced alias is CustomerPatchStatus, matched ignoring case, has its
        // ON condition replaced by patch id plus the resolved customer. The loop does not stop at
        // the first match, so duplicate joins are all rewritten.
        Iterator it = selectQuery.getJoins().iterator();
        while(it.hasNext()){
            Join join = (Join) it.next();
            String table = join.getReferencedTableAlias();
            if(table.equalsIgnoreCase("CustomerPatchStatus")){
                Criteria joinCrit = new Criteria(Column.getColumn("CustomerPatchStatus","PATCH_ID"), Column.getColumn("Patch", "PATCHID"), 0);
                Criteria resourceCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custId, 0);
                join.setCriteria(resourceCrit.and(joinCrit));
            }
        }
        
        // The query's existing criteria are read here and the new conditions are ANDed after them,
        // so filters set earlier are kept.
        Criteria sqCriteria = selectQuery.getCriteria();
        Criteria custCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), custId, 0);
        // Requires Resource.CUSTOMER_ID to equal the same custId as the CustomerPatchStatus join
        // above, so device rows and status rows come from one customer.
        Criteria criteria = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), 0, 0, false);
        criteria = custCrit.and(criteria);
        // Only non-superseded patches (ISSUPERCEDED 0) whose PMPatchType.STATUS is among
        // PatchUtil's supported patch types pass.
        Criteria sbidCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, 0);
        Criteria suppCrit = new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), 8);
        criteria=criteria.and(sbidCrit).and(suppCrit);
        // The parameter is compared with String.equals, so it must be the String "202" or "201".
        // Any other value, an Integer 202, or an absent key falls through to the last branch,
        // which accepts both 201 and 202.
        if(parameterList.get("patchstatusfilter") != null && parameterList.get("patchstatusfilter").equals("202")){
            criteria=criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus","STATUS_ID"),202,0));
        }else if(parameterList.get("patchstatusfilter") != null && parameterList.get("patchstatusfilter").equals("201")){
            criteria=criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus","STATUS_ID"),201,0));
        }else{
            criteria=criteria.and(new Criteria(Column.getColumn("AffectedPatchStatus","STATUS_ID"), new Integer[]{201,202},8));
        }
        // Adds the same ManagedComputer.MANAGED_STATUS 61 condition that the scan-status and
        // all-systems views add in setCriteria.
        criteria=criteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
        if (sqCriteria != null) {
            sqCriteria = sqCriteria.and(criteria);
        } else {
            sqCriteria = criteria;
        }
        selectQuery.setCriteria(sqCriteria);
        return selectQuery;
    }
    /**
     * Prepares the patch download view. PatchStoreLocation is tied to PMPatchLocation by language
     * and patch id in the WHERE clause, and a derived status table supplies each patch's approval
     * status column.
     */
    private SelectQuery updateDownloadViewQuery(SelectQuery selectQuery){  
        Criteria criteria = selectQuery.getCriteria();
        
        // Both id pairs must match, so a stored patch file is paired only with the location row of
        // the same patch and the same language.
        Criteria langidCrit = new Criteria(Column.getColumn("PatchStoreLocation", "LANGUAGEID"), Column.getColumn("PMPatchLocation", "LANGUAGEID"),0);
        Criteria patchidCrit = new Criteria(Column.getColumn("PatchStoreLocation", "PATCHID"), Column.getColumn("PMPatchLocation", "PATCHID"),0);
        Criteria pmpatchTypeCrit = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"), 0,0);
        if(criteria!=null){
            criteria = criteria.and(langidCrit).and(patchidCrit).and(pmpatchTypeCrit);
        }else{
            criteria = langidCrit.and(patchidCrit).and(pmpatchTypeCrit);
        }
        
        selectQuery.setCriteria(criteria);

        // The PATCH_APPROVAL general setting of the current customer decides how a patch with no
        // status row is shown in the column added below.
        boolean isManualApprovedEnabled = false;
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
        
            // Wraps CustomerPatchStatus with the LABEL and IMAGE_NAME of its status from
            // ConfigStatusDefn, using join type 1 to ConfigStatusDefn.
            SelectQuery selectCustPatchStatus = (SelectQuery)new SelectQueryImpl(Table.getTable("CustomerPatchStatus"));
            Join subQJoin1 = new Join("CustomerPatchStatus", "ConfigStatusDefn", new String[]{"STATUS_ID"}, new String[]{"STATUS_ID"}, 1);
            selectCustPatchStatus.addJoin(subQJoin1);
            selectCustPatchStatus.addSelectColumn(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"));
            selectCustPatchStatus.addSelectColumn(Column.getColumn("CustomerPatchStatus", "PATCH_ID"));
            selectCustPatchStatus.addSelectColumn(Column.getColumn("CustomerPatchStatus", "STATUS_ID"));
            selectCustPatchStatus.addSelectColumn(Column.getColumn("ConfigStatusDefn", "LABEL"));
            selectCustPatchStatus.addSelectColumn(Column.getColumn("ConfigStatusDefn", "IMAGE_NAME"));
            // The derived table keeps the name CustomerPatchStatus. Criteria written against
            // CustomerPatchStatus.STATUS_ID, such as the approval filter that setCriteria applies
            // to this view, therefore point at it.
            DerivedTable dtab = new DerivedTable("CustomerPatchStatus", selectCustPatchStatus);
            
            // Join type 1 on patch id only. A patch with no status row still appears, with a null
            // STATUS_ID, which the case expression below depends on.
            Join custPatchStausJoin = new Join(Table.getTable("PMPatchLocation"),dtab, new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, 1 );
            selectQuery.addJoin(custPatchStausJoin);
            // Without manual approval, a missing status is shown as 211
            if (!isManualApprovedEnabled) {
                // The column alias CustomerPatchStatus.STATUS_ID keeps one result name in both
                // branches. Example: a patch with no status row shows 211, and a patch whose row
                // holds 212 shows 212.
                CaseExpression cpsStatusIDCase = new CaseExpression("CustomerPatchStatus.STATUS_ID");
                cpsStatusIDCase.addWhen( new Criteria(Column.getColumn(dtab.getTableName(), "STATUS_ID"), null, 0), 211);
                cpsStatusIDCase.elseVal(Column.getColumn(dtab.getTableName(), "STATUS_ID"));
                selectQuery.addSelectColumn(cpsStatusIDCase);
            } else {
            	// With manual approval on, the raw value is exposed, so a patch without a status
            	// row shows null under the same alias.
            	selectQuery.addSelectColumn(Column.getColumn(dtab.getTableName(), "STATUS_ID", "CustomerPatchStatus.STATUS_ID" ));
            }
        return selectQuery;
    }
    
    /**
     * Prepares the configurations list. Each collection is attached to a single ConfigData row and
     * its configuration parameters, and the list is limited to config collections in state 0 of
     * four configuration types.
     */
    private SelectQuery updateConfigViewQuery(SelectQuery selectQuery){  
       
        // The joins are added only when the query holds no subquery yet, so a query that already
        // carries a derived table is not joined a second time. The criteria further down are added
        // in either case.
        if (!selectQuery.containsSubQuery()) {
        	 try{
                     Table dcuserCollectionMapping = Table.getTable("DCUsersCollectionMapping");
                     SelectQuery subSQ  = (SelectQuery)new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
                     subSQ.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
                     // Per collection, keeps the highest CONFIG_DATA_ID among its
                     // CfgDataToCollection rows that have a ConfigData row (join type 2). Example:
                     // collection 5 linked to ids 10 and 12 yields one row (5, 12).
                     Column column_config_data = Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
                     column_config_data.setColumnAlias("CONFIG_DATA_ID");
                     subSQ.addSelectColumn(column_config_data);
                     subSQ.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] {"CONFIG_DATA_ID"}, new String[]
                                     {"CONFIG_DATA_ID"},2));
                     List list = new ArrayList();
                     Column groupByCol = Column.getColumn("CfgDataToCollection", "COLLECTION_ID");
                     list.add(groupByCol);
                     GroupByClause groupBy = new GroupByClause(list);
                     subSQ.setGroupByClause(groupBy);		
                     DerivedTable dtab = new DerivedTable("CfgDataToCollection", subSQ);
                   // Rows are ordered by the collection's MODIFIED_TIME. The false argument is the
                   // SortColumn ordering flag.
                   SortColumn sortcolumn = new SortColumn(Column.getColumn("Collection", "MODIFIED_TIME"),false);
                   selectQuery.addSortColumn(sortcolumn);
                   // Renders the full SQL through RelationalAPI purely for the FINE log.
                   logger.log(Level.FINE, "Main Query Before Join ---- :"+RelationalAPI.getInstance().getSelectSQL(selectQuery));
                   selectQuery.addSelectColumn(Column.getColumn(dtab.getTableAlias(),"COLLECTION_ID", "CfgDataToCollection.COLLECTION_ID"));
                   selectQuery.addSelectColumn(Column.getColumn(dtab.getTableAlias(),"CONFIG_DATA_ID", "CfgDataToCollection.CONFIG_DATA_ID"));
                   // The derived table hangs off DCUsersCollectionMapping by COLLECTION_ID. That
                   // is the same table setViewTypeCriteria filters by DC_USER_ID for "myview".
                   selectQuery.addJoin(new Join(dcuserCollectionMapping, dtab, new String[]{"COLLECTION_ID"},  new String[]{"COLLECTION_ID"}, 2));
                   
                   Table tableConfigData = Table.getTable("ConfigData");
                   
                   selectQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID", "ConfigData.CONFIG_DATA_ID"));
                   selectQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_TYPE", "ConfigData.CONFIG_TYPE"));
                   // ConfigData is reached through the derived table's maximum CONFIG_DATA_ID, so
                   // only that one config data row per collection joins in.
                   selectQuery.addJoin(new Join(dtab,tableConfigData, new String[] {"CONFIG_DATA_ID"},
                           new String[] {"CONFIG_DATA_ID"},2));


                   //addjoin for the parameters

                   selectQuery.addSelectColumn(Column.getColumn("Configuration", "CONFIG_ID", "Configuration.CONFIG_ID"));
                   // Configuration and ConfigurationParams both join on ConfigData.CONFIG_ID and
                   // contribute the id, small image name and label columns.
                   selectQuery.addJoin(new Join("ConfigData", "Configuration", new String[]{"CONFIG_ID"},  new String[]{"CONFIG_ID"},2));

                   selectQuery.addSelectColumn(Column.getColumn("ConfigurationParams", "CONFIG_ID", "ConfigurationParams.CONFIG_ID"));
                   selectQuery.addSelectColumn(Column.getColumn("ConfigurationParams", "SMALL_IMAGE_NAME", "ConfigurationParams.SMALL_IMAGE_NAME"));
                   selectQuery.addSelectColumn(Column.getColumn("ConfigurationParams", "LABEL", "ConfigurationParams.LABEL"));
                   selectQuery.addJoin(new Join("ConfigData", "ConfigurationParams", new String[]{"CONFIG_ID"},  new String[]{"CONFIG_ID"},2));

                   logger.log(Level.FINE, "Complete Main Query ---- :"+RelationalAPI.getInstance().getSelectSQL(selectQuery));
             } catch(Exception e){
                 logger.log(Level.WARNING, "Exception while dynamic join ---- :",e);
             }
        }
        
     
       // Keeps only collections flagged IS_CONFIG_COLLECTION that are in COLLECTION_STATE 0.
       Criteria criteria = selectQuery.getCriteria();
       if(criteria!=null){
                criteria = criteria.and(new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), true ,0));
        }else{
                criteria = new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"), true ,0);
       }
       criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), 0 ,0));
        Column configColumn = Column.getColumn("ConfigData", "CONFIG_ID");
        // The four CONFIG_ID values ORed here are the same four that setConfigTypeCriteria
        // accepts; any other type it receives becomes -1.
        Criteria configCatCriteria = new Criteria(configColumn, 151, 0);
        Criteria configCatCriteria2 = new Criteria(configColumn, 401, 0);
        Criteria configCatCriteria3 = new Criteria(configColumn, 153, 0);
        Criteria configCatCriteria4 = new Criteria(configColumn, 800, 0);
        criteria = criteria.and(configCatCriteria.or(configCatCriteria2).or(configCatCriteria3).or(configCatCriteria4));
        
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
    
    /**
     * Limits the supported or latest patches view to patches applicable to a supported
     * application, in allowed languages. It also rewrites the store-location and customer-status
     * join conditions.
     */
    private SelectQuery updateSupportedPatchViewQuery(SelectQuery selectQuery, String view){
       
        // Both joins are type 2: a patch needs a PatchApplicableDetails row whose PRODUCTID is
        // among DCSupportedApplications to stay in the result.
        Join padJoin = new Join("Patch", "PatchApplicableDetails", new String[] {"PATCHID"}, new String[] {"PATCHID"}, 2);
        Join dcsuppJoin = new Join("PatchApplicableDetails", "DCSupportedApplications", new String[] {"PRODUCTID"}, new String[] {"PRODUCTID"}, 2);
        selectQuery.addJoin(padJoin);
        selectQuery.addJoin(dcsuppJoin);
        
        Criteria criteria = selectQuery.getCriteria();
        Long custId = CustomerInfoUtil.getInstance().getCustomerId();
        // PMPatchLocation.TYPE must be 0 and PatchApplicableDetails.AFFECTEDSTATUS must be 1; the
        // false argument is the same flag passed to the string filters elsewhere.
        Criteria pmPatchTypeCrit = new Criteria(Column.getColumn("PMPatchLocation", "TYPE"),0,0, false);       
        Criteria affCrit = new Criteria(Column.getColumn("PatchApplicableDetails", "AFFECTEDSTATUS"), 1, 0);
        if(criteria != null){
            criteria = criteria.and(pmPatchTypeCrit).and(affCrit);
        }else{
            criteria = pmPatchTypeCrit.and(affCrit);
        }
        // For the latest view, compares NewPatchInfo.PATCHID with null using comparator 1.
        // NewPatchInfo is not joined here, so it has to be in the query already.
        if(view.equalsIgnoreCase("latestpatches")){
            Criteria patchStatusCrit = new Criteria(Column.getColumn("NewPatchInfo", "PATCHID"), null, 1);
            criteria=criteria.and(patchStatusCrit);
        }
        // Only the first join whose referenced alias is PatchStoreLocation has its ON condition
        // replaced (break). It then matches the patch id and STATUS_ID 221.
        Iterator it = selectQuery.getJoins().iterator();
        while(it.hasNext()){
            Join join = (Join) it.next();
            String table = join.getReferencedTableAlias();
            if(table.equalsIgnoreCase("PatchStoreLocation")){
                Criteria patchCrit = new Criteria(Column.getColumn("PMPatchLocation","PATCHID"), Column.getColumn("PatchStoreLocation", "PATCHID"), 0);
                Criteria statusCrit = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), 221, 0);
                join.setCriteria(patchCrit.and(statusCrit));
                break;
            }
        }
        // With a known customer, every CustomerPatchStatus join is restricted to that customer;
        // with a null customer these joins keep their original conditions.
        if(custId!=null){
            it = selectQuery.getJoins().iterator();
            while(it.hasNext()){
                Join join = (Join) it.next();
                String table = join.getReferencedTableAlias();
                if(table.equalsIgnoreCase("CustomerPatchStatus")){
                    Criteria patchCrit = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), Column.getColumn("CustomerPatchStatus","PATCH_ID"), 0);
                    Criteria custCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custId, 0); 
                    join.setCriteria(patchCrit.and(custCrit));
                    }
                }
            }
        
        // Accepts location rows in language 0 or in the patch default language from PatchUtil.
        int languageId = PatchUtil.getInstance().getPatchDefaultLanguageId();
        Integer[] langIds = new Integer[] {0, languageId};
        Criteria languageCrit = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"),  langIds, 8, false);
        criteria = criteria.and(languageCrit);
        // EPMCriteriaProvider gets the combined criteria last and returns the criteria actually
        // set on the query.
        criteria = EPMCriteriaProvider.getInstance().setPatchDBCriteriaForPatch(criteria);
        selectQuery.setCriteria(criteria);
        
        return selectQuery;
    }
    
    /**
     * Adds each deployment template's pre/post action platforms as a column, and restricts
     * templates to the current customer when there is one.
     */
    private SelectQuery updateDeployPolicyViewQuery(SelectQuery selectQuery){
      Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
      
      // Selects distinct (template, action, script action, platform) tuples by joining
      // PrePostDeploymentActions to ScriptAction with join type 2.
      SelectQuery prePostSelectQuery = new SelectQueryImpl(Table.getTable("PrePostDeploymentActions"));
      Join scriptActionJoin = new Join("PrePostDeploymentActions","ScriptAction",new String[]{"ACTION_ID"},new String[]{"ACTION_ID"},2);
      prePostSelectQuery.addJoin(scriptActionJoin);
      prePostSelectQuery.addSelectColumn(Column.getColumn("PrePostDeploymentActions","DEPLOYMENT_TEMPLATE_ID"));
      prePostSelectQuery.addSelectColumn(Column.getColumn("PrePostDeploymentActions","ACTION_ID"));
      prePostSelectQuery.addSelectColumn(Column.getColumn("ScriptAction", "SCRIPT_ACTION_ID"));
      prePostSelectQuery.addSelectColumn(Column.getColumn("ScriptAction", "PLATFORM_ID"));
      
      prePostSelectQuery.setDistinct(true);
      // The derived table keeps the name PrePostDeploymentActions, so setDeployPolicyCriteria's
      // PrePostDeploymentActions.PLATFORM_ID refers to the platform column selected here.
      DerivedTable derivedTable =  new DerivedTable("PrePostDeploymentActions", prePostSelectQuery);
      // Join type 1 on TEMPLATE_ID. A template with no script actions stays with a null platform,
      // and a template with actions on two platforms yields two rows.
      Join prePostDepActionJoin = new Join(Table.getTable("DeploymentTemplates"),derivedTable, new String[]{"TEMPLATE_ID"},new String[]{"DEPLOYMENT_TEMPLATE_ID"},1);
      selectQuery.addJoin(prePostDepActionJoin);
      selectQuery.addSelectColumn(Column.getColumn(derivedTable.getTableName(), "PLATFORM_ID", "ScriptAction.PLATFORM_ID"));
      
      
      Criteria criteria = selectQuery.getCriteria();
      
      // With no customer id the criteria are written back unchanged, so a query that had none
      // stays unfiltered by customer.
      if(customerID != null){
         
         if(criteria!=null)
        {
           criteria=criteria.and(new Criteria(Column.getColumn("UserToDeployTemplateRel", "CUSTOMER_ID"), customerID, 0));
        }else
        {
          criteria = new Criteria(Column.getColumn("UserToDeployTemplateRel", "CUSTOMER_ID"), customerID, 0);
        }
        
      }
      selectQuery.setCriteria(criteria);
      return selectQuery;
    }

    @Override
    public SelectQuery setCriteria(SelectQuery selectQuery, APIRequest apiRequest) {
        RequestMapper.Entity.Request request = apiRequest.getRequest();
        RequestMapper.Entity.Request.ViewConfiguration viewConfiguration = request.getViewConfiguration();
        HashMap parameterList = apiRequest.getParameterList();

        if(viewConfiguration != null){
            String cvName = viewConfiguration.getCvName();

            if("PatchScanStatus".equals(cvName)) {
                selectQuery = setPatchScanStatusCriteria(selectQuery, parameterList, cvName);
            } else if("systemPMViewTable".equals(cvName)) {
                selectQuery = setAllSystemViewCriteria(selectQuery, parameterList, cvName);
            } else if("patchDownloadViewTable".equals(cvName)){
                selectQuery = setDownloadViewCriteria(selectQuery, parameterList, cvName);
            } else if("SupportedPatchesView".equals(cvName)){
                selectQuery = setSupportedPatchViewCriteria(selectQuery, parameterList, cvName);
            } else if("templatesListView".equals(cvName)){
                selectQuery = setDeployPolicyViewCriteria(selectQuery, parameterList, cvName);
            } else if("ConfigurationsView".equals(cvName)){
                selectQuery = setConfigListViewCriteria(selectQuery, parameterList,cvName,(Long)apiRequest.getParameterList().get("userid"));
            } else if("allPatchesViewTable".equals(cvName)){
                selectQuery = setSystemReportViewCriteria(selectQuery, parameterList,cvName); 
            } else if ("patchAuditDetailView".equals(cvName)) {
                selectQuery = setPatchDetailViewCriteria(selectQuery, parameterList,cvName); 
            }
        }

        return selectQuery;
    }

    /**
     * Filter chain for the patch audit detail view. Each helper reads its own parameter and ANDs
     * onto what the previous ones set, so the resulting criteria are a conjunction of every filter
     * supplied.
     */
    private SelectQuery setPatchDetailViewCriteria(SelectQuery selectQuery, HashMap parameterList, String cvName) {
        selectQuery = setPatchCriteria(parameterList, selectQuery);
        selectQuery = setResourceCriteria(parameterList, selectQuery, cvName);
        selectQuery = setDomainCriteria(parameterList, selectQuery);
        selectQuery = setBranchOfficeCriteria(parameterList, selectQuery);
        selectQuery = setCustomGroupCriteria(parameterList, selectQuery, cvName);
        selectQuery = setBulletinCriteria(parameterList, selectQuery);
        selectQuery = setSeverityCriteria(parameterList, selectQuery);
        selectQuery = setLanguageCriteria(parameterList, selectQuery, cvName);
        selectQuery = setPatchTypeCriteria(parameterList, selectQuery);
        selectQuery = setDeploymentStatusCriteria(parameterList, selectQuery, cvName);
        selectQuery = setPlatformCriteria(parameterList, selectQuery, cvName);
        return selectQuery;
    }
    
    /**
     * The userID goes only to setViewTypeCriteria, which uses it to limit the list to collections
     * mapped to that user.
     */
    private SelectQuery setConfigListViewCriteria(SelectQuery selectQuery, HashMap parameterList, String cvName,Long userID){
        
        selectQuery = setConfigNameCriteria(parameterList, selectQuery);
        selectQuery = setConfigStatusCriteria(parameterList, selectQuery);
        selectQuery = setViewTypeCriteria(parameterList, selectQuery, userID);
        selectQuery = setConfigTypeCriteria(parameterList, selectQuery);
        selectQuery = setPlatformCriteria(parameterList, selectQuery, cvName);
        return selectQuery;
    }
    
    /**
     * Filters collection names by substring. "abc" becomes "*abc*" with comparator 2, and a
     * missing key or the literal text "null", in any case, adds nothing.
     */
    private SelectQuery setConfigNameCriteria(HashMap parameterList, SelectQuery selectQuery){
        String configName = String.valueOf(parameterList.get(CONFIG_NAME_FILTER));
         if (!"null".equalsIgnoreCase(configName) && !"".equals(configName)) {
         Criteria criteria = selectQuery.getCriteria();
         Column collectionColumn = Column.getColumn("Collection", "collection_name");
          Criteria configNameCriteria;
          configNameCriteria = new Criteria( collectionColumn, "*"+configName+"*", 2);
          if (criteria == null) {
             criteria = configNameCriteria;  
          }
          else{
              criteria= criteria.and(configNameCriteria);
          }
          
         selectQuery.setCriteria(criteria);
         }
        return selectQuery;
    }
    
    /**
     * The value is parsed with Integer.parseInt, so non-numeric text throws NumberFormatException.
     * Example: "153" requires Configuration.CONFIG_ID = 153, while "999" becomes CONFIG_ID = -1.
     */
    private SelectQuery setConfigTypeCriteria(HashMap parameterList, SelectQuery selectQuery){
      Criteria criteria = selectQuery.getCriteria();
       String configType = String.valueOf(parameterList.get(CONFIG_TYPE_FILTER));
       if (!"null".equalsIgnoreCase(configType) && !"".equals(configType)) {
            int confType = Integer.parseInt(configType);
            Column collectionColumn = Column.getColumn("Configuration", "CONFIG_ID");
            if (confType == 151 || confType == 401 || confType == 153 ||confType == 800) {
                Criteria configCatCriteria = new Criteria(collectionColumn, confType, 0);
                if (criteria == null) {
                    criteria = configCatCriteria;
                } else {
                    criteria = criteria.and(configCatCriteria);
                }
                selectQuery.setCriteria(criteria);
            } else {
                Criteria configCatCriteria = new Criteria(collectionColumn, -1, 0);
                if (criteria == null) {
                    criteria = configCatCriteria;
                } else {
                    criteria = criteria.and(configCatCriteria);
                }
                selectQuery.setCriteria(criteria);
            }
        }
         
        return selectQuery;
    }
    /**
     * Only "myview" with a non-null userID adds a DC_USER_ID condition. "globalview", any other
     * value, or a null userID leave the criteria as they were; they are still written back.
     */
    private SelectQuery setViewTypeCriteria(HashMap parameterList, SelectQuery selectQuery, Long userID){
       String viewType = String.valueOf(parameterList.get(VIEW_TYPE_FILTER));
       Criteria criteria = selectQuery.getCriteria();
         if (!"null".equalsIgnoreCase(viewType)&& viewType.equalsIgnoreCase("globalview")) {
             userID = null;
         }
         else if(viewType!=null && viewType.equalsIgnoreCase("myview") && userID!=null){
            Column userColumn =Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID");
            Criteria userViewCrit = new Criteria(userColumn,userID, 0);
          if(criteria!=null){ 
              criteria = criteria.and(userViewCrit);
          }
          else{
              criteria=userViewCrit;
          }
         }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
    
    /**
     * Filter chain for the scan-status view, followed by fixed conditions: managed status 61 and
     * PatchUtil's Linux criteria, applied to the combined criteria.
     */
    private SelectQuery setPatchScanStatusCriteria(SelectQuery selectQuery, HashMap parameterList, String cvName) {
        
        selectQuery = setDomainCriteria(parameterList, selectQuery);
        selectQuery = setBranchOfficeCriteria(parameterList, selectQuery);
        selectQuery = setCustomGroupCriteria(parameterList, selectQuery, cvName);
        selectQuery = setPlatformCriteria(parameterList, selectQuery, cvName);
        selectQuery = setHealthCriteria(parameterList, selectQuery);
        selectQuery = setAgentLiveStatusCriteria(parameterList, selectQuery);
        selectQuery = setAgentInstallationStatusCriteria(parameterList, selectQuery);
        selectQuery = setHealthCriteria(parameterList, selectQuery);
        selectQuery = setScanStatusCriteria(parameterList, selectQuery);
        selectQuery = setResourceCriteria(parameterList, selectQuery, cvName);

        Criteria criteria = selectQuery.getCriteria();
        Criteria managedCri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
        // The managed-status condition becomes the whole criteria when no filter was set,
        // otherwise it is ANDed on.
        criteria = (criteria == null) ? managedCri : criteria.and(managedCri);
        
        criteria = PatchUtil.getInstance().setLinuxCriteria(criteria);

        selectQuery.setCriteria(criteria);
        selectQuery.setDistinct(true);
        return selectQuery;
    }
    
    /**
     * Same chain as the scan-status view without the agent-installation and scan-status filters,
     * then the same managed-status and Linux conditions.
     */
    private SelectQuery setAllSystemViewCriteria(SelectQuery selectQuery, HashMap parameterList, String cvName) {
        selectQuery = setDomainCriteria(parameterList, selectQuery);
        selectQuery = setBranchOfficeCriteria(parameterList, selectQuery);
        selectQuery = setCustomGroupCriteria(parameterList, selectQuery, cvName);
        selectQuery = setPlatformCriteria(parameterList, selectQuery, cvName);
        selectQuery = setHealthCriteria(parameterList, selectQuery);
        selectQuery = setAgentLiveStatusCriteria(parameterList, selectQuery);
        selectQuery = setResourceCriteria(parameterList, selectQuery, cvName);

        Criteria criteria = selectQuery.getCriteria();
        Criteria managedCri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0);
        criteria = (criteria == null) ? managedCri : criteria.and(managedCri);
        
        criteria = PatchUtil.getInstance().setLinuxCriteria(criteria);

        selectQuery.setCriteria(criteria);
        selectQuery.setDistinct(true);
        return selectQuery;
    }

    /**
     * Filter chain for the download view. setLanguageCriteria always adds a language condition
     * here, even without a languagefilter parameter.
     */
    private SelectQuery setDownloadViewCriteria(SelectQuery selectQuery, HashMap parameterList, String cvName) {
        selectQuery = setLanguageCriteria(parameterList, selectQuery, cvName);
        selectQuery = setDownloadStatusCriteria(parameterList, selectQuery);
        selectQuery = setApprovalStatusCriteria(parameterList, selectQuery);
        selectQuery = setCompleteSupercedeStatusCriteria(parameterList, selectQuery);      
        selectQuery = setPatchCriteria(parameterList, selectQuery);
        selectQuery.setDistinct(true);
        return selectQuery;
    }

    /**
     * Filter chain for the supported patches view; the language filter again always contributes at
     * least language 0.
     */
    private SelectQuery setSupportedPatchViewCriteria(SelectQuery selectQuery, HashMap parameterList, String cvName) {
        selectQuery = setPlatformCriteria(parameterList, selectQuery, cvName);
        selectQuery = setSeverityCriteria(parameterList, selectQuery);
        selectQuery = setApprovalStatusCriteria(parameterList, selectQuery);
        selectQuery = setBulletinCriteria(parameterList, selectQuery);
        selectQuery = setPatchCriteria(parameterList, selectQuery);
        selectQuery = setLanguageCriteria(parameterList, selectQuery, cvName);
        selectQuery.setDistinct(true);
        return selectQuery;
    }

    private SelectQuery setDeployPolicyViewCriteria(SelectQuery selectQuery, HashMap parameterList, String cvName) {
        selectQuery = setDeployPolicyCriteria(selectQuery, parameterList);
        return selectQuery;
    }

    /**
     * Skips missing, empty and "all" values. Otherwise the value is URL-decoded as UTF-8
     * ("my%20domain" becomes "my domain") and matched with comparator 2, with no wildcards added.
     */
    private SelectQuery setDomainCriteria(HashMap parameterList, SelectQuery selectQuery) {
        String domain = String.valueOf(parameterList.get(DOMAIN_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        if (!"null".equalsIgnoreCase(domain) && !"".equalsIgnoreCase(domain) && !"all".equals(domain)) {
           try {
                domain = URLDecoder.decode(domain, "UTF-8");
                String tableName = "Resource";
                String columnName = "DOMAIN_NETBIOS_NAME";
                if (criteria != null) {
                    criteria = criteria.and(new Criteria(new Column(tableName, columnName), domain, 2, Boolean.FALSE));
                } else {
                    criteria = new Criteria(new Column(tableName, columnName), domain, 2, Boolean.FALSE);
                }
                selectQuery.setCriteria(criteria);
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(PatchApiViewController.class.getName()).log(Level.SEVERE, null, ex);
            }           
        }
        return selectQuery;
    }
    
    /**
     * Resolves the branch name to an id through a DataAccess lookup with comparator 2. Unlike the
     * domain filter, "all" is not skipped and is looked up as a name.
     */
    private SelectQuery setBranchOfficeCriteria(HashMap parameterList, SelectQuery selectQuery){
        String branchName = String.valueOf(parameterList.get(BRANCH_OFFICE_FILTER));       
        Criteria criteria = selectQuery.getCriteria();
        if(!"null".equalsIgnoreCase(branchName) && !"".equalsIgnoreCase(branchName)){
            try {
                Long branchId = -1L;
                DataObject dobj = DataAccess.get("BranchOfficeDetails", new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), branchName, 2, Boolean.FALSE));
                // With several matches the first row's id is used; with none, branchId stays -1,
                // so the filter requires BRANCH_OFFICE_ID = -1 instead of being dropped.
                if(!dobj.isEmpty()){
                    Row r = (Row) dobj.getRows("BranchOfficeDetails").next();
                    branchId = (Long) r.get("BRANCH_OFFICE_ID");
                }
                if (criteria != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),branchId, 0));
                } else {
                    criteria =  new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),branchId, 0);
                }
                selectQuery.setCriteria(criteria);
                
            } catch (DataAccessException ex) {
                Logger.getLogger(PatchApiViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return selectQuery;
    }
    
    /**
     * Matches the custom group by name with comparator 2. When the query lacks
     * CustomGroupMemberRel, two type-1 joins link each Resource to its group's Resource row under
     * the alias CustomResource.
     */
    private SelectQuery setCustomGroupCriteria(HashMap parameterList, SelectQuery selectQuery, String cvName) {
        String custGrpStr = String.valueOf(parameterList.get(CUSTOM_GROUP_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        if (!"null".equalsIgnoreCase(custGrpStr) && !"".equalsIgnoreCase(custGrpStr) && !"all".equals(custGrpStr)) {
            logger.log(Level.INFO,selectQuery.getTableList().toString());
            Criteria customGpCriteria = new Criteria(Column.getColumn("Resource", "NAME"), custGrpStr, 2);
            // When the joins already exist, the condition uses Resource.NAME, except for the two
            // views below, which always use CustomResource.NAME.
            if(!selectQuery.getTableList().contains(Table.getTable("CustomGroupMemberRel"))){
            selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, 1));
            selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "CustomGroupMemberRel", "CustomResource", 1));
            customGpCriteria = new Criteria(Column.getColumn("CustomResource", "NAME"), custGrpStr, 2);
            }
            if (cvName.equals("systemPMViewTable") || cvName.equals("PatchScanStatus")) {
                customGpCriteria = new Criteria(Column.getColumn("CustomResource", "NAME"), custGrpStr, 2);
            }
            if (criteria == null) {
                criteria = customGpCriteria;
            } else {
                criteria = criteria.and(customGpCriteria);
            }
            selectQuery.setCriteria(criteria);
        }
        return selectQuery;
    }

    /**
     * Maps platform names, ignoring case, to ids: windows 1, mac 2, linux 3, anything else -1.
     * Example: "Mac" gives 2 on OSPlatformType.OS_PLATFORM_ID for the two system views and on
     * Platform.PLATFORM_ID otherwise.
     */
    private SelectQuery setPlatformCriteria(HashMap parameterList, SelectQuery selectQuery, String cvName) {
        String platformName = String.valueOf(parameterList.get(PLATFORM_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        if (!"null".equalsIgnoreCase(platformName) && !"".equalsIgnoreCase(platformName)) {
            String tableName = "Platform";
            String columnName = "PLATFORM_ID";
            if("PatchScanStatus".equals(cvName) || "systemPMViewTable".equals(cvName)){
                tableName = "OSPlatformType";
                columnName = "OS_PLATFORM_ID";
            }
            if (criteria != null) {
                if (platformName.toLowerCase().equals("windows")) {
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), 1, 0));
                } else if (platformName.toLowerCase().equals("mac")) {
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), 2, 0));
                } else if (platformName.toLowerCase().equals("linux")) {
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), 3, 0));
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), -1, 0));
                }
            } else {
                if (platformName.toLowerCase().equals("windows")) {
                    criteria = new Criteria(Column.getColumn(tableName, columnName), 1, 0);
                } else if (platformName.toLowerCase().equals("mac")) {
                    criteria = new Criteria(Column.getColumn(tableName, columnName), 2, 0);
                } else if (platformName.toLowerCase().equals("linux")) {
                    criteria = new Criteria(Column.getColumn(tableName, columnName), 3, 0);
                } else {
                    criteria =new Criteria(Column.getColumn(tableName, columnName), -1, 0);
                }
            }
            selectQuery.setCriteria(criteria);
        }
        return selectQuery;
    }
    
    /**
     * The value is parsed as an int and matched against ResourceLiveStatus.STATUS; non-numeric
     * text throws NumberFormatException.
     */
    private SelectQuery setAgentLiveStatusCriteria(HashMap parameterList, SelectQuery selectQuery){
        String liveStatus = String.valueOf(parameterList.get(LIVE_STATUS_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        if (!"null".equalsIgnoreCase(liveStatus) && !"".equalsIgnoreCase(liveStatus)) {
            if (criteria != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), Integer.parseInt(liveStatus), 0));
            }else {
                criteria =  new Criteria(Column.getColumn("ResourceLiveStatus", "STATUS"), Integer.parseInt(liveStatus), 0);
            }
            selectQuery.setCriteria(criteria);
        }
        return selectQuery;
    }
    
    
    /**
     * Only 21 and 22 pass through as ManagedComputer.INSTALLATION_STATUS; any other number becomes
     * -1. "all" adds nothing, and non-numeric text throws NumberFormatException.
     */
    private SelectQuery setAgentInstallationStatusCriteria(HashMap parameterList, SelectQuery selectQuery){
        String agentFilter = String.valueOf(parameterList.get(AGENT_INSTALLATION_STATUS_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        if (!"null".equalsIgnoreCase(agentFilter) && !"".equalsIgnoreCase(agentFilter) && !"all".equals(agentFilter)) {
            Criteria crit=null;
            int filter = Integer.parseInt(agentFilter);
            if(filter==22 || filter==21){
                Column critCol = Column.getColumn("ManagedComputer", "INSTALLATION_STATUS");
                crit=new Criteria(critCol, filter, 0);
            }else{
                Column critCol = Column.getColumn("ManagedComputer", "INSTALLATION_STATUS");
                crit=new Criteria(critCol, -1, 0);
            }
            
            if (crit != null) {
                if (criteria != null) {
                    criteria = criteria.and(crit);
                } else {
                    criteria = crit;
                }
            }
            selectQuery.setCriteria(criteria);
        }
        return selectQuery;
    }
    
    /**
     * Matches PatchClientScanStatus.SCAN_STATUS_ID by number.
     */
    private SelectQuery setScanStatusCriteria(HashMap parameterList, SelectQuery selectQuery){
        String scanFilter = String.valueOf(parameterList.get(SCAN_STATUS_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        if (!"null".equalsIgnoreCase(scanFilter) && !"".equalsIgnoreCase(scanFilter) && !"all".equals(scanFilter)) {
            Criteria crit=null;
            int filter = Integer.parseInt(scanFilter);
            Column scanStatus = Column.getColumn("PatchClientScanStatus", "SCAN_STATUS_ID");
            crit=new Criteria(scanStatus,filter, 0);
            
            // 229 also matches a null status, so "229" gives SCAN_STATUS_ID = 229 OR
            // SCAN_STATUS_ID null, which takes in rows with no scan status.
            if(filter == 229) {
                crit = crit.or(new Criteria(scanStatus, null, 0));
            }
            
            if (crit != null) {
                if (criteria != null) {
                    criteria = criteria.and(crit);
                } else {
                    criteria = crit;
                }
            }
            selectQuery.setCriteria(criteria);
        }
        return selectQuery;
    }
    
    /**
     * The value is parsed as an int and must equal PMResHealthStatus.HEALTH_STATUS; non-numeric
     * text throws NumberFormatException.
     */
    private SelectQuery setHealthCriteria(HashMap parameterList,SelectQuery selectQuery){
        String health = String.valueOf(parameterList.get(HEALTH_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        Criteria healthy = null;
        if (!"null".equalsIgnoreCase(health) && !"".equalsIgnoreCase(health)) {
            healthy = new Criteria(Column.getColumn("PMResHealthStatus","HEALTH_STATUS"),Integer.parseInt(health),0);
            
            if(healthy != null){
                if(criteria!=null) {
                    criteria = criteria.and(healthy);
                } else {
                    criteria = healthy;  
                }
            }
            selectQuery.setCriteria(criteria);
        }
        
        return selectQuery;
    }
    
    /**
     * The value is parsed as an int and must equal Patch.SEVERITYID; non-numeric text throws
     * NumberFormatException.
     */
    private SelectQuery setSeverityCriteria(HashMap parameterList, SelectQuery selectQuery){
        String severity =  String.valueOf(parameterList.get(SEVERITY_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        Criteria severityCri=null;
        if (!"null".equalsIgnoreCase(severity) && !"".equalsIgnoreCase(severity)) {
            severityCri = new Criteria(Column.getColumn("Patch", "SEVERITYID") ,Integer.parseInt(severity), 0);
            if(severityCri !=null){
                if(criteria !=null){
                    criteria = criteria.and(severityCri);
                }else{
                    criteria = severityCri;
                }
            }
            selectQuery.setCriteria(criteria);
        }
        
        return selectQuery;
    }
    
    /**
     * A given resid is parsed with Long.valueOf and must equal Resource.RESOURCE_ID.
     */
    private SelectQuery setResourceCriteria(HashMap parameterList, SelectQuery selectQuery, String cvName){
        String resourceID =  String.valueOf(parameterList.get(RESOURCE_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        if(!"null".equalsIgnoreCase(resourceID) && !"".equalsIgnoreCase(resourceID)) {
            if(criteria !=null){
                criteria =criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"),Long.valueOf(resourceID),0 ));
            }else{
                criteria = new Criteria(Column.getColumn("Resource","RESOURCE_ID"),Long.valueOf(resourceID),0);
            }
            selectQuery.setCriteria(criteria);
        } else if(cvName.equalsIgnoreCase("allPatchesViewTable")){
            if (criteria != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), null, 0));
            } else {
                criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), null, 0);
            }
            selectQuery.setCriteria(criteria);
        }
        return selectQuery;
    }
  
    /**
     * A given patchid is parsed with Long.valueOf, so non-numeric text throws
     * NumberFormatException, and it must equal Patch.PATCHID.
     */
    private SelectQuery setPatchCriteria(HashMap parameterList, SelectQuery selectQuery){
        String patchID =  String.valueOf(parameterList.get(PATCH_FILTER));  
        Criteria criteria = selectQuery.getCriteria();
        if(!"null".equalsIgnoreCase(patchID) && !"".equalsIgnoreCase(patchID)) {
            if(criteria !=null){
                criteria =criteria.and(new Criteria(Column.getColumn("Patch", "PATCHID"),Long.valueOf(patchID),0 ));
            }else{
                criteria = new Criteria(Column.getColumn("Patch","PATCHID"),Long.valueOf(patchID),0);
            }
            
            selectQuery.setCriteria(criteria);
        }   
        return selectQuery;
    }
    
    /**
     * The bulletin id is matched as text with comparator 2 and flag FALSE, with no wildcards
     * added.
     */
    private SelectQuery setBulletinCriteria(HashMap parameterList, SelectQuery selectQuery){
        String bulletinID =  String.valueOf(parameterList.get(BULLETIN_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        if(!"null".equalsIgnoreCase(bulletinID) && !"".equalsIgnoreCase(bulletinID)) {
            if(criteria !=null){
                criteria =criteria.and(new Criteria(Column.getColumn("Patch", "BULLETINID"),bulletinID,2, Boolean.FALSE ));
            }else{
                criteria = new Criteria(Column.getColumn("Patch", "BULLETINID"),bulletinID,2, Boolean.FALSE);
            }
            
            selectQuery.setCriteria(criteria);
        }   
        return selectQuery;
    }
    
    /**
     * Builds a language id list that always includes 0 and always adds a condition. Example: the
     * supported patches view with no languagefilter ends with [0, 1].
     */
    private SelectQuery setLanguageCriteria( HashMap parameterList, SelectQuery selectQuery, String cvName ){
        String langID =  String.valueOf(parameterList.get(LANGUAGE_FILTER));
        Criteria criteria = selectQuery.getCriteria();  
        ArrayList languages = new ArrayList();
        languages.add(0);
            if (!"null".equalsIgnoreCase(langID) && !langID.equals("")) {
                languages.add(Integer.parseInt(langID));
            } else if (cvName.equalsIgnoreCase("allPatchesViewTable") && !"null".equalsIgnoreCase(String.valueOf(parameterList.get(RESOURCE_FILTER)))) {
                Long resID = Long.parseLong(String.valueOf(parameterList.get(RESOURCE_FILTER)));
                languages.add(PatchUtil.getInstance().getOSLangIdFromDeviceId(resID));
            } else if (cvName.equalsIgnoreCase("patchDownloadViewTable")) {
                languages = PatchUtil.getInstance().getLanguagesInNetwork();
                languages.add(0);
            }else {
                languages.add(1);
            }
        // toArray(new Integer[0]) requires every element to be an Integer; the ids are matched
        // with comparator 8.
        if (languages.size() > 0) {
            String tablename = "PMPatchLocation";
            String colName = "LANGUAGEID";
            if (criteria != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(tablename, colName), languages.toArray(new Integer[0]), 8));
            } else {
                criteria = new Criteria(Column.getColumn(tablename, colName), languages.toArray(new Integer[0]), 8);
            }
            selectQuery.setCriteria(criteria);
        }
        return selectQuery;
    }
    
    /**
     * Maps approval values to CustomerPatchStatus.STATUS_ID conditions, in line with the 211
     * fallback that the download view shows for missing rows. The PATCH_APPROVAL setting is read
     * even when the parameter is absent.
     */
    private SelectQuery setApprovalStatusCriteria(HashMap parameterList, SelectQuery selectQuery){
        String approval =  String.valueOf(parameterList.get(APPROVAL_STATUS_FILTER));
        Criteria criteria = selectQuery.getCriteria(); 
        boolean isManualApprovedEnabled = false;
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();       
        isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerID, "PATCH_APPROVAL");
        if(!"null".equalsIgnoreCase(approval) && !"".equalsIgnoreCase(approval)) {
            Criteria approvalCri =  null;
            // Approval off: "211" matches a null status and "212" matches 212. Approval on: "211"
            // and "212" match themselves.
            if((approval.equals("211") || approval.equals("212"))) {
                if (!isManualApprovedEnabled && approval.equals("211")) {
                    approvalCri = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), null, 0);
                } else {
                    approvalCri = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), Integer.parseInt(approval), 0);
                }
            } else if (approval.equals("0")) {
                if (!isManualApprovedEnabled) {
                    approvalCri = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), -1, 0);
                } else {
                    approvalCri = new Criteria(Column.getColumn("CustomerPatchStatus","STATUS_ID"),null, 0);
                }
            } else {
                approvalCri = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), -1 ,0);
            }

            if(approvalCri !=null){
                if(criteria !=null){
                    criteria = criteria.and(approvalCri);
                }else{
                    criteria = approvalCri;
                }
            }
            selectQuery.setCriteria(criteria);
        }
            return selectQuery;
    }
    
    /**
     * The value is parsed as an int and must equal PatchStoreLocation.STATUS_ID; non-numeric text
     * throws NumberFormatException.
     */
    private SelectQuery setDownloadStatusCriteria(HashMap parameterList, SelectQuery selectQuery){
        String downloadStatus =  String.valueOf(parameterList.get(DOWNLOAD_STATUS_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        if(!"null".equalsIgnoreCase(downloadStatus) && !"".equalsIgnoreCase(downloadStatus)) {
            if(criteria !=null){
                criteria =criteria.and(new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"),Integer.parseInt(downloadStatus),0 ));
            }else{
                criteria = new Criteria(Column.getColumn("PatchStoreLocation","STATUS_ID"),Integer.parseInt(downloadStatus),0);
            }
            selectQuery.setCriteria(criteria);
        }
       return selectQuery; 
    } 
    
    /**
     * Filters on supersedence. The shape depends on whether the query already had criteria.
     */
    private SelectQuery setCompleteSupercedeStatusCriteria(HashMap parameterList, SelectQuery selectQuery){
        String supercedeStatus =  String.valueOf(parameterList.get(SUPERCEDE_STATUS_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        if(!"null".equalsIgnoreCase(supercedeStatus) && !"".equalsIgnoreCase(supercedeStatus)) {
            if(criteria !=null){
                // With existing criteria, "0" requires ISSUPERCEDED 0 and PMPatchType.STATUS
                // compared to 6 with comparator 1; "1" flips both, joined by OR.
                if(supercedeStatus.equals("0")){
                    Criteria criteria1 = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0,0);
                    criteria1 = criteria1.and(new Criteria(Column.getColumn("PMPatchType", "STATUS"), 6, 1));
                    criteria =criteria.and(criteria1);
                }else if(supercedeStatus.equals("1")){
                    Criteria criteria1 =new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0,1);
                    criteria1 = criteria1.or(new Criteria(Column.getColumn("PMPatchType", "STATUS"), 6, 0));
                    criteria = criteria.and(criteria1);
                }else{
                    criteria = criteria.and(new Criteria(Column.getColumn("Patch","ISSUPERCEDED"),-1,0 ));
                }
            }else{
                // With no prior criteria only the ISSUPERCEDED part is built, without the
                // PMPatchType.STATUS check; other values become -1 in both branches.
                if(supercedeStatus.equals("0")){
                    criteria=new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),0,0 );
                }else if(supercedeStatus.equals("1")){
                    criteria=new Criteria(Column.getColumn("Patch","ISSUPERCEDED"),0,1 );
                }else{
                    criteria=new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"),-1,0 );
                }
            }
            selectQuery.setCriteria(criteria);
        }
        
        return selectQuery;
    }
    
     /**
      * Filters deployment templates by name with comparator 2, then by the platform of their
      * pre/post actions.
      */
     private SelectQuery setDeployPolicyCriteria(SelectQuery selectQuery, HashMap parameterList){
        String policyName =  String.valueOf(parameterList.get(DEPLOYMENT_POLICY_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        if(!"null".equalsIgnoreCase(policyName) && !"".equalsIgnoreCase(policyName)) {
            if(criteria !=null){
                criteria =criteria.and(new Criteria(Column.getColumn("DeploymentTemplates", "TEMPLATE_NAME"),policyName,2, Boolean.FALSE ));
            }else{
                criteria = new Criteria(Column.getColumn("DeploymentTemplates","TEMPLATE_NAME"),policyName,2, Boolean.FALSE);
            }
            selectQuery.setCriteria(criteria);
        } 

        // The platform value is converted with toString and Integer.valueOf, so it must be
        // numeric. 1 to 3 match that PLATFORM_ID, -1 matches templates whose derived row has a
        // null platform, and 0, 4 or more add nothing.
        if(parameterList !=null && parameterList.containsKey(DEPLOYMENT_POLICY_PLATFORM_FILTER)) {
            Integer platform = Integer.valueOf(parameterList.get(DEPLOYMENT_POLICY_PLATFORM_FILTER).toString());
            if(platform!=null){
                Criteria platformCriteria = null;
                
                if(platform > 0 && platform <=3)
                {
                    platformCriteria = new Criteria(Column.getColumn("PrePostDeploymentActions", "PLATFORM_ID"), platform, 0);
                } 
                else if(platform == -1) {
                    platformCriteria =new Criteria(Column.getColumn("PrePostDeploymentActions", "PLATFORM_ID"), null, 0);
                }
                if(platformCriteria != null) {
                    // criteria already holds the name filter when one was given, so both
                    // conditions are kept.
                    selectQuery.setCriteria(criteria == null ? platformCriteria : criteria.and(platformCriteria));
                }
            }
        }
        return selectQuery;
    } 
    
    /**
     * Maps status names, ignoring case, to sets of CollectionStatus.STATUS values. Example:
     * "draft" gives 1, 9, 25, 15, 13 or 14, while an unknown name gives -1. The criteria are
     * written back even with no filter.
     */
    private SelectQuery setConfigStatusCriteria(HashMap parameterList, SelectQuery selectQuery) {
        String configStatus = String.valueOf(parameterList.get(CONFIG_STATUS_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        Criteria statusCriteria = null;
        Column statusColumn = Column.getColumn("CollectionStatus", "STATUS");
        if (!"null".equalsIgnoreCase(configStatus) && !configStatus.equals("")) {
            if (configStatus.equalsIgnoreCase("InProgress")) {
                statusCriteria = new Criteria(statusColumn, 3, 0);
                statusCriteria = statusCriteria.or(new Criteria(statusColumn, 10, 0));
            } else if (configStatus.equalsIgnoreCase("Draft")) {
                statusCriteria = new Criteria(statusColumn, 1, 0);
                statusCriteria = statusCriteria.or(new Criteria(statusColumn, 9, 0));
                statusCriteria = statusCriteria.or(new Criteria(statusColumn, 25, 0));
                statusCriteria = statusCriteria.or(new Criteria(statusColumn, 15, 0));
                statusCriteria = statusCriteria.or(new Criteria(statusColumn, 13, 0));
                statusCriteria = statusCriteria.or(new Criteria(statusColumn, 14, 0));
            } else if (configStatus.equalsIgnoreCase("Executed")) {
                statusCriteria = new Criteria(statusColumn, 4, 0);
                statusCriteria = statusCriteria.or(new Criteria(statusColumn, 11, 0));
            } else if (configStatus.equalsIgnoreCase("ReadyToExecute")) {
                statusCriteria = new Criteria(statusColumn, 2, 0);
            }else if(configStatus.equalsIgnoreCase("Suspended")){
                statusCriteria = new Criteria(statusColumn,5, 0);
            }else if(configStatus.equalsIgnoreCase("RetryInProgress")){
                statusCriteria = new Criteria(statusColumn,16, 0);
            }else if(configStatus.equalsIgnoreCase("Expired")){
                statusCriteria = new Criteria(statusColumn,75, 0);
            }else{
                statusCriteria = new Criteria(statusColumn,-1, 0);
            }
        }
       if (statusCriteria != null) {
            if (criteria != null) {
                criteria = criteria.and(statusCriteria);
            } else {
                criteria = statusCriteria;
            }
        }
        selectQuery.setCriteria(criteria);        
        return selectQuery;
    }

    /**
     * Uses the current customer or, when it is null, the customer of the device given by resid.
     * Without a current customer, resid must therefore be numeric or Long.valueOf throws.
     */
    private SelectQuery setCustomerCriteria(HashMap parameterList, SelectQuery selectQuery){
        String resId = String.valueOf(parameterList.get(RESOURCE_FILTER));
        Long custId = CustomerInfoUtil.getInstance().getCustomerId();
        if(custId == null){
            custId = CustomerInfoUtil.getInstance().getCustomerIDForResID(Long.valueOf(resId));
        }
        if(custId != null){
            // Every CustomerPatchStatus join is rewritten to match on AffectedPatchStatus.PATCH_ID
            // and the resolved customer; with no customer found the joins are left alone.
            Iterator patchJoins = selectQuery.getJoins().iterator();
            while(patchJoins.hasNext()){
                Join join = (Join) patchJoins.next();
                String table = join.getReferencedTableAlias();
                if(table.equalsIgnoreCase("CustomerPatchStatus")){
                    Criteria patchCrit = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("CustomerPatchStatus", "PATCH_ID"), 0);
                    Criteria custCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), custId, 0);
                    join.setCriteria(patchCrit.and(custCrit));
                }
            }

        }
        return selectQuery;
    }
    
    /**
     * Always keeps only non-superseded patches of supported types, and limits to one device when
     * resid is given and is not -1.
     */
    private SelectQuery setAvailablePatchesCriteria(HashMap parameterList, SelectQuery selectQuery){
        Criteria criteria = selectQuery.getCriteria();
        String resId = String.valueOf(parameterList.get(RESOURCE_FILTER));
        Criteria crit = null;
        Criteria resCrit = null;
        if (!"null".equalsIgnoreCase(resId) && !resId.equals("") && !resId.equals("-1")) {
            Column resColumn = Column.getColumn("AffectedPatchStatus", "RESOURCE_ID");
            // The AffectedPatchStatus condition receives resid as a String, while the
            // ResourceToMSSoftware condition receives it as a Long.
            resCrit = new Criteria(resColumn, resId, 0);
            crit = resCrit;
            Criteria resToMSCrit = new Criteria(Column.getColumn("ResourceToMSSoftware", "RESOURCE_ID"), Long.valueOf(resId), 0);
            crit = crit.and(resToMSCrit);
        }
      Criteria patchCrit = new Criteria(Column.getColumn("Patch", "ISSUPERCEDED"), 0, 0);
      Criteria crit2 = new Criteria(Column.getColumn("PMPatchType", "STATUS"), PatchUtil.getInstance().SupportedPatchTypes(), 8);
      crit = (crit == null) ? patchCrit.and(crit2) : crit.and(patchCrit).and(crit2);
      // Keeps rows whose status row belongs to the device's customer, or that have no
      // CustomerPatchStatus row at all (null CUSTOMER_ID).
      Criteria custCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), 0);
      Criteria nullCrit = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), null, 0);
      Criteria custPatchStatusCrit = custCrit.or(nullCrit);
      crit = crit.and(custPatchStatusCrit);
      if(crit != null){
          if(criteria != null){
              criteria = criteria.and(crit);
          }else{
              criteria = crit;
          }
      }

      selectQuery.setCriteria(criteria);
      
      return selectQuery;
    }
    
    /**
     * Only "201" and "202" map to themselves on AffectedPatchStatus.STATUS_ID; any other value
     * except the skipped "-1" becomes -1.
     */
    private SelectQuery setPatchStatusCriteria(HashMap parameterList, SelectQuery selectQuery){
        String patchStatus = String.valueOf(parameterList.get(PATCH_STATUS_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        if (!"null".equalsIgnoreCase(patchStatus) && !patchStatus.equals("") && !patchStatus.equals("-1")) {
            int patchStatusId = -1;
            if (patchStatus.equalsIgnoreCase("201")) {
                patchStatusId = 201;
            } else if (patchStatus.equalsIgnoreCase("202")) {
                patchStatusId = 202;
            }
            Column statusColumn = Column.getColumn("AffectedPatchStatus", "STATUS_ID");
            Criteria statusCrit =new Criteria(statusColumn, patchStatusId, 0);
            if(criteria !=null){
                criteria = criteria.and(statusCrit);
            }else{
                criteria = statusCrit;
            }
            selectQuery.setCriteria(criteria);
        }
        return selectQuery;
    }
    
    /**
     * Type 1 and type 2 both use EPMConstants.TP_UPDATE_ARRAY, with comparator 9 for 1 and 8 for
     * 2. "0" and "-1" add nothing, and any other number becomes -1.
     */
    private SelectQuery setPatchTypeCriteria(HashMap parameterList, SelectQuery selectQuery){
        String patchType = String.valueOf(parameterList.get(PATCH_TYPE_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        if (!"null".equalsIgnoreCase(patchType) && !patchType.equals("") && !patchType.equals("-1")) {
            Column patchTypeColumn = Column.getColumn("PMPatchType", "TYPE");
              Criteria patchTypeCrit = null;
              int type = Integer.parseInt(patchType);
              if(type != 0){
                if(type==1){        
                    patchTypeCrit = new Criteria(patchTypeColumn, EPMConstants.TP_UPDATE_ARRAY, 9);
              }else if(type==2){
                   patchTypeCrit = new Criteria(patchTypeColumn, EPMConstants.TP_UPDATE_ARRAY, 8);
              }else{
                   patchTypeCrit = new Criteria(patchTypeColumn, -1, 8); 
               }
                if(criteria != null){
                    criteria = criteria.and(patchTypeCrit);
                }
                else
                {
                criteria=patchTypeCrit;
                }
                selectQuery.setCriteria(criteria);
            }
        }
        return selectQuery;
    }
    
    /**
     * Maps deployment status to InstallPatchStatus.DEPLOY_STATUS_ID: 206 matches itself, 207
     * matches 207 or 210, 208 matches null or 209, and anything else matches -1.
     */
    private SelectQuery setDeploymentStatusCriteria(HashMap parameterList, SelectQuery selectQuery, String cvName){
        String depStatusId = String.valueOf(parameterList.get(DEPLOYMENT_STATUS_FILTER));
        Criteria criteria = selectQuery.getCriteria();
        if (!"null".equalsIgnoreCase(depStatusId) && !depStatusId.equals("") && !depStatusId.equals("-1")) {
            Criteria crit = null;
            Integer depStatus = Integer.parseInt(depStatusId);
            if (depStatus != 208) {
                Criteria depStausCrit = null;
                if(depStatus == 206) {
                    depStausCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), depStatus, 0);
                }
                else if(depStatus == 207) {
                    depStausCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), new int[]{207, 210}, 8);
                }
                else {
                    depStausCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), -1, 0);
                }
                crit = depStausCrit;
            } else {
                Criteria depStausCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), null,0);
                Criteria installedCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), 209, 0);
                crit = depStausCrit.or(installedCrit);
            }
            if (criteria != null) {
                criteria = criteria.and(crit);
            } else {
                criteria = crit;
            }
            selectQuery.setCriteria(criteria);
        }

        // The audit detail view also reads patchstatusfilter, the parameter
        // updatePatchDetailViewQuery uses for 201/202. Here only "206" adds a deploy status 206
        // condition.
        if (cvName.equals("patchAuditDetailView")) {
            depStatusId = String.valueOf(parameterList.get(PATCH_STATUS_FILTER));
            Criteria depStatusCrit = null;
            if (!"null".equalsIgnoreCase(depStatusId) && depStatusId.equals("206")) {
                int depStatus = Integer.parseInt(depStatusId);
                depStatusCrit = new Criteria(Column.getColumn("InstallPatchStatus", "DEPLOY_STATUS_ID"), depStatus, 0);
                if (criteria != null) {
                    criteria = criteria.and(depStatusCrit);
                } else {
                    criteria = depStatusCrit;
                }
                selectQuery.setCriteria(criteria);
            }
        }

        return selectQuery;
    }
    
    /**
     * Each helper sets criteria or join conditions on the same query object and returns it, so the
     * returned references can be ignored. Any exception, such as a NumberFormatException from
     * parsing, makes this method return null, and setCriteria passes that null on.
     */
    private SelectQuery setSystemReportViewCriteria(SelectQuery selectQuery, HashMap parameterList, String cvName){
    	try {
    		setResourceCriteria(parameterList, selectQuery, cvName);
            setCustomerCriteria(parameterList, selectQuery);
            setAvailablePatchesCriteria(parameterList, selectQuery);
            setPatchStatusCriteria(parameterList, selectQuery);
            setPatchTypeCriteria(parameterList, selectQuery);
            setPlatformCriteria(parameterList, selectQuery, cvName);
            setSeverityCriteria(parameterList, selectQuery);
            setApprovalStatusCriteria(parameterList, selectQuery);
            setDeploymentStatusCriteria(parameterList, selectQuery, cvName);
            setLanguageCriteria(parameterList, selectQuery, cvName);
            selectQuery.setDistinct(true);
    	} catch (Exception e) {
			return null;
		}
    	
        return selectQuery;
    }
    
}
