package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.util.DCMetaDataUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.som.core.Computer;
import com.me.dc.som.core.DcMetaDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvUtil
{
	private static Logger logger = Logger.getLogger("InventoryLog");
	private static String sourceClass = "InvUtil";

	/**
	 * Adds the mail details to the mail queue.
	 * @param fromAddress
	 * @param toAddress
	 * @param message
	 * @param fromName
	 * @param subject
	 * @param attachments
	 */
	public static void sendMail(String fromAddress, String toAddress, String message, String fromName, String subject, String[] attachments)
	{
		MailDetails details = new MailDetails(fromAddress, toAddress);
		details.bodyContent = message;
		details.senderDisplayName = fromName;
		details.subject = subject;
		details.attachment = attachments;
		ApiFactoryProvider.getMailSettingAPI().addToMailQueue(details, 0);
		SyMLogger.info(logger, sourceClass, "send mail for prohibited sw installation ", "Successfully added inventory alert mail to mail queue..");	
	}

	/**
	 * Adds the mail for the given receivers to the mail queue.
	 * @param fromAddress
	 * @param toAddress
	 * @param message
	 * @param fromName
	 * @param subject
	 * @param attachments
	 */
	public static void sendMailToMultipleReceipents(String fromAddress, String toAddress, String message, String fromName, String subject, String[] attachments) {

		InvUtil.sendMail(fromAddress, toAddress, message, fromName, subject, attachments);
		SyMLogger.info(logger, sourceClass, "send mail for prohibited sw installation ", "Successfully added inventory alert mail to mail queue..");	
	}

	/**
	 * Returns an empty or partial list instead of throwing. A null addedFiltersList throws inside
	 * the try and also gives an empty list.
	 */
	public static List getManagedComputers(String domain,Long customerID,Long loginID, List addedFiltersList){

		String sourceMethod = "getManagedComputers";
		List computersList = new ArrayList();

		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));

			query.addJoin(new Join("Resource","ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

			Criteria crit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, 0,false);
			crit = crit.and(new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,0,false));

			// An empty filter list means no restriction by resource ID.
			if(addedFiltersList.size()>0){
				crit = crit.and(new Criteria(Column.getColumn("Resource","RESOURCE_ID"),addedFiltersList.toArray(), 9));
			}
			// Users without the All_Managed_Computer role only see computers mapped to their login
			// through UserResourceMapping.
			if(!DMUserHandler.isUserInRole(loginID, "All_Managed_Computer")){
				query.addJoin(new Join("ManagedComputer","UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
				Criteria userCriteria = new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, 0);
				if(crit != null){
					crit = crit.and(userCriteria);
				}
				else{
					crit =userCriteria;
				}
			}
			if(crit != null){
				// The scope criteria from SoMUtil are always added on top of the domain, customer,
				// filter and user conditions.
				crit = crit.and(SoMUtil.getInstance().getScopeCriteria());
				query.setCriteria(crit);
			}

			query.addSelectColumn(Column.getColumn(null, "*"));

			SortColumn sortCol = new SortColumn("Resource","NAME", true);
			query.addSortColumn(sortCol);

			DataObject resDo = SyMUtil.getPersistence().get(query);

			if(!resDo.isEmpty()){
				Iterator iter = resDo.getRows("Resource");

				while(iter.hasNext()){
					Hashtable ht = new Hashtable();

					Row row = (Row)iter.next();
					ht.put("RESOURCE_ID", row.get("RESOURCE_ID"));	
					ht.put("NAME",row.get("NAME"));
					ht.put("DOMAIN_NETBIOS_NAME", row.get("DOMAIN_NETBIOS_NAME"));	
					String domainName = (String) row.get("DOMAIN_NETBIOS_NAME");
					// The domain ID is looked up once per row.
					Long domainID =InvDBUtil.getDomainID(domainName);

					// For example, domain ID 3 and resource 1001 give "3_1001".
					ht.put("DISPLAY_NAME",domainID+"_"+row.get("RESOURCE_ID"));
					ht.put("DOMAIN_ID",domainID);

					computersList.add(ht);
				}
			}

		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured while getting managed computers ", ex);
		}
		return computersList;
	}

	public static void invMessageBoxSettings(Long customerID){

		String sourceMethod = "invMessageBoxSettings";

		try{

			ArrayList hideList=new ArrayList();
			ArrayList showList=new ArrayList();

			boolean scanDone =InvDBUtil.isInventoryScanDone(customerID);

			// The SCAN_NOT_DONE message is hidden once an inventory scan has been done for the
			// customer and shown again otherwise.
			if(scanDone){
				hideList.add("SCAN_NOT_DONE");
				MessageProvider.getInstance().hideMessage("SCAN_NOT_DONE", customerID);
			}else{
				showList.add("SCAN_NOT_DONE");
				MessageProvider.getInstance().unhideMessage("SCAN_NOT_DONE", customerID);
			}

			SyMLogger.info(logger, sourceClass, sourceMethod, "Scan Done status for message box is : "+scanDone);
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception occured when setting message box details for Inventory module ", ex);
		}
	}

	/**
	 * Updates the metadata for every managed domain of the customer and then regenerates the inventory metadata.
	 * @param mode
	 * @param customerID
	 */
	
	public static void updateMetaData(String mode,Long customerID){

		String sourceMethod = "updateMetaData";

		SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomain"));
		query.addJoin(new Join("ManagedDomain","Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
		query.addSelectColumn(new Column("Resource","DOMAIN_NETBIOS_NAME"));

		Criteria crit = new Criteria(Column.getColumn("Resource","CUSTOMER_ID"),customerID,0);

		query.setCriteria(crit);
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = relapi.getConnection();
			ds = relapi.executeQuery(query,conn);

			while(ds.next()){
				String domain = (String) ds.getValue(1);
				SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMetaData(mode, customerID, domain);
			}
            ds.close();
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while setting meta data params", ex);
		}finally{
            try{
                if(conn!=null){conn.close();}
                if(ds!=null){ds.close();}
                DcMetaDataObject metaDataObject = new DcMetaDataObject(customerID, new String[]{mode}, "INVENTORY");
                DCMetaDataUtil.getInstance().generateMetaData(metaDataObject);
            }catch(Exception exe){
                exe.printStackTrace();
            }
		}
	}

	
	/**
	 * Checks the access log file. If it does not exist or holds no more than the header lines,
	 * the header lines are written to the given logger.
	 * @param accessFileName
	 * @param loggerName
	 */
	public static void doAccessFileHandling(String accessFileName, String loggerName){
		String sourceMethod = "doAccessFileHandling";
		
	try {
		boolean bRet = false;
		// The path is built with backslash separators under the server.home system property.
		String str = System.getProperty("server.home")+ "\\logs\\"+accessFileName;//No I18N
		
		File file = new File(str);
		if(file.exists()){
			FileReader fr = new FileReader(file);
			LineNumberReader ln = new LineNumberReader(fr);
			
			int count =0;
			while(ln.readLine() != null){
				// bRet becomes true only when a third line is read. A file of two lines or fewer
				// is treated as holding no data, and the header is written again.
				if(count >= 2){
					bRet = true;
					break;
				}
				count +=1;
			}
			
			ln.close();
			fr.close();
		}
		
		else{
			SyMLogger.info(logger, sourceClass, sourceMethod, "File "+accessFileName+" does not exists!");//No I18N
			bRet = false;
		}
		
		if(!bRet){
			SyMLogger.info(logger, sourceClass, sourceMethod, accessFileName+"-> DATA ABSENT");//No I18N
			
			String line1 = "COMPUTER              DOMAIN              CUSTOMER              REMARKS";//No I18N
			String line2 = "--------              ------              --------              -------";//No I18N
			
			Logger accesslog = Logger.getLogger(loggerName);
			accesslog.log (Level.INFO, line1);
			accesslog.log (Level.INFO, line2);
		}
	}
		catch (Exception ex) {
         SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in doAccessFileHandling" , ex);
       }
	}

	//Writes one space-padded row to the access log
	
	public static void doSWMAccessLogEntries(String comp, String domain, String customer, String remarks, String loggerName){
		
		// A null argument throws inside this block and is swallowed, so that row is silently not
		// logged.
		try {
			int len1 = 8;
			int len2 = 6;
			int len3 = 8;
			int len4 = 7;
			int gaplen1 = 12;
			int gaplen2 = 6;
			String printstr = comp;
			printstr = fillgaps(printstr, (len1 - comp.length()) + gaplen1);
		
			printstr += domain;
			printstr = fillgaps(printstr, (len2 - domain.length()) + gaplen1);
		
			printstr += customer;
			printstr = fillgaps(printstr, (len3 - customer.length()) + gaplen1);
		
			printstr += remarks;
			printstr = fillgaps(printstr, (len4 - remarks.length()) + gaplen2);
		
			Logger accesslog = Logger.getLogger(loggerName);
			accesslog.log (Level.INFO, printstr);
			
		} 
		catch (Exception e) {
		}
		
	}

	/**
	 * A zero or negative gaplen leaves the string unchanged.
	 */
	private static String fillgaps(String strVal, int gaplen)
	{
		try
		{
			for(int i=0; i<gaplen; i++)
			{
				strVal = strVal + " ";
			}
		}
		catch(Exception ex)
		{

		}
		return strVal;
	}
	/**
	 * RESOURCE_ID, COMPUTER_NAME, DOMAIN_NETBIOS_NAME and CUSTOMER_ID rows must be present, and
	 * the two IDs must parse as longs. Otherwise the method returns null. An empty DataObject
	 * gives an empty table, not null.
	 */
	public static Hashtable getResourceDetails(DataObject dobj){

		String sourceMethod = "getResourceDetails";
		Hashtable resDetails=new Hashtable();
		try {
			if(!dobj.isEmpty()){
				Row row = dobj.getRow("AgentParams", new Criteria(  Column.getColumn("AgentParams","PARAM_NAME"),"RESOURCE_ID",0));
				Long resID = Long.parseLong(row.get("PARAM_VALUE").toString());
				row = dobj.getRow("AgentParams", new Criteria(  Column.getColumn("AgentParams","PARAM_NAME"),"COMPUTER_NAME",0));
				String compName =(String) row.get("PARAM_VALUE");
				row = dobj.getRow("AgentParams", new Criteria(  Column.getColumn("AgentParams","PARAM_NAME"),"DOMAIN_NETBIOS_NAME",0));
				String domain =(String) row.get("PARAM_VALUE");
				row = dobj.getRow("AgentParams", new Criteria(  Column.getColumn("AgentParams","PARAM_NAME"),"CUSTOMER_ID",0));
				Long custID =Long.parseLong(row.get("PARAM_VALUE").toString());
				// UNIQUE_VALUE is optional. When it is absent, the Computer is built with a null
				// unique value and no UNIQUE_VALUE key is put.
				row = dobj.getRow("AgentParams", new Criteria(  Column.getColumn("AgentParams","PARAM_NAME"),"UNIQUE_VALUE",0));
				String uniqueValue = null; 
				if(row!=null){	
					uniqueValue=(String) row.get("PARAM_VALUE");
					resDetails.put("UNIQUE_VALUE", uniqueValue);
		   	    }	
				
				Row compRow = dobj.getRow("AgentParams", new Criteria(  Column.getColumn("AgentParams","PARAM_NAME"),"OS_PLATFORM",0));
					
				Computer computerObj=new Computer(compName, domain,custID, uniqueValue);
					
				// OS_PLATFORM is optional, but when present it must be an integer string or the
				// whole method returns null.
				if(compRow!=null){
					String osPlatFormStr=(String) compRow.get("PARAM_VALUE");
					computerObj.setOsPlatForm(Integer.parseInt(osPlatFormStr));
				}
				
				resDetails.put("COMPUTER_NAME", compName);
				resDetails.put("DOMAIN_NAME", domain);
				resDetails.put("CUSTOMER_ID", custID);
				
				// A resource ID of 0 means the agent did not supply one, so it is resolved from
				// the managed computer record.
				if(resID == 0){
					   resID = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);		   
				   }
				resDetails.put("RESOURCE_ID", resID);
			} else{
				SyMLogger.info(logger, sourceClass, sourceMethod, "Cannot get computer name and domain name from dataobject since it is empty.");
			}
			return resDetails;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while computer name and domain name from dataobject : "+dobj,ex);
		return null;
		}
	}


	public Hashtable getAvailableCustomFields(Long resID){

		String sourceMethod="getAvailableCustomFields";
		Hashtable customDetails=new Hashtable();
		try{

			String productNum="";
			String shipping="";
			String expiry="";

			// With no InvComputerExtn row, all three fields come back as empty strings. A null
			// date column throws on unboxing and the method returns null.
			Criteria crit=new Criteria(Column.getColumn("InvComputerExtn", "COMPUTER_ID"), resID,0);
			DataObject customDO = DataAccess.get("InvComputerExtn", crit);

			if(!customDO.isEmpty()){
				Row r = customDO.getFirstRow("InvComputerExtn");
				productNum = (String)r.get("PRODUCT_NUMBER");
				Long shippingDate = (Long)r.get("SHIPPING_DATE");
				Long expiryDate = (Long)r.get("WARRANTY_EXPIRY_DATE");


				// Dates are epoch milliseconds. Zero or negative values leave the field empty
				// rather than formatted.
				if(shippingDate>0) {
					shipping = getDate(shippingDate,"MM/dd/yyyy");						
					SyMLogger.info(logger, sourceClass, sourceMethod,"Shipping :"+shippingDate);
					SyMLogger.info(logger, sourceClass, sourceMethod,"Shipping :"+shipping);
				}

				if(expiryDate>0) {
					expiry = getDate(expiryDate,"MM/dd/yyyy");						
					SyMLogger.info(logger, sourceClass, sourceMethod,"Expiry :"+expiryDate);
					SyMLogger.info(logger, sourceClass, sourceMethod,"Expiry :"+expiry);
				}
			}
			customDetails.put("PRODUCT_NUMBER", productNum);
			customDetails.put("SHIPPING_DATE", shipping);
			customDetails.put("EXPIRY_DATE", expiry);

			return customDetails;
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occurred ", ex);
		}

		return null;
	}




	/**
	 * A ts of zero or below gives "--", and so does a null ts, because its unboxing throws inside
	 * the try. Formatting uses the JVM default locale and time zone.
	 */
	public static String getDate(Long ts,String format) {

		String sourceMethod = "getAvailableCustomFields";

		String strDate="--";//No I18N

		try {
			if(ts <= 0){
				return strDate;
			}else{
				Timestamp st = new Timestamp(ts);
				Date date = new Date(st.getTime());
				SimpleDateFormat sdf = new SimpleDateFormat(format,Locale.getDefault());
				return sdf.format(date);
			}
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured ", ex);
		}
		return strDate;
	}

	/**
	 * Parses month-first "MM/dd/yyyy" as midnight in the JVM default time zone. Null, empty or
	 * unparseable input gives 0. SimpleDateFormat is lenient by default, so an out-of-range month
	 * or day rolls over instead of failing.
	 */
	public static Long getTimeStamp(String date) {

		String sourceMethod = "getTimeStamp";

		Long timeStamp = 0L;

		try {
			if(date != null && ! date.equals("")){
				Date parsedDate = null;

				DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");//No I18N
				parsedDate = formatter.parse(date);
				Timestamp timeStampDate = new Timestamp(parsedDate.getTime());
				timeStamp= timeStampDate.getTime();
			}

			return timeStamp;
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception occured ", ex);
		}
		return timeStamp;
	}      

	public void updateUninstallSWCount(Long resourceID){
		String sourceMethod = "updateUninstallSWCount";
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("UninstallSWRemarks"));
			// Counts distinct software IDs, so several remarks for the same software on one
			// computer count once.
			Column col1 = new Column("UninstallSWRemarks", "SOFTWARE_ID").distinct().count();
			col1.setColumnAlias("SWCount");
			Criteria criteria = new Criteria( Column.getColumn("UninstallSWRemarks", "COMPUTER_ID"), resourceID, 0 );
			sq.addSelectColumn(col1);
			sq.setCriteria(criteria);
			Connection c =null;
			DataObject uninstallSWSummaryDO = null;
			DataSet ds = null;
			try{
			c = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq, c);	
			Row row = null;
			// The count query returns a single row even when the computer has no remarks, so a
			// zero count is still written.
			if(ds.next())
			{
				int swCount = ds.getInt("SWCount");
				Criteria computerCriteria =  new Criteria( Column.getColumn("UninstallSWSummary", "COMPUTER_ID"), resourceID, 0 );
				uninstallSWSummaryDO = SyMUtil.getPersistence().get("UninstallSWSummary", computerCriteria);
				// Keeps a single summary row per computer, updating it when one exists and adding
				// it otherwise.
				if(!uninstallSWSummaryDO.isEmpty()){
					row = uninstallSWSummaryDO.getRow("UninstallSWSummary");
					row.set("SW_COUNT", swCount);
					uninstallSWSummaryDO.updateRow(row);
					SyMUtil.getPersistence().update(uninstallSWSummaryDO);	
				}else{
					row = new Row("UninstallSWSummary");
					row.set("SW_COUNT", swCount);
					row.set("COMPUTER_ID", resourceID);
					uninstallSWSummaryDO.addRow(row);
					SyMUtil.getPersistence().add(uninstallSWSummaryDO);
				}
			}
			}finally{
				try {
					if(ds!=null) {
						ds.close();
					}
					if(!c.isClosed()) {
						c.close();	
				    }
					
                }
               catch (Exception exc) {
                	SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when closing connections ", exc);
                }
			}
		}catch(Exception ex){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Exception : ",ex);
		}
	}

}
