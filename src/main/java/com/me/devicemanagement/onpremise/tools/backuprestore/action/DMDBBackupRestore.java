package com.me.devicemanagement.onpremise.tools.backuprestore.action;

import com.me.devicemanagement.onpremise.server.util.SyMUtil;

/**
 * The database backup and restore tool's settings: whether a SQL Server database is backed up in SQL
 * Server's own .bak format (product setting "bak_format_enabled", off unless set), which needs the
 * database login's BACKUP DATABASE permission.
 */
public class DMDBBackupRestore {

    public static boolean isBakFormatEnabled = Boolean.parseBoolean(SyMUtil.getProductSettingsProperty("bak_format_enabled", "false").trim());
}
