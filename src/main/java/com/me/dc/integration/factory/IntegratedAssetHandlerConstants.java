/*
 * Holds the string keys, route fragments, asset category names and java.util.Formatter templates
 * for the asset integration. The templates use positional specifiers; for example,
 * DISK_DRIVE_TEMPLATE expects five arguments joined by pipes.
 */
package com.me.dc.integration.factory;

public class IntegratedAssetHandlerConstants {
	
	public static final String CW_MANAGE_ASSET_HANDLER_CLASS = "CW_MANAGE_ASSET_HANDLER_CLASS";
	
	public static final String MAPPED_ASSET_TYPES = "mappedAssetTypes";
	public static final String COMPUTERS_ROUTE = "/computers";
	public static final String SUMMARY_ROUTE = "/summary";
	public static final String SYM_MANAGER_ROUTE = "/system-manager";
	
	public static final String HARD_DISK = "harddisk";
	public static final String NETWORK = "network";
	public static final String PROCESSOR = "processor";
	
	public static final String DISK_DRIVES = "Disk Drives :\n";
	public static final String LOGICAL_PARTITIONS = "Logical Partitions :\n";
	public static final String DISK_DRIVE_TEMPLATE = "%1$s) %2$s | %3$s | %4$s | %5$s";
	public static final String SEPERATOR = "\n=====================================================\n";
	/**
	 * %% prints a literal percent sign, so the arguments (1, "C:", "NTFS", "20 GB", "40", "50 GB")
	 * give "1) C: [NTFS] - 20 GB (40%) used of 50 GB" followed by a newline.
	 */
	public static final String LOGICAL_DISK_TEMPLATE = "%1$s) %2$s [%3$s] - %4$s (%5$s%%) used of %6$s\n";
	/**
	 * %2$.2f needs a floating-point argument; 2.5 prints as 2.50, while an Integer there throws
	 * IllegalFormatConversionException.
	 */
	public static final String PROCESSOR_NAME_TEMPLATE = "%1$s - %2$.2f GHz | %3$s processor(s)";

}
