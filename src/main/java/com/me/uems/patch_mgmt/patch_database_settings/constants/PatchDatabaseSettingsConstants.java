/*
 * Key names for patch database settings, per platform (Windows, Mac, Linux). They cover OS and TP
 * update toggles, selected update ID lists, all-selected flags, Windows driver and BIOS toggles,
 * and superseded-patch settings. Each String constant's value is exactly its own name, so the text
 * can be used directly as a stored or JSON key.
 */
package com.me.uems.patch_mgmt.patch_database_settings.constants;

public class PatchDatabaseSettingsConstants {

	public static final String ENABLE_WIN_OS_UPDATES = "ENABLE_WIN_OS_UPDATES";
	public static final String ENABLE_WIN_TP_UPDATES = "ENABLE_WIN_TP_UPDATES";
	public static final String ENABLE_MAC_OS_UPDATES = "ENABLE_MAC_OS_UPDATES";
	public static final String ENABLE_MAC_TP_UPDATES = "ENABLE_MAC_TP_UPDATES";
	public static final String ENABLE_LINUX_OS_UPDATES = "ENABLE_LINUX_OS_UPDATES";
	public static final String ENABLE_LINUX_TP_UPDATES = "ENABLE_LINUX_TP_UPDATES";
	public static final String WINDOWS_OS_SELECTED_UPDATE_IDS = "WINDOWS_OS_SELECTED_UPDATE_IDS";
	public static final String MAC_OS_SELECTED_UPDATE_IDS = "MAC_OS_SELECTED_UPDATE_IDS";
	public static final String LINUX_OS_SELECTED_UPDATE_IDS = "LINUX_OS_SELECTED_UPDATE_IDS";

	public static final String ENABLE_WIN_DRIVER_UPDATES = "ENABLE_WIN_DRIVER_UPDATES";
	public static final String ENABLE_WIN_BIOS_UPDATES = "ENABLE_WIN_BIOS_UPDATES";
	public static final String ENABLE_SUPERSEDED = "ENABLE_SUPERSEDED";
	public static final String SUPERSEDED_MONTHS = "SUPERSEDED_MONTHS";
	/**
	 * These two are the only int constants in the class. They are values, while every other member
	 * is a String key.
	 */
	public static final int PARTIALLY_SUPERSEDED_SUPPORTED = 1;
	public static final int FULLY_SUPERSEDED_SUPPORTED = 2;
	
	public static final String IS_WIN_OS_ALL_SEL = "IS_WIN_OS_ALL_SEL";	
	public static final String IS_LINUX_OS_ALL_SEL = "IS_LINUX_OS_ALL_SEL";
	public static final String IS_MAC_OS_ALL_SEL = "IS_MAC_OS_ALL_SEL";
}
