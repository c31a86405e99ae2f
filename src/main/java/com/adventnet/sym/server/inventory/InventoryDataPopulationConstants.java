/*
 * Constants shared by inventory data population: int flags for full and differential scans, string
 * codes for how a scanned object changed, Long error codes with their messages, and failure
 * messages for each inventory category and for data object merge, commit and rollback. Interface
 * fields are implicitly public static final.
 */
package com.adventnet.sym.server.inventory;

public interface InventoryDataPopulationConstants {
	
	/**
	 * A full scan is 1 and a differential scan is 0; compare against these names rather than the
	 * literals.
	 */
	int FULL_SCAN = 1;
	int DIFF_SCAN = 0;
	
	/**
	 * Change states are the strings "0" to "3", not ints, so compare them with String equals.
	 */
	String OBJECTS_ADDED="0";
	String OBJECTS_REMOVED="1";
	String OBJECTS_UPDATED="2";
	String OBJECTS_UNCHANGED="3";
	
	/**
	 * The codes 400, 500 and 1000 are boxed Longs above 127, so compare them with equals rather
	 * than ==. None of them is -1, the only errorCode InventoryData.isValidData accepts.
	 */
	Long SECURITY_VALIDATION_FAILURE_ERROR_CODE = 400l;
	String SECURITY_VALIDATION_FAILURE_ERROR_MSG = "Security validation failed";
	Long AGENT_DATA_EMPTY_ERROR_CODE = 500l;
	String AGENT_DATA_EMPTY = "Agent Data Empty";
	Long AGENT_DATA_ERROR_CODE = 1000l;
	String JSON_PARSING_EXCEPTION = "JSON parse error";
	String AGENT_PARAMS_NOT_PRESENT = "AgentParams data absent in file sent from client";
	String AGENT_PARAMS_PARSE_FAILURE = "Agent params parsing failed "; 
	
	String DATA_NOT_IN_SYNC = "Data not in sync";
	String COMPUTER_NOT_MANAGED = "Computer is not managed by the product";
	String DOMAIN_NAME_NOT_PRESENT = "AgentParams data absent in file sent from client";
	String COMPUTER_NAME_NOT_PRESENT = "AgentParams data absent in file sent from client";
	String CUSTOMER_ID_NULL = "Customer ID is null ";
	String AUDIT_ID_CANNOT_BE_GENERATED = "Audit ID from agent is null and server generation of audit ID also fails ";
	
	
	/**
	 * Several of these messages share their text with another constant, so choose a constant by
	 * its name, not by its message.
	 */
	String ERROR_IN_COMPUTER_DATA_POPULATION = "Problem in populating computer data";
	String ERROR_IN_SYSTEM_USER_DATA_POPULATION = "Problem in populating system user data"; 
	String ERROR_IN_DEVICE_DRIVER_DATA_POPULATION = "Problem in populating device driver data";
	String ERROR_IN_CERTIFICATE_DATA_POPULATION = "Problem in populating certificate data";
	String ERROR_IN_SERVICES_DATA_POPULATION = "Problem in populating service data";
	String ERROR_IN_GROUPS_DATA_POPULATION = "Problem in populating groups data";
	String ERROR_IN_SHARES_DATA_POPULATION = "Problem in populating shares data";
	String ERROR_IN_COMPUTER_EXTN_DATA_POPULATION = "Problem in populating computer extn data";
	String ERROR_IN_BITLOCKER_DATA_POPULATION = "Problem in populating bitlocker data";
	String ERROR_IN_BITLOCKER_RECOVERY_DATA_POPULATION = "Problem in populating bitlocker data";
	String ERROR_IN_ANTIVIRUS_DATA_POPULATION = "Problem in populating antivirus data";
	String ERROR_IN_WINDOWS_FIREWALL_DATA_POPULATION = "Problem in populating windows firewall data";
	String ERROR_IN_EXTERNAL_FIREWALL_DATA_POPULATION = "Problem in populating external firewall data";
	String ERROR_IN_MAC_FIREWALL_DATA_POPULATION = "Problem in populating mac firewall data";
	String ERROR_IN_MAC_FILEVAULT_DATA_POPULATION = "Problem in populating external firewall data";
	String ERROR_IN_SOFTWARE_DATA_POPULATION = "Problem in populating software data";
	String ERROR_IN_OS_DATA_POPULATION = "Problem in populating os data";
	String ERROR_IN_AUDIT_DATA_UPDATION = "Problem in populating os data";
	
	String DO_MERGE_ERROR = "Problem in merge operation";
    String DO_COMMIT_ERROR = "Problem in commit operation";
    String DO_BULK_COMMIT_ERROR = "Problem in bulk commit operation";
    String DO_ROLLBACK_ERROR = "Problem in rollback operation";
	

}
