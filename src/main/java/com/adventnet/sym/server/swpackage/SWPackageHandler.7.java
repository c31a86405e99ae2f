package com.adventnet.sym.server.swpackage;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds and runs queries about the collections a software package is configured in. Every query
 * follows the same inner-join chain: SWPackage or SWPackageConfig, then CfgDataToCollection, then
 * Collection.
 */
public class SWPackageHandler implements SDConstants
{
  /**
   * Every method in this class logs to this one shared logger.
   */
  private static Logger swdistributelog = Logger.getLogger("SWDistributionLogger");

  /**
   * Builds, but does not run, a query for the package's collections with state 0 that have a
   * template. Because all joins are inner, a collection appears only if it has a customer
   * relation, a template row, a DCTemplate row, a user mapping and a matching AaaUser row.
   */
  public SelectQuery getAssociatedTemplateDO(Long packageId, boolean isAdmin){
    SelectQuery query = null;
    boolean isDataSharingOn = SYMClientUtil.getTaskSharingSetting();
    try{
        Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        query = new SelectQueryImpl(Table.getTable("SWPackage"));
        query.addJoin(new Join("SWPackage", "SWPackageConfig", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SWPackageConfig", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollectionTemplate", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CollectionTemplate", "DCTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DCUsersCollectionMapping", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        Criteria cri = new Criteria(new Column("SWPackage","PACKAGE_ID"), packageId,QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0), QueryConstants.EQUAL));
        // Only a non-admin with task sharing off is limited to collections mapped to their own
        // user ID. Admins, or anyone when sharing is on, see collections from every user.
        if (!isAdmin && !isDataSharingOn) {
        Criteria addUserCrit = new Criteria(new Column("DCUsersCollectionMapping","DC_USER_ID"), userID, QueryConstants.EQUAL);
        cri = cri.and(addUserCrit);
        }
        query.setCriteria(cri);
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE"));
        query.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addSelectColumn(Column.getColumn("DCTemplate", "TEMPLATE_ID"));
        query.addSelectColumn(Column.getColumn("DCTemplate", "TEMPLATE_DESC"));
    }catch(Exception ex){
        // Any exception is logged and not rethrown. The result is null if the failure came before
        // the query was created, so callers must check for null.
        swdistributelog.log(Level.WARNING,"Caught Exception while checking whether any user defined template is associated with that package",ex);
    }
    return query;
  }


  /**
   * Builds, but does not run, the status view of the package's collections with state 0. Unlike
   * getAssociatedTemplateDO, it never filters by user.
   */
  public SelectQuery getAssociatedConfigDefinedDO(Long packageId)
 {
    SelectQuery query=null;
    try 
    {
        String baseTableName = "SWPackage";
        Table baseTable = Table.getTable(baseTableName);
        query= new SelectQueryImpl(baseTable);
        query.addJoin(new Join(baseTableName,"SWPackageConfig", new String[] {"PACKAGE_ID" },new String[] { "PACKAGE_ID" },Join.INNER_JOIN));
        query.addJoin(new Join("SWPackageConfig","CfgDataToCollection", new String[] {"CONFIG_DATA_ID"},new String[] { "CONFIG_DATA_ID" },Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "Collection", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollectionStatus", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
        query.addJoin(new Join("CollectionStatus", "ConfigStatusDefn", new String[] {"STATUS"}, new String[] { "STATUS_ID" }, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
        // This left join keeps collections that have no summary row. For them, the count columns
        // come back null.
        query.addJoin(new Join("Collection", "CollectionStatusSummary", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.LEFT_JOIN));
        // Collection.PLATFORM_ID is matched to OS_PLATFORM_ID. A collection with no matching
        // platform row drops out of the result.
        query.addJoin(new Join("Collection", "OSPlatformType", new String[] {"PLATFORM_ID"}, new String[] { "OS_PLATFORM_ID" }, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DCUsersCollectionMapping", "AaaUser", new String[]{"DC_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        Criteria cri = new Criteria(new Column("SWPackage","PACKAGE_ID"), packageId,QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0), QueryConstants.EQUAL));
        query.setCriteria(cri);
        query.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_ID"));
        query.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_NAME"));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE"));
        query.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addSelectColumn(Column.getColumn("ConfigStatusDefn","STATUS_ID"));
        query.addSelectColumn(Column.getColumn("ConfigStatusDefn", "LABEL"));
        query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "TOTAL_TARGET_COUNT"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "YET_TO_APPLY_COUNT"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "SUCCESS_COUNT"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "FAILED_COUNT"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "RETRY_INPROGRESS_COUNT"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "NOT_APPLICABLE_COUNT"));
        query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "STATUS_COUNT_DESC"));
        query.addSelectColumn(Column.getColumn("OSPlatformType", "OS_PLATFORM_ID"));
        query.addSelectColumn(Column.getColumn("OSPlatformType", "OS_PLATFORM_NAME"));        
        return query;
    }
    catch (Exception ex) 
    {
      // The try body throws no checked exceptions, so the caught Exception can be rethrown without
      // a throws clause. Only runtime exceptions reach here, and they are logged and then
      // propagate.
      swdistributelog.log(Level.WARNING,"Caught Exception while checking whether any configuration is defined for that package",ex);
      throw ex;
    }
  }


  /**
   * Runs the query and returns the package's visible collections with state 0. Returns null if the
   * read fails with DataAccessException. isSkipCustFilter must not be null, because unboxing it
   * throws NullPointerException.
   */
  public DataObject isConfigDefinedDO(final Long packageId, final Boolean isSkipCustFilter) {
    DataObject resultDO = null;
      try{
          String baseTableName = "SWPackage";
          Table baseTable = Table.getTable(baseTableName);
          // The flag must be set before the get call below so that the read runs with the customer
          // filter skipped.
          if(isSkipCustFilter){
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
          }
          SelectQuery query = new SelectQueryImpl(baseTable);
          query.addJoin(new Join(baseTableName,"SWPackageConfig", new String[] {"PACKAGE_ID" },new String[] { "PACKAGE_ID" },Join.INNER_JOIN));
          query.addJoin(new Join("SWPackageConfig","CfgDataToCollection", new String[] {"CONFIG_DATA_ID"},new String[] { "CONFIG_DATA_ID" },Join.INNER_JOIN));
          query.addJoin(new Join("CfgDataToCollection", "Collection", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
          query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
          query.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
          Criteria cri = new Criteria(new Column("SWPackage","PACKAGE_ID"), packageId,QueryConstants.EQUAL);
          cri = cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0), QueryConstants.EQUAL));
          // Only collections with SHOW_IN_VIEW true count here. isConfigUserTemplateDefined
          // applies no such filter.
          cri = cri.and(new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), true, QueryConstants.EQUAL));
          query.setCriteria(cri);
          query.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_ID"));
          query.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_NAME"));
          query.addSelectColumn(Column.getColumn("Collection","COLLECTION_ID"));
          query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
          query.addSelectColumn(Column.getColumn("Collection", "SHOW_IN_VIEW"));
          query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
          query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
          query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"));
          query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"));
          resultDO = SyMUtil.getPersistence().get(query);
      }catch(DataAccessException ex){
          swdistributelog.log(Level.WARNING,"Caught Exception while checking whether any configuration is defined for that package",ex);
      }finally{
          // The thread-local flag is cleared even when the read fails, so later queries on the
          // same thread are filtered by customer again.
          if(isSkipCustFilter){
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
          }
      }
      return resultDO;
    }


  /**
   * Builds the query only. There is no catch, so any exception propagates once the finally block
   * has reset the flag.
   */
  public SelectQuery isConfigUserTemplateDefined(final Long packageId, final Boolean isSkipCustFilter) {
    SelectQuery query = null;
      try{
          String baseTableName = "SWPackage";
          Table baseTable = Table.getTable(baseTableName);
          if(isSkipCustFilter){
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
          }
          query = new SelectQueryImpl(baseTable);
          query.addJoin(new Join(baseTableName,"SWPackageConfig", new String[] {"PACKAGE_ID" },new String[] { "PACKAGE_ID" },Join.INNER_JOIN));
          query.addJoin(new Join("SWPackageConfig","CfgDataToCollection", new String[] {"CONFIG_DATA_ID"},new String[] { "CONFIG_DATA_ID" },Join.INNER_JOIN));
          query.addJoin(new Join("CfgDataToCollection", "Collection", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
          query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
          query.addJoin(new Join("Collection", "CollectionTemplate", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
          // Joining the mapping through CollectionTemplate keeps only collections that have a
          // template row.
          query.addJoin(new Join("CollectionTemplate", "DCUsersCollectionMapping", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
          Criteria cri = new Criteria(new Column("SWPackage","PACKAGE_ID"), packageId,QueryConstants.EQUAL);
          cri = cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0), QueryConstants.EQUAL));
          query.setCriteria(cri);
          query.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_ID"));
          query.addSelectColumn(Column.getColumn("SWPackage","PACKAGE_NAME"));
          query.addSelectColumn(Column.getColumn("Collection","COLLECTION_ID"));
          query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
          query.addSelectColumn(Column.getColumn("Collection", "SHOW_IN_VIEW"));
          query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
          query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
          query.addSelectColumn(Column.getColumn("CollectionTemplate", "COLLECTION_ID"));
          query.addSelectColumn(Column.getColumn("CollectionTemplate", "TEMPLATE_ID"));
          query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"));
          query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"));
      }finally{
          if(isSkipCustFilter){
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
          }
      }
      return query;
  }


  /**
   * Returns null when the read fails with DataAccessException. Exceptions thrown while building
   * the query are not caught here.
   */
  public DataObject isConfigUserTemplateDefinedDO(final Long packageId, final Boolean isSkipCustFilter) {

          SelectQuery selectQuery = this.isConfigUserTemplateDefined(packageId, isSkipCustFilter);
          DataObject resultDO = null;
      try{
          resultDO = SyMUtil.getPersistence().get(selectQuery);
      }catch(DataAccessException ex){
          swdistributelog.log(Level.WARNING,"Caught Exception while checking whether any configuration is defined for that package",ex);
      }
      return resultDO;

  }




/**
 * Lists the package's collections with state 3. The base table is SWPackageConfig, so no SWPackage
 * row is needed for a match.
 */
public DataObject isHasTrashedConfigDO(final Long packageId, final Boolean isSkipCustFilter) throws QueryConstructionException {
    DataObject resultDO = null;
    try {
      String baseTableName = "SWPackageConfig";
      Table baseTable = Table.getTable(baseTableName);
      if(isSkipCustFilter){
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
      }
      SelectQuery query = new SelectQueryImpl(baseTable);
      query.addJoin(new Join(baseTableName,"CfgDataToCollection", new String[] {"CONFIG_DATA_ID"},new String[] { "CONFIG_DATA_ID" },Join.INNER_JOIN));
      query.addJoin(new Join("CfgDataToCollection", "Collection", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
      query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
      query.addJoin(new Join("Collection", "DCUsersCollectionMapping", new String[] {"COLLECTION_ID"}, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN));
      Criteria cri = new Criteria(new Column("SWPackageConfig","PACKAGE_ID"), packageId,QueryConstants.EQUAL);
      // This method uses state 3, while every other query in this class uses state 0.
      cri = cri.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(3), QueryConstants.EQUAL));
      query.setCriteria(cri);
      query.addSelectColumn(Column.getColumn("Collection","COLLECTION_ID"));
      query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
      query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
      query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
      query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"));
      query.addSelectColumn(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"));
      resultDO = SyMUtil.getPersistence().get(query);
    }
    catch(DataAccessException ex){
      swdistributelog.log(Level.WARNING,"Caught Exception while checking whether any configuration is defined for that package",ex);
    }
    finally{
      if(isSkipCustFilter){
          CustomerInfoThreadLocal.setSkipCustomerFilter("false");
      }
    }
    return resultDO;
  }



  /**
   * Returns the package's details keyed by localized labels. LinkedHashMap keeps insertion order,
   * so the order of the put calls below is the display order.
   */
  public LinkedHashMap getPackageInfoMap(Properties packageProps) {
    LinkedHashMap packInfoMap = new LinkedHashMap();
    try{
        packInfoMap.put(I18N.getMsg("dc.sd.addpackage.application_name"), (String)packageProps.get("PACKAGE_NAME"));
        String version = (String)packageProps.get("PACKAGE_VERSION");
        // Empty text is shown as "-". A missing PACKAGE_VERSION is null and throws here, which the
        // catch below handles.
        if(version.equals("")){
           version ="-";
        }
        packInfoMap.put(I18N.getMsg("dc.common.VERSION"), version);
        // PACKAGE_TYPE 1 shows MSI; 3, 4, 8 and 32 show Mac, Ubuntu, Debian and Red Hat. Every
        // other value, 2 included, falls back to the EXE label.
        Integer type = (Integer)packageProps.get("PACKAGE_TYPE");
        String packValue = I18N.getMsg("dc.sd.filter.exe_only");
        if(type.intValue() == 1){
           packValue = I18N.getMsg("dc.sd.filter.msi_only");
        } else if (type == 3) {
           packValue = I18N.getMsg("dc.common.MAC");
        } else if (type == 4) {
           packValue = I18N.getMsg("dc.common.UBUNTU");
        } else if (type == 8) {
           packValue = I18N.getMsg("dc.common.DEBIAN");
        } else if (type == 32) {
           packValue = I18N.getMsg("dc.common.REDHAT");
        }

        packInfoMap.put(I18N.getMsg("desktopcentral.config.windowsInstaller.addMore.Package_Type"), packValue);

        // OS_PLATFORM 2 shows Mac and 3 shows Linux. Any other value is shown as Windows.
        Integer os_type = (Integer)packageProps.get("OS_PLATFORM");
        String osPlatform = I18N.getMsg("dc.common.WINDOWS");
        if(os_type.intValue() == 2){
           osPlatform = I18N.getMsg("dc.common.MAC");
        }else if(os_type.intValue() == 3){
           osPlatform = I18N.getMsg("dc.common.LINUX");
        }
        packInfoMap.put(I18N.getMsg("dc.mdm.device_mgmt.platform"), osPlatform);
        // PACKAGE_LICENSE_TYPE 1 shows commercial and 2 shows non-commercial. Any other value is
        // shown as unknown.
        Integer lictype = (Integer)packageProps.get("PACKAGE_LICENSE_TYPE");
        String packLicValue = I18N.getMsg("dc.common.UNKNOWN");
        if(lictype.intValue() == 2){
           packLicValue = I18N.getMsg("dc.common.NON_COMMERCIAL");
        }else if (lictype.intValue() == 1){
           packLicValue = I18N.getMsg("dc.inv.sw.COMMERCIAL");
        }
        packInfoMap.put(I18N.getMsg("dc.sd.addpackage.package_lic_type"), packLicValue);
        // Only HTTP_URL_OPTION 1 shows the HTTP path label. Every other value is shown as a
        // network share.
        Integer path_type = (Integer)packageProps.get("HTTP_URL_OPTION");
        String pathTypeStr = I18N.getMsg("dc.common.NETWORK_SHARE");
        if(path_type.intValue() == 1){
            pathTypeStr = I18N.getMsg("dc.sd.addpackage.http_path_summary");
        }
        packInfoMap.put(I18N.getMsg("dc.sd.path_type"), pathTypeStr);
        Long packageCreationTime = (Long)packageProps.get("PACKAGE_CREATION_TIME");
        // Both timestamps must be stored as Long, or the cast throws.
        packInfoMap.put(I18N.getMsg("dc.common.CREATED_TIME"), Utils.getEventTime(packageCreationTime));
        Long packageModifiedTime = (Long)packageProps.get("PACKAGE_MODIFIED_TIME");
        packInfoMap.put(I18N.getMsg("dc.common.MODIFIED_TIME"), Utils.getEventTime(packageModifiedTime));
        String manufacturer = (String)packageProps.get("PACKAGE_MANUFACTURER");
        if(manufacturer.equals("")){manufacturer ="-";}
        packInfoMap.put(I18N.getMsg("dc.common.VENDOR"), manufacturer);
        String lang = (String)packageProps.get("PACKAGE_LANGUAGE");
        if(lang.equals("")){lang ="-";}
        packInfoMap.put(I18N.getMsg("dc.common.LANGUAGE"), lang);
        String desc = (String)packageProps.get("PACKAGE_DESC");
        if(desc.equals("")){desc ="-";}
        packInfoMap.put(I18N.getMsg("dc.common.DESCRIPTION"), desc);
    }catch(Exception ex){
        // A missing or wrongly typed property ends filling early. The map is returned holding only
        // the entries put before the failure.
        swdistributelog.log(Level.WARNING,"Caught Exception while getting package general Information",ex);
    }
    return packInfoMap;
  }

}
