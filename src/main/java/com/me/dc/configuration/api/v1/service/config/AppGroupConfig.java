/*
 * Links a configuration to a policy through a single CFGDataToPolicy row. setConfigProps stores
 * the policy ID from the request map. getDataObject adds a row that pairs this ID with the
 * CONFIG_DATA_ID of the ConfigData row already in the passed object. populateConfigDetails queries
 * that table by the configuration's ID and returns the pair as a map.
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
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppGroupConfig implements Configuration{
    private static Logger appCtrlLogger = Logger.getLogger("AppCtrlLogger");

    public static final String SOURCE_CLASS = "AppGroupConfig";

    public static final String POLICY_ID = "policyID";

    private Long               policyID;

    @Override
    public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
        // The map value must be a Long, since an Integer throws ClassCastException on this cast;
        // an absent key gives 0.
        this.policyID = (configHash.get(POLICY_ID) == null) ? 0L : ((Long) configHash.get(POLICY_ID)).longValue();
    }

    @Override
    public DataObject getDataObject(Configuration[] configDetails, DataObject configDO) throws SyMException,
            DataAccessException {
        // Only the first array element is read, so the policy ID comes from that element, not from
        // this instance.
        AppGroupConfig appGroupConfig = (AppGroupConfig) configDetails[0];
        Row configData = configDO.getFirstRow("ConfigData");
        Object configDataID = configData.get("CONFIG_DATA_ID");
        // The {0} placeholder is filled with configDataID by the single-parameter form of
        // Logger.log.
        appCtrlLogger.log(Level.FINEST, "Constructing config DO for configData with ID {0}", configDataID);
        Row cfgDataToPolicyRow = new Row("CFGDataToPolicy");
        cfgDataToPolicyRow.set("CONFIG_DATA_ID", configDataID);
        cfgDataToPolicyRow.set("POLICY_ID", appGroupConfig.policyID);
        configDO.addRow(cfgDataToPolicyRow);
        return configDO;
    }

    @Override
    public ArrayList populateConfigDetails(DataObject configDO) throws SyMException {
        String sourceMethod = "populateConfigDetails";
        LinkedHashMap cfgDataToPolicyHash = new LinkedHashMap();
        ArrayList configDetailsArray = new ArrayList();
        if (!configDO.isEmpty())
            try {
                // The ID is read from the CfgDataToCollection row, not from ConfigData, so the
                // loaded object must contain that row.
                Row cfgDataToCollnRow = configDO.getRow("CfgDataToCollection");
                Long configDataID = (Long) cfgDataToCollnRow.get("CONFIG_DATA_ID");
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CFGDataToPolicy"));
                Criteria criteria = new Criteria(new Column("CFGDataToPolicy", "CONFIG_DATA_ID"), configDataID, QueryConstants.EQUAL);
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(new Column("CFGDataToPolicy", "*"));
                // A separate query is run because the passed object is not read for
                // CFGDataToPolicy rows. It selects all columns of the rows matching this
                // configuration.
                DataObject cfgDataPolicyDO = SyMUtil.getPersistence().get(selectQuery);
                // Only the first matching row is used if the query returns several.
                Row cfgDataToPolicyRow = cfgDataPolicyDO.getRow("CFGDataToPolicy");
                cfgDataToPolicyHash.put("CONFIG_DATA_ID", cfgDataToPolicyRow.get("CONFIG_DATA_ID"));
                cfgDataToPolicyHash.put("policyID", cfgDataToPolicyRow.get("POLICY_ID"));
                configDetailsArray.add(cfgDataToPolicyHash);
            } catch (DataAccessException e) {
                SyMLogger.warning(appCtrlLogger, "AppGroupConfig", sourceMethod, "Exception : " + e);
                e.printStackTrace();
            }
        // The list is empty when configDO is empty or the lookup failed; otherwise it holds one
        // map with CONFIG_DATA_ID and policyID.
        return configDetailsArray;
    }
}
