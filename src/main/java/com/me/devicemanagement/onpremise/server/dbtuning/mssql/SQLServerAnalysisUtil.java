/*
 * Checks the SQL Server transaction log size against a threshold derived from the database size,
 * and records each breach in the analysis data before passing that data to the tracking handler.
 * analyzeSQLServerData fetches the analysis data, runs the size check, then calls
 * updateMETrackData. Any exception is logged at INFO level and skips the remaining steps.
 */
package com.me.devicemanagement.onpremise.server.dbtuning.mssql;

import com.me.devicemanagement.onpremise.server.dbtuning.mssql.metrack.SQLServerMETrackHandler;
import com.me.devicemanagement.onpremise.server.scalability.ScalabilityOnPremiseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLServerAnalysisUtil {

    private static final Logger SCALABILITY_LOGGER = ScalabilityOnPremiseUtil.getScalabilityLogger();

    public void analyzeSQLServerData() {
        try {
            SQLServerAnalysisData sqlServerAnalysisData = SQLServerAnalysisData.getSQLServerAnalysisData();
            analyzeTxLogSize(sqlServerAnalysisData);

            SQLServerMETrackHandler sqlServerMETrackHandler = new SQLServerMETrackHandler();
            // Runs after analyzeTxLogSize so the handler sees any updated breach count, size and
            // time.
            sqlServerMETrackHandler.updateMETrackData(sqlServerAnalysisData);
        }catch (Exception e) {
            SCALABILITY_LOGGER.log(Level.INFO, "Exception while analyzing SQL Server data", e);
        }
    }

    private void analyzeTxLogSize(SQLServerAnalysisData sqlServerAnalysisData) {
        SQLServerDBDetails sqlServerDBDetails = SQLServerDBDetails.getSQLServerDBDetails();

        String dbSize = sqlServerDBDetails.getDbSizeInMB();
        String txLogSize = sqlServerDBDetails.getTxLogSizeInMB();
        // Long.parseLong throws NumberFormatException for a null or non-numeric size, which ends
        // the whole run in the caller's catch.
        long dbSizeInMB = Long.parseLong(dbSize);
        long txLogSizeInMB = Long.parseLong(txLogSize);
        SCALABILITY_LOGGER.log(Level.INFO, "Check if the transaction log size is greater than the threshold value");
        long txLogSizeThresholdInMB = getTxLogSizeThreshold(dbSizeInMB);
        // Strict comparison, so a log exactly at the threshold counts as within it.
        if (txLogSizeInMB > txLogSizeThresholdInMB) {
            SCALABILITY_LOGGER.log(Level.INFO, "Transaction log size is greater than the threshold value. Please check the transaction log size and take necessary action.");
            int txLogThresholdExceededCount = sqlServerAnalysisData.getTxLogThresholdExceededCount();
            sqlServerAnalysisData.setTxLogThresholdExceededCount(txLogThresholdExceededCount + 1);
            sqlServerAnalysisData.setLastTxLogExceededSize(txLogSizeInMB);
            sqlServerAnalysisData.setLastTxLogExceededTime(System.currentTimeMillis());
        } else {
            SCALABILITY_LOGGER.log(Level.INFO, "Transaction log size is within the threshold value");
        }
    }

    /**
     * Clamps the database size into 5120..15360 MB: for example, a 2000 MB database gives 5120,
     * 8000 gives 8000 and 20000 gives 15360.
     */
    private long getTxLogSizeThreshold(long dbSizeInMB) {
        long txLogSizeThresholdInMB;
        if (dbSizeInMB < 5*1024) {
            txLogSizeThresholdInMB = (long) 5*1024 ;
        } else if(dbSizeInMB > 15*1024) {
            txLogSizeThresholdInMB = (long) 15*1024;
        } else {
            txLogSizeThresholdInMB = dbSizeInMB;
        }
        return txLogSizeThresholdInMB;
    }



}
