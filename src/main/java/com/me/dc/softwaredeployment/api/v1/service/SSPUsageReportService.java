/*
 * Builds the data behind the self-service portal usage dashboards from installation records and
 * per-customer or per-package summary tables, returning lists and maps of counts, percentages,
 * formatted saved time and cost. The seven methods that run SQL through RelationalAPI share one
 * pattern: a helper builds a filtered SelectQuery, columns are read by position, failures are
 * logged rather than thrown, and the dataset and connection are closed in finally. The published
 * and installed package lists feed the publish status, package counts and publish hint.
 * dashboardPDF reuses the report queries to set view flags before streaming a PDF, and
 * updateRoiSummaryTables rewrites stored costs from the customer's ROI rate.
 */
package com.me.dc.softwaredeployment.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.softwaredeployment.core.SSPUsageReportUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.report.PersistenceUtil;
import com.me.ems.report.ReportGenerator;
import com.me.ems.report.ReportUtils;
import com.me.ems.report.pdf.itext.PDFiTextUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

public class SSPUsageReportService {

    /**
     * Static and given a fixed name, so every instance of this service writes to the same named
     * logger.
     */
    private static Logger logger = Logger.getLogger("SSPUsageReportLogger");
    /**
     * Builds the filtered SelectQuery objects for the usage tables and formats seconds and cost
     * values into maps; each service instance holds its own helper.
     */
    private SSPUsageReportUtils sspUsageReportUtils = new SSPUsageReportUtils();
    /**
     * Supplies the customer's ROI currency and per-row cost; an empty currency string is what
     * switches cost output to "--" in the methods below.
     */
    private RoiCostSSPSettings roiCostSSPSettings = new RoiCostSSPSettings();

    /**
     * Returns one map per user row, with string userName, domainNetbiosName and count, in the
     * order the query yields. The query itself is paged with a Range only when both offset and
     * limit are given; otherwise all rows come back. Any SQL, query construction or other failure
     * is logged, not rethrown, and the rows collected before it are returned, so callers get an
     * empty or short list rather than an exception.
     */
    public List<Hashtable> mostInstalledUsers(long customerId, long loginId, List roFilter, List durationFilter, Integer offset, Integer limit) throws Exception {
        logger.log(Level.INFO, "Retrieving data for Users with the most installation for customerID:" + customerId);

        List<Hashtable> returnList = new ArrayList<Hashtable>();
        // Starts from a fresh SelectQueryImpl on SSPUsageReport and lets the utility add the
        // joins, the roFilter and durationFilter conditions, and the scoping by loginId and
        // customerId.
        SelectQuery selectQuery = this.sspUsageReportUtils.getSSPMostInstalledUsers(new SelectQueryImpl(new Table("SSPUsageReport")), loginId, customerId, roFilter, durationFilter);
        // Paging is pushed into the query here, unlike the two remote-office methods, which read
        // every row and page in Java.
        if (offset != null && limit != null) {
            Range range = new Range(offset, limit);
            selectQuery.setRange(range);
        }

        logger.log(Level.FINE, "Getting connection & executing query to retrieve data for Users with most installation");

        Connection connection = null;
        DataSet dataSet = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();

        try {
            // The connection is opened inside try, so a failure to get one is logged like any
            // other error and the finally block runs with connection still null.
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            logger.log(Level.FINE, "Iterating through dataset for Users with most installation");

            // Columns are read by position (1 user name, 2 domain NetBIOS name, 3 install count),
            // so this must stay in step with the select order built by getSSPMostInstalledUsers.
            // All three values are stored as strings.
            while (dataSet.next()) {
                Hashtable<String, Object> map = new Hashtable<String, Object>();
                map.put("userName", dataSet.getValue(1).toString());
                map.put("domainNetbiosName", dataSet.getValue(2).toString());
                map.put("count", dataSet.getValue(3).toString());
                returnList.add(map);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException while getting Users with most installation. Message :: " + e.getMessage(), e);
        } catch (QueryConstructionException e) {
            logger.log(Level.SEVERE, "QueryConstructionException while getting Users with most installation. Message :: " + e.getMessage(), e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting Users with most installation. Message :: " + e.getMessage(), e);
        } finally {
            // The dataset is closed before the connection that produced it; each close has its own
            // try, so a failure closing the dataset still lets the connection close.
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error in closing dataset while getting Users with most installation. Message :: " + e.getMessage(), e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error in closing connection while getting Users with most installation. Message :: " + e.getMessage(), e);
                }
            }
        }
        return returnList;
    }

    /**
     * Returns one map per package with packageName and a Long count, plus usageInPercentage when
     * the counts add up to a non-zero value. Paging, when offset and limit are both set, is
     * applied in the query, so the percentage base is the total of the returned page only, not of
     * all packages. Errors are logged and the list built so far is returned.
     */
    public List<Hashtable> mostInstalledPackages(long customerId, long loginId, List roFilter, List durationFilter, Integer offset, Integer limit) throws Exception {
        logger.log(Level.INFO, "Retrieving data for the most installed packages for customer : " + customerId);

        List<Hashtable> returnList = new ArrayList<Hashtable>();
        SelectQuery selectQuery = this.sspUsageReportUtils.getSSPMostInstalledPackages(new SelectQueryImpl(new Table("SSPUsageReport")), loginId, customerId, roFilter, durationFilter);
        if (offset != null && limit != null) {
            Range range = new Range(offset, limit);
            selectQuery.setRange(range);
        }

        logger.log(Level.FINE, "Getting connection & executing query to retrieve data for Packages with most installation");

        Connection connection = null;
        DataSet dataSet = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();

        try {
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            logger.log(Level.FINE, "Iterating through dataset for Packages with most installation");

            // Running total of the counts on the returned rows; it becomes the denominator for
            // every package's percentage.
            Long recordSum = 0L;

            while (dataSet.next()) {
                Hashtable<String, Object> map = new Hashtable<String, Object>();
                map.put("packageName", dataSet.getValue(1).toString());
                // The count stays a Long here, unlike the string counts in mostInstalledUsers,
                // because it is summed and passed to calculatePercentage; a column value that is
                // not a Long fails the cast and ends the loop through the generic catch.
                map.put("count", ((Long) dataSet.getValue(2)));
                recordSum = recordSum + (Long) dataSet.getValue(2);
                returnList.add(map);
            }

            // Skipped when the sum is 0, so the percentage helper is never given a zero total; in
            // that case no map gets usageInPercentage.
            if (!returnList.isEmpty() && recordSum != 0) {
                long finalSum = recordSum;
                // The maps are changed in place by put; collect only makes the lazy stream run its
                // map step, and the collected list is dropped. finalSum copies the total because
                // the lambda needs an effectively final local. Example: counts 30 and 10 give
                // finalSum 40, and each entry is passed its own count together with 40.
                returnList.stream().map(e -> e.put("usageInPercentage", this.sspUsageReportUtils.calculatePercentage(((Long) e.get("count")), finalSum))).collect(Collectors.toList());
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException while getting Packages with most installation. Message :: " + e.getMessage(), e);
        } catch (QueryConstructionException e) {
            logger.log(Level.SEVERE, "QueryConstructionException while getting Packages with most installation. Message :: " + e.getMessage(), e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting Packages with most installation. Message :: " + e.getMessage(), e);
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error in closing dataset while getting Packages with most installation. Message :: " + e.getMessage(), e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error in closing connection while getting Packages with most installation. Message :: " + e.getMessage(), e);
                }
            }
        }
        return returnList;
    }

    /**
     * Returns one map per remote office with branchOfficeName, a Long count and usageInPercentage
     * relative to the largest count; isAscending goes to the query builder for the sort order. The
     * query is not paged: every row is read so the maximum is taken across all offices, and the
     * offset/limit window is applied while iterating. Errors are logged and the list built so far
     * is returned.
     */
    public List<Hashtable> userCountInRemoteOffice(long customerId, long loginId, Integer offset, Integer limit, List roFilter, List durationFilter, boolean isAscending) throws Exception {
        logger.log(Level.INFO, "Retrieving data for users installation count per remote office for customerID:" + customerId);

        List<Hashtable> returnList = new ArrayList<Hashtable>();
        SelectQuery selectQuery = this.sspUsageReportUtils.getSSPUserInstallationSummary(new SelectQueryImpl(new Table("SSPUsageReport")), loginId, customerId, roFilter, durationFilter, isAscending);
        logger.log(Level.FINE, "Getting connection & executing query to retrieve data for users installation count per remote office");

        Connection connection = null;
        DataSet dataSet = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();

        // limit becomes the last row number to include
        if (offset != null && limit != null) {
            // Example: offset 11 and limit 10 give limit 20, so rows 11 through 20 are kept;
            // offset 1 and limit 5 keep rows 1 to 5.
            limit = offset + limit - 1;
        }

        try {
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            logger.log(Level.FINE, "Iterating through dataset for users installation count per remote office.");

            // Row positions are 1-based, matching offset as the first row to keep.
            long rownum = 1;
            long maxValue = 0;
            // The maximum is updated on every row, including rows outside the requested window, so
            // percentages on a later page are still scaled against the overall top office.
            while (dataSet.next()) {
                long count = ((Long) dataSet.getValue(2));
                if (maxValue < count) {
                    maxValue = count;
                }

                // With both bounds null every row is kept; otherwise only rows whose 1-based
                // position falls inside offset..limit are added.
                if ((offset == null && limit == null) || (rownum >= offset && rownum <= limit)) {
                    Hashtable<String, Object> map = new Hashtable<String, Object>();
                    map.put("branchOfficeName", dataSet.getValue(1).toString());
                    map.put("count", count);
                    returnList.add(map);
                }
                rownum++;
            }

            // A maximum of 0 means every count is 0, so no percentage is added and no division by
            // zero happens.
            if (!returnList.isEmpty() && maxValue != 0) {
                long finalMaxValue = maxValue;
                returnList.stream().map(e -> {
                    // Example: counts 40, 25 and 10 with a maximum of 40 give 100.0, 62.5 and
                    // 25.0. Going through Double.toString into BigDecimal and rounding HALF_UP to
                    // two places turns 33.333... into 33.33 and 66.666... into 66.67.
                    double usage = ((double) ((Long) e.get("count")) / finalMaxValue) * 100;
                    double value = new BigDecimal(Double.toString(usage)).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    return e.put("usageInPercentage", value);
                }).collect(Collectors.toList());
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException while getting users installation count per remote office. Message :: " + e.getMessage(), e);
        } catch (QueryConstructionException e) {
            logger.log(Level.SEVERE, "QueryConstructionException while getting users installation count per remote office. Message :: " + e.getMessage(), e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting users installation count per remote office. Message :: " + e.getMessage(), e);
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error in closing dataset while getting users installation count per remote office. Message :: " + e.getMessage(), e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error in closing connection while getting users installation count per remote office. Message :: " + e.getMessage(), e);
                }
            }
        }
        return returnList;
    }

    /**
     * Same in-Java paging, overall maximum and percentage scheme as userCountInRemoteOffice, but
     * the rows come from getSSPPackageInstallationSummary, so each office's count is of package
     * installations; the returned maps use the same keys.
     */
    public List<Hashtable> packageCountInRemoteOffice(long customerId, long loginId, Integer offset, Integer limit, List roFilter, List durationFilter, boolean isAscending) throws Exception {
        logger.log(Level.INFO, "Retrieving data for packages installation count per remote office for customerID:" + customerId);

        List<Hashtable> returnList = new ArrayList<Hashtable>();
        SelectQuery selectQuery = this.sspUsageReportUtils.getSSPPackageInstallationSummary(new SelectQueryImpl(new Table("SSPUsageReport")), loginId, customerId, roFilter, durationFilter, isAscending);
        logger.log(Level.FINE, "Getting connection & executing query to retrieve data for packages installation count per remote office.");

        Connection connection = null;
        DataSet dataSet = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();

        // limit becomes the last row number to include
        if (offset != null && limit != null) {
            limit = offset + limit - 1;
        }

        try {
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            logger.log(Level.FINE, "Iterating through dataset for packages installation count per remote office.");

            long rownum = 1;
            long maxValue = 0;
            while (dataSet.next()) {
                // Column 2 must be a Long; it feeds both the maximum and the stored count.
                long count = ((Long) dataSet.getValue(2));
                if (maxValue < count) {
                    maxValue = count;
                }

                if ((offset == null && limit == null) || (rownum >= offset && rownum <= limit)) {
                    Hashtable<String, Object> map = new Hashtable<String, Object>();
                    map.put("branchOfficeName", dataSet.getValue(1).toString());
                    map.put("count", count);
                    returnList.add(map);
                }
                rownum++;
            }

            if (!returnList.isEmpty() && maxValue != 0) {
                long finalMaxValue = maxValue;
                // Same two-place HALF_UP rounding; for example a count of 1 against a maximum of 3
                // gives 33.33.
                returnList.stream().map(e -> {
                    double usage = ((double) ((Long) e.get("count")) / finalMaxValue) * 100;
                    double value = new BigDecimal(Double.toString(usage)).setScale(2, RoundingMode.HALF_UP).doubleValue();
                    return e.put("usageInPercentage", value);
                }).collect(Collectors.toList());
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException while getting packages installation count per remote office. Message :: " + e.getMessage(), e);
        } catch (QueryConstructionException e) {
            logger.log(Level.SEVERE, "QueryConstructionException while getting packages installation count per remote office. Message :: " + e.getMessage(), e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting packages installation count per remote office. Message :: " + e.getMessage(), e);
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error in closing dataset while getting packages installation count per remote office. Message :: " + e.getMessage(), e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error in closing connection while getting packages installation count per remote office. Message :: " + e.getMessage(), e);
                }
            }
        }
        return returnList;
    }

    /**
     * Returns a map from the first column's string value to a Long installation count;
     * LinkedHashMap keeps the row order produced by getPackageMonthlyTrend. Here the whole query,
     * including its base table, is built by the utility. Errors are logged and the map built so
     * far is returned.
     */
    public LinkedHashMap<String, Long> packageMonthlyInstallationTrend(long customerId, long loginId, List roFilter, List durationFilter) throws Exception {
        logger.log(Level.INFO, "Retrieving data for package monthly installation trend - - main dashboard for customerID:" + customerId);

        LinkedHashMap<String, Long> hashMap = new LinkedHashMap<String, Long>();
        SelectQuery selectQuery = this.sspUsageReportUtils.getPackageMonthlyTrend(loginId, customerId, roFilter, durationFilter);

        logger.log(Level.FINE, "Getting connection & executing query to retrieve data for package monthly installation trend");

        Connection connection = null;
        DataSet dataSet = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();

        try {
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            logger.log(Level.FINE, "Iterating through dataset for package monthly installation trend");

            while (dataSet.next()) {
                // The count goes through toString and parseLong, so any numeric column type is
                // accepted; a repeated key overwrites the earlier count but keeps its first
                // position in the map.
                hashMap.put(dataSet.getValue(1).toString(), (Long.parseLong(dataSet.getValue(2).toString())));
            }

        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException while getting package monthly installation trend. Message :: " + e.getMessage(), e);
        } catch (QueryConstructionException e) {
            logger.log(Level.SEVERE, "QueryConstructionException while getting package monthly installation trend. Message :: " + e.getMessage(), e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting package monthly installation trend. Message :: " + e.getMessage(), e);
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error in closing dataset while getting package monthly installation trend. Message :: " + e.getMessage(), e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error in closing connection while getting package monthly installation trend. Message :: " + e.getMessage(), e);
                }
            }
        }
        return hashMap;
    }

    /**
     * Same shape as packageMonthlyInstallationTrend, but packageId is passed to
     * getUserMonthlyTrend along with the filters, and the map comes from that query.
     */
    public LinkedHashMap<String, Long> usersMonthlyInstallationTrend(long customerId, long loginId, List roFilter, List durationFilter, Long packageId) throws Exception {
        logger.log(Level.INFO, "Retrieving data for user monthly installation trend for customerID:" + customerId);

        LinkedHashMap<String, Long> hashMap = new LinkedHashMap<String, Long>();
        SelectQuery selectQuery = this.sspUsageReportUtils.getUserMonthlyTrend(loginId, customerId, packageId, roFilter, durationFilter);

        logger.log(Level.FINE, "Getting connection & executing query to retrieve data for user monthly installation trend");

        Connection connection = null;
        DataSet dataSet = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();

        try {
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            logger.log(Level.FINE, "Iterating through dataset for monthly installation trend");

            while (dataSet.next()) {
                hashMap.put(dataSet.getValue(1).toString(), (Long.parseLong(dataSet.getValue(2).toString())));
            }

        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException while getting user monthly installation trend. Message :: " + e.getMessage(), e);
        } catch (QueryConstructionException e) {
            logger.log(Level.SEVERE, "QueryConstructionException while getting user monthly installation trend. Message :: " + e.getMessage(), e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting user monthly installation trend. Message :: " + e.getMessage(), e);
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error in closing dataset while getting user monthly installation trend. Message :: " + e.getMessage(), e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error in closing connection while getting user monthly installation trend. Message :: " + e.getMessage(), e);
                }
            }
        }
        return hashMap;
    }

    /**
     * Returns a map with currency, the customer's ROI currency string, and roiData, a list of
     * per-office maps with remoteOfficeName, totalCostSaved, totalTimeSaved and a Long
     * totalTicketsSaved. Paging is done in the query when both offset and limit are given;
     * sortColumn and sortOrder go to the query builder. If anything inside the try fails, the
     * returned map has neither key, which dashboardPDF counts as zero offices.
     */
    public Map roiOfRemoteOffice(long customerId, long loginId, Integer offset, Integer limit, List roFilter, List durationFilter, Long packageId, String sortColumn, Boolean sortOrder) throws Exception {
        logger.log(Level.INFO, "Retrieving data for ROI of Remote Office for customerID:" + customerId);

        SelectQuery selectQuery = this.sspUsageReportUtils.getSSPRoiSummary(new SelectQueryImpl(new Table("SSPUsageReport")), loginId, customerId, roFilter, durationFilter, packageId, sortColumn, sortOrder);
        if (offset != null && limit != null) {
            Range range = new Range(offset, limit);
            selectQuery.setRange(range);
        }
        logger.log(Level.FINE, "Getting connection & executing query to retrieve data for ROI of Remote Office");

        Connection connection = null;
        DataSet dataSet = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();

        // Read once before the loop; an empty string means no currency is set, and every row's
        // cost then becomes "--".
        String currency = this.roiCostSSPSettings.getRoiCurrencyForCustomer(customerId);
        List<Hashtable> dataList = new ArrayList<Hashtable>();
        Map returnData = new HashMap();
        try {
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            logger.log(Level.FINE, "Iterating through dataset for ROI of Remote Office");

            while (dataSet.next()) {
                Hashtable hashTable = new Hashtable();

                // Column 2 is the office's saved time in seconds; it is turned into an ordered map
                // here and reused below as the input to the cost calculation.
                LinkedHashMap timeData = this.sspUsageReportUtils.secondsToString((Long) dataSet.getValue(2), 3);

                String finalTime = new String();

                Set set = timeData.entrySet();

                Iterator i = set.iterator();

                // Each entry adds its value, then its key, then a space, in the map's insertion
                // order; entries a→1 and b→2 give "1a 2b ", and the trailing space is trimmed
                // after the loop.
                while (i.hasNext()) {
                    Map.Entry me = (Map.Entry) i.next();
                    finalTime = finalTime + String.valueOf(me.getValue()) + String.valueOf(me.getKey()) + " ";
                }
                finalTime = finalTime.trim();

                String finalCost = "--";

                // Cost is computed only when a currency exists; costToString may also return a
                // symbol, which is then appended after the amount with one space.
                if (!currency.isEmpty()) {
                    Double cost = this.roiCostSSPSettings.getTotalCostForCustomer(customerId, (Long) dataSet.getValue(2));
                    HashMap costData = this.sspUsageReportUtils.costToString(cost);
                    finalCost = costData.get("cost").toString();
                    finalCost = (costData.containsKey("symbol")) ? (finalCost + " " + costData.get("symbol").toString()) : finalCost;
                }

                hashTable.put("remoteOfficeName", dataSet.getValue(1).toString());
                hashTable.put("totalCostSaved", finalCost);
                hashTable.put("totalTimeSaved", finalTime);
                // Column 3 is parsed from its string form, so any numeric column type works.
                hashTable.put("totalTicketsSaved", Long.parseLong(dataSet.getValue(3).toString()));

                dataList.add(hashTable);
            }

            // Set only after the whole loop succeeds, so a failure leaves returnData without
            // currency or roiData.
            returnData.put("currency", currency);
            returnData.put("roiData", dataList);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "SQLException while getting ROI of Remote Office. Message :: " + e.getMessage(), e);
        } catch (QueryConstructionException e) {
            logger.log(Level.SEVERE, "QueryConstructionException while getting ROI of Remote Office. Message :: " + e.getMessage(), e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting ROI of Remote Office. Message :: " + e.getMessage(), e);
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error in closing dataset while getting ROI of Remote Office. Message :: " + e.getMessage(), e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.log(Level.SEVERE, "Error in closing connection ROI of Remote Office. Message :: " + e.getMessage(), e);
                }
            }
        }
        return returnData;
    }

    /**
     * Returns the customer's saved time, saved cost and ticket count as exactly three maps in the
     * order time, cost, tickets, each with a type string and a data map. The list is empty when
     * the customer has no SSPCustomerwiseSummary row or reading fails; only the first matching row
     * is used.
     */
    public List<HashMap> getOverallSummary(long customerID) {
        logger.log(Level.INFO, "Retrieving SSP overall summary in main dashboard for customerID:" + customerID);

        List summaryDetails = new ArrayList();

        Criteria criteria = new Criteria(new Column("SSPCustomerwiseSummary", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        try {
            DataObject summaryDO = SyMUtil.getPersistence().get("SSPCustomerwiseSummary", criteria);
            if ((summaryDO != null) && (!summaryDO.isEmpty())) {
                Row summaryRow = summaryDO.getFirstRow("SSPCustomerwiseSummary");

                HashMap timeData = new HashMap();
                timeData.put("type", "time");
                // TOTAL_TIME_SAVED is in seconds and is converted by the same helper, with the
                // same second argument 3, as the per-office time in roiOfRemoteOffice.
                timeData.put("data", this.sspUsageReportUtils.secondsToString((Long) summaryRow.get("TOTAL_TIME_SAVED"), 3));

                HashMap costData = new HashMap();
                costData.put("type", "cost");
                String currency = this.roiCostSSPSettings.getRoiCurrencyForCustomer(customerID);
                // The stored TOTAL_COST_SAVED is formatted only when the customer has a currency;
                // otherwise the data map holds cost "--". In both branches the data map then gets
                // a currency key, which holds the empty string in the second case.
                if (!currency.isEmpty()) {
                    costData.put("data", this.sspUsageReportUtils.costToString((Double) summaryRow.get("TOTAL_COST_SAVED")));
                } else {
                    HashMap data = new HashMap();
                    data.put("cost", "--");
                    costData.put("data", data);
                }
                ((HashMap) costData.get("data")).put("currency", currency);

                HashMap ticketData = new HashMap();
                ticketData.put("type", "tickets");
                HashMap ticketInnerData = new HashMap();
                // The ticket count is passed through as stored, without conversion.
                ticketInnerData.put("count", summaryRow.get("TICKET_COUNT"));
                ticketData.put("data", ticketInnerData);

                summaryDetails.add(timeData);
                summaryDetails.add(costData);
                summaryDetails.add(ticketData);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting SSP overall summary in main dashboard. Message :: " + e.getMessage(), e);
        }

        return summaryDetails;
    }

    /**
     * Same three-map result as getOverallSummary, but read from the SSPPackagewiseSummary row for
     * this package and customer; the list is empty when there is no such row or reading fails.
     */
    public List<HashMap> getOverallSummaryPackagewise(long customerID, long packageId) {
        logger.log(Level.INFO, "Retrieving SSP overall summary in package tab for customerID:{0} and packageID:{1}", new Object[]{customerID, packageId});

        List summaryDetails = new ArrayList();

        Criteria criteria = new Criteria(new Column("SSPPackagewiseSummary", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
        // Both conditions must hold, so one package's figures are kept apart per customer.
        criteria = criteria.and(new Column("SSPPackagewiseSummary", "CUSTOMER_ID"), customerID, 0);

        try {
            DataObject summaryDO = SyMUtil.getPersistence().get("SSPPackagewiseSummary", criteria);
            if ((summaryDO != null) && (!summaryDO.isEmpty())) {
                Row summaryRow = summaryDO.getFirstRow("SSPPackagewiseSummary");

                HashMap timeData = new HashMap();
                timeData.put("type", "time");
                timeData.put("data", this.sspUsageReportUtils.secondsToString((Long) summaryRow.get("TOTAL_TIME_SAVED"), 3));

                HashMap costData = new HashMap();
                costData.put("type", "cost");
                // As in getOverallSummary, the stored cost is shown only when the customer has a
                // currency, and the data map then gets the currency string.
                String currency = this.roiCostSSPSettings.getRoiCurrencyForCustomer(customerID);
                if (!currency.isEmpty()) {
                    costData.put("data", this.sspUsageReportUtils.costToString((Double) summaryRow.get("TOTAL_COST_SAVED")));
                } else {
                    HashMap data = new HashMap();
                    data.put("cost", "--");
                    costData.put("data", data);
                }
                ((HashMap) costData.get("data")).put("currency", currency);

                HashMap ticketData = new HashMap();
                ticketData.put("type", "tickets");
                HashMap ticketInnerData = new HashMap();
                ticketInnerData.put("count", summaryRow.get("TICKET_COUNT"));
                ticketData.put("data", ticketInnerData);

                summaryDetails.add(timeData);
                summaryDetails.add(costData);
                summaryDetails.add(ticketData);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting SSP overall summary in package tab. Message :: " + e.getMessage(), e);
        }

        return summaryDetails;
    }

    /**
     * Classifies a package for the customer as "not published", "published" or "installed". The
     * installed check runs only for published packages, so a package with usage rows but no
     * publish record is reported as "not published". Both lists are rebuilt from the database on
     * every call.
     */
    public HashMap getPackagePublishStatus(Long customerID, Long packageID) throws Exception {
        logger.log(Level.INFO, "Retrieving package publish status for dashboard inside package for customerID:{0} and packageID:{1}", new Object[]{customerID, packageID});

        HashMap returnData = new HashMap();
        returnData.put("packageID", packageID);

        List publishedPackagesList = this.getPublishedPackInSSP(customerID);

        // List.contains relies on equals, so the list values and packageID must be the same boxed
        // type to match.
        if (!publishedPackagesList.contains(packageID)) {
            returnData.put("status", "not published");
        } else {
            List installedPackagsList = this.getInstalledPackInSSP(customerID);

            if (installedPackagsList.contains(packageID)) {
                returnData.put("status", "installed");
            } else {
                returnData.put("status", "published");
            }
        }
        return returnData;
    }

    /**
     * Returns every CurrencyInfo row as a list of column maps; no criteria is applied, so the list
     * is the same for every customer.
     */
    public List<Map> getCurrenyForDashboard() {
        logger.log(Level.FINE, "Retrieving the currency to show in SSP settings page");
        DataObject dataObject = null;
        try {
            dataObject = DataAccess.get("CurrencyInfo", (Criteria) null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while fetching currency in SSP. Message :: " + e.getMessage(), e);
        }

        return DBUtil.getTableAsListOfMaps(dataObject, "CurrencyInfo");
    }

    /**
     * Returns the distinct IDs of packages that have a SWPublishPkgConfig row and OS_PLATFORM 1 or
     * 2. For an MSP setup the publish config is followed through collection, filter and custom
     * group to the group's Resource, and only packages whose group belongs to customerId are kept;
     * otherwise customerId is not used. The result is a new mutable list, which sspParamsCount
     * relies on when it removes entries.
     */
    public ArrayList getPublishedPackInSSP(long customerId) throws Exception {

        SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPackage"));
        Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

        // Inner join: packages without a publish config row are dropped.
        Join pkgToPublishPkg = new Join("SWPackage", "SWPublishPkgConfig", new String[]{"PACKAGE_ID"}, new String[]{"PUBLISH_PACKAGE_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(pkgToPublishPkg);

        Criteria criteria = new Criteria(new Column("SWPackage", "OS_PLATFORM"), new Integer[]{1, 2}, QueryConstants.IN);

        if (isMSP) {
            // All four joins are inner, so a package is kept only if the whole chain reaches a
            // Resource row with the given customer.
            Join cfgDataToCollnJoin = new Join("SWPublishPkgConfig", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            Join filterToCollnJoin = new Join("CfgDataToCollection", "FilterToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN);
            Join filterToCustGroupJoin = new Join("FilterToCollection", "FilterToCustomGroupRel", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN);
            Join resourceJoin = new Join("FilterToCustomGroupRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(cfgDataToCollnJoin);
            selectQuery.addJoin(filterToCollnJoin);
            selectQuery.addJoin(filterToCustGroupJoin);
            selectQuery.addJoin(resourceJoin);

            criteria = criteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        
        selectQuery.setCriteria(criteria);

        logger.log(Level.FINE, "Getting connection & executing query to retrieve packages published in SSP");

        List list = new ArrayList();
        // Grouping on PACKAGE_ID and selecting only that column collapses a package reached
        // through several configs or groups into one ID.
        Column groupByCol = Column.getColumn("SWPackage", "PACKAGE_ID");
        list.add(groupByCol);
        GroupByClause groupBy = new GroupByClause(list);
        selectQuery.setGroupByClause(groupBy);
        selectQuery.addSelectColumn(groupByCol);

        DataObject dataObject = DataAccess.get(selectQuery);
        // An empty result returns an empty list rather than null.
        if ((dataObject != null) && (DBUtil.getDOSize(dataObject, "SWPackage") > 0)) {
            return new ArrayList(DBUtil.getColumnValuesAsList(dataObject.getRows("SWPackage"), "PACKAGE_ID"));
        } else {
            return new ArrayList();
        }
    }

    /**
     * Returns the distinct IDs of packages that have SSPUsageReport rows for computers whose
     * ManagedComputer row has MANAGED_STATUS 61. For MSP the computer must also be a Resource of
     * type 1 owned by customerID; without MSP the customer ID is not used.
     */
    private ArrayList getInstalledPackInSSP(long customerID) throws Exception {

        SelectQuery selectQuery = new SelectQueryImpl(new Table("SSPUsageReport"));
        selectQuery.addJoin(new Join("SSPUsageReport", "SWPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN));
        
        // The status test is part of the inner join condition, so usage rows whose computer has no
        // ManagedComputer row with this status are dropped.
        Criteria managedStatusCrit = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
        managedStatusCrit = managedStatusCrit.and(new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("ManagedComputer", "RESOURCE_ID"), QueryConstants.EQUAL));
        Join managedComputerJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("ManagedComputer"), managedStatusCrit, Join.INNER_JOIN);
        selectQuery.addJoin(managedComputerJoin);

        if (CustomerInfoUtil.getInstance().isMSP()) {
            // The customer scope is also placed in an inner join condition, tying each usage row's
            // computer to its Resource row.
            Criteria custCriteria = new Criteria(new Column("SSPUsageReport", "COMPUTER_RESOURCE_ID"), new Column("Resource", "RESOURCE_ID"), QueryConstants.EQUAL);
            custCriteria = custCriteria.and(new Criteria(new Column("Resource", "RESOURCE_TYPE"), 1, QueryConstants.EQUAL));
            custCriteria = custCriteria.and(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            Join pkgToCustJoin = new Join(Table.getTable("SSPUsageReport"), Table.getTable("Resource"), custCriteria, Join.INNER_JOIN);
            selectQuery.addJoin(pkgToCustJoin);
        }

        List list = new ArrayList();
        // Grouping gives one ID per package however many usage rows it has.
        Column groupByCol = Column.getColumn("SWPackage", "PACKAGE_ID");
        list.add(groupByCol);
        GroupByClause groupBy = new GroupByClause(list);
        selectQuery.setGroupByClause(groupBy);
        selectQuery.addSelectColumn(groupByCol);

        DataObject dataObject = DataAccess.get(selectQuery);
        if ((dataObject != null) && (DBUtil.getDOSize(dataObject, "SWPackage") > 0)) {
            return new ArrayList(DBUtil.getColumnValuesAsList(dataObject.getRows("SWPackage"), "PACKAGE_ID"));
        } else {
            return new ArrayList();
        }
    }

    /**
     * Returns four Long counts for the customer: published, installed, not published, and
     * published but not installed. It runs both list queries plus a third query for packages that
     * are not published.
     */
    public HashMap sspParamsCount(long customerId) throws Exception {
        logger.log(Level.INFO, "Retrieving SSP Params for customerID:" + customerId);

        HashMap sspParams = new HashMap();

        ArrayList installedPackagesList = this.getInstalledPackInSSP(customerId);
        long installedPackagesCount = installedPackagesList.size();

        ArrayList publishedPackagesList = this.getPublishedPackInSSP(customerId);
        long publishedPackagesCount = publishedPackagesList.size();

        // Finds packages with OS_PLATFORM 1 or 2 and PACKAGE_STATE 0 that are not in the published
        // list. For MSP a package counts when it is marked for all customers or mapped to this
        // customer.
        SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPackage"));

        Criteria criteria = new Criteria(new Column("SWPackage", "OS_PLATFORM"), new Integer[]{1, 2}, QueryConstants.IN);

        if (CustomerInfoUtil.getInstance().isMSP()) {
            // LEFT_JOIN keeps packages with no customer mapping, so the IS_FOR_ALL_CUSTOMERS side
            // of the OR can still match them.
            Join pkgToCustJoin = new Join("SWPackage", "SWPkgToCustomerRel", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);

            Criteria custCriteria = new Criteria(new Column("SWPackage", "IS_FOR_ALL_CUSTOMERS"), true, QueryConstants.EQUAL);
            criteria = criteria.and(custCriteria.or(new Criteria(new Column("SWPkgToCustomerRel", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
            selectQuery.addJoin(pkgToCustJoin);
        }
        criteria = criteria.and(new Criteria(new Column("SWPackage", "PACKAGE_ID"), publishedPackagesList.toArray(), QueryConstants.NOT_IN));
        criteria = criteria.and(new Criteria(new Column("SWPackage", "PACKAGE_STATE"), 0, QueryConstants.EQUAL));

        selectQuery.setCriteria(criteria);

        ArrayList notPublishedPackagesList = new ArrayList();

        List list = new ArrayList();
        Column groupByCol = Column.getColumn("SWPackage", "PACKAGE_ID");
        list.add(groupByCol);
        GroupByClause groupBy = new GroupByClause(list);
        selectQuery.setGroupByClause(groupBy);
        selectQuery.addSelectColumn(groupByCol);

        DataObject dataObject = DataAccess.get(selectQuery);
        if ((dataObject != null) && (DBUtil.getDOSize(dataObject, "SWPackage") > 0)) {
            notPublishedPackagesList = new ArrayList(DBUtil.getColumnValuesAsList(dataObject.getRows("SWPackage"), "PACKAGE_ID"));
        }
        long notPublishedPackagesCount = notPublishedPackagesList.size();

        // Must run after publishedPackagesCount is taken, because removeAll changes the published
        // list in place. Example: published {A, B, C} and installed {B, D} leave {A, C}, so
        // notAccessedPackagesCount is 2 while publishedPackagesCount stays 3; an installed ID
        // outside the published list, like D, has no effect.
        publishedPackagesList.removeAll(installedPackagesList);
        long notAccessedPackagesCount = publishedPackagesList.size();

        sspParams.put("publishedPackagesCount", publishedPackagesCount);
        sspParams.put("notPublishedPackagesCount", notPublishedPackagesCount);
        sspParams.put("installedPackagesCount", installedPackagesCount);
        sspParams.put("notAccessedPackagesCount", notAccessedPackagesCount);

        return sspParams;
    }

    /**
     * Returns a map whose enabledDate is the stored enable time formatted as day-month-year, or an
     * empty string when no SdParams row exists or reading fails.
     */
    public HashMap getSSPReportsEnabledDate() {
        HashMap returnData = new HashMap();
        String date = "";

        try {
            DataObject dataObject = DataAccess.get("SdParams", new Criteria(new Column("SdParams", "PARAM_NAME"), SSPUsageReportUtils.sspReportsEnabledDate, QueryConstants.EQUAL));

            if (!dataObject.isEmpty()) {
                // PARAM_VALUE is parsed as epoch milliseconds, which is what new Date(long)
                // expects; a non-numeric value lands in the catch and leaves the date empty.
                Long longTime = Long.parseLong(dataObject.getFirstValue("SdParams", "PARAM_VALUE").toString());

                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                // Formatting in the current user's time zone means users in different zones can
                // see different days for the same stored instant.
                sdf.setTimeZone(ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone());

                date = sdf.format(new Date(longTime));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while fetching sspReportsEnabledData. Message :: " + e.getMessage(), e);
        }

        returnData.put("enabledDate", date);
        return returnData;
    }

    /**
     * Returns show as the string "true" when the customer has no published packages, otherwise
     * "false".
     */
    public HashMap getSSPPublishInfo(long customerId) throws Exception {
        HashMap returnData = new HashMap();

        List publishedPackagesList = this.getPublishedPackInSSP(customerId);

        if (publishedPackagesList.isEmpty()) {
            returnData.put("show", "true");
        } else {
            returnData.put("show", "false");
        }

        return returnData;
    }

    /**
     * Sets flags in pdfData that decide which extra graph views the generated report shows, adds
     * the IDs and filter settings, then has ReportGenerator build the PDF and streams the file
     * into the response as an attachment. A packageId selects the package dashboard; null selects
     * the main dashboard. pdfData is changed in place. Failures during generation or streaming are
     * logged and the response is returned anyway.
     */
    public HttpServletResponse dashboardPDF(HttpServletResponse response, long customerId, long loginId, Long reportID, Long packageId, HashMap<String, String> pdfData, List<String> roFilterList, List<String> durationFilterList, Boolean isUserInstallationFilterAscending, Boolean isPackageInstallationFilterAscending, String roiSortColumn, Boolean roiSortOrder) throws Exception {
        if(packageId == null) {
            logger.log(Level.INFO, "****** Started generating main dashboard PDF for customerID:" + customerId + " ******");
        } else {
            logger.log(Level.INFO, "****** Started generating package dashboard PDF for customerID:{0} and packageID:{1} ******", new Object[]{customerId, packageId});
        }

        // Package dashboard: the ROI list is fetched without paging only to count the remote
        // offices; more offices than the default remote-office graph limit turns on the
        // remote-office graph view.
        if(packageId != null) {
            pdfData.put("packageID",packageId.toString());
            Map roiOfRemoteOffice = this.roiOfRemoteOffice(customerId, loginId, null, null, roFilterList, durationFilterList, packageId, roiSortColumn, roiSortOrder);
            List roiData = (List) roiOfRemoteOffice.get("roiData");
            // roiData is null when roiOfRemoteOffice failed, which counts as zero offices.
            long remoteOfficeCount = (roiData != null) ? roiData.stream().count() : 0;

            if(remoteOfficeCount > SSPUsageReportUtils.defaultRemoteOfficeGraphLimit) {
                pdfData.put("showRemoteOfficeGraphsView","true");
            }
        } else {
            // Main dashboard: the unpaged per-office package counts are fetched only for their
            // size.
            List<Hashtable> packageInstallationInRo = this.packageCountInRemoteOffice(customerId, loginId, null, null, roFilterList, durationFilterList, true);

            long remoteOfficeCount = packageInstallationInRo.stream().count();
            // Both limits are read as strings from SdParams; these rows must exist and hold
            // integers, because a parse failure here is outside the try and propagates out of the
            // method before any PDF is made.
            int mostInstalledUsersGraphLimit = Integer.parseInt((String) com.adventnet.sym.server.util.DBUtil.getValueFromDB("SdParams", "PARAM_NAME", "MOST_INSTALLED_USERS_GRAPH_LIMIT", "PARAM_VALUE"));
            int mostInstalledPackagesGraphLimit = Integer.parseInt((String) com.adventnet.sym.server.util.DBUtil.getValueFromDB("SdParams", "PARAM_NAME", "MOST_INSTALLED_PACKAGES_GRAPH_LIMIT", "PARAM_VALUE"));

            // The most-installed users are queried only when the configured limit is above the
            // default; up to that many rows are fetched from offset 1, and the view is turned on
            // only when more rows than the default come back. For example, with a configured limit
            // of 10 and only 4 users with installations, the flag depends on whether 4 exceeds the
            // default.
            if (mostInstalledUsersGraphLimit > SSPUsageReportUtils.defaultMostInstallationGraphLimit) {
                List<Hashtable> mostInstalledUsers = this.mostInstalledUsers(customerId, loginId, roFilterList, durationFilterList, 1, mostInstalledUsersGraphLimit);
                long mostInstalledUsersCount = mostInstalledUsers.stream().count();

                if(mostInstalledUsersCount > SSPUsageReportUtils.defaultMostInstallationGraphLimit) {
                    pdfData.put("showMostInstalledUsersView","true");
                }
            }

            // Same test for packages, using their own configured limit.
            if (mostInstalledPackagesGraphLimit > SSPUsageReportUtils.defaultMostInstallationGraphLimit) {
                List<Hashtable> mostInstalledPackages = this.mostInstalledPackages(customerId, loginId, roFilterList, durationFilterList, 1, mostInstalledPackagesGraphLimit);
                long mostInstalledPackagesCount = mostInstalledPackages.stream().count();

                if(mostInstalledPackagesCount > SSPUsageReportUtils.defaultMostInstallationGraphLimit) {
                    pdfData.put("showMostInstalledPackagesView","true");
                }
            }

            if(remoteOfficeCount > SSPUsageReportUtils.defaultRemoteOfficeGraphLimit) {
                pdfData.put("showRemoteOfficeGraphsView","true");
            }
        }

        // Every value is passed as a string; a null ascending flag becomes the string "null".
        pdfData.put("customerID", String.valueOf(customerId));
        pdfData.put("loginID",String.valueOf(loginId));
        pdfData.put("isUserInstallationFilterAscending",String.valueOf(isUserInstallationFilterAscending));
        pdfData.put("isPackageInstallationFilterAscending",String.valueOf(isPackageInstallationFilterAscending));

        // The ROI sort is passed on only when both the column and the order are present.
        if(roiSortColumn != null && roiSortOrder != null) {
            pdfData.put("roiSortColumn",roiSortColumn);
            pdfData.put("roiSortOrder",roiSortOrder.toString());
        }

        try {
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            // The generator returns the generated file name and a start time; the start time is
            // needed to rebuild the output folder path below.
            HashMap generatedReportDetails = ReportGenerator.initiatePDFGeneration(reportID, customerId, userID, false, pdfData);
            String generatedFileName = (String) generatedReportDetails.get("generatedPDF");
            long startTime = (Long) generatedReportDetails.get("startTime");

            // The output folder comes from the customer and that start time, and the generated
            // file name is appended to it.
            String generatedReportPath = PDFiTextUtils.getInstance().getReportOutPath(customerId, false, startTime);
            generatedReportPath += File.separator + generatedFileName;

            DataObject reportTemplateDO = PersistenceUtil.getViewParamsDO(PersistenceUtil.getReportIDCriteria(reportID));
            // The download name comes from the report template's name, not from the generated file
            // name.
            String reportName = PersistenceUtil.getReportName(reportTemplateDO);

            response.setContentType("application/octet-stream");
            response.setContentLength(-1);
            response.setHeader("Content-Disposition", "attachment; filename=" + reportName + ".pdf");
            response.setHeader("X-FileName", reportName + ".pdf");

            // The file is read through the file access API and copied straight into the servlet
            // output stream.
            InputStream inStream = ApiFactoryProvider.getFileAccessAPI().getInputStream(generatedReportPath);
            OutputStream outStream = response.getOutputStream();

            ReportUtils.writeToStream(inStream, outStream, true, true);
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in generating reports. Message :: " + e.getMessage(), e);
        }

        if(packageId == null) {
            logger.log(Level.INFO, "****** Completed generating main dashboard PDF for customerID:" + customerId + " ******");
        } else {
            logger.log(Level.INFO, "****** Completed generating package dashboard PDF for customerID:{0} and packageID:{1} ******", new Object[]{customerId, packageId});
        }

        return response;
    }

    /**
     * Recomputes TOTAL_COST_SAVED from TOTAL_TIME_SAVED for every SSPCustomerwiseSummary and
     * SSPPackagewiseSummary row of the customer, using the customer's ROI_COST from SSPSettings.
     * Failures are not caught here and reach the caller. The customer-wise table is written before
     * the package-wise one, so a failure between the two updates leaves them computed from
     * different passes.
     */
    public void updateRoiSummaryTables(long customerId) throws Exception {
        DataObject sspSettingDO = DataAccess.get("SSPSettings", new Criteria(Column.getColumn("SSPSettings", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));

        // ROI_COST must be a Long, and a settings row for the customer is expected to exist.
        long roiCost = (Long) sspSettingDO.getFirstValue("SSPSettings", "ROI_COST");

        DataObject custSummaryDO = SyMUtil.getPersistence().get("SSPCustomerwiseSummary",
                new Criteria(Column.getColumn("SSPCustomerwiseSummary", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        Iterator custItr = custSummaryDO.getRows("SSPCustomerwiseSummary");

        while (custItr.hasNext()) {
            Row row = (Row) custItr.next();
            // Dividing by 3600.0 keeps the division in floating point: 5400 seconds at a cost of
            // 20 gives 1.5 × 20 = 30.0, where long division would give 1 × 20 = 20.
            long timeSaved = (Long) row.get("TOTAL_TIME_SAVED");

            // ROI cost is per hour of saved time
            double costSaved = (timeSaved / 3600.0) * roiCost;
            row.set("TOTAL_COST_SAVED", costSaved);
            // updateRow records the change in the DataObject only; nothing reaches the database
            // until the update call after the loop.
            custSummaryDO.updateRow(row);
        }
        // One persistence update writes every changed customer-wise row.
        SyMUtil.getPersistence().update(custSummaryDO);

        DataObject packSummaryDO = SyMUtil.getPersistence().get("SSPPackagewiseSummary",
                new Criteria(Column.getColumn("SSPPackagewiseSummary", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        Iterator packItr = packSummaryDO.getRows("SSPPackagewiseSummary");

        while (packItr.hasNext()) {
            Row row = (Row) packItr.next();
            long timeSaved = (Long) row.get("TOTAL_TIME_SAVED");

            // Same per-hour formula as the customer-wise rows; for example, 1800 seconds at a cost
            // of 20 gives 10.0.
            double costSaved = (timeSaved / 3600.0) * roiCost;
            row.set("TOTAL_COST_SAVED", costSaved);
            packSummaryDO.updateRow(row);
        }
        // One persistence update writes every changed package-wise row.
        SyMUtil.getPersistence().update(packSummaryDO);

        logger.log(Level.INFO, "Successfully updated the ROI = {0} to customer = {1}", new Object[]{roiCost, customerId});
    }
}
