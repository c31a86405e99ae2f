/*
 * Holds five SELECT-permission flags in one process-wide instance. fetchALLSQLServerPermissions
 * writes the fields directly, and SQLServerInfoFetcher reads them to decide which query groups to
 * run. Each flag starts false and changes only when a probe returns a permission_name column.
 */
package com.me.devicemanagement.onpremise.server.dbtuning.mssql;

/**
 * SQLServerPermission class is singleton class for accessing permission for various SQL
 * Server components.
 */
public class SQLServerPermission {
	/**
	 * Package-private so that code in the same package can assign the flags without setters. False
	 * means the related queries are skipped.
	 */
	boolean hasSysDBSELECTPermission =  false;
	boolean hasSysDBFileSELECTPermission = false;
	boolean hasSysDMDBLogStatsSELECTPermission = false;
	boolean hasSysDMOSSysInfoSELECTPermission = false;
	boolean hasSysDMOSVolumeStatsSELECTPermission = false;
	/**
	 * Created on the first getSqlServerPermission call and never replaced, so flag values carry
	 * over from one fetch call to the next.
	 */
	private static SQLServerPermission sqlServerPermission = null;

	private SQLServerPermission() {
	}

	/**
	 * Later calls skip the null check's body and return the instance made on the first call.
	 */
	public static SQLServerPermission getSqlServerPermission() {
		if (sqlServerPermission == null) {
			sqlServerPermission = new SQLServerPermission();
		}
		return sqlServerPermission;
	}

	/**
	 * Each getter and setter pair reads or writes the matching field. The fetcher uses direct
	 * field access instead of these methods.
	 */
	public boolean isHasSysDBSELECTPermission() {
		return hasSysDBSELECTPermission;
	}

	public void setHasSysDBSELECTPermission(boolean hasSysDBSELECTPermission) {
		this.hasSysDBSELECTPermission = hasSysDBSELECTPermission;
	}

	public boolean isHasSysDBFileSELECTPermission() {
		return hasSysDBFileSELECTPermission;
	}

	public void setHasSysDBFileSELECTPermission(boolean hasSysDBFileSELECTPermission) {
		this.hasSysDBFileSELECTPermission = hasSysDBFileSELECTPermission;
	}

	public boolean isHasSysDMDBLogStatsSELECTPermission() {
		return hasSysDMDBLogStatsSELECTPermission;
	}

	public void setHasSysDMDBLogStatsSELECTPermission(boolean hasSysDMDBLogStatsSELECTPermission) {
		this.hasSysDMDBLogStatsSELECTPermission = hasSysDMDBLogStatsSELECTPermission;
	}

	public boolean isHasSysDMOSSysInfoSELECTPermission() {
		return hasSysDMOSSysInfoSELECTPermission;
	}

	public void setHasSysDMOSSysInfoSELECTPermission(boolean hasSysDMOSSysInfoSELECTPermission) {
		this.hasSysDMOSSysInfoSELECTPermission = hasSysDMOSSysInfoSELECTPermission;
	}

	public boolean isHasSysDMOSVolumeStatsSELECTPermission() {
		return hasSysDMOSVolumeStatsSELECTPermission;
	}

	public void setHasSysDMOSVolumeStatsSELECTPermission(boolean hasSysDMOSVolumeStatsSELECTPermission) {
		this.hasSysDMOSVolumeStatsSELECTPermission = hasSysDMOSVolumeStatsSELECTPermission;
	}
}
