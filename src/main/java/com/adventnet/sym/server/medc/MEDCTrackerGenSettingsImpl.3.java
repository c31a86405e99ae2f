package com.adventnet.sym.server.medc;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects custom group statistics and stores them as JSON strings in
 * generalSettingsTrackerProperties under CustomGroup_Details_New and CG_Sharing_Details.
 */
public class MEDCTrackerGenSettingsImpl implements MEDCTracker {
   private Properties generalSettingsTrackerProperties = new Properties();
   private Logger logger = Logger.getLogger("METrackLog");
   private String sourceClass = MEDCTrackerGenSettingsImpl.class.getSimpleName();

   /**
    * Any exception thrown by a helper ends the whole collection. Both properties are written only
    * at the end, so a failure leaves neither one set rather than storing a partial result.
    */
   private void addCGDetails() {
      try {
         JSONObject customGroupJSON = new JSONObject();
         Criteria userTypeCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(2), 0);
         Criteria computerTypeCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), Integer.valueOf(1), 0);
         Criteria staticCGCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(1), 0);
         Criteria staticUniqueCGCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(5), 0);
         Criteria dynamicCGCri = new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), Integer.valueOf(2), 0);
         customGroupJSON.put("DynamicCG", this.getCountOfCGWithCriteria(dynamicCGCri));
         customGroupJSON.put("ComputerCG", this.getCountOfCGWithCriteria(computerTypeCri));
         customGroupJSON.put("UserCG", this.getCountOfCGWithCriteria(userTypeCri));
         customGroupJSON.put("StaticComputerCG", this.getCountOfCGWithCriteria(staticCGCri.and(computerTypeCri)));
         customGroupJSON.put("StaticADAloneCompCG", this.getADDomainAloneOrWGALoneCGCount(true, staticCGCri.and(computerTypeCri)));
         customGroupJSON.put("StaticWGAloneCompCG", this.getADDomainAloneOrWGALoneCGCount(false, staticCGCri.and(computerTypeCri)));
         customGroupJSON.put("StaticADUserCG", this.getADDomainAloneOrWGALoneCGCount(true, staticCGCri.and(userTypeCri)));
         customGroupJSON.put("StaticWGUserCG", this.getADDomainAloneOrWGALoneCGCount(false, staticCGCri.and(userTypeCri)));
         customGroupJSON.put("StaticUniqueComputerCG", this.getCountOfCGWithCriteria(staticUniqueCGCri.and(computerTypeCri)));
         customGroupJSON.put("StaticUniqueADAloneCompCG", this.getADDomainAloneOrWGALoneCGCount(true, staticUniqueCGCri.and(computerTypeCri)));
         customGroupJSON.put("StaticUniqueWGAloneCompCG", this.getADDomainAloneOrWGALoneCGCount(false, staticUniqueCGCri.and(computerTypeCri)));
         customGroupJSON.put("AutomatedCG", this.getAutomatedCGDetails());
         customGroupJSON.put("CGCriteriaDetails", this.getStaticUniqueCriteriaDetails());
         customGroupJSON.put("SyncSettingCG", this.getSyncSettingCGDetails());
         // The multi-domain lookups fall back to "0" when a property is absent, so these keys are
         // always present in the output.
         Properties userGroupMultiDomain = this.getMultiDomainCGDetails(2);
         customGroupJSON.put("MultiDomainUserCG", userGroupMultiDomain.getProperty("MultiDomainCGCount", "0"));
         customGroupJSON.put("MaxDomainCountInSingleUserCG", userGroupMultiDomain.getProperty("MaxDomainCountInSingleCG", "0"));
         Properties computerGroupMultiDomain = this.getMultiDomainCGDetails(1);
         customGroupJSON.put("MultiDomainCompCG", computerGroupMultiDomain.getProperty("MultiDomainCGCount", "0"));
         customGroupJSON.put("MaxDomainCountInSingleComputerCG", computerGroupMultiDomain.getProperty("MaxDomainCountInSingleCG", "0"));
         // Index 0 holds the collections, whose size is reported. Index 1 holds the groups, which
         // are broken down by domain kind.
         List<Set> cgCompConf = this.getConfigCGList(1);
         Set collections = cgCompConf.get(0);
         customGroupJSON.put("ConfigCountOfComputerCG", collections.size());
         Properties cgdetails = this.getDetailedPropertiesOfCG(cgCompConf.get(1));
         // These lookups have no default. A missing property yields null, and org.json's put drops
         // the key instead of storing a null.
         customGroupJSON.put("MixedDomainCGCountUsedInComputerConfig", cgdetails.getProperty("MixedDomainCGCount"));
         customGroupJSON.put("ADAloneCGCountUsedInComputerConfig", cgdetails.getProperty("ADAloneCGCount"));
         customGroupJSON.put("WGAloneCGCountUsedInComputerConfig", cgdetails.getProperty("WGAloneCGCount"));
         customGroupJSON.put("SingleADAloneCGCountUsedInComputerConfig", cgdetails.getProperty("SingleADAloneCGCount"));
         customGroupJSON.put("SingleWGAloneCGCountUsedInComputerConfig", cgdetails.getProperty("SingleWGAloneCGCount"));
         List<Set> cgUserConf = this.getConfigCGList(2);
         collections = cgUserConf.get(0);
         customGroupJSON.put("ConfigCountOfUserCG", collections.size());
         cgdetails = this.getDetailedPropertiesOfCG(cgUserConf.get(1));
         customGroupJSON.put("MixedDomainCGCountUsedInUserConfig", cgdetails.getProperty("MixedDomainCGCount"));
         customGroupJSON.put("ADAloneCGCountUsedInUserConfig", cgdetails.getProperty("ADAloneCGCount"));
         customGroupJSON.put("WGAloneCGCountUsedInUserConfig", cgdetails.getProperty("WGAloneCGCount"));
         customGroupJSON.put("SingleADAloneCGCountUsedInUserConfig", cgdetails.getProperty("SingleADAloneCGCount"));
         customGroupJSON.put("SingleWGAloneCGCountUsedInUserConfig", cgdetails.getProperty("SingleWGAloneCGCount"));
         List<Set> cgCompssp = this.getSSPCGList(1);
         Set sspcollections = cgCompssp.get(0);
         customGroupJSON.put("SSPCountOfComputerCG", sspcollections.size());
         Properties cgsspdetails = this.getDetailedPropertiesOfCG(cgCompssp.get(1));
         customGroupJSON.put("MixedDomainCGCountUsedInComputerSSP", cgsspdetails.getProperty("MixedDomainCGCount"));
         customGroupJSON.put("ADAloneCGCountUsedInComputerSSP", cgsspdetails.getProperty("ADAloneCGCount"));
         customGroupJSON.put("WGAloneCGCountUsedInComputerSSP", cgsspdetails.getProperty("WGAloneCGCount"));
         customGroupJSON.put("SingleADAloneCGCountUsedInComputerSSP", cgsspdetails.getProperty("SingleADAloneCGCount"));
         customGroupJSON.put("SingleWGAloneCGCountUsedInComputerSSP", cgsspdetails.getProperty("SingleWGAloneCGCount"));
         List<Set> cgUserssp = this.getSSPCGList(2);
         sspcollections = cgUserssp.get(0);
         customGroupJSON.put("SSPCountOfUserCG", sspcollections.size());
         cgsspdetails = this.getDetailedPropertiesOfCG(cgUserssp.get(1));
         customGroupJSON.put("MixedDomainCGCountUsedInUserSSP", cgsspdetails.getProperty("MixedDomainCGCount"));
         customGroupJSON.put("ADAloneCGCountUsedInUserSSP", cgsspdetails.getProperty("ADAloneCGCount"));
         customGroupJSON.put("WGAloneCGCountUsedInUserSSP", cgsspdetails.getProperty("WGAloneCGCount"));
         customGroupJSON.put("SingleADAloneCGCountUsedInUserSSP", cgsspdetails.getProperty("SingleADAloneCGCount"));
         customGroupJSON.put("SingleWGAloneCGCountUsedInUserSSP", cgsspdetails.getProperty("SingleWGAloneCGCount"));
         customGroupJSON.put("DynamicCGMaxCriteria", this.getDynamicCGMaxCriteria());
         customGroupJSON.put("DynamicCGWithSWName", this.getDynamicCGCountWithSWName());
         customGroupJSON.put("TotalCGUsedInAnyModules", this.getCGUsedInAnyModules());
         Criteria bitlockerCriteria = new Criteria(new Column("FilterComponentExpr", "FILTER_CLASS_ID"), Integer.valueOf(28), 0);
         customGroupJSON.put("DynamicCGWithBitLocker", this.getDynamicCGCount(bitlockerCriteria));
         Criteria deviceModelCriteria = new Criteria(new Column("FilterComponentExpr", "FILTER_CLASS_ID"), Integer.valueOf(27), 0);
         customGroupJSON.put("DynamicCGWithDeviceModel", this.getDynamicCGCount(deviceModelCriteria));
         customGroupJSON.put("CGWithMetaDataErrorCount", this.getCGCountByMetaDataStatus(2));
         customGroupJSON.put("CGWithOldMetaDataCount", this.getCGCountByMetaDataStatus(0));
         customGroupJSON.put("UnifiedSyncDetails", this.getUnifiedSyncDetails());
         // The tech-based data is merged into customGroupJSON itself, so this call must come
         // before the JSON is serialised below.
         this.setTechBasedCGData(customGroupJSON);
         JSONObject cgSharingJSON = new JSONObject();
         this.setTechCGSharingData(cgSharingJSON);
         // Serialisation happens only after every put above, so each stored string reflects the
         // complete object.
         this.generalSettingsTrackerProperties.setProperty("CG_Sharing_Details", String.valueOf(cgSharingJSON));
         this.generalSettingsTrackerProperties.setProperty("CustomGroup_Details_New", String.valueOf(customGroupJSON));
      } catch (Exception ex) {
         SyMLogger.error(this.logger, this.sourceClass, "addStaticCGDetails", "Exception while getting cg details ", ex);
      }

   }

   /**
    * Failures are recorded in the result under "exception" instead of being thrown, so
    * addCGDetails still continues.
    */
   private String getUnifiedSyncDetails() throws JSONException {
      JSONObject jsonObject = new JSONObject();

      try {
         SelectQuery query = new SelectQueryImpl(Table.getTable("UnifiedSyncSettings"));
         query.addSelectColumn(Column.getColumn("UnifiedSyncSettings", "CUSTOMER_ID"));
         query.addSelectColumn(Column.getColumn("UnifiedSyncSettings", "FREQUENCY"));
         query.addSelectColumn(Column.getColumn("UnifiedSyncSettings", "START_TIME"));
         query.addSelectColumn(Column.getColumn("UnifiedSyncSettings", "TIME_ZONE"));
         DataObject dataObject = DataAccess.get(query);
         Iterator iterator = dataObject.getRows("UnifiedSyncSettings");

         // Every row is written under the single key "UnifiedSyncSettings", so the result holds
         // the fields of the last row read.
         while(iterator.hasNext()) {
            Row row = (Row)iterator.next();
            JSONObject obj = new JSONObject();
            obj.put("frequency", row.get("FREQUENCY"));
            obj.put("startTime", row.get("START_TIME"));
            obj.put("timeZone", row.get("TIME_ZONE"));
            jsonObject.put("UnifiedSyncSettings", obj);
         }
      } catch (Exception e) {
         jsonObject.put("exception", e.getMessage());
         this.logger.log(Level.INFO, "Exception while getting unified sync details", e);
      }

      return jsonObject.toString();
   }

   /**
    * Finds the custom group with the most filter expressions and reports its count and membership
    * type. Unlike the other sync helpers, this one lets exceptions propagate, which aborts
    * addCGDetails.
    */
   private String getStaticUniqueCriteriaDetails() throws Exception {
      JSONObject jsonObject = new JSONObject();

      try {
         SelectQuery query = new SelectQueryImpl(Table.getTable("CustomGroup"));
         Join cGFilterRelJoin = new Join("CustomGroup", "CustomGroupFilterRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 2);
         Join filterJoin = new Join("CustomGroupFilterRel", "Filter", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2);
         Join filterExpJoin = new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, 2);
         Join filterExpCompJoin = new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, 2);
         Join filterCompValueJoin = new Join("FilterComponentExpr", "FilterComponentValue", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, 2);
         query.addJoin(cGFilterRelJoin);
         query.addJoin(filterJoin);
         query.addJoin(filterExpJoin);
         query.addJoin(filterExpCompJoin);
         query.addJoin(filterCompValueJoin);
         query.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID"));
         query.addSelectColumn(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"));
         Column filterExp = new Column("FilterExpression", "FILTER_EXPRESSION_ID");
         // The alias is the name the count is read back by in the loop below.
         filterExp.setColumnAlias("filterExpCount");
         query.addSelectColumn(filterExp.count());
         Criteria membershipTypeCriteria = new Criteria(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"), new int[]{3, 2}, 8);
         query.setCriteria(membershipTypeCriteria);
         // Grouping by resource id and membership type gives one row per custom group, carrying
         // that group's expression count.
         ArrayList<Column> groupByColumns = new ArrayList();
         groupByColumns.add(Column.getColumn("CustomGroup", "RESOURCE_ID"));
         groupByColumns.add(Column.getColumn("CustomGroup", "MEMBERSHIP_TYPE"));
         GroupByClause gpc = new GroupByClause(groupByColumns);
         query.setGroupByClause(gpc);
         DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
         // With no matching rows, both fields stay 0.
         int maxCriteriaCount = 0;
         int membershipType = 0;

         while(ds.next()) {
            int currentValue = (Integer)ds.getValue("filterExpCount");
            // The comparison is strict, so ties keep the first group seen. For example, with
            // counts 3, 5 and 5, the result is 5 with the membership type of the first group that
            // reached 5.
            if (maxCriteriaCount < currentValue) {
               membershipType = (Integer)ds.getValue("MEMBERSHIP_TYPE");
               maxCriteriaCount = currentValue;
            }
         }

         jsonObject.put("membershipType", membershipType);
         jsonObject.put("maxCriteriaCount", maxCriteriaCount);
      } catch (Exception e) {
         throw e;
      }

      return jsonObject.toString();
   }

   /**
    * Reports, per customer, the sync flags and how many sync objects of each kind a setting has.
    * Errors are recorded under "exception" rather than thrown.
    */
   private String getSyncSettingCGDetails() throws JSONException {
      JSONObject jsonObject = new JSONObject();

      try {
         SelectQuery query = new SelectQueryImpl(Table.getTable("CGSyncSettings"));
         query.addJoin(new Join("CGSyncSettings", "CGSyncObjects", new String[]{"CG_SYNC_SETTING_ID"}, new String[]{"CG_SYNC_SETTING_ID"}, 2));
         query.addSelectColumn(Column.getColumn("CGSyncSettings", "CG_SYNC_SETTING_ID"));
         query.addSelectColumn(Column.getColumn("CGSyncSettings", "SYNC_OU"));
         query.addSelectColumn(Column.getColumn("CGSyncSettings", "SYNC_AD_GROUP"));
         query.addSelectColumn(Column.getColumn("CGSyncSettings", "CG_NAME_FORMAT"));
         query.addSelectColumn(Column.getColumn("CGSyncSettings", "CUSTOMER_ID"));
         query.addSelectColumn(Column.getColumn("CGSyncObjects", "CG_SYNC_OBJECTS_ID"));
         query.addSelectColumn(Column.getColumn("CGSyncObjects", "GUID"));
         DataObject dataObject = DataAccess.get(query);
         Iterator cgSyncSettingsRows = dataObject.getRows("CGSyncSettings");

         while(cgSyncSettingsRows.hasNext()) {
            Row cgSyncSettingsRow = (Row)cgSyncSettingsRows.next();
            JSONObject obj = new JSONObject();
            obj.put("syncOuEnabled", cgSyncSettingsRow.get("SYNC_OU"));
            obj.put("syncADGroupEnabled", cgSyncSettingsRow.get("SYNC_AD_GROUP"));
            // This is true when the stored format differs from the default
            // "$objectName$_$parentObjectName$_$domainName$" pattern.
            obj.put("isCGNameFormatChanged", !cgSyncSettingsRow.get("CG_NAME_FORMAT").equals("$objectName$_$parentObjectName$_$domainName$"));
            Iterator cgSyncObjectRows = dataObject.getRows("CGSyncObjects", new Criteria(Column.getColumn("CGSyncObjects", "CG_SYNC_OBJECTS_ID"), cgSyncSettingsRow.get("CG_SYNC_SETTING_ID"), 0));
            int syncObjectCount = 0;
            int ouCount = 0;
            int domainCount = 0;

            // Every object counts toward syncObjectCount, but only some resource types add to
            // ouCount or domainCount. For example, objects of types 6, 5, 9 and 2 give
            // syncObjectCount 4, ouCount 2 and domainCount 1.
            while(cgSyncObjectRows.hasNext()) {
               Row cgSyncObjectRow = (Row)cgSyncObjectRows.next();
               ++syncObjectCount;
               String guid = (String)cgSyncObjectRow.get("GUID");
               // The resource type is looked up separately for each GUID, so this issues one
               // database read per sync object.
               int resType = ((Integer)DBUtil.getValueFromDB("ContainerADObjectRel", "GUID", guid, "RESOURCE_TYPE")).intValue();
               if (resType != 6 && resType != 9) {
                  if (resType == 5) {
                     ++domainCount;
                  }
               } else {
                  ++ouCount;
               }
            }

            obj.put("syncObjectCount", syncObjectCount);
            obj.put("ouCount", ouCount);
            obj.put("domainCount", domainCount);
            // Entries are keyed by customer id, so a later setting row for the same customer
            // replaces an earlier one.
            jsonObject.put(cgSyncSettingsRow.get("CUSTOMER_ID").toString(), obj);
         }
      } catch (Exception e) {
         jsonObject.put("exception", e.getMessage());
         this.logger.log(Level.INFO, "Exception while getting syncSettingCGDetails", e);
      }

      return jsonObject.toString();
   }
}
