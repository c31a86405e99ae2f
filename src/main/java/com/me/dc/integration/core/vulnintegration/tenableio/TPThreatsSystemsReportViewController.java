/*
 * Builds the select query for a report view with one row per Tenable asset that is linked to a
 * managed computer and has at least one vulnerability row. The row shows computer, OS, agent, scan
 * and branch details, plus a vulnerability count. getSelectQuery wraps the grouped query from
 * getBaseQuery in a derived table named "baseQuery". getMetaQuery then joins the detail tables to
 * that derived table. The count is added in one of two ways, depending on whether the view is
 * sorted by it, and then joins are rearranged against getReferenceQuery. setCriteria later applies
 * access, view and search criteria to the inner base query, and sorting to the outer meta query.
 * Every method logs its exceptions at INFO and carries on with whatever it has built so far.
 */
package com.me.dc.integration.core.vulnintegration.tenableio;

import com.adventnet.client.components.table.web.DMViewRetriver;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.common.metaqueryfw.DCMetaQueryVRAction;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TPThreatsSystemsReportViewController extends DCMetaQueryVRAction {
   private static Logger logger = Logger.getLogger("ThreatScannerIntegrationLogger");

   protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
      DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
      // The value is read from the first ACTableViewConfig row of the view configuration by column
      // index and passed on as the custom view id.
      Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", 2);
      SelectQuery query = this.getSelectQuery(customViewId, viewCtx);
      return query;
   }

   public void setCriteria(SelectQuery metaQuery, ViewContext viewCtx) {
      try {
         // Criteria go on the inner grouped query, so the filtering happens before the detail
         // tables are joined.
         SelectQuery baseQuery = this.getBaseQueryFromMetaQuery(metaQuery);
         HttpServletRequest request = viewCtx.getRequest();
         super.getRBCAQuery(baseQuery, viewCtx);
         DMViewRetriver.criteria(baseQuery, viewCtx);
         // Search is applied only when both SEARCH_COLUMN and SEARCH_VALUE are present and
         // non-empty, and it targets the meta query rather than the base query.
         if(request.getParameter("SEARCH_COLUMN") != null && request.getParameter("SEARCH_COLUMN").length() > 0 && request.getParameter("SEARCH_VALUE") != null && request.getParameter("SEARCH_VALUE").length() > 0) {
            this.setSearchCriteria(metaQuery, viewCtx);
         }

         this.setColumnSort(metaQuery, viewCtx);
         // The SQL is rendered here only so it can be logged.
         String query = RelationalAPI.getInstance().getSelectSQL(metaQuery);
         logger.log(Level.INFO, "TPThreatsSystemsReportViewController Query: {0}", new Object[]{query});
      } catch (Exception e) {
         // A failure is logged and swallowed, so the view still runs with whatever criteria were
         // added before the exception.
         logger.log(Level.INFO, "TPThreatsSystemsReportViewController: Exception at setCriteria: ", e);
      }

   }

   public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
      // Stays null if building fails before getMetaQuery returns, and the caller then receives
      // null.
      SelectQuery metaQuery = null;

      try {
         SelectQuery baseQuery = this.getBaseQuery(viewCtx);
         DerivedTable dtable = new DerivedTable("baseQuery", baseQuery);
         metaQuery = this.getMetaQuery(dtable);
         HttpServletRequest request = viewCtx.getRequest();
         boolean isSortApplied = false;
         // Per-asset vulnerability counts, grouped by asset id. For example, an asset with 3 rows
         // in TenableIOVulnToAssetsRel produces the row (3, that asset id).
         SelectQuery sq = new SelectQueryImpl(new Table("TenableIOVulnToAssetsRel"));
         // The aliased count column is reused by the correlated subquery in the non-sort branch.
         Column vulCount = (new Column("TenableIOVulnToAssetsRel", "TENABLEIO_VULN_ID")).count();
         vulCount.setColumnAlias("Vulnerabilities.COUNT");
         Column assetId = new Column("TenableIOVulnToAssetsRel", "TENABLEIO_ASSET_ID", "TENABLEIO_ASSET_ID");
         sq.addSelectColumn(vulCount);
         sq.addSelectColumn(assetId);
         List groupByList = new ArrayList();
         groupByList.add(assetId);
         sq.setGroupByClause(new GroupByClause(groupByList));
         DerivedTable dt = new DerivedTable("vulnCount", sq);
         String columnName = request.getParameter("_SB");
         String sortOrder = request.getParameter("_SO");
         // With no sort order parameter, the default sort column comes from the view configuration
         // and _SB is ignored. The column name may be null past this point, in which case the
         // count is not treated as the sort column.
         if(sortOrder == null) {
            Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
            columnName = (String)tableRow.get(13);
         }

         // The match is case-insensitive. A missing or different sort column falls through to the
         // subquery branch.
         if(columnName != null && columnName.equalsIgnoreCase("Vulnerabilities.COUNT")) {
            isSortApplied = true;
         }

         // Fetches the base query from inside the meta query, so the join and column added below
         // change what the "baseQuery" derived table returns.
         baseQuery = this.getBaseQueryFromMetaQuery(metaQuery);
         if(isSortApplied) {
            // Inner join on asset id. Each asset has exactly one row in vulnCount, so the join
            // does not multiply the grouped rows.
            Criteria assetIdCri = new Criteria(new Column("TenableIOAsset", "TENABLEIO_ASSET_ID"), new Column("vulnCount", "TENABLEIO_ASSET_ID"), QueryConstants.EQUAL);
            baseQuery.addJoin(new Join(new Table("TenableIOAsset"), dt, assetIdCri, Join.INNER_JOIN));
            // The base query is grouped, so the joined count has to be aggregated. MAX returns the
            // single value per asset; for example, three joined rows each carrying 3 give MAX = 3.
            Column vulnCount = (new Column("vulnCount", "Vulnerabilities.COUNT")).maximum();
            vulnCount.setColumnAlias("Vulnerabilities.COUNT");
            baseQuery.addSelectColumn(vulnCount);
            // Exposes the count as an ordinary column of the derived table, which the outer query
            // can sort on.
            metaQuery.addSelectColumn(Column.getColumn("baseQuery", "Vulnerabilities.COUNT"));
         } else {
            // When the count is not the sort column, it is computed as a correlated scalar
            // subquery for each outer row. It is matched on the asset id exposed by the derived
            // table and grouped so that it returns one value.
            SelectQuery vulnCountSq = new SelectQueryImpl(new Table("TenableIOVulnToAssetsRel"));
            vulnCountSq.addSelectColumn(vulCount);
            Criteria vulCountCri = new Criteria(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_ASSET_ID"), Column.getColumn("baseQuery", "TenableIOAsset.TENABLEIO_ASSET_ID"), QueryConstants.EQUAL);
            vulnCountSq.setCriteria(vulCountCri);
            List groupByList1 = new ArrayList();
            groupByList1.add(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_ASSET_ID"));
            vulnCountSq.setGroupByClause(new GroupByClause(groupByList1));
            Column vulnCountDerivedCol = new DerivedColumn("Vulnerabilities.COUNT", vulnCountSq);
            metaQuery.addSelectColumn(vulnCountDerivedCol);
         }

         SelectQuery referenceQuery = this.getReferenceQuery();
         SelectQuery rearrangedQuery = this.rearrangeJoins(metaQuery, referenceQuery, viewCtx);
         // A null result means no rearrangement was produced, so the original meta query is kept.
         if(rearrangedQuery != null) {
            metaQuery = rearrangedQuery;
         }
      } catch (Exception e) {
         logger.log(Level.INFO, "Error at getSelectQuery in TPThreatsSystemsReportViewController: ", e);
      }

      // After an exception this may be null or partly built.
      return metaQuery;
   }

   /**
    * Inner joins restrict the rows to managed computers with a Tenable asset, a Computer row and
    * at least one vulnerability link. Grouping by asset id then collapses the per-vulnerability
    * rows into one row per asset.
    */
   protected SelectQuery getBaseQuery(ViewContext viewCtx) {
      SelectQuery baseQuery = null;

      try {
         baseQuery = new SelectQueryImpl(new Table("ManagedComputer"));
         baseQuery.addJoin(new Join("ManagedComputer", "TenableIOAsset", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
         baseQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
         baseQuery.addJoin(new Join("TenableIOAsset", "TenableIOVulnToAssetsRel", new String[]{"TENABLEIO_ASSET_ID"}, new String[]{"TENABLEIO_ASSET_ID"}, Join.INNER_JOIN));
         // Every selected column is wrapped in MAX so that it is valid under the GROUP BY. Within
         // a group these columns have a single value, so MAX just returns it.
         Column MCFullName = (new Column("ManagedComputer", "FULL_NAME", "ManagedComputer.FULL_NAME")).maximum();
         // The aliases keep the "Table.COLUMN" form because the outer query and the joins in
         // getMetaQuery address the derived table's columns by exactly these names.
         MCFullName.setColumnAlias("ManagedComputer.FULL_NAME");
         Column MCResourceId = (new Column("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID")).maximum();
         MCResourceId.setColumnAlias("ManagedComputer.RESOURCE_ID");
         Column MCAddedTime = (new Column("ManagedComputer", "ADDED_TIME", "ManagedComputer.ADDED_TIME")).maximum();
         MCAddedTime.setColumnAlias("ManagedComputer.ADDED_TIME");
         Column COSPlatform = (new Column("Computer", "OS_PLATFORM", "Computer.OS_PLATFORM")).maximum();
         COSPlatform.setColumnAlias("Computer.OS_PLATFORM");
         Column TenableIOOSName = (new Column("TenableIOAsset", "OS_NAME", "TenableIOAsset.OS_NAME")).maximum();
         TenableIOOSName.setColumnAlias("TenableIOAsset.OS_NAME");
         Column TenableIOAssetId = (new Column("TenableIOAsset", "TENABLEIO_ASSET_ID", "TenableIOAsset.TENABLEIO_ASSET_ID")).maximum();
         TenableIOAssetId.setColumnAlias("TenableIOAsset.TENABLEIO_ASSET_ID");
         baseQuery.addSelectColumn(MCFullName);
         baseQuery.addSelectColumn(MCResourceId);
         baseQuery.addSelectColumn(MCAddedTime);
         baseQuery.addSelectColumn(COSPlatform);
         baseQuery.addSelectColumn(TenableIOOSName);
         baseQuery.addSelectColumn(TenableIOAssetId);
         List groupByList = new ArrayList();
         // Groups on the link table's asset id, which the inner join makes equal to
         // TenableIOAsset's asset id.
         groupByList.add(Column.getColumn("TenableIOVulnToAssetsRel", "TENABLEIO_ASSET_ID"));
         baseQuery.setGroupByClause(new GroupByClause(groupByList));
      } catch (Exception e) {
         logger.log(Level.INFO, "Error at getBaseQuery in TPThreatsSystemsReportViewController: ", e);
      }

      // Returns null, or a partly built query, when construction throws.
      return baseQuery;
   }

   /**
    * The derived table passed in must expose the aliased columns ManagedComputer.RESOURCE_ID and
    * Computer.OS_PLATFORM, which getBaseQuery provides, because the joins below match on them.
    */
   protected SelectQuery getMetaQuery(DerivedTable baseQueryDtab) {
      SelectQuery metaQuery = new SelectQueryImpl(baseQueryDtab);

      try {
         // Resource is inner-joined, so assets whose computer has no Resource row drop out. The
         // tables joined after it are left joins, so missing rows only yield null columns.
         metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("Resource"), new String[]{"ManagedComputer.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
         metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchMgmtOSInfo"), new String[]{"ManagedComputer.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
         metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("AgentContact"), new String[]{"ManagedComputer.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
         metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PMResHealthStatus"), new String[]{"ManagedComputer.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
         metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("ResourceMACIP"), new String[]{"ManagedComputer.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
         metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("PatchClientScanStatus"), new String[]{"ManagedComputer.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
         metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("BranchMemberResourceRel"), new String[]{"ManagedComputer.RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
         // BranchOfficeDetails and OSLanguage are reached through the joined tables rather than
         // through the derived table, so they must be added after those joins.
         metaQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
         metaQuery.addJoin(new Join(baseQueryDtab, Table.getTable("OSPlatformType"), new String[]{"Computer.OS_PLATFORM"}, new String[]{"OS_PLATFORM_ID"}, Join.LEFT_JOIN));
         metaQuery.addJoin(new Join("PatchMgmtOSInfo", "OSLanguage", new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.LEFT_JOIN));
         // These columns read the derived table's aliased outputs and keep the same alias, so
         // column names stay identical to those of the base query.
         metaQuery.addSelectColumn(new Column("baseQuery", "ManagedComputer.FULL_NAME", "ManagedComputer.FULL_NAME"));
         metaQuery.addSelectColumn(new Column("baseQuery", "ManagedComputer.RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
         metaQuery.addSelectColumn(new Column("baseQuery", "ManagedComputer.ADDED_TIME", "ManagedComputer.ADDED_TIME"));
         metaQuery.addSelectColumn(new Column("baseQuery", "TenableIOAsset.OS_NAME", "TenableIOAsset.OS_NAME"));
         metaQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
         metaQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
         metaQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
         metaQuery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));
         metaQuery.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));
         metaQuery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
         metaQuery.addSelectColumn(new Column("PMResHealthStatus", "HEALTH_STATUS", "PMResHealthStatus.HEALTH_STATUS"));
         metaQuery.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
         metaQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SCAN_TIME", "PatchClientScanStatus.LAST_SCAN_TIME"));
         metaQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));
         metaQuery.addSelectColumn(new Column("PatchClientScanStatus", "REMARKS", "PatchClientScanStatus.REMARKS"));
         metaQuery.addSelectColumn(new Column("OSPlatformType", "OS_PLATFORM_NAME", "OSPlatformType.OS_PLATFORM_NAME"));
         metaQuery.addSelectColumn(new Column("OSLanguage", "I18N", "OSLanguage.I18N"));
         metaQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
      } catch (Exception e) {
         logger.log(Level.INFO, "Error at getMetaQuery in TPThreatsSystemsReportViewController: ", e);
      }

      return metaQuery;
   }

   /**
    * Lists the same tables and output aliases as the meta query, but joins them directly to
    * ManagedComputer without a derived table or grouping. getSelectQuery passes it to
    * rearrangeJoins together with the meta query.
    */
   protected SelectQuery getReferenceQuery() {
      SelectQuery refQuery = null;

      try {
         refQuery = new SelectQueryImpl(Table.getTable("ManagedComputer"));
         refQuery.addJoin(new Join("ManagedComputer", "TenableIOAsset", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
         refQuery.addJoin(new Join("TenableIOAsset", "TenableIOVulnToAssetsRel", new String[]{"TENABLEIO_ASSET_ID"}, new String[]{"TENABLEIO_ASSET_ID"}, Join.INNER_JOIN));
         refQuery.addJoin(new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
         refQuery.addJoin(new Join("ManagedComputer", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
         refQuery.addJoin(new Join("ManagedComputer", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
         refQuery.addJoin(new Join("ManagedComputer", "PMResHealthStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
         refQuery.addJoin(new Join("ManagedComputer", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
         refQuery.addJoin(new Join("ManagedComputer", "PatchClientScanStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
         refQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
         // Computer is left-joined here, whereas getBaseQuery uses an inner join for it.
         refQuery.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
         refQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
         refQuery.addJoin(new Join("Computer", "OSPlatformType", new String[]{"OS_PLATFORM"}, new String[]{"OS_PLATFORM_ID"}, Join.LEFT_JOIN));
         refQuery.addJoin(new Join("PatchMgmtOSInfo", "OSLanguage", new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.LEFT_JOIN));
         // The select list mirrors getMetaQuery column for column, with the same aliases.
         refQuery.addSelectColumn(new Column("ManagedComputer", "FULL_NAME", "ManagedComputer.FULL_NAME"));
         refQuery.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID", "ManagedComputer.RESOURCE_ID"));
         refQuery.addSelectColumn(new Column("ManagedComputer", "ADDED_TIME", "ManagedComputer.ADDED_TIME"));
         refQuery.addSelectColumn(new Column("TenableIOAsset", "OS_NAME", "TenableIOAsset.OS_NAME"));
         refQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "Resource.DOMAIN_NETBIOS_NAME"));
         refQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "SERVICE_PACK", "PatchMgmtOSInfo.SERVICE_PACK"));
         refQuery.addSelectColumn(new Column("PatchMgmtOSInfo", "OS_NAME", "PatchMgmtOSInfo.OS_NAME"));
         refQuery.addSelectColumn(new Column("AgentContact", "LOGGED_ON_USERS", "AgentContact.LOGGED_ON_USERS"));
         refQuery.addSelectColumn(new Column("AgentContact", "LAST_BOOTUP_TIME", "AgentContact.LAST_BOOTUP_TIME"));
         refQuery.addSelectColumn(new Column("AgentContact", "LAST_CONTACT_TIME", "AgentContact.LAST_CONTACT_TIME"));
         refQuery.addSelectColumn(new Column("PMResHealthStatus", "HEALTH_STATUS", "PMResHealthStatus.HEALTH_STATUS"));
         refQuery.addSelectColumn(new Column("ResourceMACIP", "IP_ADDRESS", "ResourceMACIP.IP_ADDRESS"));
         refQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SCAN_TIME", "PatchClientScanStatus.LAST_SCAN_TIME"));
         refQuery.addSelectColumn(new Column("PatchClientScanStatus", "LAST_SUCCESSFUL_SCAN", "PatchClientScanStatus.LAST_SUCCESSFUL_SCAN"));
         refQuery.addSelectColumn(new Column("PatchClientScanStatus", "REMARKS", "PatchClientScanStatus.REMARKS"));
         refQuery.addSelectColumn(new Column("OSPlatformType", "OS_PLATFORM_NAME", "OSPlatformType.OS_PLATFORM_NAME"));
         refQuery.addSelectColumn(new Column("OSLanguage", "I18N", "OSLanguage.I18N"));
         refQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME", "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
      } catch (Exception e) {
         logger.log(Level.INFO, "Error at getReferenceQuery in TPThreatsSystemsReportViewController: ", e);
      }

      // Returns null, or a partly built query, when construction throws.
      return refQuery;
   }
}
