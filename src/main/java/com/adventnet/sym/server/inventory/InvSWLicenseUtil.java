/*
 * Imports software license records from CSV rows and checks lists of computers against license and
 * domain data. A caller first maps header names to column positions with getLicCSVIndexHash. It
 * then checks the header with validateCSVHeader and each row with validateDetailsRow, and passes
 * the row to addOrUpdateLicenseInfo, which finds or creates the software and saves one license
 * entry through InvSWLicenseHandler. For computer-association imports,
 * processDomainAndResourceDetails sorts domains into managed and unmanaged ones, and
 * validateManagedComputers, getAvailableListFromDB and filterOutOfScopeComputers fill shared
 * collections in a response map the caller supplies. checkIfResourceMapped and
 * getExisitingComputers report computers that are already tied to another license of the same
 * software.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvSWLicenseUtil
{
    static Logger logger = Logger.getLogger("InventoryLog");
    
    /**
     * Each constant is the exact CSV header text that is looked up in the index map, so a header
     * only matches if its name is exactly the same string.
     */
    public static final String PRODUCT_NAME 			        = "PRODUCT_NAME";
    public static final String MANUFACTURER                     = "MANUFACTURER";
    public static final String VERSION                          = "VERSION";
    public static final String LICENSE_OWNER                    = "LICENSE_OWNER";
    public static final String NO_OF_LICENSES_PURCHASED         = "NO_OF_LICENSES_PURCHASED";
    public static final String LICENSE_NAME                     = "LICENSE_NAME";
    public static final String LICENSED_TO                      = "LICENSED_TO";
    public static final String PURCHASED_DATE                   = "PURCHASED_DATE";
    public static final String EXPIRED_DATE                     = "EXPIRED_DATE";
    public static final String LICENSE_KEY                      = "LICENSE_KEY";
    public static final String INVOICE_NUMBER                 = "INVOICE_NUMBER";
    public static final String PURCHASE_ORDER_NUMBER          = "PURCHASE_ORDER_NUMBER";
    public static final String LICENSE_REFERENCE_NUMBER       = "LICENSE_REFERENCE_NUMBER";
    /**
     * The header text for cost, vendor and location is COST, VENDOR and LOCATION, not the
     * constant's own name.
     */
    public static final String LICENSE_COST                  = "COST";
    public static final String LICENSE_VENDOR               = "VENDOR";
    public static final String LOCATION                     = "LOCATION";
    
   
    
    /**
     * A header must contain all of these columns for validateCSVHeader to accept it. The other
     * header constants are optional and are read only when their column is present.
     */
    public static final String[] LICENSE_DETAILS_COLS = new String[]
    {
    	PRODUCT_NAME,
    	MANUFACTURER,
    	VERSION,
    	NO_OF_LICENSES_PURCHASED,
    	LICENSE_NAME,
    	LICENSED_TO
    };
    
    /**
     * This is six, the number of required columns, and it is used both as the minimum header size
     * and as the minimum row length.
     */
    public static final int REQ_NO_OF_CSV_COLS = LICENSE_DETAILS_COLS.length;

    /**
     * Returns true only when every required column name is a key of headerRow, and extra columns
     * are allowed. The size check rejects early: a header with fewer than six names cannot hold
     * all six required ones, so for example a five-column header fails without any key lookups.
     */
    public boolean validateCSVHeader(HashMap<String, Integer> headerRow)
    {
    	if (headerRow.size() >= REQ_NO_OF_CSV_COLS)
        {
    		for (String detailsCol : LICENSE_DETAILS_COLS)
    		{
    			if (!headerRow.containsKey(detailsCol))
    			{
    				return false;
    			}
    		}
    		return true;
    	}
    	return false;
    	
    }
    
    /**
     * Checks one data row against the positions in indexHash and returns false at the first
     * problem. Product name, version, license count and license name must not be empty, and the
     * count must parse as an int. Purchase and expiry dates are parsed only when their column
     * exists and the cell is not empty. Manufacturer and licensed-to are not checked here.
     * indexHash is expected to hold every required column, which validateCSVHeader ensures.
     */
    public boolean validateDetailsRow(String detailsRow[], HashMap<String, Integer> indexHash)
    {
    	// Only a row with at least six cells is inspected; a shorter row fails outright.
    	if(detailsRow.length >= REQ_NO_OF_CSV_COLS)	
    	{
    		String productName = detailsRow[indexHash.get(PRODUCT_NAME)];
    		if("".equals(productName))
    		{
    			return false;
    		}
    		String version = detailsRow[indexHash.get(VERSION)];
    		if("".equals(version))
    		{
    			return false;
    		}
    		String noOfLicensesPurchased = detailsRow[indexHash.get(NO_OF_LICENSES_PURCHASED)];
    		if("".equals(noOfLicensesPurchased))
    		{
    			return false;
    		}
    		// Integer.parseInt accepts digits with an optional sign, so 25 passes, while 25.0,
    		// 1,000 or a value beyond Integer.MAX_VALUE is rejected and logged.
    		try {
	            Integer.parseInt(noOfLicensesPurchased);
            } catch (NumberFormatException e) {
            	logger.log(Level.SEVERE,"Excpetion occured while validating license details row: No. of licenses purchased type mismatch "+noOfLicensesPurchased, e);
            	return false;
            }
    		String licenseName = detailsRow[indexHash.get(LICENSE_NAME)];
    		if(licenseName == null || "".equals(licenseName))
    		{
    			return false;
    		}
    		// The date columns are optional: a missing header and a blank cell both mean there is
    		// no date to check.
    		String purchasedDate = indexHash.containsKey(PURCHASED_DATE) ? detailsRow[indexHash.get(PURCHASED_DATE)] : null;
    		if(!"".equals(purchasedDate) && purchasedDate != null)
    		{
		        SimpleDateFormat sdf = new SimpleDateFormat("mm/dd/yyyy");
		        try
		        {
		            sdf.parse(purchasedDate);
		        }
		        catch (ParseException exp)
		        {
			        logger.log(Level.SEVERE, "Excpetion occured while validating license details row: purchased date format "+purchasedDate, exp);
		            return false;
		        }
    		}
    		String expiryDate = indexHash.containsKey(EXPIRED_DATE) ? detailsRow[indexHash.get(EXPIRED_DATE)] : null;
    		if(!"".equals(expiryDate) && expiryDate != null)
    		{
		        SimpleDateFormat sdf = new SimpleDateFormat("mm/dd/yyyy");
		        try
		        {
		            sdf.parse(expiryDate);
		        }
		        catch (ParseException exp)
		        {
			        logger.log(Level.SEVERE, "Excpetion occured while validating license details row: expired date format "+expiryDate, exp);
		            return false;
		        }
    		}
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Maps each header name to its zero-based position. For example,
     * PRODUCT_NAME,VERSION,LICENSE_NAME gives PRODUCT_NAME=0, VERSION=1 and LICENSE_NAME=2. If a
     * name appears twice, the later position overwrites the earlier one. The result is the
     * indexHash that the other row methods take.
     */
    public HashMap<String, Integer> getLicCSVIndexHash(String[] headerRow){
    	HashMap licenseDetailsHash = new HashMap();
    	for (int i = 0; i < headerRow.length; i++)
             licenseDetailsHash.put(headerRow[i], i);
        return licenseDetailsHash;
    }
     
    /**
     * Saves one CSV row as a license entry and returns the id of the software it was stored under.
     * The software is looked up first through InvSWUtils and then by a direct query on InvSW. Only
     * when both miss is a new software created, marked as managed and added to the
     * licensed-software ids. Optional cells are read only when their header exists, blank strings
     * become null, and dates become epoch milliseconds.
     */
    public Long addOrUpdateLicenseInfo(String detailsRow[], HashMap<String, Integer> indexHash) throws Exception
    {
    	String softwareName = detailsRow[indexHash.get(PRODUCT_NAME)];
    	String manufacturer = detailsRow[indexHash.get(MANUFACTURER)];
    	String version = detailsRow[indexHash.get(VERSION)];
    	// The current customer limits both software lookups and is stored with the saved license.
    	long customerId = CustomerInfoUtil.getInstance().getCustomerId();
    	
    	Long softwareID = null;
        softwareID = InvSWUtils.getInstance().getSoftwareID(softwareName, version,customerId);
        if(softwareID == null)
        {
        	softwareID = getSWIDForSoftwareName(softwareName,version,customerId);
        }
        if(softwareID == null)
        {
        	logger.log(Level.WARNING, "Inventory Management : Software Id is null. Going to add new software.");
            // A blank version is stored as a dash on the new software record.
            if(version == null || "".equals(version))
            {
            	version = "-";
            }
            logger.log(Level.INFO, "Inventory Management : New Software Name : " + softwareName);
            logger.log(Level.INFO, "Inventory Management : New Software Manufacturer : " + manufacturer);
            logger.log(Level.INFO, "Inventory Management : New Software Version : " + version);
            softwareID = InvSWUtils.getInstance().addNewSoftware(softwareName, version, manufacturer, DMUserHandler.getLoginId());
            InvSWUtils.getInstance().addManagedSW(softwareID);
            InvSWUtils.updateLicensedSoftwareIDs(softwareID);
        }
        
    	String licensedTo = indexHash.containsKey(LICENSED_TO) ?  detailsRow[indexHash.get(LICENSED_TO)] : null; 
    	// Integer.parseInt throws on a count that is not numeric. validateDetailsRow rejects such
    	// rows, so running it first keeps this line from failing.
    	int noOfCopies = Integer.parseInt(detailsRow[indexHash.get(NO_OF_LICENSES_PURCHASED)]);
    	String purchasedDate = indexHash.containsKey(PURCHASED_DATE) ? detailsRow[indexHash.get(PURCHASED_DATE)] : null;
    	String expiryDate = indexHash.containsKey(EXPIRED_DATE) ? detailsRow[indexHash.get(EXPIRED_DATE)] : null;
    	String licenseKey = indexHash.containsKey(LICENSE_KEY) ? detailsRow[indexHash.get(LICENSE_KEY)] : null;
    	String licenseOwner = indexHash.containsKey(LICENSE_OWNER) ? detailsRow[indexHash.get(LICENSE_OWNER)] : null;
    	String invoiceNumber = indexHash.containsKey(INVOICE_NUMBER) ? detailsRow[indexHash.get(INVOICE_NUMBER)] : null;
    	String licenseReferenceNumber = indexHash.containsKey(LICENSE_REFERENCE_NUMBER) ? detailsRow[indexHash.get(LICENSE_REFERENCE_NUMBER)] : null;
    	String licenseVendor = (indexHash.containsKey(LICENSE_VENDOR)) ?  detailsRow[indexHash.get(LICENSE_VENDOR)] : null;
    	String location = (indexHash.containsKey(LOCATION)) ?  detailsRow[indexHash.get(LOCATION)] : null;
    	String purchaseOrderNumber = (indexHash.containsKey(PURCHASE_ORDER_NUMBER)) ?  detailsRow[indexHash.get(PURCHASE_ORDER_NUMBER)] : null;
    	// Cost is null when the column is absent or the cell is blank after trimming. Otherwise
    	// the cell is parsed as a BigDecimal, so for example 149.99 keeps its two decimal places.
    	BigDecimal licenseCost = (indexHash.containsKey(LICENSE_COST) && !(detailsRow[indexHash.get(LICENSE_COST)].trim().equals(""))) ? 
    			new BigDecimal(detailsRow[indexHash.get(LICENSE_COST)]) : null;
    	String licenseName = detailsRow[indexHash.get(LICENSE_NAME)];
    	
    	
    	// Blank optional cells are turned into null, so empty text is not stored as a value.
    	if("".equals(licenseOwner))
    	{
    		licenseOwner = null;
    	}
    	if("".equals(licensedTo))
    	{
    		licensedTo = null;
    	}
    	if("".equals(licenseKey))
    	{
    		licenseKey = null;
    	}
    	if("".equals(invoiceNumber))
    	{
    		invoiceNumber = null;
    	}
    	if("".equals(licenseReferenceNumber))
    	{
    		licenseReferenceNumber = null;
    	}
    	if("".equals(licenseVendor))
    	{
    		licenseVendor = null;
    	}
    	if("".equals(location))
    	{
    		location = null;
    	}
    	if("".equals(purchaseOrderNumber))
    	{
    		purchaseOrderNumber = null;
    	}
    		
        // Zero stands for no date. It stays 0 when the cell is absent or blank, and also when the
        // cell fails to parse, because a parse failure is only logged.
        long purchasedTime = 0;
        long expiryTime = 0;
        if(purchasedDate != null && !"".equals(purchasedDate))
        {
	        // MM/dd/yyyy reads the month before the day. The parsed moment is midnight in the JVM
	        // default time zone, and getTime converts it to epoch milliseconds.
	        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	        try
	        {
	            purchasedTime = (sdf.parse(purchasedDate)).getTime();
	        }
	        catch (ParseException exp)
	        {
	            logger.log(Level.WARNING, "Inventory Management : Exception while parsing purchased date during save license info ", exp);
	        }
        }
        if(expiryDate != null && !"".equals(expiryDate))
        {
	        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	        try
	        {
	             expiryTime = (sdf.parse(expiryDate)).getTime();
	        }
	        catch (ParseException exp)
	        {
	            logger.log(Level.WARNING, "Inventory Management : Exception while parsing expiry date during save license info ", exp);
	        }
        }
        // Builds the single license entry that InvSWLicenseHandler receives. The file fields, the
        // edition and LICENSE_DETAILS_ID stay null, REMARKS is --, no computers are mapped, and
        // addMoreLicStatus is the text true.
        HashMap licenseInfoHash = new HashMap();
        licenseInfoHash.put("LICENSED_TO", licensedTo);
        licenseInfoHash.put("NO_OF_COPIES", noOfCopies); // No I18N
        licenseInfoHash.put("PURCHASE_DATE", purchasedTime); // No I18N
        licenseInfoHash.put("EXPIRY_DATE", expiryTime); // No I18N
        licenseInfoHash.put("REMARKS", "--"); // No I18N
        licenseInfoHash.put("CUSTOMER_ID", customerId); // No I18N
        licenseInfoHash.put("INVOICE_FILE", null); // No I18N
        licenseInfoHash.put("LICENSE_FILE", null); // No I18N
        licenseInfoHash.put("LICENSE_KEY", licenseKey); // No I18N
        licenseInfoHash.put("LICENSE_DETAILS_ID", null); // No I18N
        licenseInfoHash.put("DELETE_LICENSE_FILE", null); // No I18N
        licenseInfoHash.put("DELETE_INVOICE_FILE", null); // No I18N
        licenseInfoHash.put("LICENSEOWNER", licenseOwner); // No I18N
        licenseInfoHash.put("LICENSENAME",licenseName); // No I18N
        licenseInfoHash.put("PO_FILE", null); // No I18N
        licenseInfoHash.put("DELETE_PO_FILE", null); // No I18N
        licenseInfoHash.put("INVOICE_NUMBER", invoiceNumber); // No I18N
        licenseInfoHash.put("PO_NUMBER", purchaseOrderNumber); // No I18N
        licenseInfoHash.put("LIC_REF_NUMBER", licenseReferenceNumber); // No I18N
        licenseInfoHash.put("VENDOR", licenseVendor); // No I18N
        licenseInfoHash.put("LOCATION", location); // No I18N
        licenseInfoHash.put("LICENSE_COST", licenseCost); // No I18N
        licenseInfoHash.put("LICENSE_EDITION_ID", null); // No I18N
        licenseInfoHash.put("MAPPEDCOMPUTER", new ArrayList()); // No I18N
        licenseInfoHash.put("addMoreLicStatus", "true"); // No I18N

        // The handler takes a list, which here holds just this one entry.
        List licenseInfoList = new ArrayList();
        licenseInfoList.add(licenseInfoHash);
        
        InvSWLicenseHandler licenseHandler = new InvSWLicenseHandler();
        licenseHandler.addOrUpdateLicenseInfo(licenseInfoList, softwareID,customerId);
        
    	return softwareID;
    }
    
    /**
     * Finds a software id directly in InvSW by exact name, version and customer. A null version
     * drops the version condition, so any version of that name matches. When several rows match,
     * the first row returned is used. A database error is logged and gives null, the same result
     * as no match.
     */
    public Long getSWIDForSoftwareName(String softwareName, String version, Long customerID)
    {
    	String sourceMethod = "getSoftwareID";
        String sourceClass = "InvSWLicenseUtil"; 
        Long swID = null;
    	try
        {
        	Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"), softwareName, QueryConstants.EQUAL);
        	if (version != null) {
        		Criteria verCriteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"), version, QueryConstants.EQUAL);
        		criteria = criteria.and(verCriteria);
        	}
	        Criteria custIDCrit = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
	    	criteria = criteria.and(custIDCrit);
			DataObject dobj = SyMUtil.getPersistence().get("InvSW", criteria);

			if( !dobj.isEmpty() && dobj.containsTable("InvSW")) {
				Row row = dobj.getFirstRow("InvSW");
				swID = (Long) row.get("SOFTWARE_ID");
			}
        }
	    catch(DataAccessException ex)
        {
        	SyMLogger.error(logger,sourceClass,sourceMethod,"Caught exception while getting software id for software name : " + softwareName,ex);
            return null;
        }
	    return swID;
    }
    
    /**
     * Builds criteria for licenses whose expiry falls between now and expiringIn days from now,
     * with both ends included. For expiringIn 30 the window ends 30 × 86,400,000 = 2,592,000,000
     * ms after the current server time, so a license that has already expired or expires later is
     * excluded. The day count is widened to long before multiplying, so the arithmetic is done in
     * long rather than int.
     */
    public Criteria getExpiringCriteria(Integer expiringIn)
    {
    	Column validToCol = Column.getColumn("InvSWLicenseDetails", "EXPIRY_DATE");
    	Long currServerTime = System.currentTimeMillis();
    	Long daysInMillis = expiringIn.longValue() * 24L * 60L * 60L * 1000L;
    	Long critMillis = currServerTime + daysInMillis;
    	Criteria expiringInCrit = new Criteria(validToCol, critMillis, QueryConstants.LESS_EQUAL);
    	expiringInCrit = expiringInCrit.and(new Criteria(validToCol, currServerTime, QueryConstants.GREATER_EQUAL));
    	return expiringInCrit;
    }
    

    /**
     * Runs the query and turns each result row into a map with resourceName, resourceID,
     * domainName and osPlatform. It adds licenseName when the query selects
     * InvSWLicenseDetails.LICENSE_NAME. Each row reads NAME, RESOURCE_ID, DOMAIN_NETBIOS_NAME and
     * OS_PLATFORM by name, so callers select those columns. The connection and data set are closed
     * by try-with-resources, and any exception is logged and rethrown.
     */
    public static ArrayList getComputerPropertyList(SelectQuery query) throws Exception{
        ArrayList resourceList = null;
        HashMap resourceDetailMap = null;
        boolean addLicenseName = query.getSelectColumns().contains(new Column("InvSWLicenseDetails", "LICENSE_NAME"));
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try(
        	Connection conn = relationalAPI.getConnection();
        	DataSet ds = relationalAPI.executeQuery(query,conn)) {
        	logger.log(Level.INFO, "InvManagedLicense: Generating Computers Property List");
            resourceList = new ArrayList();
            while(ds.next()){
                resourceDetailMap = new HashMap();
                resourceDetailMap.put("resourceName",ds.getValue("NAME"));
                resourceDetailMap.put("resourceID",ds.getValue("RESOURCE_ID"));
                resourceDetailMap.put("domainName",ds.getValue("DOMAIN_NETBIOS_NAME"));
                // String.valueOf turns a null value into the text null rather than a null entry.
                resourceDetailMap.put("osPlatform", String.valueOf(ds.getValue("OS_PLATFORM")));
                if(addLicenseName) {
                	resourceDetailMap.put("licenseName", String.valueOf(ds.getValue("LICENSE_NAME")));
                }
                resourceList.add(resourceDetailMap);
            }
        } catch(Exception ex) {
            logger.log(Level.WARNING, "InvManagedLicense: Exception occurred in getComputerPropertyList...",ex);
            throw ex;
        }  
        return resourceList;
    }

    /**
     * Handles a computer-association import. domainAndResourcesMap maps each domain name to the
     * computer names listed under it, and duplicateCounterMap holds a duplicate count per domain.
     * importResponse collects the results under succeededResources, notFoundData,
     * outOfScopeComputersData, unManagedDomains and duplicateCount. All requested domains are
     * fetched in one query, limited to the current customer and the domain resource type.
     * resultObj is a local JSON mirror whose keys show which response collections already exist.
     */
    public void processDomainAndResourceDetails(Map<String, List<String>> domainAndResourcesMap, Map<String, Integer> duplicateCounterMap, Map importResponse) throws DCAPIException {
    	try {

    		logger.log(Level.INFO, "InvManagedLicense (ImportCSV for Computer Association): Processing Domain and Resource Data");
    		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
    		int finalDuplicateCounter = 0;
    		Set<String> domainNameSet = domainAndResourcesMap.keySet();
    		Criteria domainListCri = new Criteria(Column.getColumn("Resource", "NAME"), domainNameSet.toArray(), QueryConstants.IN, false);
    		// resource type 5 identifies domain resources
    		Criteria domainTypeCri = new Criteria(new Column("Resource", "RESOURCE_TYPE"), Integer.valueOf(5), QueryConstants.EQUAL);
    		Criteria customerIDCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
    		DataObject domainData = DomainHandler.getInstance().getDomainsDO(domainListCri.and(customerIDCri).and(domainTypeCri));
    		JSONObject resultObj = new JSONObject();
    		if (!domainData.isEmpty()) {
    			// A domain counts as managed only when its Resource row is found and its
    			// ManagedDomain row has HAS_MANAGED_COMPUTERS set to true. A missing row in either
    			// table leaves the domain unmanaged.
    			for (String domainName : domainNameSet) {
    				boolean isManagedDomain = false ;
    				String originalDomainName = domainName;
    				Row resRow = domainData.getRow("Resource", new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false));
    				if (resRow != null) {
    					Long resourceID = (Long)resRow.get("RESOURCE_ID");
    					// Computers are then matched against the stored DOMAIN_NETBIOS_NAME rather
    					// than the domain name as written in the import.
    					originalDomainName = (String)resRow.get("DOMAIN_NETBIOS_NAME");
    					Row managedDomainRow = domainData.getRow("ManagedDomain", new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
    					if (managedDomainRow != null) {
    						isManagedDomain =  (Boolean) managedDomainRow.get("HAS_MANAGED_COMPUTERS");
    					}
    				}
    				if (isManagedDomain) {
    					try {
    						validateManagedComputers(resultObj,originalDomainName, domainAndResourcesMap.get(domainName), customerID, importResponse);
    						// Duplicates are counted only for managed domains, with 0 for a domain
    						// that has no entry. For example, counts of 2 and 3 for two managed
    						// domains and 4 for an unmanaged one give a duplicateCount of 5.
    						finalDuplicateCounter += duplicateCounterMap.getOrDefault(domainName,0);
    					} catch (Exception e) {
    						logger.log(Level.SEVERE, "InvManagedLicense (ImportCSV for Computer Association): Domain -> {0} Customer ID -> {1} resourceData -> {2}", new Object[] { domainName, customerID, domainAndResourcesMap.get(domainName) });
    						logger.log(Level.SEVERE, "InvManagedLicense (ImportCSV for Computer Association): Error while validating Managed Computers", e);
    						// A failure for one domain ends the whole import with an internal
    						// error instead of moving on to the next domain.
    						throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
    					}
    				}
    				else {
    					JSONArray failureData;
    					Set<String> failedDomainNameSet;
    					// The set stored under unManagedDomains is created with the first
    					// unmanaged domain and reused for later ones. Its existence is tracked by
    					// the notManagedDomainDataArray key in resultObj.
    					if(!resultObj.has("notManagedDomainDataArray")) {
    						failureData = new JSONArray();
    						failedDomainNameSet = new HashSet<>();
    						resultObj.put("notManagedDomainDataArray", failureData);
    						importResponse.put("unManagedDomains",failedDomainNameSet);
    					}
    					else {
    						failureData =  resultObj.getJSONArray("notManagedDomainDataArray");
    						failedDomainNameSet =  (Set<String>)importResponse.get("unManagedDomains");
    					}
    					failureData.put(domainName);
    					failedDomainNameSet.add(domainName);
    				}
    			}
    			// notFoundData is removed when no computer went unfound. Otherwise a localized
    			// remarks entry is added to that same map, next to the per-domain sets.
    			Map notFoundMap = ((Map) importResponse.get("notFoundData"));
    			if (notFoundMap != null){
    				if(notFoundMap.isEmpty()){
    					importResponse.remove("notFoundData");
    				}
    				else{
    					notFoundMap.put("remarks", I18N.getMsg("dc.inv.license.import_not_found_remarks"));
    				}
    			}
    		} else {
    			// No requested domain exists for this customer, so every domain name is reported
    			// as unmanaged and no computer lookup runs. In this branch, notFoundData and
    			// outOfScopeComputersData are not created.
    			JSONArray faliureData = new JSONArray();
    			resultObj.put("notManagedDomainDataArray", faliureData);
    			importResponse.put("unManagedDomains",domainNameSet);
    			for (String domainName : domainNameSet) {
    				faliureData.put(domainName);
    			}
    		}
    		// Makes sure succeededResources is present, as an empty list, when no managed domain
    		// was validated.
    		if(!resultObj.has("successDataArray")) {
    			List<Map> succeededComputersList = new ArrayList<>();
    			importResponse.put("succeededResources", succeededComputersList);
    		}

    		importResponse.put("duplicateCount", finalDuplicateCounter);
    	} catch (Exception e) {
    		// A DCAPIException from the domain loop passes through unchanged; any other exception
    		// is logged and wrapped as an internal server error.
    		if (e instanceof DCAPIException) 
    		{
    			throw (DCAPIException)e;
    		} else {
    			logger.log(Level.SEVERE, "InvManagedLicense (ImportCSV for Computer Association): Caught exception in processDomainAndResourceDetails ", e);
    			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
    		}
    	}
    }

    /**
     * Validates the computer names listed for one managed domain. It takes the shared success,
     * not-found and out-of-scope collections from importResponse, creating each one on first use.
     * It then looks up which names exist as managed computers in this domain for the customer,
     * within the applied scope. Found computers go into succeededResources. Names that were not
     * found are reported under the domain in notFoundData, minus any that exist but lie outside
     * the caller's scope.
     */
    private void validateManagedComputers(JSONObject resultObj, String domainName, List<String> manualCompArr, Long customerId, Map importResponse) throws Exception {
    	JSONArray successData;
    	JSONObject failure;
    	List<Map> succeededComputersList;
    	Map failedDomainAndCompMap;
    	Map outOfScopeComputersMap;
    	if(!resultObj.has("successDataArray")) {
    		successData = new JSONArray();
    		resultObj.put("successDataArray", successData);
    		succeededComputersList = new ArrayList<>();
    		importResponse.put("succeededResources", succeededComputersList);
    	}
    	else {
    		successData = resultObj.getJSONArray("successDataArray");
    		succeededComputersList = (List<Map>)importResponse.get("succeededResources");
    	}
    	if(!resultObj.has("failureDataArray")) {
    		failure = new JSONObject();
    		resultObj.put("failureDataArray", failure);
    		failedDomainAndCompMap = new HashMap();
    		importResponse.put("notFoundData", failedDomainAndCompMap);
    	}
    	else {
    		failure =  resultObj.getJSONObject("failureDataArray");
    		failedDomainAndCompMap =(Map) importResponse.get("notFoundData");
    	}
    	if(!importResponse.containsKey("outOfScopeComputersData")) {
    		outOfScopeComputersMap = new HashMap();
    		importResponse.put("outOfScopeComputersData", outOfScopeComputersMap);
    	}
    	else {
    		outOfScopeComputersMap = (Map)importResponse.get("outOfScopeComputersData");
    	}
    	JSONArray failureData =  new JSONArray();
    	Set<String> failedComputersNameSet = new HashSet<>();
    	// Names are matched with an IN list, and the customer id limits the results to the current
    	// customer.
    	Criteria criteria = new Criteria( new Column("Resource", "NAME"),manualCompArr.toArray(),QueryConstants.IN,false);
    	Criteria customerIdCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
    	// getAvailableListFromDB adds the domain filter, the scope criteria and the technician
    	// scope. A name missing from the result may therefore be absent from the database,
    	// unmanaged, or out of scope.
    	List availableList = getAvailableListFromDB(Arrays.asList(domainName), criteria.and(customerIdCriteria));
    	Iterator availItr = availableList.iterator();
    	ArrayList successComList = new ArrayList();
    	while(availItr.hasNext()){
    		HashMap idAndName = (HashMap) availItr.next();
    		String name =  (String) idAndName.get("resourceName");
    		// Found names are kept in lowercase, and requested names are lowercased before the
    		// comparison below, so PC01 in the file matches pc01 from the database.
    		successComList.add(name.toLowerCase());
    		JSONObject successComObj = new JSONObject();
    		successComObj.put("id", idAndName.get("resourceID"));
    		// The display text is the computer name followed by the domain in parentheses, for
    		// example pc01(SALES).
    		successComObj.put("text", name + "(" + domainName + ")");
    		successData.put(successComObj);
    		Map computerDetailMap = new HashMap();
    		computerDetailMap.put("resourceID",idAndName.get("resourceID"));
			computerDetailMap.put("resourceName",name);
			computerDetailMap.put("domainName",domainName);
			computerDetailMap.put("osPlatform",idAndName.get("osPlatform"));
			succeededComputersList.add(computerDetailMap);
    	}
    	int len = manualCompArr.size();
    	boolean haveFaliure = false;
    	// Every requested name that is not among the found ones is a failure. For example,
    	// requesting A, B and C when only a and c are found marks B alone.
    	for (int i = 0; i < len; i++) 
    	{
    		String compName = manualCompArr.get(i);
    		if (!successComList.contains(compName.toLowerCase()))
    		{
    			failureData.put(compName);
    			failedComputersNameSet.add(compName);
    			haveFaliure = true;
    		}
    	}
    	if (haveFaliure) 
    	{
    		// Users with Common_Write, CA_Write or All_Managed_Computer skip the out-of-scope
    		// check, so all of their unfound names stay in notFoundData. For other users, names
    		// that exist outside their scope are moved to outOfScopeComputersData.
    		List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
    		boolean isAdmin = roles.contains("Common_Write");
    		boolean isCustomerAdmin = roles.contains("CA_Write");
    		boolean isAllManagedUser = roles.contains("All_Managed_Computer");
    		if(isAdmin || isCustomerAdmin || isAllManagedUser){
    		}else{
    			Set<String> outOfScopeComputerNameSet = filterOutOfScopeComputers(domainName,failedComputersNameSet);
    			if(!outOfScopeComputerNameSet.isEmpty()){
    				// The remarks entry sits in the same map as the per-domain sets and is
    				// overwritten with the same message for each domain.
    				outOfScopeComputersMap.put(domainName, outOfScopeComputerNameSet);
		    		outOfScopeComputersMap.put("remarks", I18N.getMsg("dc.rest.api.admin.cg_out_of_scope_remarks"));
    			}
    		}
    		// The JSON failure list keeps every unfound name. notFoundData receives only the names
    		// left after the out-of-scope ones are removed, and only when any remain.
    		failure.put(domainName, failureData);
    		if(!failedComputersNameSet.isEmpty()){
    			failedDomainAndCompMap.put(domainName, failedComputersNameSet);
    		}
    	}
    	
    }
    
    /**
     * Finds which of the failed names are managed computers in this domain without the scope that
     * getAvailableListFromDB applies. Both managed status 61 and a matching DOMAIN_NETBIOS_NAME
     * are required. The matching names are lowercased and returned, and they are also removed from
     * failedComputersNameSet, which the caller then uses for notFoundData. An empty set is
     * returned when nothing matches.
     */
    private Set<String> filterOutOfScopeComputers(String domainName,Set<String> failedComputersNameSet) throws Exception{
    	Set<String> outOfScopeComputerNameSet = new HashSet<>();
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
    	selectQuery.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
    	selectQuery.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
    	Criteria domainNameCriteria = new Criteria(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
    	Criteria computersNameCriteria = new Criteria(Column.getColumn("Resource", "NAME"), failedComputersNameSet.toArray(), QueryConstants.IN, false);
    	// managed status 61 marks a managed computer
    	Criteria managedComputerCriteria = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61), QueryConstants.EQUAL);
    	selectQuery.setCriteria(domainNameCriteria.and(computersNameCriteria).and(managedComputerCriteria));
    	selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
    	selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
    	selectQuery.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID"));
    	selectQuery.addSelectColumn(Column.getColumn("ManagedComputer", "RESOURCE_ID"));
    	DataObject dataObject = DataAccess.get(selectQuery);
    	if (dataObject != null && !dataObject.isEmpty()) {
    		List outOfScopeComputersList =  DBUtil.getColumnValuesAsList(dataObject.getRows("Resource"), "NAME");
    		outOfScopeComputersList.replaceAll(res -> res.toString().toLowerCase());
    		outOfScopeComputerNameSet = new HashSet<>(outOfScopeComputersList);
    		failedComputersNameSet.removeAll(outOfScopeComputerNameSet);
    	}
    	return outOfScopeComputerNameSet;
    }
    /**
     * Lists managed computers that have Resource and Computer rows, as maps built by
     * getComputerPropertyList, sorted by name in ascending order with duplicate rows removed. The
     * base filter is the scope criteria from SoMUtil. A non-empty domainNames list narrows it to
     * those NETBIOS domains, and a non-null criteria is ANDed on top. InvDBUtil.setTechnicianScope
     * is then applied to the query. Exceptions are logged and rethrown.
     */
    public List getAvailableListFromDB(List<String> domainNames, Criteria criteria) throws Exception {
    	List availableList = null;
    	try
    	{
    		
    		SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
        	query.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));		
        	query.addJoin(new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));		
            query.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource","NAME"));
            query.addSelectColumn(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"));
            query.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
            Criteria allCriteria = SoMUtil.getInstance().getScopeCriteria();
            // Passing null or an empty domain list skips the domain filter rather than matching
            // nothing.
            if(domainNames != null && !domainNames.isEmpty()) {
            	Criteria domainCriteria = new Criteria(Column.getColumn("Resource","DOMAIN_NETBIOS_NAME"),domainNames.toArray(),QueryConstants.IN, false);
            	allCriteria = allCriteria.and(domainCriteria);
            }
            if(criteria !=null){
            	allCriteria = allCriteria.and(criteria);
            }	
            query.setCriteria(allCriteria);
            query = InvDBUtil.setTechnicianScope(query);
            SortColumn sortCol = new SortColumn("Resource", "NAME", true);
            query.addSortColumn(sortCol);
            query.setDistinct(true);
            availableList = getComputerPropertyList(query);
            logger.log(Level.FINE, "Available list obtained from db : ", availableList);
    	}
    	catch (Exception ex)
    	{
    		logger.log(Level.WARNING, "Exception occurred in getAvailableListFromDB...",ex);
    		throw ex;
    	}

    	return availableList;

    }
    /**
     * Checks whether any computer in mappedcomputer is already associated with another license
     * detail of the same software. It returns an empty table when mappedcomputer is null or empty,
     * or when softwareID is null, and also when there is no overlap. On overlap, the table holds
     * status failure, a statusMessage and duplicateComputersList, which lists the overlapping
     * computers with their license names. Query errors become a DCAPIException.
     */
    public Hashtable checkIfResourceMapped(List<Long> mappedcomputer, Long softwareID, Long licenseDetailsID, Long technicianID) throws DCAPIException{
    	Hashtable response = new Hashtable();
    	List<Long> existingComputerList = new ArrayList<>();
    	if(mappedcomputer != null && !mappedcomputer.isEmpty())
    	{
    		try {
    			SelectQuery resQuery = getExisitingComputers(softwareID,technicianID,licenseDetailsID);
    			if (resQuery == null) 
    			{
    				return response;
    			}
    			resQuery.addSelectColumn(Column.getColumn("InvSWLicToResourceRel", "LICENSE_DETAILS_ID"));
    			DataObject dobj  = SyMUtil.getPersistence().get(resQuery);
    			if(!dobj.isEmpty()){
    				Iterator iter = dobj.getRows("InvSWLicToResourceRel");
    				while(iter.hasNext()){
    					Row resourcerow = (Row)iter.next();
    					if(resourcerow != null){
    						Long resourceID = (Long)resourcerow.get("RESOURCE_ID");
    						existingComputerList.add(resourceID);
    					}
    				}
    			}
    			// Keeps only the requested computers that are already mapped. For example,
    			// existing 1, 2, 3 and requested 2, 5 leave 2, which triggers the failure
    			// response.
    			existingComputerList.retainAll(mappedcomputer);
    			if(existingComputerList.size() != 0){
    				response.put("status","failure");
    				String statusMessage = "Duplicate computers found while associating the computers";
    				response.put("statusMessage",statusMessage);
    				SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
    				query.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));		
    				query.addJoin(new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
    				query.addJoin(new Join("Resource", "InvSWLicToResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));		
    				query.addJoin(new Join("InvSWLicToResourceRel", "InvSWLicenseDetails", new String[] { "LICENSE_DETAILS_ID" }, new String[] { "LICENSE_DETAILS_ID" }, Join.INNER_JOIN));		
    				query.addJoin(new Join("InvSWLicenseDetails", "InvLicenseToSWRel", new String[] { "LICENSE_ID" }, new String[] { "LICENSE_ID" }, Join.INNER_JOIN));
    				query.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
    				query.addSelectColumn(Column.getColumn("Resource", "NAME"));
    				query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
    				query.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
    				// Selecting LICENSE_NAME makes getComputerPropertyList add licenseName to each
    				// map, showing which license each duplicate belongs to.
    				query.addSelectColumn(Column.getColumn("InvSWLicenseDetails", "LICENSE_NAME"));
    				Criteria  criteria = new Criteria(new Column("Resource","RESOURCE_ID"), existingComputerList.toArray(),QueryConstants.IN);
    				criteria = criteria.and(new Criteria(new Column("InvLicenseToSWRel", "MANAGED_SW_ID"), softwareID, QueryConstants.EQUAL));
    				query.setCriteria(criteria);
    				response.put("duplicateComputersList",getComputerPropertyList(query));
    			}
    		}
    		catch(Exception ex){
    			logger.log(Level.WARNING, "Exception while checking if the resources are already mapped to the license",ex);
    			throw new DCAPIException(ex, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
    		}
    	}
    	return response;
    }
    /**
     * Builds the query for computers mapped to licenses of softwareID through InvLicenseToSWRel,
     * InvSWLicenseDetails and InvSWLicToResourceRel, selecting only RESOURCE_ID. Unless the
     * technician manages all computers, it joins UserResourceMapping and keeps only the computers
     * mapped to that login. A non-null licenseDetailsID is excluded, so the computers of that
     * license detail itself are left out. Returns null when softwareID is null.
     */
    public SelectQuery getExisitingComputers(Long softwareID, Long technicianID, Long licenseDetailsID) throws DCAPIException{
    	SelectQuery resQuery = null;
    	if((softwareID != null) && (!"".equals(softwareID))) 
    	{
    		boolean isUserManagingAllComps = DMUserHandler.isUserManagingAllComputers(technicianID);
    		resQuery = new SelectQueryImpl(new Table("InvLicenseToSWRel"));
    		resQuery.addJoin(new Join("InvLicenseToSWRel", "InvSWLicenseDetails", new String[] { "LICENSE_ID" }, new String[] { "LICENSE_ID" }, Join.INNER_JOIN));
    		resQuery.addJoin(new Join("InvSWLicenseDetails", "InvSWLicToResourceRel", new String[] { "LICENSE_DETAILS_ID" }, new String[] { "LICENSE_DETAILS_ID" }, Join.INNER_JOIN));
    		Criteria techCrit = null;
    		if (!isUserManagingAllComps) {
    			resQuery.addJoin(new Join("InvSWLicToResourceRel", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },Join.INNER_JOIN));
    			techCrit = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, QueryConstants.EQUAL);
    		}
    		resQuery.addSelectColumn(Column.getColumn("InvSWLicToResourceRel", "RESOURCE_ID"));
    		Criteria resCri = new Criteria(Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID"), new Long(softwareID.longValue()), QueryConstants.EQUAL);
    		if (techCrit != null) {
    			resCri = resCri.and(techCrit);
    		}
    		if(licenseDetailsID != null){
    			Criteria licDetCrit = new Criteria(Column.getColumn("InvSWLicToResourceRel", "LICENSE_DETAILS_ID"), licenseDetailsID, QueryConstants.NOT_EQUAL);
    			resCri = resCri.and(licDetCrit);
    		}
    		resQuery.setCriteria(resCri);
    	}
    	return resQuery;
    }
    
}
