/*
 * Narrows inventory security reports to the rows a web request asks for. The reports cover
 * antivirus, BitLocker, firewall, TPM and FileVault. fetchAndCacheSelectQuery gives the BitLocker
 * view a disk-size column and the joins that reach it. setCriteria reads request parameters, joins
 * extra tables where a filter needs them, and ANDs each active filter into one criteria. The
 * domain, branch and custom group filters apply to every view, while the rest depend on the view's
 * unique id. The combined criteria is set on the query before the superclass's own setCriteria
 * runs.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.reportcriteria.ReportCriteriaUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InvSecurityInfoReportsTRAction extends DCViewRetrieverAction {
  static String className = InvSecurityInfoReportsTRAction.class.getName();
  static Logger logger = Logger.getLogger(className);
  /**
   * Starts from the superclass's query and extends it for the InvBitlockerReport view only, so
   * each BitLocker row also carries the size of its logical disk. The disk join compares
   * InvBitlockerStatus.LOGICAL_DRIVE, so that table must already be part of the superclass's
   * query. Other views get the query back unchanged.
   */
  @Override
  protected SelectQuery fetchAndCacheSelectQuery (final ViewContext viewCtx) throws Exception {
    SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);
    String viewName = viewCtx.getUniqueId();
    if(viewName.equalsIgnoreCase("InvBitlockerReport")) {
      Column column = new Column("InvLogicalDisk","SIZE_GB","InvLogicalDisk.SIZE_GB");
      selectQuery.addSelectColumn(column);
      // As an inner join, this drops computers with no hardware component rows from the report.
      selectQuery.addJoin(new Join("InvComputer", "InvHWComponent", new String[] { "COMPUTER_ID" }, new String[] { "COMPUTER_ID" }, Join.INNER_JOIN));
      // Matching the component id alone would pair each BitLocker row with every logical disk of
      // its computer. The second condition ties each row to the one disk whose NAME equals its
      // drive. For example, a computer with disks X and Y gives each BitLocker row one disk, not
      // two.
      Criteria criteria = new Criteria(Column.getColumn("InvHWComponent", "COMPONENT_ID"), Column.getColumn("InvLogicalDisk", "COMPONENT_ID"), QueryConstants.EQUAL);
      criteria = criteria.and(new Criteria(Column.getColumn("InvBitlockerStatus", "LOGICAL_DRIVE"), Column.getColumn("InvLogicalDisk", "NAME"), QueryConstants.EQUAL));
      selectQuery.addJoin(new Join("InvHWComponent", "InvLogicalDisk", criteria, Join.INNER_JOIN));
    }
    return selectQuery;
  }
  
  /**
   * Builds one criteria from request parameters. Each active filter is ANDed onto crit, so filters
   * combine instead of replacing one another, and crit stays null while nothing applies. Absent,
   * empty or "all" values generally add no filter, though the branch and lStatus checks differ.
   */
  @Override
  public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx){
    logger.log(Level.FINE, "Inventory Manangement : setCriteria in InvSWReportsTRAction");
    HttpServletRequest request = viewCtx.getRequest();
    Criteria crit = null;
    String domainName = request.getParameter("domain");
    String viewName = viewCtx.getUniqueId();
    // The domain condition is set here and also kept in crit, so it is still present when crit is
    // installed on the query at the end.
    if(domainName != null && !domainName.isEmpty()  && !"all".equals(domainName)){
      crit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL,false);
      selectQuery.setCriteria(crit);
    }
    String branch = request.getParameter("branchOffice");
    // "branchOffice" takes precedence, and "branch" is read only when it is absent. Only null and
    // "all" skip this filter, so an empty value is still compared against BRANCH_OFFICE_ID.
    if(branch == null){
            branch = request.getParameter("branch");
    }
    if(branch != null && !"all".equals(branch))
    {
            Criteria branchcrit = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branch, QueryConstants.EQUAL);
            crit  = (crit == null) ? branchcrit : crit.and(branchcrit);
    }
    String customgroup = request.getParameter("customGroup");
    // Keeps resources that belong to the chosen group or to any group InvUtil maps under it,
    // through the member relation joined in. The value must parse as a long, or Long.parseLong
    // throws NumberFormatException and the method aborts.
    if(customgroup != null && !customgroup.isEmpty() && !"all".equals(customgroup)){
      selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[] { "RESOURCE_ID" }, new String[] { "MEMBER_RESOURCE_ID" }, Join.INNER_JOIN));
      Criteria cgcrit = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"),InvUtil.getAllMappedSubCustomGroupIDs(Long.parseLong(customgroup)), QueryConstants.IN,false);
      crit = (crit == null) ? cgcrit : crit.and(cgcrit);
    }
    String protectionStatus = request.getParameter("pStatus");
    String licenseStatus = request.getParameter("lStatus");
    String fwType = request.getParameter("fwType");
    if(viewName.equalsIgnoreCase("InvAntiVirusReport")){
      // Boolean.valueOf(String) is true only for "true" in any case, so a missing setting or
      // parameter reads as false. The DPO subquery branches below therefore run only when
      // isFromDPO is "true" and the setting is not.
      Boolean isCustomizedDisabled =Boolean.valueOf(SyMUtil.getSyMParameter("DPO_AV_DATA_CUSTOMIZE"));
      Boolean isFromDPO =Boolean.valueOf(request.getParameter("isFromDPO")) ;
      if(protectionStatus != null && !protectionStatus.isEmpty() && !"all".equals(protectionStatus)){
        Criteria protectionCrit = new Criteria(Column.getColumn("InvAntivirusStatus", "PROTECTION_STATUS"),protectionStatus, QueryConstants.EQUAL,false);
        // In the DPO case a computer is also dropped if any of its antivirus rows is Enabled. For
        // example, with pStatus=Disabled, a computer with one Disabled and one Enabled product
        // matches the first condition but is removed by the NOT_IN subquery. Only computers with
        // no enabled antivirus remain.
        if(isFromDPO && !isCustomizedDisabled){
          SelectQuery subSQ = new SelectQueryImpl(Table.getTable("InvAntivirusStatus"));
          subSQ.addSelectColumn(Column.getColumn("InvAntivirusStatus", "COMPUTER_ID"));
          Criteria protectionCriteria = new Criteria(Column.getColumn("InvAntivirusStatus", "PROTECTION_STATUS"), "Enabled",QueryConstants.EQUAL);
          subSQ.setCriteria(protectionCriteria);
          subSQ.setDistinct(true);
          Column innerCol = new DerivedColumn("COMPUTER_ID", subSQ);
          Criteria criteria = new Criteria(Column.getColumn("InvAntivirusStatus", "COMPUTER_ID"), innerCol, QueryConstants.NOT_IN);
          protectionCrit = protectionCrit.and(criteria);
        }
        crit  = (crit == null) ? protectionCrit : crit.and(protectionCrit);
      }
      // Unlike pStatus, no "all" value is skipped here: any non-empty lStatus is matched
      // literally.
      if(licenseStatus != null && !licenseStatus.isEmpty() ){
        Criteria licenseCrit = new Criteria(Column.getColumn("InvAntivirusStatus", "LICENSE_STATUS"),licenseStatus, QueryConstants.EQUAL,false);
        // Excludes computers that have at least one product that is both Enabled and "Up to Date".
        // The DPO result then lists only computers that lack any such product.
        if(isFromDPO && !isCustomizedDisabled){
          SelectQuery subSQ = new SelectQueryImpl(Table.getTable("InvAntivirusStatus"));
          subSQ.addSelectColumn(Column.getColumn("InvAntivirusStatus", "COMPUTER_ID"));
          Criteria protectionCriteria = new Criteria(Column.getColumn("InvAntivirusStatus", "PROTECTION_STATUS"), "Enabled",QueryConstants.EQUAL,false);
          Criteria licenseCriteria = new Criteria(Column.getColumn("InvAntivirusStatus", "LICENSE_STATUS"), "Up to Date",QueryConstants.EQUAL,false);
          subSQ.setCriteria(protectionCriteria.and(licenseCriteria));
          subSQ.setDistinct(true);
          Column innerCol = new DerivedColumn("COMPUTER_ID", subSQ);
          Criteria criteria = new Criteria(Column.getColumn("InvAntivirusStatus", "COMPUTER_ID"), innerCol, QueryConstants.NOT_IN);
          licenseCrit = licenseCrit.and(criteria);
        }
        crit  = (crit == null) ? licenseCrit : crit.and(licenseCrit);
      }
    }
    else if(viewName.equalsIgnoreCase("InvBitlockerReport")){
      if(protectionStatus != null && !protectionStatus.isEmpty() && !"all".equals(protectionStatus)){
        Criteria protectionCrit = new Criteria(Column.getColumn("InvBitlockerStatus", "PROTECTION_STATUS"),protectionStatus, QueryConstants.EQUAL,false);
        crit  = (crit == null) ? protectionCrit : crit.and(protectionCrit);
      }
    }
    else if(viewName.equalsIgnoreCase("InvBitlockerRecoveryKeyByComputer")){
      String computerID = request.getParameter("RESOURCE_ID");
      String driveName = request.getParameter("driveName");
      // With no RESOURCE_ID the view is filtered on computer id -1 instead of being left
      // unfiltered. A non-numeric id makes new Long throw NumberFormatException.
      if(computerID == null)
      {
        computerID = "-1";
      }
      Criteria computerCri = new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "COMPUTER_ID"), new Long(computerID),  QueryConstants.EQUAL,false);
      crit  = (crit == null) ? computerCri : crit.and(computerCri);
      // crit is non-null here because the computer condition was just added, so and() is called on
      // it directly.
      if(driveName != null) {
            Criteria driveCri = new Criteria(Column.getColumn("InvBitlockerRecoveryKey", "LOGICAL_DRIVE"), driveName, QueryConstants.EQUAL,false);
            crit = crit.and(driveCri);
      }
    }
    else if(viewName.equalsIgnoreCase("InvFirewallReport")){
            if(protectionStatus != null && !protectionStatus.isEmpty() && !"all".equals(protectionStatus)){
                    Criteria protectionCrit = new Criteria(Column.getColumn("InvFirewallStatus", "PROTECTION_STATUS"),protectionStatus, QueryConstants.EQUAL,false);
                    crit  = (crit == null) ? protectionCrit : crit.and(protectionCrit);
            }
            // externalOnly adds PROTECTION_STATUS = Disabled on top of any pStatus filter. For
            // example, pStatus=Enabled with fwType=externalOnly requires both values at once and
            // yields no rows. fwType is compared ignoring case.
            if(fwType != null && !fwType.isEmpty() && fwType.equalsIgnoreCase("externalOnly")){
                    Criteria protectionCrit = new Criteria(Column.getColumn("InvFirewallStatus", "PROTECTION_STATUS"),"Disabled",QueryConstants.EQUAL,false);
                    crit  =  (crit == null) ? protectionCrit : crit.and(protectionCrit);
            }
            // windowsOnly keeps a computer when at least one of its public, domain or standard
            // Windows firewall profiles is Disabled. The three conditions are ORed, then ANDed
            // with the other filters.
            if(fwType != null && !fwType.isEmpty() && fwType.equalsIgnoreCase("windowsOnly")){
                    Criteria publicCrit = new Criteria(Column.getColumn("InvWindowsFirewallStatus", "PUBLIC_PROFILE_STATUS"),"Disabled",QueryConstants.EQUAL,false);
                    Criteria domainCrit = new Criteria(Column.getColumn("InvWindowsFirewallStatus", "DOMAIN_PROFILE_STATUS"),"Disabled",QueryConstants.EQUAL,false);
                    Criteria stdCrit = new Criteria(Column.getColumn("InvWindowsFirewallStatus", "STANDARD_PROFILE_STATUS"),"Disabled",QueryConstants.EQUAL,false);
                    Criteria protectionCrit = publicCrit.or(domainCrit).or(stdCrit);
                    crit  = (crit == null) ? protectionCrit : crit.and(protectionCrit);
            }
    }
    else if(viewName.equalsIgnoreCase("InvTPMReport")){
      if(protectionStatus != null && !protectionStatus.isEmpty() && !"all".equals(protectionStatus)){
        // pStatus is parsed as an int to compare with IS_ENABLED, so a non-numeric value throws
        // NumberFormatException.
        Criteria statusCrit = new Criteria(Column.getColumn("InvTPM", "IS_ENABLED"),Integer.parseInt(protectionStatus), QueryConstants.EQUAL,false);
        crit  = (crit == null) ? statusCrit : crit.and(statusCrit);
      }
    }
    else if(viewName.equalsIgnoreCase("InvMacFileVaultReport")){
		// This join is added whenever this view is shown, even without pStatus. As an inner join
		// it keeps only resources that have a ManagedComputer row.
		selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
      if(protectionStatus != null && !protectionStatus.isEmpty() && !"all".equals(protectionStatus)){
        Criteria statusCrit = new Criteria(Column.getColumn("InvMacFileVaultStatus", "FILEVAULT_STATUS"),protectionStatus, QueryConstants.EQUAL,false);
        crit  = (crit == null) ? statusCrit : crit.and(statusCrit);
      }
    }
    else if(viewName.equalsIgnoreCase("InvTPMStatusReport")){
      String availableStatus = request.getParameter("availableStatus");
      // The subquery lists ids of computers owning at least one TPM component. A value of "1"
      // keeps those computers (IN) and "0" keeps the rest (NOT_IN). Any other value builds the
      // subquery but adds no filter.
      if(availableStatus != null && !availableStatus.isEmpty()){
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("InvHWComponent"));
        subQuery.addJoin(new Join("InvHWComponent", "InvTPM", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));
        Column column = new Column("InvHWComponent", "COMPUTER_ID", "InvHWComponent.COMPUTER_ID");
        subQuery.addSelectColumn(column);
        Column computerIDColumn = new DerivedColumn("COMPUTER_ID", subQuery);
        if(availableStatus.equalsIgnoreCase("1")){
          Criteria tpmcriteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), computerIDColumn, QueryConstants.IN);
          crit = (crit == null) ? tpmcriteria : crit.and(tpmcriteria);
        }
        else if(availableStatus.equalsIgnoreCase("0")){
          Criteria tpmcriteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), computerIDColumn, QueryConstants.NOT_IN);
          crit = (crit == null) ? tpmcriteria : crit.and(tpmcriteria);
        }
      }
    }
    // Replaces the query's criteria with the combined crit, which includes the domain condition.
    // When no filter applied, crit is null.
    selectQuery.setCriteria(crit);
    String scheduleId=request.getParameter("scheduleID");
    // Only for scheduled runs that have custom criteria is the stored criteria string fetched and
    // checked for the group name column.
    if(ReportCriteriaUtil.getInstance().hasCustomScheduleCriteria(scheduleId) && InvUtil.isScheduleReport(request)){
      String criteriaList=ReportCriteriaUtil.getInstance().getScheduleReportCriteriaString(scheduleId);
      logger.log(Level.INFO, "Criteria :{0}",criteriaList);
      // The stored criteria refers to the alias CGResource. Joining Resource to the member
      // relation, then to CustomGroup, then to a second Resource table aliased CGResource gives
      // that column a source.
      if(criteriaList.contains("CGResource.NAME"))
      {
        selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel",new String[] {"RESOURCE_ID"},new String[]{"MEMBER_RESOURCE_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CustomGroupMemberRel", "CustomGroup",new String[] {"GROUP_RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("CustomGroup", "Resource",new String[] {"RESOURCE_ID"},new String[]{"RESOURCE_ID"},"CustomGroup","CGResource",Join.INNER_JOIN));
      }
    }
    // This call comes after crit is set, so the superclass works on the query with these filters
    // and joins already in place.
    super.setCriteria(selectQuery, viewCtx);
  }
}
