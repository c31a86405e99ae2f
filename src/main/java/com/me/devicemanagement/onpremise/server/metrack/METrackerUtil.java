package com.me.devicemanagement.onpremise.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.metracking.entity.ServerMETrackingInteractionData;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The on-premise server's usage counters: one row a counter in METrackParams (PARAM_NAME, PARAM_VALUE,
 * LAST_UPDATED_TIME). METrackParamManager reaches it by name.
 */
public class METrackerUtil {
    private static final Logger LOGGER = Logger.getLogger("METrackLog");
    private static final String TABLE = "METrackParams";

    private static Criteria nameCriteria(String paramName) {
        return new Criteria(Column.getColumn(TABLE, "PARAM_NAME"), paramName, QueryConstants.EQUAL);
    }

    /**
     * The counter's value under its name; empty when it was never written.
     */
    public static Properties getMETrackParams(String paramName) {
        Properties props = new Properties();
        try {
            DataObject dobj = SyMUtil.getPersistence().get(TABLE, nameCriteria(paramName));
            if (dobj != null && !dobj.isEmpty()) {
                Object value = dobj.getFirstValue(TABLE, "PARAM_VALUE");
                if (value != null) {
                    props.setProperty(paramName, value.toString());
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read METrackParams " + paramName, ex);
        }
        return props;
    }

    /**
     * Puts the value of each named counter that was written into the given properties under its name (a null
     * name is skipped), and answers them.
     */
    public static Properties getMETrackParam(Properties props, String... paramNames) {
        for (String paramName : paramNames) {
            String value = paramName == null ? null : getMETrackParams(paramName).getProperty(paramName);
            if (value != null) {
                props.setProperty(paramName, value);
            }
        }
        return props;
    }

    /**
     * The counters whose names start with the prefix, name to value.
     */
    public static JSONObject getMETrackParamsStartsWith(String prefix) {
        JSONObject params = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
            query.addSelectColumn(Column.getColumn(TABLE, "*"));
            query.setCriteria(new Criteria(Column.getColumn(TABLE, "PARAM_NAME"), prefix + "*", QueryConstants.LIKE));
            DataObject dobj = SyMUtil.getPersistence().get(query);
            Iterator<Row> rows = dobj.getRows(TABLE);
            while (rows.hasNext()) {
                Row row = rows.next();
                String name = (String) row.get("PARAM_NAME");
                if (name != null && name.startsWith(prefix)) {
                    params.put(name, row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read METrackParams starting with " + prefix, ex);
        }
        return params;
    }

    public static synchronized void addOrUpdateMETrackParams(String paramName, String paramValue) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get(TABLE, nameCriteria(paramName));
            if (dobj == null || dobj.isEmpty()) {
                Row row = new Row(TABLE);
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                row.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                DataObject added = DataAccess.constructDataObject();
                added.addRow(row);
                SyMUtil.getPersistence().add(added);
            } else {
                Row row = dobj.getFirstRow(TABLE);
                row.set("PARAM_VALUE", paramValue);
                row.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to write METrackParams " + paramName, ex);
        }
    }

    public static void incrementMETrackParams(String paramName) {
        incrementMETrackParams(paramName, 1);
    }

    /**
     * Adds the value to the counter; a counter never written, or holding no number, starts from 0.
     */
    public static synchronized void incrementMETrackParams(String paramName, int incrementBy) {
        String current = getMETrackParams(paramName).getProperty(paramName);
        long value = 0L;
        if (current != null) {
            try {
                value = Long.parseLong(current.trim());
            } catch (NumberFormatException ex) {
                LOGGER.log(Level.WARNING, "METrackParams {0} holds no number: {1}; counted from 0", new Object[]{paramName, current});
            }
        }
        addOrUpdateMETrackParams(paramName, String.valueOf(value + incrementBy));
    }

    /**
     * Counts the server's tracked clicks sent from the console: each counter is incremented by its count.
     */
    public static void incrementBulkServerMETrackParams(List<ServerMETrackingInteractionData> meTrackingData, User user) {
        for (ServerMETrackingInteractionData datum : meTrackingData) {
            if (datum.getParamName() != null) {
                incrementMETrackParams(datum.getParamName(), datum.getCount());
            }
        }
    }

    /**
     * Remembers the first module opened from the top nav bar (FIRST_VISITED_TOP_NAV_BAR), once.
     */
    public static void updateFirstVisitedTopNavBar(List<ServerMETrackingInteractionData> meTrackingData) {
        if (SyMUtil.getSyMParameter("FIRST_VISITED_TOP_NAV_BAR") != null) {
            return;
        }
        for (ServerMETrackingInteractionData datum : meTrackingData) {
            String paramName = datum.getParamName();
            if (paramName != null && paramName.startsWith("TOPNAVBAR.")) {
                SyMUtil.updateSyMParameter("FIRST_VISITED_TOP_NAV_BAR", paramName.substring("TOPNAVBAR.".length()));
                return;
            }
        }
    }

    /**
     * Counts the visits to the getting started page (TOPNAVBAR.GETTING_STARTED) made in the first login, in
     * GETTING_STARTED_VISITED_COUNT_FL, while that login lasts (GETTING_STARTED_FL_OVER not set).
     */
    public static synchronized void updateGettingStartedVisitedCount(List<ServerMETrackingInteractionData> meTrackingData) {
        if (Boolean.parseBoolean(SyMUtil.getSyMParameter("GETTING_STARTED_FL_OVER"))) {
            return;
        }
        int visits = 0;
        for (ServerMETrackingInteractionData datum : meTrackingData) {
            if ("TOPNAVBAR.GETTING_STARTED".equals(datum.getParamName())) {
                visits += datum.getCount();
            }
        }
        if (visits > 0) {
            String current = SyMUtil.getSyMParameter("GETTING_STARTED_VISITED_COUNT_FL");
            int count = current == null ? 0 : Integer.parseInt(current.trim());
            SyMUtil.updateSyMParameter("GETTING_STARTED_VISITED_COUNT_FL", String.valueOf(count + visits));
        }
    }

    /**
     * Remembers when the integration was first set up, under the given counter name; kept once written.
     */
    public static void updateIntegrationFirstCreatedTime(String meTrackKey) {
        if (getMETrackParams(meTrackKey).getProperty(meTrackKey) == null) {
            addOrUpdateMETrackParams(meTrackKey, String.valueOf(System.currentTimeMillis()));
        }
    }

    public static JSONObject createJSONObject(Properties props) {
        JSONObject json = new JSONObject();
        for (String key : props.stringPropertyNames()) {
            json.put(key, props.getProperty(key));
        }
        return json;
    }

    public static int getDOSize(DataObject dataObject, String tableName) throws Exception {
        return DBUtil.getDOSize(dataObject, tableName);
    }

    public static int getDOSize(DataObject dataObject, String tableName, Criteria criteria) throws Exception {
        return DBUtil.getDOSize(dataObject, tableName, criteria);
    }

    /**
     * How many configurations of the given kind (CONFIG_ID) are made for the given target type (CONFIG_TYPE:
     * 1 computer, 2 user).
     */
    public static int getConfigCount(int configId, int configType) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), configId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ConfigData", "CONFIG_TYPE"), configType, QueryConstants.EQUAL));
            return DBUtil.getRecordCount("ConfigData", "CONFIG_DATA_ID", criteria);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to count configurations " + configId, ex);
            return 0;
        }
    }

    /**
     * The query counting, for each configuration (ConfigData.CONFIG_ID) of the type (1 computer, 2 user) on the
     * platform (Collection.PLATFORM_ID: 1 Windows, 2 Mac, 3 Linux), the collections that have a configuration
     * alert set (AlertSettings "config-alert" of the collection): the configuration id, then the count.
     */
    public static SelectQuery getConfigAlertCount(int configType, int platformId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
        query.addJoin(new com.adventnet.ds.query.Join("ConfigData", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addJoin(new com.adventnet.ds.query.Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addJoin(new com.adventnet.ds.query.Join("Collection", "AlertSettings", new String[]{"COLLECTION_ID"}, new String[]{"ALERT_PARAM_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        Column configID = new Column("ConfigData", "CONFIG_ID");
        query.addSelectColumn(configID);
        query.addSelectColumn(new Column("Collection", "COLLECTION_ID").distinct().count());
        query.addGroupByColumn(configID);
        query.setCriteria(new Criteria(new Column("AlertSettings", "ALERT_NAME"), "config-alert", QueryConstants.EQUAL)
                .and(new Criteria(new Column("ConfigData", "CONFIG_TYPE"), configType, QueryConstants.EQUAL))
                .and(new Criteria(new Column("Collection", "PLATFORM_ID"), platformId, QueryConstants.EQUAL)));
        return query;
    }
}
