/*
 * Reconciles the hardware that a scan reported in wmiDO with the stored inventory: model rows in
 * InvHW, per-computer rows in InvComponent and InvHWComponent, and one type-specific row per
 * component. Values in wmiDO sit in WMIFetchedValue rows keyed by class ID, index and property ID.
 * populateHWData walks the selected component types. It sends classes 25 and 37 to
 * populateHardwareData, which collects new rows in hwAddDO and changes in dobj and writes both at
 * the end. Other types are matched index by index, then updated, added, or removed through
 * deleteRemovedComponent. Additions and removals can yield JSON history entries that are returned
 * to the caller, and removals also produce alert entries.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.dc.inventory.core.persistence.ReadOnlyDO;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.DBHandlerFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static. Per-call state such as hwSize, processedCompIds and processedIndexes is
 * created inside a call and passed along as arguments. Only the loggers, the name used in log
 * lines and the two lock objects live at class level.
 */
public class InvHWDataPopulator
{
	//The locks below synchronize the blocks that add/update hardware data in the DB.
	private static String sourceClass = "InvHWDataPopulator";
	/**
	 * new Integer(1) creates a distinct object on every call, so HW_ADD_LOCK and HW_UPDATE_LOCK
	 * are separate monitors even though their values are equal. Integer.valueOf(1) would return
	 * the one cached instance and merge the two locks. As a result, adding new components and
	 * writing changed rows do not block each other. Two threads in this JVM that both add, or both
	 * update, are serialized.
	 */
	private static final Integer HW_ADD_LOCK = new Integer(1);
	private static final Integer HW_UPDATE_LOCK = new Integer(1);
	
    private static Logger logger = Logger.getLogger("InventoryLog");
    
    /**
     * Populates the hardware inventory of a computer from the fetched WMI data.
     * 
     * @return the hardware history entries collected during population
     * @throws SyMException
     */
    public static JSONArray populateHWData(DataObject wmiDO, String strComputer, Long resourceID, boolean isFirstScan, Long custid, String domainName, ReadOnlyDO invComponentsTypeDO, boolean isUserData) throws SyMException {
        String sourceMethod = "populateHWData";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Function is called!!");
        // Collects the history JSON from every type handled in this call, in the order produced.
        // That order is: entries from populateHardwareData, then for each other type its removal
        // entries followed by its addition entries.
        JSONArray lisHistory = new JSONArray();
        // hwSize lives for the whole call and is shared with deleteRemovedComponent and
        // getHWAuditData. For types in InvAlertsHandler.stateChangeHWTypes it is reset per type,
        // with REMOVED_SIZE set to 0 and TOTAL_SIZE taken from the stored rows. COMPONENT_SIZE is
        // overwritten for each component just before its history entry is built.
        HashMap<String, Double> hwSize = new HashMap<String, Double>();
        try {
        	// The types to process come from invComponentsTypeDO, filtered on COMPONENT_TYPE
        	// against the fixed list arr. The iterator order decides the order in which types are
        	// written to the database and in which their history entries appear.
        	int  []arr = new int[]{1, 20, 24, 18};
        	Criteria cr = new Criteria(Column.getColumn("InvComponentType", "COMPONENT_TYPE"), arr, 9);
        	Iterator iter = invComponentsTypeDO.getRows("InvComponentType", cr);
            // userMapping maps the user IDs that appear inside wmiDO to user component IDs. Every
            // per-index lookup below reads it, it is stored as USER_COMPONENT_ID on new relation
            // rows, and deleteRemovedComponent inverts it.
            Hashtable userMapping = InvWMIDataHandler.getUsersMappingInWmiDO(wmiDO, resourceID);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "userMapping : " + userMapping);
            while (iter.hasNext()) {
                // processedCompIds is created anew for each component type. Within a type, a
                // stored component claimed by one WMI index cannot be claimed again by another
                // index with the same name and device ID. Claims do not carry over from one type
                // to the next.
                HashMap processedCompIds = new HashMap();
                Row compTypeRow = (Row)iter.next();
                    Integer compType = (Integer)compTypeRow.get("COMPONENT_TYPE");
                    int nClassID = compType;
                    // The audit settings for this computer and class supply alertType. A value of
                    // 0 or 2 keeps added components out of the history list. Removal entries are
                    // appended whatever its value is.
                    Hashtable hashAuditGenerate= InvUtil.AuditGenerate(resourceID, nClassID);
                    int alertType = (Integer)hashAuditGenerate.get("ALERTTYPE");

                    // Classes 25 and 37 are handled entirely by populateHardwareData, which does
                    // its own batching. The continue skips the per-index path below. Their
                    // duration is still logged under the class ID, the same way as for the other
                    // types.
                    if(nClassID == 25 || nClassID == 37){
                        Long st = System.currentTimeMillis();
                        // populateHardwareData returns null when the class has no indexes in
                        // wmiDO, hence the null check before its entries are copied.
                        JSONArray printerHistory = populateHardwareData(wmiDO, userMapping, strComputer, resourceID, isFirstScan, custid, domainName, alertType, isUserData, nClassID, InvWMIDataHandler.getSidsFromWmiDO(wmiDO));
                        if(printerHistory!=null && printerHistory.length()>0){
                            for(int i=0; i<printerHistory.length(); i++){
                                lisHistory.put(printerHistory.getJSONObject(i));
                            }
                        }
                        InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.populationTime, Integer.toString(nClassID), System.currentTimeMillis()-st);

                        continue;
                    }

                    String obj = InvDBUtil.getInvObjectName(nClassID);
                    
                    
                    SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + " : Population started for " + obj + " data!!");
                    
                    Long st = System.currentTimeMillis();
                    
                    try {
                        
                        // lisIndexes lists the WMI indexes of this class, one per reported device.
                        // A null list is treated as a failure and aborts the whole call through
                        // the catch blocks. An empty list only logs a warning, and on a non-first
                        // scan the removal step still runs.
                        List lisIndexes = InvWMIDataHandler.getClassIDIndexes(wmiDO, nClassID);
                        
                        if (lisIndexes == null) {
                            SyMLogger.warning(logger, sourceClass, sourceMethod, strComputer + ": Problem in getting the indexes of : " + obj);
                            throw new SyMException(1001, new Exception("Problem in getting the indexes of : " + obj + " in : " + strComputer));
                        }
                        
                        int index = 0;
                        int operType = 0;
                        
                        // Marks that dobj holds changed rows that the update call in this index's
                        // pass must write.
                        boolean bIsModified = false;
                        int size = lisIndexes.size();
                        if(size == 0)
                        	SyMLogger.warning(logger, sourceClass, sourceMethod, obj + " data absent in WMI data for : " + strComputer);
                        // dobj holds the stored inventory rows of this computer for the type. All
                        // lookups, in-place updates and the removal pass work on this one object.
                        // When it is empty, every index with a name is added as a new component.
                        DataObject dobj = nClassID == 37? InvDBUtil.getUserInventoryDataInDB(strComputer, resourceID, nClassID, custid, isUserData, InvWMIDataHandler.getSidsFromWmiDO(wmiDO), null) : InvDBUtil.getInventoryDataInDB(strComputer, resourceID, nClassID, custid, false);
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "{0} DataObject from DB : {1}", new Object[] {obj, dobj});
						// For size-tracked types, the stored total is read before any removal. The
						// subtraction below then leaves the total that remains after
						// deleteRemovedComponent has summed the removed sizes.
						if (InvAlertsHandler.stateChangeHWTypes.contains(nClassID)) {
                        	hwSize.put("REMOVED_SIZE", (double) 0);
                        	hwSize.put("TOTAL_SIZE", InvDBUtil.getTotalHWMemorySizefromDO(dobj, nClassID));
                        }
                        
                        // The removal pass is skipped on a first scan. On later scans its history
                        // entries are appended before the additions of the same type.
                        if (!isFirstScan) {
                            JSONArray deletedList = deleteRemovedComponent(strComputer, wmiDO, dobj, nClassID, custid, domainName, userMapping,hwSize);
                            if (deletedList.length() > 0) {
                                for(int i=0; i<deletedList.length(); i++){
                                    lisHistory.put(deletedList.getJSONObject(i));
                                }
                            }
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "Hardware history list with deleted details: {0}", new Object[]{lisHistory});
                        }
                    
                        if (InvAlertsHandler.stateChangeHWTypes.contains(nClassID)) {
                    		// The removed size is subtracted through BigDecimal.valueOf, which
                    		// works on each double's shortest decimal text. For example, 0.3 minus
                    		// 0.1 gives 0.2 here, while plain double arithmetic gives
                    		// 0.19999999999999998. A removed size of 0 leaves TOTAL_SIZE
                    		// untouched.
                    		if(hwSize.get("REMOVED_SIZE") != 0){
                    			hwSize.put("TOTAL_SIZE", BigDecimal.valueOf(hwSize.get("TOTAL_SIZE")).subtract(BigDecimal.valueOf(hwSize.get("REMOVED_SIZE"))).doubleValue());
                    		}
                        }
                        
                        //Hardware with same model will also have the same hardware name. Here to differ them Device Id will be used.
                        for (int i = 0; i < size; i++) {
                            // operType is reset for each index. It becomes 4 when a new InvHW row
                            // is built, becomes 1 at the add step on a non-first scan for a known
                            // model, and otherwise stays 0. The value is passed to getHWAuditData.
                            operType = 0;
                            
                            // index names one reported device within the class. user_id is
                            // positive for entries that belong to a user, and it is passed to
                            // every property lookup so that the values of that user's entry are
                            // read.
                            index = (Integer)lisIndexes.get(i);
                            
                            int user_id = InvWMIDataHandler.getUserIDForIndex(wmiDO, index, nClassID);
                            
                            String strName = InvWMIDataHandler.getHWName(wmiDO, nClassID, index, user_id);
                            // Category 2 is the value every hardware component gets, both here and
                            // in constructInvComponentRow. getInvComponentRow matches on the same
                            // value.
                            Integer category = new Integer(2);
                            Integer type = new Integer(nClassID);
                            
                            
                            String strDeviceID = InvWMIDataHandler.getDeviceID(wmiDO, nClassID, index, user_id);
                            
                            
                            SyMLogger.debug(logger, sourceClass, sourceMethod, "Index : " + index + " --> HW Name : " + strName);
                            
                            // An entry with an empty name is skipped entirely: nothing is matched,
                            // updated, added or claimed for it. It still counts in the record
                            // count logged for the type.
                            if ("".equals(strName)) 
							{
								SyMLogger.info(logger, sourceClass, sourceMethod, "HW Name retrieved is (empty). So continuing without processing");
								continue;
							}
                            //Skip a macOS system volume that duplicates /System/Volumes/Data (same size and device id)
                            if((nClassID==4) && (strName.equalsIgnoreCase("/") || strName.equalsIgnoreCase("/Volumes/Recovery") || strName.equalsIgnoreCase("/System/Volumes/VM") || strName.equalsIgnoreCase("/System/Volumes/Preboot")))
                            {
                            	// Finds the WMI row of class 4 whose property value is
                            	// /System/Volumes/Data; its INDEX identifies that volume's entry.
                            	// logIndex stays 0 when no such row exists, and then no volume is
                            	// skipped.
                            	Criteria criteria = new Criteria(Column.getColumn("WMIFetchedValue", "CLASS_ID"), new Integer(4), 0);
                            	criteria = criteria.and(new Criteria(Column.getColumn("WMIFetchedValue", "PROPERTY_VALUE"), "/System/Volumes/Data", 0, false));
                            	
                             	Row row = wmiDO.getRow("WMIFetchedValue", criteria);
                             	
                             	Integer logIndex = 0;
                             	
                             	if(row != null)
                             	{
                             		logIndex = Integer.parseInt(String.valueOf(row.get("INDEX")));
                             	}
                            	if(logIndex!=0)
                            	{
                            		 // Reads the size and device ID of the current volume and of
                            		 // the Data volume, using the same user_id. If any of the four
                            		 // values is null, the volume is kept. Only a case-insensitive
                            		 // match of both pairs skips it.
                            		 String logDiskSize          = InvWMIDataHandler.getPropertyValueFromWMIData(4,wmiDO,406,index,user_id);
                                     String logDiskDeviceID     = InvWMIDataHandler.getPropertyValueFromWMIData(4,wmiDO,411,index,user_id);
                                     String newLogDiskSize     = InvWMIDataHandler.getPropertyValueFromWMIData(4,wmiDO,406,logIndex,user_id);
                                     String newLogDiskDeviceID= InvWMIDataHandler.getPropertyValueFromWMIData(4,wmiDO,411,logIndex,user_id);
                                     if(logDiskSize != null && newLogDiskSize != null && logDiskDeviceID != null && newLogDiskDeviceID != null){
                                    	 if(logDiskSize.equalsIgnoreCase(newLogDiskSize) && logDiskDeviceID.equalsIgnoreCase(newLogDiskDeviceID)){
                                    		 continue;
                                    	 }
                                    	   
                                     }
                            	}
                            }
                            	
                            Row hwRow = null;
                            
                            // The manufacturer ID taken from the WMI data is part of the InvHW
                            // key, so the same name from two manufacturers gives two model rows.
                            // The manufacturer name is kept for the history entry.
                            long manufacturerId = InvWMIDataHandler.getManufacturerID(wmiDO, nClassID, index, user_id);
                            String manufacturerName = InvWMIDataHandler.getManufacturerName(nClassID, wmiDO, InvObject.getManufacturerPropertyID(nClassID), index, user_id);
                            
                            // getHWRowInDO searches dobj and then the database, so a model already
                            // stored for this customer is reused even when this computer has no
                            // stored rows.
                            hwRow = getHWRowInDO(dobj, strName, type.intValue(), custid, manufacturerId);
                            
                            if (hwRow == null) {    //if db row is also null then new HW will be added!!
                                // 4 tells getHWAuditData that the model row itself is new. Nothing
                                // later in this iteration changes it, because the add step only
                                // raises operType when it is 0.
                                operType = 4;
                                hwRow = new Row("InvHW");                         
                                // The manufacturer is filled in first, then the name, type and
                                // customer. The new InvHWComponent row links to this row through
                                // its HW_ID.
                                hwRow = InvWMIDataHandler.setManufacturerID(wmiDO,nClassID,index, hwRow, user_id);
                                hwRow = InvDBUtil.getInvHWRow(hwRow, strName, type, custid);
                            }
                            
                            Iterator hwCompRows = null;
                            Row hwCompRow = null;
                            
                            Row componentRow = null; 
                            DataObject newdobj = null;     
                            
                            // Stored components are searched only when dobj has rows. Otherwise
                            // componentRow and hwCompRow stay null, and the index goes straight to
                            // the add step.
                            if (dobj != null && !dobj.isEmpty()) {
                                Long hwID = (Long)hwRow.get("HW_ID");
                            
                                // Class 17 also matches on serial number. A null, empty or "-"
                                // serial is normalised to "--". deleteRemovedComponent treats
                                // those same placeholders as equal to one another when it decides
                                // whether a monitor is gone.
                                if (nClassID == 17) {
                                	String serialNo = InvWMIDataHandler.getPropertyValueFromWMIData(nClassID, wmiDO, 1711, index, 0);
                                	if (serialNo == null || serialNo.equalsIgnoreCase("") || serialNo.equalsIgnoreCase("-") ){
                                		serialNo = "--";
                                	}
                                	hwCompRows = getInvHWComponentRow(strComputer, dobj, hwID, strDeviceID, serialNo);
                                } else {
                                	// Other classes match on HW_ID and DEVICE_ID. User entries are
                                	// narrowed through the user's relation rows, and class 25
                                	// entries without a user are narrowed to components that have
                                	// no user relation.
                                	hwCompRows = getInvHWComponentRow(strComputer, dobj, hwID, strDeviceID, user_id, userMapping ,nClassID);
                                }
                                
                                // A null iterator means no stored candidate exists, and the index
                                // is added as new.
                                if (hwCompRows != null) {
                                    // Picks the first matching component not yet claimed in this
                                    // type's pass, or null when no unclaimed candidate is left.
                                    hwCompRow = getHWCompRow(hwCompRows, processedCompIds);
                                    
                                    if (hwCompRow != null) {
                                        Long compID = (Long)hwCompRow.get("COMPONENT_ID");

										// The InvComponent row must also exist for this computer
										// with category 2. When it is missing, the updates below
										// still run on hwCompRow, and then the add step creates a
										// fresh component for the index.
										componentRow = getInvComponentRow(strComputer, resourceID, dobj, compID);
                                        SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + "-> " + obj + " data already present in DB! : " + componentRow);
                                        
                                        String statusInDB = null;
                                        String statusInWMI=null;
                                        // Class 22 components keep no status here. For other
                                        // classes, a WMI status that differs from the stored one
                                        // replaces it, and a null WMI status leaves the stored
                                        // value unchanged.
                                        if (nClassID != 22) {
                                            statusInDB = (String)hwCompRow.get("COMPONENT_STATUS");
                                            statusInWMI = InvWMIDataHandler.getHWComponentStatus(wmiDO,strComputer,nClassID,index,false, user_id);
                                            if((statusInWMI!=null) && (statusInDB.compareTo(statusInWMI) != 0))
                                            {
											
                                                hwCompRow.set("COMPONENT_STATUS", statusInWMI);
                                                bIsModified = true;
                                            }
                                            // Classes 12, 14 and 15 also store a status
                                            // description, which is compared and replaced in the
                                            // same way as the status.
                                            if (nClassID == 12 || nClassID == 14 || nClassID == 15) {
                                                String statusDescInDB = (String)hwCompRow.get("COMPONENT_STATUS_DESCRIPTION");
                                                String statusDescInWMI = InvWMIDataHandler.getHWComponentStatus(wmiDO,strComputer,nClassID,index,true, user_id);
                                                if (statusDescInDB.compareTo(statusDescInWMI) != 0){
                                                    hwCompRow.set("COMPONENT_STATUS_DESCRIPTION", statusDescInWMI);
                                                    bIsModified = true;
                                                }
                                            }
                                        }
                                        
                                        String descInDB = null;
                                        String descInWMI = null;
                                        descInWMI = InvWMIDataHandler.getHWComponentDesc(wmiDO,strComputer,nClassID,index, user_id);
                                        // The description is compared only when WMI supplies one,
                                        // so a missing value never clears a stored description.
                                        if (descInWMI != null) {
                                            descInDB = (String)hwCompRow.get("COMPONENT_DESC");
                                            if (descInDB.compareTo(descInWMI) != 0) {
                                                hwCompRow.set("COMPONENT_DESC", descInWMI);
                                                bIsModified = true;
                                            }
                                        }
                                        
                                        // updateRow only marks the row as changed inside dobj.
                                        // Nothing reaches the database until the update call
                                        // further down in this pass.
                                        if (bIsModified) {
                                            dobj.updateRow(hwCompRow);
                                        }
                                        
                                        Row dbRow = null;
                                        
                                        if (nClassID != 14 && nClassID != 6 && nClassID != 26 && nClassID != 10)//skip for these types
                    					{
                    						// The type-specific row is looked up by COMPONENT_ID
                    						// in the table that InvDBUtil names for the class.
                    						// When no such row exists, no field comparison happens
                    						// for it.
                    						String strTable = InvDBUtil.getTableName(nClassID);	
                                            Column column = Column.getColumn(strTable, "COMPONENT_ID");
                                            Criteria criteria = new Criteria(column, compID, 0);
                                            dbRow = dobj.getRow(strTable, criteria);
                                            
                                            if(dbRow != null)
    										{

    											// Each comparer writes the differing values into
    											// dbRow itself. It returns that row when at least
    											// one field differed, and null when all fields
    											// matched. A returned row is then marked as updated
    											// in dobj.
    											if (nClassID == 25) {
    												Row row = isPrinterDataModified(wmiDO,dbRow,index,user_id);
    												if (row != null) {
    													bIsModified = true;
                                                        dobj.updateRow(row);
    												}
    											} else if (nClassID == 3) {
    												Row row = isProcessorDataModified(wmiDO,dbRow,index,user_id);
    												if (row != null) {
    													bIsModified = true;
                                                        dobj.updateRow(row);
    												}
    											} else if (nClassID == 22) {
    												Row row = isNWAdapterDataModified(wmiDO,dbRow,index,user_id);
    												if (row != null) {
    													bIsModified = true;
                                                        dobj.updateRow(row);
                                                        // The IDs of updated network adapter components are
                                                        // appended, each followed by a comma, to the shared
                                                        // InvDataPopulator.hwComponentsUpdated buffer. For
                                                        // example, IDs 7 and 9 give "7,9,".
                                                        InvDataPopulator.hwComponentsUpdated.append(row.get("COMPONENT_ID")+",");
    												}
    											} else if (nClassID == 7) {
    												Row row = isVideoControllerDataModified(wmiDO,dbRow,index,user_id);
    												if (row != null) {
    													bIsModified = true;
                                                        dobj.updateRow(row);
    												}
    											} else if (nClassID == 9) {
    												Row row = isModemDataModified(wmiDO,dbRow,index,user_id);
    												if (row != null) {
    													bIsModified = true;
                                                        dobj.updateRow(row);
    												}
    											} else if (nClassID == 2) {
    												Row row = isBIOSDataModified(wmiDO,dbRow,index,user_id);
    												if (row != null) {
    													bIsModified = true;
                                                        dobj.updateRow(row);
    												}
    											} else if (nClassID == 36) {
    												Row row = isMotherBoardDataModified(wmiDO,dbRow,index,user_id);
    												if (row != null) {
    													bIsModified = true;
                                                        dobj.updateRow(row);
    												}
											} else if (nClassID == 37) {
												Row row = isMappedDriveDataModified(wmiDO, dbRow, index, user_id);
												if (row != null) {
													bIsModified = true;
													dobj.updateRow(row);
												}
    											} else if (isHWDataModified(strComputer,wmiDO,nClassID,index,dobj, compID)) {
    												
    												// Types without a dedicated comparer are checked by
    												// isHWDataModified, which rebuilds the row from WMI
    												// and compares it with the stored row through
    												// InvWMIDataHandler.isWMIDataSyncWithDB.
    												bIsModified = true;
    												Row parsedRow = InvWMIDataHandler.createInvRowByClassID(wmiDO, index, nClassID);
    												Column hwCol = Column.getColumn(strTable, "COMPONENT_ID");
                                                    Criteria hwCrit = new Criteria(hwCol, compID, 0);
                                                    Row tempRow = dobj.getRow(strTable, hwCrit);
                                                    // setAll copies every value of the parsed row,
                                                    // including its COMPONENT_ID. The stored ID is
                                                    // therefore written back right afterwards so the row
                                                    // stays tied to its component.
                                                    tempRow.setAll(parsedRow.getValues());
                                                    tempRow.set("COMPONENT_ID", compID);
                                                    dobj.updateRow(tempRow);
                    						}
                                        }
                                        }
                                        
                                        // One update call writes every row changed in dobj so far.
                                        // It runs under HW_UPDATE_LOCK, so update calls from
                                        // threads in this JVM go one at a time.
                                        if (bIsModified) {
                                            SyMLogger.debug(logger, sourceClass, sourceMethod, obj + " data is modified.");
                                            SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject to be 'updated' in DB : {0}", new Object[] {dobj});
                                            synchronized(HW_UPDATE_LOCK){
                                                DBHandlerFactoryProvider.getDBHandler().update(dobj);
                                            }
                                        }
                                    }
                                }
                            }
                            
                            // A new component is added when no stored component was claimed for
                            // this index, or when its InvComponent row was not found. The new
                            // InvComponent and InvHWComponent rows share one COMPONENT_ID, copied
                            // from the first row into the second.
                            if (componentRow == null || hwCompRow == null) {
                                Row newComponentRow = new Row("InvComponent");
                                newComponentRow.set("COMPUTER_ID", resourceID);
                                newComponentRow.set("COMPONENT_CATEGORY", category);
                                Row newHWCompRow = new Row("InvHWComponent");
                                newHWCompRow.set("COMPONENT_ID", newComponentRow.get("COMPONENT_ID"));
                                newHWCompRow.set("COMPUTER_ID", resourceID);
                                newHWCompRow.set("HW_ID", hwRow.get("HW_ID"));
                                // The status rules match the update path. Class 22 gets no status,
                                // a status that reads "null" in any case is not stored, and
                                // classes 12, 14 and 15 also get a status description.
                                if (nClassID != 22) {
                                    String componentStatus = InvWMIDataHandler.getHWComponentStatus(wmiDO,strComputer,nClassID,index,false, user_id);
                                    if (componentStatus != null) {
										if (!"null".equalsIgnoreCase(componentStatus))
                                            newHWCompRow.set("COMPONENT_STATUS", componentStatus);
                                    }
                                    
                                    if (nClassID == 12 || nClassID == 14 || nClassID == 15) {
                                        String statusDescInWMI = InvWMIDataHandler.getHWComponentStatus(wmiDO,strComputer,nClassID,index,true, user_id);
                                        newHWCompRow.set("COMPONENT_STATUS_DESCRIPTION", statusDescInWMI);
                                    }
                                }
                                
                                String descInWMI = InvWMIDataHandler.getHWComponentDesc(wmiDO,strComputer,nClassID,index,user_id);
                                if (descInWMI != null) {
                                    newHWCompRow.set("COMPONENT_DESC", descInWMI);
                                }
                                
                                // A missing device ID, or one that reads "null", is stored as "--"
                                // rather than as null.
                                if (strDeviceID == null || "null".equalsIgnoreCase(strDeviceID)) {
									strDeviceID = "--";
                                }
                                newHWCompRow.set("DEVICE_ID", strDeviceID);
                                
                                Row objectRow = null;
                                
									// newdobj groups the rows of this one component so that they
									// go to the database in a single add.
									newdobj = DataAccess.constructDataObject();
									newdobj.addRow(newComponentRow);
									newdobj.addRow(newHWCompRow);
								
								Row hwUserRow = null;
								// The user relation goes into a separate DataObject that is added
								// after newdobj, once the InvComponent row it refers to has been
								// added. It is built only for a positive user_id that userMapping
								// knows.
								DataObject userSWDobj = DataAccess.constructDataObject();
                        		if(user_id > 0 && userMapping.get(user_id) != null){
									hwUserRow = new Row("InvHWInstalledToUserRel");
									SyMLogger.debug(logger, sourceClass, sourceMethod, "userMapping.get(user_id) : "
											+ userMapping.get(user_id));
									hwUserRow.set("HW_INSTALLED_ID", newComponentRow.get("COMPONENT_ID"));
									hwUserRow.set("USER_COMPONENT_ID", userMapping.get(user_id));
                                    userSWDobj.addRow(hwUserRow);
                                    SyMLogger.debug(logger, sourceClass, sourceMethod, "userHWDobj : " + userSWDobj);
                        		}
								
                                // The same four types that skip the comparison also get no
                                // type-specific row. For all other types, a row is built from the
                                // WMI data and linked to the new component.
                                if (nClassID != 14 && nClassID != 6 && nClassID != 26 && nClassID != 10)//skip for these types
                        		{
									objectRow = InvWMIDataHandler.createInvRowByClassID(wmiDO, index, nClassID);
									objectRow.set("COMPONENT_ID", newComponentRow.get("COMPONENT_ID"));
								
									if(InvAlertsHandler.stateChangeHWTypes.contains(nClassID)){
										// For size-tracked types, the size column named by
										// hwTypetoColumn is read in bytes and divided by 1048576,
										// truncating to whole megabytes. For example, 8589934592
										// gives 8192 and 1500000000 gives 1430.
										// InvDBUtil.getHWSizeinGB then turns the result into
										// COMPONENT_SIZE for the history entry.
										Long sizeLong = Long.parseLong(objectRow.get(InvAlertsHandler.hwTypetoColumn.get(nClassID)).toString()) / 1048576L;
                        				hwSize.put("COMPONENT_SIZE", InvDBUtil.getHWSizeinGB(sizeLong, nClassID));
                        			}
									newdobj.addRow(objectRow);
                        		}
                        		
                        		boolean isHwAdded = true;
                        		
                        		// For classes 5 and 15, checkHWExists looks for a matching
                        		// component in the database, but only when dobj is empty. A match
                        		// does not stop the add; it only suppresses the history entry.
                        		if((nClassID==15 || nClassID == 5) && checkHWExists(hwRow,newHWCompRow,resourceID,dobj,nClassID)) 
                    			{
                    				isHwAdded = false;
                    			}
								
                                SyMLogger.debug(logger, sourceClass, sourceMethod, "DataObject to be 'added' for " + obj + " : {0} ", new Object[] {newdobj});
                                // The component rows are added first and then the relation row,
                                // all under HW_ADD_LOCK.
                                synchronized(HW_ADD_LOCK){
                                	DBHandlerFactoryProvider.getDBHandler().add(newdobj);
	                                if (!userSWDobj.isEmpty()) {
										DBHandlerFactoryProvider.getDBHandler().add(userSWDobj);
									}	
                                }
								
								// On a non-first scan, a new component of an already known model
								// gets operType 1. A first scan keeps 0, and a new model keeps 4.
								if(!isFirstScan && operType == 0){
									operType = 1;
								}
								
								// History is built from the current hwSize, the model row, the
								// type-specific row and the new InvHWComponent row. For alertType
								// 0 or 2, the entry is dropped and the loop moves on to the next
								// index.
								if(isHwAdded){
									InvHistoryHandler historyObj = new InvHistoryHandler(strComputer);
									JSONObject hash = historyObj.getHWAuditData(null,null,null, hwRow, objectRow, operType, newHWCompRow, manufacturerName,hwSize);
									if(hash != null){
										if (alertType == 0 || alertType == 2) {
												continue;
										} else {
											lisHistory.put(hash);
										}
									}
								}
								
                            }
                        }
                        
                        SyMLogger.debug(logger, sourceClass, sourceMethod, strComputer + " : Population completed for " + obj + " data!!");
						// The count recorded is the number of WMI indexes of the type, including
						// those skipped for an empty name or a duplicated volume.
						InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(nClassID), size);

                    } catch (Exception ex) {
                        // A failure in any type ends the whole call. It is wrapped as SyMException
                        // 1001, then wrapped again by the outer catch, and the history collected
                        // so far is not returned.
                        SyMLogger.error(logger, sourceClass, sourceMethod, strComputer + " : Error occured while populating " + obj + " data!!", ex);
                        throw new SyMException(1001, ex);
                    }
                    
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken for populating " + obj + " is :" + (System.currentTimeMillis() - st)); 
                    // Population time per type is recorded under the class ID in
                    // InventoryDataPopulator.populationTime, the same place the class 25 and 37
                    // times go.
                    InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.populationTime,Integer.toString(nClassID),System.currentTimeMillis()-st);

            }
            
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Hardware history list with all details: {0}", new Object[]{lisHistory});
        return lisHistory;
    }

	/**
	 * Checks in the DB whether the hardware component is already present for the computer; only done when dobj is empty.
	 */
	private static boolean checkHWExists(Row newHWRow, Row newHWCompRow, Long resourceID, DataObject dobj, int compType) {
		String sourceMethod = "checkHWExists";
		// When stored rows are present, the caller's own matching applies, so false is returned
		// without a query.
		if(dobj != null && !dobj.isEmpty())
		{
			return false;
		}else{
			// The query joins InvHW to InvHWComponent on HW_ID. It requires the class, this
			// computer, the hardware name and the new row's DEVICE_ID, and any returned row gives
			// true.
			SelectQuery sq = new SelectQueryImpl(new Table("InvHW"));

            Criteria crit1 = new Criteria(Column.getColumn("InvHW", "COMPONENT_TYPE"), compType, 0);
            Criteria hwNameCri = new Criteria(Column.getColumn("InvHW", "HW_NAME"), newHWRow.get("HW_NAME"), 0);
            Criteria resIdCri = new Criteria(Column.getColumn("InvHWComponent","COMPUTER_ID"), resourceID, 0);
            Criteria devIdCri = new Criteria(Column.getColumn("InvHWComponent","DEVICE_ID"), newHWCompRow.get("DEVICE_ID"), 0);
            sq.addJoin(new Join("InvHW", "InvHWComponent", new String[] { "HW_ID" }, new String[] { "HW_ID" }, 2));
            sq.setCriteria(crit1.and(resIdCri).and(hwNameCri).and(devIdCri));
            sq.addSelectColumn(new Column(null, "*"));
            
            try {
				DataObject dataObject = DataAccess.get(sq);
				if(dataObject == null || dataObject.isEmpty()){
					return false;
				}else{
                    return true;
                }
			} catch (DataAccessException e) {
				// A database error is logged and the method falls through to false, so the caller
				// keeps the history entry.
				SyMLogger.error(logger, sourceClass, sourceMethod, "Error occured while checking the exisitng hardware : ",e);
			}
		}
		
		return false;
	}

	/**
	 * Finds stored InvHWComponent rows in dobj with the given HW_ID and DEVICE_ID. For a positive
	 * user_id, the rows are further limited to the components that InvDBUtil.getUserHWMapping
	 * returns for that user's component ID. For class 25 without a user, they are limited to
	 * components that have no InvHWInstalledToUserRel row in the database. In every other case all
	 * matches are returned. The result may be null, and any failure is logged with the whole dobj
	 * and rethrown as SyMException 1001.
	 */
	public static Iterator getInvHWComponentRow(String strComputer, DataObject dobj, Long hwID, String deviceID, int user_id, Hashtable userMapping, int nClassID) throws SyMException {
		String sourceMethod = "getInvHWComponentRow";
		try
        {
            Iterator iterator = null;
			Column col1 = Column.getColumn("InvHWComponent", "HW_ID");
			Criteria crit1 = new Criteria(col1, hwID, 0);
			
			Column col2 = Column.getColumn("InvHWComponent", "DEVICE_ID");
            Criteria crit2 = new Criteria(col2, deviceID, 0);
			
			crit1 = crit1.and(crit2);

            SyMLogger.debug(logger, sourceClass, sourceMethod, "user_id : " + user_id);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "userMapping : " + userMapping);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "userMapping.get(user_id) : " + userMapping.get(user_id));
            if(user_id > 0){
                // String.valueOf turns a missing mapping into the text "null", which this check
                // catches. The user filter is then skipped, and all HW_ID and DEVICE_ID matches
                // are returned.
                String userMappedID = String.valueOf(userMapping.get(user_id));
                if(userMappedID != null && !userMappedID.equalsIgnoreCase("null") ){
                    long userComponentID =  Long.parseLong(userMappedID);
                    crit1 = crit1.and(new Criteria(Column.getColumn("InvHWComponent", "COMPONENT_ID"), InvDBUtil.getUserHWMapping(userComponentID), 8));
                }
                iterator = dobj.getRows("InvHWComponent", crit1);
            } else if (nClassID == 25) {
                // Only components that are not mapped to any user
                ArrayList hwCompIdlist = new ArrayList();
                // The first pass collects every matching component ID. The database is then asked
                // which of those IDs have a user relation.
                iterator = dobj.getRows("InvHWComponent",crit1);
                while(iterator.hasNext())
                {
                    Row row = (Row)iterator.next();
                    Long compId = (Long) row.get("COMPONENT_ID");
                    hwCompIdlist.add(compId);
                }
                SelectQuery query = new SelectQueryImpl(Table.getTable("InvHWInstalledToUserRel"));
                Criteria hwCompUsersCrit = new Criteria(Column.getColumn("InvHWInstalledToUserRel", "HW_INSTALLED_ID"), hwCompIdlist.toArray(), 8);
                query.setCriteria(hwCompUsersCrit);
                query.addSelectColumn(Column.getColumn(null, "*"));
                DataObject hwCompUsersDO = SyMUtil.getPersistence().get(query);
                ArrayList hwCompUsersIdlist = new ArrayList();
                iterator = hwCompUsersDO.getRows("InvHWInstalledToUserRel");
                while(iterator.hasNext())
                {
                    Row row = (Row)iterator.next();
                    Long hwInstalledId = (Long) row.get("HW_INSTALLED_ID");
                    hwCompUsersIdlist.add(hwInstalledId);
                }
                // The difference leaves the components that belong to no user. For example,
                // matches 10, 11 and 12 with only 11 related to a user leave 10 and 12. When none
                // remain, the iterator is null and the caller adds a new component.
                ArrayList systemUserCompIdList = new ArrayList(hwCompIdlist);
                systemUserCompIdList.removeAll(hwCompUsersIdlist);
                if(systemUserCompIdList.size() == 0){
                    iterator = null;
                }else{
                    crit1 = crit1.and(new Criteria(Column.getColumn("InvHWComponent", "COMPONENT_ID"), systemUserCompIdList.toArray(), 8));
                    iterator = dobj.getRows("InvHWComponent", crit1);
                }
            }else {
                iterator = dobj.getRows("InvHWComponent", crit1);
            }
            
            return iterator;
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured for:\nDataObject : " + dobj);
            SyMLogger.error(logger, sourceClass, sourceMethod, strComputer + ": Error occured for Device ID : " + deviceID, ex);
            throw new SyMException(1001, ex);
        }
	}
	
	/**
	 * Matches a monitor by HW_ID, DEVICE_ID and serial number. The COMPONENT_IDs of the InvMonitor
	 * rows in dobj that have this serial become an extra filter on InvHWComponent. The serial must
	 * already be normalised by the caller, because "--" only matches a stored "--".
	 */
	public static Iterator getInvHWComponentRow(String strComputer, DataObject dobj, Long hwID, String deviceID, String serialNo) throws SyMException {
		String sourceMethod = "getInvHWComponentRow";
		try
        {
			Column col1 = Column.getColumn("InvHWComponent", "HW_ID");
			Criteria crit1 = new Criteria(col1, hwID, 0);
				
			Column col2 = Column.getColumn("InvHWComponent", "DEVICE_ID");
			Criteria crit2 = new Criteria(col2, deviceID, 0);

			Column col3 = Column.getColumn("InvMonitor", "SERIAL_NUMBER");
			Criteria crit3 = new Criteria(col3, serialNo, 0);
				
			Iterator iterator = dobj.getRows("InvMonitor", crit3);
			ArrayList compIds = new ArrayList();
			while(iterator.hasNext())
			{
				Row row = (Row)iterator.next();
				if(row != null)
				{
					compIds.add(row.get("COMPONENT_ID"));
				}
			}
			
			Criteria criteria = new Criteria(Column.getColumn("InvHWComponent", "COMPONENT_ID"), compIds.toArray(), 8);
			
			iterator = dobj.getRows("InvHWComponent", crit1.and(crit2).and(criteria));
		
            return iterator;
        } catch (Exception ex) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured for:\nDataObject : " + dobj);
            SyMLogger.error(logger, sourceClass, sourceMethod, strComputer + ": Error occured for Device ID : " + deviceID, ex);
            throw new SyMException(1001, ex);
        }
	}
    
	/**
	 * Returns this computer's InvComponent row of category 2 with the given ID from dobj, or null.
	 * Failures are logged with the whole dobj and rethrown as SyMException 1001.
	 */
	private static Row getInvComponentRow(String strComputer, Long resourceID, DataObject dobj, Long id)
					throws SyMException {
		String sourceMethod = "getInvComponentRow";
		try
		{
			Column col1 = Column.getColumn("InvComponent", "COMPONENT_CATEGORY");
			Column col2 = Column.getColumn("InvComponent", "COMPUTER_ID");
			Column col3 = Column.getColumn("InvComponent", "COMPONENT_ID");
			
			Criteria crit1 = new Criteria(col1, new Integer(2), 0);
			
			Criteria crit2 = new Criteria(col2, resourceID, 0);

			Criteria crit3 = new Criteria(col3, id, 0);
			
			crit1 = crit1.and(crit2);
			crit1 = crit1.and(crit3);
			
			Row row = dobj.getRow("InvComponent", crit1);
			
			return row;
		} catch (Exception ex) {
			SyMLogger.warning(logger, sourceClass, sourceMethod, "Exception occured for:\nDataObject : " + dobj);
			SyMLogger.error(logger, sourceClass, sourceMethod, strComputer + ": Error occured.", ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * Rebuilds the type-specific row from the WMI data at iIndex and compares it with the stored
	 * row for compID. A class without a table name counts as unmodified.
	 */
	private static boolean isHWDataModified(String strComputer, DataObject wmiDO,int nClassID,int iIndex,DataObject dobj, Long compID) throws SyMException
	{
		String sourceMethod = "isHWDataModified";
		boolean bRet = false;
		try
        {
					String strTable = InvDBUtil.getTableName(nClassID);	
					if(strTable == null) {return bRet;}
                    Column column = Column.getColumn(strTable, "COMPONENT_ID");
                    Criteria criteria = new Criteria(column, compID, 0);
                    
					Row dbRow = dobj.getRow(strTable, criteria);
					Row parsedRow = InvWMIDataHandler.createInvRowByClassID(wmiDO,iIndex,nClassID);
					if(!InvWMIDataHandler.isWMIDataSyncWithDB(parsedRow, dbRow, nClassID))
					{
						bRet = true;
					}
					return bRet;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, strComputer + ": Error occured for DataObject : " + dobj, ex);
            throw new SyMException(1001, ex);
        }
	}

	/**
	 * Looks for the manufacturer in dobj first, then reads it from the database. A database miss,
	 * or any error, gives null.
	 */
	public static Row getManufacturerRow(String strComputer,DataObject dobj, Object manufacturerID){
		String sourceMethod = "getManufacturerRow";
		try
        {         
            Criteria manCri = new Criteria(new Column("InvManufacturer","MANUFACTURER_ID"),manufacturerID,0);
                        
            Row hwManRow = dobj.getRow("InvManufacturer",manCri);
            if(hwManRow == null){
                DataObject dataObject = SyMUtil.getPersistence().get("InvManufacturer", manCri);
                if(dataObject != null && !dataObject.isEmpty()){
                    hwManRow = dataObject.getRow("InvManufacturer");
                }
            }
                        
            return hwManRow;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, strComputer + ": Error occured for DataObject : " + dobj, ex);
            return null;
        }
	}
 
	/**
	 * Finds the stored components of this type that the scan no longer reports. For each one it
	 * builds a removal history entry with operation 3 and an alert entry, then deletes its
	 * InvComponent row in the database in batches. A component is kept only when its name, device
	 * ID and, where tracked, manufacturer are still reported for its user; for class 17 its serial
	 * number must also still be reported.
	 */
	private static JSONArray deleteRemovedComponent(String strComputer, DataObject wmiDO,
		DataObject dobj, int nClassID, Long custid, String domainName,Hashtable userMapping, HashMap<String, Double> hwSize) throws SyMException
	{
		String sourceMethod = "deleteRemovedComponent";
		// newMapping maps each stored component ID to the WMI user ID it belongs to, so the
		// lookups below use the same user as the scan did. Components with no entry are looked up
		// as user 0.
		Hashtable newMapping = getModifiedHashTable(userMapping);
		try
        {
            JSONArray lisDeletedHistory = new JSONArray();
            
            Column column = Column.getColumn("InvHW", "COMPONENT_TYPE");
            Criteria crit = new Criteria(column, new Integer(nClassID), 0);
            // processedIndexes holds the WMI indexes already matched to a kept component. It is
            // passed to isHWNameDataPresentInWMIDO so that two stored components with one name
            // cannot both match the same reported device.
            Hashtable processedIndexes = new Hashtable();
		// The IDs collected for deletion. They are flushed every 200 IDs and once more after the
		// loops.
		ArrayList componetIDsToBeDeleted = new ArrayList();
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria : {0}", new Object[]{crit});
            int i= 1;
            // Only the InvHW rows of this class in dobj are walked, and for each of them its
            // InvHWComponent rows in dobj.
            Iterator iter = dobj.getRows("InvHW", crit);
            while (iter.hasNext()) {
            	SyMLogger.debug(logger, sourceClass, sourceMethod, "InvHW Iterator : "+i);
            	i++;
                Row hwRow = (Row)iter.next();
                Row hwManRow = getManufacturerRow(strComputer,dobj,hwRow.get("MANUFACTURER_ID"));
                String manufacturerName = (String)hwManRow.get("MANUFACTURER_NAME");
                SyMLogger.debug(logger, sourceClass, sourceMethod, "InvHW row : {0}", new Object[]{hwRow});
                
		String hwName = (String)hwRow.get("HW_NAME");
                
                ArrayList hwNameIndexes = null;
                
                Column col1 = Column.getColumn("InvHWComponent", "HW_ID");
                Criteria crit1 = new Criteria(col1, (Long)hwRow.get("HW_ID"), 0);
                
                Iterator hwCompIter = dobj.getRows("InvHWComponent", crit1);
                while (hwCompIter.hasNext()) {
			// The size starts at 0 for types that are not size-tracked, so nothing is added to
			// REMOVED_SIZE for them.
			Double size = 0.00;
			boolean toBeDeleted = false;
                    Row hwCompRow = (Row)hwCompIter.next();
                    Long compID = (Long)hwCompRow.get("COMPONENT_ID");
                    // For size-tracked types, the component's size is read from the database and
                    // placed in COMPONENT_SIZE before the history entry is built, so the entry
                    // reports this component's own size.
                    if(InvAlertsHandler.stateChangeHWTypes.contains(nClassID)){
                    	size = InvDBUtil.getHWComponentMemorySizeFromDB(compID, nClassID);
                    	hwSize.put("COMPONENT_SIZE", size);
                    }
                    Object user_id = newMapping.get(compID);
                    if(user_id == null){
                        user_id = 0;
                    }
                    String strDeviceID = (String)hwCompRow.get("DEVICE_ID");
                    
                    //Hardware with same model will also have the same hardware name. Here to differ them Device Id will be used. 
                    hwNameIndexes = InvWMIDataHandler.isHWNameDataPresentInWMIDO(wmiDO, nClassID, hwName, Integer.parseInt(user_id.toString()),processedIndexes);
                    // A null list means no reported device of this user has the name any longer,
                    // so the component is removed.
                    if (hwNameIndexes != null) {
                    	// Among the candidates, the device ID must match. The manufacturer is
                    	// checked as well when the class has a manufacturer property and the
                    	// stored manufacturer row was found.
                    	String deviceIDIndex = InvWMIDataHandler.isDeviceIDDataPresentInWMIDO(wmiDO, nClassID, strDeviceID, hwNameIndexes, Integer.parseInt(user_id.toString()));
                        if (deviceIDIndex == null) {
                        	toBeDeleted = true;
                        } else {
                        	if (InvObject.getManufacturerPropertyID(nClassID)!=0 && hwManRow!=null)
                        	{
                        		String hwManName = hwManRow.get("MANUFACTURER_NAME").toString();
                        		String manufacturerIndex = InvWMIDataHandler.isManufacturerPresentInWMIDO(wmiDO, nClassID, hwManName, deviceIDIndex, Integer.parseInt(user_id.toString()));
                        		if(manufacturerIndex == null)
                        		{
                        			toBeDeleted = true;
                        			//A manufacturer stored as unknown matches an empty or "-" manufacturer in the WMI data, so it is kept.
                        			if (hwManName.equalsIgnoreCase("unknown") && (InvWMIDataHandler.isManufacturerPresentInWMIDO(wmiDO, nClassID, "", deviceIDIndex, Integer.parseInt(user_id.toString()))!=null || InvWMIDataHandler.isManufacturerPresentInWMIDO(wmiDO, nClassID, "-", deviceIDIndex, Integer.parseInt(user_id.toString()))!=null))
                        			{
                        				toBeDeleted = false;
                        			}
                        		}
                        	}
                        	// A kept component claims its index, so later components of this type
                        	// cannot match the same device.
                        	if(toBeDeleted == false)
                        		processedIndexes.put(deviceIDIndex, deviceIDIndex);
                        }
                    }else{
                    	toBeDeleted = true;
                    }
                    
                    
                    // Monitors are also removed when their stored serial is no longer reported,
                    // with the lookup made as user 0. A stored placeholder of "-", "--" or empty
                    // survives if any of those three is reported; for example, a stored "--" is
                    // kept when "-" is reported. Without an InvMonitor row, only the earlier
                    // checks apply.
                    if(nClassID ==  17)
                    {
                    	Row serialRow = dobj.getRow("InvMonitor", new Criteria(Column.getColumn("InvMonitor", "COMPONENT_ID"), hwCompRow.get("COMPONENT_ID"), 0));
                    	if(serialRow !=null)
                    	{
                    		String serialNumber = serialRow.get("SERIAL_NUMBER").toString();
                    		boolean serialNo = InvWMIDataHandler.isDataPresentInWMIDO(wmiDO, nClassID, serialNumber,1711,0);
                                if(!serialNo)
                                {
                                    if(serialNumber.equalsIgnoreCase("-") || serialNumber.equalsIgnoreCase("--") || serialNumber.equalsIgnoreCase(""))
                                    {
                                            serialNo = InvWMIDataHandler.isDataPresentInWMIDO(wmiDO, nClassID, "",1711,0);
                                            if(!serialNo)
                                            {
                                                    serialNo = InvWMIDataHandler.isDataPresentInWMIDO(wmiDO, nClassID, "-",1711,0);
                                                    if(!serialNo)
                                                    {
                                                            serialNo = InvWMIDataHandler.isDataPresentInWMIDO(wmiDO, nClassID, "--",1711,0);
                                                            if(!serialNo)
                                                            {
                                                                    toBeDeleted = true;
                                                            }
                                                    }
                                            }
                                    }else
                                    {
                                            toBeDeleted = true;
                                    }
                                }
                    	}
                   }
                    
                    if(toBeDeleted){
                    	Column compIDCol = Column.getColumn("InvComponent", "COMPONENT_ID");
                        Criteria criteria = new Criteria(compIDCol, compID, 0);
                            
                        dobj.getRow("InvComponent", criteria);
                            
                        InvHistoryHandler historyObj = new InvHistoryHandler(strComputer);
                        // The removal history entry uses operation 3 and the hwSize prepared
                        // above. It is added whatever the alertType is.
                        JSONObject hash = historyObj.getHWAuditData(null,null,null, hwRow, null, 3, hwCompRow, manufacturerName,hwSize);
                        
                        lisDeletedHistory.put(hash);
                    
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleting InvComponent row with criteria : {0}", new Object[]{criteria});
                        
                        // Extra device details for the alert come from
                        // InvAlertsHandler.getAdditionalHWDetails, and any missing value becomes
                        // "--".
                        InvAlertsHandler alertsHandler = new InvAlertsHandler();
                        Properties additionalDetails = alertsHandler.getAdditionalHWDetails(compID, nClassID);
                        Object driverDate = additionalDetails.get("DRIVER_INF_DATE");
                        Object deviceId = additionalDetails.get("DEVICE_ID");
                        Object hwId = additionalDetails.get("HARDWARE_ID");
                        Object locationInf = additionalDetails.get("LOCATION_INFORMATION");
                        Object locationPath = additionalDetails.get("LOCATION_PATH");
                        Properties props = new Properties();
                        
                        props.put("state", "Deleted");
                        props.put("hwName", hwRow.get("HW_NAME").toString());
                        props.put("comp", strComputer);
                        props.put("domain", domainName);
                        props.put("hwType", InvDBUtil.getInvObjectName(nClassID));
                        props.put("deviceId", deviceId == null ? "--" : deviceId.toString());
                        // Classes 5, 8 and 15 send the driver date, hardware ID and location
                        // details, with the date passed through getDriverInfDate ("0" when
                        // absent). Class 37 sends them raw and no location path. Every other class
                        // sends "--" for all four.
                        if(nClassID == 5 || nClassID == 8 || nClassID == 15)
                        {
                            props.put("driverInf", InvAlertsHandler.getDriverInfDate(driverDate == null ? "0" : driverDate.toString()));
                            props.put("hwId", hwId == null ? "--" : hwId.toString());
                            props.put("locInf", locationInf == null ? "--" : locationInf.toString());
                            props.put("locPath", locationPath == null ? "--" : locationPath.toString());
                        }
                        else if(nClassID == 37)
                        {
                            props.put("driverInf", driverDate == null ? "--" : driverDate.toString());
                            props.put("hwId", hwId == null ? "--" : hwId.toString());
                            props.put("locInf", locationInf == null ? "--" : locationInf.toString());
                            props.put("locPath", "--");
                        }
                        else
                        {
                            props.put("driverInf", "--");
                            props.put("hwId", "--");
                            props.put("locInf", "--");
                            props.put("locPath", "--");
                        }
                        
                        if(props != null)
                        {
                        alertsHandler.doMailAccessLogEntries(props);
                        }
                        componetIDsToBeDeleted.add(compID);
                        // The removed size is added to REMOVED_SIZE unless the size lookup
                        // returned -1. populateHWData subtracts the sum from TOTAL_SIZE once this
                        // method returns.
                        if(InvAlertsHandler.stateChangeHWTypes.contains(nClassID) && size != -1){
                        	hwSize.put("REMOVED_SIZE", hwSize.get("REMOVED_SIZE") + size);
                        }
						// Deletes are sent in batches of 200 IDs, with the remainder sent after
						// the loops. For example, 450 removals give deletes of 200, 200 and 50.
						// The delete goes straight to the database by COMPONENT_ID, and dobj keeps
						// its copies of these rows.
						if(componetIDsToBeDeleted.size()>=200){
	    					
							SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), componetIDsToBeDeleted.toArray(),8));
							componetIDsToBeDeleted.clear();
					}
				}
                
            }
        }
        if(componetIDsToBeDeleted.size()>0){
        	
			SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), componetIDsToBeDeleted.toArray(),8));
			
	}
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleted Hardware history list : {0}", new Object[]{lisDeletedHistory});
        
        return lisDeletedHistory;
        
        } catch (DataAccessException ex1) {
            // Database failures and all other failures are both logged and rethrown as
            // SyMException 1001.
            SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occured ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured ", ex2);
            throw new SyMException(1001, ex2);
        }
	}
        
        /**
         * Inverts userMapping: every HW_INSTALLED_ID whose relation row points to a key's user
         * component ID maps back to that key. Runs one query per key. If a component is related to
         * several mapped users, the key enumerated last wins. On a DB error, an unchecked
         * exception is thrown.
         */
        public static Hashtable getModifiedHashTable(Hashtable userMapping){
            String sourceMethod = "getModifiedHashTable";
            Hashtable newMapping = new Hashtable();
            Enumeration enumeration = userMapping.keys();
            try{
            while(enumeration.hasMoreElements()){
                Object key = enumeration.nextElement();
                Criteria criteria = new Criteria(Column.getColumn("InvHWInstalledToUserRel", "USER_COMPONENT_ID"), userMapping.get(key), 0);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InvHWInstalledToUserRel"));
                selectQuery.addSelectColumn(new Column("InvHWInstalledToUserRel", "USER_COMPONENT_ID"));
                selectQuery.addSelectColumn(new Column("InvHWInstalledToUserRel", "HW_INSTALLED_ID"));
                selectQuery.setCriteria(criteria);
                
                // Only USER_COMPONENT_ID and HW_INSTALLED_ID are selected, the two columns the
                // inversion needs.
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if(dataObject != null && !dataObject.isEmpty()){
                    Iterator iterator = dataObject.getRows("InvHWInstalledToUserRel");
                    if(iterator != null){
                        while(iterator.hasNext()){
                            Row row = (Row)iterator.next();
                            newMapping.put(row.get("HW_INSTALLED_ID"), key);
                        }
                    }
                }
                
            }
            }catch(DataAccessException e){
                SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException occured ", e);
                throw new RuntimeException(e);
            }
        return newMapping;
        }
	
	/**
	 * Finds the InvHW row by name, customer, type and manufacturer, first in dobj and then through
	 * InvDBUtil.getHardwareRow. Any exception is logged and rethrown to the caller.
	 */
	private static Row getHWRowInDO(DataObject dobj,String strHWName,int compType,Long custId,Long manufacturerId) throws Exception
	{
		String sourceMethod = "getHWRowInDO";
		try
		{
			Column hwCol = Column.getColumn("InvHW", "HW_NAME");
			Criteria crit = new Criteria(hwCol, strHWName, 0, false);
	
			Column custidCol = Column.getColumn("InvHW", "CUSTOMER_ID");
			Criteria crit2 = new Criteria(custidCol, custId, 0);
			crit = crit.and(crit2);
	
			Column hwType = Column.getColumn("InvHW", "COMPONENT_TYPE");
			Criteria crit1 = new Criteria(hwType, new Integer(compType), 0);
			
			Column manufacId = Column.getColumn("InvHW", "MANUFACTURER_ID");
			Criteria crit3 = new Criteria(manufacId, manufacturerId, 0);
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria used : {0}", new Object[]{crit.and(crit1)});
			Row hwRow = dobj.getRow("InvHW", crit.and(crit1).and(crit3));
			
			// The database fallback covers a model that is stored but not among this computer's
			// rows in dobj.
			if(hwRow==null)
			{
				hwRow = InvDBUtil.getHardwareRow(strHWName, compType, custId, manufacturerId);
			}
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "InvHW row : {0}", new Object[]{hwRow});
            
			return hwRow;
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting InvHW row.", ex);
			throw ex;
		}
		
		
	}
	
	/**
	 * Does the same lookup as the other overload, but falls back to hwAddDO, the rows created
	 * earlier in this run, so a model made for an earlier index is reused. Any error returns null,
	 * which sends the caller on to the database check or to a new row.
	 */
	private static Row getHWRowInDO(DataObject dobj, DataObject hwAddDO,String strHWName,int compType,Long custId,Long manufacturerId) throws Exception
	{
		String sourceMethod = "getHWRowInDO";
		try
		{
			Column hwCol = Column.getColumn("InvHW", "HW_NAME");
			Criteria crit = new Criteria(hwCol, strHWName, 0, false);
	
			Column custidCol = Column.getColumn("InvHW", "CUSTOMER_ID");
			Criteria crit2 = new Criteria(custidCol, custId, 0);
			crit = crit.and(crit2);
	
			Column hwType = Column.getColumn("InvHW", "COMPONENT_TYPE");
			Criteria crit1 = new Criteria(hwType, new Integer(compType), 0);
			
			Column manufacId = Column.getColumn("InvHW", "MANUFACTURER_ID");
			Criteria crit3 = new Criteria(manufacId, manufacturerId, 0);
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Criteria used : {0}", new Object[]{crit.and(crit1)});
			Row hwRow = dobj.getRow("InvHW", crit.and(crit1).and(crit3));
			
			if(hwRow==null && hwAddDO != null && !hwAddDO.isEmpty()){
				hwRow = hwAddDO.getRow("InvHW", crit.and(crit1).and(crit3));
			}
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "InvHW row : {0}", new Object[]{hwRow});
            
			return hwRow;
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting InvHW row.", ex);
			return null;
		}
		
		
	}
    
	/**
	 * Compares the printer's WMI properties with the stored InvPrinter row and writes each
	 * differing value into dbRow. It returns dbRow when anything changed and null otherwise. A "-"
	 * in a numeric field becomes 0 and in a flag becomes false, so an unknown value compares equal
	 * to a stored 0 or false.
	 */
	private static Row isPrinterDataModified(DataObject wmiDO,Row dbRow,int index,int user_id) throws Exception
	{
		String sourceMethod = "isPrinterDataModified";
        try
		{
			boolean bVal = false;
			
			String temp = InvWMIDataHandler.getPropertyValueFromWMIData(25,wmiDO,2502,index,user_id);
							
			if(temp.compareTo((String)dbRow.get("DRIVER_NAME")) != 0)
			{
					bVal = true;				
					dbRow.set("DRIVER_NAME",temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(25, wmiDO, 2503, index, user_id);
			
			if(temp.compareTo((String)dbRow.get("PORT_NAME")) != 0)
			{	
                // A changed port name is cut to the PORT_NAME column length before it is stored.
                int printerPortLen = InvDBUtil.getColumnLength("InvPrinter", "PORT_NAME");
                temp = InvDBUtil.getTrimmedValue(temp, printerPortLen);				
				
				bVal = true;				
				dbRow.set("PORT_NAME",temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(25, wmiDO, 2504, index, user_id);
			if(temp.compareTo("-") == 0)
			{				
				temp = "0";
			}
			
			// Numeric text other than "-" goes through new Integer. Any other non-numeric text
			// throws NumberFormatException, which the catch logs and rethrows.
			if(((Integer)dbRow.get("HORIZONTAL_RESOLUTION")).intValue() != new Integer(temp).intValue())
			{				
				bVal = true;				
				dbRow.set("HORIZONTAL_RESOLUTION",new Integer(temp));
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(25, wmiDO, 2505, index, user_id);
			
			if(temp.compareTo("-") == 0)
			{				
				temp = "0";
			}
			
			if(((Integer)dbRow.get("VERTICAL_RESOLUTION")).intValue() != new Integer(temp).intValue())
			{				
				bVal = true;				
				dbRow.set("VERTICAL_RESOLUTION",new Integer(temp));
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(25, wmiDO, 2506, index, user_id);
			
			if(temp.compareTo((String)dbRow.get("LOCATION")) != 0)
			{				
				bVal = true;
				dbRow.set("LOCATION",temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(25, wmiDO, 2507, index, user_id);
			
			if(temp.compareTo("-") == 0)
			{				
				temp = "0";
			}
			
			if(((Integer)dbRow.get("PRINTER_STATE")).intValue() != new Integer(temp).intValue())
			{				
				bVal = true;			
				dbRow.set("PRINTER_STATE",new Integer(temp));
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(25, wmiDO, 2508, index, user_id);
			if(temp.compareTo("-") == 0)
			{				
				temp = "0";
			}
			
			if(((Integer)dbRow.get("PRINTER_STATUS")).intValue() != new Integer(temp).intValue())
			{				
				bVal = true;				
				dbRow.set("PRINTER_STATUS",new Integer(temp));
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(25, wmiDO, 2509, index, user_id);
			if(temp.compareTo("-") == 0)
			{				
				temp = "false";
			}
			// Boolean.valueOf gives true only for "true" in any case, so any other text reads as
			// false.
			if(((Boolean)dbRow.get("IS_SHARED_PRINTER")).booleanValue() != Boolean.valueOf(temp).booleanValue())
			{				
				bVal = true;				
				dbRow.set("IS_SHARED_PRINTER",Boolean.valueOf(temp));
			}
						
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(25, wmiDO, 2510, index, user_id);
			if(temp.compareTo((String)dbRow.get("SERVER_NAME")) != 0)
			{				
				bVal = true;				
				dbRow.set("SERVER_NAME",temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(25, wmiDO, 2513, index, user_id);
			if(temp.compareTo("-") == 0)
			{				
				temp = "false";
			}
			if(((Boolean)dbRow.get("DEFAULT")).booleanValue() != Boolean.valueOf(temp).booleanValue())
			{				
				bVal = true;				
				dbRow.set("DEFAULT",Boolean.valueOf(temp));
			}
			
			if(bVal == false){
				return null;
			}else{
				return dbRow;
			}
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
	}
	
	/**
	 * Compares processor properties with the stored row in the same way as the printer comparer. A
	 * clock speed or core count that is null, or not all digits after trimming, becomes 0; for
	 * example, "2400" stays 2400 while "2.4" becomes 0.
	 */
	private static Row isProcessorDataModified(DataObject wmiDO,Row dbRow,int index,int user_id) throws Exception
	{
		String sourceMethod = "isProcessorDataModified";
		try
		{
		boolean bVal = false;			
					
		String temp = InvWMIDataHandler.getPropertyValueFromWMIData(3, wmiDO, 303, index, user_id);
        if(temp==null|| (temp!=null && !StringUtils.isNumeric(temp.trim()))){
            temp = "0";
        }
		if(((Integer)dbRow.get("CLOCK_SPEED")).intValue() != new Integer(temp).intValue())
		{
			bVal = true;
			dbRow.set("CLOCK_SPEED",new Integer(temp));
		}
		
		temp = InvWMIDataHandler.getPropertyValueFromWMIData(3, wmiDO, 305, index, user_id);
		if(temp.compareTo((String)dbRow.get("STEPPING")) != 0)
		{
			bVal = true;
			dbRow.set("STEPPING", temp);
		}
		
		temp = InvWMIDataHandler.getPropertyValueFromWMIData(3, wmiDO, 306, index, user_id);
		
		if (temp != null) {
			// The family is replaced by the name from getProcessorFamilyFromDB when that lookup
			// gives a non-blank result. Otherwise the raw WMI value is compared and stored.
			String processorFamily = InvWMIDataHandler.getProcessorFamilyFromDB(temp);
			if(processorFamily != null && processorFamily.trim().length() > 0)
			{
				temp = processorFamily;
			}
			if (temp.compareTo((String) dbRow.get("FAMILY")) != 0) {
				bVal = true;
                  	dbRow.set("FAMILY", temp);
			}
		}
		
		temp = InvWMIDataHandler.getPropertyValueFromWMIData(3, wmiDO, 307, index, user_id);
		if(temp.compareTo((String)dbRow.get("CHIP_SOCKET_TYPE")) != 0)
		{
			bVal = true;			
			dbRow.set("CHIP_SOCKET_TYPE",temp);
		}
		
        temp = InvWMIDataHandler.getPropertyValueFromWMIData(3, wmiDO, 308, index, user_id);
        if(temp.compareTo((String)dbRow.get("VOLTAGE_CAPABILITY")) != 0) 
        {
                bVal = true;
                dbRow.set("VOLTAGE_CAPABILITY", temp);
        }
        temp = InvWMIDataHandler.getPropertyValueFromWMIData(3, wmiDO, 310, index, user_id);
        if(temp.compareTo((String)dbRow.get("VERSION")) != 0) 
        {
                bVal = true;
                dbRow.set("VERSION", temp);
        }
        
        temp = InvWMIDataHandler.getPropertyValueFromWMIData(3, wmiDO, 313, index, user_id);           
        if(temp==null|| (temp!=null && !StringUtils.isNumeric(temp.trim())))
        {
                temp = "0";
        }
        // A failure while reading or comparing the core count puts 0 into NO_OF_CORES and logs the
        // WMI value. It does not set bVal.
        try{
			if(((Integer)dbRow.get("NO_OF_CORES")).intValue() != new Integer(temp).intValue()) {
				bVal = true;
				dbRow.set("NO_OF_CORES", new Integer(temp));
			}
		} catch (Exception e) {
			dbRow.set("NO_OF_CORES", 0);
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Exception occured while getting processor cores from database or from wmi DO. 0 will be inserted instead",
					e);
			SyMLogger.info(logger, sourceClass, sourceMethod, "the value from the wmi DO is " + temp);
		}
		
		temp =InvWMIDataHandler.getPropertyValueFromWMIData(3, wmiDO, 314, index, user_id);
		// The raw WMI architecture value is compared with the stored one. When they differ, the
		// value from getProcessorArchitecture is what gets stored.
		if((temp != null) && (temp.compareTo((String)dbRow.get("ARCHITECTURE") )  != 0))
		{
			bVal = true;
			String processorArchitecture = InvWMIDataHandler.getProcessorArchitecture(temp);
			dbRow.set("ARCHITECTURE", processorArchitecture);
		}
					
		if(bVal == false){
		    return null;
		}else{
		    return dbRow;
		}
		}
		catch (Exception ex)
		{
		SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
		throw ex;
		}
		
	}
	  
	/**
	 * Network adapter comparer. Missing string properties become "--". The DHCP and primary flags
	 * become false when missing or a dash, and lease times become 0 in the same cases.
	 */
	private static Row isNWAdapterDataModified(DataObject wmiDO,Row dbRow,int index,int user_id) throws Exception
	{
		String sourceMethod = "isNWAdapterDataModified";
		try
        {
			boolean bVal = false;
			String temp = InvWMIDataHandler.getPropertyValueFromWMIData(22, wmiDO, 2203, index, user_id);
			if(null == temp)
			{
				temp = "--";
			}
			
			if(temp.compareTo((String)dbRow.get("DNS_DOMAIN")) != 0)
			{
				bVal = true;				
				dbRow.set("DNS_DOMAIN", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(22, wmiDO, 2204, index, user_id);
			if(null == temp)
			{
				temp = "--";
			}
			
			if(temp.compareTo((String)dbRow.get("DNS_HOST_NAME")) != 0)
			{
				bVal = true;				
				dbRow.set("DNS_HOST_NAME", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(22, wmiDO, 2205, index, user_id);
			if(null == temp || temp.compareTo("-") == 0 || temp.compareTo("--") == 0)
			{				
				temp = "false";
			}
			
			if(((Boolean)dbRow.get("IS_DHCP_ENABLED")).booleanValue() != Boolean.valueOf(temp).booleanValue())
			{				
				bVal = true;
				dbRow.set("IS_DHCP_ENABLED", Boolean.valueOf(temp));
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(22, wmiDO, 2207, index, user_id);
			if(null == temp || temp.compareTo("-") == 0 || temp.compareTo("--") == 0)
			{				
				temp = "0";
			}
			
			// Lease times are compared as longs created with new Long, so any non-numeric text
			// other than the dashes throws.
			if(((Long)dbRow.get("DHCP_EXPIRED")).longValue() != new Long(temp).longValue())
			{
				bVal = true;
				dbRow.set("DHCP_EXPIRED", new Long(temp));
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(22, wmiDO, 2206, index, user_id);
			if(null == temp || temp.compareTo("-") == 0 || temp.compareTo("--") == 0)
			{				
				temp = "0";
			}
			
			if(((Long)dbRow.get("DHCP_LEASE_OBTAINED")).longValue() != new Long(temp).longValue())
			{				
				bVal = true;
				dbRow.set("DHCP_LEASE_OBTAINED", new Long(temp));
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(22, wmiDO, 2208, index, user_id);
			if(null == temp)
			{
				temp = "--";
			}
			if(temp.compareTo((String)dbRow.get("DHCP_SERVER")) != 0)
			{
				bVal = true;				
				dbRow.set("DHCP_SERVER", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(22, wmiDO, 2209, index, user_id);
			if(null == temp)
			{
				temp = "--";
			}
			
			if(temp.compareTo((String)dbRow.get("IP_ADDR")) != 0)
			{
				bVal = true;				
				dbRow.set("IP_ADDR", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(22, wmiDO, 2219, index, user_id);
			if(null == temp || temp.compareTo("-") == 0 || temp.compareTo("--") == 0)
			{				
				temp = "false";
			}
			
			if(((Boolean)dbRow.get("IS_PRIMARY")).booleanValue() != Boolean.valueOf(temp).booleanValue())
			{				
				bVal = true;				
				dbRow.set("IS_PRIMARY", Boolean.valueOf(temp));
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(22, wmiDO, 2212, index, user_id);
			if(null == temp)
			{
				temp = "--";
			}
			
			if(temp.compareTo((String)dbRow.get("IP_SUBNET")) != 0)
			{
				bVal = true;				
				dbRow.set("IP_SUBNET", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(22, wmiDO, 2210, index, user_id);
			if(null == temp)
			{
				temp = "--";
			}
			
			if(temp.compareTo((String)dbRow.get("DEFAULT_IP_GATEWAY")) != 0)
			{
				bVal = true;				
				dbRow.set("DEFAULT_IP_GATEWAY", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(22, wmiDO, 2218, index, user_id);
			if(null == temp)
			{
				temp = "--";
			}
			
			if(temp.compareTo((String)dbRow.get("NET_CONNECTION_STATUS")) != 0)
			{
				bVal = true;				
				dbRow.set("NET_CONNECTION_STATUS", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(22, wmiDO, 2214, index, user_id);
			// The interface index also treats an empty string as 0, unlike the other numeric
			// fields here.
			if(null==temp || "--".equalsIgnoreCase(temp) || "-".equalsIgnoreCase(temp) || "".equalsIgnoreCase(temp)){
				temp="0";
			}
			if(((Long)dbRow.get("INDEX")).longValue() != new Long(temp).longValue())
			{				
				bVal = true;				
				dbRow.set("INDEX", new Long(temp));
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(22, wmiDO, 2215, index, user_id);
			if(null == temp)
			{
				temp = "--";
			}
			
			if(temp.compareTo((String)dbRow.get("DNS_SERVER_SEARCH_ORDER")) != 0)
			{
				bVal = true;				
				dbRow.set("DNS_SERVER_SEARCH_ORDER", temp);
			}
			
			if(bVal == false) {
				return null;
			} else {
				return dbRow;
			}
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
		
	}
	
	/**
	 * Video controller comparer. A "-" in adapter RAM, either resolution or the install date
	 * becomes 0, and the string fields are compared as reported.
	 */
	private static Row isVideoControllerDataModified(DataObject wmiDO,Row dbRow,int index,int user_id) throws Exception
	{
		String sourceMethod = "isVideoControllerDataModified";
	try
	{
		boolean bVal = false;			
		String temp = InvWMIDataHandler.getPropertyValueFromWMIData(7, wmiDO, 702, index, user_id);
		
		if(temp.compareTo((String)dbRow.get("COMPATIBILITY")) != 0)
		{
			bVal = true;
			dbRow.set("COMPATIBILITY", temp);
		}
		
		temp = InvWMIDataHandler.getPropertyValueFromWMIData(7, wmiDO, 703, index, user_id);
		if(temp.compareTo("-") == 0)
		{
			temp = "0";
		}
		
		if(((Long)dbRow.get("ADAPTER_RAM")).longValue() != new Long(temp).longValue())
		{
			bVal = true;
			dbRow.set("ADAPTER_RAM", new Long(temp));
		}
		
		temp = InvWMIDataHandler.getPropertyValueFromWMIData(7, wmiDO, 704, index, user_id);
		
		if(temp.compareTo("-") == 0)
		{
			temp = "0";
		}
		
		if(((Integer)dbRow.get("HORIZONTAL_RESOLUTION")).intValue() != new Integer(temp).intValue())
		{
			bVal = true;
			dbRow.set("HORIZONTAL_RESOLUTION", new Integer(temp));
		}
		
		temp = InvWMIDataHandler.getPropertyValueFromWMIData(7, wmiDO, 705, index, user_id);
		
		if(temp.compareTo("-") == 0)
		{
			temp = "0";
		}
		
		if(((Integer)dbRow.get("VERTICAL_RESOLUTION")).intValue() != new Integer(temp).intValue())
		{
			bVal = true;
			dbRow.set("VERTICAL_RESOLUTION", new Integer(temp));
		}
		
		temp = InvWMIDataHandler.getPropertyValueFromWMIData(7, wmiDO, 706, index, user_id);
		
		if(temp.compareTo((String)dbRow.get("DRIVER_VERSION")) != 0)
		{
			bVal = true;
			dbRow.set("DRIVER_VERSION",temp);
		}
		
		temp = InvWMIDataHandler.getPropertyValueFromWMIData(7, wmiDO, 707, index, user_id);
		
		if(temp.compareTo("-") == 0)
		{
			temp = "0";
		}
		
		if(((Long)dbRow.get("INSTALL_DATE")).longValue() != new Long(temp).longValue())
		{				
			bVal = true;				
			dbRow.set("INSTALL_DATE", new Long(temp));							
		}
		
		if(!bVal) {
			return null;
		} else {
			return dbRow;
		}
	}
	catch (Exception ex)
	{
		SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
		throw ex;
	}
	
	}
	
	/**
	 * Modem comparer. A "-" in either baud rate becomes 0, and the type, port and model are
	 * compared as reported.
	 */
	private static Row isModemDataModified(DataObject wmiDO,Row dbRow,int index,int user_id) throws Exception
	{
		String sourceMethod = "isModemDataModified";
		try
		{
			boolean bVal = false;
			String temp = InvWMIDataHandler.getPropertyValueFromWMIData(9, wmiDO, 902, index, user_id);
			
			if(temp.compareTo((String)dbRow.get("TYPE")) != 0)
			{
				bVal = true;
				dbRow.set("TYPE", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(9, wmiDO, 903, index, user_id);
			if(temp.compareTo((String)dbRow.get("ATTACHED_TO_PORT")) != 0)
			{
				bVal = true;
				dbRow.set("ATTACHED_TO_PORT", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(9, wmiDO, 904, index, user_id);
			if(temp.compareTo("-") == 0)
			{
				temp = "0";
			}
			if(((Integer)dbRow.get("MAX_BAUD_RATE_TO_PHONE")).intValue() != new Integer(temp).intValue())
			{
				bVal = true;
				dbRow.set("MAX_BAUD_RATE_TO_PHONE", new Integer(temp));
				
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(9, wmiDO, 905, index, user_id);
			
			if(temp.compareTo("-") == 0)
			{
				temp = "0";
			}
			
			if(((Integer)dbRow.get("MAX_BAUD_RATE_TO_PORT")).intValue() != new Integer(temp).intValue())
			{
				bVal = true;
				dbRow.set("MAX_BAUD_RATE_TO_PORT", new Integer(temp));
				
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(9, wmiDO, 906, index, user_id);
			if(temp.compareTo((String)dbRow.get("MODEL")) != 0)
			{
				bVal = true;
				dbRow.set("MODEL", temp);
			}
			
			if(!bVal) {
				return null;
			} else {
				return dbRow;
			}
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
	}
	
	/**
	 * BIOS comparer. It covers the version, release date, derived year, SMBIOS version and
	 * firmware type, with the same rule of changing dbRow in place and returning it only when
	 * something differed.
	 */
	private static Row isBIOSDataModified(DataObject wmiDO,Row dbRow,int index,int user_id) throws Exception
	{
		String sourceMethod = "isBIOSDataModified";
		try
		{
			boolean bVal = false;
			String temp = InvWMIDataHandler.getPropertyValueFromWMIData(2, wmiDO, 203, index, user_id);
			if(temp.compareTo((String)dbRow.get("VERSION")) != 0)
			{
				bVal = true;
				dbRow.set("VERSION", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(2, wmiDO, 205, index, user_id);
			// A release date that is null or not all digits becomes 0, and both the RELEASE_DATE
			// check and the year derivation below use that 0.
			if(temp==null|| (temp!=null && !StringUtils.isNumeric(temp.trim())))
			{
				temp = "0";
			}
			
			if(((Long)dbRow.get("RELEASE_DATE")).longValue() != new Long(temp).longValue())
			{
				bVal = true;
				dbRow.set("RELEASE_DATE", new Long(temp));
			}
			
			// The year comes from treating the release value as epoch milliseconds. A year between
			// 2000 and the current year is used as it is. A five-digit year from 20000 to 20999 is
			// divided by 10, keeping its first four digits. Anything else, including the year of a
			// release value of 0, gives 0.
			int yr = 0;
			Long dateval = new Long(temp);
			Date date = new Date(dateval.longValue());
			Calendar cobj = Calendar.getInstance();
			cobj.clear();
			cobj.setTime(date);
			
			Calendar cobj1 = Calendar.getInstance();
			cobj1.clear();
			cobj1.setTime(new Date(System.currentTimeMillis()));
			
			int releaseYr = cobj.get(Calendar.YEAR);
					
			if(releaseYr <= cobj1.get(Calendar.YEAR) && releaseYr >= 2000 ){
				yr = releaseYr;
			}
			else if(releaseYr/1000 ==20){
				yr = releaseYr/10;
			}
			// YEAR_OF_INSTALLATION changes only for a positive year no later than the current one,
			// so a derived 0 never overwrites a stored year.
			if(((Integer)dbRow.get("YEAR_OF_INSTALLATION")).intValue() != yr && yr > 0 && yr <= cobj1.get(Calendar.YEAR))
			{
				bVal = true;
				dbRow.set("YEAR_OF_INSTALLATION", new Integer(yr));
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(2, wmiDO, 208, index, user_id);
			// The SMBIOS version and firmware type are compared only when WMI supplies them, so
			// missing values leave the stored ones.
			if(temp != null && temp.compareTo((String)dbRow.get("SMBIOS_VERSION")) != 0){
				bVal = true;
				dbRow.set("SMBIOS_VERSION", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(2, wmiDO, 209, index, user_id);
			if(temp != null && temp.compareTo((String)dbRow.get("FIRMWARE_TYPE")) != 0)
			{
				bVal = true;
				dbRow.set("FIRMWARE_TYPE", temp);
			}
			
			if(!bVal) {
				return null;
			} else {
				return dbRow;
			}
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
	}
	
	/**
	 * Motherboard comparer. Missing strings become "--" before comparison, a missing install date
	 * becomes 0, and a missing hosting flag becomes true.
	 */
	private static Row isMotherBoardDataModified(DataObject wmiDO,Row dbRow,int index,int user_id) throws Exception
	{
		String sourceMethod = "isBIOSDataModified";
		try
		{
			boolean bVal = false;
			String temp = InvWMIDataHandler.getPropertyValueFromWMIData(36, wmiDO, 3601, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("SERIAL_NUMBER")) != 0)
			{
				bVal = true;
				dbRow.set("SERIAL_NUMBER", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(36, wmiDO, 3603, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("MODEL")) != 0){
				bVal = true;
				dbRow.set("MODEL", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(36, wmiDO, 3604, index, user_id);
			if(temp == null) temp = "--";
			// PRODUCT counts as changed whenever the reported value is "--" or "-", even when it
			// equals the stored value, so such a row is marked modified on every scan.
			if(temp.compareTo((String)dbRow.get("PRODUCT")) != 0 || temp.equalsIgnoreCase("--") || temp.equalsIgnoreCase("-"))
			{
				bVal = true;
				dbRow.set("PRODUCT", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(36, wmiDO, 3607, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("VERSION")) != 0)
			{
				bVal = true;
				dbRow.set("VERSION", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(36, wmiDO, 3608, index, user_id);
			// A null stored INSTALL_DATE compares as 0, so a reported "-" against an empty column
			// is not a change.
			if(temp == null || temp.equalsIgnoreCase("--") || temp.equalsIgnoreCase("-")) temp = "0";
			Object value = dbRow.get("INSTALL_DATE");
			Long tempIns=Long.parseLong(temp);
			Long insDate = value != null ? Long.parseLong(String.valueOf(value)) : 0;
			if(insDate.compareTo(tempIns) != 0)
			{
				bVal = true;
				dbRow.set("INSTALL_DATE", tempIns);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(36, wmiDO, 3605, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("PART_NUMBER")) != 0){
				bVal = true;
				dbRow.set("PART_NUMBER", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(36, wmiDO, 3606, index, user_id);
			if(temp == null) temp = "true";
			
			Boolean tempHos=Boolean.parseBoolean(temp);
			value = dbRow.get("HOSTING_BOARD");
			Boolean dbHos = value != null ? Boolean.parseBoolean(String.valueOf(value)) : Boolean.TRUE;
			// Comparing with != works here because both Booleans come from autoboxing through
			// Boolean.valueOf, which returns only the shared TRUE and FALSE instances.
			if( dbHos != tempHos ){
				bVal = true;
				dbRow.set("HOSTING_BOARD", tempHos);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(36, wmiDO, 3610, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("PRIMARY_BUS_TYPE")) != 0)
			{
				bVal = true;
				dbRow.set("PRIMARY_BUS_TYPE", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(36, wmiDO, 3611, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("SECONDARY_BUS_TYPE")) != 0)
			{
				bVal = true;
				dbRow.set("SECONDARY_BUS_TYPE", temp);
			}
			
			if(!bVal) {
				return null;
			} else {
				return dbRow;
			}
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
	}
	
	/**
	 * Mapped drive comparer. Missing strings become "--", a blank or dash persistence flag becomes
	 * true, and blank or dash sizes become 0. When a byte count changes, its matching GB column is
	 * recomputed with it.
	 */
	private static Row isMappedDriveDataModified(DataObject wmiDO,Row dbRow,int index,int user_id) throws Exception
	{
		String sourceMethod = "isBIOSDataModified";
		try
		{
			boolean bVal = false;
			String temp = InvWMIDataHandler.getPropertyValueFromWMIData(37, wmiDO, 3702, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("CONNECTION_STATE")) != 0)
			{
				bVal = true;
				dbRow.set("CONNECTION_STATE", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(37, wmiDO, 3704, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("DISPLAY_TYPE")) != 0){
				bVal = true;
				dbRow.set("DISPLAY_TYPE", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(37, wmiDO, 3705, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("ACCESS_MASK")) != 0)
			{
				bVal = true;
				dbRow.set("ACCESS_MASK", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(37, wmiDO, 3706, index, user_id);
			// The stored flag defaults to true when the column is null, matching the default used
			// for the WMI side.
			if(temp == null || temp.trim().equalsIgnoreCase("") || temp.equalsIgnoreCase("-") || temp.equalsIgnoreCase("--")) temp = "true";
			
			Boolean tempHos=Boolean.parseBoolean(temp);
			Object value = dbRow.get("PERSISTENT");
			Boolean dbHos = value != null ? Boolean.parseBoolean(String.valueOf(value)) : Boolean.TRUE;
			if( dbHos != tempHos ){
				bVal = true;
				dbRow.set("PERSISTENT", tempHos);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(37, wmiDO, 3707, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("PROVIDER_NAME")) != 0)
			{
				bVal = true;
				dbRow.set("PROVIDER_NAME", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(37, wmiDO, 3708, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("REMOTE_PATH")) != 0)
			{
				bVal = true;
				dbRow.set("REMOTE_PATH", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(37, wmiDO, 3709, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("RESOURCE_TYPE")) != 0)
			{
				bVal = true;
				dbRow.set("RESOURCE_TYPE", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(37, wmiDO, 3711, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("USER_NAME")) != 0)
			{
				bVal = true;
				dbRow.set("USER_NAME", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(37, wmiDO, 3712, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("DEVICE_ID")) != 0)
			{
				bVal = true;
				dbRow.set("DEVICE_ID", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(37, wmiDO, 3713, index, user_id);
			if(temp == null) temp = "--";
			if(temp.compareTo((String)dbRow.get("FILE_SYSTEM")) != 0)
			{
				bVal = true;
				dbRow.set("FILE_SYSTEM", temp);
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(37, wmiDO, 3714, index, user_id);
			if(temp == null || temp.trim().equalsIgnoreCase("") || temp.equalsIgnoreCase("-") || temp.equalsIgnoreCase("--")) temp = "0";
			value = dbRow.get("FREE_SPACE");
			// Both sides are trimmed before Long.parseLong, so " 1024" and "1024" compare equal.
			Long tempIns=Long.parseLong(temp.trim());
			Long insDate = value != null ? Long.parseLong(String.valueOf(value).trim()) : 0;
			if(insDate.compareTo(tempIns) != 0)
			{
				bVal = true;
				dbRow.set("FREE_SPACE", tempIns);
								
				double totalSize_B=new Double(temp.toString());
				// Bytes are divided by 1073741824 (1024 to the third power). For example,
				// 1610612736 bytes give 1.5 and 1234567890 bytes give 1.1497..., which the "#.##"
				// pattern rounds to 1.15.
				double totalSize_GB = totalSize_B/(1024*1024*1024);
				// The decimal separator is forced to '.' so that Double.valueOf can parse the
				// formatted text even when the default locale uses a comma.
				DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
				otherSymbols.setDecimalSeparator('.');
				otherSymbols.setGroupingSeparator(',');

				DecimalFormat df = new DecimalFormat("#.##", otherSymbols);
				totalSize_GB=Double.valueOf(df.format(totalSize_GB));
				dbRow.set("FREE_SPACE_GB", totalSize_GB);              
			}
			
			temp = InvWMIDataHandler.getPropertyValueFromWMIData(37, wmiDO, 3715, index, user_id);
			if(temp == null || temp.trim().equalsIgnoreCase("") || temp.equalsIgnoreCase("-") || temp.equalsIgnoreCase("--")) temp = "0";
			value = dbRow.get("SIZE");
			tempIns=Long.parseLong(temp.trim());
			insDate = value != null ? Long.parseLong(String.valueOf(value).trim()) : 0;
			if(insDate.compareTo(tempIns) != 0)
			{
				bVal = true;
				dbRow.set("SIZE", tempIns);
								
				double totalSize_B=new Double(temp.toString());
				double totalSize_GB = totalSize_B/(1024*1024*1024);
				DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
				otherSymbols.setDecimalSeparator('.');
				otherSymbols.setGroupingSeparator(',');

				DecimalFormat df = new DecimalFormat("#.##", otherSymbols);
				totalSize_GB=Double.valueOf(df.format(totalSize_GB));
				dbRow.set("SIZE_GB", totalSize_GB);              
			}
			
			if(!bVal) {
				return null;
			} else {
				return dbRow;
			}
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured.", ex);
			throw ex;
		}
	}

    /**
     * Returns the first row whose COMPONENT_ID is not yet in processedCompIds and records that ID
     * there. Claimed rows are passed over, and when none is left the result is null. For example,
     * candidates 5 and 6 with 5 already claimed return 6.
     */
    private static Row getHWCompRow(Iterator hwCompRows, HashMap processedCompIds) {
        Row row = null;
        while (hwCompRows.hasNext()) {
            row = (Row)hwCompRows.next(); 
            if (!processedCompIds.containsKey(row.get("COMPONENT_ID"))) {
                processedCompIds.put(row.get("COMPONENT_ID"), row.get("COMPONENT_ID"));
                break;
            }
            row = null;
        }
        return row;
    }
    
    /**
     * Handles classes 25 and 37 as one batch. Each WMI index is matched against stored rows and
     * against rows created earlier in this run; changes collect in dobj and new rows in hwAddDO.
     * Stored components that the run did not match are then removed, dobj is written, and hwAddDO
     * is added. The method returns the history entries, or null when the class has no indexes.
     */
    public static JSONArray populateHardwareData(DataObject wmiDO, Hashtable userMapping, String strComputer, Long resourceID, boolean isFirstScan, Long customerID, String domainName, int alertType, boolean isUserData, int classID, ArrayList sids) throws SyMException {

        String sourceMethod = "populatePrintersData";
        JSONArray history = new JSONArray();

        try {
            // wmiDO is narrowed to this class's WMIFetchedValue rows, so getWMIData reads only
            // this class's properties.
            wmiDO = wmiDO.getDataObject("WMIFetchedValue", new Criteria(Column.getColumn("WMIFetchedValue","CLASS_ID"), new Integer(classID),0));
            List lisIndexes = InvWMIDataHandler.getClassIDIndexes(wmiDO, classID);
            if (lisIndexes == null) {
                SyMLogger.info(logger, sourceClass, sourceMethod, strComputer + ": Hardware Data is Not present");
                return null;
            }
            // For any other class, dobj stays an empty WritableDataObject.
            DataObject dobj = new WritableDataObject();
            if (classID == 25) {
                dobj = InvDBUtil.getInventoryDataInDB(strComputer, resourceID, classID, customerID, false);
            } else if (classID == 37) {
                dobj = InvDBUtil.getUserInventoryDataInDB(strComputer, resourceID, classID, customerID, isUserData, sids, null);
            }
            // hwAddDO collects every row created in this run, so later indexes find a manufacturer
            // or model made by an earlier index instead of creating it twice. processedHWIDs lists
            // the stored components matched in this run.
            DataObject hwAddDO = new WritableDataObject();
            Integer type = new Integer(classID);
            ArrayList<Long> processedHWIDs = new ArrayList<Long>();
            for (int i = 0; i < lisIndexes.size(); i++) {
                int operType = 0;
                boolean dbCheckRequired = true;
                int index = (Integer)lisIndexes.get(i);
                // hwData holds one device's properties keyed by property ID text, plus USER_ID. A
                // USER_ID other than "0" is turned into a user component ID through userMapping;
                // for example, USER_ID "3" uses userMapping.get(3).
                JSONObject hwData = InvWMIDataHandler.getWMIData(wmiDO, index);
                Long userID = null;
                if(!hwData.getString("USER_ID").equalsIgnoreCase("0")){
                    userID = Long.parseLong(userMapping.get(Integer.parseInt(hwData.getString("USER_ID"))).toString());
                }
                if (hwData != null) {
                    String hwName = hwData.optString(String.valueOf(InvObject.getHWNamePropID(classID)));
					if("".equals(hwName)) {
						SyMLogger.info(logger, sourceClass, sourceMethod, "HW Name retrieved is (empty). So continuing without processing");
						continue;
					} else {
						// An absent manufacturer property reads as "Unknown". The manufacturer is
						// searched in dobj and hwAddDO, then in the database, whose rows are
						// merged into dobj.
						String manufacturerName = hwData.optString(String.valueOf(InvObject.getManufacturerPropertyID(classID)), "Unknown");
						Row manufacturerRow = getManufacturerRow(dobj, hwAddDO, manufacturerName);
						if (manufacturerRow == null) {
							DataObject manufacturerDO = InvDBUtil.getManufacturerDOFromDB(manufacturerName);
							if (manufacturerDO != null
									&& !manufacturerDO.isEmpty()) {
								manufacturerRow = manufacturerDO.getRow("InvManufacturer");
								dobj.merge(manufacturerDO);
							}
						}
						if (manufacturerRow == null) {
							manufacturerRow = constructManufacturerRow(manufacturerName);
							hwAddDO.addRow(manufacturerRow);
							// A manufacturer built here is new to the database, so the database
							// check for the model is skipped.
							dbCheckRequired = false;
						}

						Row hwRow = getHWRowInDO(dobj, hwAddDO, hwName, type.intValue(), customerID, (Long) manufacturerRow.get("MANUFACTURER_ID"));
						
						// The database model lookup is merged into dobj so that the removal step
						// can find the model of stored components.
						if (hwRow == null && dbCheckRequired) {
							DataObject hwDO = InvDBUtil.getHWDOFromDB(hwName, type, (Long) manufacturerRow.get("MANUFACTURER_ID"), customerID);
							if (hwDO != null && !hwDO.isEmpty()) {
								dobj.merge(hwDO);
								hwRow = hwDO.getRow("InvHW");
							}
						}

						if (hwRow == null) {	//if db row is also null then new HW will be added!!
							SyMLogger.info(logger, sourceClass, sourceMethod, "New Hardware is identified : " + hwName);
							// A model not found anywhere is built with generated keys and queued
							// in hwAddDO, and operType 4 marks it as new.
							operType = 4;
							hwRow = constructInvHWRow(hwName, type,(Long) manufacturerRow.get("MANUFACTURER_ID"), customerID);
							hwAddDO.addRow(hwRow);
						}

						String deviceID = hwData.optString(String.valueOf(InvObject.getDeviceIDPropID(classID)));
						
						
						// The stored component must match HW_ID and DEVICE_ID and have the right
						// user relation, as decided in getInvHWCompRow.
						Row hwComponentRowInDB = getInvHWCompRow(dobj, (Long) hwRow.get("HW_ID"), deviceID, userID);
						if (hwComponentRowInDB != null) {
							// The stored row is rebuilt from WMI with the stored COMPONENT_ID, and
							// it replaces the stored row only when Row.equals reports a
							// difference. The matched ID is added to processedHWIDs so that the
							// removal step keeps the component.
							Row hwComponentRow = constructInvHWComponentRow((Long) hwRow.get("HW_ID"), resourceID, deviceID, classID, hwData);
							hwComponentRow.set("COMPONENT_ID", hwComponentRowInDB.get("COMPONENT_ID"));
							if (!hwComponentRowInDB.equals(hwComponentRow)) {
								dobj.updateRow(hwComponentRow);
							}
							processedHWIDs.add(Long.parseLong(hwComponentRow.get("COMPONENT_ID").toString()));
						} else {
							// An unmatched device gets a new InvComponent row. Its generated
							// COMPONENT_ID is shared by the new InvHWComponent row and, for user
							// entries, by an InvHWInstalledToUserRel row tying the component to
							// the user.
							Row componentRow = constructInvComponentRow(resourceID);
							hwComponentRowInDB = constructInvHWComponentRow((Long) hwRow.get("HW_ID"), resourceID, deviceID, classID, hwData);
							hwComponentRowInDB.set("COMPONENT_ID", (Long) componentRow.get("COMPONENT_ID"));
							hwAddDO.addRow(componentRow);
							hwAddDO.addRow(hwComponentRowInDB);
							
							if(userID!=null){
								Row hwInstalledRow = new Row("InvHWInstalledToUserRel");
								hwInstalledRow.set("HW_INSTALLED_ID", componentRow.get("COMPONENT_ID"));
								hwInstalledRow.set("USER_COMPONENT_ID", userID);
								hwAddDO.addRow(hwInstalledRow);
							}
						}
						Row objectRowInDB = getObjectRow(dobj, (Long) hwComponentRowInDB.get("COMPONENT_ID"), classID);
						// operType becomes 1 whenever the type-specific row is new, replacing a 4
						// set for a new model. History is written only after a first scan, and it
						// is dropped for alertType 0 or 2.
						if (objectRowInDB == null) {
							objectRowInDB = constructObjectRow(hwData, (Long) hwComponentRowInDB.get("COMPONENT_ID"), classID);
							hwAddDO.addRow(objectRowInDB);
							operType = 1;
							if (!isFirstScan) {
								InvHistoryHandler historyObj = new InvHistoryHandler(strComputer);
								JSONObject hash = historyObj.getHWAuditData(null,null,null, hwRow, objectRowInDB, operType, hwComponentRowInDB, manufacturerName, null);
								if(hash != null){
									if (alertType == 0 || alertType == 2) {
										continue;
									} else {
										history.put(hash);
									}
								}
							}
						} else {
							// An existing type-specific row is rebuilt from WMI and replaced only
							// if it differs. These updates add no history entry.
							Row printerRow = constructObjectRow(hwData, (Long) hwComponentRowInDB.get("COMPONENT_ID"), classID);
							if (!printerRow.equals(objectRowInDB)) {
								dobj.updateRow(printerRow);
							}
						}
						
					}
                }
            }
            
            // Components in the DB that were not found in the current scan are removed
            if(processedHWIDs.size()>0){
            	// Matched components are excluded through processedHWIDs. New components sit in
            	// hwAddDO rather than dobj, so this query does not pick them up. When no stored
            	// component was matched, the whole step is skipped and nothing is removed.
            	ArrayList<Long> componentIDsToBeDeleted = new ArrayList<Long>();
            	Iterator removedComponents = dobj.getRows("InvHWComponent", new Criteria(Column.getColumn("InvHWComponent", "COMPONENT_ID"), processedHWIDs.toArray(), 9));
            	while(removedComponents.hasNext()){
            		long time = System.currentTimeMillis();
            		Row hwComponentRow = (Row)removedComponents.next();
            		Row hwRow = dobj.getRow("InvHW", new Criteria(Column.getColumn("InvHW", "HW_ID"), (Long)hwComponentRow.get("HW_ID"), 0));
            		// Each removal gives a history entry with operation 3 and an alert entry. The
            		// alert's details are "--" except for the device ID.
            		Row hwManRow = getManufacturerRow(strComputer, dobj, hwRow.get("MANUFACTURER_ID"));
                    String manufacturerName = (String)hwManRow.get("MANUFACTURER_NAME");
                    
                    InvHistoryHandler historyObj = new InvHistoryHandler(strComputer);
                    JSONObject hash = historyObj.getHWAuditData(null,null,null, hwRow, null, 3, hwComponentRow, manufacturerName,null);
            		history.put(hash);

            		InvAlertsHandler alertsHandler = new InvAlertsHandler();
                    Properties props = new Properties();
                    
                    props.put("state", "Deleted");
                    props.put("hwName", hwRow.get("HW_NAME").toString());
                    props.put("comp", strComputer);
                    props.put("domain", domainName);
                    props.put("hwType", InvDBUtil.getInvObjectName(classID));
                    props.put("deviceId", hwComponentRow.get("DEVICE_ID").toString());
                    props.put("driverInf", "--");
                    props.put("hwId", "--");
                    props.put("locInf", "--");
                    props.put("locPath", "--");
                    
                    alertsHandler.doMailAccessLogEntries(props);
                    
                    componentIDsToBeDeleted.add((Long)hwComponentRow.get("COMPONENT_ID"));
            	}
            	if(componentIDsToBeDeleted.size()>0){
                    // The InvComponent rows are deleted inside dobj, so they leave the database
                    // together with the update below.
                    dobj.deleteRows("InvComponent", new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), componentIDsToBeDeleted.toArray(), 8));
            	}
            }
            
            // dobj, with its updates and deletions, is written before hwAddDO is added. Each write
            // is skipped when its DataObject is empty.
            Long st= System.currentTimeMillis();
            if (dobj != null && !dobj.isEmpty()) {
                SyMUtil.getPersistence().update(dobj);
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to update DO " + (System.currentTimeMillis()-st));
            st = System.currentTimeMillis();
            if (hwAddDO != null && !hwAddDO.isEmpty()) {
                SyMUtil.getPersistence().add(hwAddDO);
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "Time taken to ADD HW DO " + (System.currentTimeMillis()-st));
            
            // The record count is the number of WMI indexes of the class, including entries
            // skipped for an empty name.
            InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(classID), lisIndexes.size());

        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occurred while populating printers data.", ex);
            throw new SyMException(1001, ex);
        }
        return history;
    }
    
    /**
     * Finds a manufacturer by name, first in dobj and then among the rows created in this run.
     * Returns null when neither has it.
     */
    public static Row getManufacturerRow(DataObject dobj, DataObject hwAddDO, String manufName) throws SyMException{
        
        try {
            
            Criteria criteria = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"), manufName, 0, false);                        
            
            Row manufacturerRow = dobj.getRow("InvManufacturer", criteria);
            
            if(manufacturerRow==null && hwAddDO != null){
            	manufacturerRow = hwAddDO.getRow("InvManufacturer", criteria);
            }
            
            return manufacturerRow;
            
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, sourceClass, "getManufacturerRow", "DataAccessException occured ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, "getManufacturerRow", "Exception occured ", ex2);
            throw new SyMException(1001, ex2);
        }
    }
    
    /**
     * Returns the first stored component in dobj with this HW_ID and DEVICE_ID whose user relation
     * fits. With a userID, it needs a relation row to that user; without one, it needs no relation
     * row at all. Relation rows are read from dobj only.
     */
    private static Row getInvHWCompRow(DataObject dobj, Long hwID, String deviceID, Long userID) throws SyMException {     
        
        try {
            
        	Column userIDCol = Column.getColumn("InvHWInstalledToUserRel", "USER_COMPONENT_ID");
        	Column hwInstalledCol = Column.getColumn("InvHWInstalledToUserRel", "HW_INSTALLED_ID");
        	Column hwCol = Column.getColumn("InvHWComponent", "HW_ID");
            Criteria criteria = new Criteria(hwCol, hwID, 0);
            
            Column deviceIDCol = Column.getColumn("InvHWComponent", "DEVICE_ID");
            criteria = criteria.and(new Criteria(deviceIDCol, deviceID, 0, false));
            
            Iterator iterator = dobj.getRows("InvHWComponent", criteria);
            
            while(iterator.hasNext()){
            	Row hwComponentRow = (Row)iterator.next();
            	Criteria crit = new Criteria(hwInstalledCol, hwComponentRow.get("COMPONENT_ID"), 0);
            	if(userID != null){
            		crit = crit.and(new Criteria(userIDCol, userID, 0));
            		Row hwInstalledRow = dobj.getRow("InvHWInstalledToUserRel", crit);
            		if(hwInstalledRow != null){
            			return hwComponentRow;
            		}
            	}else{
            		Row hwInstalledRow = dobj.getRow("InvHWInstalledToUserRel", crit);
            		if(hwInstalledRow == null){
            			return hwComponentRow;            			
            		}
            	}
            }
            
            return null;
            
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, sourceClass, "getManufacturerRow", "DataAccessException occured ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, "getManufacturerRow", "Exception occured ", ex2);
            throw new SyMException(1001, ex2);
        }        
        
    }
    
    /**
     * Returns the type-specific row for the component from InvPrinter for class 25 or from
     * InvMappedLogicalDisk for class 37. An empty or null dobj gives null.
     */
    private static Row getObjectRow(DataObject dobj, Long componentID, int classID) throws SyMException {
        try {
            String table = "";
            if(classID == 25){
                table = "InvPrinter";
            }else if(classID == 37){
                table = "InvMappedLogicalDisk";
            }
            
            if(dobj == null || dobj.isEmpty()){
                return null;
            }
            Criteria criteria = new Criteria(Column.getColumn(table, "COMPONENT_ID"), componentID, 0);
            return dobj.getRow(table, criteria);
        }catch (DataAccessException ex1) {
            SyMLogger.error(logger, sourceClass, "getPrintersRow", "DataAccessException occured ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, sourceClass, "getPrintersRow", "Exception occured ", ex2);
            throw new SyMException(1001, ex2);
        }
    }
    
    /**
     * Builds a new InvManufacturer row and calls generateValues so that callers can read
     * MANUFACTURER_ID at once, as populateHardwareData does before the row is stored.
     */
    public static Row constructManufacturerRow(String manufacturerName) throws SyMException {
        try{
            Row row = new Row("InvManufacturer");
            row.set("MANUFACTURER_NAME", manufacturerName);
            
            DataAccess.generateValues(row);
            
            return row;
            
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, "constructManufacturerRow", "Exception Occurred while constructing Manufacturer Row",e);
            throw new SyMException(1001,e);
        }
    }
    
    /**
     * Builds a new model row stamped with the current time as DETECTED_TIME. generateValues lets
     * callers read HW_ID before the row is stored.
     */
    public static Row constructInvHWRow(String hwName, Integer type, Long manufacturerID, Long customerID) throws SyMException {
        try{
            Row row = new Row("InvHW");
            row.set("HW_NAME", hwName);
            row.set("COMPONENT_TYPE", type);
            row.set("MANUFACTURER_ID", manufacturerID);
            row.set("CUSTOMER_ID", customerID);
            row.set("DETECTED_TIME", System.currentTimeMillis());
            
            DataAccess.generateValues(row);
            
            return row;
            
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, "constructHWRow", "Exception Occurred while constructing Hardware Row",e);
            throw new SyMException(1001,e);
        }
    }
    
    /**
     * Builds a new category 2 component for the computer. The caller reads its generated
     * COMPONENT_ID to link the InvHWComponent and relation rows.
     */
    private static Row constructInvComponentRow(Long resourceID)  throws SyMException {
        try{
            
            Row row = new Row("InvComponent");
            row.set("COMPUTER_ID", resourceID);
            row.set("COMPONENT_CATEGORY", new Integer(2));
            DataAccess.generateValues(row);
            return row;
            
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, "constructHWRow", "Exception Occurred while constructing Hardware Row",e);
            throw new SyMException(1001,e);
        }
    }
    
    /**
     * Builds a component row from WMI data without generating values; the caller sets
     * COMPONENT_ID. A missing status or description becomes "--".
     */
    private static Row constructInvHWComponentRow(Long hwID, Long resourceID, String deviceID, int classID, JSONObject hwData) throws SyMException {
        try{
            Row row = new Row("InvHWComponent");
            row.set("COMPUTER_ID", resourceID);
            row.set("HW_ID", hwID);
            row.set("COMPONENT_STATUS", hwData.optString(String.valueOf(InvObject.getHWStatusPropertyID(classID)),"--"));
            row.set("COMPONENT_DESC", hwData.optString(String.valueOf(InvObject.getHWDescPropertyID(classID)),"--"));
            row.set("DEVICE_ID", deviceID);
                        
            return row;
            
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, "constructInvHWComponentRow", "Exception Occurred while constructing InvHWComponent Row",e);
            throw new SyMException(1001,e);
        }
    }
    
    /**
     * Dispatches to the printer or mapped-disk builder by class, and returns null for any other
     * class.
     */
    private static Row constructObjectRow(JSONObject hwData, Long componentID, int classID) throws SyMException {
        try{
            if(classID == 25){
                return constructPrinterRow(hwData, componentID);
            }else if(classID == 37){
                return constructMappedLogicalDiskRow(hwData, componentID);
            }
            return null;
            
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, "constructObjectRow", "Exception Occurred while constructing Hardware Specific Row",e);
            throw new SyMException(1001,e);
        }
    }
    
    /**
     * Builds an InvPrinter row from WMI data. Missing text fields become "--" and missing flags
     * become false.
     */
    private static Row constructPrinterRow(JSONObject hwData, Long componentID) throws SyMException {
        try{
            Row row = new Row("InvPrinter");
            row.set("COMPONENT_ID", componentID);
            row.set("DRIVER_NAME", hwData.optString(String.valueOf(2502),"--"));
            row.set("PORT_NAME", hwData.optString(String.valueOf(2503),"--"));
            
            String value = hwData.optString(String.valueOf(2504),"0");
            // StringUtils.isNumeric accepts only digits. An empty string, a sign or a decimal
            // point fails, so "600" stays while "-1" and "" become 0.
            if(!StringUtils.isNumeric(value)){
                value = "0";
            }
            row.set("HORIZONTAL_RESOLUTION", Integer.parseInt(value));
            
            value = hwData.optString(String.valueOf(2505),"0");
            if(!StringUtils.isNumeric(value)){
                value = "0";
            }
            row.set("VERTICAL_RESOLUTION", Integer.parseInt(value));
            row.set("LOCATION", hwData.optString(String.valueOf(2506),"--"));
            
            // A missing or non-numeric state falls back to 13, and a missing or non-numeric status
            // to 2.
            value = hwData.optString(String.valueOf(2507),"13");
            if(!StringUtils.isNumeric(value)){
                value = "13";
            }
            row.set("PRINTER_STATE", Integer.parseInt(value));
            
            value = hwData.optString(String.valueOf(2508),"2");
            if(!StringUtils.isNumeric(value)){
                value = "2";
            }
            row.set("PRINTER_STATUS", Integer.parseInt(value));
            
            value = hwData.optString(String.valueOf(2509),"false");
            // A flag is true only for "true" in any case.
            row.set("IS_SHARED_PRINTER", value.equalsIgnoreCase("true") ? Boolean.TRUE : Boolean.FALSE);
            row.set("SERVER_NAME", hwData.optString(String.valueOf(2510),"--"));
            
            value = hwData.optString(String.valueOf(2513),"false");
            row.set("DEFAULT", value.equalsIgnoreCase("true") ? Boolean.TRUE : Boolean.FALSE);
            row.set("COMMENT", hwData.optString(String.valueOf(2514),"--"));
            
            value = hwData.optString(String.valueOf(2515),"false");
            row.set("LOCAL", value.equalsIgnoreCase("true") ? Boolean.TRUE : Boolean.FALSE);
            value = hwData.optString(String.valueOf(2516),"false");
            row.set("NETWORK", value.equalsIgnoreCase("true") ? Boolean.TRUE : Boolean.FALSE);
            
            return row;
            
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, "constructPrinterRow", "Exception Occurred while constructing Printer Row",e);
            throw new SyMException(1001,e);
        }
    }
    
    /**
     * Builds an InvMappedLogicalDisk row from WMI data. Missing text becomes "--", the persistence
     * flag defaults to true, and sizes that are missing or non-numeric become 0 bytes.
     */
    private static Row constructMappedLogicalDiskRow(JSONObject hwData, Long componentID) throws SyMException {
        try{
            Row row = new Row("InvMappedLogicalDisk");
            row.set("COMPONENT_ID", componentID);
            row.set("CONNECTION_STATE", hwData.optString(String.valueOf(3702),"--"));
            row.set("DISPLAY_TYPE", hwData.optString(String.valueOf(3704),"--"));
            row.set("ACCESS_MASK", hwData.optString(String.valueOf(3705),"--"));
            
            String value = hwData.optString(String.valueOf(3706),"true");
            row.set("PERSISTENT", value.equalsIgnoreCase("true") ? Boolean.TRUE : Boolean.FALSE);
            
            row.set("PROVIDER_NAME", hwData.optString(String.valueOf(3707),"--"));
            row.set("REMOTE_PATH", hwData.optString(String.valueOf(3708),"--"));
            row.set("RESOURCE_TYPE", hwData.optString(String.valueOf(3709),"--"));
            row.set("USER_NAME", hwData.optString(String.valueOf(3711),"--"));
            // DEVICE_ID here is read from property 3716.
            row.set("DEVICE_ID", hwData.optString(String.valueOf(3716),"--"));
            row.set("FILE_SYSTEM", hwData.optString(String.valueOf(3713),"--"));
            
            value = hwData.optString(String.valueOf(3714),"0");
            if(!StringUtils.isNumeric(value)){
                value = "0";
            }
            row.set("FREE_SPACE", Long.parseLong(value));
            
            // The GB value is the byte count divided by 1073741824 and rounded to two decimals.
            // For example, 5368709120 bytes give 5.0 and 0 gives 0.0.
            double totalSize_B=new Double(value);
            double totalSize_GB = totalSize_B/(1024*1024*1024);
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');
            DecimalFormat df = new DecimalFormat("#.##", otherSymbols);
            totalSize_GB=Double.valueOf(df.format(totalSize_GB));
            row.set("FREE_SPACE_GB", totalSize_GB);
            
            value = hwData.optString(String.valueOf(3715),"0");
            if(!StringUtils.isNumeric(value)){
                value = "0";
            }
            row.set("SIZE", Long.parseLong(value));
            
            totalSize_B=new Double(value);
            totalSize_GB = totalSize_B/(1024*1024*1024);
            otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');
            df = new DecimalFormat("#.##", otherSymbols);
            totalSize_GB=Double.valueOf(df.format(totalSize_GB));
            row.set("SIZE_GB", totalSize_GB);
            
            return row;
            
        }catch(Exception e){
            SyMLogger.error(logger, sourceClass, "constructMappedLogicalDiskRow", "Exception Occurred while constructing Mapped Logical Disk Row",e);
            throw new SyMException(1001,e);
        }
    }
}
