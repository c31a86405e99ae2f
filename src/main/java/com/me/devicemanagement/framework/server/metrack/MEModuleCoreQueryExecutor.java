/*
 * Runs one module's select queries, group by group, over a single connection and threads a tracker
 * result set through them. For each group it records the table list in groupVsTables, passes every
 * query through the optional modifier hook, runs it, and hands the query, its data and the running
 * set to RSProvider, whose return becomes the set for the next query. The connection is closed
 * once all groups are done or a step fails.
 */
package com.me.devicemanagement.framework.server.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.utils.FrameworkConfigurations;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEModuleCoreQueryExecutor extends MEQueryTrackerConstants {
    /**
     * Read from the framework configuration's responseType key, or HashMap_Type when that key is
     * absent; it stays fixed for the life of the singleton.
     */
    private final String responseType;
    private final Logger LOGGER = Logger.getLogger("METrackLog");
    private static MEModuleCoreQueryExecutor moduleCoreQueryExecutor = null;
    /**
     * Maps a group name to its tables; a repeated name replaces the earlier list, while a null or
     * empty list leaves any existing entry as it is.
     */
    public static HashMap<String, List<String>> groupVsTables = new HashMap<>();
    private final DMQueryModifierAPI modifierAPI = ApiFactoryProvider.getModifyQueryAPI();

    public static MEModuleCoreQueryExecutor getInstance() {
        if (moduleCoreQueryExecutor == null) {
            moduleCoreQueryExecutor = new MEModuleCoreQueryExecutor();
        }
        return moduleCoreQueryExecutor;
    }

    private MEModuleCoreQueryExecutor() {
        responseType = FrameworkConfigurations.getFrameworkConfigurations().has("responseType")
                ? (String) FrameworkConfigurations.getFrameworkConfigurations().get("responseType")
                : HashMap_Type;
    }

    /**
     * Prefers the modifier's connection and falls back to RelationalAPI's when there is no
     * modifier or it returns null; a SQLException is rethrown unchecked.
     */
    public Connection getConnection() {
        Connection conn = null;
        try {
            if (modifierAPI != null) {
                conn = modifierAPI.getConnection();
            }
            if (conn == null) {
                conn = RelationalAPI.getInstance().getConnection();
            }
            return conn;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns null for a null query and also when execution throws, because the error is only
     * logged; callers get null rather than an exception.
     */
    private DMDataSetWrapper executeQuery(SelectQuery selectQuery, Connection conn) {
        DMDataSetWrapper ds = null;
        try {
            if (selectQuery == null) {
                return null;
            }
            ds = new DMDataSetWrapper(RelationalAPI.getInstance().executeQuery(selectQuery, conn));
            LOGGER.log(Level.INFO, "Query executed successfully .");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Query Failed: {0} - {1}", new Object[]{selectQuery, ex});
        }
        return ds;
    }

    private DMModuleTrackerResultSet constructResultSet(SelectQuery selectQuery, String moduleName, DMModuleTrackerResultSet rs, Connection conn) {
        return RSProvider.getInstance().getResultSet(selectQuery, executeQuery(selectQuery, conn), responseType, moduleName, rs);
    }

    /**
     * An exception stops the remaining queries and groups and is logged; the set built so far is
     * returned, or null if none was built.
     */
    public DMModuleTrackerResultSet constructResultSet(METrackModuleToGroupGenerator moduleQueryBuild) { 
        DMModuleTrackerResultSet rs = null;
        String moduleName = moduleQueryBuild.getModuleName();
        LOGGER.log(Level.INFO, "getProperties : {0} impl starts", moduleName);
        List<METrackGroupToQueryGenerator> moduleQueryModels = moduleQueryBuild.getModuleQueryModel();
        Connection conn = null;
        try {
            conn = getConnection();
            for (METrackGroupToQueryGenerator moduleQueryModel : moduleQueryModels) {
                List<String> tableList = moduleQueryModel.getTableList();
                List<SelectQuery> selectQueries = moduleQueryModel.getSelectQueryList();
                String groupName = moduleQueryModel.getGroupName();
                if (tableList != null && tableList.size() > 0) {
                    groupVsTables.put(groupName, tableList);
                }
                for (SelectQuery selectQuery : selectQueries) {
                    if (modifierAPI != null) {
                        // The modifier may return a different query or null; a null query still
                        // reaches constructResultSet, which then runs nothing.
                        selectQuery = modifierAPI.modifySelectQuery(selectQuery, moduleQueryModel);
                    }
                    rs = constructResultSet(selectQuery, moduleName, rs, conn);
                    if (selectQuery != null) {
                        LOGGER.log(Level.INFO, " ResultSet generated successfully for module {0} ", new Object[]{moduleName});
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ResultSet generation failed for module {0} selectQuery - {1}", new Object[]{moduleName, ex});
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        return rs;
    }
}
