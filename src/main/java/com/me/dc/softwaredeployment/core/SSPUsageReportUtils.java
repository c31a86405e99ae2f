/*
 * Builds the database queries and value helpers behind a usage dashboard that reads SSPUsageReport
 * rows. Each query builder narrows the rows in four ways: to the install action, to an optional
 * month-based duration window, to the caller's visibility scope, and to computers whose
 * ManagedComputer status is 61. The scope is custom-group computers, mapped or filtered branch
 * offices, or one customer's offices under an MSP All_Managed_Computer login. The builder then
 * groups and counts the rows. Duration windows flow from getStartTimeForFilter and
 * getEndTimeForFilter through longToTimestamp into BETWEEN criteria. Office scope flows from
 * getRemoteOfficeInfoForUser through getRemoteOfficeIDsForUser into getBranchOfficeFilter.
 */
package com.me.dc.softwaredeployment.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.DCUserConstants;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.core.TimezoneUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.Month;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class keeps no instance state, so separate instances behave the same; the static fields
 * below are shared by every instance.
 */
public class SSPUsageReportUtils {

    private static Logger logger = Logger.getLogger("SSPUsageReportLogger");
    //ssp_config tags names
    public static String sspReportRecentSummarizedTimeKey = "SSP_REPORT_RECENT_SUMMARIZED_TIME";
    public static String sspReportsEnabledDate = "SSP_REPORTS_ENABLED_DATE";
  
    //Default Remote office/top package/ Most installed package graph config for each overview
    public static Integer defaultRemoteOfficeGraphLimit=7;
    public static Integer defaultMostInstallationGraphLimit=5;
    /**
     * These are ACTION_TYPE codes for report rows. Only installAction is used as a filter in this
     * class, so every query built here counts install actions alone.
     */
    public static Integer installAction=0;
    public static Integer reinstallAction=1;
    public static Integer uninstallAction=2;
    
    
    /**
     * Returns midnight UTC on day 1 of the month six months before the current one. The day is set
     * to 1 before the month is stepped back, so Calendar.add never has to clamp a day such as the
     * 31st.
     */
    public long getStartTimeForSSPDashboard() {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(new Date().getTime());
        c.set(Calendar.DATE, c.getActualMinimum(Calendar.DATE));
        // HOUR is the 12-hour field, so AM_PM is forced to AM first. Together with HOUR 0 this
        // gives hour-of-day 0 rather than noon.
        c.set(Calendar.AM_PM,0);
        c.set(Calendar.HOUR, c.getActualMinimum(Calendar.HOUR));
        c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
        c.add(Calendar.MONTH, -6);
        return c.getTimeInMillis();
        
        
    }
    
    /**
     * Returns the filter shared by the summary builders: ACTION_TYPE equal to installAction. When
     * the login is custom-group mapped, it adds an IN list of that user's custom-group computers.
     * When durationFilter has entries, it adds a BETWEEN on ACTION_LAUNCH_TIME. A null or empty
     * durationFilter leaves the time range open. A failing computer lookup surfaces as
     * DataAccessException.
     */
    public Criteria getSSPCommonCriteria(long loginId,List durationFilter) throws DataAccessException
    {
        boolean isCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginId);
        
        Criteria sspTableCriteria = new Criteria(new Column("SSPUsageReport", "ACTION_TYPE"), installAction, QueryConstants.EQUAL);
        
        if(isCG) {
            List computerIds = getComputersListForUser(loginId);
            sspTableCriteria=sspTableCriteria.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"),computerIds.toArray(),QueryConstants.IN));
        }
        
        if(durationFilter!=null && !durationFilter.isEmpty()){
            sspTableCriteria = sspTableCriteria.and(getDurationCriteria(durationFilter));
        }    
        
        return sspTableCriteria;
    }
    
    /**
     * Builds an inner join from SSPUsageReport to BranchMemberResourceRel whose ON clause keeps
     * only computers that belong to the chosen offices. A non-empty roFilter is used as given;
     * otherwise the offices visible to the login are looked up, with -1 passed as the customer id.
     * A non-null additionalCriteria is added to the same ON clause, so callers can carry their row
     * filters into this join.
     */
    public Join getBranchOfficeFilter(long loginId,List roFilter,Criteria additionalCriteria)
    {
      
       Join branchJoin =null;
       List branchOfficeIds = null;
       if(roFilter!= null && !roFilter.isEmpty()) {
           branchOfficeIds = roFilter;
       } else
       {
           branchOfficeIds = getRemoteOfficeIDsForUser(-1,loginId);
       }
       Criteria criteria = new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),branchOfficeIds.toArray(), QueryConstants.IN);
       // This equality is the real join condition; the IN above only restricts which office
       // memberships may match.
       criteria = criteria.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("BranchMemberResourceRel", "RESOURCE_ID"), QueryConstants.EQUAL));
       criteria = (additionalCriteria!=null)?criteria.and(additionalCriteria):criteria;
       branchJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("BranchMemberResourceRel"), criteria, Join.INNER_JOIN);
       
       return branchJoin;
    }
    /**
     * Collects MEMBER_RESOURCE_ID of every custom group mapped to the login. It joins
     * UserCustomGroupMapping to CustomGroupMemberRel on GROUP_RESOURCE_ID, filters on LOGIN_ID,
     * and reads the values from the CustomGroupMemberRel rows of the fetched DataObject.
     */
    public List getComputersListForUser(long loginId)throws DataAccessException
    {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("UserCustomGroupMapping"));
        Criteria customerGroupToLoginCrit = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), (loginId), QueryConstants.EQUAL);
        customerGroupToLoginCrit = customerGroupToLoginCrit.and(new Criteria(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"), Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), QueryConstants.EQUAL));
        Join customGroupToLogin = new Join("UserCustomGroupMapping", "CustomGroupMemberRel", customerGroupToLoginCrit, Join.INNER_JOIN);
        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        selectQuery.addJoin(customGroupToLogin);
        DataObject computerDO = DataAccess.get(selectQuery);
        return (List) DBUtil.getColumnValuesAsList(computerDO.getRows("CustomGroupMemberRel"), "MEMBER_RESOURCE_ID");
    }
    
    /**
     * Turns the filter list into an inclusive BETWEEN on ACTION_LAUNCH_TIME. Both bounds are
     * computed in the user's time zone, then converted by longToTimestamp into UTC wall-clock
     * timestamps at seconds precision. The list must be non-empty, since both helper results are
     * unboxed here.
     */
    public Criteria getDurationCriteria(List durationFilter) {
       
            Timestamp durationFromTime = longToTimestamp(getStartTimeForFilter(durationFilter));
            Timestamp durationToTime = longToTimestamp(getEndTimeForFilter(durationFilter));
            
            return new Criteria(new Column("SSPUsageReport","ACTION_LAUNCH_TIME"), new Timestamp[]{durationFromTime, durationToTime}, QueryConstants.BETWEEN);
        
    }
    
    /**
     * Truncates decimal toward negative infinity at decimalRoundPlace fractional digits by
     * formatting and reparsing it. The pattern is "#", plus "." and one "#" per place, so 2 gives
     * "#.##" and 0 gives "#". Example: formatDecimal(12.3456, 2) formats to "12.34" and returns
     * 12.34, and formatDecimal(12.9, 0) returns 12.0. formatDecimal(-1.5, 0) returns -2.0 because
     * FLOOR rounds down, not toward zero.
     */
    public double formatDecimal(double decimal,int decimalRoundPlace) {
        StringBuffer stringBuffer = new StringBuffer("#");
        String join = String.join("", Collections.nCopies(decimalRoundPlace, "#"));
        if (!join.isEmpty()) {
            stringBuffer.append(".");
        }
        Locale currentLocale = Locale.getDefault();
        DecimalFormatSymbols DecimalFormatSymbols = new DecimalFormatSymbols(currentLocale); 
        // The separators are fixed so the text always uses '.', which Double.valueOf needs,
        // whatever the default locale. The pattern has no grouping, so ',' is never emitted.
        DecimalFormatSymbols.setDecimalSeparator('.');
        DecimalFormatSymbols.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat(new String(stringBuffer.append(join)),DecimalFormatSymbols);
        df.setRoundingMode(RoundingMode.FLOOR);
        return Double.valueOf(df.format(decimal));
    }
    
    /**
     * Returns x as a whole-number percentage of y, truncated by formatDecimal; a zero y yields 0
     * instead of dividing. Example: x=2, y=3 gives 66.666... and returns 66.0, while x=5, y=0
     * returns 0.
     */
    public double calculatePercentage(long x,long y)
    {
        if (y != 0) {
            return formatDecimal(((double)x / y)*100,0);
        }
        return 0;
    }
    
    /**
     * Splits a duration into at most reqNoOfTerms units, largest first: 365-day years,
     * 30.436875-day months, weeks, days, hours, minutes and seconds. Each unit reaching at least 1
     * whole takes a term, and its whole count is removed from seconds. Keys are singular when the
     * count is 1, values are strings, and insertion order follows the unit order. Example: 90061
     * seconds with 2 terms gives Day=1 (leaving 3661), then Hr=1 (leaving 261). The budget is then
     * spent, so minutes and seconds are dropped.
     */
    public LinkedHashMap secondsToString(long seconds,int reqNoOfTerms){
        int noOfTermsAppended=0;
        LinkedHashMap data = new LinkedHashMap();
        // dYear is truncated to two places and then to a whole number, so 1.99 years counts as 1
        // year and the rest carries down to months.
        double dYear = formatDecimal(secondsToDays(seconds)/365,2);
        if (dYear >= 1) {
            if (reqNoOfTerms > noOfTermsAppended) {
                long toYear = (long)formatDecimal(dYear,0);
                // 31536000 is 365 × 86400 seconds.
                seconds -= toYear * 31536000L;
                if (toYear == 1) {
                    data.put("Year", String.valueOf(toYear));
                } else {
                    data.put("Years", String.valueOf(toYear));
                }
                noOfTermsAppended++;
            }
        }
        // 30.436875 days is 365.2425 / 12, and the 2629746 seconds subtracted below is 30.436875 ×
        // 86400, so the month divisor and the subtracted amount agree.
        double dMonth = formatDecimal(secondsToDays(seconds)/30.436875,2);
        if (dMonth >= 1 && reqNoOfTerms > noOfTermsAppended) {
            long toMonth = (long)formatDecimal(dMonth,0);
            seconds -= toMonth * 2629746L;
            if (toMonth == 1) {
                data.put("Month", String.valueOf(toMonth));
            } else {
                data.put("Months", String.valueOf(toMonth));
            }
            noOfTermsAppended++;
        }
        // Weeks, days, hours and minutes repeat one pattern. Each truncates the remaining span in
        // its unit, emits the whole count if it is at least 1 and terms remain, then subtracts
        // that many seconds.
        double dWeeks = formatDecimal(secondsToDays(seconds)/7,2);
        if (dWeeks >= 1) {
            if (reqNoOfTerms > noOfTermsAppended) {
                long toWeeks = (long)formatDecimal(dWeeks,0);
                seconds -= toWeeks * 604800L;
                if (toWeeks == 1) {
                    data.put("Week", String.valueOf(toWeeks));
                } else {
                    data.put("Weeks", String.valueOf(toWeeks));
                }
                noOfTermsAppended++;
            }
        }

        double dDays = formatDecimal(secondsToDays(seconds),2);
        if (dDays >= 1) {
            if (reqNoOfTerms > noOfTermsAppended) {
                long toDays = (long)formatDecimal(dDays,0);
                seconds -= toDays * 86400L;
                if (toDays == 1) {
                    data.put("Day", String.valueOf(toDays));
                } else {
                    data.put("Days", String.valueOf(toDays));
                }
                noOfTermsAppended++;
            }
        }
        // Hours and minutes are derived from the day fraction (×24 and ×1440) rather than by
        // dividing seconds directly.
        double dHours = formatDecimal(secondsToDays(seconds)*24,2);
        if (dHours >= 1.0D) {
            if (reqNoOfTerms > noOfTermsAppended) {
                long toHours = (long)formatDecimal(dHours,0);
                seconds -= toHours * 3600L;
                if (toHours == 1) {
                    data.put("Hr", String.valueOf(toHours));
                } else {
                    data.put("Hrs", String.valueOf(toHours));
                }
                noOfTermsAppended++;
            }
        }
        double dMins = formatDecimal(secondsToDays(seconds)*1440,2);
        if (dMins >= 1) {
            if (reqNoOfTerms > noOfTermsAppended) {
                long toMinutes = (long)formatDecimal(dMins,0);
                seconds -= toMinutes * 60L;
                if (toMinutes == 1) {
                    data.put("Min", String.valueOf(toMinutes));
                } else {
                    data.put("Mins", String.valueOf(toMinutes));
                }
                noOfTermsAppended++;
            }
        }

        // Leftover seconds take the last term only if one is still free. When an earlier unit used
        // up the budget, the remainder is not shown.
        if (seconds != 0L) {
            if (reqNoOfTerms > noOfTermsAppended) {
                if (seconds == 1L) {
                    data.put("Sec", String.valueOf(seconds));
                } else {
                    data.put("Secs", String.valueOf(seconds));
                }
            }
        }

        // A zero duration, or a reqNoOfTerms of 0, leaves the map empty, so a single Sec=0 entry
        // is returned instead.
        if (data.isEmpty()) {
            data.put("Sec", "0");
        }

        return data;
    }
    
    /**
     * Divides in double, so 43200 seconds gives 0.5 rather than 0.
     */
    public double secondsToDays(long seconds)
    {
        return (double) seconds/(24*60*60);
    }
    
    /**
     * Also divides in double, so 5400 seconds gives 1.5.
     */
    public double secondsToHours(long seconds)
    {
        return (double) seconds/3600;
    }
    
    /**
     * Shortens a cost for display as a map holding "cost" with two decimals and, from 1000 up, a
     * "symbol" suffix. exp is the whole number of powers of 1000, taken from log(cost)/log(1000),
     * and the value is divided by 1000^exp. Example: 2500 gives exp 1, cost 2.50 and symbol k,
     * while 1,500,000 gives exp 2, cost 1.50 and symbol Million. Below 1000, negatives included,
     * only "cost" is set. String.format uses the default locale, so the decimal mark may differ
     * from '.'.
     */
    public HashMap costToString(double cost) {
        HashMap data = new HashMap();
        String[] strings = {"k", "Million", "Billion","Trillion","Quadrillion","Quintillion","Sextillion","Septillion"};
        if (cost < 1000) {
            data.put("cost", String.format("%.2f", cost));
            return data;
        } else {
            int exp = (int) (Math.log(cost) / Math.log(1000));
            data.put("cost", String.format("%.2f", (cost / Math.pow(1000, exp))));
            data.put("symbol", String.format("%s", (exp - 1)<=strings.length?strings[exp - 1]:""));
            return data;
        }       
    }
    
    /**
     * Renders the instant as UTC wall-clock text "yyyy-MM-dd HH:mm:ss", then parses it back with
     * Timestamp.valueOf, which reads that text in the JVM default time zone. The Timestamp
     * therefore shows the UTC date and time fields, and its epoch value equals timeInMillis only
     * when the JVM runs in UTC. Milliseconds are dropped, so 12:00:05.999 UTC becomes 12:00:05.
     */
    public Timestamp longToTimestamp(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(timeInMillis);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(calendar.getTimeZone());
        return Timestamp.valueOf(formatter.format(calendar.getTime()));
    }
    
    /**
     * Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff in the JVM default zone, so
     * characters 5 and 6 are the month. The month number goes through java.time.Month, and the
     * first three letters of its upper-case name are returned: "03" becomes MARCH and then "MAR".
     */
    public String getMonthStrFromTimestamp(Timestamp timestamp)
    {
        String monthStr = timestamp.toString().substring(5, 7);
        String name = Month.of(Integer.parseInt(monthStr)).name();
        return name.substring(0, 3);
    }
    
    /**
     * Runs query on a fresh connection and returns column 1 of the first row. The result type
     * depends on the path. A non-null value comes back as the database returns it, a SQL NULL
     * becomes Integer 0, and no row or any exception leaves the String "0". The finally block
     * closes the DataSet and then the connection on every path, including the early return.
     */
    public Object getValue(SelectQuery query) {
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        Object value = "0";
        try {
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);

            if (ds.next()) {
                value = ds.getValue(1);
                // An aggregate such as SUM over no matching rows comes back as NULL; mapping it to
                // 0 means callers never receive null from this path.
                value = (value == null) ? 0 : value;
                return value;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting record sum for getValue util. Message :: "+e.getMessage(), e);
        } finally {
            // Errors while closing are only logged, so they never replace the value being
            // returned.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection. Message :: "+ex.getMessage(), ex);
            }
        }
        return value;
    }
    
    /**
     * Computes the start of the duration window in the user's time zone: midnight on day 1 of the
     * current month, moved back by months chosen from the largest filter value. A value of 1 goes
     * back 1 month, 2 goes back 3, 3 or more go back 6, and 0 or below stays at the current
     * month's start. Example: filter [0, 2] has maximum 2, so the window opens at the start of the
     * month three months back. An empty list makes Collections.max throw; that is logged and null
     * is returned.
     */
    public Long getStartTimeForFilter(List durationFilter){
        
        Long startTime = null;
        
        try{
            Calendar calendar = Calendar.getInstance();
            TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
            calendar.setTimeZone(timeZone);
            calendar.setTimeInMillis(new Date().getTime());
            calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
            calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
            calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
            
            // Each element is turned into a long through its string form, so elements may be
            // numbers or numeric strings; Collections.max still compares them by their own natural
            // order.
            long maxValue = Long.valueOf(String.valueOf(Collections.max(durationFilter)));  //maximum duration filter chosen
            
            maxValue = maxValue > 3 ? 3 : maxValue; //values above 3 are treated as 3
            
            // assigning starting time for duration filter
            if (maxValue == 1) {
                calendar.add(calendar.MONTH, -1);
            } else if (maxValue == 2) {
                calendar.add(calendar.MONTH, -3);
            } else if (maxValue == 3) {
                calendar.add(calendar.MONTH, -6);
            }
            
            startTime = calendar.getTimeInMillis();
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while fetching start time for duration filter in dashboard. Message :: "+e.getMessage(), e);
        }
        
        return startTime;
        
    }
    
    /**
     * Computes the end of the duration window from the smallest filter value. A minimum of 0, or a
     * negative value clamped to 0, ends the window now. A positive minimum ends it at 23:59:59.999
     * on the last day of the previous month, in the user's time zone. Paired with
     * getStartTimeForFilter, filter [1] spans the whole previous month, and [1, 3] spans the six
     * complete months before the current one. An empty list is logged and yields null.
     */
    public Long getEndTimeForFilter(List durationFilter){
        
        Long endTime = null;

        try{
            long minValue = Long.valueOf(String.valueOf(Collections.min(durationFilter)));  //minimum duration filter chosen
            minValue = minValue < 0 ? 0 : minValue; //to handle negative filter value

            Calendar calendar = Calendar.getInstance();
            TimeZone timeZone = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
            calendar.setTimeZone(timeZone);
            calendar.setTimeInMillis(new Date().getTime());
            if (minValue == 0) {
                // The present moment keeps its seconds and milliseconds, unlike the positive path,
                // which snaps to the last millisecond of a day.
                return calendar.getTimeInMillis();                    //current month filter ends at the present time
            }
            calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
            calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
            calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
            // Moving to day 1 before stepping back a month means the month change never clamps the
            // day. The next step then sets the true last day of the previous month, whether 28,
            // 29, 30 or 31.
            calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
            calendar.add(calendar.MONTH, -1);
            calendar.set(calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
            endTime = calendar.getTimeInMillis();
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while fetching end time for duration filter in dashboard. Message :: "+e.getMessage(), e);
        }
        return endTime;
    }
    
    /**
     * Returns midnight UTC on day 1 of the month containing timeInMillis. The value passes through
     * longToTimestamp, so it carries UTC wall-clock fields and no milliseconds.
     */
    public Timestamp getFirstDayOfMonth(Long timeInMillis)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(timeInMillis);
        c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
        c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
        c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
        c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.DATE, c.getActualMinimum(Calendar.DATE));
        return longToTimestamp(c.getTimeInMillis());
    }
    /**
     * Reduces getRemoteOfficeInfoForUser to the office ids alone, keeping its ascending-name
     * order. That lookup logs and swallows its errors, so a failure shows up here as an empty or
     * shortened list, never an exception.
     */
    public List<Long> getRemoteOfficeIDsForUser(long customerId, long loginId) {

        List<HashMap> roInfo = getRemoteOfficeInfoForUser(customerId, loginId);
        List<Long> roIds = new ArrayList<>();
        if (!roInfo.isEmpty()) {
            for (HashMap map : roInfo) {
                roIds.add((Long) map.get("branchOfficeID"));
            }
        }
        return roIds;
    }
    /**
     * This overload takes customerId first, while the five-argument form takes loginID first. The
     * call swaps them to match and asks for no name search and no paging.
     */
    public List<HashMap> getRemoteOfficeInfoForUser(long customerId, long loginId) {
        return getRemoteOfficeInfoForUser(loginId, customerId, null, null, null);
    }
    /**
     * Lists the branch offices the login may see, as maps of branchOfficeID and branchOfficeName
     * sorted by name ascending. The login scope picks the query. Scope RO_MAPPED_USER reads
     * offices from UserRemoteOfficeMapping. Scope CG_MAPPED_USER reads offices holding at least
     * one resource mapped to the login in UserResourceMapping. Any other scope reads all offices
     * of customerID. An optional name search and an optional offset/limit narrow the result.
     * Errors are logged, and whatever was collected so far is returned.
     */
    public List<HashMap> getRemoteOfficeInfoForUser(long loginID, long customerID, String branchSearchString, Integer offset, Integer limit) {
        List<HashMap> branchInfo = new ArrayList<>();
        try {
            Join innerJoin = null;
            Join branchMemberJoin = null;
            Long userScope = DCCoreUserHandler.getLoginScope(loginID);
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            Criteria criteria = null;
            //If branchSearchString is not null then search with the branch office name.
            if ((branchSearchString != null) && (!branchSearchString.isEmpty())) {
                // criteria is still null here, so this branch creates it, wrapping the search text
                // in '*' on both sides for the LIKE match on BRANCH_OFFICE_NAME.
                criteria = (criteria != null) ? (criteria.and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), ("*" + branchSearchString + "*"), QueryConstants.LIKE))) : new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), ("*" + branchSearchString + "*"), QueryConstants.LIKE);                
            }
            //if offset and limit is not null then set range
            if ((offset != null) && (limit != null)) {
                // Paging applies only when both offset and limit are given; either one alone is
                // ignored.
                sq.setRange(new Range(offset, limit));
            }
            if (userScope.equals(DCUserConstants.RO_MAPPED_USER)) {
                innerJoin = new Join("BranchOfficeDetails", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN);
                criteria = (criteria != null) ? (criteria.and(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL))) : new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                sq.addJoin(innerJoin);
                sq.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"));
                sq.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"));
                sq.setCriteria(criteria);
            } else if (userScope.equals(DCUserConstants.CG_MAPPED_USER)) {
                innerJoin = new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN);
                branchMemberJoin = new Join("BranchMemberResourceRel", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);                
                criteria = (criteria != null) ? (criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL))) : new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                sq.addJoin(innerJoin);
                sq.addJoin(branchMemberJoin);
                sq.addSelectColumn(Column.getColumn("UserResourceMapping", "LOGIN_ID"));
                sq.addSelectColumn(Column.getColumn("UserResourceMapping", "RESOURCE_ID"));
                sq.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"));
                sq.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"));
                sq.setCriteria(criteria);
                // An office holding several of the user's resources would otherwise come back once
                // per resource, so the query is made distinct.
                sq.setDistinct(Boolean.TRUE);
            } else {
                // Other scopes see every office of customerID; any name search set above is kept
                // alongside.
                criteria = (criteria != null) ? (criteria.and(new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL))) : new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                sq.setCriteria(criteria);
            }
            sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            sq.addSortColumn(new SortColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", true));
            DataObject branOffDo = SyMUtil.getPersistenceLite().get(sq);
            // An empty result, or one without BranchOfficeDetails rows, leaves branchInfo empty.
            if (!branOffDo.isEmpty() && branOffDo.containsTable("BranchOfficeDetails")) {
                Iterator iterator = branOffDo.getRows("BranchOfficeDetails");
                while (iterator.hasNext()) {
                    HashMap map = new HashMap();
                    Row row = (Row) iterator.next();
                    Long branchID = (Long) row.get("BRANCH_OFFICE_ID");
                    String branchOfficeName = (String) row.get("BRANCH_OFFICE_NAME");
                    map.put("branchOfficeID", branchID);
                    map.put("branchOfficeName", branchOfficeName);
                    branchInfo.add(map);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching branch office info. Message :: "+e.getMessage(), e);
        }
        return branchInfo;
    }
    /**
     * Returns true only when every id in roFilter is an office the login may see. It counts the
     * matching rows and compares that count with roFilter.size(). Scopes are checked in order:
     * custom-group mapping, then remote office mapping, then management of all computers limited
     * to customerID. A login with none of these gets false. Example: roFilter [5, 7] for a login
     * mapped to office 5 alone finds one row, and 1 ≠ 2 gives false. A repeated id also fails,
     * because matching rows are not repeated.
     */
    public boolean isRemoteOfficeUnderUser(List roFilter, Long customerID, Long loginId) throws Exception {        
        boolean isAllManagedComputers = DCCoreUserHandler.isUserManagingAllComputers(loginId);
        boolean isRo = DCCoreUserHandler.isUserMappedWithRO(loginId);
        boolean isCG = DCCoreUserHandler.isUserMappedWithCustomGroup(loginId);
        if (isCG) {
            Criteria criteria        = null;
            Join join                = null;
            Join branchMemberJoin    = null;

            // For custom-group logins, an office counts as visible when it holds at least one
            // resource mapped to the login; distinct keeps one row per office for the count.
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            join = new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN);
            branchMemberJoin = new Join("BranchMemberResourceRel", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            sq.addJoin(branchMemberJoin);
            criteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), roFilter.toArray(), QueryConstants.IN));
            sq.setCriteria(criteria);
            sq.setDistinct(Boolean.TRUE);
            sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            
            DataObject dataObject = DataAccess.get(sq);
            
            if (dataObject != null && !dataObject.isEmpty() && dataObject.size("BranchOfficeDetails") == roFilter.size()) {
                return true;
            }
            return false;
        } else if (isRo) {
            Criteria criteria = new Criteria(new Column("UserRemoteOfficeMapping", "LOGIN_ID"), (loginId), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"), roFilter.toArray(), QueryConstants.IN));
            DataObject dataObject = DataAccess.get("UserRemoteOfficeMapping", criteria);
            if (dataObject != null && !dataObject.isEmpty() && dataObject.size("UserRemoteOfficeMapping") == roFilter.size()) {
                return true;
            }
            return false;
        } else if (isAllManagedComputers) {
            Criteria criteria = new Criteria(new Column("BranchOfficeDetails", "CUSTOMER_ID"), (customerID), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), roFilter.toArray(), QueryConstants.IN));
            DataObject dataObject = DataAccess.get("BranchOfficeDetails", criteria);
            if (dataObject != null && !dataObject.isEmpty() && dataObject.size("BranchOfficeDetails") == roFilter.size()) {
                return true;
            }
            return false;
        }
        return false;
    }
    /**
     * True when SWPkgToCustomerRel holds a row pairing packageId with customerId, read through the
     * cached persistence layer.
     */
    public boolean isPackageRelToThisCustomer(Long packageId, Long customerId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SWPkgToCustomerRel", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("SWPkgToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        DataObject dataObject = SyMUtil.getCachedPersistence().get("SWPkgToCustomerRel", criteria);
        if (!dataObject.isEmpty()) {
            return true;
        }
        return false;
    }
    
    /**
     * True when the SWPackage row for packageId has IS_FOR_ALL_CUSTOMERS set to true.
     */
    public boolean isPackageRelToAllCustomers(Long packageId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SWPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("SWPackage", "IS_FOR_ALL_CUSTOMERS"), true, QueryConstants.EQUAL));
        DataObject dataObject = SyMUtil.getCachedPersistence().get("SWPackage", criteria);
        if (!dataObject.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Returns RESOURCE_ID of every Resource row with RESOURCE_TYPE 1 and the given CUSTOMER_ID; a
     * customer with no such rows gives an empty list.
     */
    public List<Object> getComputersForCustomer(Object customer_id) throws Exception  {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));

        Criteria custCriteria = new Criteria(new Column("Resource", "CUSTOMER_ID"), customer_id, QueryConstants.EQUAL);
        Criteria resCriteria = new Criteria(new Column("Resource", "RESOURCE_TYPE"), 1, QueryConstants.EQUAL);
        Criteria criteria = custCriteria.and(resCriteria);

        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        Iterator itr = DataAccess.get(selectQuery).getRows("Resource");
        Row row = null;
        List<Object> list = new ArrayList<>();
        while(itr.hasNext())
        {
            row = (Row) itr.next();
            list.add(row.get("RESOURCE_ID"));
        }
        return list;
    }

    /**
     * Same lookup as getComputersForCustomer but for RESOURCE_TYPE 2 rows. That is the type also
     * joined on USER_RESOURCE_ID in getSSPMostInstalledUsers.
     */
    public List<Object> getUsersForCustomer(Object customer_id) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));

        Criteria custCriteria = new Criteria(new Column("Resource", "CUSTOMER_ID"), customer_id, QueryConstants.EQUAL);
        Criteria resCriteria = new Criteria(new Column("Resource", "RESOURCE_TYPE"), 2, QueryConstants.EQUAL);
        Criteria criteria = custCriteria.and(resCriteria);

        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        Iterator itr = DataAccess.get(selectQuery).getRows("Resource");
        Row row = null;
        List<Object> list = new ArrayList<>();
        while(itr.hasNext())
        {
            row = (Row) itr.next();
            list.add(row.get("RESOURCE_ID"));
        }
        return list;
    }
    
    /**
     * Counts, per branch office, how many distinct users installed at least once. The passed
     * selectQuery must be rooted at SSPUsageReport, since every join added here starts from that
     * table, and it is modified in place. It becomes an inner query grouped by office and
     * USER_RESOURCE_ID, with one row per office-user pair. The outer query counts those rows per
     * office and sorts by the count in the isAscending direction. Example: u1 installing three
     * times and u2 once in office A gives two inner rows and a count of 2.
     */
    public SelectQuery getSSPUserInstallationSummary(SelectQuery selectQuery,long loginId,long customerId,List roFilter,List durationFilter, boolean isAscending) throws Exception {
        
        List<Column> groupByList;
        GroupByClause groupByClause;
        //groupby clause
        groupByList = new ArrayList<>();
        groupByList.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
        groupByList.add(new Column("SSPUsageReport", "USER_RESOURCE_ID"));
        groupByClause = new GroupByClause(groupByList);
        selectQuery.setGroupByClause(groupByClause);
        
        Criteria mainTableCriteria = getSSPCommonCriteria(loginId,durationFilter);
        Criteria branchNameJoinCrit = new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
        
        // Under MSP, a login in the All_Managed_Computer role also has its offices limited to
        // customerId, inside the office-name join.
        if (CustomerInfoUtil.getInstance().isMSP() && DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
            branchNameJoinCrit= branchNameJoinCrit.and(new Criteria(new Column("BranchOfficeDetails", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL));
        }
       
        // Both branches join SSPUsageReport to BranchMemberResourceRel with the common criteria in
        // the ON clause; the first also restricts rows to the filtered or mapped offices. All
        // joins are inner, so reports from computers in no office are left out.
        if ((roFilter != null && !roFilter.isEmpty()) || DCCoreUserHandler.isUserMappedWithRO(loginId)) {
            selectQuery.addJoin(getBranchOfficeFilter(loginId, roFilter, mainTableCriteria));
        } else {
            mainTableCriteria = mainTableCriteria.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("BranchMemberResourceRel", "RESOURCE_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join(Table.getTable("SSPUsageReport"), Table.getTable("BranchMemberResourceRel"),mainTableCriteria, Join.INNER_JOIN));
        }
        
        Join branchNameJoin = new Join(Table.getTable("BranchMemberResourceRel"), Table.getTable("BranchOfficeDetails"), branchNameJoinCrit, Join.INNER_JOIN);
        selectQuery.addJoin(branchNameJoin);
        
        // Only reports whose computer has MANAGED_STATUS 61 in ManagedComputer are kept.
        Criteria managedStatusCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        managedStatusCrit = managedStatusCrit.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL));
        Join managedComputerJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("ManagedComputer"), managedStatusCrit, Join.INNER_JOIN);
        selectQuery.addJoin(managedComputerJoin);
        //select clause
        Column branchName = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME").maximum();
        branchName.setColumnAlias("branchName"); 
        //branch name is aggregated so the outer query can read it from the derived table
        selectQuery.addSelectColumn(branchName);
        // BRANCH_OFFICE_ID is in the inner GROUP BY, so it can be selected without an aggregate.
        selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "branchId"));
        
        DerivedTable derivedTable = new DerivedTable("innerQuery", selectQuery);
        SelectQuery outerQuery = new SelectQueryImpl(derivedTable);
        
        // Counting branchId counts the inner rows for the office, which is the number of distinct
        // users there.
        Column countColumn = (new Column(derivedTable.getTableAlias(),"branchId")).count();
        countColumn.setColumnAlias("SSPUserInstallationSummary.UserInstalledCount");
        countColumn.setDataType("BIGINT");
        
        // Each outer group holds a single office, so max simply yields that office's name.
        Column nameColumn = (new Column(derivedTable.getTableAlias(), "branchName")).maximum();
        nameColumn.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_NAME");
        nameColumn.setDataType("CHAR");
        
        outerQuery.addSelectColumn(nameColumn);
        outerQuery.addSelectColumn(countColumn);
        SortColumn sortColumn = new SortColumn(countColumn, isAscending);
        outerQuery.addSortColumn(sortColumn);
        
        List<Column> outergroupByList = new ArrayList<>();
        outergroupByList.add(new Column(derivedTable.getTableAlias(),"branchId","branchId"));
        GroupByClause outergroupByClause = new GroupByClause(outergroupByList);
        outerQuery.setGroupByClause(outergroupByClause);
        
        return outerQuery;
    }
    
    /**
     * Same two-level shape as getSSPUserInstallationSummary, but the inner query groups by office
     * and PACKAGE_ID. The outer count per office is therefore the number of distinct packages
     * installed there. Example: installs of p1, p1 and p2 in office B give two inner rows and a
     * count of 2. The passed selectQuery is modified in place and then wrapped.
     */
    public SelectQuery getSSPPackageInstallationSummary(SelectQuery selectQuery,long loginId,long customerId,List roFilter,List durationFilter, boolean isAscending) throws Exception {
        
        List<Column> groupByList;
        GroupByClause groupByClause;
        //groupby clause
        groupByList = new ArrayList<>();
        groupByList.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
        groupByList.add(new Column("SSPUsageReport", "PACKAGE_ID"));
        groupByClause = new GroupByClause(groupByList);
        selectQuery.setGroupByClause(groupByClause);
        
        Criteria mainTableCriteria = getSSPCommonCriteria(loginId,durationFilter);
        Criteria branchNameJoinCrit = new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
    
        if (CustomerInfoUtil.getInstance().isMSP() && DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
            branchNameJoinCrit= branchNameJoinCrit.and(new Criteria(new Column("BranchOfficeDetails", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL));
        }
        // Office scoping matches the user summary: filtered or mapped offices go through
        // getBranchOfficeFilter, and otherwise any office membership is accepted.
        if ((roFilter != null && !roFilter.isEmpty()) || DCCoreUserHandler.isUserMappedWithRO(loginId)) {
            selectQuery.addJoin(getBranchOfficeFilter(loginId, roFilter, mainTableCriteria));
        } else {
            mainTableCriteria = mainTableCriteria.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("BranchMemberResourceRel", "RESOURCE_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(new Join(Table.getTable("SSPUsageReport"), Table.getTable("BranchMemberResourceRel"),mainTableCriteria, Join.INNER_JOIN));
        }
        
        Join branchNameJoin = new Join(Table.getTable("BranchMemberResourceRel"), Table.getTable("BranchOfficeDetails"), branchNameJoinCrit, Join.INNER_JOIN);
        selectQuery.addJoin(branchNameJoin);
        
        Criteria managedStatusCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        managedStatusCrit = managedStatusCrit.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL));
        Join managedComputerJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("ManagedComputer"), managedStatusCrit, Join.INNER_JOIN);
        selectQuery.addJoin(managedComputerJoin);
        //select clause
        Column branchName = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME").maximum();
        branchName.setColumnAlias("branchName");
        //branch name is aggregated so the outer query can read it from the derived table
        selectQuery.addSelectColumn(branchName);
        selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID", "branchId"));
        
        DerivedTable derivedTable = new DerivedTable("innerQuery",selectQuery);
        SelectQuery outerQuery = new SelectQueryImpl(derivedTable);
        
        // Each inner row is one office-package pair, so this count is the number of packages per
        // office.
        Column countColumn = (new Column(derivedTable.getTableAlias(),"branchId")).count();
        countColumn.setColumnAlias("SSPPackageInstallationSummary.PkgInstalledCount");
        countColumn.setDataType("BIGINT");
        
        Column nameColumn = (new Column(derivedTable.getTableAlias(), "branchName")).maximum();
        nameColumn.setColumnAlias("BranchOfficeDetails.BRANCH_OFFICE_NAME");
        nameColumn.setDataType("CHAR");
        
        outerQuery.addSelectColumn(nameColumn);
        outerQuery.addSelectColumn(countColumn);
        SortColumn sortColumn = new SortColumn(countColumn, isAscending);
        outerQuery.addSortColumn(sortColumn);
        
        List<Column> outergroupByList = new ArrayList<>();
        outergroupByList.add(new Column(derivedTable.getTableAlias(),"branchId","branchId"));
        GroupByClause outergroupByClause = new GroupByClause(outergroupByList);
        outerQuery.setGroupByClause(outergroupByClause);
        
        return outerQuery;
    }
    
    /**
     * Ranks users by install count. The passed query, rooted at SSPUsageReport, is grouped by
     * USER_RESOURCE_ID, counts report rows and sorts highest first. Name and domain come from the
     * RESOURCE_TYPE 2 Resource row joined on USER_RESOURCE_ID. No row limit is set here. Example:
     * a user with four install rows in the window sorts above one with three.
     */
    public SelectQuery getSSPMostInstalledUsers(SelectQuery selectQuery,long loginId,long customerId,List roFilter,List durationFilter) throws Exception {
        List<Column> groupByList;
        GroupByClause groupByClause;
        //groupby clause
        groupByList = new ArrayList<>();
        groupByList.add(new Column("SSPUsageReport", "USER_RESOURCE_ID"));
        groupByClause = new GroupByClause(groupByList);
        selectQuery.setGroupByClause(groupByClause);
        
        Criteria mainTableCriteria = getSSPCommonCriteria(loginId,durationFilter);
        // The common criteria go into the Resource join's ON clause here, so getBranchOfficeFilter
        // below receives no extra criteria.
        mainTableCriteria = mainTableCriteria.and(new Criteria(new Column("Resource", "RESOURCE_TYPE"), 2, QueryConstants.EQUAL));
        mainTableCriteria = mainTableCriteria.and(new Criteria(new Column("SSPUsageReport", "USER_RESOURCE_ID"), new Column("Resource", "RESOURCE_ID"), QueryConstants.EQUAL));
        
        // The office scope and the MSP customer limit exclude each other. With an office filter or
        // remote office mapping, offices decide the scope. Otherwise an MSP All_Managed_Computer
        // login is limited by the user's Resource.CUSTOMER_ID.
        if ((roFilter != null && !roFilter.isEmpty()) || DCCoreUserHandler.isUserMappedWithRO(loginId)) {
            selectQuery.addJoin(getBranchOfficeFilter(loginId, roFilter, null));
        } else if (CustomerInfoUtil.getInstance().isMSP() && DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
            mainTableCriteria= mainTableCriteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL));
        }
        
        Join mainJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("Resource"), mainTableCriteria, Join.INNER_JOIN);
        selectQuery.addJoin(mainJoin);
        
        Criteria managedStatusCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        managedStatusCrit = managedStatusCrit.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL));
        
        Join managedComputerJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("ManagedComputer"), managedStatusCrit, Join.INNER_JOIN);
        selectQuery.addJoin(managedComputerJoin);
        
        Column countColumn = (new Column("SSPUsageReport", "SSP_USAGE_REPORT_ID")).count();
        countColumn.setColumnAlias("SSPMostInstalledUsers.InstalledCount");
        countColumn.setDataType("BIGINT");
        
        // Each group is one user, so max just yields that user's name and domain.
        Column userNameColumn = new Column("Resource","NAME").maximum();
        userNameColumn.setColumnAlias("Resource.NAME");
        
        Column domainNameColumn = new Column("Resource","DOMAIN_NETBIOS_NAME").maximum();
        domainNameColumn.setColumnAlias("Resource.DOMAIN_NETBIOS_NAME");
        
        selectQuery.addSelectColumn(userNameColumn);
        selectQuery.addSelectColumn(domainNameColumn);
        selectQuery.addSelectColumn(countColumn);
        SortColumn sortColumn = new SortColumn(countColumn, false);
        selectQuery.addSortColumn(sortColumn);
        
        return selectQuery;
        
    }
    
    /**
     * Ranks packages by install count. The passed query, rooted at SSPUsageReport, is joined to
     * SWPackage for the name, grouped by PACKAGE_ID and sorted by the count of report rows,
     * highest first. Office scoping comes first, with the MSP customer limit applied only when no
     * office scope is used, as in getSSPMostInstalledUsers. Here, though, the customer check goes
     * through the computer's Resource row.
     */
    public SelectQuery getSSPMostInstalledPackages(SelectQuery selectQuery,long loginId,long customerId,List roFilter,List durationFilter) throws Exception {
        List<Column> groupByList;
        GroupByClause groupByClause;
        // groupby clause
        groupByList = new ArrayList<>();
        groupByList.add(new Column("SSPUsageReport", "PACKAGE_ID"));
        groupByClause = new GroupByClause(groupByList);
        selectQuery.setGroupByClause(groupByClause);
        
        Criteria mainTableCriteria = getSSPCommonCriteria(loginId,durationFilter);
        
        mainTableCriteria = mainTableCriteria.and(new Criteria(new Column("SSPUsageReport", "PACKAGE_ID"), new Column("SWPackage", "PACKAGE_ID"), QueryConstants.EQUAL));
       
        Join mainJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("SWPackage"), mainTableCriteria, Join.INNER_JOIN);
        selectQuery.addJoin(mainJoin);
        
        if((roFilter != null && !roFilter.isEmpty()) || DCCoreUserHandler.isUserMappedWithRO(loginId)) {
            selectQuery.addJoin(getBranchOfficeFilter(loginId, roFilter, null));
        } else if (CustomerInfoUtil.getInstance().isMSP() && DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
            //restrict to computers of the selected customer
            Criteria custCriteria = new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
            // The computer's Resource row is matched on COMPUTER_RESOURCE_ID with RESOURCE_TYPE 1,
            // the same type getComputersForCustomer reads.
            custCriteria = custCriteria.and(new Criteria(new Column("Resource","RESOURCE_TYPE"),1,QueryConstants.EQUAL));
            custCriteria = custCriteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            Join pkgToCustJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("Resource"), custCriteria, Join.INNER_JOIN);
            selectQuery.addJoin(pkgToCustJoin);
        }
        
        Criteria managedStatusCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        managedStatusCrit = managedStatusCrit.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL));
        
        Join managedComputerJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("ManagedComputer"), managedStatusCrit, Join.INNER_JOIN);
        selectQuery.addJoin(managedComputerJoin);
        
        Column packageName = new Column("SWPackage","PACKAGE_NAME").maximum();
        packageName.setColumnAlias("SWPackage.PACKAGE_NAME");
        
        Column countColumn = (new Column("SSPUsageReport", "SSP_USAGE_REPORT_ID")).count();
        countColumn.setColumnAlias("SSPMostInstalledPackages.InstalledCount");
        countColumn.setDataType("BIGINT");
        
        selectQuery.addSelectColumn(packageName);
        selectQuery.addSelectColumn(countColumn);
        SortColumn sortColumn = new SortColumn(countColumn,false);
        selectQuery.addSortColumn(sortColumn);
        return selectQuery;
    }
    
    /**
     * Builds one row per branch office holding the summed ACTION_DURATION and the number of
     * install rows, optionally for a single packageId. The passed query must be rooted at
     * SSPUsageReport and is modified in place. Office scoping, the MSP customer limit and the
     * ManagedComputer status filter follow getSSPUserInstallationSummary. Sorting by
     * "totalCostSaved", in any case, orders by the duration sum in sortOrder. Any other column, or
     * a missing column or order, orders by office name ascending.
     */
    public SelectQuery getSSPRoiSummary(SelectQuery selectQuery, long loginId, long customerId, List roFilter, List durationFilter, Long packageId, String sortColumn, Boolean sortOrder) throws Exception {
            
            List<Column> groupByList;
            GroupByClause groupByClause;

            // groupby clause
            groupByList = new ArrayList<>();
            groupByList.add(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            groupByClause = new GroupByClause(groupByList);
            selectQuery.setGroupByClause(groupByClause);

            Criteria mainTableCriteria = getSSPCommonCriteria(loginId, durationFilter);
            Criteria branchNameJoinCrit = new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL);

            // Chosen specific package from dropdown
            if (packageId != null) {
                // The package filter joins the common criteria, which end up in the ON clause of
                // the first office join on either branch below.
                mainTableCriteria = mainTableCriteria.and(new Criteria(new Column("SSPUsageReport", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
            }

            if (CustomerInfoUtil.getInstance().isMSP() && DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer")) {
                // restrict branch offices to the selected customer
                branchNameJoinCrit = branchNameJoinCrit.and(new Criteria(new Column("BranchOfficeDetails", "CUSTOMER_ID"), customerId,QueryConstants.EQUAL));
            }
            if ((roFilter != null && !roFilter.isEmpty()) || DCCoreUserHandler.isUserMappedWithRO(loginId)) {
                selectQuery.addJoin(getBranchOfficeFilter(loginId, roFilter, mainTableCriteria));
            } else {
                // join branch member table to map computers to their branch offices
                mainTableCriteria = mainTableCriteria.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("BranchMemberResourceRel", "RESOURCE_ID"), QueryConstants.EQUAL));
                selectQuery.addJoin(new Join(Table.getTable("SSPUsageReport"), Table.getTable("BranchMemberResourceRel"),mainTableCriteria, Join.INNER_JOIN));
            }

            Join branchNameJoin = new Join(Table.getTable("BranchMemberResourceRel"), Table.getTable("BranchOfficeDetails"), branchNameJoinCrit, Join.INNER_JOIN);
            selectQuery.addJoin(branchNameJoin);

            Criteria managedStatusCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
            managedStatusCrit = managedStatusCrit.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL));
            Join managedComputerJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("ManagedComputer"), managedStatusCrit, Join.INNER_JOIN);
            selectQuery.addJoin(managedComputerJoin);

            Column nameColumn = new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME").maximum();
            nameColumn.setColumnAlias( "BranchOfficeDetails.BRANCH_OFFICE_NAME"); 
            
            Column timeSavedColumn = (new Column("SSPUsageReport", "ACTION_DURATION")).summation();
            timeSavedColumn.setColumnAlias("SSPRoiSummary.TOTAL_TIME_SAVED");

            // The sum and the count run over the same filtered rows, so TICKET_COUNT is the number
            // of install reports summed into TOTAL_TIME_SAVED.
            Column ticketSavedColumn = (new Column("SSPUsageReport", "SSP_USAGE_REPORT_ID")).count();
            ticketSavedColumn.setColumnAlias("SSPRoiSummary.TICKET_COUNT");
  
            selectQuery.addSelectColumn(nameColumn);
            selectQuery.addSelectColumn(timeSavedColumn);
            selectQuery.addSelectColumn(ticketSavedColumn);
        
            if (sortColumn != null && sortOrder != null) {
                // No cost column exists in this query, so a totalCostSaved sort is carried out on
                // the summed duration.
                if (sortColumn.equalsIgnoreCase("totalCostSaved")) {
                    selectQuery.addSortColumn(new SortColumn(timeSavedColumn, sortOrder));
                } else {
                    // Any other sort column orders by office name
                    selectQuery.addSortColumn(new SortColumn(nameColumn, true));
                }
            } else {
                // By default base the order on office name
                selectQuery.addSortColumn(new SortColumn(nameColumn, true));
            }
            return selectQuery;
    }

    /**
     * Builds a per-month trend of how many distinct packages were installed, for postgres or
     * mssql. The inner query filters install rows by duration, custom-group computers, office or
     * customer scope and ManagedComputer status 61. It groups them by month on postgres, or by
     * year and month on mssql, plus PACKAGE_ID. The outer query counts those rows per month,
     * labels each month as text and sorts by month. Example: one month in which p1 and p2 were
     * installed five times in all gives two inner rows and a count of 2.
     */
    public SelectQuery getPackageMonthlyTrend(long loginId, long customerId, List roFilter, List durationFilter) throws Exception {

        String timeZoneID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID();
        // The first three characters of the user zone's offset text are dropped; the rest is split
        // into a sign and a time part, then rebuilt below for the database date functions.
        String offset = TimezoneUtil.getTimeZone(timeZoneID).getOffset().substring(3); //time difference from GMT
        String signPart = offset.substring(0, 1);

        // the offset sign is inverted for postgres db.
        if (DBUtil.getActiveDBName().equalsIgnoreCase("postgres")) {
            signPart = signPart.equalsIgnoreCase("+") ? "-" : "+";
        }

        String timepart = offset.substring(1);
        // A four-character time part gets a leading zero, making it five characters.
        timepart = timepart.length() == 4 ? ("0" + timepart) : timepart;
        offset = signPart + timepart;
        //common criteria
        //Installation action type
        Criteria mainCriteria = new Criteria(Column.getColumn("SSPUsageReport", "ACTION_TYPE"), installAction, QueryConstants.EQUAL);
        // Duration filter
        if ((durationFilter != null) && (!durationFilter.isEmpty())) {
            // Same window as getDurationCriteria, built inline; the filter needs at least one
            // element.
            Timestamp durationFromTime = longToTimestamp(getStartTimeForFilter(durationFilter));
            Timestamp durationToTime = longToTimestamp(getEndTimeForFilter(durationFilter));
            mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("SSPUsageReport", "ACTION_LAUNCH_TIME"), new Timestamp[]{durationFromTime, durationToTime}, QueryConstants.BETWEEN));
        }
        // user determined by custom group
        if (DCCoreUserHandler.isUserMappedWithCustomGroup(loginId)) {
            List computerList = getComputersListForUser(loginId);
            mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("SSPUsageReport", "COMPUTER_RESOURCE_ID"), computerList.toArray(), QueryConstants.IN));
        }
        // additional join based on role manage all computers(MSP edition)
        Join additionalJoin = null;
        // The MSP customer join applies only when there is no office filter. With a filter, the
        // filter decides; without one, logins mapped to remote offices are limited to their own
        // offices. A login matching none of these is limited only by its computers belonging to
        // some office.
        if (CustomerInfoUtil.getInstance().isMSP() && DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer") && (roFilter == null || roFilter.isEmpty())) {
            Criteria custCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            custCriteria = custCriteria.and(new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
            additionalJoin = new Join(Table.getTable("BranchMemberResourceRel"), Table.getTable("BranchOfficeDetails"), custCriteria, Join.INNER_JOIN);
        } else if (roFilter != null && !roFilter.isEmpty()) { // criteria based on remote office filter
            mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), roFilter.toArray(), QueryConstants.IN));
        } else { // criteria based on user remote office mapping
            boolean isRO = DCCoreUserHandler.isUserMappedWithRO(loginId);
            if (isRO) {
                List branchIds = getRemoteOfficeIDsForUser(-1, loginId);
                mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchIds.toArray(), QueryConstants.IN));
            }
        }
        //Computer inner join
        mainCriteria = mainCriteria.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("BranchMemberResourceRel", "RESOURCE_ID"), QueryConstants.EQUAL));
        // The scoping criteria sit in the ON clause of this inner join, so rows failing them are
        // dropped before grouping.
        Join mainJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("BranchMemberResourceRel"), mainCriteria, Join.INNER_JOIN);
        //only computers with managed status 61
        Criteria liveComputers = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        liveComputers = liveComputers.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL));
        Join liveComputersJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("ManagedComputer"), liveComputers, Join.INNER_JOIN);
        // internal query
        SelectQuery subSQ = new SelectQueryImpl(Table.getTable("SSPUsageReport"));
        subSQ.addJoin(mainJoin);
        if (additionalJoin != null) {
            subSQ.addJoin(additionalJoin);
        }
        subSQ.addJoin(liveComputersJoin);
        // Select column
        List grpList = new ArrayList();
        Column monthCol = null;
        Column yearCol = null;
        // Postgres yields one DATE-typed month column, while mssql yields separate numeric year
        // and month columns; no other database builds a month column here.
        if (DBUtil.getActiveDBName().equalsIgnoreCase("postgres")) {
            monthCol = Column.createFunction("EXTRACT_YEAR_FROM_DATE", new Object[]{"month", Column.getColumn("SSPUsageReport", "ACTION_LAUNCH_TIME"), offset});
            monthCol.setDataType("DATE");
            monthCol.setColumnAlias("month1");
            subSQ.addSelectColumn(monthCol);
            grpList.add(monthCol);
        } else if (DBUtil.getActiveDBName().equalsIgnoreCase("mssql")) {
            yearCol = Column.createFunction("EXTRACT_YEAR_FROM_DATE", new Object[]{Column.getColumn("SSPUsageReport", "ACTION_LAUNCH_TIME"), offset});
            yearCol.setDataType("BIGINT");
            yearCol.setColumnAlias("year1");
            monthCol = Column.createFunction("EXTRACT_MONTH_FROM_DATE", new Object[]{Column.getColumn("SSPUsageReport", "ACTION_LAUNCH_TIME"), offset});
            monthCol.setDataType("BIGINT");
            monthCol.setColumnAlias("month1");
            subSQ.addSelectColumn(yearCol);
            subSQ.addSelectColumn(monthCol);
            grpList.add(yearCol);
            grpList.add(monthCol);
        }
        // Grouping by PACKAGE_ID as well makes each inner row one package in one month.
        grpList.add(Column.getColumn("SSPUsageReport", "PACKAGE_ID"));
        //group By clause
        GroupByClause grpBy = new GroupByClause(grpList);
        subSQ.setGroupByClause(grpBy);
        //Outer query
        DerivedTable dtab = new DerivedTable("INN", subSQ);
        SelectQuery selectQuery = new SelectQueryImpl(dtab);
        //select columns in outer query
        Column monthOuterCol = null;
        Column yearOuterCol = null;
        List groupbyList = new ArrayList();
        if (DBUtil.getActiveDBName().equalsIgnoreCase("postgres")) {
            monthOuterCol = Column.getColumn(dtab.getTableAlias(), monthCol.getColumnAlias());
            // TO_CHAR with the MON pattern gives a short month label for the grouped month column.
            Column monthStrCol = Column.createFunction("TO_CHAR", new Object[]{monthOuterCol, "MON"});
            monthStrCol.setDataType("CHAR");
            selectQuery.addSelectColumn(monthStrCol);
            groupbyList.add(monthOuterCol);
        } else if (DBUtil.getActiveDBName().equalsIgnoreCase("mssql")) {
            yearOuterCol = Column.getColumn(dtab.getTableAlias(), yearCol.getColumnAlias());
            monthOuterCol = Column.getColumn(dtab.getTableAlias(), monthCol.getColumnAlias());
            Column monthStrCol = Column.createFunction("MONTH_FROM_INT", new Object[]{monthOuterCol});
            monthStrCol.setDataType("CHAR");
            selectQuery.addSelectColumn(monthStrCol);
            groupbyList.add(yearOuterCol);
            groupbyList.add(monthOuterCol);
        }
        // Counting the month column counts inner rows, which is the number of distinct packages in
        // each month.
        Column countColumn = (Column.getColumn(dtab.getTableAlias(), monthOuterCol.getColumnAlias())).count();
        selectQuery.addSelectColumn(countColumn);
        GroupByClause groupBy = new GroupByClause(groupbyList);
        selectQuery.setGroupByClause(groupBy);
        // On mssql, rows are ordered by year and then month; on postgres, by the month column
        // alone.
        if (yearOuterCol != null) {
            selectQuery.addSortColumn(new SortColumn(yearOuterCol, true));
        }
        selectQuery.addSortColumn(new SortColumn(monthOuterCol, true));
        return selectQuery;
    }

    /**
     * Mirrors getPackageMonthlyTrend but counts distinct users per month, with an optional
     * packageId filter; the inner query groups by USER_RESOURCE_ID instead of PACKAGE_ID. Example:
     * a month in which u1 installed three times and u2 once gives two inner rows and a count of 2.
     */
    public SelectQuery getUserMonthlyTrend(long loginId, long customerId, Long packageId, List roFilter, List durationFilter) throws Exception {

        String timeZoneID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZoneID();
        String offset = TimezoneUtil.getTimeZone(timeZoneID).getOffset().substring(3); //time difference from GMT
        String signPart = offset.substring(0, 1);

        // the offset sign is inverted for postgres db.
        if (DBUtil.getActiveDBName().equalsIgnoreCase("postgres")) {
            signPart = signPart.equalsIgnoreCase("+") ? "-" : "+";
        }

        String timepart = offset.substring(1);
        timepart = timepart.length() == 4 ? ("0" + timepart) : timepart;
        offset = signPart + timepart;
        //common criteria
        //Installation action type
        Criteria mainCriteria = new Criteria(Column.getColumn("SSPUsageReport", "ACTION_TYPE"), installAction, QueryConstants.EQUAL);
        // Duration filter
        if ((durationFilter != null) && (!durationFilter.isEmpty())) {
            Timestamp durationFromTime = longToTimestamp(getStartTimeForFilter(durationFilter));
            Timestamp durationToTime = longToTimestamp(getEndTimeForFilter(durationFilter));
            mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("SSPUsageReport", "ACTION_LAUNCH_TIME"), new Timestamp[]{durationFromTime, durationToTime}, QueryConstants.BETWEEN));
        }
        // package filter
        if (packageId != null) {
            // packageId narrows the rows before grouping, so the trend then counts users of that
            // one package per month.
            mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("SSPUsageReport", "PACKAGE_ID"),packageId, QueryConstants.EQUAL));
        }
        // user determined by custom group
        if (DCCoreUserHandler.isUserMappedWithCustomGroup(loginId)) {
            List computerList = getComputersListForUser(loginId);
            mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("SSPUsageReport", "COMPUTER_RESOURCE_ID"), computerList.toArray(), QueryConstants.IN));
        }
        // additional join based on role manage all computers(MSP edition)
        Join additionalJoin = null;
        // The office scope follows the same order of precedence as getPackageMonthlyTrend.
        if (CustomerInfoUtil.getInstance().isMSP() && DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer") && (roFilter == null || roFilter.isEmpty())) {
            Criteria custCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            custCriteria = custCriteria.and(new Criteria(new Column("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
            additionalJoin = new Join(Table.getTable("BranchMemberResourceRel"), Table.getTable("BranchOfficeDetails"), custCriteria, Join.INNER_JOIN);
        } else if (roFilter != null && !roFilter.isEmpty()) { // criteria based on remote office filter
            mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), roFilter.toArray(), QueryConstants.IN));
        } else { // criteria based on user remote office mapping
            boolean isRO = DCCoreUserHandler.isUserMappedWithRO(loginId);
            if (isRO) {
                List branchIds = getRemoteOfficeIDsForUser(-1, loginId);
                mainCriteria = mainCriteria.and(new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"), branchIds.toArray(), QueryConstants.IN));
            }
        }
        //Computer inner join
        mainCriteria = mainCriteria.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("BranchMemberResourceRel", "RESOURCE_ID"), QueryConstants.EQUAL));
        Join mainJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("BranchMemberResourceRel"), mainCriteria, Join.INNER_JOIN);
        //only computers with managed status 61
        Criteria liveComputers = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), QueryConstants.EQUAL);
        liveComputers = liveComputers.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL));
        Join liveComputersJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("ManagedComputer"), liveComputers, Join.INNER_JOIN);
        // internal query
        SelectQuery subSQ = new SelectQueryImpl(Table.getTable("SSPUsageReport"));
        subSQ.addJoin(mainJoin);
        if (additionalJoin != null) {
            subSQ.addJoin(additionalJoin);
        }
        subSQ.addJoin(liveComputersJoin);
        // Select column
        List grpList = new ArrayList();
        Column monthCol = null;
        Column yearCol = null;
        if (DBUtil.getActiveDBName().equalsIgnoreCase("postgres")) {
            monthCol = Column.createFunction("EXTRACT_YEAR_FROM_DATE", new Object[]{"month", Column.getColumn("SSPUsageReport", "ACTION_LAUNCH_TIME"), offset});
            monthCol.setDataType("DATE");
            monthCol.setColumnAlias("month1");
            subSQ.addSelectColumn(monthCol);
            grpList.add(monthCol);
        } else if (DBUtil.getActiveDBName().equalsIgnoreCase("mssql")) {
            yearCol = Column.createFunction("EXTRACT_YEAR_FROM_DATE", new Object[]{Column.getColumn("SSPUsageReport", "ACTION_LAUNCH_TIME"), offset});
            yearCol.setDataType("BIGINT");
            yearCol.setColumnAlias("year1");
            monthCol = Column.createFunction("EXTRACT_MONTH_FROM_DATE", new Object[]{Column.getColumn("SSPUsageReport", "ACTION_LAUNCH_TIME"), offset});
            monthCol.setDataType("BIGINT");
            monthCol.setColumnAlias("month1");
            subSQ.addSelectColumn(yearCol);
            subSQ.addSelectColumn(monthCol);
            grpList.add(yearCol);
            grpList.add(monthCol);
        }
        // Grouping by USER_RESOURCE_ID makes each inner row one user in one month.
        grpList.add(Column.getColumn("SSPUsageReport", "USER_RESOURCE_ID"));
        //group By clause
        GroupByClause grpBy = new GroupByClause(grpList);
        subSQ.setGroupByClause(grpBy);
        //Outer query
        DerivedTable dtab = new DerivedTable("INN", subSQ);
        SelectQuery selectQuery = new SelectQueryImpl(dtab);
        //select columns in outer query
        Column monthOuterCol = null;
        Column yearOuterCol = null;
        List groupbyList = new ArrayList();
        if (DBUtil.getActiveDBName().equalsIgnoreCase("postgres")) {
            monthOuterCol = Column.getColumn(dtab.getTableAlias(), monthCol.getColumnAlias());
            Column monthStrCol = Column.createFunction("TO_CHAR", new Object[]{monthOuterCol, "MON"});
            monthStrCol.setDataType("CHAR");
            selectQuery.addSelectColumn(monthStrCol);
            groupbyList.add(monthOuterCol);
        } else if (DBUtil.getActiveDBName().equalsIgnoreCase("mssql")) {
            yearOuterCol = Column.getColumn(dtab.getTableAlias(), yearCol.getColumnAlias());
            monthOuterCol = Column.getColumn(dtab.getTableAlias(), monthCol.getColumnAlias());
            Column monthStrCol = Column.createFunction("MONTH_FROM_INT", new Object[]{monthOuterCol});
            monthStrCol.setDataType("CHAR");
            selectQuery.addSelectColumn(monthStrCol);
            groupbyList.add(yearOuterCol);
            groupbyList.add(monthOuterCol);
        }
        // This count therefore gives the number of distinct installing users per month.
        Column countColumn = (Column.getColumn(dtab.getTableAlias(), monthOuterCol.getColumnAlias())).count();
        selectQuery.addSelectColumn(countColumn);
        GroupByClause groupBy = new GroupByClause(groupbyList);
        selectQuery.setGroupByClause(groupBy);
        if (yearOuterCol != null) {
            selectQuery.addSortColumn(new SortColumn(yearOuterCol, true));
        }
        selectQuery.addSortColumn(new SortColumn(monthOuterCol, true));
        return selectQuery;
    }
}
