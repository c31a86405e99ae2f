/*
 * Names three inventory content types as fixed strings: license files, CSV files and
 * block-executable CSV files.
 */
package com.me.dc.inventory.constants;

public interface InvContentTypeConstants {
    public static final String INV_SW_LICENSE_MODULE_FILES = "Inv_sw_license";
    public static final String INV_MODULE_CSV_FILES = "Inv_csv";
    public static final String INV_MODULE_BLOCK_EXE_CSV_FILES = "Inv_block_exe_csv";


}
