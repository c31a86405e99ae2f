/*
 * Builds the data behind per-computer inventory reports: hardware, software, network, disk, patch,
 * logon, service, driver, group, share, virtual machine and warranty details. Each lookup is keyed
 * by one computer's resource ID and flattened into Hashtables, or Lists of Hashtables, whose keys
 * are what the report layer reads. Most methods either load a DataObject through
 * SyMUtil.getPersistence() and walk its rows, or run a SelectQuery through RelationalAPI on a
 * Connection they open themselves, read a DataSet and close it in a finally block. The two
 * getHashFromDO overloads turn the first row of every table in a DataObject into prefixed keys,
 * and getComputerInfo and getComputerWarrantyInfo build on them. The static helpers near the end
 * build Criteria from servlet request parameters and join Criteria with AND or OR. The class holds
 * no instance fields, so its methods share only the static logger and constants and can be called
 * in any order.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.start.util.DateTime;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.APIRequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BinaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvReportsUtil {
	
	/**
	 * Fully qualified class name, used only to name the logger below.
	 */
	static String className = InvReportsUtil.class.getName();
	static Logger out = Logger.getLogger(className);
	
	/**
	 * Value of the "type" request parameter that getSoftwareCriteria leaves out of the SW_TYPE
	 * filter, just as it leaves out "all".
	 */
	final static String SOFTWARE_TYPE_LICENSED = "3";
	final static String SOFTWARE_TYPE_ALL = "all";
	
	/**
	 * Method used to get the details of a computer from InvComputer table
	 * and InvManufacturer table
	 * @param resourceID - ID of the Resource
	 * @param detailHash - Hashtable in which the details are to be put
	 * @return Hashtable - containing the details of the computer
	 */
public Hashtable getComputerInfo(long resourceID,Hashtable detailHash) throws SyMException{
		
		out.log(Level.FINE,"Inventory Management : Entered into InvReportsUtil.getComputerInfo()");
		DataObject dataObject = null;
		try{

			// The query starts at InvComputer. Its inner joins to Resource, InvManufacturer,
			// InvComponent and ComputerType drop the computer entirely if any of those rows is
			// missing. The left joins to the OS, license, language, CD key, extension, MAC/IP and
			// processor architecture tables keep the computer when those rows are absent.
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
			query.addJoin(new Join("InvComputer","Resource",new String[]{"COMPUTER_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("InvComputer","InvManufacturer",new String[]{"MANUFACTURER_ID"},new String[]{"MANUFACTURER_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("InvComputer","InvComponent",new String[]{"COMPUTER_ID"},new String[]{"COMPUTER_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("InvComputer","InvComputerOSRel",new String[]{"COMPUTER_ID"},new String[]{"COMPUTER_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("InvComputerOSRel","InvOSLicenseStatus",new String[]{"LICENSE_STATUS_ID"},new String[]{"LICENSE_STATUS_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("InvComputerOSRel","InvOSLanguage",new String[]{"LANGUAGE_ID"},new String[]{"LANGUAGE_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("InvComputerOSRel","InvSWInstalledCDKey",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("InvComputer","ComputerType",new String[]{"COMPUTER_TYPE"},new String[]{"COMPUTER_TYPE_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("InvComputer","InvComputerExtn",new String[]{"COMPUTER_ID"},new String[]{"COMPUTER_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("Resource","ResourceMACIP",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("InvComputer","Computer",new String[]{"COMPUTER_ID"}, new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("Computer","ProcessorArchType",new String[]{"PROCESSOR_ARCH_TYPE_ID"}, new String[]{"PROCESSOR_ARCH_TYPE_ID"},Join.LEFT_JOIN));
			// Selecting every column of every joined table lets getHashFromDO copy all of them
			// into the hash without listing them here.
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("InvComputer","COMPUTER_ID"),new Long(resourceID),0);
			if(criteria != null){
				query.setCriteria(criteria);
			}
			dataObject = SyMUtil.getPersistence().get(query);
			// getHashFromDO writes the first row of each table as "GENERAL_<table>__<column>", so
			// the lookups below read keys such as "GENERAL_InvManufacturer__MANUFACTURER_NAME". It
			// stores "--" for a null column, so a null from get() below means that table had no
			// row at all.
			detailHash = getHashFromDO(dataObject,detailHash,"GENERAL");
			// Normalises the raw manufacturer name to one of a fixed set of short labels. Most
			// labels match by case-insensitive substring, but the two-letter label needs an exact
			// case-insensitive match or its long form. Anything unmatched, including a null name,
			// becomes "others". For example, "Acme Systems Inc." gives "others".
			String manufacturerName = (String)detailHash.get("GENERAL_InvManufacturer__MANUFACTURER_NAME");
			if(manufacturerName != null && manufacturerName.toLowerCase().contains("dell")){
				detailHash.put("Manufacturer","Dell");
			}else if((manufacturerName != null && manufacturerName.equalsIgnoreCase("HP")) || "Hewlett-Packard".equalsIgnoreCase(manufacturerName)){
				detailHash.put("Manufacturer","HP");
			}else if(manufacturerName != null && manufacturerName.toLowerCase().contains("toshiba")){
				detailHash.put("Manufacturer","Toshiba");
			}else if(manufacturerName != null && manufacturerName.toLowerCase().contains("lenovo")){
				detailHash.put("Manufacturer","Lenovo");
			}else if(manufacturerName != null && manufacturerName.toLowerCase().contains("apple")){
				detailHash.put("Manufacturer","Apple");
			} else{
				detailHash.put("Manufacturer","others");
			}

			// A missing key (no InvComputerExtn row) or a blank product number is shown as "--",
			// so the report never prints an empty cell.
			String prodNum = (String)detailHash.get("GENERAL_InvComputerExtn__PRODUCT_NUMBER");
			if(prodNum == null || prodNum.trim().length() == 0) {
				prodNum = "--";
			}
			detailHash.put("GENERAL_InvComputerExtn__PRODUCT_NUMBER", prodNum);
			
			// The shipping date is held as epoch milliseconds. When it is positive, three keys are
			// written: the formatted date, the raw epoch value and the age in whole years.
			// Otherwise all three keys are set to "--".
			Long shipDate = (Long)detailHash.get("GENERAL_InvComputerExtn__SHIPPING_DATE");
			String shippingDate = "--";
			if(shipDate != null && shipDate > 0) {
			    shippingDate = Utils.getEventDate(shipDate);
			    long computerAge = getComputerAge(shipDate);
			    detailHash.put("GENERAL_InvComputerExtn__SHIPPING_DATE", shippingDate);
			    detailHash.put("GENERAL_EPOCH_SHIPPING_DATE", shipDate);
			    // getComputerAge returns -1 when the calculation fails, and that sentinel is shown
			    // as "--". A machine shipped 3 years and 11 months ago shows 3, because whole
			    // years are truncated.
			    detailHash.put("GENERAL_COMPUTER_AGE", computerAge == -1 ? "--" : computerAge);
			}
			else {
			    detailHash.put("GENERAL_InvComputerExtn__SHIPPING_DATE", shippingDate);
                detailHash.put("GENERAL_EPOCH_SHIPPING_DATE", shippingDate);
                detailHash.put("GENERAL_COMPUTER_AGE", shippingDate);
			}
			// The warranty expiry follows the same pattern as the shipping date: formatted date,
			// raw epoch value and days remaining when positive, or "--" for all three.
			Long expDate = (Long)detailHash.get("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE");
			String expiryDate = "--";
			if(expDate != null && expDate > 0) {
			    expiryDate = Utils.getEventDate(expDate);
			    long daysToExpiry = getDaysToExpiry(expDate);
			    detailHash.put("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE", expiryDate);
                detailHash.put("GENERAL_EPOCH_WARRANTY_EXPIRY_DATE", expDate);
                // Long.MIN_VALUE is getDaysToExpiry's failure sentinel and cannot be a real day
                // count, since a millisecond difference divided into days stays far from it. An
                // expiry 10 days ahead shows 10, and one already passed shows a negative or zero
                // count.
                detailHash.put("GENERAL_DAYS_TO_EXPIRY", daysToExpiry == Long.MIN_VALUE ? "--" : daysToExpiry);
			}
            else {
                detailHash.put("GENERAL_InvComputerExtn__WARRANTY_EXPIRY_DATE", expiryDate);
                detailHash.put("GENERAL_EPOCH_WARRANTY_EXPIRY_DATE", expiryDate);
                detailHash.put("GENERAL_DAYS_TO_EXPIRY", expiryDate);
            }
			// A null here only means the extension table had no row, because a null column already
			// became "--". In that case the SIP state is shown as "Unknown".
			String MacSIPEnabled = (String) detailHash.get("GENERAL_InvComputerExtn__MAC_SIP_ENABLED");
			String defaultMacSIP = "Unknown";
			if (MacSIPEnabled == null) {
			    detailHash.put("GENERAL_InvComputerExtn__MAC_SIP_ENABLED", defaultMacSIP);
			}
			
			// As above, a missing architecture row is defaulted to "--" so the key is always
			// present for display.
			String processorArchitecture = (String)detailHash.get("GENERAL_ProcessorArchType__PROCESSOR_ARCH_NAME");
			String defaultProcessorArchitecture = "--";
			if(processorArchitecture == null){
			    detailHash.put("GENERAL_ProcessorArchType__PROCESSOR_ARCH_NAME", defaultProcessorArchitecture);
			}
			out.log(Level.FINE,"Inventory Management : Dataobject for computer info : "+dataObject);
			out.log(Level.FINE,"Inventory Management : Data Hash for computer info : "+detailHash);
			out.log(Level.FINE,"Inventory Management : Finished Executing InvReportsUtil.getComputerInfo()");
			return detailHash;
		}catch (DataAccessException exp) {
			out.log(Level.WARNING,"Inventory Management : DataAccessException while getting computer info...",exp);
			// Only DataAccessException is wrapped, with code 1001. SyMException from getHashFromDO
			// and runtime exceptions propagate as they are.
			throw new SyMException(1001,exp);
		}
		
	}
/**
 * Returns the LOGGED_ON_USERS value of the first AgentContact row for the resource, defaulting to
 * the localized not-available text. Every failure is logged and swallowed. If the I18N lookup
 * itself fails, the empty string set above is returned. A row whose column is null returns null.
 */
public String getUserName(long resourceID) throws SyMException{

    out.log(Level.FINE,"Inventory Management : Entered into InvReportsUtil.getUserName()");
    DataObject dataObject = null;
    String userName="";
    try{
        // The default is assigned inside the try so that a failing message lookup is caught like
        // any other error.
        userName = I18N.getMsg("dc.common.NOT_AVAILABLE");
        Criteria criteria = new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"),new Long(resourceID),0);
        dataObject = SyMUtil.getPersistence().get("AgentContact",criteria);
        if(dataObject.containsTable("AgentContact")){
            Row row = dataObject.getFirstRow("AgentContact");
            if(row != null)
            	userName = (String)row.get("LOGGED_ON_USERS");
        }
        out.log(Level.FINE,"Inventory Management : currently logged in user for resource "+resourceID+" : "+userName);
        out.log(Level.FINE,"Inventory Management : Finished Executing InvReportsUtil.getComputerInfo()");
    }catch (DataAccessException exp) {
        out.log(Level.WARNING,"Inventory Management : DataAccessException while getting user info...",exp);
    }catch(Exception exp) {
        out.log(Level.WARNING,"Inventory Management : Exception while getting user info...",exp);
    }
    return userName;
}

	/**
	 * Method to get number of software installed for a particular software type
	 * @param resourceID
	 * @param swType
	 * @param accessType
	 * @return int: software count
	 */
public int getSoftwareCounts(Long resourceID,Integer swType,Integer accessType,Integer swFamily){

	// Each non-null argument narrows the count. A null argument means "don't filter on this
	// attribute".
	out.log(Level.FINE,"Inventory Management : method to get software counts for computer "+resourceID+" is started with criteria software type = "+swType+" and accessType = "+accessType);
	
	int swCount = 0;
	Connection conn = null;
	SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
	
	query.addJoin(new Join("InvSWInstalled","InvSW",new String[]{"SOFTWARE_ID"},new String[]{"SOFTWARE_ID"},Join.INNER_JOIN));
	
	// The criteria always starts with the computer, and every non-null argument ANDs one more
	// equality test on an InvSW column.
	Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), resourceID,QueryConstants.EQUAL);
	Criteria swTypeCrit = null;
	if(swType!=null){
		swTypeCrit = new Criteria(Column.getColumn("InvSW", "SW_TYPE"),swType,QueryConstants.EQUAL);
		criteria = criteria.and(swTypeCrit);
	}
	if(accessType!=null){
		Criteria accessTypeCrit = new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"),accessType,QueryConstants.EQUAL);	
		criteria = criteria.and(accessTypeCrit);
	}
	if(swFamily != null){
	    Criteria swFamilyCrit = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"),swFamily,QueryConstants.EQUAL);
	    criteria = criteria.and(swFamilyCrit);
	}
	// SW_FAMILY 2 is excluded on every call, whatever swFamily is. Passing swFamily 2 therefore
	// combines "= 2" with "!= 2" and always counts 0.
	Criteria metroCriteria = new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), new Long(2L), QueryConstants.NOT_EQUAL);
	criteria = criteria.and(metroCriteria);
	query.setCriteria(criteria);
	
	//column select
	Column selectColumn = new Column("InvSW", "SOFTWARE_ID");
	// COUNT over InvSW.SOFTWARE_ID across the joined rows. The inner join yields one row per
	// InvSWInstalled record, so this counts installation records that match.
	selectColumn = selectColumn.count();
	query.addSelectColumn(selectColumn);
	
	out.log(Level.FINE,"Inventory Management : select Query for getting software counts : "+query);
	
	RelationalAPI relapi = RelationalAPI.getInstance();
	try {
	    conn = relapi.getConnection();
		DataSet ds = relapi.executeQuery(query,conn);
		
		// The aggregate query returns a single row. Its first column (index 1) holds the count as
		// an Integer.
		if(ds.next()) {
			swCount = ((Integer)ds.getValue(1)).intValue();					
		}
		ds.close();
	} catch(QueryConstructionException ex) {
	    out.log(Level.WARNING,"Inventory Management : QueryConstructionException at getSWCounts",ex);
	} catch(SQLException ex) {
	    out.log(Level.WARNING,"Inventory Management : SQLException at getSWCounts",ex);
	}finally{
	    try {
            // The close sits in its own try so that a close failure, including one raised when no
            // connection was obtained, is logged instead of replacing the return value.
            conn.close();
        }
        catch (Exception e) {
            out.log(Level.WARNING,"Inventory Management : could not close connection",e);
        } 
	}
	return swCount;
}

/**
 * Method used to get the software information from InvSW table
 * @param resourceID -ID of the Computed for which the software information is required
 * @param detailHash - Hash in which the counts are to be set
 * @return Hashtable - containing the details of the computer
 */

public Hashtable getSoftwareInfo(long resourceID,Hashtable detailHash) throws SyMException{
	
	int comm_sw_count = 0;
	int nonComm_sw_count = 0;
	int unIdent_count =0;
	int prohbSwCount = 0;
	int totalSW_count = 0;
	int desktop_apps_count = 0;
	int metro_apps_count = 0;
	
	// SW_TYPE 1, 2 and 0 give the commercial, non-commercial and unidentified buckets.
	// IS_USAGE_PROHIBITED 2 counts prohibited software. SW_FAMILY 1 and 3 count desktop and metro
	// apps.
	comm_sw_count = getSoftwareCounts(resourceID,1,null,null);
	nonComm_sw_count = getSoftwareCounts(resourceID,2,null,null);
	unIdent_count = getSoftwareCounts(resourceID,0,null,null);
	prohbSwCount = getSoftwareCounts(resourceID,null,2,null);
	
	desktop_apps_count = getSoftwareCounts(resourceID,null,null,1);
	metro_apps_count = getSoftwareCounts(resourceID,null,null,3);
	
	// The total sums only the three SW_TYPE buckets, so software with any other SW_TYPE value is
	// left out. For example, 40 commercial, 25 non-commercial and 5 unidentified give 70. None of
	// these counts includes family 2.
	totalSW_count = unIdent_count + comm_sw_count + nonComm_sw_count;
	
	detailHash.put("TOTAL_SW_COUNT",totalSW_count);
	detailHash.put("COMM_SW_COUNT",comm_sw_count);
	detailHash.put("NONCOMM_SW_COUNT",nonComm_sw_count);
	detailHash.put("UNIDENT_SW_COUNT",unIdent_count);
	detailHash.put("PROHIBITEDSW_COUNT",prohbSwCount);
	detailHash.put("DESKTOP_APPS_COUNT",desktop_apps_count);
	detailHash.put("METRO_APPS_COUNT",metro_apps_count);
	return detailHash;
}

/**
 * Adds MISSING_PATCH_COUNT to detailHash, the sum of the two missing-patch columns stored for the
 * resource in PMResourcePatchCount.
 */
public Hashtable getMissingPatchInfo(long resourceID,Hashtable detailHash) throws SyMException{
	
	Connection conn = null;
	DataSet ds = null;
	int missingPatches = 0;
	try{
		// Reads precomputed per-resource counts instead of counting patch rows, so the value is
		// only as current as that table.
		SelectQuery query = new SelectQueryImpl(Table.getTable("PMResourcePatchCount"));
		query.addSelectColumn(Column.getColumn("PMResourcePatchCount","MISSING_TP_PATCHES"));
		query.addSelectColumn(Column.getColumn("PMResourcePatchCount","MISSING_MS_PATCHES"));
		Criteria criteria = new Criteria(Column.getColumn("PMResourcePatchCount", "RESOURCE_ID"),new Long(resourceID),QueryConstants.EQUAL);
		query.setCriteria(criteria);
		
		RelationalAPI relapi = RelationalAPI.getInstance();
		conn = relapi.getConnection();
		ds = relapi.executeQuery(query, conn);
		// Each row overwrites the total with its own sum, so with several rows the last one wins,
		// and with none the count stays 0. A row of 3 and 12 gives 15.
		while(ds.next()){
			missingPatches = (Integer)ds.getValue("MISSING_TP_PATCHES");
			missingPatches = missingPatches + (Integer)ds.getValue("MISSING_MS_PATCHES");
		}
		detailHash.put("MISSING_PATCH_COUNT", missingPatches);
		
		out.log(Level.FINE,"Inventory Management : Finished Executing InvReportsUtil.getMissingPatchInfo()");
	}catch(Exception ex) {
		out.log(Level.WARNING,"Inventory Management : Exception while getting network adapter info...",ex);
		throw new SyMException(1001,ex);
	}finally{
		// The DataSet is closed before its connection, and each is null-checked so a failure
		// before they were opened skips them.
		try{
			if(ds!=null)
				ds.close();
			if(conn!=null)
				conn.close();
		}catch(Exception e){
			out.log(Level.WARNING,"Inventory Management : Could not close the connection ",e);
		}
	}
	return detailHash;
}
	/**
	 * Method used to get the network information from InvHW, InvHWComponent and InvNetworkAdapter
	 * @param resourceID - Resource ID of the computer for which the network details need to be obtained
	 * @return List - containing the details of the networks in hashtables
	 */

public List getNetworkInfo(long resourceID) throws SyMException{
	
	out.log(Level.FINE,"Inventory Management : Entered into InvReportsUtil.getNetworkInfo()");
	
	List networksList = new ArrayList();
	Connection conn = null;
	
	try{
		// All joins are inner, so only components that are both hardware components and network
		// adapters come back, one row per adapter.
		SelectQuery query = new SelectQueryImpl(Table.getTable("InvComponent"));
		query.addJoin(new Join("InvComponent","InvHWComponent",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("InvHWComponent","InvHW",new String[]{"HW_ID"},new String[]{"HW_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("InvHWComponent","InvNetworkAdapter",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("InvHW","HW_NAME"));
		query.addSelectColumn(Column.getColumn("InvHWComponent","DEVICE_ID"));
		query.addSelectColumn(Column.getColumn("InvNetworkAdapter","IP_ADDR"));
		query.addSelectColumn(Column.getColumn("InvNetworkAdapter","DHCP_SERVER"));
		query.addSelectColumn(Column.getColumn("InvNetworkAdapter","DEFAULT_IP_GATEWAY"));
		query.addSelectColumn(Column.getColumn("InvNetworkAdapter","IS_DHCP_ENABLED"));
		Criteria criteria = new Criteria(Column.getColumn("InvComponent", "COMPUTER_ID"), new Long(resourceID),0);
		query.setCriteria(criteria);
		RelationalAPI relapi = RelationalAPI.getInstance();
		conn = relapi.getConnection();
		DataSet ds = relapi.executeQuery(query, conn);
		while(ds.next()){							
			Hashtable networkHash = new Hashtable();
			networkHash.put("HW_NAME",ds.getValue("HW_NAME"));
			// The device id column is published under the MAC_ADDR key, which is the name the
			// report reads.
			networkHash.put("MAC_ADDR",ds.getValue("DEVICE_ID"));
			networkHash.put("IP_ADDR",ds.getValue("IP_ADDR"));
			networkHash.put("DHCP_SERVER",ds.getValue("DHCP_SERVER"));
			networkHash.put("GATEWAY",ds.getValue("DEFAULT_IP_GATEWAY"));
			// The boolean flag is turned into localized "Enabled" or "Disabled" text rather than
			// stored raw.
			boolean dhcpEnabled = ((Boolean)ds.getValue("IS_DHCP_ENABLED")).booleanValue();
			String dhcpStatus = I18N.getMsg("dc.common.DISABLED");
			if(dhcpEnabled){
				dhcpStatus = I18N.getMsg("dc.common.ENABLED");
			}
			networkHash.put("DHCP_STATUS",dhcpStatus);
			networksList.add(networkHash);							
			
		}
		ds.close();
		out.log(Level.FINE,"Inventory Management : Network Adapter Details : "+networksList);
		out.log(Level.FINE,"Inventory Management : Finished Executing InvReportsUtil.getNetworkInfo()");
	}catch(QueryConstructionException ex) {
		out.log(Level.WARNING,"Inventory Management : QueryConstructionException while getting network adapter info...",ex);
		throw new SyMException(1001,ex);
	}catch(SQLException ex) {
		out.log(Level.WARNING,"Inventory Management : SQLException while getting network adapter info...",ex);
		throw new SyMException(1001,ex);
	}catch(Exception ex) {
		out.log(Level.WARNING,"Inventory Management : Exception while getting network adapter info...",ex);
		throw new SyMException(1001,ex);
	}finally{
		try{
			// Close failures are logged and not rethrown, so they never hide the result or the
			// original exception.
			conn.close();
		}catch(Exception e){
			out.log(Level.WARNING,"Inventory Management : Could not close the connection ",e);
		}
	}
	
	
	return networksList;
}

/**
 * Counts the distinct HW_ID values among the computer's hardware components. Two identical memory
 * modules that share one HW_ID count once. Query and SQL failures are logged, and 0 is returned.
 */
public int getHardwareCount(long resourceID) {
	
	int totalHW=0;

	SelectQuery query = new SelectQueryImpl(Table.getTable("InvHWComponent"));
	query.addJoin(new Join("InvHWComponent", "InvComponent",new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.INNER_JOIN));		
	
	Criteria criteria = new Criteria(Column.getColumn("InvComponent", "COMPUTER_ID"),new Long(resourceID),QueryConstants.EQUAL);
	query.setCriteria(criteria);
	
	Column selectCol = new Column("InvHWComponent", "HW_ID");
	// distinct() is applied before count() so that the column becomes COUNT(DISTINCT HW_ID) rather
	// than a plain row count.
	selectCol = selectCol.distinct();
	selectCol = selectCol.count();
	query.addSelectColumn(selectCol);
	
	Connection conn = null;
	RelationalAPI relapi = RelationalAPI.getInstance();
	try {
	    conn = relapi.getConnection();
		DataSet ds = relapi.executeQuery(query,conn);
		if(ds.next()){
			totalHW = ((Integer)ds.getValue(1)).intValue();					
		}
		ds.close();
	}
	catch(QueryConstructionException ex) {
		out.log(Level.WARNING,"Inventory Management : QueryConstructionException at getHWCounts",ex);
	}
	catch(SQLException ex) {
		out.log(Level.WARNING,"Inventory Management : SQLException at getHWCounts",ex);
	}finally{
	    try {
            conn.close();
        }
        catch (Exception e) {
            out.log(Level.WARNING,"Inventory Management : could not close connection",e);
        }
	}
	return totalHW;
}

/**
 * Stores the distinct hardware count under HARDWARE_COUNT. The single-argument overload already
 * swallows query failures, so this path reports 0 instead of throwing.
 */
public Hashtable getHardwareCount(long resourceID,Hashtable detailHash) throws SyMException{
	
	detailHash.put("HARDWARE_COUNT",getHardwareCount(resourceID));
	return detailHash;
	

}



/**
 * Method used to get the disk information from InvComputer table
 * @param resourceID - ID of the computer for which the disk info is required
 * @return Hashtable - containing the details of the disk
 */

public Hashtable getDiskInfo(long resourceID) throws SyMException{
	
	out.log(Level.FINE,"Inventory Management : Entered into InvReportsUtil.getDiskInfo()");
	DataObject dataObject = null;
	try{

		// Only InvComputer is queried. The disk figures come from its aggregate TOTAL_SIZE_GB and
		// FREE_SPACE_GB columns, not from per-drive rows.
		SelectQuery query = new SelectQueryImpl(Table.getTable("InvComputer"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria = new Criteria(Column.getColumn("InvComputer","COMPUTER_ID"),new Long(resourceID),0);
		if(criteria != null){
			query.setCriteria(criteria);
		}
		dataObject = SyMUtil.getPersistence().get(query);
		Hashtable diskHash = new Hashtable();
		Iterator iterator = dataObject.getRows("InvDiskDrive");
		Row row = dataObject.getRow("InvComputer");
		int totalSize = ((Integer)row.get("TOTAL_SIZE_GB")).intValue();
		int freeSpace = ((Integer)row.get("FREE_SPACE_GB")).intValue();
		// All sizes are whole GB. Used space is total minus free, so 500 total and 125 free give
		// 375 used.
		int usedSpace = totalSize-freeSpace;
		// The cast applies to the int product and the division is then done in float. With 500
		// total and 125 free this gives 75.0 percent used and 25.0 percent free.
		float percentUsed = (float)(usedSpace * 100)/totalSize;
		float percentFree = (float)(freeSpace * 100)/totalSize;
		diskHash.put("totalSize", totalSize);
		diskHash.put("freeSpace", freeSpace);
		diskHash.put("usedSpace", usedSpace);
		diskHash.put("percentUsed", percentUsed);
		diskHash.put("percentFree", percentFree);
		out.log(Level.FINE,"Inventory Management : Disk Info Hash : "+diskHash);
		out.log(Level.FINE,"Inventory Management : Finished Executing InvReportsUtil.getDiskInfo()");
		return diskHash;
	}catch (DataAccessException exp) {
		out.log(Level.WARNING,"Inventory Management : DataAccessException while getting disk info...",exp);
		throw new SyMException(1001,exp);
	}
}


/**
 * Returns one Hashtable per InvHW row describing the computer's processors. Each column is copied
 * by name, with null values replaced by "--".
 */
public List getProcessorInfo(long resourceID) throws SyMException{
	
	out.log(Level.FINE,"Inventory Management : Entered into InvReportsUtil.getProcessorInfo()");
	DataObject dataObject = null;
	try{

		// The inner join to InvProcessor limits the result to hardware components that are
		// processors.
		SelectQuery query = new SelectQueryImpl(Table.getTable("InvComponent"));
		query.addJoin(new Join("InvComponent","InvHWComponent",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("InvHWComponent","InvHW",new String[]{"HW_ID"},new String[]{"HW_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("InvHWComponent","InvProcessor",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria = new Criteria(Column.getColumn("InvComponent","COMPUTER_ID"),new Long(resourceID),0);
		if(criteria != null){
			query.setCriteria(criteria);
		}
		dataObject = SyMUtil.getPersistence().get(query);
		out.log(Level.FINE,"Inventory Management : Dataobject for processor info : "+dataObject);
		List processorList = new ArrayList();
		
		// noofprocessor counts InvProcessor rows, and size counts the distinct InvHW rows they
		// point to.
		int noofprocessor = dataObject.size("InvProcessor");
		int size = dataObject.size("InvHW");
		// The outer loop makes noofprocessor - size + 1 passes whenever size <= noofprocessor, and
		// each pass adds one entry per InvHW row. Two processors sharing one InvHW row give size 1
		// and 2 passes, so two identical entries. One processor and one InvHW row give a single
		// entry.
		while(size<=noofprocessor)
		{

			size=size+1;
		Iterator iterator = dataObject.getRows("InvHW");
		while(iterator.hasNext()){
			Row row = (Row)iterator.next();
			
			Hashtable processorDetails = new Hashtable();
			List columnList = row.getColumns();
			
			// Null columns become "--" so the report shows a placeholder instead of an empty cell.
			for(int i=0;i<columnList.size();i++){
				String columnName = (String)columnList.get(i);
				Object obj = row.get(columnName);
				if(obj != null){
					processorDetails.put(columnName,obj);
				}else{
					processorDetails.put(columnName,"--");
				}
			}
			processorList.add(processorDetails);
		}
		}
        // Logs each entry up to the processor count, at FINE level only.
        for(int i=0;i<noofprocessor;i++){
        out.log(Level.FINE,"Inventory Management : Data Hash for processor info : "+processorList.get(i));
        }
		out.log(Level.FINE,"Inventory Management : Finished Executing InvReportsUtil.getProcessorInfo()");
		return processorList;
	}catch (DataAccessException exp) {
		out.log(Level.WARNING,"Inventory Management : DataAccessException while getting processor info...",exp);
		throw new SyMException(1001,exp);
	}
}

	/**
	 * Method to create a Hashtable from the DataObject passed containing retrieved data
	 * @param dataObject - DO containing the information related to the toplevel reports
	 * @param detailHash - Hashtable containing the details which will be sent for display in 
	 * 					   the PDF
	 * @return Hashtable containing the details of the required table as fields and respective values 
	 * 		   as field values
	 */

	public Hashtable getHashFromDO(DataObject dataObject, Hashtable detailHash,String type) throws SyMException
	{
		out.log(Level.FINE,"Entered into InventoryComputerDetails.getHashFromDO()");
		try{
			List tableList = dataObject.getTableNames();
			for(int i=0;i<tableList.size();i++){
				String tableName = (String)tableList.get(i);
				Row row = dataObject.getFirstRow(tableName);
				List columnList = row.getColumns();
				for(int j=0;j<columnList.size();j++){
					String columnName = (String)columnList.get(j);
					Object obj = row.get(columnName);
					// TOTAL_RAM_MEMORY is divided by 1,048,576 and rounded to the nearest whole
					// number, then stored as an Integer. For example, 8,388,608 gives 8 and
					// 12,000,000 gives 11.44, rounded to 11.
					if(columnName.equals("TOTAL_RAM_MEMORY")){
						long ram = ((Long)obj).longValue();
						float fram = (float)ram/(1024*1024);
						int ramInGB = Math.round(fram);
						obj = new Integer(ramInGB);
					}
					// Key format is type, one underscore, table name, two underscores, column. For
					// example: "GENERAL_InvComputer__TOTAL_RAM_MEMORY".
					columnName = type+"_"+tableName+"__"+columnName;
					// Hashtable rejects null values, so null columns are stored as "--". Callers
					// can then tell a null column ("--") from a missing table (no key).
					if(obj != null){
						detailHash.put(columnName,obj);
					}else{
						detailHash.put(columnName,"--");
					}
					
				}
			}
			out.log(Level.FINE,"Finished Exwcuting InventoryComputerDetails.getHashFromDO()");
			return detailHash;
		}catch (DataAccessException exp) {
			out.log(Level.WARNING,"DataAccessException while getting computer info...",exp);
			throw new SyMException(1001,exp);
		}catch(Exception exp){
			out.log(Level.WARNING,"Exception while creating hash from dataObject...",exp);
			throw new SyMException(1002,exp);
		}
	}
	/**
	 * Method used to add licensing related information of a software to the
	 * hashtable
	 * @param dataObject - DO containing the software and licensing details
	 * @param swDetailHash - Hashtable to which the details are to be added
	 * @return Hashtable - containing the details of the software
	 */

public Hashtable getHashFromDO(DataObject dataObject,Hashtable swDetailHash) throws SyMException{
		
		out.log(Level.FINE,"Entered into InventoryAction.getHashFromDO()");
		
		try{
			// When the DataObject has no license table, these defaults are set up front. The loop
			// below never overwrites them, because that table never appears in it.
			if(!dataObject.containsTable("InvSWLicenseInfo")){
				swDetailHash.put("InvSWLicenseInfo_LICENSED_TO","--");
				swDetailHash.put("InvSWLicenseInfo_NO_OF_COPIES","--");
				swDetailHash.put("InvSWLicenseInfo_LIC_PURCHASE_DATE","--");
				swDetailHash.put("InvSWLicenseInfo_LIC_EXPIRY_DATE","Never");
				swDetailHash.put("InvSWLicenseInfo_REMARKS","--");
			}
			List tableList = dataObject.getTableNames();
			for(int i=0;i<tableList.size();i++){
				String tableName = (String)tableList.get(i);
				Row row = dataObject.getFirstRow(tableName);
				List columnList = row.getColumns();
				
				for(int j=0;j<columnList.size();j++){
					String columnName = (String)columnList.get(j);
					Object obj = row.get(columnName);
					// SW_TYPE 1 is commercial and 2 is non-commercial. Any other code shows the
					// localized "not defined" text.
					if(columnName.equals("SW_TYPE")){
						int type = ((Integer)obj).intValue();
						String swType = I18N.getMsg("dc.wc.inv.common.Not_Defined");
						if(type == 1){
							swType = I18N.getMsg("dc.inv.sw.COMMERCIAL");
						}else if(type == 2){
							swType = I18N.getMsg("dc.common.NON_COMMERCIAL");
						}
						obj = (Object)swType;
					}
					// COMPLIANT_STATUS 0 is under-licensed, 1 over-licensed and 2 compliant. Other
					// codes show "not available". getSoftwaresFromDS uses the same mapping.
					if(columnName.equals("COMPLIANT_STATUS")){
						int status = ((Integer)obj).intValue();
						String swStatus = I18N.getMsg("dc.common.NOT_AVAILABLE");
						if(status == 0){
							swStatus = I18N.getMsg("dc.common.UNDER_LICENSED");
						}else if(status == 1){
							swStatus = I18N.getMsg("dc.common.OVER_LICENSED");
						}else if(status == 2){
							swStatus = I18N.getMsg("dc.common.LICENSE_COMPLIANT");
						}
						obj = swStatus;
					}
					// A zero or negative date shows "--" for the purchase date but the localized
					// "never" for the expiry date. A positive value is formatted with the pattern
					// "EEE, MMM d, yyyy" in the JVM's default locale and time zone.
					if(columnName.equals("LIC_PURCHASE_DATE") || columnName.equals("LIC_EXPIRY_DATE")){
						long dateInLong = ((Long)obj).longValue();
						String dateStr = "--";
						if(columnName.equals("LIC_EXPIRY_DATE")){
							dateStr = I18N.getMsg("dc.common.NEVER");
						}
						if(dateInLong > 0){
							SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy");
							Date date = new Date(dateInLong);
							dateStr = sdf.format(date);
						}
						obj = (Object)dateStr;
					}
					// Single underscore and no type prefix, unlike the three-argument overload.
					// Callers must therefore read keys such as "InvSW_SW_TYPE".
					columnName = tableName+"_"+columnName;
					if(obj != null){
						swDetailHash.put(columnName,obj);
					}else{
						swDetailHash.put(columnName,"--");
					}
					
				}
				
			}
			out.log(Level.FINE,"swDetailHash : "+swDetailHash);
			out.log(Level.FINE,"Finished Exwcuting InventoryAction.getHashFromDO()");
			return swDetailHash;
	}catch (DataAccessException exp) {
		out.log(Level.WARNING,"DataAccessException while getting computer info...",exp);
		throw new SyMException(1001,exp);
	}catch(Exception exp){
		out.log(Level.WARNING,"Exception while creating hash from dataObject...",exp);
		throw new SyMException(1002,exp);
	}
}
	/**
	 * Method used to get the list of all the softwares installed
	 * @param resourceID - Resource ID of the computer
	 * @return List containing hashtables of the software details
	 */

public List getSoftwareDetails(Long resourceID, int swFamily) throws SyMException{

	List swDetailList = new ArrayList();
	Connection conn = null;
	
	try{
		// The base criteria is the computer. Each branch below ANDs its own SW_FAMILY test onto
		// it.
		Criteria criteria = new Criteria(Column.getColumn("InvSWInstalled", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL);
		SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWInstalled"));
		query.addJoin(new Join("InvSWInstalled", "InvSW", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("InvSW", "InvManufacturer", new String[] {"MANUFACTURER_ID"}, new String[] {"MANUFACTURER_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("InvSWInstalled", "InvComponent", new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"},Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("InvSWInstalled", "SW_USAGE_ID"));
		query.addSelectColumn(Column.getColumn("InvSWInstalled", "INSTALLED_DATE"));
		query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_VERSION"));
		query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_ID"));
		query.addSelectColumn(Column.getColumn("InvSW", "SOFTWARE_NAME"));
		query.addSelectColumn(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"));
		query.addSelectColumn(Column.getColumn("InvSW", "SW_TYPE"));
		query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
		query.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
		
		// The two branches add different joins and columns, and each is paired with its own reader
		// below. The column names each reader asks for must match the ones added here.
		if(swFamily == 3){
		    // Installed apps are linked to users through InvSWInstalledToUserRel, keyed by the
		    // install's COMPONENT_ID. The joins are left so that apps with no user mapping are
		    // still listed.
		    query.addJoin(new Join("InvSWInstalled", "InvSWInstalledToUserRel",new String[] {"COMPONENT_ID"},new String[] {"SW_INSTALLED_ID"},Join.LEFT_JOIN));
		    query.addJoin(new Join("InvSWInstalledToUserRel", "InvSystemUsers",new String[] {"USER_COMPONENT_ID"},new String[] {"COMPONENT_ID"},Join.LEFT_JOIN));
		    query.addSelectColumn(Column.getColumn("InvSWInstalled", "LOCATION"));		    
		    query.addSelectColumn(Column.getColumn("InvSystemUsers", "NAME"));		   
		    query.addSelectColumn(Column.getColumn("InvSystemUsers", "DOMAIN"));		
		    
		    criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), 3,QueryConstants.EQUAL));
		}else{
		    // The inner join to InvSWUsageType drops installs that have no usage type row. The
		    // left join to InvSWLicenseUsage keeps software that has no compliance record, which
		    // leaves COMPLIANT_STATUS null.
		    query.addJoin(new Join("InvSWInstalled", "InvSWUsageType", new String[] {"SW_USAGE_ID"}, new String[] {"SW_USAGE_ID"},Join.INNER_JOIN));
	        query.addJoin(new Join("InvSW", "InvSWLicenseUsage", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"},Join.LEFT_JOIN));
	        query.addSelectColumn(Column.getColumn("InvSWUsageType", "SW_USAGE_TYPE"));
	        query.addSelectColumn(Column.getColumn("InvSWLicenseUsage", "COMPLIANT_STATUS"));
	        criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"), 3,QueryConstants.NOT_EQUAL));
		}
		query.setCriteria(criteria);
		
		RelationalAPI relapi = RelationalAPI.getInstance();
		conn = relapi.getConnection();
		DataSet ds = relapi.executeQuery(query,conn);
		// The DataSet shape depends on swFamily, so the reader must match the branch taken above.
		if(swFamily == 3){		    
		    swDetailList = getMetroAppsFromDS(ds);
		}else{
		    swDetailList = getSoftwaresFromDS(ds);
		}
		ds.close();
	}catch (Exception exp) {
		out.log(Level.WARNING,"DataAccessException while getting computer info...",exp);
		throw new SyMException(1001,exp);
	}finally{
		try{
			conn.close();
		}catch(Exception e){
			out.log(Level.WARNING,"could not close the connection",e);
		}
	}
	
	
	return swDetailList;
}

/**
 * Returns one Hashtable per virtual machine on the host, holding its names, OS, IP address and CPU
 * limit, reservation and weight as strings.
 */
public List getVMProcessorDetails(Long resourceID) throws DataAccessException {
    // The inner joins to details, network and processor list only VMs that have all three. The OS
    // details join is left, so the OS row may be absent.
    SelectQuery query = new SelectQueryImpl(new Table("InvVirtualMachine"));
    query.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
    query.addJoin(new Join("InvVMDetails", "InvVMOSDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.LEFT_JOIN));
    query.addJoin(new Join("InvVMDetails", "InvVMNetwork", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
    query.addJoin(new Join("InvVMDetails", "InvVMProcessor", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
    query.addSelectColumn(Column.getColumn(null, "*"));
    query.setCriteria(new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
    // Uses DataAccess.get directly, so a DataAccessException propagates to the caller without
    // wrapping.
    DataObject dataObject = DataAccess.get(query);
    List virtualMachineDetailsList = new ArrayList();
    if(dataObject != null && !dataObject.isEmpty()) {
        Iterator<Row> rowIterator = dataObject.getRows("InvVirtualMachine");
        while(rowIterator.hasNext()) {
            Hashtable virtualMachineDetails = new Hashtable();
            Row row = rowIterator.next();
            Long VMId = (Long) row.get("VM_ID");
            // For each VM, the matching row of each child table is looked up inside the
            // already-loaded DataObject by VM_ID, so no further queries are run.
            Row vmDetailsRow = dataObject.getRow("InvVMDetails", new Criteria(Column.getColumn("InvVMDetails", "VM_ID"), VMId, QueryConstants.EQUAL));
            virtualMachineDetails.put("vmName", vmDetailsRow.get("CAPTION").toString());
            virtualMachineDetails.put("vmMachineName",vmDetailsRow.get("NAME").toString());
            Row vmOSDetailsRow = dataObject.getRow("InvVMOSDetails", new Criteria(Column.getColumn("InvVMOSDetails", "VM_ID"), VMId, QueryConstants.EQUAL));
            // A VM without OS details shows a single "-", unlike the "--" used elsewhere in this
            // class.
            if(vmOSDetailsRow != null) {
                virtualMachineDetails.put("os", vmOSDetailsRow.get("OPERATING_SYSTEM").toString());
            }
            else {
                virtualMachineDetails.put("os", "-");
            }
            Row vmNetworkDetailsRow = dataObject.getRow("InvVMNetwork", new Criteria(Column.getColumn("InvVMNetwork", "VM_ID"), VMId, QueryConstants.EQUAL));
            // Values are rendered with toString, so every entry in the Hashtable is a String.
            virtualMachineDetails.put("ipAddress", vmNetworkDetailsRow.get("IP_ADDRESS").toString());
            
            Row vmProcessorDetailsRow = dataObject.getRow("InvVMProcessor", new Criteria(Column.getColumn("InvVMProcessor", "VM_ID"), VMId, QueryConstants.EQUAL));
            virtualMachineDetails.put("limit", vmProcessorDetailsRow.get("LIMIT_PERCENT").toString());
            virtualMachineDetails.put("reservation", vmProcessorDetailsRow.get("RESERVE_PERCENT").toString());
            virtualMachineDetails.put("weight", vmProcessorDetailsRow.get("RELATIVE_WEIGHT").toString());

            virtualMachineDetailsList.add(virtualMachineDetails);
        }
    }
    return virtualMachineDetailsList;
}

/**
 * Returns one Hashtable per virtual machine with its memory limit, reservation, weight and
 * allocated memory. It uses the same limit, reservation and weight keys as getVMProcessorDetails,
 * so one renderer can display either list.
 */
public List getVMMemoryDetails(Long resourceID) throws DataAccessException {
    SelectQuery query = new SelectQueryImpl(new Table("InvVirtualMachine"));
    query.addJoin(new Join("InvVirtualMachine", "InvVMDetails", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
    // The inner join keeps only VMs that have a memory row.
    query.addJoin(new Join("InvVMDetails", "InvVMMemory", new String[] { "VM_ID" }, new String[] { "VM_ID" }, Join.INNER_JOIN));
    query.addSelectColumn(Column.getColumn(null, "*"));
    query.setCriteria(new Criteria(Column.getColumn("InvVirtualMachine", "COMPUTER_ID"), resourceID, QueryConstants.EQUAL));
    DataObject dataObject = DataAccess.get(query);
    List virtualMachineDetailsList = new ArrayList();
    if(dataObject != null && !dataObject.isEmpty()) {
        Iterator<Row> rowIterator = dataObject.getRows("InvVirtualMachine");
        while(rowIterator.hasNext()) {
            Hashtable virtualMachineDetails = new Hashtable();
            Row row = rowIterator.next();
            Long VMId = (Long) row.get("VM_ID");
            // Looks up the VM's name row inside the loaded DataObject by VM_ID, as the processor
            // variant does.
            Row vmDetailsRow = dataObject.getRow("InvVMDetails", new Criteria(Column.getColumn("InvVMDetails", "VM_ID"), VMId, QueryConstants.EQUAL));
            virtualMachineDetails.put("vmMachineName",vmDetailsRow.get("NAME").toString());
            
            Row vmMemoryDetailsRow = dataObject.getRow("InvVMMemory", new Criteria(Column.getColumn("InvVMMemory", "VM_ID"), VMId, QueryConstants.EQUAL));
            virtualMachineDetails.put("limit", vmMemoryDetailsRow.get("MEMORY_LIMIT_MB").toString());
            virtualMachineDetails.put("reservation", vmMemoryDetailsRow.get("RESERVATION_IN_MB").toString());
            virtualMachineDetails.put("weight", vmMemoryDetailsRow.get("WEIGHT").toString());
            virtualMachineDetails.put("memoryInMB", vmMemoryDetailsRow.get("ALLOCATED_MEMORY_MB").toString());
            
            virtualMachineDetailsList.add(virtualMachineDetails);
        }
    }
    return virtualMachineDetailsList;
}

/**
 * Reads the rows produced by the swFamily 3 branch of getSoftwareDetails. A null location, user
 * name or domain becomes "--". No install date is included.
 */
private List getMetroAppsFromDS(DataSet ds) throws SyMException{
    List swDetailList = new ArrayList();
    try{
        // One entry is made per row. The user join can yield several rows for one app, one per
        // user, so the same app can appear more than once.
        while(ds.next()){
            String swName = (String)ds.getValue("SOFTWARE_NAME");
            String swVersion = (String)ds.getValue("SOFTWARE_VERSION");
            String manufacturer = (String)ds.getValue("MANUFACTURER_NAME");       
            Object swLoc = ds.getValue("LOCATION");
            Object swUserName = ds.getValue("NAME");
            Object swUserDomain = ds.getValue("DOMAIN");
            String location = "--";
            String userName = "--";
            String userDomain = "--";
            if(swLoc != null){
               location = swLoc.toString();
            }
            if(swUserName != null){
               userName = swUserName.toString();
            }
            if(swUserDomain != null){
               userDomain = swUserDomain.toString();
            }
            Hashtable swDetailHash = new Hashtable();
            swDetailHash.put("swName", swName);
            swDetailHash.put("swVersion", swVersion);
            swDetailHash.put("manufacturer", manufacturer);
            swDetailHash.put("location", location);
            swDetailHash.put("userName", userName);
            swDetailHash.put("userDomain", userDomain);
            swDetailList.add(swDetailHash);            
        }
        return swDetailList;
    }catch (Exception exp) {
        out.log(Level.WARNING,"DataAccessException while getting computer info...",exp);
        throw new SyMException(1001,exp);
    }
    
}


	/**
	 * Reads the rows produced by the non-metro branch of getSoftwareDetails and turns coded
	 * columns into localized text.
	 */
	private List getSoftwaresFromDS( DataSet ds ) throws SyMException{
		List swDetailList = new ArrayList();
		try{
			
			while(ds.next()){
				String swName = (String)ds.getValue("SOFTWARE_NAME");
				String swVersion = (String)ds.getValue("SOFTWARE_VERSION");
				String manufacturer = (String)ds.getValue("MANUFACTURER_NAME");
				// A positive install date is formatted as "MMM dd, yyyy". Zero or negative values
				// show "--".
				Long instDate = (Long)ds.getValue("INSTALLED_DATE");
				String installDate = "--";
				if(instDate > 0){
					String dateFormat = "MMM dd, yyyy";
					installDate = DateTime.longdateToString(instDate.longValue (), dateFormat);
				}
				Hashtable swDetailHash = new Hashtable();
				swDetailHash.put("swName", swName);
				swDetailHash.put("swVersion", swVersion);
				swDetailHash.put("installDate", installDate);
				swDetailHash.put("manufacturer", manufacturer);
				// The stored usage type is passed through transformRemarks, which localizes it for
				// display.
				String usage = I18NUtil.transformRemarks((String)ds.getValue("SW_USAGE_TYPE"),null);
				// COMPLIANT_STATUS is null when the left-joined license usage row is missing. In
				// that case the localized "not available" text stays.
				Object compliantObj = ds.getValue("COMPLIANT_STATUS");
				String compliantStatus = I18N.getMsg("dc.common.NOT_AVAILABLE");
				if(compliantObj != null){
					int compStatus = ((Integer)ds.getValue("COMPLIANT_STATUS")).intValue();
					if(compStatus == 0){
						compliantStatus = I18N.getMsg("dc.common.UNDER_LICENSED");
					}else if(compStatus == 1){
						compliantStatus = I18N.getMsg("dc.common.OVER_LICENSED");
					}else if(compStatus == 2){
						compliantStatus = I18N.getMsg("dc.common.LICENSE_COMPLIANT");
					}
				}
				// IS_USAGE_PROHIBITED 1 means allowed and 2 prohibited, the same code
				// getSoftwareInfo counts as prohibited. Any other value shows "not assigned".
				int accessType = ((Integer)ds.getValue("IS_USAGE_PROHIBITED")).intValue();
				String access = I18N.getMsg("dc.common.NOT_ASSIGNED");
				if(accessType == 1){
					access = I18N.getMsg("dc.inv.sw.ALLOWED");
				}else if(accessType == 2){
					access = I18N.getMsg("dc.common.PROHIBITED");
				}
				swDetailHash.put("usage", usage);
				swDetailHash.put("compliantStatus", compliantStatus);
				swDetailHash.put("access", access);
				swDetailList.add(swDetailHash);
			}
			return swDetailList;

		}catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting computer info...",exp);
			throw new SyMException(1001,exp);
		}
		
	}

	/**
	 * Gets the User Logon History Details and PDF Content Hashes are formed
	 * Returns the List with result.
	 * @param resourceID
	 * @return List
	 * @throws SyMException
	 */
	public List getUserLogonHistoryDetails( Long resourceID ) throws SyMException{
		List<HashMap<String,String>> logonList = new ArrayList<HashMap<String,String>>();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UserLogonInfo"));
			// Resource is joined twice: once for the user and once, under the alias
			// ComputerResource, for the computer. The Resource columns selected below come from
			// the user join.
			query.addJoin(new Join("UserLogonInfo", "Resource", new String[]{"USER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("UserLogonInfo", "Resource", new String[]{"COMPUTER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, "UserLogonInfo","ComputerResource",Join.LEFT_JOIN));

			// The sort flag false orders rows by LOGON_TIME with the newest logons first.
			SortColumn sortColumn = new SortColumn(Column.getColumn("UserLogonInfo", "LOGON_TIME"), false);
			query.addSortColumn(sortColumn);

			query.addSelectColumn(Column.getColumn("UserLogonInfo", "RECORD_ID"));
			query.addSelectColumn(Column.getColumn("UserLogonInfo", "LOGON_TIME"));
			query.addSelectColumn(Column.getColumn("UserLogonInfo", "LOGOFF_TIME"));
			query.addSelectColumn(Column.getColumn("UserLogonInfo", "USER_RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("Resource", "NAME"));
			query.setCriteria(new Criteria(Column.getColumn("UserLogonInfo", "COMPUTER_RESOURCE_ID"), resourceID,QueryConstants.EQUAL));
			DataObject dobj = SyMUtil.getPersistence().get(query);
			if (!dobj.isEmpty() && dobj != null)
			{
				Iterator iter = dobj.getRows("UserLogonInfo");
				while (iter.hasNext())
				{
					HashMap<String,String> logonMap = new HashMap<String,String>();
					Row row = (Row) iter.next();
					Long logonTime = (Long) row.get("LOGON_TIME");
					// A stored time of 0 means none was recorded and is shown as "--". Any other
					// value is formatted with Utils.getEventTime.
					String logonTimeStr = logonTime != 0 ? Utils.getEventTime(logonTime) : "--";
					Long logoffTime = (Long) row.get("LOGOFF_TIME");
					String logoffTimeStr = logoffTime != 0 ? Utils.getEventTime(logoffTime) : "--";
					Long compId = (Long) row.get("USER_RESOURCE_ID");
					// The user's Resource row is found inside the loaded DataObject by
					// USER_RESOURCE_ID.
					Row resRow = dobj.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), compId,QueryConstants.EQUAL));
					// The name is read by column position 2 rather than by name, so the order of
					// the Resource columns in the DataObject matters.
					String resName=(String)resRow.get(2);
					logonMap.put("USER_NAME", resName);
					logonMap.put("LOG_ON_TIME", logonTimeStr);
					logonMap.put("LOG_OFF_TIME", logoffTimeStr);
					logonList.add(logonMap);
				}
			}
		}
		catch (DataAccessException e)
		{
			// Both catch blocks wrap the failure as SyMException 1001, so callers see one error
			// type.
			out.log(Level.WARNING, "DataAccessException while getting computer info...", e);
			throw new SyMException(1001, e);
		}
		catch (Exception e)
		{
			out.log(Level.WARNING, "DataAccessException while getting computer info...", e);
			throw new SyMException(1001, e);
		}
		return logonList;
	}

	/**
	 * Get the List of Missing Patches with details
	 * @param resourceID
	 * @return List
	 * @throws SyMException
	 */
	public List getMissingPatchDetails(Long resourceID) throws SyMException{
		List missingPatches = new ArrayList();
		try{
			// The request mapper must be created before getRequestForUri can resolve the entity
			// for this URI.
			APIRequestMapper.createRequestMapper();
			RequestMapper.Entity.Request request = APIRequestMapper.getRequestForUri("patch","systemreport","systemreport");
			APIRequest apiRequest = new APIRequest();
			HashMap parametersList = new HashMap();
			parametersList.put("resid",resourceID);
			// The handler receives the resource ID and a patch status filter code. The page limit
			// of 5000 caps how many patches one call returns.
			parametersList.put("patchstatusfilter",202);
			apiRequest.setParameterList(parametersList);
			apiRequest.setRequest(request);
			apiRequest.setPageLimit(5000);
			// Null servlet request and response objects are passed because the handler is called
			// directly, not over HTTP.
			apiRequest.setHttpServletRequest(null);
			apiRequest.setHttpServletResponse(null);
			APIUtil apiUtil = new APIUtil();
			apiUtil.handleMethodInvocation(apiRequest);
			// The handler's output is used as a JSONArray of patch objects. A different output
			// type fails the cast and is wrapped as 1001.
			JSONArray patchArray = (JSONArray) apiUtil.getOutput();
			int arrayLen = patchArray.length();
			for (int arrayPointer = 0; arrayPointer < arrayLen; arrayPointer++) {
				JSONObject patch = patchArray.getJSONObject(arrayPointer);

				// With org.json, opt returns null only when the key is missing, so only patches
				// without a download_status key are labelled not yet downloaded.
				Object downloadStatusID = patch.opt("download_status");
				String downloadStatus = downloadStatusID == null ? I18NUtil.transformRemarks("dc.patch.patchviews.Not_yetdownloaded", null) : I18NUtil.transformRemarks("dc.patch.patchviews.Downloaded", null);

				// getLong throws when patch_released_time is missing, which ends the whole call
				// with SyMException 1001. Zero or negative times show "--".
				Long releasedTime = patch.getLong("patch_released_time");
				String releaseDate = "--";
				if(releasedTime > 0){
					String dateFormat = "MMM dd, yyyy";
					releaseDate = DateTime.longdateToString(releasedTime.longValue(), dateFormat);
				}

				Hashtable patchDetailHash = new Hashtable();
				patchDetailHash.put("patchId",patch.get("patch_id"));
				patchDetailHash.put("bulletinId",patch.get("bulletin_id"));
				patchDetailHash.put("patchName",patch.get("patch_name"));
				patchDetailHash.put("patchDescription",patch.get("patch_description"));
				// Severity and approval status hold message keys, which transformRemarks turns
				// into localized text.
				patchDetailHash.put("severityName",I18NUtil.transformRemarks((String) patch.get("severity_name"), null));
				patchDetailHash.put("vendorName",patch.get("vendor_name"));
				patchDetailHash.put("patchType",patch.get("update_name"));
				patchDetailHash.put("approvalStatus",I18NUtil.transformRemarks((String) patch.get("status_label"), null));
				patchDetailHash.put("downloadStatus",downloadStatus);
				patchDetailHash.put("releaseDate",releaseDate);
				missingPatches.add(patchDetailHash);
			}
		}catch(Exception exp){
			out.log(Level.WARNING,"DataAccessException while getting computer info...",exp);
			throw new SyMException(1001,exp);
		}
		return missingPatches;
	}

	/**
	 * Construct the Hash for Easy selection of Folder Name to appropriate
	 * Naming for HardwareType
	 * @return Hashtable
	 */
	public Hashtable constructHardwareTypeHash(){
		Hashtable hardwareTypeName = new Hashtable();
		hardwareTypeName.put("Battery","battery");
		hardwareTypeName.put("Bios","bios");
		hardwareTypeName.put("CDROM Drive","cdrom");
		hardwareTypeName.put("Logical Disk","harddisk");
		hardwareTypeName.put("Keyboard","keyboard");
		hardwareTypeName.put("POTS Modem","modem");
		hardwareTypeName.put("Physical Memory","physicalmemory");
		hardwareTypeName.put("Desktop Monitor","monitor");
		hardwareTypeName.put("Network Adapter","network");
		hardwareTypeName.put("PCMCIA Controller","pcmcia");
		hardwareTypeName.put("Pointing Device","pointingdevice");
		hardwareTypeName.put("Printer","printer");
		hardwareTypeName.put("Processor","processor");
		hardwareTypeName.put("Serial Port","serialport");
		hardwareTypeName.put("Parallel Port","parallelport");
		hardwareTypeName.put("Sound Device","sound");
		hardwareTypeName.put("Video Controller","video");
		hardwareTypeName.put("USB Controller","usbcontroller");
		hardwareTypeName.put("USB Hub","usb");
		hardwareTypeName.put("Mother Board","motherboard");
		hardwareTypeName.put("Mapped Logical Disk", "mappedlogicaldisk");
		hardwareTypeName.put("TPM","tpm");
		return hardwareTypeName;
	}

	/**
	 * Gets the HardwareType mapped for the Specific Resource and returns the
	 * arrayList of the HardwareType
	 * @param resourceID
	 * @return List
	 * @throws SyMException
	 */
	public List getHardwareTypes(Long resourceID) throws SyMException{
		Hashtable hardwareTypeName = constructHardwareTypeHash();
		try{
			List hwlist = new ArrayList();
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvComponent"));
			query.addJoin(new Join("InvComponent","InvHWComponent",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("InvHWComponent","InvHW",new String[]{"HW_ID"},new String[]{"HW_ID"}, Join.INNER_JOIN));
			// Joins each hardware item to its type through InvHW.COMPONENT_TYPE, so the type rows
			// in the result are the types actually present on the computer.
			query.addJoin(new Join("InvHW","InvHardwareType",new String[]{"COMPONENT_TYPE"},new String[]{"HARDWARE_TYPE"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));

			Criteria criteria = new Criteria(Column.getColumn("InvComponent","COMPUTER_ID"),resourceID,0);
			if(criteria != null){
				query.setCriteria(criteria);
			}
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			out.log(Level.FINE,"Dataobject for Hardware List: "+dataObject);
			// Walks the InvHardwareType rows of the loaded DataObject, not the raw joined rows.
			Iterator iterator = dataObject.getRows("InvHardwareType");
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();
				Object obj = row.get("DESCRIPTION");
				// The null test has to come first, because Hashtable.get throws
				// NullPointerException for a null key.
				if(obj != null && hardwareTypeName.get(obj) != null){
					String hwName = (String)hardwareTypeName.get(obj);
					String realHWName = (String) obj;
					Hashtable hwTypeHash = new Hashtable();
					hwTypeHash.put("hwName", hwName);
					hwTypeHash.put("realHWName", realHWName);
					hwlist.add(hwTypeHash);
				}
			}
			return hwlist;
		}catch (DataAccessException exp) {
			out.log(Level.WARNING,"Inventory Management : DataAccessException getting while hardware types...",exp);
			throw new SyMException(1001,exp);
		}catch(Exception exp){
			out.log(Level.WARNING,"Inventory Management : Exception while getting hardware types...",exp);
			throw new SyMException(1002,exp);
		}
	}

	/**
	 * Counts InvAuditHistory rows for one audit, computer and operation type that have a matching
	 * hardware audit history record. A DataAccessException is logged and gives 0.
	 */
	public int getHWHistoryCounts(long auditID, long resourceID, int componentStatus){
		out.log(Level.FINE,"Inventory Management : getHWHistoryCounts has been called for computer id : "+resourceID+" audit ID : "+auditID+" and component status : "+componentStatus);
		int count = 0;
		SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
		query.addJoin(new Join("InvAuditHistory","InvHWAuditHistory",new String[]{"INV_AUDIT_HISTORY_ID"},new String[]{"INV_AUDIT_HISTORY_ID"}, Join.INNER_JOIN));
		Criteria auditCrit = new Criteria(Column.getColumn("InvAuditHistory","AUDIT_ID"),new Long(auditID),QueryConstants.EQUAL);
		Criteria cmptrCrit = new Criteria(Column.getColumn("InvAuditHistory","COMPUTER_ID"),new Long(resourceID),QueryConstants.EQUAL);
		Criteria statusCrit = new Criteria(Column.getColumn("InvAuditHistory","OPERATION_TYPE"),new Integer(componentStatus),QueryConstants.EQUAL);
		Criteria criteria = auditCrit.and(cmptrCrit).and(statusCrit);
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn(null, "*"));
		out.log(Level.FINE,"Inventory Management : query to get hardware history counts : "+query);
		try {
			DataObject dobj = SyMUtil.getPersistence().get(query);
			out.log(Level.FINE,"Inventory Management : data object retrieved to get hardware history counts : "+dobj);
			if(dobj.containsTable("InvAuditHistory")){
				// Takes the InvAuditHistory row count from the DataObject rather than the joined
				// row count. A missing table leaves the count at 0.
				count = dobj.size("InvAuditHistory");
			}
		}catch (DataAccessException ex) {
			out.log(Level.WARNING,"Inventory Management : Exception while getting hardware history counts for auditID : "+auditID+", and computerID : "+resourceID+" for operationStatus : "+componentStatus,ex);
		}
		return count;
	}

	/**
	 * Same count as getHWHistoryCounts, but joined to the software audit history table.
	 */
	public int getSWHistoryCounts(long auditID, long resourceID, int componentStatus){
		out.log(Level.FINE,"Inventory Management : getSWHistoryCounts has been called for computer id : "+resourceID+" audit ID : "+auditID+" and component status : "+componentStatus);
		int count = 0;
		SelectQuery query = new SelectQueryImpl(Table.getTable("InvAuditHistory"));
		query.addJoin(new Join("InvAuditHistory","InvSWAuditHistory",new String[]{"INV_AUDIT_HISTORY_ID"},new String[]{"INV_AUDIT_HISTORY_ID"}, Join.INNER_JOIN));
		Criteria auditCrit = new Criteria(Column.getColumn("InvAuditHistory","AUDIT_ID"),new Long(auditID),QueryConstants.EQUAL);
		Criteria cmptrCrit = new Criteria(Column.getColumn("InvAuditHistory","COMPUTER_ID"),new Long(resourceID),QueryConstants.EQUAL);
		Criteria statusCrit = new Criteria(Column.getColumn("InvAuditHistory","OPERATION_TYPE"),new Integer(componentStatus),QueryConstants.EQUAL);
		Criteria criteria = auditCrit.and(cmptrCrit).and(statusCrit);
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn(null, "*"));
		out.log(Level.FINE,"Inventory Management : query to get software history counts : "+query);
		try {
			DataObject dobj = SyMUtil.getPersistence().get(query);
			out.log(Level.FINE,"Inventory Management : data object retrieved to get software history counts : "+dobj);
			if(dobj.containsTable("InvAuditHistory")){
				count = dobj.size("InvAuditHistory");
			}
		}catch (DataAccessException ex) {
			out.log(Level.WARNING,"Inventory Management : Exception while getting software history counts for auditID : "+auditID+", and computerID : "+resourceID+" for operationStatus : "+componentStatus,ex);
		}
		return count;
	}
	
	
	/**
	 * Method used to get the information related to the last scan status
	 * of a computer
	 * @param resourceID ID of the Resource
	 * @return Hashtable - containing the scan status info
	 */

			public Hashtable getScanStatusInfo(long resourceID){
				
			    // Returns the first InvClientScanStatus row as a Hashtable, or null when there is
			    // no row or any exception occurs. Callers must check for null.
			    Hashtable scanStatusHash = null;
			    try{
			        Criteria criteria = new Criteria(Column.getColumn("InvClientScanStatus", "RESOURCE_ID"), new Long(resourceID),QueryConstants.EQUAL);
			        DataObject dataObject = SyMUtil.getPersistence().get("InvClientScanStatus",criteria);
			        if (dataObject.isEmpty()||!dataObject.containsTable("InvClientScanStatus")) {
			            return null;
			        } else {
			            Row row = dataObject.getFirstRow("InvClientScanStatus");
			            scanStatusHash = new Hashtable();
			            scanStatusHash.put("RESOURCE_ID", (Long)row.get("RESOURCE_ID"));
			            scanStatusHash.put("PROCESS_START_TIME",(Long)row.get("PROCESS_START_TIME"));
			            scanStatusHash.put("PROCESS_END_TIME",(Long)row.get("PROCESS_END_TIME"));
			            scanStatusHash.put("LAST_SUCCESSFUL_SCAN",(Long)row.get("LAST_SUCCESSFUL_SCAN"));
			            scanStatusHash.put("SCAN_STATUS",(Integer)row.get("SCAN_STATUS"));
	                    // REMARKS holds a message key that transformRemarks localizes, unlike the
	                    // numeric and time fields, which are copied raw.
	                    scanStatusHash.put("REMARKS", I18NUtil.transformRemarks((String) row.get("REMARKS"), null));	
			            return scanStatusHash;
			        }
			    }catch(Exception ex){
			        out.log(Level.SEVERE,"Inventory Management : Exception while getting scan status info",ex);
			        return null;
			    }
			}

	/**
	 * Returns the computer and NetBIOS domain names from the Resource row. Exceptions propagate
	 * unwrapped.
	 */
	public Hashtable getResourDetailHash(long resourceID) throws Exception{
		
		Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), new Long(resourceID),QueryConstants.EQUAL);
		DataObject dataObject = SyMUtil.getPersistence().get("Resource",criteria);
		String computerName = (String)dataObject.getFirstValue("Resource", "NAME");
		String domainName = (String)dataObject.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME");
		// Hashtable rejects null values, so a null NAME or DOMAIN_NETBIOS_NAME raises
		// NullPointerException to the caller.
		Hashtable resourceDetailHash = new Hashtable();
		resourceDetailHash.put("COMPUTER_NAME",computerName);
		resourceDetailHash.put("DOMAIN_NAME",domainName);
		return resourceDetailHash;
	}
	
	/**
	 * Returns a hash whose MANUFACTURER_NAME is the normalized two-letter label for that vendor's
	 * names, or "" for any other manufacturer. The key is missing when the computer has no
	 * InvComputer row joined to a manufacturer.
	 */
	public Hashtable getComputerDetailHash(long resourceID) throws Exception
	{
		Hashtable computerDetailHash = new Hashtable();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvComputer"));
		selectQuery.addJoin(new Join("InvComputer", "InvManufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_ID"), new Long(resourceID),QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"));
		DataObject dataObject=SyMUtil.getPersistence().get(selectQuery);
		if(dataObject!=null && !dataObject.isEmpty() ){
			Row row=dataObject.getFirstRow("InvManufacturer");
			Object value=row.get("MANUFACTURER_NAME");
			// String.valueOf turns a null column into the text "null", which matches nothing below
			// and so becomes "".
			String manufacturer = String.valueOf(value);
			if((manufacturer != null && manufacturer.equalsIgnoreCase("HP")) || manufacturer.equalsIgnoreCase("Hewlett-Packard") || "HPE".equalsIgnoreCase(manufacturer)){
				manufacturer = "HP";
			}else{
				manufacturer = "";
			}
			computerDetailHash.put("MANUFACTURER_NAME",manufacturer);
		}
		
		return computerDetailHash;
		
	}
	
	/**
	 * Lists the computer's services by joining InvComponent to the table the caller names. That
	 * table must provide the NAME, DISPLAY_NAME, DESCRIPTION, PATH_NAME, SERVICE_TYPE, START_MODE
	 * and LOGON_NAME columns read below.
	 */
	public List getSystemServicesDetails(Long resourceID,String tableName) throws SyMException{
		
		List sysServiceList = new ArrayList();
		Connection conn = null;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvComponent"));
			query.addJoin(new Join("InvComponent",tableName,new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("InvComponent","COMPUTER_ID"),resourceID,0);
			query.addSelectColumn(Column.getColumn(null, "*"));
			if(criteria != null){
				query.setCriteria(criteria);
			}
			RelationalAPI relapi = RelationalAPI.getInstance();	
			conn = relapi.getConnection();		
			DataSet ds = relapi.executeQuery(query, conn);
			// One Hashtable is made per service row. Hashtable rejects null values, so every
			// column read here must be non-null, or the row fails and the call ends with
			// SyMException 1001.
			while(ds.next()){							
				Hashtable sysServiceHash = new Hashtable();
				sysServiceHash.put("serviceName",(String)ds.getValue("NAME"));
				sysServiceHash.put("serviceDispName",(String)ds.getValue("DISPLAY_NAME"));
				sysServiceHash.put("serviceDesc",(String)ds.getValue("DESCRIPTION"));
				sysServiceHash.put("servicePath",(String)ds.getValue("PATH_NAME"));
				sysServiceHash.put("serviceSerType",(String)ds.getValue("SERVICE_TYPE"));
				sysServiceHash.put("serviceStartMode",(String)ds.getValue("START_MODE"));
				sysServiceHash.put("serviceLogName",(String)ds.getValue("LOGON_NAME"));
				sysServiceList.add(sysServiceHash);							

			}
			ds.close();

		}catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting system services info...",exp);
			throw new SyMException(1001,exp);
		}finally  {
			try{
				conn.close();
			}catch(Exception e){
				out.log(Level.WARNING,"could not close the connection in system services",e);
			}
		}
			
		
		return sysServiceList;
	}
	
	/**
	 * Lists the computer's device drivers, each with device name, type, manufacturer, version,
	 * signer, provider, formatted driver and install dates, and a status remark.
	 */
	public List getSystemDriversDetails(Long resourceID) throws SyMException
	{
		List sysDriverList = new ArrayList();
		Connection conn = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvComponent"));
			// The chain of inner joins, from driver to device to device type and manufacturer,
			// drops any driver whose device lacks a type or manufacturer row.
			query.addJoin(new Join("InvComponent","InvDeviceDriver",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("InvDeviceDriver","InvDevice",new String[]{"DEVICE_ID"},new String[]{"DEVICE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("InvDevice","InvDeviceType",new String[]{"DEVICE_TYPE_ID"},new String[]{"DEVICE_TYPE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("InvDevice","InvManufacturer",new String[]{"MANUFACTURER_ID"},new String[]{"MANUFACTURER_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("InvComponent","COMPUTER_ID"),resourceID,0);
			query.addSelectColumn(Column.getColumn(null, "*"));
			if(criteria != null){
				query.setCriteria(criteria);
			}
			RelationalAPI relapi = RelationalAPI.getInstance();	
			conn = relapi.getConnection();		
			DataSet ds = relapi.executeQuery(query, conn);
			while(ds.next()){							
				Hashtable sysDriverHash = new Hashtable();
				sysDriverHash.put("deviceName",(String)ds.getValue("DEVICE_NAME"));
				sysDriverHash.put("deviceType",(String)ds.getValue("DEVICE_TYPE"));
				sysDriverHash.put("manufacturer",(String)ds.getValue("MANUFACTURER_NAME"));
				sysDriverHash.put("driverVersion",(String)ds.getValue("DRIVER_VERSION"));
				sysDriverHash.put("digitalSigner",(String)ds.getValue("DIGITAL_SIGNER"));
				sysDriverHash.put("driverProvider",(String)ds.getValue("DRIVER_PROVIDER"));
				Long date = (Long)ds.getValue("DRIVER_DATE");
				Integer problemCode = (Integer)ds.getValue("PROBLEM_CODE");
				String installDate = "--";
				String driverDate = "--";
				String remarks = I18N.getMsg("dc.inv.driver.DEVICE_WORKING_PROPERLY");
				String dateFormat = "MMM dd, yyyy";
				// Positive dates are formatted as "MMM dd, yyyy". Otherwise "--" remains. The same
				// local variable is reused for the install date below.
				if(date > 0){
					driverDate = DateTime.longdateToString(date.longValue(), dateFormat);		    	
				}
				date = (Long)ds.getValue("INSTALLED_DATE");
				if(date > 0){
					installDate = DateTime.longdateToString(date.longValue(), dateFormat);
				}
				// A non-zero problem code replaces the "working properly" text with a localized
				// error message that includes the code. For example, code 28 shows that error
				// number.
				if(problemCode.intValue() != 0){
					remarks = I18N.getMsg("dc.inv.driver.ERROR_CODE",new Object[]{problemCode.toString()});
				}
				sysDriverHash.put("driverDate",driverDate);
				sysDriverHash.put("installedDate",installDate);
				sysDriverHash.put("remarks",remarks);
				sysDriverList.add(sysDriverHash);							

			}
			ds.close();

		}catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting system driver info...",exp);
			throw new SyMException(1001,exp);
		}finally  {
			try
			{
				conn.close();
			}catch(Exception e)
			{
				out.log(Level.WARNING,"could not close the connection in system drivers",e);
			}
		}
			
		
		
		return sysDriverList;	
	}
	
	/**
	 * Lists the computer's local groups with their name, description, SID, status and a
	 * comma-separated member list.
	 */
	public List getSystemGroupsDetails(Long resourceID,String tableName) throws SyMException{
		
		List sysGroupList = new ArrayList();
		Connection conn = null;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvComponent"));
			query.addJoin(new Join("InvComponent",tableName,new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("InvComponent","COMPUTER_ID"),resourceID,0);
			// The selected columns are taken from InvGroups whatever tableName is, so the table
			// joined above is expected to be InvGroups.
			query.addSelectColumn(Column.getColumn("InvGroups", "COMPONENT_ID"));
			query.addSelectColumn(Column.getColumn("InvGroups", "NAME"));
			query.addSelectColumn(Column.getColumn("InvGroups", "DESCRIPTION"));
			query.addSelectColumn(Column.getColumn("InvGroups", "SID"));
			query.addSelectColumn(Column.getColumn("InvGroups", "STATUS"));
			if(criteria != null){
				query.setCriteria(criteria);
			}
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			DataSet ds = relapi.executeQuery(query, conn);
			while(ds.next()){	
				String groupName = (String)ds.getValue("NAME");
				String groupDesc = (String)ds.getValue("DESCRIPTION");
				String groupSID = (String)ds.getValue("SID");
				String groupStatus = (String)ds.getValue("STATUS");
				Long compID = (Long)ds.getValue("COMPONENT_ID");
				Hashtable sysGroupHash = new Hashtable();
				sysGroupHash.put("groupName",groupName);
				sysGroupHash.put("groupDesc",groupDesc);
				sysGroupHash.put("groupSID",groupSID);
				sysGroupHash.put("groupStatus",groupStatus);
				
				// getMembers runs two more queries on its own connection for every group, so the
				// cost grows with the number of groups.
				sysGroupHash.put("groupMembers",getMembers(compID));
				sysGroupList.add(sysGroupHash);							
				
			}
			ds.close();
			
		}catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting system groups info...",exp);
			throw new SyMException(1001,exp);
		}finally  {
			try
			{
				conn.close();
			}catch(Exception e)
			{
				out.log(Level.WARNING,"could not close the connection",e);
			}
		}
			

			
		return sysGroupList;
	}
	/**
	 * Lists the computer's local user accounts from the caller-named table, turning six boolean
	 * flags into localized Yes/No text.
	 */
	public List getSystemUsersDetails(Long resourceID, String tableName) throws SyMException{
		
		List sysUserList = new ArrayList();
		Connection conn = null;
		DataSet ds = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvComponent"));
			query.addJoin(new Join("InvComponent",tableName,new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("InvComponent","COMPUTER_ID"),resourceID,0);
			query.addSelectColumn(Column.getColumn(null, "*"));
			if(criteria != null){
				query.setCriteria(criteria);
			}
			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();		
			ds = relapi.executeQuery(query, conn);
			while(ds.next()){							
				Hashtable sysUserHash = new Hashtable();
				sysUserHash.put("userName",(String)ds.getValue("NAME"));
				sysUserHash.put("userAccType",(String)ds.getValue("ACCOUNT_TYPE"));
				sysUserHash.put("userCaption",(String)ds.getValue("CAPTION"));
				sysUserHash.put("userDesc",(String)ds.getValue("DESCRIPTION"));
				sysUserHash.put("userDomain",(String)ds.getValue("DOMAIN"));
				sysUserHash.put("userFullName",(String)ds.getValue("FULL_NAME"));
				sysUserHash.put("userSID",(String)ds.getValue("SID"));
				sysUserHash.put("userSIDType",(String)ds.getValue("SID_TYPE"));
				sysUserHash.put("userStatus",(String)ds.getValue("STATUS"));
				Object obj = null;
				obj = ds.getValue("IS_DISABLED");
				// equals(true) compares against the boxed Boolean.TRUE, so only a Boolean true
				// gives "Yes" and false gives "No". A null flag throws inside the try and is
				// wrapped as 1001.
				if(obj.equals(true)){
					sysUserHash.put("userIsDis", I18N.getMsg("dc.common.YES"));
				}else{
					sysUserHash.put("userIsDis", I18N.getMsg("dc.common.NO"));
				}
				obj = ds.getValue("IS_LOCAL_ACCOUNT");
				if(obj.equals(true)){
					sysUserHash.put("userIsLocAcc", I18N.getMsg("dc.common.YES"));
				}else{
					sysUserHash.put("userIsLocAcc", I18N.getMsg("dc.common.NO"));
				}
				obj = ds.getValue("IS_LOCKOUT");
				if(obj.equals(true)){
					sysUserHash.put("userIsLO", I18N.getMsg("dc.common.YES"));
				}else{
					sysUserHash.put("userIsLO", I18N.getMsg("dc.common.NO"));
				}
				obj = ds.getValue("IS_PASSWORD_CHANGEABLE");
				if(obj.equals(true)){
					sysUserHash.put("userIsPwdChan", I18N.getMsg("dc.common.YES"));
				}else{
					sysUserHash.put("userIsPwdChan", I18N.getMsg("dc.common.NO"));
				}
				obj = ds.getValue("PASSWORD_EXPIRES");
				if(obj.equals(true)){
					sysUserHash.put("userIsPwdExp", I18N.getMsg("dc.common.YES"));
				}else{
					sysUserHash.put("userIsPwdExp", I18N.getMsg("dc.common.NO"));
				}
				obj = ds.getValue("IS_PASSWORD_REQUIRED");
				if(obj.equals(true)){
					sysUserHash.put("userIsPwdReq", I18N.getMsg("dc.common.YES"));
				}else{
					sysUserHash.put("userIsPwdReq", I18N.getMsg("dc.common.NO"));
				}
				sysUserList.add(sysUserHash);							
				
			}
		}catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting system users info...",exp);
			throw new SyMException(1001,exp);
		}finally  {
			try{
				// The DataSet and the connection are closed in separate try blocks, so a failure
				// closing one does not skip the other.
				if(ds != null){
					ds.close();
				}
			}catch(Exception e){
				out.log(Level.WARNING,"could not close the connection",e);
			}
			
			try{
				if(conn != null){
					conn.close();
				}
			}catch(Exception e){
				out.log(Level.WARNING,"could not close the connection",e);
			}
		}
			
		
		return sysUserList;
	}
	public String getMembers(Long groupId) throws SyMException{
		String memList = "";
		RelationalAPI relapi = RelationalAPI.getInstance();	
		Connection conn = null;
		DataSet ds = null;
		try{
			List currentList = new ArrayList();
			// The first query collects the user component IDs that belong to the group. The second
			// resolves them to names and domains with an IN test on the same connection.
			SelectQuery selquery = new SelectQueryImpl(Table.getTable("InvGroupMembers"));
			Column col = Column.getColumn("InvGroupMembers", "USER_COMPONENT_ID");
			Criteria selcriteria = new Criteria(Column.getColumn("InvGroupMembers", "GROUP_COMPONENT_ID"),groupId,QueryConstants.EQUAL);
			selquery.setCriteria(selcriteria);
			selquery.addSelectColumn(col);
			conn = relapi.getConnection();	
			ds = relapi.executeQuery(selquery, conn);		
			while(ds.next()){	
				currentList.add(ds.getValue("USER_COMPONENT_ID"));
			}
			Object[] userIDs = currentList.toArray();
			SelectQuery userQuery = new SelectQueryImpl(Table.getTable("InvSystemUsers"));
			userQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "NAME"));
			userQuery.addSelectColumn(Column.getColumn("InvSystemUsers", "DOMAIN"));
			Criteria userCrit = new Criteria(Column.getColumn("InvSystemUsers","COMPONENT_ID"), userIDs,QueryConstants.IN);
			userQuery.setCriteria(userCrit);
			// The first DataSet is closed before the variable is reused, so the finally block only
			// has to close the second.
			ds.close();
			ds = relapi.executeQuery(userQuery, conn);
			while(ds.next()){
				String usrDomain = (String)ds.getValue("DOMAIN");
				String usrName = (String)ds.getValue("NAME");
				memList = memList+usrDomain+"\\"+usrName+",";
			}
			if(memList.length() > 0){
				memList = memList.substring(0,memList.lastIndexOf(","));
			}else{
				memList = "--";
			}
		}catch(Exception ex){
			out.log(Level.WARNING,"Inventory Management : Exception while fetching values from db for system details...",ex);

		}finally{
			// The connection is closed before the DataSet here. Only a SQLException raised while
			// closing ends the call, as SyMException 1001.
			try{
				out.log(Level.INFO,"Inventory Management : Closing datasets open...");
				if(conn != null)
					conn.close();
				if(ds != null)
					ds.close();

			}catch(SQLException e){
				out.log(Level.WARNING,"Inventory Management : Exception while fetching values from db for system details...",e);
				throw new SyMException(1001,e);
			}
		}
		return memList;


	}
	/**
	 * Lists the computer's shares with their permissions. It can be narrowed by extra conditions,
	 * each a String array of table, column and value.
	 */
	public List getSystemSharesDetails(Long resourceID, String tableName, List conditions) throws SyMException
	{
		List sharesList = new ArrayList();
		Connection conn = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvComponent"));
			query.addJoin(new Join("InvComponent",tableName,new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("InvComponent","COMPUTER_ID"),resourceID,0);
			if(conditions != null)
			{
				for(int cs = 0; cs < conditions.size(); cs++)
				{
					String[] viewPDFConditions = (String[]) conditions.get(cs);
					// Each condition is ANDed onto the computer filter, using comparator code 12
					// and the boolean flag false on the named table and column.
					Criteria additionalCriteriaForViewPDF = new Criteria(Column.getColumn(viewPDFConditions[0], viewPDFConditions[1]), viewPDFConditions[2], 12, false);
					criteria = criteria.and(additionalCriteriaForViewPDF);
				}
			}
			query.addSelectColumn(Column.getColumn(null, "*"));
			
			if(criteria != null)
			{
				query.setCriteria(criteria);
			}
			RelationalAPI relapi = RelationalAPI.getInstance();	
			conn = relapi.getConnection();		
			DataSet ds = relapi.executeQuery(query, conn);
			while(ds.next()){							
				Hashtable sharesHash = new Hashtable();
				sharesHash.put("shareName",(String)ds.getValue("NAME"));
				sharesHash.put("shareType",(String)ds.getValue("TYPE"));
				sharesHash.put("sharePath",(String)ds.getValue("PATH"));
				sharesHash.put("shareUserLimit",(String)ds.getValue("USER_LIMIT"));
				sharesHash.put("shareDesc",(String)ds.getValue("DESCRIPTION"));
				Long compID = (Long)ds.getValue("COMPONENT_ID");
				// Permissions are loaded per share with a separate query and connection, then
				// stored as a nested List under sharePermissions.
				List permissionsList = getsharePermissionDetails(compID);
				sharesHash.put("sharePermissions", permissionsList);
				sharesList.add(sharesHash);				
				
			}
			ds.close();
		}catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting system users info...",exp);
			throw new SyMException(1001,exp);
		}finally  {
			try{
				conn.close();
			}catch(Exception e){
				out.log(Level.WARNING,"could not close the connection",e);
			}
		}
		return sharesList;	
	}
	/**
	 * Returns every InvSharePermissions row of one share component. Each row's share and user
	 * names and its read, write and full control values are copied as strings.
	 */
	public List getsharePermissionDetails(Long compID) throws SyMException
	{
		List permissionsList = new ArrayList();
		RelationalAPI relapi = RelationalAPI.getInstance();	
		Connection conn = null;
		DataSet ds = null;
		
		String tableName = "InvSharePermissions";
		try
		{
			SelectQuery permissionsQuery = new SelectQueryImpl(Table.getTable(tableName));
			permissionsQuery.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn(tableName,"COMPONENT_ID"), compID,QueryConstants.EQUAL); 
			if(criteria != null){
				permissionsQuery.setCriteria(criteria);
			
			}
			conn = relapi.getConnection();
			ds = relapi.executeQuery(permissionsQuery, conn);
			
			while(ds.next())
			{
				Hashtable permissionTable = new Hashtable();
				permissionTable.put("shareName", (String)ds.getValue("SHARE_NAME"));
				permissionTable.put("shareUserName", (String)ds.getValue("SHARE_USER_NAME"));
				permissionTable.put("read", (String)ds.getValue("READ"));
				permissionTable.put("write", (String)ds.getValue("WRITE"));
				permissionTable.put("fullControl", (String)ds.getValue("FULL_CONTROL"));
				permissionsList.add(permissionTable);
				
			}
		}catch (Exception exp) {
			out.log(Level.WARNING,"DataAccessException while getting share permissions info...",exp);
			throw new SyMException(1001,exp);
		}finally  {
			try{
				// The connection is closed before its DataSet. A failure in either close is
				// logged, not thrown.
				conn.close();
				ds.close();
			}catch(Exception e){
				out.log(Level.WARNING,"could not close the connection",e);
			}
		}
		
		return permissionsList;
	}
	
	/**
	 * Adds the Resource row and any InvComputerExtn row of the computer to detailHash with
	 * "GENERAL_" keys. Dates are left as raw epoch values, without the formatting getComputerInfo
	 * applies.
	 */
	public Hashtable getComputerWarrantyInfo(long resourceID,Hashtable detailHash) throws SyMException{
		
		out.log(Level.FINE,"Inventory Management : Entered into InvReportsUtil.getComputerWarrantyInfo()");
		DataObject dataObject = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
			// The left join keeps the Resource row when the computer has no extension row. In that
			// case no InvComputerExtn keys are added.
			query.addJoin(new Join("Resource","InvComputerExtn", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("Resource","RESOURCE_ID"),new Long(resourceID),0);
			query.setCriteria(criteria);
			dataObject = SyMUtil.getPersistence().get(query);
			detailHash = getHashFromDO(dataObject,detailHash,"GENERAL");
			
			out.log(Level.FINE,"Inventory Management : Data Hash for computer info : "+detailHash);
			out.log(Level.FINE,"Inventory Management : Finished Executing InvReportsUtil.getComputerWarrantyInfo()");
		}catch (DataAccessException exp) {
			out.log(Level.WARNING,"Inventory Management : getComputerWarrantyInfo() DataAccessException while getting computer info...",exp);
		}
		 return detailHash;
	}
	
	/**
	 * Method added to construct the criteria for domain and branch check parameters
	 * 
	 * @param request
	 * @return Criteria
	 * @throws Exception
	 */
public Criteria getDomainAndBranchCriteria(HttpServletRequest request) throws Exception {
		Criteria criteria = null;
		
		String domain = request.getParameter("domain");
		// An absent domain or the value "all" adds no domain filter. Any other value must equal
		// Resource.DOMAIN_NETBIOS_NAME.
		if(domain != null && !"all".equals(domain))
		{
			Column critCol = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
			Criteria domainCrit = new Criteria(critCol, domain, QueryConstants.EQUAL, false);
			if(criteria == null)
			{
				criteria = domainCrit;
			}else
			{
				criteria = criteria.and(domainCrit);
			}
		}
		
		// "branchOffice" takes priority, and "branch" is read only when it is absent. A
		// non-numeric value throws NumberFormatException to the caller. For example, domain=SALES
		// and branch=7 give both filters ANDed.
		String branchIdStr = request.getParameter("branchOffice");
		if(branchIdStr == null) {
			branchIdStr = request.getParameter("branch");
		}
		if(branchIdStr != null && !branchIdStr.equals(""))
		{
			Long branchId = new Long(branchIdStr);
			Criteria branchCrit = new Criteria(Column.getColumn("BranchMemberResourceRel","BRANCH_OFFICE_ID"), new Long(branchId.longValue()), QueryConstants.EQUAL);
			if(criteria == null)
			{
				criteria = branchCrit;
			}else
			{
				criteria = criteria.and(branchCrit);
			}
		}
		return criteria;
	}
	
	/**
	 * Returns an IN filter on CustomGroupMemberRel.GROUP_RESOURCE_ID covering the chosen custom
	 * group and every sub-group InvUtil maps under it, or null for "all" or no parameter.
	 */
	public Criteria getCustomGroupCriteria(HttpServletRequest request) throws Exception {
		Criteria cgCriteria = null;
		
		String customGpStr = request.getParameter("customGroup");
	    if(customGpStr != null && !"all".equals(customGpStr))
	    {
	    	Long customGroupID = new Long(customGpStr);
	    	cgCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"),InvUtil.getAllMappedSubCustomGroupIDs(customGroupID),QueryConstants.IN);
	    }
	    
	    return cgCriteria;
	}
	
	/**
	 * Method added to construct the criteria for Software Prohibited,Software Type,Software Category params
	 * 
	 * @param request,criteria
	 * @return Criteria
	 */
public Criteria getSoftwareCriteria(HttpServletRequest request,Criteria criteria)
{
	String accessTypeStr = request.getParameter("accessType");
    // The access type filter is applied only for interactive requests. Scheduled reports skip it
    // even when the parameter is present.
    if(!InvUtil.isScheduleReport(request)){
    	out.log(Level.INFO, "Inventory Management : Access type is to be added:{0}", accessTypeStr);
    	if(accessTypeStr != null && !"all".equals(accessTypeStr)){
    		int accessType = Integer.parseInt(accessTypeStr);
    		Criteria accessTypeCrit = new Criteria(Column.getColumn("InvSW", "IS_USAGE_PROHIBITED"),new Integer (accessType),QueryConstants.EQUAL);
    		if(criteria != null){
    			criteria = criteria.and(accessTypeCrit);
    		}else{
    			criteria = accessTypeCrit;
    		}
    	}
    }
    String type = request.getParameter("type");
    // Values "all" and the licensed type "3" add no SW_TYPE filter. For example, type=3 with
    // category=notAssigned adds only the category test.
    if(type != null && !"all".equals(type)&& !SOFTWARE_TYPE_LICENSED.equals(type)){
       	int swType = Integer.parseInt(type);
       	Criteria swTypeCrit = new Criteria(Column.getColumn("InvSW", "SW_TYPE"), new Integer (swType),QueryConstants.EQUAL);
       	if(criteria != null)
       	{
			criteria = criteria.and(swTypeCrit);
		}else
		{
			criteria = swTypeCrit;
		}
	}
	
	String swCategoryStr = request.getParameter("category");
	if(swCategoryStr != null && !"all".equals(swCategoryStr))
	{
		Criteria categoryCrit = null;
		// "notAssigned" matches software whose category ID is null. Any other value must be a
		// numeric category ID.
		if("notAssigned".equals(swCategoryStr))
		{
			categoryCrit = new Criteria(Column.getColumn("InvSWCategory", "SW_CATEGORY_ID"), null, QueryConstants.EQUAL);
		}else
		{
			Long categoryID = new Long(swCategoryStr);
			categoryCrit = new Criteria(Column.getColumn("InvSWCategory", "SW_CATEGORY_ID"), categoryID, QueryConstants.EQUAL);
		}
		if(criteria != null)
		{
			criteria = criteria.and(categoryCrit);
		}else
		{
			criteria = categoryCrit;
		}
	}
	return criteria;
    
}

    /**
     * Parses a "yyyy-MM-dd" string as local midnight in the JVM default time zone and returns
     * epoch milliseconds. A parse failure is logged and returns 0. The default parser is lenient,
     * so an out-of-range month or day rolls over instead of failing.
     */
    public Long getLongValueOfDate(String startDate){
		
    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
		try {
			date = dateFormat.parse(startDate);
		} catch (ParseException e) {
			SyMLogger.error(Logger.getLogger("InventoryLog"), "InvReportsUtil", "getLongValueOfDate", "exception occured while parsing the date", e);
			return 0L;
		}
        return date.getTime();

	}
    
    /**
     * ANDs two criteria when both exist and otherwise returns whichever is non-null, or null when
     * both are null. The first argument object itself is not changed.
     */
    public static Criteria addCriteria(Criteria criteria1, Criteria criteria2){
    	if(criteria1 != null && criteria2 != null)
        {
	    	criteria1 = criteria1.and(criteria2);
        }
        else if(criteria1 != null){
        	;
        }
        else{
        	criteria1 = criteria2;
        }
    	
    	return criteria1;
    }

	/**
	 * Joins two criteria with AND or OR, comparing the trimmed operation to the trimmed library
	 * constants. If either side is null, or the operation is neither AND nor OR, it returns left
	 * when non-null, else right.
	 */
	public static Criteria addCriteria(Criteria left, Criteria right, String operation) {
		operation = operation.trim();
		if (left != null && right != null && operation.equals(QueryConstants.AND.trim())) {
			return left.and(right);
		}
		if (left != null && right != null && operation.equals(QueryConstants.OR.trim())) {
			return left.or(right);
		}
		if (left != null) {
			return left;
		}
		return right;
	}
	
	/**
	 * Folds the non-null criteria from left to right with one operator, so (a, null, c) with AND
	 * gives a.and(c). It returns null when none are non-null. An operation other than AND or OR
	 * throws IllegalArgumentException before any criteria are looked at.
	 */
	public static Criteria formCriteria(String operation, Criteria... criterias) {
		String operationType = operation.trim();
		boolean and = operationType.equals(QueryConstants.AND.trim());
		boolean or = operationType.equals(QueryConstants.OR.trim());
		BinaryOperator<Criteria> criteriaOperator = and ? (a, b) -> a.and(b) : or ? (a, b) -> a.or(b) : null;
		// The Optional only serves to throw when neither AND nor OR matched, leaving
		// criteriaOperator null.
		Optional.ofNullable(criteriaOperator).orElseThrow(() -> new IllegalArgumentException("Operation can either be AND/OR and can't be " + operationType));
		return Stream.of(criterias)
				.filter(criteria -> Objects.nonNull(criteria))
				.reduce((a, b)-> criteriaOperator.apply(a, b))
				.orElse(null);
	}
	
	/**
	 * Converts the ship instant to local time in the user's time zone and counts whole calendar
	 * years up to now. For example, 2 years and 11 months gives 2. Any failure, such as a missing
	 * user time zone, returns -1.
	 */
	private long getComputerAge(Long shipDate) {
        long years = -1;
        try {
            ZoneId zoneId = SyMUtil.getUserTimeZone().toZoneId();
            years = ChronoUnit.YEARS.between(LocalDateTime.ofInstant(Instant.ofEpochMilli(shipDate), ZonedDateTime.now(zoneId).getZone()), LocalDateTime.now(zoneId));
        } catch(Exception e) {
            out.log(Level.WARNING,"Inventory Management : getComputerAge() Exception while calculating computer Age");
        }
        return years;
    }
	
	/**
	 * Returns the whole days from now until the expiry time in epoch milliseconds. The value
	 * becomes negative once the expiry is more than a day past.
	 */
	private long getDaysToExpiry(Long expDate) {
	    long days = Long.MIN_VALUE;
	    try {
	        // TimeUnit.convert truncates toward zero. 36 hours left gives 1, 12 hours past expiry
	        // gives 0, and 30 hours past gives -1. A failure leaves Long.MIN_VALUE, which the caller shows as "--".
	        days = TimeUnit.DAYS.convert(expDate - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	    } catch(Exception e) {
	        out.log(Level.WARNING,"Inventory Management : getDaysToExpiry() Exception while calculating Days to Expiry");
	    }
	    return days;
    }
}
