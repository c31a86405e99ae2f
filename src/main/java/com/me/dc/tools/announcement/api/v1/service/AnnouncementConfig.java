/*
 * Converts one announcement's form fields into persistence rows and back. setConfigProps keeps the
 * incoming field map on an instance. getDataObject later casts each element of the array it is
 * given back to this class, reads those kept maps, and adds a ConfigDataItem row plus an
 * AnnouncementToolConfig row per element to a DataObject that must already hold a ConfigData row.
 * populateConfigDetails goes the other way and turns AnnouncementToolConfig rows into a map of
 * display strings. Times travel as "dd-MM-yyyy, HH:mm" text in the maps and as epoch seconds in
 * the rows.
 */
package com.me.dc.tools.announcement.api.v1.service;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.tools.AnnouncementUtil;
import com.adventnet.sym.start.util.DateTime;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.announcement.api.v1.model.AnnouncementCollection;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AnnouncementConfig implements AnnouncementCollection {
	
	private static Logger logger = Logger.getLogger("AnnouncementConfig");
	public static final String TOOL_DETAILS = "toolDetails"; 
	
	/**
	 * Field map kept by setConfigProps; getDataObject reads it directly off other instances, so it
	 * must be set before those instances are passed in.
	 */
	private LinkedHashMap toolDetails;
	
	/**
	 * Rejects an empty map with CONFIG_FORM_INPUT_MISSING; props is not read, and a null map fails
	 * on isEmpty with a NullPointerException.
	 */
	public void setConfigProps(LinkedHashMap configHash, Properties props) throws DCAPIException {
		if(configHash.isEmpty()){
			logger.log(Level.SEVERE,"Config Input fields missing for Scheduler Config...");
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING,"dc.config.errormsg.input_missing" , new String[]{});
		}
		
		this.toolDetails = (configHash.isEmpty()) ? null : configHash;
	}
	
	public DataObject getDataObject(AnnouncementCollection configDetails[],DataObject dataObject) throws SyMException, DataAccessException {
			try {
				int length = configDetails.length;
				boolean isSAS = CustomerInfoUtil.isSAS();
				for (int j = 0; j < length; j++) {
					// Every element links its ConfigDataItem row to the same CONFIG_DATA_ID, taken
					// from the first ConfigData row, so two elements give two item rows under one
					// ConfigData.
					Row configData = dataObject.getFirstRow("ConfigData");
					Object configDataID = configData.get("CONFIG_DATA_ID");
					Row announcementCfgDataRow = getConfigDataItemRow(configDataID);
					dataObject.addRow(announcementCfgDataRow);
									
					// Every array element must be an AnnouncementConfig; any other
					// AnnouncementCollection type throws ClassCastException, which the catch below
					// wraps.
					AnnouncementConfig announcementConfig = (AnnouncementConfig) configDetails[j];
					LinkedHashMap toolsDetails = announcementConfig.toolDetails;
					// repeatFrequency must be present as numeric text; a missing or non-numeric
					// value ends the whole build as SyMException 1001.
					Integer repeatFrequency = Integer.valueOf((String)toolsDetails.get("repeatFrequency"));
					String endDate = (String) toolsDetails.get("endTime");
							
					long startTime = 0;
					// The non-SAS branch parses with a new SimpleDateFormat, so the text is read
					// in the JVM default time zone; the SAS branch hands the same pattern to
					// AnnouncementUtil.
					if (isSAS) {
					   startTime = AnnouncementUtil.dateInLonginUserTimeZone((String)toolsDetails.get("startTime"), "dd-MM-yyyy, HH:mm");
					} else {
					   startTime = new SimpleDateFormat("dd-MM-yyyy, HH:mm").parse((String)toolsDetails.get("startTime")).getTime();
					}
					
					Row atcRow = new Row("AnnouncementToolConfig");
					atcRow.set("ANNOUNCEMENT_HEADING", toolsDetails.get("title"));  
					atcRow.set("USER_ID", toolsDetails.get("userID")); 
			        atcRow.set("DESCRIPTION", toolsDetails.get("message"));  
			        atcRow.set("CONFIG_DATA_ITEM_ID", announcementCfgDataRow.get("CONFIG_DATA_ITEM_ID")); 
			        // Milliseconds become whole seconds, e.g. 1700000000123 ms is stored as
			        // 1700000000; populateConfigDetails multiplies by 1000 on the way back.
			        atcRow.set("START_TIME", startTime / 1000);  
			        atcRow.set("REPEAT_FREQUENCY", repeatFrequency);  
			        atcRow.set("ANNOUNCEMENT_ACTION", 1);
				    // END_TIME is set only when endTime is non-empty text; otherwise the row keeps
				    // the table's default.
				    if(endDate != null && !endDate.equals("")){
					   long endTime = 0;
					   if(isSAS){
					       endTime = AnnouncementUtil.dateInLonginUserTimeZone((String) toolsDetails.get("endTime"), "dd-MM-yyyy, HH:mm");
					   } else {
					       endTime = new SimpleDateFormat("dd-MM-yyyy, HH:mm").parse(endDate).getTime();
					   }
				       atcRow.set("END_TIME", endTime / 1000);
				    }
				    // repeatDuration is read only when repeatFrequency is 2 and is ignored for
				    // other frequencies.
				    if (repeatFrequency.intValue() == 2) {
				       Integer repeatDuration = Integer.parseInt((String)toolsDetails.get("repeatDuration"));
				       atcRow.set("REPEAT_DURATION",repeatDuration);  
				     }
				     dataObject.addRow(atcRow);
				 }
			}
			 catch (Exception e) {
					// Parse failures, missing keys and cast errors all arrive here and leave as
					// SyMException 1001 with the cause attached.
					logger.log(Level.WARNING, "Caught exception while constructing DO for Announcement Configuration.",e);
					throw new SyMException(1001, e);
			}
				logger.log(Level.INFO, "Config DO constructed Announcement Configuration...");
				return dataObject;
	}
	
	/**
	 * Returns an empty map for an empty DataObject. The same keys are overwritten for each
	 * AnnouncementToolConfig row, so with several rows the map holds the last row's values.
	 */
	public LinkedHashMap populateConfigDetails(DataObject dataObject) throws SyMException, DataAccessException {
			LinkedHashMap taskDetailsHash = new LinkedHashMap();
			boolean isSAS = CustomerInfoUtil.isSAS();
			 try{
				   if(!dataObject.isEmpty()){
						 Locale locale = ApiFactoryProvider.getAuthUtilAccessAPI().getUserLocale();
						 TimeZone timeZone =  ApiFactoryProvider.getAuthUtilAccessAPI().getUserTimeZone();
				       
						Iterator rows = dataObject.getRows("AnnouncementToolConfig");
				     	    	 while(rows.hasNext())
				             {
				     	    		 Row row = (Row) rows.next();
				        		 	 long startTime = (long) row.get("START_TIME");
				        		 	 taskDetailsHash.put("title", (String) row.get("ANNOUNCEMENT_HEADING"));
				        		 	 taskDetailsHash.put("message", (String) row.get("DESCRIPTION"));  
				        		 	 if(isSAS){
				                          taskDetailsHash.put("startTime",Utils.getTime(startTime * 1000,"dd-MM-yyyy, HH:mm", locale, timeZone));
				                     }else {
				                          taskDetailsHash.put("startTime",DateTime.longdateToString(startTime * 1000,"dd-MM-yyyy, HH:mm"));
				                     }
				                     taskDetailsHash.put("repeatFrequency", (Integer) row.get("REPEAT_FREQUENCY"));
				        		 	 // A stored REPEAT_DURATION of 0 is reported as 10; any other
				        		 	 // value passes through unchanged.
				        		 	 taskDetailsHash.put("repeatDuration", ((Integer) row.get("REPEAT_DURATION")) == 0 ? 10 : row.get("REPEAT_DURATION"));
				        		 	 Long endTime = (Long) row.get("END_TIME");
				 					// An END_TIME of -1 means no end time, and the endTime key is
				 					// then left out.
				 					if (endTime != -1) { 
				 						if(isSAS){
				 						        taskDetailsHash.put("endTime",Utils.getTime(endTime * 1000,"dd-MM-yyyy, HH:mm", locale, timeZone));
                                                   }else {
                                                        taskDetailsHash.put("endTime",DateTime.longdateToString(endTime * 1000,"dd-MM-yyyy, HH:mm"));
                                                  }
				 					}
				             }
				     	  }
					        return taskDetailsHash;
				 } catch (Exception ex) {
					logger.log(Level.WARNING, "Caught DataAccessException while populating DO for Announcement Configuration.", ex);
					throw new SyMException(1001, ex);
				}
	}	
	
	/**
	 * Builds an unsaved ConfigDataItem row under the given ConfigData id; every item built here
	 * gets EXECUTION_ORDER 0.
	 */
	private Row getConfigDataItemRow(Object configDataID)
	{
			Row cdiRow = new Row("ConfigDataItem");
			cdiRow.set("CONFIG_DATA_ID", configDataID);
			cdiRow.set("EXECUTION_ORDER", 0);
			return cdiRow;
	}
	
}
