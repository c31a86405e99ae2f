/*
 * Stores, for each device control policy, the user groups excluded from it, writes them as
 * CFGDataToPolicy and PolicyToExcludedUser rows, and reads back the policy linked to a
 * collection's config data. setConfigProps keeps the excludeUserGroups map. getDataObject reads
 * that map from the first element of the array it is given and appends rows under the ConfigData
 * ID. populateConfigDetails takes the ID from the CfgDataToCollection row and runs its own
 * persistence query. It does not read policy rows from the DataObject passed in.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.Configuration;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DC config details handling for device control configuration
 *
 */
public class DeviceControlConfig implements Configuration
{
  private static Logger logger = Logger.getLogger("DCMLogger");
  private static String sourceClass = DeviceControlConfig.class.getName();
  public static final String POLICY_ID = "policyID";
  public static final String EXCLUDE_USER_GRP = "excludeUserGroups";
  /**
   * The iteration order of this map is the order in which getDataObject adds policy rows.
   */
  LinkedHashMap<Long,List<Long>> userGrpData = new LinkedHashMap<Long,List<Long>>(); //excluded user groups per policy
  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings(
  { "unchecked", "rawtypes" })
  public void setConfigProps(LinkedHashMap configHash, Properties configProps) throws DCAPIException
  {
    // A missing key sets the field to null, and getDataObject then adds no rows; a value that is
    // not a LinkedHashMap throws ClassCastException, which is not caught here.
    userGrpData = configHash.get("excludeUserGroups")==null?null:(LinkedHashMap)configHash.get("excludeUserGroups");
  }
  @Override
  @SuppressWarnings(
  { "unchecked", "rawtypes" })
  public DataObject getDataObject(Configuration[] configArray, DataObject configDO) throws SyMException, DataAccessException
  {
    // Exclusions come from the first array element, not from this instance, so setConfigProps must
    // have been called on that element.
    DeviceControlConfig deviceControlConfig = (DeviceControlConfig) configArray[0];
    Row configData = configDO.getFirstRow("ConfigData");
    Object configDataID = configData.get("CONFIG_DATA_ID");
    logger.log(Level.FINEST, "Constructing config DO for configData with ID {0}", new Object[]{configDataID});
    if (deviceControlConfig.userGrpData != null)
    {
      Set<Long> policyIds = deviceControlConfig.userGrpData.keySet();
      // Example: {5=[11, 12], 6=null} adds policy rows for 5 and 6 and two excluded-user rows,
      // both linked to policy 5's row.
      for (Long policyID : policyIds)
      {
        Row cfgDataToPolicyRow = new Row("CFGDataToPolicy");
        cfgDataToPolicyRow.set("CONFIG_DATA_ID", configDataID);
        cfgDataToPolicyRow.set("POLICY_ID", policyID);
        configDO.addRow(cfgDataToPolicyRow);
        List<Long> excludeUserGroups = deviceControlConfig.userGrpData.get(policyID);
        if (excludeUserGroups != null)
        {
          for (Long userGrpId : excludeUserGroups)
          {
            Row policyToExcludeUserRow = new Row("PolicyToExcludedUser");
            // The link value is read back from the policy row just added to configDO, not set in
            // this method.
            policyToExcludeUserRow.set("POLICY_CONFIG_DATA_ID", cfgDataToPolicyRow.get("POLICY_CONFIG_DATA_ID"));
            policyToExcludeUserRow.set("USER_RESOURCE_ID", userGrpId);
            configDO.addRow(policyToExcludeUserRow);
          }
        }
      }
    }
    return configDO;
  }
  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public ArrayList populateConfigDetails(DataObject configDO) throws SyMException, DataAccessException
  {
    String sourceMethod = "populateConfigDetails";
    logger.log(Level.INFO, "populateConfigDetails method invoked");
    LinkedHashMap configDetailsHash = new LinkedHashMap();
    ArrayList configDetailsArray = new ArrayList();
    if (!configDO.isEmpty())
    {
      try
      {
        // The config data ID is taken from the collection mapping row, not from a ConfigData row
        // as in getDataObject.
        Row cfgDataToCollnRow = configDO.getRow("CfgDataToCollection");
        Long configDataID = (Long) cfgDataToCollnRow.get("CONFIG_DATA_ID");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CFGDataToPolicy"));
        Criteria criteria = new Criteria(new Column("CFGDataToPolicy", "CONFIG_DATA_ID"), (Object) configDataID, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(new Column("CFGDataToPolicy", "*"));
        // Fetches every CFGDataToPolicy row with that ID from persistence.
        DataObject cfgDataPolicyDO = SyMUtil.getPersistence().get(selectQuery);
        Row cfgDataToPolicyRow = cfgDataPolicyDO.getRow("CFGDataToPolicy");
        // With no matching row, nothing is added and the list stays empty; otherwise only the one
        // row returned by getRow is turned into a map.
        if (cfgDataToPolicyRow != null)
        {
          configDetailsHash.put("CONFIG_DATA_ID", cfgDataToPolicyRow.get("CONFIG_DATA_ID"));
          configDetailsHash.put("policyID", cfgDataToPolicyRow.get("POLICY_ID"));
          configDetailsArray.add(configDetailsHash);
        }
      }
      catch (DataAccessException e)
      {
        // A DataAccessException is logged here and then rethrown to the caller. Other exceptions
        // propagate to the caller.
        SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception while invoking populateConfigDetails method", e);
        throw e;
      }
    }
    // Holds at most one map, with keys CONFIG_DATA_ID and policyID.
    return configDetailsArray;
  }
  
}
