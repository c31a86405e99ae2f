/*
 * Holds a shared snapshot of SQL Server database metrics, with sizes kept as text, log-segment
 * counts as ints, and the recovery model, log reuse wait description and query store flag. One
 * instance is created lazily and shared, so values set by one caller are seen by the analysis that
 * reads dbSizeInMB and txLogSizeInMB.
 */
package com.me.devicemanagement.onpremise.server.dbtuning.mssql;

public class SQLServerDBDetails {

    /**
     * Sizes are kept as text; the analysis parses dbSizeInMB and txLogSizeInMB with
     * Long.parseLong, so those two must hold whole numbers of megabytes.
     */
    private String tempDBSizeInMB;
    private String dbSizeInMB;
    private String txLogSizeInMB;
    private int totalVLFCount;
    private int activeVLFCount;
    private String totalVLFSizeInMB;
    private String activeVLFSizeInMB;
    private String dbRecoveryModel;
    private String logReuseWaitDesc;

    /**
     * Stays false until setQueryStoreEnabled is called.
     */
    private boolean queryStoreEnabled;

    private static SQLServerDBDetails sqlServerDBDetails = null;

    /**
     * The first call creates the instance and later calls return it, so fields keep their last set
     * values between reads.
     */
    public static SQLServerDBDetails getSQLServerDBDetails() {
        if (sqlServerDBDetails == null) {
            sqlServerDBDetails = new SQLServerDBDetails();
        }
        return sqlServerDBDetails;
    }

    public void setLogReuseWaitDesc(String logReuseWaitDesc) {
        this.logReuseWaitDesc = logReuseWaitDesc;
    }

    public void setDbSizeInMB(String dbSizeInMB) {
        this.dbSizeInMB = dbSizeInMB;
    }

    public void setTxLogSizeInMB(String txLogSizeInMB) {
        this.txLogSizeInMB = txLogSizeInMB;
    }

    public void setTotalVLFCount(int totalVLFCount) {
        this.totalVLFCount = totalVLFCount;
    }

    public void setActiveVLFCount(int activeVLFCount) {
        this.activeVLFCount = activeVLFCount;
    }

    public void setTotalVLFSizeInMB(String totalVLFSizeInMB) {
        this.totalVLFSizeInMB = totalVLFSizeInMB;
    }

    public void setActiveVLFSizeInMB(String activeVLFSizeInMB) {
        this.activeVLFSizeInMB = activeVLFSizeInMB;
    }

    public void setTempDBSizeInMB(String tempDBSizeInMB) {
        this.tempDBSizeInMB = tempDBSizeInMB;
    }

    public void setDBRecoveryModel(String recoveryModel) {
        this.dbRecoveryModel = recoveryModel;
    }

    public void setQueryStoreEnabled(boolean queryStoreEnabled) {
        this.queryStoreEnabled = queryStoreEnabled;
    }

	/**
	 * Returns null until setDbSizeInMB has been called.
	 */
	public String getDbSizeInMB() {
		return dbSizeInMB;
	}

	public String getTempDBSizeInMB() {
		return tempDBSizeInMB;
	}

	public String getTxLogSizeInMB() {
		return txLogSizeInMB;
	}

	public int getTotalVLFCount() {
		return totalVLFCount;
	}

	public int getActiveVLFCount() {
		return activeVLFCount;
	}

	public String getTotalVLFSizeInMB() {
		return totalVLFSizeInMB;
	}

	public String getActiveVLFSizeInMB() {
		return activeVLFSizeInMB;
	}

    public String getLogReuseWaitDesc() {
        return logReuseWaitDesc;
    }

    public String getDbRecoveryModel() {
        return dbRecoveryModel;
    }

    public boolean isQueryStoreEnabled() {
        return queryStoreEnabled;
    }
}
