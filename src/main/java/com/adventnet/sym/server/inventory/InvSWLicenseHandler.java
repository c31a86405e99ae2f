/*
 * Keeps software license records in the inventory database and works out, for each software, how
 * many purchased copies are left and whether any license has expired. addOrUpdateLicenseInfo is
 * the main write path: it builds detail rows with setInvLicenseDetailsRow, which copies uploaded
 * files through uploadFile, and it computes the usage row with setInvSWLicenseUsageRow. It then
 * adds expiry-alert rows for technicians chosen by getLicenseTechList and refreshes the expiry
 * flag through updateSWLicenseUsage. The deleteSWLicense overloads remove detail rows and their
 * files and recompute totals through updateLicenseRelatedDetails, while the edition methods add,
 * deactivate or delete license editions. State is shared only through the license header, software
 * relation, detail, resource-mapping, usage and alert tables, so readers such as
 * getSWLicenseDetails and getLicComplianceStatus see whatever the write paths last persisted.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds no per-call state: the only fields are the logging tag and the logger, so one instance can
 * serve any number of calls, and each method reads or writes the database on its own.
 */
public class InvSWLicenseHandler
{
	/**
	 * Passed as the class tag to every SyMLogger call below.
	 */
	private String sourceClass = "InvSWLicenseHandler";
	
	/**
	 * All log output of this class goes to the logger named InventoryLog.
	 */
	Logger logger = Logger.getLogger("InventoryLog");
	

	
	/**
	 * This method is used to add/update the license data in DB.
	 * @param lisLicenseDetails - list of hashmaps containing license details.
	 * @param swID - unique software ID.
	 * @param customerID - customer ID.
	 * @throws Exception
	 */
	public void addOrUpdateLicenseInfo(List lisLicenseDetails,Long swID,Long customerID) throws Exception
	{	
		// The log tag here is addLicenseInfo rather than the method name, so log searches for this
		// path must use that tag.
		String sourceMethod = "addLicenseInfo";
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Function is called!!");
		SyMLogger.debug(logger, sourceClass, sourceMethod, "List of license details : "+lisLicenseDetails);
		SyMLogger.debug(logger, sourceClass, sourceMethod, "SW ID : "+swID);
		
		// Used only in the update branch, to check whether a newly uploaded temporary file exists
		// before an old stored file is replaced.
		FileAccessAPI fileAccessAPI = ApiFactory.getFileAccessAPI();

		try
		{
			// The software is switched to type 1, the same SW_TYPE value getCommercialSWIDs
			// selects, before any license row is written, on both the create and the update path.
			List listOfSW = new ArrayList();
			listOfSW.add(swID);
      		InvSWUtils.getInstance().changeSWType(listOfSW, 1, true);
      		
      		/* check if license already exists with given SW ID... */
			Row swToLicRelRow = getInvLicenseToSWRelRow(swID);
			// A software has at most one InvLicenseToSWRel row; its absence means no license
			// exists yet and the whole header, relation, detail and usage set is created together,
			// otherwise the existing set is edited.
			if(swToLicRelRow == null)
			{
				/* SW license details are not present... add new license details  */
				
				Row newSWLicense = new Row("InvSWLicense");
				
				// The relation row and every detail row copy whatever LICENSE_ID the new header
				// row holds, so all rows later added to dobj point at the same header when they
				// are stored in one add call.
				swToLicRelRow = new Row("InvLicenseToSWRel");
				swToLicRelRow.set("LICENSE_ID",newSWLicense.get("LICENSE_ID"));
				swToLicRelRow.set("MANAGED_SW_ID", swID);
				
				// Running sum of NO_OF_COPIES over all detail rows; for example two entries with 5
				// and 3 copies give TOTAL_COPIES 8. A detail map with no copy count leaves a null
				// that fails on unboxing and ends as a SyMException.
				Integer totalPurchaseCount = new Integer(0);
				
				List lisTemp = new ArrayList();
				int size = lisLicenseDetails.size();
				 // Overwritten on each pass, so the owner stored on the header comes from the last
				 // map in the list.
				 String licenseOwner = "";
				ArrayList mappedComputerList = new ArrayList();
				// Collects every row created in this branch so that the whole new license is
				// stored by the single add call at the end of the branch.
				DataObject dobj = SyMUtil.getPersistence().constructDataObject();
				HashMap hash;
				for(int i=0; i<size; i++)
				{
					// Each map yields one detail row; the loop index is also passed on as the
					// license index, which names the upload folder softwareID_index.
					hash = (HashMap)lisLicenseDetails.get(i);
					Row newLicenseDetRow = new Row("InvSWLicenseDetails");
					// LICENSE_KEY starts as "--" and is replaced by setInvLicenseDetailsRow only
					// when the map carries a LICENSE_KEY.
					newLicenseDetRow.set("LICENSE_KEY","--");
					newLicenseDetRow = setInvLicenseDetailsRow(swID, newLicenseDetRow, hash, i);
					newLicenseDetRow.set("LICENSE_ID",newSWLicense.get("LICENSE_ID"));
					// The count is read back from the filled row, so a NO_OF_COPIES missing from
					// the map is never added as zero.
					totalPurchaseCount =  totalPurchaseCount + (Integer)newLicenseDetRow.get("NO_OF_COPIES");
					lisTemp.add(newLicenseDetRow);
					licenseOwner = (String)hash.get("LICENSEOWNER");
					
					// MAPPEDCOMPUTER is optional; a null list counts as zero resources, and then
					// neither mapping rows nor a summary row are written for this detail row.
					mappedComputerList = (ArrayList)hash.get("MAPPEDCOMPUTER");
					int mappedcomputersize = mappedComputerList == null ? 0 : mappedComputerList.size();
					if(mappedcomputersize > 0){
						for(int p=0;p<mappedcomputersize;p++){
							
							// One InvSWLicToResourceRel row per resource ID plus one summary row
							// holding the list size; three IDs give three mapping rows and a
							// summary with MAPPED_RESOURCE_COUNT 3.
							Row mappedRow = new Row("InvSWLicToResourceRel");
							mappedRow.set("LICENSE_DETAILS_ID",newLicenseDetRow.get("LICENSE_DETAILS_ID"));
							mappedRow.set("RESOURCE_ID",mappedComputerList.get(p));
							dobj.addRow(mappedRow);							
						}
						
						Row summaryRow = new Row("InvSWLicToResourceSummary");
						summaryRow.set("LICENSE_DETAILS_ID",newLicenseDetRow.get("LICENSE_DETAILS_ID"));
						summaryRow.set("MAPPED_RESOURCE_COUNT", mappedcomputersize);
						dobj.addRow(summaryRow);
					}
				}
				newSWLicense.set("TOTAL_COPIES",totalPurchaseCount);
				// A missing owner is stored as an empty string, not null.
				if(licenseOwner==null){
					licenseOwner="";
				}
				newSWLicense.set("LICENSE_OWNER",licenseOwner);
				// The header's CUSTOMER_ID comes from the first detail map, not from the
				// customerID parameter.
				if(lisLicenseDetails!=null && lisLicenseDetails.size()>0){
                    HashMap temp = (HashMap)lisLicenseDetails.get(0);
                    newSWLicense.set("CUSTOMER_ID",temp.get("CUSTOMER_ID"));
                }
				/*
				 *  also add an entry to the InvSWLicenseUsage table here 
				 *  to check the license details more easily...
				 */
				Row usageRow = new Row("InvSWLicenseUsage");
				// A null expiry date makes setInvSWLicenseUsageRow skip all expiry checks, so the
				// new usage row gets installed copies, remaining copies and compliance status
				// only; the expiry flag is filled in later by updateSWLicenseUsage.
				usageRow = setInvSWLicenseUsageRow(usageRow, null, swID,totalPurchaseCount);
				
				// Rows go in as header, relation, all detail rows in input order, then usage.
				dobj.addRow(newSWLicense);
				dobj.addRow(swToLicRelRow);		
				for(int i=0; i<size; i++)
				{
					dobj.addRow((Row)lisTemp.get(i));
				}
				dobj.addRow(usageRow);

				//inserting alert details 
				// these rows are stored into InvCustomerTechSWLicenseRel
				Row tempSWdetailsRow = dobj.getRow("InvSWLicenseDetails");
					Row tempSWLicRelRow = dobj.getRow("InvLicenseToSWRel");
					// setInvLicenseDetailsRow writes 0 when no expiry date was given, so a license
					// without an expiry date gets no alert rows.
					if(((Long)tempSWdetailsRow.get("EXPIRY_DATE"))!=0L)
					{
						// One InvCustomerTechSWLicenseRel row is created per technician returned
						// for this customer and software, with the info-alert flag cleared.
						ArrayList list = getLicenseTechList(customerID,(Long)tempSWLicRelRow.get("MANAGED_SW_ID"));
						for(int i=0;i<list.size();i++)
						{
							Long techId = Long.parseLong(list.get(i).toString());
							Row row = new Row("InvCustomerTechSWLicenseRel");
							row.set("CUSTOMER_ID",customerID);
							row.set("TECH_ID",techId);
							row.set("LICENSE_DETAILS_ID",tempSWdetailsRow.get("LICENSE_DETAILS_ID"));
							row.set("INFO_ALERT_SENT",Boolean.FALSE);
							// The value stored here is TRUE only when the technician's
							// warning-alert day count is 0, as computed by
							// checkwarningAlertEnabled.
							row.set("WARNING_ALERT_SENT",checkwarningAlertEnabled(customerID,techId));
							dobj.addRow(row);
						}
					}
				// The whole new license set, including mappings, usage and alert rows, is stored
				// in this one call.
				SyMUtil.getPersistence().add(dobj);
		}
  		   else
  		   {
  		   	    // Update branch: the existing license is loaded with its details, mappings and
  		   	    // summaries into licDobj, edited in memory, and persisted once after the loop.
  		   	    Long licenseID = (Long)swToLicRelRow.get("LICENSE_ID");
  		   	    
  		   	    // Loads the header with its detail rows and, through the further joins, their
  		   	    // resource mapping and mapping summary rows.
  		   	    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWLicense"));
  				selectQuery.addJoin(new Join("InvSWLicense", "InvSWLicenseDetails", new String[] {"LICENSE_ID"},new String[] { "LICENSE_ID"},2));
  				selectQuery.addJoin(new Join("InvSWLicenseDetails", "InvSWLicToResourceRel", new String[] {"LICENSE_DETAILS_ID"},new String[] { "LICENSE_DETAILS_ID"},1));
  				selectQuery.addJoin(new Join("InvSWLicToResourceRel", "InvSWLicToResourceSummary", new String[] {"LICENSE_DETAILS_ID"},new String[] { "LICENSE_DETAILS_ID"},1));
  		   	    Criteria criteria = new Criteria(Column.getColumn("InvSWLicense", "LICENSE_ID"),licenseID,0);
  		   	    // Users without the All_Managed_Computer role, outside MSP mode, only load mapping
  		   	    // rows whose resource is mapped to their login or has no UserResourceMapping
  		   	    // entry, so a replacement of mappings below removes and recounts only what they
  		   	    // can see.
  		   	    Long loginID = DMUserHandler.getLoginId();
  		   	    boolean isAdmin = DMUserHandler.isUserInRole(loginID,"All_Managed_Computer");
  		   	    if(!isAdmin && !CustomerInfoUtil.getInstance().isMSP()){
	  		   	 	selectQuery.addJoin(new Join("InvSWLicToResourceRel", "UserResourceMapping", new String[] {"RESOURCE_ID"},new String[] { "RESOURCE_ID"},1));
	  		   		Criteria userCriteria = new Criteria(new Column("UserResourceMapping","LOGIN_ID"),loginID,0);
	  		   		userCriteria=userCriteria.or(new Criteria(new Column("UserResourceMapping","LOGIN_ID"),null,0));
	  		   		criteria = criteria.and(userCriteria);
	  		   		
	  		   	}
  		   	   selectQuery.setCriteria(criteria);
  		   	   // Selects all columns of every joined table so the rows in licDobj can be updated
  		   	   // and written back whole.
  		   	   selectQuery.addSelectColumn(Column.getColumn(null, "*"));
  		   	   DataObject licDobj = SyMUtil.getPersistence().get(selectQuery);
  		   	    
  		   	    /* Retrieve license information present in DB... */
  		   	    Row licenseRow = licDobj.getRow("InvSWLicense");
  		   	    Long licID = (Long)licenseRow.get("LICENSE_ID");
  		   	    int totalPurchaseCount = getExistingPurchaseCount(licID);
  		   	    String licenseOwner = "";
  		   	    
  		   	    // Each map either edits an existing detail row or adds a new one; the loop index
  		   	    // again names the upload folder.
  		   	    int size = lisLicenseDetails.size();
	  		   	 HashMap hash;
	  		   	 for(int i=0; i<size; i++)
				{
  				   	hash = (HashMap)lisLicenseDetails.get(i);
  				   	Long licenseDetailsID = null;
					// The ID may arrive as any type and is parsed through its string form; without
					// an ID the entry is always added as a new detail row.
					if(hash.get("LICENSE_DETAILS_ID")!=null){
						licenseDetailsID = Long.parseLong(hash.get("LICENSE_DETAILS_ID").toString());
					}
  						  	   	   
	  		   	   	Row newLicenseDetRow = null;
	  		   	   	boolean addLicenseDetailsRow = false;
	  		   	   	
		  		   	 // A missing addMoreLicStatus counts as "false"; any other value forces a new
		  		   	 // detail row even when an ID is given.
		  		   	 String addMoreLiceStat = (String) hash.get("addMoreLicStatus");
		  		   	 if(addMoreLiceStat==null){
		  		   	 	addMoreLiceStat="false";
		  		   	 }
	  		   	   	
	  		   	 // Edits an existing detail row only when the caller is not adding more licenses
	  		   	 // and named the row.
	  		   	 if(addMoreLiceStat.equals("false") && licenseDetailsID!=null){
	  		   	 	Criteria swDetailsCriteria = new Criteria(Column.getColumn("InvSWLicenseDetails","LICENSE_DETAILS_ID"),licenseDetailsID, 0);
	  		   
		  		   	   	// The row is taken from licDobj, the in-memory copy loaded above, so the
		  		   	   	// changes made to it are written by the update after the loop.
		  		   	   	newLicenseDetRow = licDobj.getRow("InvSWLicenseDetails",swDetailsCriteria);
		  		   	   	// The three delete flags are read as Boolean objects and unboxed in the
		  		   	   	// checks below, so the map must carry all three for an existing detail
		  		   	   	// row.
		  		   	   	Boolean deleteLicenseFile=(Boolean)hash.get("DELETE_LICENSE_FILE");
						Boolean deleteInvoiceFile=(Boolean)hash.get("DELETE_INVOICE_FILE");
						Boolean deletePOFile=(Boolean)hash.get("DELETE_PO_FILE");
	
					    // A new upload replaces the stored file even when the delete flag is off:
					    // if a stored name other than "--" exists, the temporary upload exists and
					    // a new name is given, the old file is deleted. For example a stored
					    // invoice a.pdf with a new upload b.pdf removes a.pdf here and stores
					    // b.pdf in setInvLicenseDetailsRow.
					    if(!deletePOFile){
							String poFileName = (String)newLicenseDetRow.get("PO_FILE_NAME");
							String poFileTempPath = (String) hash.get("PO_FILE");
							if(poFileName!=null  && !poFileName.equalsIgnoreCase("--") && poFileTempPath!=null && fileAccessAPI.isFileExists(poFileTempPath) && hash.get("PO_FILE_NAME")!=null){
								deletePOFile=Boolean.TRUE;
							}
						}
					    if(!deleteLicenseFile){
							String licenseFileName = (String)newLicenseDetRow.get("LICENSE_FILE_NAME");
							String licenseFileTempPath = (String) hash.get("LICENSE_FILE");
							if(licenseFileName!=null && !licenseFileName.equalsIgnoreCase("--") && licenseFileTempPath!=null && fileAccessAPI.isFileExists(licenseFileTempPath) && hash.get("LICENSE_FILE_NAME")!=null){
								deleteLicenseFile=Boolean.TRUE;
							}
						}
			
						if(!deleteInvoiceFile){
							String invoiceFileName = (String)newLicenseDetRow.get("INVOICE_FILE_NAME");
							String invoiceFileTempPath = (String) hash.get("INVOICE_FILE");
							if(invoiceFileName!=null && !invoiceFileName.equalsIgnoreCase("--")  && invoiceFileTempPath!=null && fileAccessAPI.isFileExists(invoiceFileTempPath) && hash.get("INVOICE_FILE_NAME")!=null){
								deleteInvoiceFile=Boolean.TRUE;
							}
						}
			  		   	   	
			  		   	   	// Any MAPPEDCOMPUTER entry, even an empty list, replaces the mappings:
			  		   	   	// all mapping and summary rows of this detail row in licDobj are
			  		   	   	// deleted first, and an empty list leaves none, not even a summary.
			  		   	   	if(hash.get("MAPPEDCOMPUTER")!=null){
			  		   	   		
				  		   	   	licDobj.deleteRows("InvSWLicToResourceRel",new Criteria(
				  						Column.getColumn("InvSWLicToResourceRel","LICENSE_DETAILS_ID"),
				  						licenseDetailsID,0));
				  		   	    licDobj.deleteRows("InvSWLicToResourceSummary",new Criteria(
				  						Column.getColumn("InvSWLicToResourceSummary","LICENSE_DETAILS_ID"),
				  						licenseDetailsID,0));
				  		   	    
				  		   	    // Unlike the create branch there is no null test here, because the
				  		   	    // enclosing check already guarantees the list exists.
				  		   	    ArrayList mappedComputerList = (ArrayList)hash.get("MAPPEDCOMPUTER");
								int mappedcomputersize = mappedComputerList.size();
								if(mappedcomputersize>0){
									for(int p=0;p<mappedcomputersize;p++){
										Row mappedRow = new Row("InvSWLicToResourceRel");
										mappedRow.set("LICENSE_DETAILS_ID",newLicenseDetRow.get("LICENSE_DETAILS_ID"));
										mappedRow.set("RESOURCE_ID",mappedComputerList.get(p));
										licDobj.addRow(mappedRow);							
									}
									// For restricted users the stored count is passed through
									// InvDBUtil.modifiedMappedComputerSize with the license ID and
									// login, so it can differ from the number of mapping rows
									// added just above.
									if(!isAdmin && !CustomerInfoUtil.getInstance().isMSP()){
										mappedcomputersize = InvDBUtil.modifiedMappedComputerSize(licenseID,loginID,mappedcomputersize);
									}
									Row summaryRow = new Row("InvSWLicToResourceSummary");
									summaryRow.set("LICENSE_DETAILS_ID",newLicenseDetRow.get("LICENSE_DETAILS_ID"));
									summaryRow.set("MAPPED_RESOURCE_COUNT", mappedcomputersize);
									licDobj.addRow(summaryRow);
								}
				 		   	   	}  	   		
				 		   	   	// Deletion runs before setInvLicenseDetailsRow below, so a new
				 		   	   	// upload's name and paths overwrite the "--" placeholders set
				 		   	   	// here.
				 		   	   	if(deleteLicenseFile){ 
				 		   	   		String licenseFileName = (String)newLicenseDetRow.get("LICENSE_FILE_PATH");
									try{
		   			   					// On a successful delete the name and both paths become
		   			   					// "--", the placeholder the checks above treat as no file;
		   			   					// on failure or an exception the columns keep the old file
		   			   					// and processing continues.
		   			   					if(ApiFactoryProvider.getFileAccessAPI().deleteFile(licenseFileName))
		   			   					{
		   			   					newLicenseDetRow.set("LICENSE_FILE_NAME", "--");
		   			   					newLicenseDetRow.set("LICENSE_CANONICAL_PATH", "--");
		   			   				newLicenseDetRow.set("LICENSE_FILE_PATH", "--");
		   			   				}
		   			   				else
		   			   				{
		   			   					SyMLogger.warning(logger, sourceClass, sourceMethod, "Could not delete license file : "+licenseFileName);
		   			   				}
		   		   			   }
		   		   			   catch(Exception ex)
		   		   			   {
		   		   				 SyMLogger.error(logger, sourceClass, sourceMethod, "Could not delete license file : "+licenseFileName+" for software : "+swID,ex);				
		   		   			   }
				 		   	   	}
		   		   			if(deleteInvoiceFile){ 
				 		   	   		String invoiceFileName = (String)newLicenseDetRow.get("INVOICE_FILE_PATH");
									try{
		   			   					if(ApiFactoryProvider.getFileAccessAPI().deleteFile(invoiceFileName))
		   			   					{
		   			   					newLicenseDetRow.set("INVOICE_FILE_NAME", "--");
		   			   					newLicenseDetRow.set("INVOICE_CANONICAL_PATH", "--");
		   			   					newLicenseDetRow.set("INVOICE_FILE_PATH","--");
		   			   				}
		   			   				else
		   			   				{
		   			   					SyMLogger.warning(logger, sourceClass, sourceMethod, "Could not delete invoice file : "+invoiceFileName);
		   			   				}
		   		   			   }
		   		   			   catch(Exception ex)
		   		   			   {
		   		   				 SyMLogger.error(logger, sourceClass, sourceMethod, "Could not delete invoice file : "+invoiceFileName+" for software : "+swID,ex);				
		   		   			   }
				 		   	   	}
				 		   	   	if(deletePOFile){ 
				 		   	   		String poFileName = (String)newLicenseDetRow.get("PO_FILE_PATH");
									try{
		   			   					if(ApiFactoryProvider.getFileAccessAPI().deleteFile(poFileName))
		   			   					{
		   			   					newLicenseDetRow.set("PO_FILE_NAME", "--");
		   			   					newLicenseDetRow.set("PO_CANONICAL_PATH", "--");
		   			   					newLicenseDetRow.set("PO_FILE_PATH","--");
		   			   				}
		   			   				else
		   			   				{
		   			   					SyMLogger.warning(logger, sourceClass, sourceMethod, "Could not delete PO file : "+poFileName);
		   			   				}
		   		   			   }
		   		   			   catch(Exception ex)
		   		   			   {
		   		   				 SyMLogger.error(logger, sourceClass, sourceMethod, "Could not delete PO file : "+poFileName+" for software : "+swID,ex);				
		   		   			   }
				 		   	   	}
	  		   	 }
	  		   	 
	  		   	// No editable row was found, so a new detail row is attached to the existing
	  		   	// header; its mappings and summary use the LICENSE_DETAILS_ID the new row holds.
	  		   	if(newLicenseDetRow==null){
	  		   	 	newLicenseDetRow = new Row("InvSWLicenseDetails");
	  		   		newLicenseDetRow.set("LICENSE_ID",licenseID);
	  		   		newLicenseDetRow.set("LICENSE_KEY","--");
	  		   		addLicenseDetailsRow = true;
	  		   		ArrayList mappedComputerList = (ArrayList)hash.get("MAPPEDCOMPUTER");
					int mappedcomputersize = mappedComputerList == null ? 0 : mappedComputerList.size();
					if(mappedcomputersize > 0){
						for(int p=0;p<mappedcomputersize;p++){
							Row mappedRow = new Row("InvSWLicToResourceRel");
							mappedRow.set("LICENSE_DETAILS_ID",newLicenseDetRow.get("LICENSE_DETAILS_ID"));
							mappedRow.set("RESOURCE_ID",mappedComputerList.get(p));
							licDobj.addRow(mappedRow);							
						}
						
						Row summaryRow = new Row("InvSWLicToResourceSummary");
						summaryRow.set("LICENSE_DETAILS_ID",newLicenseDetRow.get("LICENSE_DETAILS_ID"));
						summaryRow.set("MAPPED_RESOURCE_COUNT", mappedcomputersize);
						licDobj.addRow(summaryRow);
					}
 		   		}
	  		   	
	  		   	 	// Fills both edited and new rows from the map; fields missing from the map
	  		   	 	// keep their previous values on an edited row.
	  		   	 	newLicenseDetRow = setInvLicenseDetailsRow(swID, newLicenseDetRow, hash, i);
	  		   	    // As in the create branch the last map decides the owner; a null owner leaves
	  		   	    // the stored owner unchanged.
	  		   	    licenseOwner = (String)hash.get("LICENSEOWNER");
	  		   	    // New rows get alert rows for every returned technician, but only when they
	  		   	    // have a non-zero expiry date.
	  		   	    if(addLicenseDetailsRow){
	  		   	    	licDobj.addRow(newLicenseDetRow);
	  		   	    	if(((Long)newLicenseDetRow.get("EXPIRY_DATE"))!=0L)
						{
							ArrayList list = getLicenseTechList(customerID,swID); 
							for(int j=0;j<list.size();j++)
							{
								Long techId = Long.parseLong(list.get(j).toString());
								Row row = new Row("InvCustomerTechSWLicenseRel");
								row.set("CUSTOMER_ID",customerID);
								row.set("TECH_ID",techId);
								row.set("LICENSE_DETAILS_ID",newLicenseDetRow.get("LICENSE_DETAILS_ID"));
								row.set("INFO_ALERT_SENT",Boolean.FALSE);
								row.set("WARNING_ALERT_SENT",checkwarningAlertEnabled(customerID,techId));
								licDobj.addRow(row);
							}
						}
  		   	    	}
	  		   	    else{
                        // For an edited row, alerts are rebuilt only when the expiry date changed.
                        // checkExpiryDateChange reads the stored value, which is still the old one
                        // because licDobj is not persisted until after the loop, so this check
                        // must stay before that update.
                        licDobj.updateRow(newLicenseDetRow);
                        Row tempSWdetailsRow = newLicenseDetRow;
                        // checkExpiryDateChange returns one of the Boolean constants, so the
                        // reference comparison with Boolean.TRUE holds when it reports a change.
                        if(checkExpiryDateChange((Long)tempSWdetailsRow.get("EXPIRY_DATE"),(Long)tempSWdetailsRow.get("LICENSE_DETAILS_ID")) == Boolean.TRUE)
                        {
                            ArrayList list = getLicenseTechList(customerID,swID); 
                            // Alert rows of edited detail rows go into their own DataObject,
                            // stored at once for this entry rather than with licDobj.
                            DataObject dobj = new WritableDataObject();
                            for(int j=0;j<list.size();j++)
                            {
                                Long techId = Long.parseLong(list.get(j).toString());
                                // Each technician's old alert row for this detail row is removed
                                // before a fresh one is added, which resets both sent flags.
                                deleteAlertEntry(customerID,techId,(Long)tempSWdetailsRow.get("LICENSE_DETAILS_ID"));
                                Row row = new Row("InvCustomerTechSWLicenseRel");
                                row.set("CUSTOMER_ID",customerID);
                                row.set("TECH_ID",techId);
                                row.set("LICENSE_DETAILS_ID",tempSWdetailsRow.get("LICENSE_DETAILS_ID"));
                                row.set("INFO_ALERT_SENT",Boolean.FALSE);
                                row.set("WARNING_ALERT_SENT",checkwarningAlertEnabled(customerID,techId));
                                dobj.addRow(row);
                            }
                            SyMUtil.getPersistence().add(dobj);
                        }
                            
	  		   	    }
			 }
			// Writes all detail, mapping and summary changes of the loop in one update.
			SyMUtil.getPersistence().update(licDobj);
			
			// A fresh copy of the header is read; the header row from licDobj is then set into it
			// and written back.
			DataObject dobj = SyMUtil.getPersistence().get("InvSWLicense",
				new Criteria(Column.getColumn("InvSWLicense",
				"LICENSE_ID"),licenseID,0));
		
			// The total is recomputed from the stored detail rows after the update, so edited
			// counts and new rows are included; for example rows with 5 and 3 copies, the first
			// changed to 4 and a new one of 2, give 9.
			totalPurchaseCount = getExistingPurchaseCount(licID);
			licenseRow.set("TOTAL_COPIES",totalPurchaseCount);
			// The owner is written only when the last map supplied one.
			if(licenseOwner!=null){
				licenseRow.set("LICENSE_OWNER", licenseOwner);
			}
			
			// IS_MULTIPLE is true when the license has two or more detail rows after this update
			// and false otherwise.
			int detailsCount = DBUtil.getRecordCount("InvSWLicenseDetails","LICENSE_DETAILS_ID",
			new Criteria(Column.getColumn("InvSWLicenseDetails","LICENSE_ID"),licenseID, 0));		
			if(detailsCount >= 2)
			{
				licenseRow.set("IS_MULTIPLE",true);
			}
			else
			{
				licenseRow.set("IS_MULTIPLE",false);
			}
			// The header row comes from licDobj but is applied to the freshly read dobj before
			// being stored.
			dobj.updateRow(licenseRow);
			SyMUtil.getPersistence().update(dobj);
			
			
			
			// The usage row is looked up by software ID and created when missing, then recomputed
			// with the new total.
			Column col1 = Column.getColumn("InvSWLicenseUsage", "SOFTWARE_ID");
			Criteria crit1 = new Criteria(col1, swID, 0);
			SelectQuery query1 = new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
			query1.addSelectColumn(Column.getColumn(null, "*"));
			query1.setCriteria(crit1);
			DataObject dobj1 = SyMUtil.getPersistence().get(query1);
			boolean update = true;
			Row usageRow = dobj1.getRow("InvSWLicenseUsage", crit1);
			// A missing usage row is added rather than updated, so the update path also repairs a
			// license that has no usage row.
			if(usageRow == null)
			{
				update = false;
				usageRow = new Row("InvSWLicenseUsage");
			}
			usageRow = setInvSWLicenseUsageRow(usageRow, null, swID, totalPurchaseCount);
			if(update)
			{
				dobj1.updateRow(usageRow);
			}
			else
			{
				dobj1.addRow(usageRow);
			}
			SyMUtil.getPersistence().update(dobj1);			
		}
	  	   
	  	   // Sets the usage row's expiry flag from the detail rows' expiry dates; this runs after
	  	   // both branches.
	  	   updateSWLicenseUsage(swID);
  		   InvSWUtils.getInstance();
           // Called statically; the preceding getInstance call has no effect on it.
           InvSWUtils.updateLicensedSoftwareIDs(swID);
           // Hides the customer's ADD_SW_LICENSES message once a license exists; deleteSWLicense
           // unhides it when the customer's last license is removed.
           MessageProvider.getInstance().hideMessage("ADD_SW_LICENSES", customerID);
		}
		catch(Exception ex)
		{
			// A DCAPIException, such as the bad-expiry error from setInvLicenseDetailsRow, is
			// rethrown unchanged so the caller can return its request error; all other failures
			// are logged and wrapped in SyMException 1001.
			if(ex instanceof DCAPIException){
				throw ex;
			}else{
				SyMLogger.error(logger, sourceClass, sourceMethod, "Error occurred while populating license data.", ex);
				throw new SyMException(1001, ex);
			}
		}
	}
	
	/**
	 * Compare expiry date and check if date changes
	 * @return boolean - true if date changes else false
	 */
	public Boolean checkExpiryDateChange(Long expiryDate,Long licenseDetailsId)
	{
		// Compares the given expiry date with the stored one for the detail row, so it must run
		// before the new value is persisted.
		final String sourceMethod = "checkExpiryDateChange";
		Boolean isExpiryDateChange = Boolean.FALSE;
		try{
			Criteria crit = new Criteria(Column.getColumn("InvSWLicenseDetails","LICENSE_DETAILS_ID"),licenseDetailsId, 0);
			DataObject dObj = SyMUtil.getPersistence().get("InvSWLicenseDetails", crit);
			// A stored 1000 against a given 2000 yields TRUE; equal values yield FALSE.
			if(!dObj.isEmpty())
			{
				Row row = dObj.getRow("InvSWLicenseDetails");
				Long expiryDateInDB = (Long) row.get("EXPIRY_DATE");
				// equals on the Long objects means a null given date against a stored date also
				// counts as a change.
				if(!expiryDateInDB.equals(expiryDate))
				{
					isExpiryDateChange = Boolean.TRUE;
				}
			}
			else
			{
				// A detail row that does not exist in the table counts as changed.
				isExpiryDateChange = Boolean.TRUE;
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while populating ExpiryDateChange.", ex);
		}
		// Any error is logged and reported as no change, so alerts are then left as they are.
		return isExpiryDateChange;
	}
	
	
	/**
	 * Returns TRUE only when the customer and technician have an InvLicenseExpiryAlert row for
	 * alert type 69 whose LICENSE_WARNING_ALERT_DAYS is 0; a missing row, a non-zero day count or
	 * an error gives FALSE.
	 */
	public Boolean checkwarningAlertEnabled(Long customerId,Long techId)
	{
		final String sourceMethod = "checkwarningAlertEnabled";
		Boolean isWarrentyAlertEnabled = Boolean.FALSE;
		try{
			// Filters on alert type 69, customer and technician together.
			Criteria crit = new Criteria(Column.getColumn("InvLicenseExpiryAlert","ALERT_TYPE_ID"),69L, 0);
			crit = crit.and(new Criteria(Column.getColumn("InvLicenseExpiryAlert","CUSTOMER_ID"),customerId, 0))
																	.and(new Criteria(Column.getColumn("InvLicenseExpiryAlert","TECH_ID"),techId, 0));
			DataObject dObj = SyMUtil.getPersistence().get("InvLicenseExpiryAlert", crit);
			if(!dObj.isEmpty())
			{
				Row row = dObj.getRow("InvLicenseExpiryAlert");
				// A day count of 5 gives FALSE, a day count of 0 gives TRUE.
				if((Integer) row.get("LICENSE_WARNING_ALERT_DAYS") == 0){
					isWarrentyAlertEnabled = Boolean.TRUE;
				}
				else{
					isWarrentyAlertEnabled = Boolean.FALSE;
				}
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while checkwarningAlertEnabled data.", ex);
		}
		return isWarrentyAlertEnabled;
	}
	
	/**
	 * Removes the alert rows matching detail row, customer and technician together; failures are
	 * logged and not raised, so the caller still adds its new row.
	 */
	public void deleteAlertEntry(Long customerId,Long techId,Long licenseDetailsID)
	{
		final String sourceMethod = "deleteAlertEntry";
		try{
			Criteria crit = new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel","LICENSE_DETAILS_ID"),licenseDetailsID, 0);
			crit = crit.and(new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel","CUSTOMER_ID"),customerId, 0))
											.and(new Criteria(Column.getColumn("InvCustomerTechSWLicenseRel","TECH_ID"),techId, 0));
			DataAccess.delete("InvCustomerTechSWLicenseRel",crit);
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while deleteAlertEntry data.", ex);
		}
	}
	
	/**
	 * Returns the technician IDs that should receive expiry alerts for this customer's software;
	 * on a database error the list built so far is returned.
	 */
	public ArrayList getLicenseTechList(Long customerId,Long swID)
	{
		final String sourceMethod = "getLicenseTechList";
		ArrayList list = new ArrayList();
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		// The alert table read here depends on the INV_NEW_ALERTS_FLOW feature parameter; both
		// tables are filtered by the same columns.
		String tableName = InvDBUtil.isFeatureParamEnabled("INV_NEW_ALERTS_FLOW")?"TechAlertTargetRel":"CustomerTechAlertTypeRel";
		try{
			// Only rows for alert type 69 of this customer with EMAIL_ALERT set are used.
			Criteria crit = new Criteria(Column.getColumn(tableName,"ALERT_TYPE_ID"),69L, 0);
			crit = crit.and(new Criteria(Column.getColumn(tableName,"CUSTOMER_ID"),customerId, 0))
														.and(new Criteria(Column.getColumn(tableName,"EMAIL_ALERT"),Boolean.TRUE, 0));
			DataObject dObj = SyMUtil.getPersistence().get(tableName, crit);
			if(!dObj.isEmpty())
			{
				// These role lookups run only when at least one alert row exists.
				List writeAccessList = InvDBUtil.getLoginIDsForAAARoleName("Inventory_Write");
				List allComputerManagedList = InvDBUtil.getLoginIDsForAAARoleName("All_Managed_Computer");
				// Subtracting leaves the logins that have inventory write access without the
				// all-computers role; only these are limited to software in their scope below.
				writeAccessList.removeAll(allComputerManagedList);
				Iterator iter = dObj.getRows(tableName);
				while(iter.hasNext())
				{
					Row row = (Row)iter.next();
					Long tech_ID = (Long) row.get("TECH_ID");
					// Outside MSP mode a technician in that limited set is included only when
					// InvTechSWSummary has a row for them and this software; everyone else, and
					// everyone in MSP mode, is included directly.
					if(writeAccessList.contains(tech_ID) && !isMSP){
						Criteria techSWCrit = new Criteria(Column.getColumn("InvTechSWSummary","TECH_ID"), tech_ID, 0);
						techSWCrit = techSWCrit.and(new Criteria(Column.getColumn("InvTechSWSummary","SOFTWARE_ID"), swID, 0));
						DataObject techSWDO = SyMUtil.getPersistence().get("InvTechSWSummary", techSWCrit);
						if(!techSWDO.isEmpty()){
							list.add(tech_ID);
						}
					}
					else{
						list.add(tech_ID);
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Exceptions from the role or feature lookups are caught here too, but the MSP and
			// table-name lookups above run outside the try.
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while get tech id.", ex);
		}
		return list;
	}

	
	/**
	 * licDetailsID 0 lists mappings of every detail row of the software; a non-zero ID limits them
	 * to that detail row. The ID is unboxed in the comparison, so it must not be null.
	 */
	public String getMappedComputer(Long swID,Long licDetailsID,String addMore)throws Exception{
		Column col = Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID");
		Criteria crit = new Criteria(col, swID, 0);
		
		// Filters on the mapping table's LICENSE_DETAILS_ID, which is reached through the joins
		// below.
		if(licDetailsID!=0){
			Criteria licDetailsCrit = new Criteria(Column.getColumn("InvSWLicToResourceRel","LICENSE_DETAILS_ID"),licDetailsID,0);
 		   	crit = crit.and(licDetailsCrit);
		}
		
		// Joins relation, header, details, mappings and resources so each mapped resource's ID and
		// name are loaded.
		SelectQuery query = new SelectQueryImpl(Table.getTable("InvLicenseToSWRel"));
		query.addJoin(new Join("InvLicenseToSWRel","InvSWLicense",new String [] {"LICENSE_ID"},new String [] {"LICENSE_ID"},2));
		query.addJoin(new Join("InvLicenseToSWRel","InvSWLicenseDetails",new String [] {"LICENSE_ID"},new String [] {"LICENSE_ID"},2));
		query.addJoin(new Join("InvSWLicenseDetails","InvSWLicToResourceRel",new String [] {"LICENSE_DETAILS_ID"},new String [] {"LICENSE_DETAILS_ID"},1));
		query.addJoin(new Join("InvSWLicToResourceRel", "Resource",new String [] { "RESOURCE_ID"},new String [] {"RESOURCE_ID"},1));
 		query.setCriteria(crit);
 		// Resources are sorted by NAME in ascending order, which sets the order of entries in the
 		// returned string.
 		query.addSortColumn(new SortColumn(Column.getColumn("Resource","NAME"),true));
 		query.addSelectColumn(Column.getColumn(null, "*"));
 		String mappedString = "";
 		// The query runs only when addMore is "false"; any other value returns an empty string
 		// without touching the database.
 		if("false".equals(addMore)){
 			DataObject dobj = SyMUtil.getPersistence().get(query);
 			mappedString = mappedComputerList(dobj);
 		}
		return mappedString;
	}
	
	/**
	 * Returns null, not an empty string, when there are no resource rows or any error occurs,
	 * because the catch block leaves mappedString unset.
	 */
	public String mappedComputerList(DataObject dobj1){
		String mappedString = null;
		try{
	 		StringBuffer mappedStr = new StringBuffer();
	 		if(!dobj1.isEmpty()){
	 			 Iterator mappedComputerrows = dobj1.getRows("Resource");
				 while(mappedComputerrows.hasNext()){
				 	Row resRow = (Row)mappedComputerrows.next();
				 	Long resID = (Long)resRow.get("RESOURCE_ID");
				 	String resName = (String)resRow.get("NAME");
				 	// Each resource becomes ID@name followed by ":::"; resources 12 named PC-A and
				 	// 15 named PC-B give "12@PC-A:::15@PC-B:::" including the trailing separator.
				 	mappedStr.append(resID+"@"+resName+":::");
				 }
			 }
	 		// mappedStr is never null here, so only the length test decides between null and the
	 		// built string.
	 		if(mappedStr!=null && mappedStr.length()>0){
	 			mappedString = mappedStr.toString();
	 		}
 		}catch(Exception e){
 			
 		}
 		return mappedString;
	}
	
	
	/**
	 * Retrieves SW to license relationship row when software id is passed.
	 * @param swID - software ID.
	 * @return Row - returns SW to license row, null if no license exists for the sw.
	 * @throws Exception
	 */
	public Row getInvLicenseToSWRelRow(Long swID) throws Exception
	{
		// Returns the relation row of the software or null; exceptions are rethrown unchanged.
		final String sourceMethod = "getInvLicenseToSWRelRow";
				
		try
		{
			Column col = Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID");
			Criteria crit = new Criteria(col, swID, 0);
			
			// The query carries no criteria, so every InvLicenseToSWRel row is loaded and crit is
			// applied in memory by getRow below.
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvLicenseToSWRel"));		
			query.addSelectColumn(Column.getColumn(null, "*"));
			
			DataObject dobj = SyMUtil.getPersistence().get(query);
			
			SyMLogger.debug(logger,sourceClass,sourceMethod,"DataObject : "+dobj);
			
			if(dobj.isEmpty())
			{
				return null;
			}
			
			// getRow returns null when no loaded row matches the software, the same result as an
			// empty table.
			Row row = dobj.getRow("InvLicenseToSWRel", crit);
			return row;
		}
  		catch(Exception ex)
  		{
  			throw ex;
  		}
	}
	
	
	/**
	 * Retrieves summary row of the SW, depending on params passed.
	 * @param swID - swID whose summary row is to be retrieved.
	 * @return Row - InvSWSummary row.
	 * @throws Exception
	 */
	public Row getInvSWSummaryRow(Long swID) throws Exception
	{
		// Same pattern as getInvLicenseToSWRelRow: the query has no criteria, and the software
		// filter is applied in memory by getRow.
		final String sourceMethod = "getInvSWSummaryRow";
		
		try
		{
			Column col = Column.getColumn("InvSWSummary", "SOFTWARE_ID");
			Criteria crit = new Criteria(col, swID, 0);
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWSummary"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			
			// Read through DataAccess directly rather than through SyMUtil's persistence handle.
			DataObject dobj = DataAccess.get(query);
			
			SyMLogger.debug(logger,sourceClass,sourceMethod,"DataObject : "+dobj);
			
			if(dobj.isEmpty())
			{
				return null;
			}
			
			Row row = dobj.getRow("InvSWSummary", crit);
			return row;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	
	/**
	 * this method will populate the row specified with installed and remaining copies
	 * of the particular s/w and also set the compliance status.
	 * @param licUsageRow - row to be set with installed,remaining copies & compliance status.
	 * @param licExpireDate - expiration time of the license
	 * @param swID - s/w id whose compliance is to be set.
	 * @param purchaseCount - total purchase count of the s/w
	 * @return Row - license usage row.
	 * @throws Exception
	 */
	public Row setInvSWLicenseUsageRow(Row licUsageRow, Long licExpireDate, Long swID,Integer purchaseCount) throws Exception
	{
		// Fills the usage row from the installed count in InvSWSummary and the given purchase
		// count, then, when an expiry date is given, the expiry flag; it also reports the
		// resulting status to InvPostPopulationHandler.
		final String sourceMethod = "setInvSWLicenseUsageRow";
		
		try
		{
			Boolean isExpired = Boolean.FALSE;
			licUsageRow.set("SOFTWARE_ID",swID);
			
			Integer installed = new Integer(0);
			// Without a summary row the installed count stays 0, so remaining equals the purchase
			// count.
			Row rowSWSummary = getInvSWSummaryRow(swID);
			if(rowSWSummary != null)
			{
				installed = (Integer)rowSWSummary.get("SW_COUNT");
			}
			// Unboxing means a null purchase count or SW_COUNT ends in an exception that the
			// callers pass on.
			Integer remaining = purchaseCount - installed;
					
			SyMLogger.debug(logger,sourceClass,sourceMethod,"Details : Summary Row -> "+rowSWSummary+" Installed -> "+installed+" Remaining -> "+remaining);
			
			licUsageRow.set("INSTALLED_COPIES", installed);
			licUsageRow.set("REMAINING_COPIES", remaining);

			int compliance_status;
			// Compliance status is 2 when remaining is 0, 1 when positive and 0 when negative; 10
			// purchased with 12 installed gives -2 and status 0, 10 with 7 gives 3 and status 1.
			if(remaining == 0)
			{
				licUsageRow.set("COMPLIANT_STATUS",new Integer(2));
				compliance_status = new Integer(2);
			}
			else if(remaining > 0)
			{
				licUsageRow.set("COMPLIANT_STATUS",new Integer(1));
				compliance_status = new Integer(1);
			}
			else
			{
				licUsageRow.set("COMPLIANT_STATUS",new Integer(0));
				compliance_status = new Integer(0);
			}
			// A null expiry date skips the whole expiry part, so IS_LICENSE_EXPIRED is left as it
			// was and the reported flag stays FALSE.
			if(licExpireDate != null)
			{
				Long licExpTime = licExpireDate;
				
				SyMLogger.debug(logger,sourceClass,sourceMethod,"LICENSE EXP TIME : "+licExpTime);
				SyMLogger.debug(logger,sourceClass,sourceMethod,"CURRENT TIME : "+System.currentTimeMillis());
				
				if(licExpTime > 0)
				{
					/**
					 * provide extra 23 hours and 59 minutes and 59 secs
					 * since license expiry date does not tell exact time at
					 * which license expires.
					 */
					Long currTime = System.currentTimeMillis();
					// 86399000 ms is the 23 h 59 min 59 s grace in the comment above; an expiry
					// stamped at midnight of a day counts as valid until the last second of that
					// day.
					double diff = (licExpTime + (86399000)) - currTime;
					
					SyMLogger.debug(logger,sourceClass,sourceMethod,"DIFF IN TIME : "+diff);
					
					if(diff < 0)
					{
						licUsageRow.set("IS_LICENSE_EXPIRED",new Boolean(true));
					}
					else
					{
						licUsageRow.set("IS_LICENSE_EXPIRED",new Boolean(false));
					}
				}
				else
				{
					licUsageRow.set("IS_LICENSE_EXPIRED",new Boolean(false));
				}
				// The flag set from the given date is then overwritten by scanning every detail
				// row of the software whenever at least one exists.
				String licenseIdCol = "LICENSE_ID";
				SelectQuery query = new SelectQueryImpl(Table.getTable("InvLicenseToSWRel"));		
				query.addJoin(new Join("InvLicenseToSWRel","InvSWLicenseDetails",new String[] {licenseIdCol},new String[] { licenseIdCol},2));
		  		query.addSelectColumn(Column.getColumn(null, "*"));
		  		Criteria swIDCri = new Criteria(Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID"),swID,0);
		  		query.setCriteria(swIDCri);
		  		DataObject dobj = SyMUtil.getPersistence().get(query);
		  		if(!dobj.isEmpty())
		  		{
		  			Iterator ite = dobj.getRows("InvSWLicenseDetails");
		  			// A row with expiry 0 is skipped and cannot set the flag; the first row found
		  			// expired stops the scan with TRUE.
		  			Boolean isExpire = false;
		  			while(ite.hasNext()){
				  		Row row = (Row)ite.next();
				  		if(row == null)
				  		{
				  			continue;
				  		}
		  				licExpTime = (Long)row.get("EXPIRY_DATE");
		  			// Same grace rule as above: a row counts as expired only when its expiry plus
		  			// one day minus one second lies before now.
		  			if(licExpTime > 0)
					{
		  			/**
					 * provide extra 23 hours and 59 minutes and 59 secs
					 * since license expiry date does not tell exact time at
					 * which license expires.
					 */
						Long currTime = System.currentTimeMillis();
						double diff = (licExpTime + (86399000)) - currTime;
					
			  			if(diff < 0)
						{
			  				isExpire = true;
				  			break;
						}
		  			
		  			else{
		  				isExpire = false;
		  				}
					}
		  			
		  			}
		  			// Only this scan feeds the reported flag; the earlier check on the given date
		  			// alone never changes isExpired.
		  			licUsageRow.set("IS_LICENSE_EXPIRED",isExpire);
		  			isExpired = isExpire;
		  		}
			}
			
			SyMLogger.debug(logger,sourceClass,sourceMethod,"Usage row : "+licUsageRow);
			
			// Called on every successful run, including the create path where no expiry date is
			// given and the reported flag is FALSE.
			InvPostPopulationHandler.updateLicenseStatusEventToDiffList(swID, compliance_status, isExpired);

			return licUsageRow;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	
	/**
	 * this method is used to get the row for InvSWLicenseDetails table after making an entry
	 * with license info.
	 * @param softwareID - unique software id.
	 * @param licenseRow - license details row to be populated with data.
	 * @param hashLicenseInfo - hashmap containing license data.
	 * @param licenseIndex - index of the license, used in the upload folder name.
	 * @return Row - Row for InvSWLicenseDetails table to be inserted into DB.
	 */
	
	public Row setInvLicenseDetailsRow(Long softwareID,Row licenseRow,HashMap hashLicenseInfo,int licenseIndex) throws Exception
	{
		// Fills the detail row from the map and uploads the given files; only keys present in the
		// map overwrite row values, except the dates and the edition.
		final String sourceMethod = "setInvLicenseDetailsRow";	
		
		SyMLogger.debug(logger,sourceClass,sourceMethod,"Hashtable with S/W license info : "+hashLicenseInfo);
		
		try
  		{
			// Absent dates become 0, which later code treats as no date, for example no expiry
			// alerts and no expiry check.
			Long purchaseDate = hashLicenseInfo.get("PURCHASE_DATE") == null ? 0 : (Long)hashLicenseInfo.get("PURCHASE_DATE");
  		   	Long expiryDate = hashLicenseInfo.get("EXPIRY_DATE") == null ? 0 : (Long)hashLicenseInfo.get("EXPIRY_DATE");
  		   	
  		   	// The order check applies only when both dates are set; purchase 2000 with expiry 1000
  		   	// throws a BAD_REQUEST DCAPIException, while an expiry of 0 is never checked.
  		   	if(purchaseDate != 0 && expiryDate != 0)
  		   	{
  		   		if(expiryDate < purchaseDate)
  		   		{
  		   			SyMLogger.warning(logger,sourceClass,"getSWLicenseDetailsRow","Expiry date less than purchase date");
  		   			throw new DCAPIException(Response.Status.BAD_REQUEST,DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "Please enter a valid Expiry Date", new String[0]);
  		   		}
  		   	}
  		   	String strName = (String)hashLicenseInfo.get("LICENSED_TO");
	        
	  		   	// Each value is cast directly, so a map entry of another type fails with a
	  		   	// ClassCastException that the callers wrap.
	  		   	Integer copies = (Integer)hashLicenseInfo.get("NO_OF_COPIES");
	  		   	Long licenseEdition = hashLicenseInfo.get("LICENSE_EDITION_ID") != null ? Long.valueOf(Long.parseLong(hashLicenseInfo.get("LICENSE_EDITION_ID").toString())) : null;
	  		   	BigDecimal licenseCost = (BigDecimal)hashLicenseInfo.get("LICENSE_COST");
	  		   	String strRemarks = (String)hashLicenseInfo.get("REMARKS");
	  		   	String licenseKey = (String)hashLicenseInfo.get("LICENSE_KEY");
	  		   	String invoiceFileTempPath=(String)hashLicenseInfo.get("INVOICE_FILE");
				String invoiceFileName=(String)hashLicenseInfo.get("INVOICE_FILE_NAME");
				String licenseFileTempPath=(String)hashLicenseInfo.get("LICENSE_FILE");
				String licenseFileName=(String)hashLicenseInfo.get("LICENSE_FILE_NAME");
				String poFileTempPath = (String) hashLicenseInfo.get("PO_FILE");
				String purchaseOrderFileName=(String)hashLicenseInfo.get("PO_FILE_NAME");
				// CUSTOMER_ID must be in the map; it is read through its string form and names the
				// customer folder of the uploads.
				Long customerID =Long.parseLong(hashLicenseInfo.get("CUSTOMER_ID").toString());
				String licenseName =(String)hashLicenseInfo.get("LICENSENAME");
				String invoiceNumber =(String)hashLicenseInfo.get("INVOICE_NUMBER");
				String purchaseOrderNumber=(String)hashLicenseInfo.get("PO_NUMBER");
				String licenseReferenceNumber=(String)hashLicenseInfo.get("LIC_REF_NUMBER");
			 	String vendor =(String)hashLicenseInfo.get("VENDOR");
			 	String location=(String)hashLicenseInfo.get("LOCATION");
				// A file is uploaded only when a non-empty temporary path and an original name are
				// both given.
				if(invoiceFileTempPath!=null && invoiceFileTempPath.length()>0 && invoiceFileName!=null){
					String invoiceFilePath = uploadFile(invoiceFileTempPath,invoiceFileName,softwareID,licenseIndex,customerID);
					Path path=Paths.get(invoiceFilePath);
					String modifiedFileName=path.getFileName().toString();
					// The canonical path repeats the storage folder from server-data onward with
					// the name uploadFile actually used, which can carry a (n) suffix, while the
					// FILE_NAME column keeps the original name.
					String canonicalPath="server-data"+File.separator+customerID+File.separator+"inventory"+File.separator+"licenseInvoiceFiles"+File.separator+softwareID+"_"+licenseIndex+File.separator+modifiedFileName;
					licenseRow.set("INVOICE_FILE_NAME",invoiceFileName);
					licenseRow.set("INVOICE_FILE_PATH",invoiceFilePath);
					licenseRow.set("INVOICE_CANONICAL_PATH",canonicalPath);
				}
				if(licenseFileTempPath!=null && licenseFileTempPath.length()>0 && licenseFileName!=null){
					String licenseFilePath = uploadFile(licenseFileTempPath,licenseFileName,softwareID,licenseIndex,customerID);
					Path path=Paths.get(licenseFilePath);
					String modifiedFileName=path.getFileName().toString();
					String canonicalPath="server-data"+File.separator+customerID+File.separator+"inventory"+File.separator+"licenseInvoiceFiles"+File.separator+softwareID+"_"+licenseIndex+File.separator+modifiedFileName;
					licenseRow.set("LICENSE_FILE_NAME",licenseFileName);
					licenseRow.set("LICENSE_FILE_PATH",licenseFilePath);
					licenseRow.set("LICENSE_CANONICAL_PATH",canonicalPath);
				}
				if(poFileTempPath != null && poFileTempPath.length() > 0 && purchaseOrderFileName != null){
					String purchaseOrderFilePath = uploadFile(poFileTempPath,purchaseOrderFileName,softwareID,licenseIndex,customerID);
					Path path=Paths.get(purchaseOrderFilePath);
					String modifiedFileName=path.getFileName().toString();
					String canonicalPath="server-data"+File.separator+customerID+File.separator+"inventory"+File.separator+"licenseInvoiceFiles"+File.separator+softwareID+"_"+licenseIndex+File.separator+modifiedFileName;
					licenseRow.set("PO_FILE_NAME",purchaseOrderFileName);
					licenseRow.set("PO_FILE_PATH",purchaseOrderFilePath);
					licenseRow.set("PO_CANONICAL_PATH",canonicalPath);
				}
	  		   	
	  		   	if(strName != null)
	  		   	{
	  		   		licenseRow.set("LICENSED_TO",strName);
	  		   	}
	  		   		// The dates were defaulted above and are never null here, so both are always
	  		   		// written and an edit without dates sets them to 0.
	  		   		if(purchaseDate != null)
	  		   		{
	  		   			licenseRow.set("PURCHASE_DATE",purchaseDate);
	  		   		}
	  		   		if(expiryDate != null)
	  		   		{
	  		   			licenseRow.set("EXPIRY_DATE",expiryDate);
	  		   		}
	  		   		if (strRemarks != null)
	  		   		{
	  		   			// Remarks are cut to the REMARKS column length before being stored.
	  		   			int length = InvDBUtil.getColumnLength("InvSWLicenseDetails","REMARKS");
	  		   			licenseRow.set("REMARKS",InvDBUtil.getTrimmedValue(strRemarks , length));
	  		   		}
	  		   		
	  		   		// Without a key in the map the row keeps its current key, which is "--" for
	  		   		// rows created by addOrUpdateLicenseInfo.
	  		   		if (licenseKey != null)
	  		   		{
	  		   			licenseRow.set("LICENSE_KEY",licenseKey);
	  		   		}
	  		   		
	  		   		if(copies!=null)
	  		   		{
	  		   			licenseRow.set("NO_OF_COPIES",copies);	
	  		   		}
	  		   		
	  		   		// An empty license name is ignored like a missing one.
	  		   		if (licenseName != null && !"".equals(licenseName))
	  		   		{
	  		   				licenseRow.set("LICENSE_NAME",licenseName);
	  		   		}
	  		   		
	  		   		// The edition is always written, so a map without LICENSE_EDITION_ID clears
	  		   		// the edition of an edited row.
	  		   		licenseRow.set("LICENSE_EDITION_ID",licenseEdition);
	  		   		
	  		   		if(licenseCost != null)
	  		   		{
	  		   				licenseRow.set("COST",licenseCost);
	  		   		}
		  		   	if(invoiceNumber != null )
		  		   	{
		  		   		licenseRow.set("INVOICE_NUMBER",invoiceNumber);
		  		   	}
		  		   	if(purchaseOrderNumber != null )
		  		   	{
		  		   		licenseRow.set("PO_NUMBER",purchaseOrderNumber);
		  		   	}
		  		   	if(licenseReferenceNumber != null )
		  		   	{
		  		   		licenseRow.set("LICENSE_REF_NUMBER",licenseReferenceNumber);
		  		   	}
		  		   	if(vendor != null )
		  		   	{
		  		   		licenseRow.set("VENDOR",vendor);
		  		   	}
		  		   	if(location != null )
		  		   	{
		  		   		licenseRow.set("LOCATION",location);
		  		   	}
		  		   	SyMLogger.debug(logger,sourceClass,sourceMethod,"License info row : "+licenseRow);
		  		   	
  				   return licenseRow;
  		}
  		catch(Exception ex)
  		{
  			throw ex;
  		}
	}
	/**
	 * licenseID is matched against LICENSE_DETAILS_ID, so it selects one detail row; 0 loads all
	 * detail rows of the software. Returns null when the software has no license.
	 */
	public DataObject getSWLicenseDetailsDO(Long softwareID,Long licenseID) throws SyMException
	{
		try
		{
			// The relation lookup decides between null and a DataObject before the joined query is
			// built.
			Row swToLicRelRow = getInvLicenseToSWRelRow(softwareID);
	   		if(swToLicRelRow == null)
	   		{
	   			return null;
	   		}
	   		
	   		Column col = Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID");
	  		Criteria crit = new Criteria(col, softwareID,0);
	  		// Unboxed comparison: a null ID fails and is wrapped as SyMException 1001 below.
	  		if(licenseID!=0){
	  			Criteria licDetailsCriteria = new Criteria(
		   				Column.getColumn("InvSWLicenseDetails","LICENSE_DETAILS_ID"),
		   				licenseID,0);
		   		crit = crit.and(licDetailsCriteria) ;
	  		}
	   		
	   		String licenseIdCol = "LICENSE_ID";
	   		String softwareIdCol = "SOFTWARE_ID";
	   		String managedSwIdCol = "MANAGED_SW_ID";
	   		// Loads header, relation, details, the usage row matched on software ID, and any
	   		// mapping summaries in one DataObject for getSWLicenseDetails.
	   		SelectQuery query = new SelectQueryImpl(Table.getTable("InvSWLicense"));		
	   		query.addJoin(new Join("InvSWLicense","InvLicenseToSWRel",new String[] {licenseIdCol},new String[] { licenseIdCol},2));
	   		query.addJoin(new Join("InvLicenseToSWRel","InvSWLicenseDetails",new String[] {licenseIdCol},new String[] { licenseIdCol},2));
	   		// The usage row is joined by the relation's MANAGED_SW_ID against the usage row's
	   		// SOFTWARE_ID.
	   		query.addJoin(new Join("InvLicenseToSWRel","InvSWLicenseUsage",new String[] {managedSwIdCol},new String[] { softwareIdCol},2));
	   		query.addJoin(new Join("InvSWLicenseDetails","InvSWLicToResourceSummary", 
	  				new String[]{"LICENSE_DETAILS_ID"},new String[]{"LICENSE_DETAILS_ID"},1));
	   		query.addSelectColumn(Column.getColumn(null, "*"));
	    	query.setCriteria(crit);
	    	DataObject dobj = SyMUtil.getPersistence().get(query);
	    	return dobj;
 		}
 		catch(Exception ex)
 		{
 			SyMLogger.error(logger, sourceClass, "getSWLicenseDetailsDO", "Exception occured", ex);
 			throw new SyMException(1001, ex);
 		}
	}
	/**
	 * Returns the active editions of the customer, plus the edition with inclusiveEditionID
	 * whether active or not, so an edition still assigned to a license stays selectable after
	 * being deactivated.
	 */
	public DataObject getSWLicenseEditionDO(Long customerID,Long inclusiveEditionID) throws SyMException
	{
		SyMLogger.info(logger, sourceClass, "getSWLicenseEditionDO", " Entered getSWLicenseEditionDO method : ");
		try
		{
			SelectQuery query=new SelectQueryImpl(Table.getTable("InvSWLicenseEdition"));
			// Only the ID, name and active flag are loaded, so callers cannot read other edition
			// columns from this DataObject.
			query.addSelectColumn(Column.getColumn("InvSWLicenseEdition","LICENSE_EDITION_ID"));
			query.addSelectColumn(Column.getColumn("InvSWLicenseEdition","EDITION_NAME"));
			query.addSelectColumn(Column.getColumn("InvSWLicenseEdition","IS_ACTIVE"));
			Criteria licenseEditionCriteria=new Criteria(Column.getColumn("InvSWLicenseEdition", "CUSTOMER_ID"),customerID,0);
			licenseEditionCriteria=licenseEditionCriteria.and(new Criteria(Column.getColumn("InvSWLicenseEdition", "IS_ACTIVE"),true,0));
				
			// The OR is added to the already combined customer and active criteria.
			if(inclusiveEditionID!=null)
			{
				licenseEditionCriteria=licenseEditionCriteria.or(new Criteria(Column.getColumn("InvSWLicenseEdition", "LICENSE_EDITION_ID"),inclusiveEditionID,0)); //To include mapped edition when the edition is deleted
			}
				
			query.setCriteria(licenseEditionCriteria);
			DataObject swLicenseEditionDO = SyMUtil.getPersistence().get(query);
	    	return swLicenseEditionDO;
    	}
    	catch(Exception ex)
    	{
    	    SyMLogger.error(logger, sourceClass, "getSWLicenseEditionDO", "Exception occurred",ex);
			throw new SyMException(1001, ex);
    	}
		
	}
	
	
	/**
	 * Creates an active edition for the customer and returns its generated ID, or null when any
	 * step fails.
	 */
	public Long addNewLicenseEdition(Map licenseEditionDetails, Long customerId){
		String sourceMethod = "addNewLicenseEdition";
		SyMLogger.info(logger, sourceClass, sourceMethod, " Entered add new License Edition : ");
		Long licenseEditionID= null;
		try
		{
			Row newInvSWLicenseEditionRow = new Row("InvSWLicenseEdition");
			// licenseEditionName and licenseMetric must be present; a missing one fails on
			// toString and the method returns null.
			newInvSWLicenseEditionRow.set("EDITION_NAME", licenseEditionDetails.get("licenseEditionName").toString());
			newInvSWLicenseEditionRow.set("LICENSE_METRIC", Integer.parseInt(licenseEditionDetails.get("licenseMetric").toString()));
			if(licenseEditionDetails.get("licenseSubscriptionType") != null)
			{
				newInvSWLicenseEditionRow.set("LICENSE_TYPE", Integer.parseInt(licenseEditionDetails.get("licenseSubscriptionType").toString()));
			}
			newInvSWLicenseEditionRow.set("IS_ACTIVE", true);
			newInvSWLicenseEditionRow.set("CUSTOMER_ID", customerId);
			SyMLogger.info(logger, sourceClass, sourceMethod, " Going to add new License Edition Row : "+newInvSWLicenseEditionRow);
			DataObject licenseEditionDO = new WritableDataObject();
			licenseEditionDO.addRow(newInvSWLicenseEditionRow);
			// DataAccess.update stores the row and returns the DataObject from which the stored
			// row and its generated LICENSE_EDITION_ID are read.
			DataObject updatedLicenseEditionDO = DataAccess.update(licenseEditionDO);
			
			newInvSWLicenseEditionRow = updatedLicenseEditionDO.getFirstRow("InvSWLicenseEdition");
			licenseEditionID=(Long) newInvSWLicenseEditionRow.get("LICENSE_EDITION_ID");
			
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while adding new License Edition : ", ex);
		}
		return licenseEditionID;
	}

	/**
	 * This method returns the edition name of the license edition that has been deleted.
	 * @param licenseEditionID
	 * @param customerId
	 * @return
	 */
	public String deleteLicenseEdition(Long licenseEditionID, Long customerId){
		// Returns the name of the edition that was deactivated or deleted, or null when the ID is
		// null, nothing could be read or an error occurred.
		String sourceMethod = "deleteLicenseEdition";
		String licenseEditionName = null;
		SyMLogger.info(logger, sourceClass, sourceMethod, " Entered Delete edition method of InvSWLicense Handler : ");
		int licenseCount = 0;
		try
		{
			/**
			 * Check whether the license edition has any corresponding license allocated.
			 * If allocated, the Status is not actually getting deleted, but updated to be in-active.
			 * Otherwise the record is deleted permanently.
			 */
			if(licenseEditionID == null){
				SyMLogger.warning(logger, sourceClass, sourceMethod, "Cannot delete License Edition . License Edition ID is null.");
				return null;
			}
			// Counts detail rows of any customer that use this edition.
			Criteria licenseEditionCriteria = new Criteria(Column.getColumn("InvSWLicenseDetails", "LICENSE_EDITION_ID"),licenseEditionID,0);
			licenseCount = DBUtil.getRecordCount("InvSWLicenseDetails","LICENSE_DETAILS_ID",licenseEditionCriteria);
			// With more than one detail row using the edition, it is only marked inactive; with
			// one or none the edition row is deleted outright. A count of 3 deactivates, a count
			// of 1 deletes.
			if(licenseCount > 1){
				Criteria licenseEditionIDCriteria = new Criteria(Column.getColumn("InvSWLicenseEdition", "LICENSE_EDITION_ID"),licenseEditionID,0);
				Criteria customerIDCriteria=new Criteria(Column.getColumn("InvSWLicenseEdition", "CUSTOMER_ID"),customerId,0);
				licenseEditionIDCriteria = licenseEditionIDCriteria.and(customerIDCriteria);
				/**
				 * only need to update status
				 */
				DataObject licenseEditionDO = SyMUtil.getPersistence().get("InvSWLicenseEdition",licenseEditionIDCriteria);
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Retrieved License Edition DataObject : {0}",new Object[] { licenseEditionDO });
				// When no edition row matches the customer, nothing is changed and null is
				// returned.
				if(!licenseEditionDO.isEmpty()){
					Row row = (Row)licenseEditionDO.getFirstRow("InvSWLicenseEdition");
			   		if(row!=null){
			   			row.set("IS_ACTIVE", false);
						licenseEditionName = (String)row.get("EDITION_NAME");
			   			licenseEditionDO.updateRow(row);
			   		}	
			   	}	
			 	// The update is called even when no row matched.
			 	SyMUtil.getPersistence().update(licenseEditionDO);
			}
			else
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to Delete License Edition  with  id "+licenseEditionID);
				final Column licenseEditionIDCol = Column.getColumn("InvSWLicenseEdition","LICENSE_EDITION_ID");
				final Column customerIDCol = Column.getColumn("InvSWLicenseEdition","CUSTOMER_ID");
				Criteria deleteCriteria = new Criteria(licenseEditionIDCol, licenseEditionID, 0);
				deleteCriteria = deleteCriteria.and(new Criteria(customerIDCol, customerId, 0));
				// If no edition of this customer has the ID, the first row is null and the
				// resulting exception makes the method return null.
				DataObject dataObject = SyMUtil.getPersistence().get("InvSWLicenseEdition", deleteCriteria);
				Row licenseEditionRow = (Row)dataObject.getFirstRow("InvSWLicenseEdition");
				licenseEditionName = (String)licenseEditionRow.get("EDITION_NAME");
				DataAccess.delete(licenseEditionRow);
			}
		}
		catch (DataAccessException ex)
        {
	     	SyMLogger.error(logger, sourceClass, sourceMethod,"Caught exception while Deleting the License Edition  : ",ex);
	     	return null;
        }
		catch (Exception ex2)
		{
	     	SyMLogger.error(logger, sourceClass, sourceMethod,"Caught exception while Deleting the License Edition : ",ex2);
	     	return null;
		}
		return licenseEditionName;
	}
	
	/**
	 * This method returns whether the input Software License Edition name is already present in the DB.
	 * @param licenseEditionName
	 * @param customerID
	 * @return
	 * @throws Exception 
	 */
	public boolean isLicenseEditionNamePresent(String licenseEditionName,Long customerID) throws Exception{
		// Matches editions of the customer by name without filtering on IS_ACTIVE, so a
		// deactivated edition's name still counts as present.
		SyMLogger.info(logger, sourceClass, "isLicenseEditionNamePresent", " Entered isLicenseEditionNamePresent method  with licenseEditionName: "+licenseEditionName);
		Criteria criteria = new Criteria(Column.getColumn("InvSWLicenseEdition", "EDITION_NAME"), licenseEditionName, 0,false);
		criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseEdition", "CUSTOMER_ID"),customerID,0));
		// True when at least one matching row exists.
		DataObject dataObject = SyMUtil.getPersistence().get("InvSWLicenseEdition", criteria);
		return !dataObject.isEmpty();
	}
	
	/**
	 * This method returns whether the Software License Edition with the given ID is active for the customer.
	 * @param licenseEditionID
	 * @param customerID
	 * @return
	 * @throws Exception 
	 */
	public boolean isLicenseEditionInUse(Long licenseEditionID,Long customerID) throws Exception{
		// True only when the edition exists for the customer and is still active.
		SyMLogger.info(logger, sourceClass, "isLicenseEditionInUse", " Entered isLicenseEditionInUse method  with licenseEditionID: "+licenseEditionID);
		Criteria criteria = new Criteria(Column.getColumn("InvSWLicenseEdition", "LICENSE_EDITION_ID"), licenseEditionID, 0,false);
		criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseEdition", "CUSTOMER_ID"),customerID,0));
		// Deactivated editions fail this filter even while detail rows still reference them.
		criteria = criteria.and(new Criteria(Column.getColumn("InvSWLicenseEdition", "IS_ACTIVE"),true,0));
		DataObject dataObject = SyMUtil.getPersistence().get("InvSWLicenseEdition", criteria);
		return !dataObject.isEmpty();
	}
	
		
	
	
	/**
	 * Retrieves all the license details data present in DB for given 
	 * software ID and converts into list.
	 * @param swID - software ID
	 * @param licDetailsID - license details ID, 0 for all license details.
	 * @return HashMap - license details.
	 */
	public HashMap getSWLicenseDetails(Long swID,Long licDetailsID) throws SyMException
	{
		// Builds the view map of a software's license: header totals and owner, summed
		// mapped-computer count, a list of per-detail maps, compliance status, and software and
		// manufacturer fields. licDetailsID 0 covers every detail row.
		final String sourceMethod = "getSWLicenseDetails";
				
		// Called outside the try, so its SyMException reaches the caller directly; a null result
		// still yields software fields with an empty list.
		DataObject dobj = getSWLicenseDetailsDO(swID,licDetailsID);
		HashMap parentHash = new HashMap();
		List lisTemp = new ArrayList();

		// The owner shows "--" when the software has no license or the stored owner is null.
		String licOwner = "--";
		
		try
		{
			if(dobj!=null){
				if(dobj.containsTable("InvSWLicense"))
		   		{
		   			Row licenseRow = dobj.getFirstRow("InvSWLicense");
		   			licOwner = (String)licenseRow.get("LICENSE_OWNER");
		   			licOwner=(licOwner==null)?"--":licOwner;
		   			parentHash.put("TOTAL_COPIES",(Integer)licenseRow.get("TOTAL_COPIES"));
		   		}
				// Defaults to 0 and becomes the sum of all summary counts; summaries of 3 and 2
				// give 5.
				parentHash.put("MAPPED_COMPUTER", 0);
				if(dobj.containsTable("InvSWLicToResourceSummary")){
					int mappedCount=0;
					Iterator iter = dobj.getRows("InvSWLicToResourceSummary");
					while(iter.hasNext())
					{
						Row tempRow = (Row)iter.next();
						if(tempRow != null)
						{
							Integer mapCount = (Integer)tempRow.get("MAPPED_RESOURCE_COUNT");
							mappedCount+=mapCount;
						}
					}
					parentHash.put("MAPPED_COMPUTER", new Integer(mappedCount));

				}
				// Each detail row becomes a map with a fixed subset of its columns; purchase-order
				// data, cost, edition and vendor are not included.
				Iterator iter = dobj.getRows("InvSWLicenseDetails");
				while(iter.hasNext())
				{
					HashMap hash = new HashMap();
					Row tempRow = (Row)iter.next();
					hash.put("LICENSE_DETAILS_ID",(Long)tempRow.get("LICENSE_DETAILS_ID"));
					hash.put("LICENSED_TO",(String)tempRow.get("LICENSED_TO"));
					hash.put("NO_OF_COPIES",(Integer)tempRow.get("NO_OF_COPIES"));
					hash.put("PURCHASE_DATE",(Long)tempRow.get("PURCHASE_DATE"));
					hash.put("EXPIRY_DATE",(Long)tempRow.get("EXPIRY_DATE"));
					hash.put("INVOICE_FILE_NAME",(String)tempRow.get("INVOICE_FILE_NAME"));
					hash.put("LICENSE_FILE_NAME",(String)tempRow.get("LICENSE_FILE_NAME"));
					hash.put("INVOICE_CANONICAL_PATH",(String)tempRow.get("INVOICE_CANONICAL_PATH"));
					hash.put("LICENSE_CANONICAL_PATH",(String)tempRow.get("LICENSE_CANONICAL_PATH"));
					hash.put("REMARKS",(String)tempRow.get("REMARKS"));
					
					hash.put("LICENSE_KEY",(String)tempRow.get("LICENSE_KEY"));
					hash.put("LICENSE_NAME",(String)tempRow.get("LICENSE_NAME"));
					
					lisTemp.add(hash);
				}
			}
			// -1 marks a software without a usage row, outside the 0 to 2 range
			// setInvSWLicenseUsageRow writes.
			if(dobj != null && dobj.containsTable("InvSWLicenseUsage"))
			{
				Row usageRow = dobj.getFirstRow("InvSWLicenseUsage");
				parentHash.put("COMPLIANCE_STATUS",(Integer)usageRow.get("COMPLIANT_STATUS"));
			}
			else
			{
				parentHash.put("COMPLIANCE_STATUS",-1);
			}
			parentHash.put("LICENSE_DETAILS",lisTemp);
			// The software and manufacturer rows must exist; a missing one fails and is wrapped as
			// SyMException 1001.
			Row swRow = InvDBUtil.getSWRowByID(swID);
			parentHash.put("SOFTWARE_NAME", (String) swRow.get("DISPLAY_NAME"));
			parentHash.put("SOFTWARE_VERSION", (String) swRow.get("SOFTWARE_VERSION"));
			parentHash.put("SOFTWARE_TYPE", (Integer)swRow.get("SW_TYPE"));
			parentHash.put("EDITION_TYPE", (String)swRow.get("EDITION_TYPE"));
			parentHash.put("ACCESS_TYPE", (Integer) swRow.get("IS_USAGE_PROHIBITED"));
			parentHash.put("TOTAL_INSTALLATIONS", InvSWUtils.getInstance().getTotalInstallations(swID));
			parentHash.put("LICENSEOWNER",licOwner);
		
			Row manufacturerRow = InvDBUtil.getManufacturerRowByID((Long) swRow.get("MANUFACTURER_ID"));
			parentHash.put("MANUFACTURER", (String) manufacturerRow.get("MANUFACTURER_NAME"));
			return parentHash;  
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured", ex);
			throw new SyMException(1001, ex);
		}
		
	}

	
	/**
	 * This method is used to delete the license data with given swID.
	 * @param swID - software id whose license data is deleted.
	 * @param licDetailsID - license details ID to delete, null or 0 for all.
	 * @param customerID - customer ID.
	 * @throws SyMException
	 */
	public void deleteSWLicense(Long swID,Long licDetailsID,Long customerID) throws SyMException
	{
		// Removes one detail row, or the whole license when only one detail row remains, together
		// with its stored files, and keeps totals, usage and the multiple-license flag in step.
		final String sourceMethod = "deleteSWLicense";
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Function is called!!");
		
		try
		{
	 		// Without a relation row the software has no license and the call does nothing.
	 		Row swToLicRelRow = getInvLicenseToSWRelRow(swID);
	  		if(swToLicRelRow != null)
  			{
	  			Long licenseID = (Long)swToLicRelRow.get("LICENSE_ID");
	  			
	  			Criteria licDetailsCriteria = new Criteria(
	  				Column.getColumn("InvSWLicenseDetails","LICENSE_ID"),
	  				licenseID,0);
		  		// With a null or 0 ID every detail row of the license is selected for file
		  		// deletion.
		  		if(licDetailsID!=null && 0!=licDetailsID){
			  			Criteria licDetailsCrit = new Criteria(
			  					Column.getColumn("InvSWLicenseDetails","LICENSE_DETAILS_ID"),
			  					licDetailsID,0);
		  			licDetailsCriteria=licDetailsCriteria.and(licDetailsCrit); 
		  		}
		  			
		  		// Only detail rows matching the criteria have their files removed.
		  		DataObject dobj = SyMUtil.getPersistence().get("InvSWLicenseDetails", licDetailsCriteria);
		  		if(dobj.containsTable("InvSWLicenseDetails"))
		  		{
		  			Iterator rowIterator = dobj.getRows("InvSWLicenseDetails");
		  			while(rowIterator.hasNext())
		  			{
		  				Row row = (Row)rowIterator.next();
		  				String licenseFilePath=(String)row.get("LICENSE_FILE_PATH");
		  				String invoiceFilePath=(String)row.get("INVOICE_FILE_PATH");
		  				String poFilePath=(String)row.get("PO_FILE_PATH");
		  				// Failures while deleting files are logged and do not stop the row
		  				// deletion that follows.
		  				try{
	  				 	
	  					ApiFactoryProvider.getFileAccessAPI().deleteFile(licenseFilePath);
	  				 	ApiFactoryProvider.getFileAccessAPI().deleteFile(invoiceFilePath);
	  				 	ApiFactoryProvider.getFileAccessAPI().deleteFile(poFilePath);
		  				}
		  				catch(Exception ex){
			  				 SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while deleting the files : "+licenseFilePath+" and "+invoiceFilePath,ex);	
			  			}
		  			}
		  			// Counts all detail rows of the license, not only the selected ones, before
		  			// anything is deleted.
		  			int rowCount = DBUtil.getRecordCount("InvSWLicenseDetails","LICENSE_DETAILS_ID",
		  					new Criteria(Column.getColumn("InvSWLicenseDetails","LICENSE_ID"),licenseID, 0));
		  			// Exactly one detail row left: the header and the software's usage row are
		  			// removed, and the deletion event is reported with status 0.
		  			if(rowCount==1){
		  				
		  				Column column = Column.getColumn("InvSWLicense", "LICENSE_ID");
						Criteria criteria = new Criteria(column, licenseID, 0);
						DataAccess.delete(criteria);								
						
						Column column1 = Column.getColumn("InvSWLicenseUsage", "SOFTWARE_ID");
						Criteria criteria1 = new Criteria(column1, swID, 0);
						DataAccess.delete(criteria1);
						
						// If the customer has no license header left, the ADD_SW_LICENSES message
						// is shown again; addOrUpdateLicenseInfo hides it.
						criteria = new Criteria(Column.getColumn("InvSWLicense", "CUSTOMER_ID"),customerID, 0,false);
						DataObject licSWDo = DataAccess.get("InvSWLicense", criteria);
						if(licSWDo.isEmpty()){
							MessageProvider.getInstance().unhideMessage("ADD_SW_LICENSES", customerID);
						}
						// Reported only for the removal of a whole license; removing a single
						// detail row reports through updateLicenseRelatedDetails instead.
						InvPostPopulationHandler.deleteLicenseStatusEventToDiffList(swID, 0, true);

		  			}else{
		  				// More than one row: only the named detail row is deleted, then totals and
		  				// compliance are recomputed from the rows left.
		  				Column column1 = Column.getColumn("InvSWLicenseDetails", "LICENSE_DETAILS_ID");
						Criteria criteria = new Criteria(column1, licDetailsID, 0);
						SyMUtil.getPersistence().delete(criteria);
		  				updateLicenseRelatedDetails(swID, licenseID);
		  				// The count was read before the delete, so 2 means one row remains and the
		  				// multiple flag is cleared; with 3, two remain and the flag stays true.
		  				if(rowCount==2)
		  				{
		  					Criteria swCrit = new Criteria(Column.getColumn("InvSWLicense", "LICENSE_ID"),licenseID, 0);
		  					DataObject licDobj = SyMUtil.getPersistence().get("InvSWLicense",swCrit);
		  					if(!licDobj.isEmpty())
		  					{
		  						Row row = licDobj.getFirstRow("InvSWLicense");
		  						row.set("IS_MULTIPLE",false);
		  						licDobj.updateRow(row);
		  						SyMUtil.getPersistence().update(licDobj);
		  					}
		  				}
		  			}
		  		}
  			}  		
		}
  		catch(Exception ex)
  		{
  			SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while deleteing license data.", ex);
  			throw new SyMException(1001, ex);
  		}
	}
	
	/**
	 * Deletes the license data of the given child software IDs and moves the license
	 * of the previous parent software to the new parent software.
	 * @param childSWIDs - child software IDs.
	 * @param licDetailsID - license details ID to delete.
	 * @param customerID - customer ID.
	 * @param parentSWID - new parent software ID.
	 * @param previousParentID - previous parent software ID.
	 * @throws SyMException
	 */
public void deleteSWLicense(List childSWIDs,Long licDetailsID,Long customerID,Long parentSWID, Long previousParentID) throws SyMException
{
	// Bulk form for a list of child software IDs that are being moved under parentSWID: children
	// with their own license lose it, and the license of previousParentID is moved to parentSWID.
	final String sourceMethod = "deleteSWLicense";
	SyMLogger.debug(logger, sourceClass, sourceMethod, "Function is called!!");
	
	try
	{
		// Retrieving InvLicenseToSWRel rows of the child software and all InvSWLicenseDetails rows into data objects
		// and using them in batch.
		Criteria licToSWCriteria = new Criteria(Column.getColumn("InvLicenseToSWRel","MANAGED_SW_ID"),childSWIDs.toArray(), 8);
		// Relation rows of all children are loaded once, filtered by the child ID array, and then
		// looked up per child in memory.
		DataObject licToSWRelDO = SyMUtil.getPersistenceLite().get("InvLicenseToSWRel",licToSWCriteria); 
		// A null criteria loads every detail row once; each child's rows are picked from it in
		// memory.
		DataObject swLicDetailsDO = SyMUtil.getPersistenceLite().get("InvSWLicenseDetails", (Criteria)null); 
		// Child IDs are parsed through their string form, so numbers and numeric strings are both
		// accepted.
		for(Object childSWID : childSWIDs){
			Long swID = Long.parseLong(childSWID.toString());
			Criteria swIDCriteria = new Criteria(Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID"),swID,0);
	 		Row swToLicRelRow = licToSWRelDO.getRow("InvLicenseToSWRel", swIDCriteria);
	  		// A child that has a relation row and is not the previous parent loses its license,
	  		// following the same rules as the single-software overload.
	  		if(swToLicRelRow != null && !swID.equals(previousParentID))
  			{
	  			Long licenseID = (Long)swToLicRelRow.get("LICENSE_ID");
	  			
	  			Criteria licDetailsCriteria = new Criteria(
	  				Column.getColumn("InvSWLicenseDetails","LICENSE_ID"),
	  				licenseID,0);
		  		if(licDetailsID!=null && 0!=licDetailsID){
			  			Criteria licDetailsCrit = new Criteria(
			  					Column.getColumn("InvSWLicenseDetails","LICENSE_DETAILS_ID"),
			  					licDetailsID,0);
		  			licDetailsCriteria=licDetailsCriteria.and(licDetailsCrit); 
		  		}
		  			
		  		// Detail rows come from the snapshot loaded before the loop.
		  		Iterator<Row> licenseDetailsRowIterator = swLicDetailsDO.getRows("InvSWLicenseDetails",licDetailsCriteria);
		  		while(licenseDetailsRowIterator.hasNext())
			  	{
		  				Row row = licenseDetailsRowIterator.next();
		  				String licenseFilePath=(String)row.get("LICENSE_FILE_PATH");
		  				String invoiceFilePath=(String)row.get("INVOICE_FILE_PATH");
		  				// Only license and invoice files are deleted here; purchase-order files
		  				// stay on disk.
		  				try{
	  				 	
	  				 	
	  					ApiFactoryProvider.getFileAccessAPI().deleteFile(licenseFilePath);
	  				 	ApiFactoryProvider.getFileAccessAPI().deleteFile(invoiceFilePath);
		  				}
		  				catch(Exception ex){
			  				 SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while deleting the files : "+licenseFilePath+" and "+invoiceFilePath,ex);	
			  			}
		  			}
		  			// Unlike the single-software overload, removing a whole license here reports
		  			// no deletion event.
		  			int rowCount = DBUtil.getRecordCount("InvSWLicenseDetails","LICENSE_DETAILS_ID",
		  					new Criteria(Column.getColumn("InvSWLicenseDetails","LICENSE_ID"),licenseID, 0));
		  			if(rowCount==1){
		  				
		  				Column column = Column.getColumn("InvSWLicense", "LICENSE_ID");
						Criteria criteria = new Criteria(column, licenseID, 0);
						DataAccess.delete(criteria);								
						
						Column column1 = Column.getColumn("InvSWLicenseUsage", "SOFTWARE_ID");
						Criteria criteria1 = new Criteria(column1, swID, 0);
						DataAccess.delete(criteria1);
						
						criteria = new Criteria(Column.getColumn("InvSWLicense", "CUSTOMER_ID"),customerID, 0,false);
						DataObject licSWDo = DataAccess.get("InvSWLicense", criteria);
						if(licSWDo.isEmpty()){
							MessageProvider.getInstance().unhideMessage("ADD_SW_LICENSES", customerID);
						}
		  			}else{
		  				// The detail row is deleted by licDetailsID alone, so a null or 0 ID here
		  				// matches no single row.
		  				Column column1 = Column.getColumn("InvSWLicenseDetails", "LICENSE_DETAILS_ID");
						Criteria criteria = new Criteria(column1, licDetailsID, 0);
						SyMUtil.getPersistence().delete(criteria);
		  				updateLicenseRelatedDetails(swID, licenseID);
		  				if(rowCount==2)
		  				{
		  					Criteria swCrit = new Criteria(Column.getColumn("InvSWLicense", "LICENSE_ID"),licenseID, 0);
		  					DataObject licDobj = DataAccess.get("InvSWLicense",swCrit);
		  					if(!licDobj.isEmpty())
		  					{
		  						Row row = licDobj.getFirstRow("InvSWLicense");
		  						row.set("IS_MULTIPLE",false);
		  						licDobj.updateRow(row);
		  						SyMUtil.getPersistenceLite().update(licDobj);
		  					}
		  				}
		  			}
  			}
	  		else
	  		{	  			
			  			// When the list contains the previous parent, the move runs only on that
			  			// child's own pass; otherwise every child without a relation row repeats
			  			// it, and after the first run the criteria match nothing more.
			  			if(!swID.equals(previousParentID) && childSWIDs.contains(previousParentID)){
				  			continue;
			  			}
			  			// Moves the relation and usage rows from previousParentID to parentSWID,
			  			// so the previous parent's license and usage follow the new parent.
			  			UpdateQuery updateQuery = new UpdateQueryImpl("InvLicenseToSWRel");
						updateQuery.setUpdateColumn("MANAGED_SW_ID", parentSWID);
						updateQuery.setCriteria(new Criteria(Column.getColumn("InvLicenseToSWRel","MANAGED_SW_ID"),previousParentID,0));
						DataAccess.update(updateQuery);
						updateQuery = new UpdateQueryImpl("InvSWLicenseUsage");
						updateQuery.setUpdateColumn("SOFTWARE_ID", parentSWID);
						updateQuery.setCriteria(new Criteria(Column.getColumn("InvSWLicenseUsage", "SOFTWARE_ID"),previousParentID,0));
						DataAccess.update(updateQuery);
	  		}
		}
	}
  		catch(Exception ex)
  		{
  			SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while deleteing license data.", ex);
  			throw new SyMException(1001, ex);
  		}
}
	
	/** 
	  * Returns list of commercial software
	  */
	 private List getCommercialSWIDs() throws Exception
	 {
	 	// Returns the IDs of all type-1 software, or null when there are none.
	 	final String sourceMethod = "getCommercialSWIDs";
		
		try
		{
			List arrList = new ArrayList();
			// Type 1 is the same SW_TYPE value addOrUpdateLicenseInfo sets on a software before
			// storing its license.
			Criteria crit = new Criteria(Column.getColumn("InvSW", "SW_TYPE"),new Integer(1), 0);
			DataObject dobj = SyMUtil.getPersistence().get("InvSW",crit);
			
			// null rather than an empty list is returned when no row matches;
			// generateSWLicenseUsage checks both.
			if(dobj == null || dobj.isEmpty())
			{
				return null;
			}
			
			Iterator iter = dobj.getRows("InvSW");
			while(iter.hasNext())
			{
				Row row = (Row)iter.next();
				arrList.add(row.get("SOFTWARE_ID"));
			}
			
			return arrList;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
		 
	 
	 /**
	  * Recomputes the header total and the usage row of a software from its remaining detail rows,
	  * then reports the status event or, when no copies remain, the deletion event.
	  */
	 public void updateLicenseRelatedDetails(Long swID, Long licID) throws Exception
	 {
		 final String sourceMethod = "updateLicenseRelatedDetails";
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Function is called!!");
			
		 try
		 {
 		   	// Joins usage, relation, header and details for the software, so all its detail rows
 		   	// are loaded together with its usage and header rows.
 		   	SelectQuery query = new SelectQueryImpl(new Table("InvSWLicenseUsage"));
 		   	query.addJoin(new Join("InvSWLicenseUsage","InvLicenseToSWRel",new String[] {"SOFTWARE_ID"},
 		   	new String[] { "MANAGED_SW_ID"},2));
 		  	query.addJoin(new Join("InvLicenseToSWRel","InvSWLicense",new String[] {"LICENSE_ID"},
 		   	new String[] { "LICENSE_ID"},2));
 		  	query.addJoin(new Join("InvSWLicense","InvSWLicenseDetails",new String[] {"LICENSE_ID"}
 		     , new String[] { "LICENSE_ID"},2));
 		  	
 		  	Criteria crit = new Criteria(Column.getColumn("InvSWLicenseUsage", "SOFTWARE_ID"),swID,0);
 		  	query.setCriteria(crit);
 		  	query.addSelectColumn(Column.getColumn(null, "*"));
 		  	DataObject dobj = DataAccess.get(query);
 		  	Row licUsageRow = null;
 		  	Row licRow = null;
 		  	if(dobj != null && !dobj.isEmpty())
 		  	{
 		  		licUsageRow = dobj.getRow("InvSWLicenseUsage",crit);
 		  		licRow = (Row)dobj.getFirstRow("InvSWLicense");
 		  	}
		  	// The total is summed from the detail rows loaded by the join; rows deleted just
		  	// before this call are no longer included.
		  	int totalCopies = getExistingPurchaseCount(dobj.getRows("InvSWLicenseDetails"));
		  	int installed = 0;
		  	Row rowSWSummary = getInvSWSummaryRow(swID);
			if(rowSWSummary != null)
			{
				installed = (Integer)rowSWSummary.get("SW_COUNT");
			}
			 // The header total is written only when non-zero, so a computed total of 0 leaves the
			 // old value in the header.
			 if(licRow!=null){
		   	   	Integer copies = totalCopies;
		   	   	if(copies.intValue()!=0){
		   	   		licRow.set("TOTAL_COPIES",copies);
		   	   		dobj.updateRow(licRow);
		   	   	}
			 	
		   	   }
			// Details of 4 and 3 copies with 5 installed give 7 - 5 = 2 and status 1; the status
			// rule matches setInvSWLicenseUsageRow.
			Integer remaining = totalCopies - installed;
			
			SyMLogger.debug(logger,sourceClass,sourceMethod,"Details : Summary Row -> "+rowSWSummary+" Installed -> "+installed+" Remaining -> "+remaining);
			
			licUsageRow.set("INSTALLED_COPIES", new Integer(installed));
			licUsageRow.set("REMAINING_COPIES", remaining);
			int compliance_status;
			if(remaining == 0)
			{
				licUsageRow.set("COMPLIANT_STATUS",new Integer(2));
				compliance_status = 2;
			}
			else if(remaining > 0)
			{
				licUsageRow.set("COMPLIANT_STATUS",new Integer(1));
				compliance_status = 1;
			}
			else
			{
				licUsageRow.set("COMPLIANT_STATUS",new Integer(0));
				compliance_status = 0;
			}
		   	 dobj.updateRow(licUsageRow);
		   	 SyMUtil.getPersistenceLite().update(dobj);
		   	 // A positive total reports a status update with the expiry flag FALSE; a zero total
		   	 // reports the deletion event instead.
		   	 if(totalCopies>0){
				InvPostPopulationHandler.updateLicenseStatusEventToDiffList(swID, compliance_status, false);
		   	 }else if(totalCopies==0){
		   		 InvPostPopulationHandler.deleteLicenseStatusEventToDiffList(swID, compliance_status, true);
		   	 }
			
		 }
		 catch(Exception ee)
		 {
			 throw ee;
		 }
	 }
	
/**
	 * This method generates entries for SW License Usage in InvSWLicenseUsage table.
	 * It finds number of s/w present in DB, and creates corresponding license usage
	 * for them, provided license is present for those s/w's.
	 * 
	 * @throws Exception
	 */
	public void generateSWLicenseUsage() throws Exception
	{
		// Refreshes the usage rows of all type-1 software that has a license; a failure for one
		// software is logged and the loop continues with the next.
		final String sourceMethod = "generateSWLicenseUsage";
		try
		{
			// Both a null and an empty list end the run without touching usage rows.
			List commercialSWID = getCommercialSWIDs();
			if(commercialSWID == null)
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Commercial SW absent in DB. Exiting!!");
				return;
			}
			int size = commercialSWID.size();
			if(size == 0)
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Commercial SW absent in DB. Exiting!!");
				return;
			}
			
	  		SelectQuery query = new SelectQueryImpl(Table.getTable("InvLicenseToSWRel"));		
	  		query.addSelectColumn(Column.getColumn(null, "*"));
	  		// Every relation row is loaded once and filtered per software in memory.
	  		DataObject dobj = SyMUtil.getPersistence().get(query);
	  		if(dobj == null || dobj.isEmpty())
	  		{
	  			SyMLogger.debug(logger, sourceClass, sourceMethod, "SW licenses ABSENT in DB. SW license usage not generated. Exiting");
	  			return;
	  		}
	  				
			for(int i=0; i<size; i++)
			{
				Long swID = Long.parseLong(commercialSWID.get(i).toString());
				Column col = Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID");
			    Criteria crit = new Criteria(col, swID, 0);
			    List licIDs = new ArrayList();
			    // License IDs of the software are collected from the loaded relation rows; a
			    // software without any is skipped.
			    Iterator iter = dobj.getRows("InvLicenseToSWRel",crit);
			    while(iter.hasNext())
	  			{
	  				Row row = (Row)iter.next();
	  				licIDs.add((Long)row.get("LICENSE_ID"));
	  			}
				
				if(licIDs.size() > 0)
				{
					// Errors inside the loop are caught per software, so one failure does not stop
					// the rest.
					try
					{
						updateLicenseUsageData(swID,licIDs);
					}
					catch(Exception ex)
					{
						SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
					}
				}
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
	}
	
	
	/**
	 * Returns total purchase copies for software with particular ID - swID
	 */
	private Integer getTotalSWLicenseCopies(Long swID) throws Exception
	{
		// Sums TOTAL_COPIES over the headers linked to the software; throws when the software has
		// no license, which updateLicenseUsageData passes on.
		final String sourceMethod = "getTotalSWLicenseCopies";
				
		try
		{
			Criteria crit = new Criteria(Column.getColumn("InvLicenseToSWRel","MANAGED_SW_ID"),swID,0);
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvLicenseToSWRel"));
			Join join = new Join("InvLicenseToSWRel","InvSWLicense",new String[] {"LICENSE_ID"},new String[] {"LICENSE_ID"},2);
			query.addJoin(join);
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn(null, "*"));
			// The query joins relation to header so only headers of this software are read.
			DataObject dobj = SyMUtil.getPersistence().get(query);
						
			if(dobj == null || dobj.isEmpty())
			{
				throw new Exception("No Entry for SW_ID : "+swID+" in InvSWLicense.");
			}
			
			Integer copies = new Integer(0);
			Iterator iter = dobj.getRows("InvSWLicense");
			while(iter.hasNext())
			{
				Row row = (Row)iter.next();
				// Headers with 5 and 2 copies sum to 7; a null TOTAL_COPIES fails on unboxing.
				copies = new Integer(((Integer)row.get("TOTAL_COPIES")) + (copies));
			}
			return copies;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	/**
	 * Returns the expiry date of the first expired license among the given license IDs
	 * of the software, or null if none of them has expired.
	 */
	private Long getMaxLicenseExpiryDate(Long swID,List licIDs) throws Exception
	{
		// Returns the expiry date of the first detail row found expired among the given licenses,
		// or null when none is expired or the ID list is empty; an empty list leaves crit null and
		// skips the query.
		final String sourceMethod = "getMaxLicenseExpiryDate";
				
		try
		{
			if(licIDs == null)
			{
				throw new Exception("License ID list is null for SW_ID : "+swID);
			}
			
			Column col = Column.getColumn("InvSWLicenseDetails", "LICENSE_ID");
			// The criteria are ORed, one per license ID, so detail rows of any listed license are
			// read.
			Criteria crit = null;
			int size = licIDs.size();
			for(int i=0; i<size; i++)
			{
				if(i==0)
				{
					crit = new Criteria(col, Long.parseLong(licIDs.get(i).toString()), 0);
				}
				else
				{
					crit = crit.or(new Criteria(col, Long.parseLong(licIDs.get(i).toString()), 0));
				}
			}
			if(crit != null)
			{
				DataObject dobj = SyMUtil.getPersistence().get("InvSWLicenseDetails", crit);
				
				SyMLogger.debug(logger,sourceClass,sourceMethod,"DataObject : "+dobj);
				
				if(dobj != null && !dobj.isEmpty())
				{
					Long value = null;Long diff;Long date;
					Iterator iter = dobj.getRows("InvSWLicenseDetails");
					while(iter.hasNext())
					{
						Row row = (Row)iter.next();
						date = (Long)row.get("EXPIRY_DATE");
						Long currTime = System.currentTimeMillis();
						// A stored expiry of 0 also satisfies the test and is returned as 0;
						// setInvSWLicenseUsageRow treats a non-positive date as not expired.
						diff = (date + (86399000)) - currTime;
						if(diff<0){
							value = date;
							break;
						}
					}
					return value;
				}
			}
			return null;
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	
	
	/**
	 * Updates license usage table >> InvSWLicenseUsage with 
	 * installed and remaining copies, compliance status
	 * and license expiry status.
	 */
	private void updateLicenseUsageData(Long swID, List licIDs) throws Exception
	{
		// Refreshes an existing usage row with the expiry date and total copies; a software
		// without a usage row is left untouched.
		final String sourceMethod = "updateLicenseUsageData";
		
		try
		{
			Criteria crit = new Criteria(Column.getColumn("InvSWLicenseUsage", "SOFTWARE_ID"),swID, 0);
			DataObject dobj = SyMUtil.getPersistence().get("InvSWLicenseUsage",crit);
			
			// Nothing is created here; usage rows are created by addOrUpdateLicenseInfo.
			if(dobj != null && !dobj.isEmpty())
			{
				Row row = dobj.getRow("InvSWLicenseUsage",crit);
				// The expiry date is computed before the total copies, and setInvSWLicenseUsageRow
				// then overwrites the expiry flag from all detail rows whenever that date is
				// non-null.
				setInvSWLicenseUsageRow(row,getMaxLicenseExpiryDate(swID, licIDs),swID, getTotalSWLicenseCopies(swID));
				dobj.updateRow(row);
				SyMUtil.getPersistence().update(dobj);
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}
	 
		/**
	 * this method is used to upload license file.
	 * @param tempFilePath - total file path of the temp location.
	 * @param fileName - name of file including it's extension.
	 * @param softwareID - software ID of the parsing software.
	 * @param licenseIndex - index of the license.
	 * @param customerID - customer ID.
	 * @return path of the uploaded file, null if upload fails.
	 */
	private String uploadFile(String tempFilePath,String fileName,Long softwareID,int licenseIndex,Long customerID)
	{		
		// Copies a temporary upload into the customer's license folder and returns the stored
		// absolute path, or null when the name is rejected or any step fails.
		String sourceMethod = "uploadFile";
		try
		{
			// Names that FileUploadUtil rejects are logged and not copied.
			if(!FileUploadUtil.hasVulnerabilityInFileName(fileName)){
					String serverHome = SyMUtil.getInstallationDir();
					// The folder lies under the installation directory at
					// webapps/desktopcentral/server-data/customer/inventory/licenseInvoiceFiles/softwareID_index,
					// the same tail that setInvLicenseDetailsRow stores as canonical path.
					String folderPath = serverHome + File.separator+ "webapps"
							+File.separator+"desktopcentral"+File.separator+"server-data"+File.separator+customerID+File.separator+"inventory"+File.separator+"licenseInvoiceFiles"+File.separator+softwareID+"_"+licenseIndex;
					ApiFactory.getFileAccessAPI().createDirectory(folderPath);
					String filePath = folderPath + File.separator + fileName;
					String tempPath= filePath;
					int i=1;
					Path path;
					// append a counter to the name until it does not clash with an existing file
					while(ApiFactory.getFileAccessAPI().isFileExists(tempPath)){
						path= Paths.get(filePath);
						// The counter name is always built from the original path, so with
						// report.pdf taken the candidates are report(1).pdf, report(2).pdf and so
						// on; a name without extension gets a trailing dot, as in report(1).
						String newName = FilenameUtils.getBaseName(filePath)+"("+i+")"+"." + FilenameUtils.getExtension(filePath);
						i++;
						path = path.resolveSibling(newName);
						tempPath=path.toString();
					}
					filePath=tempPath;
					// The copy goes to the first free name found, which becomes the returned path.
					ApiFactoryProvider.getFileAccessAPI().copyFileWithResponse(tempFilePath, filePath);
					return filePath;
			}else{
				// A rejected name leads to the null return at the end, the same as an exception.
				SyMLogger.info(logger, sourceClass, sourceMethod, "File Name Has vulnerability ,hence cannot Upload License files for software : "+softwareID);
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while uploading  file for the software : "+softwareID,ex);				
		}
		return null;
     }
	/****
	 * get Purchase copies of existing purchase for InvSWLicenseDetails table
	 */
	 public int getExistingPurchaseCount(Long licenseID) throws Exception
	 {
		 // Sums NO_OF_COPIES over all detail rows of the license; a license without detail rows
		 // gives 0.
		 int totalPurchaseCount = 0;
		 try
		 {
			 Criteria crit = new Criteria(Column.getColumn("InvSWLicenseDetails", "LICENSE_ID"),licenseID,0);
	   	 	// Reads the stored rows, so in addOrUpdateLicenseInfo it must run after the update for
	   	 	// new counts to be included.
	   	 	DataObject dobj = SyMUtil.getPersistence().get("InvSWLicenseDetails",crit);
	   	 	if(!dobj.isEmpty())
	   	 	{
				Iterator iter = dobj.getRows("InvSWLicenseDetails");
				while(iter.hasNext())
		   		{
					Row row = (Row)iter.next();
					if(row != null)
					{
						Integer val = (Integer)row.get("NO_OF_COPIES");
						// Detail rows with 5, 3 and 2 copies give 10; a null count fails on
						// unboxing and is rethrown.
						totalPurchaseCount = totalPurchaseCount + val;
					}
		   		}
	   	 	}
	   	 	return totalPurchaseCount;
	 	}
	 	catch(Exception ee)
	 	{
	 		throw ee;
	 	}
	 }             	
	 
	 /**
	  * Same sum over rows the caller already loaded; the iterator is consumed.
	  */
	 private int getExistingPurchaseCount(Iterator rowIterator) throws Exception
	 {
		 int totalPurchaseCount = 0;
		 try
		 {
			 
			 while(rowIterator.hasNext())
			 {
				 Row row = (Row)rowIterator.next();
					if(row != null)
					{
						Integer val = (Integer)row.get("NO_OF_COPIES");
						totalPurchaseCount = totalPurchaseCount + val;
					}
			 }
	   	 	
	   	 	return totalPurchaseCount;
	 	}
	 	catch(Exception ee)
	 	{
	 		throw ee;
	 	}
	 }             	
	
	 		/**
	 * this method is used to get the total no of complete, overlicensed and underlicensed
	 */
	public Hashtable getLicComplianceStatus()
	{
		// Counts usage rows by compliance status: 0 as UNDERLICENSE, 1 as OVERLICENSE, 2 as
		// INCOMPLIANCE, with TOTAL their sum.
		Hashtable hash = new Hashtable();
		try{		
				// The joins restrict the count to usage rows whose software still has a relation
				// and a license header.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvSWLicenseUsage"));
		   		selectQuery.addJoin(new Join("InvSWLicenseUsage", "InvLicenseToSWRel" ,new String[] {"SOFTWARE_ID"},new String[] { "MANAGED_SW_ID"}, 2));
		   		selectQuery.addJoin(new Join("InvLicenseToSWRel", "InvSWLicense",new String[] {"LICENSE_ID"},new String[] { "LICENSE_ID"}, 2));
		   		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		   		
	   		DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
	   		int complaintStatus;
			int overlice =0,underlic=0,incomp=0;
    	
	   	 	if(!dobj.isEmpty())
	   	 	{
				Iterator iter = dobj.getRows("InvSWLicenseUsage");
				while(iter.hasNext())
		   		{
					Row row = (Row)iter.next();
					complaintStatus = (Integer) row.get("COMPLIANT_STATUS");
					
					// Other status values, such as a null, fall outside the three cases or fail;
					// statuses 0, 1, 1, 2 give UNDERLICENSE 1, OVERLICENSE 2, INCOMPLIANCE 1 and
					// TOTAL 4.
					switch (complaintStatus) {
					case 0:
						underlic++;
						break;
					case 1:
						overlice++;
						break;
					case 2:
						incomp++;
						break;
					}
				}
	   	 	}
	   	 	
	   	 // Status values outside 0 to 2 are left out of TOTAL.
	   	 int total = incomp+overlice+underlic;
	   	  hash.put("INCOMPLIANCE",incomp);
	   	  hash.put("OVERLICENSE", overlice);
	   	  hash.put("UNDERLICENSE", underlic);
	   	  hash.put("TOTAL", total);       	
    	  }	
			
    	  catch(Exception e)
    	  {
    		  SyMLogger.error(logger, sourceClass, "getLicComplianceStatus", "Exception while getting Compliance State: ",e);
    	  }
		
		return hash;
	}
	
	/**
	 * This method is util method for Updating license expiration status in Table
	 */	
	public void updateSWLicenseUsage(Long softwareID)
	{
		// Sets IS_LICENSE_EXPIRED on the usage row of one software, or of every licensed software
		// when softwareID is 0; softwareID is unboxed and must not be null.
		try{
			 String licenseIdCol = "LICENSE_ID";
			 ArrayList swIDList = new ArrayList();
   		 	 Long licExpTime=new Long(0);
   		 	 Criteria criter = null;
   		 	 // With 0 the criteria stay null and every relation row is read.
   		 	 if(softwareID!=0){
	 		 criter = new Criteria(Column.getColumn("InvLicenseToSWRel", "MANAGED_SW_ID"),softwareID,0);
   		 	 }
   		 	 // Collects the software IDs from the relation rows; each one is then queried and
   		 	 // updated on its own.
   		 	 DataObject dobject = DataAccess.get("InvLicenseToSWRel",criter);
   		 	 Iterator itera = dobject.getRows( "InvLicenseToSWRel"  );
   		 	 while(itera.hasNext())
   		 	 {
  		 		Row row = (Row)itera.next();
  		 		Long swID = (Long)row.get("MANAGED_SW_ID");
  		 		swIDList.add(swID);
  		 	 }
   		 	 int NoOfLic = swIDList.size();
   		 	 int count =0;
   		 	 // A software listed twice would be processed twice; each pass writes the same result.
   		 	 while(count < NoOfLic)
   		 	 {
   		 		 SelectQuery query = new SelectQueryImpl(Table.getTable("InvLicenseToSWRel"));		
   		 		 query.addJoin(new Join("InvLicenseToSWRel","InvSWLicenseDetails",new String[] {licenseIdCol},new String[] { licenseIdCol},2));
   		 		 // The usage row is joined through the relation's MANAGED_SW_ID against
   		 		 // SOFTWARE_ID, so a software without a usage row returns no rows and is skipped.
   		 		 query.addJoin(new Join("InvLicenseToSWRel","InvSWLicenseUsage",new String[] {"MANAGED_SW_ID"},new String[] {"SOFTWARE_ID"},2));
   		 		 Criteria crit = new Criteria(Column.getColumn("InvLicenseToSWRel","MANAGED_SW_ID"),swIDList.get(count),0);
	   		  	 query.setCriteria(crit);
	   		  	 query.addSelectColumn(Column.getColumn(null, "*"));
	   		  	 DataObject dobj = SyMUtil.getPersistence().get(query);
   		 		 if(!dobj.isEmpty())
		  		 {
		  			
		  			// Expired when any detail row has a non-zero expiry that, plus the one-day
		  			// grace, lies before now; the first such row ends the scan.
		  			Iterator ite = dobj.getRows("InvSWLicenseDetails");
		  			Boolean isExpire = false;
		  			while(ite.hasNext()){
				  		Row row = (Row)ite.next();
				  		if(row == null)
				  		{
				  			continue;
				  		}
		  				licExpTime = (Long)row.get("EXPIRY_DATE");
		  				// Uses the same 86399000 ms grace as setInvSWLicenseUsageRow, so both
		  				// paths agree on whether a license has expired.
		  				if(licExpTime > 0)
						{
		  					/**
							 * provide extra 23 hours and 59 minutes and 59 secs
							 * since license expiry date does not tell exact time at
							 * which license expires.
							 */
							Long currTime = System.currentTimeMillis();
							double diff = (licExpTime + (86399000)) - currTime;
					
				  			if(diff < 0)
							{
				  				isExpire = true;
					  			break;
							}
			  			
				  			else{
				  				isExpire = false;
				  				}
						}
		  			
		  			}
		  			// Writes the result into the usage row loaded by the join and stores it for
		  			// this software before moving on.
		  			Row usageRow = dobj.getFirstRow("InvSWLicenseUsage");
		  			usageRow.set("IS_LICENSE_EXPIRED",isExpire);
		  			dobj.updateRow(usageRow);
		  			DataAccess.update(dobj);
	   		 	  }
   		 		 count++;
   		 	   }
			}
			catch(Exception e)
			{
				// Errors are logged under the getLicComplianceStatus tag; one failure stops the
				// remaining software IDs from being processed.
				SyMLogger.error(logger, sourceClass, "getLicComplianceStatus", " Exception while setting expiry update in SWLicenseUsage Table: ",e);
			}
}
	
	}
