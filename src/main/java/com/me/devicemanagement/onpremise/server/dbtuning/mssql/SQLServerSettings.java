/*
 * Holds one round of SQL Server settings. fetchSQLServerSettings fills it through the setters and
 * passes it to SQLServerMETrackHandler, and the getters expose the values. Versions, sizes, growth
 * and recovery time stay as the text the queries returned; only the database count and the two
 * percent-growth flags are converted.
 */
package com.me.devicemanagement.onpremise.server.dbtuning.mssql;

public class SQLServerSettings {
	private String dbVersion;
	private String dbEdition;
	private String dbCollation;
	private String targetRecoveryTime;
	/**
	 * Stays 0 when the sys database permission is missing, because setDbCount is called only in
	 * that branch.
	 */
	private int dbCountInInstance;
	private String dbAutoGrowthSize;
	private boolean dbIsPercentGrowth;
	private String dbMaxSizeInMB;
	private String txLogAutoGrowthSize;
	private boolean txLogIsPercentGrowth;
	private String txLogMaxSizeInMB;

	private static SQLServerSettings sqlServerSettings = null;

	private SQLServerSettings() {
	}

	/**
	 * Returns a fresh instance on every call, unlike SQLServerPermission. Each fetch round
	 * therefore starts from null, 0 and false and keeps nothing from a prior round.
	 */
	public static SQLServerSettings getSQLServerSettings() {
		return new SQLServerSettings();
	}

	public void setDBVersion(String dbVersion) {
		this.dbVersion = dbVersion;
	}

	public void setDBEdition(String dbEdition) {
		this.dbEdition = dbEdition;
	}

	public void setDBCollation(String dbCollation) {
		this.dbCollation = dbCollation;
	}

	public void setTargetRecoveryTime(String targetRecoveryTime) {
		this.targetRecoveryTime = targetRecoveryTime;
	}

	public void setDbMaxSizeInMB(String dbMaxSizeInMB) {
		this.dbMaxSizeInMB = dbMaxSizeInMB;
	}

	public void setDbAutoGrowthSize(String dbAutoGrowthSize) {
		this.dbAutoGrowthSize = dbAutoGrowthSize;
	}

	/**
	 * Receives the result of Boolean.parseBoolean. False covers both a real false value and a
	 * missing column.
	 */
	public void setDbIsPercentGrowth(boolean isPercentGrowth) {
		this.dbIsPercentGrowth = isPercentGrowth;
	}

	public void setTxLogMaxSizeInMB(String txLogMaxSizeInMB) {
		this.txLogMaxSizeInMB = txLogMaxSizeInMB;
	}

	public void setTxLogAutoGrowthSize(String txLogAutoGrowthSize) {
		this.txLogAutoGrowthSize = txLogAutoGrowthSize;
	}

	public void setTxLogIsPercentGrowth(boolean isPercentGrowth) {
		this.txLogIsPercentGrowth = isPercentGrowth;
	}

	/**
	 * Writes dbCountInInstance, which is read back through getDbCountInInstance; the setter's name
	 * does not match the field.
	 */
	public void setDbCount(int count) {
		this.dbCountInInstance = count;
	}

	public String getDbVersion() {
		return this.dbVersion;
	}

	public String getDbEdition() {
		return this.dbEdition;
	}

	public String getDbCollation() {
		return this.dbCollation;
	}

	public String getTargetRecoveryTime() {
		return this.targetRecoveryTime;
	}

	public int getDbCountInInstance() {
		return this.dbCountInInstance;
	}

	public String getDbAutoGrowthSize() {
		return this.dbAutoGrowthSize;
	}

	/**
	 * Returns false both when the growth flag was not "true" and when the file settings were never
	 * fetched.
	 */
	public boolean isDbIsPercentGrowth() {
		return this.dbIsPercentGrowth;
	}

	public String getDbMaxSizeInMB() {
		return this.dbMaxSizeInMB;
	}

	public String getTxLogAutoGrowthSize() {
		return this.txLogAutoGrowthSize;
	}

	public boolean isTxLogIsPercentGrowth() {
		return this.txLogIsPercentGrowth;
	}

	public String getTxLogMaxSizeInMB() {
		return this.txLogMaxSizeInMB;
	}

}
