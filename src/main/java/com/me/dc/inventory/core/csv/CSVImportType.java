/*
 * Lists the kinds of CSV import as enum constants, each carrying its required and optional header
 * titles plus its error and sample file names. Loading the class also resolves the folder of
 * sample CSVs and builds a lookup from constant name to constant. Shared constants cover import
 * status, comparison codes, file extensions, result-count keys and the block-executable column
 * titles.
 */
package com.me.dc.inventory.core.csv;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum CSVImportType {
	BLOCKEXE(new String [] {"Custom Group Name", "Application Name", "Block Rule", "Executable Name", "MD5 Hash", "SHA-256 Hash", "File Size (Bytes)"}, new String [] {"Description","Version"}, "import_failed_executables", "sample_executables"),
	/**
	 * These two declare no headers and no error file name, so their header lists are empty.
	 */
	MANAGELICENSE(new String[]{}, new String[]{}, "", "sample_manage_license"),
	INVCOMPUTER(new String[]{}, new String[]{}, "", "sample_computers");

	public final ArrayList<String> mandatoryHeaders = new ArrayList<String>();
	public final ArrayList<String> optionalHeaders = new ArrayList<String>();

	public final String errorFileName;
	public final String sampleFileName;

	
	public static final String IMPORT_STATUS = "IMPORT_STATUS";
	public static final int STARTED = 0;
	public static final int COMPLETED = 1;
	
	public static final int LESS_THAN_EQUAL = 0;
	public static final int GREATER_THAN = 1;
	public static final int EQUAL = 2;
	public static final int ENDS_WITH_ANY_OF = 3;
	public static final int EQUALS_ANY_OF = 4;
	public static final int NOT_EMPTY = 5;
	public static final int EMPTY = 6;
	
	public static final String CSV_FORMAT= ".csv";
	public static final String TXT_FORMAT= ".txt";
	
	public static final String FAILED_RECORD_COUNT = "failedRecordCount";
	public static final String SUCCESS_RECORD_COUNT = "successRecordCount";

	/**
	 * These titles repeat BLOCKEXE's header strings, so an edit to one must be mirrored in the
	 * other.
	 */
	public static final String CUSTOM_GROUP_COL = "Custom Group Name";
	public static final String POLICY_DESCRIPTION_COL = "Description";
	public static final String VERSION_COL = "Version";
	public static final String APPLICATION_NAME_COL = "Application Name";
	public static final String BLOCK_RULE_COL = "Block Rule";
	public static final String EXECUTABLE_NAME_COL = "Executable Name";
	public static final String MD5_HASH_COL = "MD5 Hash";
	public static final String SHA256_HASH_COL = "SHA-256 Hash";
	public static final String FILE_SIZE_COL = "File Size (Bytes)";
	public static final String FILE_SIZE_COL_ALIAS = "File Size";

	/**
	 * Static fields of an enum initialise after its constants, so getCSVImportRelations can
	 * already reference all three.
	 */
	public static final String sampleCSVLocation = getSampleCSVLocation() ;
	public static final HashMap csvImportRelations  = getCSVImportRelations();
	
	private static HashMap getCSVImportRelations(){
		HashMap csvImportMap = new HashMap();
	    csvImportMap.put(BLOCKEXE.name(), BLOCKEXE);
	    csvImportMap.put(MANAGELICENSE.name(), MANAGELICENSE);
	    csvImportMap.put(INVCOMPUTER.name(), INVCOMPUTER);
	
	    return csvImportMap;
	}
	
	/**
	 * Ends with a separator so a file name can be appended: install dir /opt/app gives
	 * /opt/app/webapps/DesktopCentral/inventory/sampleCSV/, while SAS goes one level up to
	 * /opt/inventory/sampleCSV/; if either lookup throws, "Invalid Location" is returned.
	 */
	private static String getSampleCSVLocation(){
		String tempCSVFileLocation = "Invalid Location";
		try{
			tempCSVFileLocation = SyMUtil.getInstallationDir();

			if(CustomerInfoUtil.isSAS())
			{
				tempCSVFileLocation = new File(tempCSVFileLocation).getParent()+File.separator+"inventory"+File.separator+"sampleCSV"+File.separator;
			}
			else
			{	
				tempCSVFileLocation = tempCSVFileLocation+File.separator + "webapps" + File.separator + "DesktopCentral"+File.separator+"inventory"+File.separator+"sampleCSV"+File.separator;
			}
		}catch(Exception e){
			Logger.getLogger(CSVImportType.class.getName()).log(Level.SEVERE, "Unable to fetch sample CSV Download location", e);
		}
		
		return tempCSVFileLocation;
	}
	
	/**
	 * For example BLOCKEXE with key STATUS gives BLOCKEXE_STATUS.
	 */
	public String getParamName(final String key) {
		return this.name() + "_" + key; 
	}
	
	/**
	 * Copies the header arrays into the final lists in order, so later changes to the arrays do
	 * not reach the lists.
	 */
	CSVImportType(final String[] mandatoryHeaders, final String[] optionalHeaders, final String errorFileName, final String sampleFileName) {
		Collections.addAll(this.mandatoryHeaders, mandatoryHeaders);
		Collections.addAll(this.optionalHeaders, optionalHeaders);
		this.errorFileName = errorFileName;
		this.sampleFileName = sampleFileName;
	}
}
