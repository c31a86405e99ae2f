/*
 * Reads and writes each customer's help desk settings in the HelpDeskSettings table and keeps a
 * cached image type per customer in step with them. It also looks up module email addresses and
 * copies agent post-install and tray-icon settings into requests or storage. A save flows from
 * setHelpDeskProps, which fills defaults and builds a Properties map, into
 * addOrUpdateHelpDeskSettings. That method resolves the customer's settings id, inserts or updates
 * the single row through constructHelpDeskSettingsRow, and refreshes the cache key
 * "IMAGE_TYPE_"+customerId. Reads go through getHelpDeskSettings, which copies every column of the
 * first matching row into Properties. The bulk methods loop over customers, rebuild each one's
 * settings from stored values or fixed defaults, save them and switch on the help desk request
 * menu.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.mailmanager.MailerUtils;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class SettingsUtil extends com.me.devicemanagement.framework.webclient.settings.SettingsUtil{
	/**
	 * Fallback image type, used when nothing is cached or stored for a customer and when a caller
	 * passes an empty value.
	 */
	public static final String DEFAULT_IMAGE_TYPE="png";
	/**
	 * Video type given to customers with no stored settings; the bulk setters replace it with "1"
	 * when CustomerInfoUtil reports isMSP.
	 */
	public static final String DEFAULT_VIDEO_TYPE="2";
	private static Logger actionLogger = Logger.getLogger("PatchActionLogger");
	static final String HELP_DESK_MODULE_NAME = "HELP_DESK";
	
	/**
	 * Resolves the image type from the cache, then from the stored settings, then "png"; the
	 * customerId request parameter must parse as a Long. A failure before the cache lookup returns
	 * "png". A failure while reading stored settings after a cache miss returns null, because the
	 * miss already set imageType to null.
	 */
	public static String getImageType(HttpServletRequest request){
		String imageType  = DEFAULT_IMAGE_TYPE;
		try{
				// The cache key holds one IMAGE_TYPE per customer.
				Long customerId = new Long(request.getParameter("customerId"));
				// For customer 5 the key read here is "IMAGE_TYPE_5".
				imageType = (String)CacheManager.getCacheRepository().getFromCache("IMAGE_TYPE_"+customerId);
			if(imageType == null){
				imageType = SettingsUtil.getHelpDeskSettings(customerId).getProperty("IMAGE_TYPE");
				if(imageType == null){
					imageType = DEFAULT_IMAGE_TYPE;
				}
				ArrayList tableNames = new ArrayList();
				tableNames.add("HelpDeskSettings");
				// The resolved value is cached even when it is the default, so later calls for
				// this customer skip the database while the entry exists.
				CacheManager.getCacheRepository().addToCache("IMAGE_TYPE_"+customerId,String.valueOf(imageType),tableNames);
			}
		}catch(Exception ex){
			logger.log(Level.WARNING,"getsubjectPrefix Exception :"+ex);
		}
	
		return imageType;
	}
	
	/**
	 * Writes the new type into the customer's cache entry only when nothing is cached or the
	 * cached value differs ignoring case; errors are logged and swallowed so a settings save never
	 * fails on this step.
	 */
	public static void updateChacheImageType(Long customerId, String newImageType){
		try{
				String oldImageType = (String) CacheManager.getCacheRepository().getFromCache("IMAGE_TYPE_"+customerId);
				if(oldImageType == null || !oldImageType.equalsIgnoreCase(newImageType)){
					ArrayList tableNames = new ArrayList();
					tableNames.add("HelpDeskSettings");
					CacheManager.getCacheRepository().addToCache("IMAGE_TYPE_"+customerId,String.valueOf(newImageType),tableNames);
				}
		}catch(Exception ex){
			logger.log(Level.WARNING,"getsubjectPrefix Exception :"+ex);
		}
	
	}
	
	
	/**
	 * Prefers an explicit imageType request parameter and otherwise falls back to getImageType.
	 * The value must pass FileUploadUtil.hasVulnerabilityInFileName and wholly match bmp, png, jpg
	 * or jpeg, else null is returned. Pattern.matches is case-sensitive and needs a whole-string
	 * match, so "PNG" or "png2" give null. A null from getImageType passes straight through.
	 */
	public static String getAgentImageType(HttpServletRequest request){
	       String imageType = request.getParameter("imageType");
	       if(imageType == null) {
	       	   imageType = getImageType(request);
	       }
	       if ((imageType != null && FileUploadUtil.hasVulnerabilityInFileName(imageType)) || (imageType != null && !Pattern.matches("bmp|png|jpg|jpeg",imageType))) {
	             logger.log(Level.WARNING,"getAgentImageType : contains vulnerability in file name . Image File Type Name:{0}", new Object[]{imageType});
	             return null;
	       }
	       return imageType;
	}
	
	
	/**
	 * Reads SUBJECT_PREFIX straight from the stored settings with no caching; a missing row,
	 * missing parameter or any failure gives null.
	 */
	public static String getsubjectPrefix(HttpServletRequest request){
		String subjectPrefix	 = null;
		try{
			Long customerId = new Long(request.getParameter("customerId"));
			subjectPrefix = SettingsUtil.getHelpDeskSettings(customerId).getProperty("SUBJECT_PREFIX");
		}catch(Exception ex){
			logger.log(Level.WARNING,"getsubjectPrefix Exception :"+ex);
		}
	
		return subjectPrefix;
	}
	
	
	/**
	 * This method is used to add/update the help desk settings
	 * @exception SyMException
	 */
	public static void addOrUpdateHelpDeskSettings(Properties props) throws SyMException{
		try{
			// CUSTOMER_ID must be stored as a Long object; setHelpDeskProps puts a boxed long,
			// which satisfies this cast.
			Long customerId =(Long)props.get("CUSTOMER_ID");
			Long settingsId = AgentSettingsUtil.getSettingsIDForCust(customerId);
			// SETTINGS_ID is placed into props so constructHelpDeskSettingsRow writes it into a
			// newly created row.
			props.put("SETTINGS_ID", settingsId);
			Criteria criteria = new Criteria(Column.getColumn("HelpDeskSettings","SETTINGS_ID") ,settingsId,0);
			DataObject dataObject = getHelpDeskSettingsDO(criteria);
			Row helpDeskSettingsRow = null;
			// No row for this settings id means a fresh row is built and added. Otherwise the
			// first existing row is overwritten field by field, and columns whose props value is
			// absent keep their stored values.
			if (dataObject.isEmpty()) {
				helpDeskSettingsRow = new Row("HelpDeskSettings");
				helpDeskSettingsRow = constructHelpDeskSettingsRow(helpDeskSettingsRow, props);
				dataObject.addRow(helpDeskSettingsRow);
				SyMUtil.getPersistence().add(dataObject);
			}
			else {
				helpDeskSettingsRow = dataObject.getFirstRow("HelpDeskSettings");
				helpDeskSettingsRow = constructHelpDeskSettingsRow(helpDeskSettingsRow, props);
				dataObject.updateRow(helpDeskSettingsRow);
				SyMUtil.getPersistence().update(dataObject);  
			}
			// The cache is refreshed from the saved row rather than from props, so it matches the
			// stored image type even when props had no IMAGE_TYPE.
			updateChacheImageType(customerId, (String)helpDeskSettingsRow.get("IMAGE_TYPE"));
			// EMAIL_SUFFIX is masked in props only after the row is saved, so the database keeps
			// the full value while the log lines below print the masked one.
			if(props.get("EMAIL_SUFFIX")!=null){
				MailerUtils.getInstance();
				props.put("EMAIL_SUFFIX",MailerUtils.getMaskedEmailId(props.get("EMAIL_SUFFIX").toString()));
			}
			logger.log(Level.INFO, "HelpDeskSettings row updated successfully for the given props: "+props);

	     logger.log(Level.INFO, "successfully for the given props: "+props);		
		}
		catch(Exception ex){			
			logger.log(Level.SEVERE, "Caught exception while add/update of agent settings. Given props: "+props, ex);
			// Any failure, including a missing or non-numeric limit in
			// constructHelpDeskSettingsRow, is rethrown as SyMException code 1002 with the
			// original cause attached.
			throw new SyMException(1002,ex.getMessage(),ex);
		}
	}

	/**
	 * EMAIL_SUFFIX and ENABLE_FROM_ADDR are set only when present and non-empty. SUBJECT_PREFIX,
	 * SETTINGS_ID, IMAGE_TYPE and DISCLAIMER_INFO are set whenever present, even if empty. An
	 * update therefore keeps earlier values for any key props lacks.
	 */
	private static Row constructHelpDeskSettingsRow(Row helpDeskSettingsRow, Properties props) throws Exception{
		String emailSuffix = props.getProperty("EMAIL_SUFFIX");
		if( emailSuffix != null && !emailSuffix.equals("") ) {
			helpDeskSettingsRow.set("EMAIL_SUFFIX", emailSuffix );
		}
		String subjectPrefix = props.getProperty("SUBJECT_PREFIX");
		if (subjectPrefix != null) {
			helpDeskSettingsRow.set("SUBJECT_PREFIX",subjectPrefix);
		}
		Long settingsId =(Long) props.get("SETTINGS_ID");
		if (settingsId != null){
			helpDeskSettingsRow.set("SETTINGS_ID", settingsId );
		}
		// IMAGE_TYPE and DISCLAIMER_INFO are read with get and a cast, so a non-String value under
		// either key throws ClassCastException.
		String imageType = (String) props.get("IMAGE_TYPE");
		if (imageType != null){
			helpDeskSettingsRow.set("IMAGE_TYPE", imageType );
		}
		String disclaimerInfo = (String) props.get("DISCLAIMER_INFO");
		if (disclaimerInfo != null){
			helpDeskSettingsRow.set("DISCLAIMER_INFO", disclaimerInfo );
		}
		String enableFromAddr = props.getProperty("ENABLE_FROM_ADDR");
		if (enableFromAddr != null && !enableFromAddr.isEmpty()) {
			helpDeskSettingsRow.set( "ENABLE_FROM_ADDR", enableFromAddr );
		}
		// The three numeric fields are unguarded: each must be present and parse as an int, e.g.
		// "10" becomes 10. A null or "" makes Integer.valueOf throw NumberFormatException, which
		// fails the whole save.
		int videoType = Integer.valueOf(props.getProperty("VIDEO_TYPE"));
		helpDeskSettingsRow.set("VIDEO_TYPE",videoType);
		int video_max_age = Integer.valueOf(props.getProperty("MAX_LIMIT"));
		helpDeskSettingsRow.set("MAX_LIMIT",video_max_age);
		int attach_limit = Integer.valueOf(props.getProperty("ATTACH_LIMIT"));
		helpDeskSettingsRow.set("ATTACH_LIMIT",attach_limit);
		return helpDeskSettingsRow;
	}
	
		/**
	 * This method is used to get a row of the HelpDeskSettings Table.
	 * @return a data object of HelpDeskSettings table.
	 * @throws Exception
	 */
	private static DataObject getHelpDeskSettingsDO( Criteria criteria) throws Exception {
		// Selects every HelpDeskSettings column for rows matching the caller's criteria; both
		// callers in this class filter on SETTINGS_ID.
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("HelpDeskSettings"));
      query.addSelectColumn(new Column("HelpDeskSettings", "*"));
		query.setCriteria(criteria);		
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		return dataObject;
	}
	
	/**
	 * This method is used to get the help desk settings from DataBase
	 * @exception SyMException
	 */
	public static Properties getHelpDeskSettings(Long customerId) throws SyMException{
		logger.log(Level.INFO,"Inside getHelpDeskSettings for customerId : "+customerId);
		Properties props = new Properties();
		try{
			// Settings are keyed by the id AgentSettingsUtil maps the customer to, not by the
			// customer id itself.
			Long settingsId = AgentSettingsUtil.getSettingsIDForCust(customerId);
			Criteria criteria = new Criteria(Column.getColumn("HelpDeskSettings","SETTINGS_ID") ,settingsId,0);
			DataObject dataObject= getHelpDeskSettingsDO(criteria);			
			// When no row exists, props is returned empty; the bulk setters test isEmpty to choose
			// between stored values and defaults.
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("HelpDeskSettings");
				if(row != null){
					List colList = row.getColumns();
					Iterator colIter = colList.iterator();
					while(colIter.hasNext()){
						String colName = (String)colIter.next();
						// Properties is a Hashtable, so a column holding null makes put throw
						// NullPointerException, which surfaces as SyMException 1002.
						props.put(colName,row.get(colName));
					}
				}
			}
		}catch(Exception ex){
			logger.log(Level.WARNING,"Exception while getting help desk settings from " +
					"HelpDeskSettings" + " table:",ex);
			throw new SyMException(1002,ex);
		}
		logger.log(Level.FINEST,"props : "+props);
		return props;		
	}
	
	/**
	 * This method is used to get the Email Address for a given module.
	 * @param moduleName for which the Email Address is requested for.
	 * @return the Email Address configured for the given module.
	 * @exception SyMException
	 */
	public static String getEmailAddress(String moduleName,Long customerId) throws SyMException{	
		logger.log(Level.INFO,"Inside getEmailAddress, moduleName : "+moduleName+" customerId : "+customerId);
		String emailAddr = null;
		try{
			Criteria criteria =  new Criteria(Column.getColumn("EMailAddr","MODULE") ,moduleName,0,false);
			// With a null customerId no customer filter is added, so addresses for the module
			// across all customers are collected.
			if(customerId != null){
				Criteria custCrit =  new Criteria(Column.getColumn("EMailAddrToCustRel","CUSTOMER_ID") ,customerId,0);
				criteria = criteria.and(custCrit);
			}
			DataObject emailDetails = getEmailDO(criteria);
			if(!emailDetails.isEmpty()){
				// Rows are joined in iteration order into one comma-separated string, e.g.
				// "first@host" and "second@host" give "first@host,second@host"; no rows gives
				// null.
				Iterator it = emailDetails.getRows("EMailAddr");
				while(it.hasNext()){
					Row row = (Row)it.next();
					String email = (String)row.get("EMAIL_ADDR");
					if(emailAddr == null){
						emailAddr = email;
					}else{
						emailAddr += ","+email;
					}
				}
			}
		}catch(DataAccessException ex){
			// DataAccessException maps to code 1001; any other exception maps to 1002.
			logger.log(Level.WARNING,"DataAccessException while getting Email Address for module "+moduleName,ex);
			throw new SyMException(1001,ex);
		}catch(Exception ex){
			logger.log(Level.WARNING,"Exception while getting Email Address for module "+moduleName,ex);
			throw new SyMException(1002,ex);
		}
		return emailAddr;
	}
	
	
	
	public static DataObject getEmailDO( Criteria criteria ) throws SyMException{
		try{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("EMailAddr"));
			// The join on EMAIL_ADDR_ID lets the caller's criteria filter on
			// EMailAddrToCustRel.CUSTOMER_ID as well as on EMailAddr columns.
			Join join = new Join("EMailAddr", "EMailAddrToCustRel",
										new String[]{"EMAIL_ADDR_ID"},
										new String[]{"EMAIL_ADDR_ID"}, 2);
			sq.addJoin(join);
			sq.addSelectColumn(new Column(null, "*"));
			sq.setCriteria(criteria);
		
			DataObject emailDO = SyMUtil.getPersistence().get(sq);
			
			return emailDO;
		}catch(Exception ex){
			logger.log(Level.WARNING,"Exception while getting EMailAddr DO :",ex);
			throw new SyMException(1002,ex);
		}
		
	}	
	
	/**
	 * Copies eight post-install flags for the request's customer into request attributes as "true"
	 * or "false" strings, using fixed defaults when no settings exist. Each stored flag must be
	 * present: a missing key makes toString throw NullPointerException, which is logged and
	 * rethrown.
	 */
	public static void getAgentPostInstallSettings(HttpServletRequest request) throws Exception {	 
		String sourceMethod = "getAndSetAgentPostInstallSettings" ;
		try {
			Long customerId = MSPWebClientUtil.getCustomerID(request);
			Properties instProps = AgentSettingsUtil.getAgentPostInstSettings(customerId);
			if(instProps != null){
				Boolean patchScan = (Boolean)instProps.get("PATCH_SCAN");
				request.setAttribute("PATCH_SCAN",patchScan.toString());
				Boolean invScan =  (Boolean)instProps.get("INVENTORY_SCAN");
				request.setAttribute("INVENTORY_SCAN",invScan.toString());
				Boolean enableHttps =  (Boolean)instProps.get("ENABLE_HTTPS");
				request.setAttribute("ENABLE_HTTPS",enableHttps.toString());	
				Boolean hideUninstall = (Boolean)instProps.get("HIDE_UNINSTALL");
				request.setAttribute("HIDE_UNINSTALL",hideUninstall.toString());
				Boolean serviceProtect = (Boolean)instProps.get("SERVICE_PROTECT");
				request.setAttribute("SERVICE_PROTECT",serviceProtect.toString());
				Boolean enableCheckSum = (Boolean)instProps.get("ENABLE_CHECKSUM");
				request.setAttribute("ENABLE_CHECKSUM",enableCheckSum.toString());
				Boolean enableWOLSettings = (Boolean)instProps.get("ENABLE_WOL_SETTINGS");
				request.setAttribute("ENABLE_WOL_SETTINGS",enableWOLSettings.toString());
				Boolean autoSaveIpChange = (Boolean)instProps.get("AUTO_SAVE_IP_CHANGE");
				request.setAttribute("AUTO_SAVE_IP_CHANGE", autoSaveIpChange.toString());
			}else{
				// With no stored settings, scans, checksum and auto IP save default on, while
				// HTTPS, WOL, hide uninstall and service protection default off.
				request.setAttribute("PATCH_SCAN","true");
				request.setAttribute("INVENTORY_SCAN","true");
				request.setAttribute("ENABLE_HTTPS","false");	
				request.setAttribute("ENABLE_WOL_SETTINGS","false");
				request.setAttribute("HIDE_UNINSTALL","false");
				request.setAttribute("SERVICE_PROTECT","false");
				request.setAttribute("ENABLE_CHECKSUM","true");
				request.setAttribute("AUTO_SAVE_IP_CHANGE", "true");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while getting AgentPostInstSettings: ", ex);
			throw ex;
		}
	}
	
	 /**
	  * Builds the map addOrUpdateHelpDeskSettings expects and saves it, logging and swallowing any
	  * failure so callers never see an exception.
	  */
	 public static void setHelpDeskProps(String emailSuffix,String subjectPrefix,String imageType,long customerId ,String enableFromAddr,String videotype,String maxAge, String attachlimit, String gdprMsg) {
         try {
                 Properties helpDeskProps=new Properties();
                 if (emailSuffix == null || emailSuffix.equals("")) {
                         // An empty suffix is stored as "--". This passes the non-empty check in
                         // constructHelpDeskSettingsRow, so the stored suffix is replaced rather
                         // than kept.
                         emailSuffix = "--";
                 }
                 if(imageType == null || imageType.equals("")){
                 	imageType = SettingsUtil.DEFAULT_IMAGE_TYPE;
                 }
                 helpDeskProps.setProperty("EMAIL_SUFFIX",emailSuffix);
                 // Properties rejects null values, so a null subjectPrefix, enableFromAddr,
                 // videotype, maxAge, attachlimit or gdprMsg throws NullPointerException here, and
                 // nothing is saved.
                 helpDeskProps.setProperty("SUBJECT_PREFIX",subjectPrefix);
                 helpDeskProps.setProperty("IMAGE_TYPE",imageType);
                 helpDeskProps.setProperty("ENABLE_FROM_ADDR",enableFromAddr);
                 helpDeskProps.put("CUSTOMER_ID",customerId);
                 // The numeric values go in as strings because constructHelpDeskSettingsRow reads
                 // them with getProperty and parses them itself.
                 helpDeskProps.put("VIDEO_TYPE",videotype);
                 helpDeskProps.put("MAX_LIMIT",maxAge);
                 helpDeskProps.put("ATTACH_LIMIT",attachlimit);
                 helpDeskProps.put("DISCLAIMER_INFO",gdprMsg);
                 SettingsUtil.addOrUpdateHelpDeskSettings(helpDeskProps);
                 logger.log(Level.INFO, "Successfully saved the help desk settings in HelpDeskSettingsAction");
               
         } catch (Exception e) {
                 logger.log(Level.WARNING, "Problem while setting Help Desk Property", e);
         }
	 }
	 
	 /**
	  * Always saves SHOW_SEND_REQ_MENU from showHelpDesk. When the help desk is shown while the
	  * stored tray icon is off, it also turns on tray icon, config menu and welcome message, and
	  * passes the props through getAgentTrayIconSettings for the product type. Returns the
	  * localized success message, with a tray-icon notice in that case, or "" if anything fails.
	  */
	 public static String updateAgentSettings(long customerId, boolean showHelpDesk) {
		 String helpDeskMsg = "";
		 try {
			 Properties agentProps = new Properties();
  	 		 agentProps.put("CUSTOMER_ID",customerId);
	 		 agentProps.setProperty("SHOW_SEND_REQ_MENU",String.valueOf(showHelpDesk));
	 		 Boolean showAgentTrayIcon = null;
		 	Properties agentSettings = AgentSettingsUtil.getAgentSettings(customerId);
			if(agentSettings != null){
				showAgentTrayIcon = (Boolean)agentSettings.get("SHOW_AGENT_TRAYICON");
			     		// Unboxing throws NullPointerException when SHOW_AGENT_TRAYICON is absent;
			     		// the catch then leaves the message empty and nothing is saved.
			     		if(showAgentTrayIcon == false && showHelpDesk == true) {
			     			agentProps.setProperty("SHOW_AGENT_TRAYICON","true");
	 					agentProps.setProperty("SHOW_CONFIG_MENU","true");
	 					agentProps.setProperty("SHOW_WELCOME_MESSAGE","true");
	 					DCLicenseHandler dclh =  DCLicenseHandler.getInstance();
	                                         String productType= dclh.getProductType();
	                                         agentProps = AgentSettingsUtil.getAgentTrayIconSettings(productType,agentProps);
			     		}
			}
			AgentSettingsUtil.addOrUpdateAgentSettings(agentProps);
			logger.log(Level.INFO, "Successfully saved the agent settings in HelpDeskSettingsAction");
			helpDeskMsg = I18N.getMsg("dc.admin.Helpdesk.Help_desk_updated_success");
			// showAgentTrayIcon stays null when the customer has no agent settings, hence the null
			// check before unboxing.
			if(showAgentTrayIcon != null && showAgentTrayIcon == false && showHelpDesk == true) {
				helpDeskMsg += I18N.getMsg("dc.admin.Helpdesk.Agent_tray_icon_displayed");
			} 
		} catch(Exception e) {
			logger.log(Level.WARNING,"Problem while setting HElp Desk Property",e);
		}
		return helpDeskMsg;
		 
	 }
	 /**
	  * Sets SCAN_MODE to "1" for true or "0" for false on WMIClass rows whose CLASS_ID equals
	  * sWMIClassID, in a single update query; failures become SyMException 1002.
	  */
	 public static void setWMIClassesScanMode(String sWMIClassID, boolean bScanMode) throws SyMException {
			try {
				String sScanMode = "0";
				if(bScanMode) {
					sScanMode = "1";
				}
				UpdateQuery upDateQuery = new UpdateQueryImpl("WMIClass");
				Criteria criteria = new Criteria(new Column("WMIClass","CLASS_ID"),sWMIClassID,0) ;
				upDateQuery.setCriteria(criteria);
				upDateQuery.setUpdateColumn("SCAN_MODE",sScanMode);
				SyMUtil.getPersistence().update(upDateQuery);
				logger.log(Level.INFO, "WMIClass scan mode updated successfully");
			}
			catch(Exception ex){
				logger.log(Level.SEVERE, "Caught exception while updating WMIClass Scan Mode value", ex);
				throw new SyMException(1002,ex.getMessage(),ex);
			}
		}
	 /**
	  * For each customer from getCxIdNameListByScope(0), rebuilds help desk settings from stored
	  * values or defaults, saves them, then calls updateAgentSettings with the help desk shown. An
	  * exception from getHelpDeskSettings ends the loop for all remaining customers. Failures
	  * inside setHelpDeskProps and updateAgentSettings are swallowed per customer.
	  */
	 public static void setHelpDeskPropsForAllCustomer() {
         try {
        	 	ArrayList arrAllCustomersList  = CustomerInfoUtil.getInstance().getCxIdNameListByScope(0);
			Iterator allCustomersListIterator = arrAllCustomersList.iterator();
			 while(allCustomersListIterator.hasNext())
			 {
				 String subjectPrefixDB = "";
				 String emailSuffixDB = "";
				 String imageTypeDB = SettingsUtil.DEFAULT_IMAGE_TYPE;
				 String enableFromAddrDB = "";
				String subjectPrefix = "";
				String emailSuffix = "";
				String imageType = ""; 
				String enableFromAddr = "";
				String videotype = "";
				String maxAge = "";
				String attachLimit = "";
				String gdprText = "";

				HashMap hmCustomerDetails = (HashMap) allCustomersListIterator.next();
				Long customerId = (Long) hmCustomerDetails.get("CUSTOMER_ID");
				Properties helpdeskProps = SettingsUtil.getHelpDeskSettings(customerId);

				if (!helpdeskProps.isEmpty()) {
					subjectPrefixDB = (String)helpdeskProps.get("SUBJECT_PREFIX");
					emailSuffixDB = (String)helpdeskProps.get("EMAIL_SUFFIX");
					imageTypeDB = (String)helpdeskProps.get("IMAGE_TYPE");
					enableFromAddrDB = String.valueOf(helpdeskProps.get("ENABLE_FROM_ADDR"));
					videotype = String.valueOf(helpdeskProps.get("VIDEO_TYPE"));
					maxAge = String.valueOf(helpdeskProps.get("MAX_LIMIT"));
					attachLimit = String.valueOf(helpdeskProps.get("ATTACH_LIMIT"));
					gdprText = String.valueOf(helpdeskProps.get("DISCLAIMER_INFO"));

				       }
				else {
					// A customer with no stored row gets fixed defaults: this prefix, png, video
					// type 2 (1 under isMSP), limit 2, attachment limit 10 and a disclaimer
					// message key. The email suffix stays "", which setHelpDeskProps turns into
					// "--".
					subjectPrefixDB = "[UEMS]";
					imageTypeDB = SettingsUtil.DEFAULT_IMAGE_TYPE;
					videotype = SettingsUtil.DEFAULT_VIDEO_TYPE;

					boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
					if(isMSP) {
						videotype = "1";
					}
					maxAge = "2";
					attachLimit = "10";
					gdprText = "desktopcentral.admin.helpdeskserver.disclaimerinfo";
				}
				// These guards keep "" instead of null for absent text fields, because
				// setHelpDeskProps cannot put null values into Properties.
				if(subjectPrefixDB != null){
					subjectPrefix = subjectPrefixDB;
				 }
				 if(emailSuffixDB != null ) {
					emailSuffix = emailSuffixDB;
				 }
				 if(imageTypeDB != null) {
					imageType = imageTypeDB;
				 }
				 if(!enableFromAddrDB.equalsIgnoreCase("null")){
					enableFromAddr = enableFromAddrDB;
				}
                 setHelpDeskProps(emailSuffix,subjectPrefix,imageType,customerId,enableFromAddr,videotype,maxAge,attachLimit,gdprText);
                 updateAgentSettings(customerId, true);
                 }
                 logger.log(Level.INFO, "Successfully saved the agent settings in HelpDeskSettingsAction");
                 
           } catch (Exception e) {
                 logger.log(Level.WARNING, "Problem while setting HElp Desk Property", e);
         }
         
  }
	 /**
	  * Applies the same per-customer rebuild and save as setHelpDeskPropsForAllCustomer to the
	  * given ids only; an exception from getHelpDeskSettings stops the remaining ids.
	  */
	 public static void setHelpDeskPropsForCustomers(List<Long> customerIds) {
        try {
			for(Long customerId : customerIds)
			 {
				 String subjectPrefixDB = "";
				 String emailSuffixDB = "";
				 String imageTypeDB = SettingsUtil.DEFAULT_IMAGE_TYPE;
				 String enableFromAddrDB = "";
				String subjectPrefix = "";
				String emailSuffix = "";
				String imageType = ""; 
				String enableFromAddr = "";
				String videotype = "";
				String maxAge = "";
				String attachLimit = "";
				String gdprText = "";
				Properties helpdeskProps = SettingsUtil.getHelpDeskSettings(customerId);

				if (!helpdeskProps.isEmpty()) {
					subjectPrefixDB = (String)helpdeskProps.get("SUBJECT_PREFIX");
					emailSuffixDB = (String)helpdeskProps.get("EMAIL_SUFFIX");
					imageTypeDB = (String)helpdeskProps.get("IMAGE_TYPE");
					enableFromAddrDB = String.valueOf(helpdeskProps.get("ENABLE_FROM_ADDR"));
					videotype = String.valueOf(helpdeskProps.get("VIDEO_TYPE"));
					maxAge = String.valueOf(helpdeskProps.get("MAX_LIMIT"));
					attachLimit = String.valueOf(helpdeskProps.get("ATTACH_LIMIT"));
					gdprText = String.valueOf(helpdeskProps.get("DISCLAIMER_INFO"));

				       }
				else {
					subjectPrefixDB = "[UEMS]";
					imageTypeDB = SettingsUtil.DEFAULT_IMAGE_TYPE;
					videotype = SettingsUtil.DEFAULT_VIDEO_TYPE;

					boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
					if(isMSP) {
						videotype = "1";
					}
					maxAge = "2";
					attachLimit = "10";
					gdprText = "desktopcentral.admin.helpdeskserver.disclaimerinfo";
				}
				if(subjectPrefixDB != null){
					subjectPrefix = subjectPrefixDB;
				 }
				 if(emailSuffixDB != null ) {
					emailSuffix = emailSuffixDB;
				 }
				 if(imageTypeDB != null) {
					imageType = imageTypeDB;
				 }
				 if(!enableFromAddrDB.equalsIgnoreCase("null")){
					enableFromAddr = enableFromAddrDB;
				}
                 setHelpDeskProps(emailSuffix,subjectPrefix,imageType,customerId,enableFromAddr,videotype,maxAge,attachLimit,gdprText);
                 updateAgentSettings(customerId, true);
                 }
                 logger.log(Level.INFO, "Successfully saved the agent settings in HelpDeskSettingsAction");
                 
           } catch (Exception e) {
                 logger.log(Level.WARNING, "Problem while setting HElp Desk Property", e);
         }
         
  }
	 
	 /**
	  * Writes only for customers that have agent settings with the tray icon off, and only when
	  * showHelpDesk is true. Those customers get tray-icon props plus SHOW_SEND_REQ_MENU "true".
	  * Customers whose icon is already on are left untouched, and with showHelpDesk false nothing
	  * is written.
	  */
	 public static String updateAgentSettingsForAllCustomer(boolean showHelpDesk) {
		 String helpDeskMsg = "";
		 try {
			 Boolean showAgentTrayIcon = null;
			 ArrayList arrAllCustomersList  = CustomerInfoUtil.getInstance().getCxIdNameListByScope(0);
			 Iterator allCustomersListIterator = arrAllCustomersList.iterator();
			 while(allCustomersListIterator.hasNext())     
			 {
				 HashMap hmCustomerDetails = (HashMap)allCustomersListIterator.next();
				 Long customerId = (Long)hmCustomerDetails.get("CUSTOMER_ID");
				 Properties agentSettings = AgentSettingsUtil.getAgentSettings(customerId);
				 	// A customer with no agent settings is skipped.
				 	if(agentSettings == null || agentSettings.isEmpty()){
				 		continue;
				 	}
				 	// showAgentTrayIcon is reused across iterations, so the message check after
				 	// the loop reflects the last customer that had settings.
				 	showAgentTrayIcon = (Boolean)agentSettings.get("SHOW_AGENT_TRAYICON");
			    		if(showAgentTrayIcon == false && showHelpDesk == true) {
			    			Properties agentProps = new Properties();
		    		 		agentProps.setProperty("SHOW_SEND_REQ_MENU",String.valueOf(showHelpDesk));
			    			DCLicenseHandler dclh =  DCLicenseHandler.getInstance();
			                String productType= dclh.getProductType();
			                agentProps = AgentSettingsUtil.getAgentTrayIconSettings(productType,agentProps);
			 		 		// CUSTOMER_ID is added after getAgentTrayIconSettings returns, so it
			 		 		// is present in whatever Properties object that call hands back.
			 		 		agentProps.put("CUSTOMER_ID",customerId);
			 		 		AgentSettingsUtil.addOrUpdateAgentSettings(agentProps);
			    		}
				}
			    logger.log(Level.INFO, "Successfully saved the agent settings in HelpDeskSettingsAction");
			    helpDeskMsg = I18N.getMsg("dc.admin.Helpdesk.Help_desk_updated_success");
				if(showAgentTrayIcon != null && showAgentTrayIcon == false && showHelpDesk == true) {
					helpDeskMsg += I18N.getMsg("dc.admin.Helpdesk.Agent_tray_icon_displayed");
				}
			} catch(Exception e) {
				logger.log(Level.WARNING,"Problem while setting HElp Desk Property",e);
			}
			return helpDeskMsg;
			 
		 }

        
}
