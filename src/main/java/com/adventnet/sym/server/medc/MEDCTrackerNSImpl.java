/*
 * Collects notification-server crash and hang statistics from the NSCrashInfo table, plus NS
 * configuration flags, into a Properties object with two JSON-text entries. getTrackerProperties
 * drives the work: it calls getBuildWiseCrashCount, getTotalCrashCount and getRecentCrashTime,
 * reporting NS_ITSELF_CRASH as crashes and NS_CRASH_AUTO_RESTART as hangs, and adds the
 * NS_API_METRACK parameter and selected keys from NSUtil's properties. Each helper catches its own
 * exceptions and returns a default (an empty JSON object or 0), so one failing query weakens the
 * report without aborting it. The nsTrackerProperties field is shared across calls and replaced
 * when it already holds data.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.galderel.server.nsserver.NSConstants;
import com.me.galderel.server.nsserver.NSUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEDCTrackerNSImpl implements MEDCTracker
{
    /**
     * Holds the result of the latest getTrackerProperties call and is returned directly to the
     * caller.
     */
    private Properties nsTrackerProperties = new Properties();
    
    private Logger logger= Logger.getLogger("METrackLog");
    private String sourceClass = "MEDCTrackerNSImpl";
    
    
    @Override
    public Properties getTrackerProperties()
    {
        try
        {
            SyMLogger.info(logger, sourceClass, "getProperties", "Notification Server implementation starts...");
            // A fresh object is created instead of clearing the old one, so a Properties instance
            // handed out by an earlier call is not changed by this one.
            if(!nsTrackerProperties.isEmpty())
            {
                nsTrackerProperties = new Properties();
            }
            // Stored as JSON text mapping build number to crash count, for example
            // {"1200":3,"1210":1} when build 1200 had three crash rows and build 1210 one.
            nsTrackerProperties.setProperty("NS_BulidWiseDetails", getBuildWiseCrashCount(NSConstants.NS_ITSELF_CRASH).toString());
            JSONObject nsDetails = new JSONObject();
            nsDetails.put("TotalCrashCount", getTotalCrashCount(NSConstants.NS_ITSELF_CRASH));
            nsDetails.put("LastCrashTime", getRecentCrashTime(NSConstants.NS_ITSELF_CRASH));
            // Hangs reuse the crash helpers with the auto-restart type, so the counts and latest
            // time come from the same table, filtered differently.
            nsDetails.put("TotalHangCount", getTotalCrashCount(NSConstants.NS_CRASH_AUTO_RESTART));
            nsDetails.put("LastHangTime", getRecentCrashTime(NSConstants.NS_CRASH_AUTO_RESTART));
            nsDetails.put("NSAPIDetails", getNSAPIMETrack());
            Properties nsProperties = NSUtil.getInstance().getNSProperties();
            // When NSUtil returns null, NS_Details carries only the crash, hang and API fields; a
            // missing key in nsProperties yields a null value, which org.json's put treats as
            // removing the key.
            if (nsProperties != null) {
                nsDetails.put("IsNSEnabled", nsProperties.get("IS_NS_ENABLED"));
                nsDetails.put("isTLSEnabled", nsProperties.get("IS_TLS_ENABLED"));
                nsDetails.put("isClientAuthEnabled", nsProperties.get("IS_CLIENT_AUTH_ENABLED"));
                nsDetails.put("NSStatus", nsProperties.get("NS_STATUS"));
                nsDetails.put("IsNSComponentEnabled", nsProperties.get("IS_NS_COMPONENT_ENABLED"));
                nsDetails.put("isNSEncEnabled", nsProperties.get("IS_NS_ENC_ENABLED"));
                nsDetails.put("isNSPollingEnabled", nsProperties.get("IS_POLLING_ENABLED"));
                nsDetails.put("nsPollingInterval", nsProperties.get("NS_POLLING_INTERVAL"));
                nsDetails.put("lanReRegisterTimeout", nsProperties.get("LAN_RE_REGISTER_TIMEOUT"));
                nsDetails.put("wanReRegisterTimeout", nsProperties.get("WAN_RE_REGISTER_TIMEOUT"));
            }
            nsTrackerProperties.setProperty("NS_Details",nsDetails.toString());
            SyMLogger.info(logger, sourceClass, "getProperties", "Details Summary : "+nsTrackerProperties);
            SyMLogger.info(logger, sourceClass, "getProperties", "Notification Server implementation ends...");
            return nsTrackerProperties;
        }
        catch(Exception e)
        {
            SyMLogger.error(logger, sourceClass, "getProperties", "Exception", e);
        }
        // Reached only after an exception, so the result may be partial, for example holding
        // NS_BulidWiseDetails but not NS_Details.
        return nsTrackerProperties;
    }
    
    private String getNSAPIMETrack() {
        String meTrack = SyMUtil.getSyMParameter("NS_API_METRACK");
        // A null or empty parameter is reported as "NIL" so the JSON field is always present.
        if(meTrack == null || meTrack.isEmpty()) {
            meTrack = "NIL";
        }
        return meTrack;
    }
    
    private long getRecentCrashTime(Integer crashType)
    {
        // Stays 0 when no row matches or the lookup fails.
        Long recentCrashTime=new Long(0);
        
        try
        {
            Object maxValue = DBUtil.getMaxOfValue("NSCrashInfo", "CRASH_TIME", new Criteria(Column.getColumn("NSCrashInfo", "CRASH_TYPE"), crashType, QueryConstants.EQUAL));
            if(maxValue!=null) {
                // The cast expects the maximum CRASH_TIME as a Long; any other type throws, is
                // caught below, and leaves 0.
                recentCrashTime = (Long) maxValue;
            }
        }
        catch(Exception e)
        {
            SyMLogger.error(logger, sourceClass, "getRecentCrashTime", "Exception", e);
        }
        return recentCrashTime;
    }
    
    private int getTotalCrashCount(Integer crashType)
    {
        int totalCrashCount=0;
        try {
            // Counts rows of the given crash type using BUILD_NUMBER as the counted column; any
            // failure leaves the count at 0.
            totalCrashCount = DBUtil.getRecordActualCount("NSCrashInfo", "BUILD_NUMBER", new Criteria(Column.getColumn("NSCrashInfo", "CRASH_TYPE"), crashType, QueryConstants.EQUAL));
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getTotalCrashCount", "Exception", e);
        }
        return totalCrashCount;
    }
    
    private JSONObject getBuildWiseCrashCount(Integer crashType)
    {
        JSONObject crashCount = new JSONObject();
        DataSet ds = null;
        Connection conn = null;
        try {
            // Builds SELECT BUILD_NUMBER, COUNT(BUILD_NUMBER) FROM NSCrashInfo WHERE CRASH_TYPE =
            // type GROUP BY BUILD_NUMBER.
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("NSCrashInfo"));
            sQuery.addSelectColumn(new Column("NSCrashInfo", "BUILD_NUMBER"));
            sQuery.addSelectColumn(new Column("NSCrashInfo", "BUILD_NUMBER").count());
            sQuery.setCriteria(new Criteria(Column.getColumn("NSCrashInfo", "CRASH_TYPE"), crashType , QueryConstants.EQUAL) );
            List list = new ArrayList();
            Column groupByCol = Column.getColumn("NSCrashInfo", "BUILD_NUMBER");
            list.add(groupByCol);
            GroupByClause groupBy = new GroupByClause(list);
            sQuery.setGroupByClause(groupBy);
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(sQuery, conn);
            while(ds.next()) {
                // Positions 1 and 2 follow the order of the addSelectColumn calls, so reordering
                // those calls swaps key and value.
                Object key_buildno = ds.getValue(1);
                Object value_crashCount = ds.getValue(2);
                // Rows with a null build number or count are skipped rather than written under a
                // "null" key.
                if(key_buildno!=null && value_crashCount!=null) {
                    crashCount.put(key_buildno.toString(), value_crashCount);
                }
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getBuildWiseCrashCount", "Exception", e);
        } finally {
            // The dataset is closed before its connection; close failures are printed and do not
            // change the returned object.
            try {
                if(ds!=null) {
                    ds.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return crashCount;
        
    }
    
}
