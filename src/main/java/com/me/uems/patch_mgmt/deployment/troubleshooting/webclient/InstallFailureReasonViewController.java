/*
 * Builds the database query behind a troubleshooting table that groups one deployment collection's
 * failed patch installations by error code. For each code it gives the number of distinct
 * machines, one patch id and the error remarks. getSelectQuery validates the request and builds an
 * aggregated base query from the collectionID request parameter. It wraps that query as the
 * derived table "baseQuery" and selects its aliased columns in an outer meta query. A reference
 * query with a parallel join set is passed to rearrangeJoins, whose non-null result replaces the
 * meta query. setCriteria later adds search, sort and view criteria, and both query builders
 * choose their patch joins by whether the collection is an APD collection.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.webclient;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;
import com.me.dc.configuration.api.v1.util.ConfigurationUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.SupersedeUtil;
import com.me.uems.patch_mgmt.deployment.troubleshooting.webclient.Util.DeploymentViewControllerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Plugs into the meta-query view framework by overriding its query hooks. The logger is the only
 * field, so each call rebuilds its queries from the ViewContext it is given.
 */
public class InstallFailureReasonViewController extends DCMetaQueryVRAction
{
  
  /**
   * Named logger shared with other components by name; every exception caught in this class is
   * written here.
   */
  private Logger apdlogger = Logger.getLogger("AutomaticPatchDeploymentLogger");
  
  @Override
  public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception{
              
    DeploymentViewControllerUtil deploymentViewControllerUtil = new DeploymentViewControllerUtil();
    // Runs before any query is built, so its checks on the request and user come before
    // collectionID is parsed in getBaseQuery.
    deploymentViewControllerUtil.validateTSViewParamsAndUserAccess(viewCtx);
    SelectQuery metaQuery = null;
    
    SelectQuery baseQuery = getBaseQuery(viewCtx); 
    // The name "baseQuery" must match the table name used by every column in getMetaQuery;
    // renaming it on only one side leaves the outer columns unresolved.
    DerivedTable baseQueryTable = new DerivedTable("baseQuery", baseQuery);
    
    // metaquery is constructed on top of base query as derived table
    metaQuery = getMetaQuery(baseQueryTable);
    
    // reference query is query for filters
    SelectQuery referenceQuery = getReferenceQuery(viewCtx);
    
    // In order to get the filters values from the reference quey, interchanging the joins in the references query with that of the metaquery
    SelectQuery interChangedQuery = rearrangeJoins(metaQuery,referenceQuery,viewCtx);
    
    // When rearrangeJoins yields null, the plain meta query is returned, so the view still gets a
    // query without the reference-derived joins.
    if(interChangedQuery !=null){
      metaQuery = interChangedQuery;
    }
    return metaQuery;
  }
 
  @Override
  protected SelectQuery getBaseQuery(ViewContext viewCtx){

    HttpServletRequest request = viewCtx.getRequest();
    // Long.valueOf throws NumberFormatException for a missing or non-numeric parameter. This parse
    // sits outside the try, so that failure propagates out of getBaseQuery instead of being logged
    // like later ones.
    Long collectionId = Long.valueOf(request.getParameter("collectionID"));
  
    SelectQuery baseQuery = null;
    try {
      // baseQuery is assigned before the steps that can fail, so a later exception is logged and
      // the partly joined query is returned rather than null.
      baseQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
      Criteria collCri = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId,
          QueryConstants.EQUAL);
     
      Criteria pdforPreCollnCri=new Criteria(Column.getColumn("PatchDeployedTimeForColln","PRE_ERROR_GROUP_ID"),0,QueryConstants.EQUAL);
      Criteria pdforPostCollnCri = DeploymentTroubleshootingUtil.getOtherInstallationFailureCriteria(); 
      Criteria criForCollId= new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"),Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"),QueryConstants.EQUAL);
      Criteria criForResId=new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"),Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"),QueryConstants.EQUAL);
      // The collection filter and the PRE_ERROR_GROUP_ID = 0 check sit in the ON condition of an
      // inner join, which removes rows just as a WHERE clause would. The same utility supplies the
      // criteria added to the EPMErrorCodes join further down.
      Join joinForCTRtoPDTFORCOLLN = new Join("CollnToResources", "PatchDeployedTimeForColln",collCri.and(criForCollId.and(criForResId).and(pdforPreCollnCri)).and(pdforPostCollnCri), Join.INNER_JOIN);
      baseQuery.addJoin(joinForCTRtoPDTFORCOLLN);
      
      // These inner joins, with AgentContact below, drop any resource lacking a Resource,
      // ManagedComputer or AgentContact row from the machine counts.
      baseQuery.addJoin(new Join("CollnToResources","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
      baseQuery.addJoin(new Join("CollnToResources","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
      
      Criteria agentContactCrit1 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AgentContact", "RESOURCE_ID"), QueryConstants.EQUAL);
      baseQuery.addJoin(new Join("CollnToResources","AgentContact",agentContactCrit1,Join.INNER_JOIN));
      
      // Joins for APD Collection
      if (new ConfigurationUtil().isAPDCollection(collectionId)) {
        Criteria ctpCollectionJoin = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"),
            Column.getColumn("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
        Join join = new Join("CollnToResources", "CollectionToPatch", ctpCollectionJoin, Join.INNER_JOIN);
        baseQuery.addJoin(join);
        
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
        // With the approval setting on, this inner join keeps only patches whose
        // CustomerPatchStatus for the current customer has the approved status; with it off, every
        // patch in the collection counts.
        if(isManualApprovedEnabled) {
          Criteria cpsJoinCri = new Criteria(Column.getColumn("CollectionToPatch", "PATCHID"),
              Column.getColumn("CustomerPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
          Criteria customerIdCri = new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
          Criteria approveCri = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), DeploymentTSConstants.APPROVED_PATCH_STATUS, QueryConstants.EQUAL);
          
          Join joinCPS = new Join("CollectionToPatch", "CustomerPatchStatus", cpsJoinCri.and(customerIdCri).and(approveCri), Join.INNER_JOIN);
          baseQuery.addJoin(joinCPS);
        }
        Criteria patchJoinCri = new Criteria( Column.getColumn("CollectionToPatch", "PATCHID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
        Criteria superSedCri = new Criteria( Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
        // Putting ISSUPERCEDED = 0 in the join condition removes superseded patches before any
        // failure is counted.
        Join patchJoin = new Join("CollectionToPatch", "Patch", patchJoinCri.and(superSedCri), Join.INNER_JOIN);
        baseQuery.addJoin(patchJoin);
      }
      // Joins for Config Manager Collection
      else {
        //Installpatch
        Join joinForCFGDATATOColl = new Join("CollnToResources","CfgDataToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN);
        // Here the patch list comes from the collection's configuration data: collection to
        // CfgDataToCollection to InstallPatchConfig.PATCH_ID to Patch.
        baseQuery.addJoin(joinForCFGDATATOColl);

        Criteria installPatchCfgCrit = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
        baseQuery.addJoin(new Join("CfgDataToCollection","InstallPatchConfig",installPatchCfgCrit,Join.INNER_JOIN));

        Criteria patchJoinCri = new Criteria( Column.getColumn("InstallPatchConfig", "PATCH_ID"), Column.getColumn("Patch", "PATCHID"), QueryConstants.EQUAL);
        Criteria superSedCri = new Criteria( Column.getColumn("Patch", "ISSUPERCEDED"), 0, QueryConstants.EQUAL);
        Join patchJoin = new Join("InstallPatchConfig", "Patch", patchJoinCri.and(superSedCri), Join.INNER_JOIN);
        baseQuery.addJoin(patchJoin);
      }

      Criteria ipsCollIDJoin = new Criteria(Column.getColumn("Patch","PATCHID"),Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
      Criteria ipsResJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"),Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
      // The condition references Patch.PATCHID, so this join must be added after either branch has
      // joined Patch. It ties each status row to both a patch of the collection and a resource of
      // the collection.
      Join joinForIps = new Join("CollnToResources","InstallPatchStatus",ipsCollIDJoin.and(ipsResJoin),Join.INNER_JOIN); 
      baseQuery.addJoin(joinForIps);
      
      Criteria apsResJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"),Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
      Criteria apsPatchJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"),Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
      // Only AffectedPatchStatus rows whose STATUS_ID equals the fixed value 202 survive;
      // getReferenceQuery uses the same value.
      Criteria apsMissingPatchCri = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"),202, QueryConstants.EQUAL);
      Join joinForAPS = new Join("InstallPatchStatus","AffectedPatchStatus",apsResJoinCri.and(apsPatchJoinCri).and(apsMissingPatchCri),Join.INNER_JOIN); 
      baseQuery.addJoin(joinForAPS);
      
      // patch supersede join
      if (new ConfigurationUtil().isAPDCollection(collectionId)) {
        // The column passed selects which joined table anchors the supersede extension, which is
        // why it follows the same APD test as the patch joins.
        SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(baseQuery, Column.getColumn("CollectionToPatch","PATCHID"),UnaryOperator.identity());
      }
      else{
        SupersedeUtil.joinSupersedeExtensionWithoutPatchJoin(baseQuery, Column.getColumn("InstallPatchConfig","PATCH_ID"),UnaryOperator.identity());
      }
      
      
      Criteria epmErrCodeCrit1 = new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"),Column.getColumn("EPMErrorCodes", "ERROR_ID"), QueryConstants.EQUAL);
      Criteria epmErrCodeCrit2 = DeploymentTroubleshootingUtil.getOtherInstallationFailureCriteria();
      // A LEFT join keeps status rows whose ERROR_CODE has no EPMErrorCodes entry; their ERROR_ID
      // comes back null and the WHERE criteria below decides them.
      baseQuery.addJoin(new Join("InstallPatchStatus","EPMErrorCodes",epmErrCodeCrit1.and(epmErrCodeCrit2),Join.LEFT_JOIN)); 
      
      Criteria otherInstallFailCrit1 = new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"), -1, QueryConstants.EQUAL); //handling -1(Other Installaction Failure) case as it is not present in EPMErrorCodes table
      Criteria otherInstallFailCrit2 = new Criteria(Column.getColumn("EPMErrorCodes", "ERROR_ID"),null , QueryConstants.NOT_EQUAL);
      // The WHERE clause keeps rows with code -1 and rows whose left join found an ERROR_ID. For
      // example, a code of 7 with no EPMErrorCodes row and not -1 is dropped, while -1 rows stay
      // with null remarks.
      baseQuery.setCriteria(otherInstallFailCrit1.or(otherInstallFailCrit2));
      
      // MAX is needed because only ERROR_CODE is grouped. Every row in a group joined the same
      // EPMErrorCodes row (ERROR_ID equals ERROR_CODE) or none, so MAX just returns that remark,
      // or null for -1.
      Column maxCol1 = (new Column("EPMErrorCodes", "REMARKS", "EPMErrorCodes.REMARKS")).maximum();
      maxCol1.setColumnAlias("EPMErrorCodes.REMARKS");
      baseQuery.addSelectColumn(maxCol1);
      
      Column maxCol2 = (new Column("EPMErrorCodes", "REMARKS_I18N", "EPMErrorCodes.REMARKS_I18N")).maximum();
      maxCol2.setColumnAlias("EPMErrorCodes.REMARKS_I18N");
      baseQuery.addSelectColumn(maxCol2);
      
      String machinePblmCount="no_of_machine_pblm_count";
      // Counts each machine once per error code. A code failing on machines A, B and C across five
      // rows (A twice, B twice, C once) yields 3.
      Column failedPatchCol = (new Column("InstallPatchStatus", "RESOURCE_ID", "InstallPatchStatus.RESOURCE_ID")).distinct().count();
      failedPatchCol.setColumnAlias(machinePblmCount);
      baseQuery.addSelectColumn(failedPatchCol);
      
      // MAX gives one representative patch per error code, the highest PATCH_ID among the group's
      // rows, not the full list of failing patches.
      Column maxPatchIdCol = (new Column("AffectedPatchStatus", "PATCH_ID", "AffectedPatchStatus.PATCH_ID")).maximum();
      maxPatchIdCol.setColumnAlias("AffectedPatchStatus.PATCH_ID");
      baseQuery.addSelectColumn(maxPatchIdCol);
      
      List groupByList = new ArrayList();
      Column groupByCol = Column.getColumn("InstallPatchStatus", "ERROR_CODE", "InstallPatchStatus.ERROR_CODE");
      baseQuery.addSelectColumn(groupByCol);
      groupByList.add(groupByCol);
      GroupByClause groupBy = new GroupByClause(groupByList);
      // Grouping by ERROR_CODE alone yields one row per code. Every alias set in this method must
      // match the column names getMetaQuery reads from "baseQuery".
      baseQuery.setGroupByClause(groupBy);
      
    } catch (Exception e) {
      apdlogger.log(Level.SEVERE,"Exception occured in InstallFailureReasonViewController Base Query", e);
    }
    
    return baseQuery;
  }

  @Override
  protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
    SelectQuery metaQuery = null;
    // The outer query adds no criteria or grouping, so it returns the base rows (one per error
    // code) unchanged. Each column here names an alias set in getBaseQuery, and changing an alias
    // there requires the same change here.
    metaQuery = new SelectQueryImpl(baseQueryDtab);
    List<Column> columns = new ArrayList<Column>();
    columns.add(new Column("baseQuery", "InstallPatchStatus.ERROR_CODE", "InstallPatchStatus.ERROR_CODE"));
    columns.add(new Column("baseQuery", "no_of_machine_pblm_count", "no_of_machine_pblm_count"));
    columns.add(new Column("baseQuery", "AffectedPatchStatus.PATCH_ID", "AffectedPatchStatus.PATCH_ID"));
    columns.add(new Column("baseQuery", "EPMErrorCodes.REMARKS", "EPMErrorCodes.REMARKS"));
    columns.add(new Column("baseQuery", "EPMErrorCodes.REMARKS_I18N", "EPMErrorCodes.REMARKS_I18N"));
    metaQuery.addSelectColumns(columns);
    return metaQuery;
  }

  @Override
  protected SelectQuery getReferenceQuery() {
    // This overload without arguments always returns null; getSelectQuery calls the ViewContext
    // overload.
    return null;
  }

  @Override
  protected SelectQuery getReferenceQuery(ViewContext viewContext) {
    SelectQuery refQuery = null;
    try {
      // Unlike getBaseQuery, this parse is inside the try, so a missing or invalid collectionID is
      // logged and null is returned.
      Long collectionId = Long.parseLong(viewContext.getRequest().getParameter("collectionID"));
      
      refQuery = new SelectQueryImpl(Table.getTable("CollnToResources"));
      Criteria criForCollId= new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"),Column.getColumn("PatchDeployedTimeForColln", "COLLECTION_ID"), QueryConstants.EQUAL);
      Criteria criForResId= new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"),Column.getColumn("PatchDeployedTimeForColln", "RESOURCE_ID"), QueryConstants.EQUAL);
      // This join carries only column equalities. The collection filter, the PRE_ERROR_GROUP_ID
      // check and the utility criteria of getBaseQuery are absent, and no WHERE criteria is set
      // anywhere in this query.
      Join joinForCTRtoPDTFORCOLLN = new Join("CollnToResources", "PatchDeployedTimeForColln", criForCollId.and(criForResId),Join.INNER_JOIN);
      refQuery.addJoin(joinForCTRtoPDTFORCOLLN);
      
      refQuery.addJoin(new Join("CollnToResources","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN)); //system architecture, type..etc
      refQuery.addJoin(new Join("CollnToResources","ManagedComputer",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN)); //os
      Criteria agentContactCrit1 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"), Column.getColumn("AgentContact", "RESOURCE_ID"), QueryConstants.EQUAL);
      refQuery.addJoin(new Join("CollnToResources","AgentContact",agentContactCrit1,Join.INNER_JOIN)); //agent version
        
      // Joins for APD Collection
      if (new ConfigurationUtil().isAPDCollection(collectionId)) {
        Criteria ctpJoinCrit = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), Column.getColumn("CollectionToPatch", "COLLECTION_ID"), QueryConstants.EQUAL);
        refQuery.addJoin(new Join("CollnToResources", "CollectionToPatch", ctpJoinCrit, Join.INNER_JOIN));
       
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(customerId, "PATCH_APPROVAL");
        if(isManualApprovedEnabled) {
          Criteria custPatchStsCrit1 = new Criteria(Column.getColumn("CustomerPatchStatus", "PATCH_ID"), new Column("CollectionToPatch", "PATCHID"), QueryConstants.EQUAL);
          Criteria custPatchStsCrit2 = new Criteria(Column.getColumn("CustomerPatchStatus", "STATUS_ID"), DeploymentTSConstants.APPROVED_PATCH_STATUS, QueryConstants.EQUAL);
          Criteria custPatchStsCrit3 =new Criteria(Column.getColumn("CustomerPatchStatus", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
          refQuery.addJoin(new Join("CollectionToPatch","CustomerPatchStatus",custPatchStsCrit1.and(custPatchStsCrit2.and(custPatchStsCrit3)),Join.INNER_JOIN)); //approved date
        }
        // Unlike the base query, the Patch join here has no ISSUPERCEDED filter, and PMPatchType
        // is joined as well.
        refQuery.addJoin(new Join("CollectionToPatch","Patch",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN)); //platform and impact of reboot
        refQuery.addJoin(new Join("Patch","PMPatchType",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN)); //severity, patch type and OS
      }
      // Joins for Config Manager Collection
      else {
        refQuery.addJoin(new Join("CollnToResources","CfgDataToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
        Criteria installPatchCfgCrit = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), Column.getColumn("InstallPatchConfig", "CONFIG_DATA_ID"), QueryConstants.EQUAL);
        refQuery.addJoin(new Join("CfgDataToCollection","InstallPatchConfig",installPatchCfgCrit,Join.INNER_JOIN));
        refQuery.addJoin(new Join("InstallPatchConfig","Patch",new String[]{"PATCH_ID"},new String[]{"PATCHID"},Join.INNER_JOIN)); //platform and impact of reboot
        refQuery.addJoin(new Join("Patch","PMPatchType",new String[]{"PATCHID"},new String[]{"PATCHID"},Join.INNER_JOIN)); //severity, patch type and OS
      }
      
      Criteria ipsCollIDJoin = new Criteria(Column.getColumn("Patch","PATCHID"),Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
      Criteria ipsResJoin = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"),Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
      Join joinForIps = new Join("CollnToResources","InstallPatchStatus",ipsCollIDJoin.and(ipsResJoin),Join.INNER_JOIN); 
      refQuery.addJoin(joinForIps);
      
      Criteria apsResJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "RESOURCE_ID"),Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL);
      Criteria apsPatchJoinCri = new Criteria(Column.getColumn("InstallPatchStatus", "PATCH_ID"),Column.getColumn("AffectedPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
      Criteria apsMissingPatchCri = new Criteria(Column.getColumn("AffectedPatchStatus", "STATUS_ID"),202, QueryConstants.EQUAL);
      Join joinForAPS = new Join("InstallPatchStatus","AffectedPatchStatus",apsResJoinCri.and(apsPatchJoinCri).and(apsMissingPatchCri),Join.INNER_JOIN); 
      refQuery.addJoin(joinForAPS);
      
      Criteria epmErrCodeCrit = new Criteria(Column.getColumn("InstallPatchStatus", "ERROR_CODE"),Column.getColumn("EPMErrorCodes", "ERROR_ID"), QueryConstants.EQUAL);
      // The EPMErrorCodes join has no utility criteria and no -1 filter follows it, so codes
      // without an entry stay in with null remarks.
      refQuery.addJoin(new Join("InstallPatchStatus","EPMErrorCodes",epmErrCodeCrit,Join.LEFT_JOIN));
      
      Column maxCol1 = (new Column("AffectedPatchStatus","PATCH_ID","AffectedPatchStatus.PATCH_ID")).maximum();
      maxCol1.setColumnAlias("AffectedPatchStatus.PATCH_ID");
      // The aggregates and grouping mirror getBaseQuery alias for alias, so each reference column
      // lines up by name with a meta query column.
      refQuery.addSelectColumn(maxCol1);
      
      Column maxCol2 = (new Column("EPMErrorCodes","REMARKS","EPMErrorCodes.REMARKS")).maximum();
      maxCol2.setColumnAlias("EPMErrorCodes.REMARKS");
      refQuery.addSelectColumn(maxCol2);
      
      Column maxCol3 = (new Column("EPMErrorCodes", "REMARKS_I18N", "EPMErrorCodes.REMARKS_I18N")).maximum();
      maxCol3.setColumnAlias("EPMErrorCodes.REMARKS_I18N");
      refQuery.addSelectColumn(maxCol3);

      String machinePblmCount="no_of_machine_pblm_count";
      Column failedPatchCol = (new Column("InstallPatchStatus", "RESOURCE_ID", "InstallPatchStatus.RESOURCE_ID")).distinct().count();
      failedPatchCol.setColumnAlias(machinePblmCount);
      refQuery.addSelectColumn(failedPatchCol);
      
      List groupByList = new ArrayList();
      Column groupByCol = Column.getColumn("InstallPatchStatus", "ERROR_CODE", "InstallPatchStatus.ERROR_CODE");
      refQuery.addSelectColumn(groupByCol);
      groupByList.add(groupByCol);
      GroupByClause groupBy = new GroupByClause(groupByList);
      // The same single-column grouping by ERROR_CODE as the base query keeps the reference rows
      // at one per code.
      refQuery.setGroupByClause(groupBy);
      
    } catch (Exception e) {
      apdlogger.log(Level.SEVERE,"Exception occured in InstallFailureReasonViewController reference query ", e);
    }
    return refQuery;
  }
  
  @Override
  protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
  {
    DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
    // The value read from the view configuration is passed to getSelectQuery, which does not use
    // it.
    Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
    // The query is built fresh on every call and is not cached.
    SelectQuery query = getSelectQuery(customViewId, viewCtx);
    
    return query;
  }

  @Override
  public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
    String usercustomViewId = viewCtx.getUniqueId();
    try {
        HttpServletRequest request = viewCtx.getRequest();
        // Search and sort apply to the outer selectQuery, while getRBCAQuery and
        // DMViewRetriver.criteria receive the inner base query taken from it.
        SelectQuery baseQuery = getBaseQueryFromMetaQuery(selectQuery);
        // Search applies only when both SEARCH_COLUMN and SEARCH_VALUE are present and non-empty;
        // either one alone is ignored.
        if ((request.getParameter("SEARCH_COLUMN") != null) && (request.getParameter("SEARCH_COLUMN").length() > 0) && (request.getParameter("SEARCH_VALUE") != null)
                && request.getParameter("SEARCH_VALUE").length() > 0) {
            setSearchCriteria(selectQuery, viewCtx);
        }
        baseQuery = getRBCAQuery(baseQuery, viewCtx);
        baseQuery = DMViewRetriver.criteria(baseQuery, viewCtx);
        setColumnSort(selectQuery, viewCtx);
        // The SQL is rendered after search, criteria and sort are applied, so the log shows the
        // final statement for this view.
        apdlogger.log(Level.INFO, "View Name : {0} SelectQuery: {1}", new Object[]{viewCtx.getUniqueId(), RelationalAPI.getInstance().getSelectSQL(selectQuery)});
    } catch (Exception e) {
        apdlogger.log(Level.INFO, "View Name : {0} ", viewCtx.getUniqueId());
        apdlogger.log(Level.SEVERE, "Exeception Occured in ", e);
        // After logging, the exception is rethrown unchecked because setCriteria declares no
        // checked exceptions, so the view request fails instead of running a half-filtered query.
        throw new RuntimeException(e);
    }
  }
}
