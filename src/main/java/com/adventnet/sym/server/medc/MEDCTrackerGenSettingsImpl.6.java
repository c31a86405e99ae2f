package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class MEDCTrackerGenSettingsImpl implements MEDCTracker
{

    /**
     * Collects one entry per add method. Each method writes its own key, holding a JSON string.
     */
    private Properties generalSettingsTrackerProperties = new Properties();
    private Logger logger = Logger.getLogger("METrackLog");
    private String sourceClass = "MEDCTrackerGenSettingsImpl";

    /**
     * Counts custom group IDs referenced either by collection filters or by the declined patch,
     * declined application, task and filter relation tables.
     */
    private int getCGUsedInAnyModules()
    {
        // A set, so a group ID found in several sources counts once. For example, filter params
        // giving {5, 7} and DeclinedPatches giving {7, 9} yield 3.
        HashSet<Long> customGroupIDs = new HashSet<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
        query.addSelectColumn(new Column("FilterComponentParams", "FC_PARAM_VALUE").distinct());
        query.addJoin(new Join("Collection", "FilterToCollection", new String[]
        {
            "COLLECTION_ID"
        }, new String[]
        {
            "COLLECTION_ID"
        }, 2));
        query.addJoin(new Join("FilterToCollection", "Filter", new String[]
        {
            "FILTER_ID"
        }, new String[]
        {
            "FILTER_ID"
        }, 2));
        query.addJoin(new Join("Filter", "FilterExpression", new String[]
        {
            "FILTER_ID"
        }, new String[]
        {
            "FILTER_ID"
        }, 2));
        query.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]
        {
            "FILTER_EXPRESSION_ID"
        }, new String[]
        {
            "FILTER_EXPRESSION_ID"
        }, 2));
        query.addJoin(new Join("FilterComponentExpr", "FilterComponentParams", new String[]
        {
            "FILTER_COMP_EXPR_ID"
        }, new String[]
        {
            "FILTER_COMP_EXPR_ID"
        }, 2));
        Criteria c1 = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), (Object) 16, 0);
        Criteria c2 = new Criteria(Column.getColumn("FilterComponentParams", "FC_PARAM_NAME"), (Object) "RESOURCE_GUID", 0);
        Criteria c3 = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), (Object) 25, 0);
        // The RESOURCE_GUID condition binds to both class IDs, so a row passes only when
        // FILTER_CLASS_ID is 16 or 25 and FC_PARAM_NAME is RESOURCE_GUID.
        query.setCriteria(c1.or(c3).and(c2));
        DataSet ds = null;
        Connection conn = null;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        try
        {
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(query, conn);
            if (ds != null)
            {
                while (ds.next())
                {
                    // The param value is parsed through its string form, so a null or non-numeric
                    // value throws and ends the loop. IDs added before that row stay in the set.
                    Long cgID = Long.valueOf(String.valueOf(ds.getValue(1)));
                    customGroupIDs.add(cgID);
                }
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in getCGUsedModules", ex);
        }
        finally
        {
            try
            {
                conn.close();
                ds.close();
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Exception in closing the dataset", ex);
            }
        }
        // This is kept apart from the query's try, so the table reads still run when the filter
        // query fails. A failure in one addAll here skips the remaining tables.
        try
        {
            customGroupIDs.addAll(DBUtil.getColumnValuesAsList(DataAccess.get("DeclinedPatches", (Criteria) null).getRows("DeclinedPatches"), "GROUP_RESOURCE_ID"));
            customGroupIDs.addAll(DBUtil.getColumnValuesAsList(DataAccess.get("DeclinedPatchGroups", (Criteria) null).getRows("DeclinedPatchGroups"), "GROUP_RESOURCE_ID"));
            customGroupIDs.addAll(DBUtil.getColumnValuesAsList(DataAccess.get("DCDeclinedApplications", (Criteria) null).getRows("DCDeclinedApplications"), "GROUP_RESOURCE_ID"));
            customGroupIDs.addAll(DBUtil.getColumnValuesAsList(DataAccess.get("TaskToCustomGroupRel", (Criteria) null).getRows("TaskToCustomGroupRel"), "GROUP_RESOURCE_ID"));
            customGroupIDs.addAll(DBUtil.getColumnValuesAsList(DataAccess.get("FilterToCustomGroupRel", (Criteria) null).getRows("FilterToCustomGroupRel"), "GROUP_RESOURCE_ID"));
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in getCGUsedModules", ex);
        }
        // Returns the number of distinct group IDs gathered. This is a partial count, or 0, when
        // earlier steps failed.
        return customGroupIDs.size();
    }

    /**
     * Stores a JSON object mapping normalized view name to saved filter count under
     * "ViewBasedDCViewFilterCount".
     */
    private void addSavedDCViewFilterCount()
    {
        JSONObject dcViewFilterJSON = new JSONObject();
        RelationalAPI relApi = null;
        Connection conn = null;
        DataSet ds = null;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DCViewFilterMapping"));
            selectQuery.addJoin(new Join("DCViewFilterMapping", "ViewParams", new String[]
            {
                "VIEW_ID"
            }, new String[]
            {
                "VIEW_ID"
            }, 2));
            selectQuery.addSelectColumn(new Column("ViewParams", "VIEW_NAME"));
            // Groups by view name, so each value is the number of mapped filters for that view.
            selectQuery.addSelectColumn(new Column("DCViewFilterMapping", "FILTER_ID").count());
            Column groupByCol = Column.getColumn("ViewParams", "VIEW_NAME");
            List list = new ArrayList();
            list.add(groupByCol);
            GroupByClause groupBy = new GroupByClause(list);
            selectQuery.setGroupByClause(groupBy);
            relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);
            while (ds.next())
            {
                String viewName = (String) ds.getValue(1);
                Integer count = (Integer) ds.getValue(2);
                // Rows with a null view name are dropped from the output.
                if (viewName != null)
                {
                    viewName = viewName.toLowerCase();
                    // Normalizes the view name into a JSON key: whitespace runs and quote runs
                    // become underscores, then repeated underscores collapse. For example, "My
                    // Patch 'View'" becomes "my_patch_view_".
                    viewName = viewName.replaceAll("\\s+", "_");
                    viewName = viewName.replaceAll("'+", "_");
                    viewName = viewName.replaceAll("\"+", "_");
                    viewName = viewName.replaceAll("_+", "_");
                    // Distinct view names can normalize to the same key. The later row then
                    // replaces the earlier count.
                    dcViewFilterJSON.put(viewName, (Object) count);
                }
            }
            // Set only after every row is read, so any exception leaves this key unset rather than
            // partly filled.
            generalSettingsTrackerProperties.setProperty("ViewBasedDCViewFilterCount", dcViewFilterJSON.toString());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while Fetching SavedDCViewFilterCountInSoM", e);
        }
        finally
        {
            // Each resource is closed only if it was obtained, since the failure may occur before
            // the query runs.
            try
            {
                if (ds != null)
                {
                    ds.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Exception while Fetching SavedDCViewFilterCountInSoM", e);
            }
        }
    }

    /**
     * Stores enabled state, enabled time, access count and mapped user count as JSON under
     * "SPW_Setting".
     */
    private void addDCSpiceSettings()
    {
        String sourceMethod = "addDCSpiceSettings";
        logger.log(Level.SEVERE, "SPICE SETTING ME TRACKING");
        Properties spiceworksProperties = new Properties();
        String spiceworksEnabledValue = "-";
        String spiceworksEnabled = "";
        String dataCount = "-";
        RelationalAPI relationalAPI = null;
        String spiceworksEnabledTime = "";
        Connection conn = null;
        DataSet ds = null;
        Criteria criteria = null;
        try
        {
            spiceworksEnabled = SyMUtil.getSyMParameter("isSpiceworksEnabled");
            // SPWEnabled stays "-" unless the parameter matches one of the two literals exactly.
            // Null, empty and any other value all leave "-".
            if (spiceworksEnabled != null && !spiceworksEnabled.isEmpty() && spiceworksEnabled.equals("enabled"))
            {
                spiceworksEnabledValue = "Y";
            }
            else if (spiceworksEnabled != null && !spiceworksEnabled.isEmpty() && spiceworksEnabled.equals("disbled"))
            {
                spiceworksEnabledValue = "N";
            }
            logger.log(Level.SEVERE, "SPICE STATUS:" + spiceworksEnabledValue);
            spiceworksProperties.setProperty("SPWEnabled", spiceworksEnabledValue);

            // The variable is reused for the time, so it is reset first. An absent time then
            // records as an empty string instead of the enabled flag.
            spiceworksEnabledValue = "";
            spiceworksEnabledTime = SyMUtil.getSyMParameter("spiceworksEnabledTime");
            if (spiceworksEnabledTime != null && !spiceworksEnabledTime.isEmpty())
            {
                spiceworksEnabledValue = spiceworksEnabledTime;
            }
            logger.log(Level.SEVERE, "SPICE ENABLED TIME:" + spiceworksEnabledValue);
            spiceworksProperties.setProperty("SPWEnabledTime", spiceworksEnabledValue);

            Properties spiceworksAccessCount = METrackerUtil.getMETrackParams("SPW_ACCESS_COUNT");
            // Defaults to "0" when no tracked value is stored for this key.
            String accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPW_ACCESS_COUNT");
            }
            logger.log(Level.SEVERE, "SPICE ACCESS COUNT:" + accessCount);
            spiceworksProperties.setProperty("SPWAccessCount", accessCount);

            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DCSpiceworksUserMapping"));
            Column userCount = new Column("DCSpiceworksUserMapping", "LOGIN_ID").count();
            query.addSelectColumn(userCount);
            // criteria is never assigned before this point, so no filter is added to the LOGIN_ID
            // count.
            query.setCriteria(criteria);

            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();

            ds = relationalAPI.executeQuery(query, conn);
            // Keeps the last non-null value read. dataCount stays "-" when no row comes back or
            // the count is null.
            while (ds.next())
            {
                Object value = ds.getValue(1);
                if (value != null)
                {
                    dataCount = value.toString();
                }
            }
            logger.log(Level.SEVERE, "SPICE COUNT:" + dataCount);
            spiceworksProperties.setProperty("SPWUserCount", dataCount);
        }
        catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
        }
        finally
        {
            try
            {
                if (ds != null)
                {
                    ds.close();
                }
                if (!conn.isClosed())
                {
                    conn.close();
                }
            }
            catch (Exception e)
            {
                SyMLogger.error(logger, sourceClass, "sourceMethod", "Exception when closing streams : ", e);
            }
        }
        // This runs after the finally block even when an exception occurred. Keys set before the
        // failure are still published, and later ones are absent.
        JSONObject spiceworksJSONobj = new JSONObject();
        spiceworksJSONobj = METrackerUtil.createJSONObject(spiceworksProperties);
        generalSettingsTrackerProperties.setProperty("SPW_Setting", spiceworksJSONobj.toString());
    }

    /**
     * Stores the plugin flag, its times and per-action counters as JSON under
     * "SPW_Plugin_Setting".
     */
    private void addDCSpicePluginSettings()
    {
        String sourceMethod = "addDCSpiceSettings";
        logger.log(Level.SEVERE, "SPICE PLUGIN SETTING ME TRACKING");
        Properties spiceworksPluginProperties = new Properties();
        String spiceworksPluginEnabled = "";
        try
        {
            // Unlike the setting flag, the plugin flag defaults to "N", so anything but "enabled"
            // records "N".
            String spiceworksPluginEnabledValue = "N";
            spiceworksPluginEnabled = SyMUtil.getSyMParameter("isSpiceworksPluginEnabled");
            if (spiceworksPluginEnabled != null && !spiceworksPluginEnabled.isEmpty() && spiceworksPluginEnabled.equals("enabled"))
            {
                spiceworksPluginEnabledValue = "Y";
            }
            spiceworksPluginProperties.setProperty("SPWPluginEnabled", spiceworksPluginEnabledValue);

            String spiceworksPluginTime = "";
            String spiceworksPluginEnabledTime = SyMUtil.getSyMParameter("SpiceworksPluginEnabledTime");
            if (spiceworksPluginEnabledTime != null && !spiceworksPluginEnabledTime.isEmpty())
            {
                spiceworksPluginTime = spiceworksPluginEnabledTime;
            }
            spiceworksPluginProperties.setProperty("SPWPluginEnabledTime", spiceworksPluginTime);

            spiceworksPluginTime = "";
            String spiceworksPluginLastUsedTime = SyMUtil.getSyMParameter("SpiceworksPluginLastUsedTime");
            if (spiceworksPluginLastUsedTime != null && !spiceworksPluginLastUsedTime.isEmpty())
            {
                spiceworksPluginTime = spiceworksPluginLastUsedTime;
            }
            spiceworksPluginProperties.setProperty("SPWPluginLastUsedTime", spiceworksPluginTime);

            // Each counter below follows the same pattern: read the tracked param and default to
            // "0" when nothing is stored. Some output keys drop the "Count" suffix of the param
            // name.
            Properties spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginLockCount");
            String accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginLockCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginLock", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginShutdownCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginShutdownCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginShutdown", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginRestartCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginRestartCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginRestart", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginHibernateCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginHibernateCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginHibernate", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginRDSCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginRDSCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginRDS", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginChatCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginChatCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginChat", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginSysManagerCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginSysManagerCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginSysManager", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWSDInstallCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWSDInstallCount");
            }
            spiceworksPluginProperties.setProperty("SPWSDInstallCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWSDInstallModifyCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWSDInstallModifyCount");
            }
            spiceworksPluginProperties.setProperty("SPWSDInstallModifyCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWSDUninstallCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWSDUninstallCount");
            }
            spiceworksPluginProperties.setProperty("SPWSDUninstallCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWSDUninstallModifyCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWSDUninstallModifyCount");
            }
            spiceworksPluginProperties.setProperty("SPWSDUninstallModifyCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPatchInstallCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPatchInstallCount");
            }
            spiceworksPluginProperties.setProperty("SPWPatchInstallCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPatchInstallModifyCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPatchInstallModifyCount");
            }
            spiceworksPluginProperties.setProperty("SPWPatchInstallModifyCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPatchUninstallCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPatchUninstallCount");
            }
            spiceworksPluginProperties.setProperty("SPWPatchUninstallCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPatchUninstallModifyCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPatchUninstallModifyCount");
            }
            spiceworksPluginProperties.setProperty("SPWPatchUninstallModifyCount", accessCount);

            // This value also defaults to "0" when no action is stored.
            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWLastUsedAction");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWLastUsedAction");
            }
            spiceworksPluginProperties.setProperty("SPWLastUsedAction", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginInstallAgentCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginInstallAgentCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginInstallAgentCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginViewApdCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginViewApdCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginViewApdCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginWLanCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginWLanCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginWLanCount", accessCount);

            spiceworksAccessCount = METrackerUtil.getMETrackParams("SPWPluginPatchScanCount");
            accessCount = String.valueOf(0);
            if (!spiceworksAccessCount.isEmpty())
            {
                accessCount = spiceworksAccessCount.getProperty("SPWPluginPatchScanCount");
            }
            spiceworksPluginProperties.setProperty("SPWPluginPatchScanCount", accessCount);
        }
        catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
        }
        // Published even after an exception in the try, so keys read before the failure are kept.
        JSONObject spiceworksPluginJSONobj = new JSONObject();
        spiceworksPluginJSONobj = METrackerUtil.createJSONObject(spiceworksPluginProperties);
        generalSettingsTrackerProperties.setProperty("SPW_Plugin_Setting", spiceworksPluginJSONobj.toString());
    }
}
