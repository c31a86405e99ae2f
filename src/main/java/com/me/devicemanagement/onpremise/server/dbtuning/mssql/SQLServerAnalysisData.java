/*
 * Holds the running results of the SQL Server transaction-log check: how many times the log went
 * past its threshold, plus the size and time of the most recent such case. A single instance is
 * created on first request and then shared, so the count grows across analysis runs in the same
 * process.
 */
package com.me.devicemanagement.onpremise.server.dbtuning.mssql;

public class SQLServerAnalysisData {

    private int txLogThresholdExceededCount;
    private long lastTxLogExceededTime;
    private long lastTxLogExceededSize;

    private static SQLServerAnalysisData sqlServerAnalysisData = null;

    /**
     * Creates the instance on the first call; every later call returns that same object, whose
     * fields start at zero.
     */
    public static SQLServerAnalysisData getSQLServerAnalysisData() {
        if (sqlServerAnalysisData == null) {
            sqlServerAnalysisData = new SQLServerAnalysisData();
        }
        return sqlServerAnalysisData;
    }

    public int getTxLogThresholdExceededCount() {
        return txLogThresholdExceededCount;
    }

    public void setTxLogThresholdExceededCount(int txLogThresholdExceededCount) {
        this.txLogThresholdExceededCount = txLogThresholdExceededCount;
    }

    public long getLastTxLogExceededTime() {
        return lastTxLogExceededTime;
    }

    public void setLastTxLogExceededTime(long lastTxLogExceededTime) {
        this.lastTxLogExceededTime = lastTxLogExceededTime;
    }
    public long getLastTxLogExceededSize() {
        return lastTxLogExceededSize;
    }
    public void setLastTxLogExceededSize(long lastTxLogExceededSize) {
        this.lastTxLogExceededSize = lastTxLogExceededSize;
    }
}
