/*
 * Stores software metering rules and their mappings to customers and software, writes each
 * customer's rules XML file, and builds usage summaries from agent reports. Rule edits go through
 * addOrUpdateRules or modifyRules into AppDefinitionDetails and AppDefDetailsToCustomerRel. Both
 * paths end in updateSWMeteringRulesXML, which rewrites swmeter-rules.xml from the enabled
 * mappings plus the customer's settings row. Agent reports enter through populateSummary, which
 * stores per-user usage, rolls it up per computer, then per rule and customer, and finally prunes
 * old usage rows, so each step reads what the previous step wrote. updateNewlyAddedRules turns
 * predefined definitions into customer rules when matching software is found in the customer's
 * InvSW rows. Most methods log and swallow their exceptions and return an empty, zero, null or
 * partial result instead.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.eventlog.EventConstant;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no state apart from the shared instance and the logging fields. Every method works
 * directly against the persistence layer and passes nothing between calls through fields.
 */
public class InvSWMeteringUtil
{	
	private static Logger logger =  Logger.getLogger("InventoryLog");
	/**
	 * Class label passed to every SyMLogger call, alongside each method's own sourceMethod string.
	 */
	private static String sourceClass = "InvSWMeteringUtil";
	private static InvSWMeteringUtil swmUtil = null;
	
	/**
	 * The private constructor leaves getInstance as the only way to get an instance; after the
	 * first call every caller receives the same object.
	 */
	private InvSWMeteringUtil(){}
	
	/**
	 * This method gets instance of InvSWMeteringUtil
	 * @return InvSWMeteringUtil
	 */
	public static InvSWMeteringUtil getInstance()
	{
		if(swmUtil == null)
		{
			swmUtil = new InvSWMeteringUtil();
		}
		return swmUtil;
	}
	
	/**
	 * This method populates the table which is in interest. This is table specific
	 * @param tableName
	 * @param values(Hashtable)
	 * @param primaryKeyVals(Hashtable)
	 * @param returnColumn
	 * @return Object
	 */
	public Object addOrUpdateSWMTable(String tableName,Hashtable values,Hashtable primaryKeyVals,String returnColumn)
	{
		// Upserts one row. It looks the row up by every entry of primaryKeyVals, updates the first
		// match with values, or inserts a new row built from values when nothing matches. For
		// AppDefinitionDetails the caller's values table is written to (MODIFIED_TIME, ADDED_TIME,
		// ADDED_BY), so a caller that reuses the table sees those keys afterwards. Returns the
		// returnColumn value of the written row, or null when returnColumn is null or any step
		// throws.
		String sourceMethod = "addOrUpdateSWMTable";
		SyMLogger.debug(logger, sourceClass, sourceMethod,"Starting to populate for table : "+tableName);
		Object id = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Criteria criteria = null;
			// Each primary key entry becomes one criterion on its column, and these are ANDed in
			// Hashtable key order. When primaryKeyVals is empty, criteria stays null.
			List primaryKeys=getKeys(tableName,primaryKeyVals);
			for(int pks=0;pks<primaryKeys.size();pks++)
			{
				String key=(String)primaryKeys.get(pks);
				Object value=primaryKeyVals.get(key);
				if(criteria == null) {
					criteria=new Criteria(Column.getColumn(tableName,key),value,0,false);
				}
				else
				{
					criteria =criteria.and(new Criteria(Column.getColumn(tableName, key), value, 0));
				}
			}
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			SyMLogger.debug(logger, sourceClass, sourceMethod,"Query constructed is : "+query);
			DataObject dobj = DataAccess.get(query);
			
			// MODIFIED_TIME is refreshed in epoch milliseconds on both insert and update of a
			// rule.
			if(tableName.equalsIgnoreCase("AppDefinitionDetails"))
			{
				values.put("MODIFIED_TIME", System.currentTimeMillis());
			}
			
			// An empty result means no row has these key values, so a new row is built from values
			// alone. primaryKeyVals is not copied into it, so callers must put the key columns in
			// values too; updateDefToSWRelTable does this by passing one table as both arguments.
			if(dobj.isEmpty())
			{
				if(tableName.equalsIgnoreCase("AppDefinitionDetails"))
				{
					values.put("ADDED_TIME", System.currentTimeMillis());
					// ADDED_BY falls back to MODIFIED_BY and then to "--". For example, a values
					// table holding only MODIFIED_BY=admin stores ADDED_BY=admin, and one holding
					// neither stores "--". String.valueOf turns the chosen object into text.
					String addedBy= String.valueOf(values.get("ADDED_BY")==null?(values.get("MODIFIED_BY")!=null)?values.get("MODIFIED_BY"):"--":values.get("ADDED_BY")) ;						
					values.put("ADDED_BY", addedBy);
				}				
				Row row = new Row(tableName);
				row = populateValues(row,tableName,values);				
				dobj.addRow(row);
				DataAccess.add(dobj);
				if(tableName.equalsIgnoreCase("AppDefinitionDetails"))
				{
					SyMLogger.debug(logger, sourceClass, sourceMethod,"New Software Metering rule "+values.get("DEFINITION_NAME")+" has been created for metering "+values.get("FILE_NAME"));
				}
				if(returnColumn!=null)
				{
					// The id is read from the DataObject after the add has run, not from the
					// values table.
					id=dobj.getFirstRow(tableName).get(returnColumn);
				}
			}
			else
			{
				// Only the first matching row is updated; any other rows matching the same keys
				// are left unchanged.
				Row row = dobj.getFirstRow(tableName) ;				
				row = populateValues(row,tableName,values);				
				dobj.updateRow(row);
				DataAccess.update(dobj);
				if(tableName.equalsIgnoreCase("AppDefinitionDetails"))
				{
					SyMLogger.debug(logger, sourceClass, sourceMethod,"Software Metering rule "+values.get("DEFINITION_NAME")+" has been updated");
				}
				if(returnColumn!=null)
				{
					id=dobj.getFirstRow(tableName).get(returnColumn);
				}
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating for table \""+tableName+"\"", ex);
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod,"ID returning is : "+id);
		return id;
	}

	/**
	 * This method returns keys of the table passed
	 * @param tableName
	 * @param primaryKeyVals(Hashtable)
	 * @return List
	 */
	public List getKeys(String tableName,Hashtable primaryKeyVals)
	{
		// tableName is used only for logging. The result is every key of primaryKeyVals in
		// Hashtable enumeration order, and that order is not defined.
		String sourceMethod = "getKeys";		
		SyMLogger.debug(logger, sourceClass, sourceMethod,"Getting keys for table : "+tableName);
		ArrayList list = new ArrayList();
		try	
		{
			Enumeration enume = primaryKeyVals.keys();
			while( enume.hasMoreElements())
			{
				list.add(enume.nextElement());
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching keys for table \""+tableName+"\"", ex );
		}		
		return list;
	}

	/**
	 * This method takes a blank row and populates with given values
	 * @param row
	 * @param tableName
	 * @param valueTable(Hashtable)
	 * @return Row
	 */
	public Row populateValues(Row row,String tableName,Hashtable valueTable)
	{
		// Copies every entry of valueTable onto the row as column name to value. A Hashtable
		// cannot hold null values, so this method never sets a column to null. Columns absent from
		// the table are not touched, which is how an update changes only the given columns.
		String sourceMethod = "populateValues";
		SyMLogger.debug(logger, sourceClass, sourceMethod,"Populating values for table : "+tableName);
		ArrayList list = new ArrayList();
		try
		{
			list=(ArrayList)getKeys(tableName,valueTable);
			for(int q=0;q<list.size();q++)
			{
				String key=(String)list.get(q);
				Object value=valueTable.get(key);
				row.set(key, value);
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while populating values for table \""+tableName+"\"", ex );
		}		
		return row;
	}

	/**
	 * This method returns the existing rules
	 * @param customerID
	 * @return ArrayList
	 */
	public ArrayList getExistingRules(Long customerID)
	{
		// Returns the DEFINITION_NAME of each definition joined to a mapping row for this
		// customer, whether the mapping is enabled or not. getSWMSummaryCount uses the size of
		// this list. On error the list holds whatever was collected before the failure.
		String sourceMethod = "getExistingRules";
		ArrayList list = new ArrayList();
		try
		{
			SelectQuery query = new SelectQueryImpl(new Table("AppDefinitionDetails"));
			Join join = new Join("AppDefinitionDetails","AppDefDetailsToCustomerRel", new String[] { "APP_DEFINITION_ID" }, new String[] { "APP_DEFINITION_ID" }, 2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria crit = new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "CUSTOMER_ID"), customerID, 0);
			query.setCriteria(crit);
			DataObject dobj = DataAccess.get(query);			
			Iterator iter = dobj.getRows("AppDefinitionDetails");
			while(iter.hasNext())
			{
				Row r = (Row)iter.next();
				list.add(r.get("DEFINITION_NAME"));
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod , "Exception :" , ex);
		}
		return list;
	}
	
	/**
	 * This method accepts a hashtable having rule details and software IDs and updates them in db
	 * @param values(Hashtable)
	 * @param customerID
	 * @param isUpdate : "true or false"
	 * @param swID
	 */
	public void addOrUpdateRules(Hashtable values, Long customerID, String isUpdate, Object[] swID)
	{
		// Rules are matched by DEFINITION_NAME alone, so saving a rule under an existing name
		// updates that rule rather than adding a second one. Software mappings are written only
		// when isUpdate is the string "false" in any case; any other value, including "true",
		// leaves the mappings as they are.
		String sourceMethod = "addOrUpdateRules";
		Hashtable pks = new Hashtable();
		try
		{
			pks.put("DEFINITION_NAME", values.get("DEFINITION_NAME"));
			// The cast expects APP_DEFINITION_ID to be a Long; an upsert that failed inside
			// addOrUpdateSWMTable gives null here.
			Long defnID = (Long)addOrUpdateSWMTable("AppDefinitionDetails", values, pks, "APP_DEFINITION_ID");
			if(isUpdate.equalsIgnoreCase("false")){
				updateDefToSWRelTable(defnID,customerID,swID);
			}
			// The XML is regenerated on both the add and the update path, because it carries
			// definition details joined to the mappings.
			updateSWMeteringRulesXML(customerID);
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod , "Exception :", ex);
		}
	}
	
	/**
	 * This method is called when new rules are added so that rel table can be populated automatically.
	 * @param defnID
	 * @param customerID
	 * @param swID
	 */
	public void updateDefToSWRelTable(Long defnID, Long customerID, Object[] swID)
	{
		// Writes one AppDefDetailsToCustomerRel row per software ID. All three columns serve as
		// both lookup keys and values, so an existing mapping is rewritten with identical values
		// and no duplicate is made. For example, swID [11, 12] for definition 5 yields rows (5,
		// customer, 11) and (5, customer, 12). This method does not regenerate the XML itself.
		String sourceMethod = "updateDefToSWRelTable";
		Hashtable pks = null;
		try
		{
			for(int q=0;q<swID.length;q++){
				pks = new Hashtable();
				pks.put("APP_DEFINITION_ID", defnID);
				pks.put("CUSTOMER_ID", customerID);
				pks.put("SOFTWARE_ID", swID[q]);
				addOrUpdateSWMTable("AppDefDetailsToCustomerRel", pks, pks, null);
				
			}
			
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod , "Exception :", ex);
		}
	}
	
	/**
	 * This method updates the software metering rules xml
	 * @param customerID
	 */
	public void updateSWMeteringRulesXML(Long customerID)
	{
		// Rebuilds the customer's rules file from scratch on each call. The customer's mappings
		// with APP_DEFINITION_STATUS true, joined to their definitions, are placed in one
		// DataObject with the customer's InvSWMeteringSettings row, and that DataObject is
		// serialized whole. Disabling a rule therefore removes it from the file, and a settings
		// change reaches the file only through this method.
		String sourceMethod = "updateSWMeteringRulesXML";
		OutputStream outStream = null;
		try 
		{
			// Absolute path layout is client data dir / customerID / inventory / swmetering /
			// swmeter-rules.xml. The directory string built after the write names the same folder
			// relative to client-data.
			String xmlPath = DCMetaDataUtil.getInstance().getClientDataDir()+File.separator+customerID+File.separator+"inventory"+File.separator+"swmetering"+File.separator+"swmeter-rules.xml";
			
			SelectQuery query = new SelectQueryImpl(new Table("AppDefDetailsToCustomerRel"));
			Join join = new Join("AppDefDetailsToCustomerRel","AppDefinitionDetails", new String[] { "APP_DEFINITION_ID" }, new String[] { "APP_DEFINITION_ID" }, 2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "APP_DEFINITION_STATUS"), true, 0);
			
			Criteria criteria1 = new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "CUSTOMER_ID"), customerID, 0);
			criteria= criteria.and(criteria1);
			query.setCriteria(criteria);
			
			DataObject dobj = DataAccess.get(query);
			criteria = new Criteria(Column.getColumn("InvSWMeteringSettings", "CUSTOMER_ID"), customerID, 0);
			DataObject settingsDO = DataAccess.get("InvSWMeteringSettings", criteria);
			// Merging puts the settings row into the same DataObject, so the written XML carries
			// both the rules and the enabled flag. If no settings row exists, only the rules are
			// written.
			dobj.merge(settingsDO);
			
			SyMLogger.debug(logger, sourceClass, sourceMethod,"Select query : "+RelationalAPI.getInstance().getSelectSQL(query));
			SyMLogger.debug(logger, sourceClass, sourceMethod, "DO in generate XML for software metering : "+dobj);
			
			outStream = ApiFactoryProvider.getFileAccessAPI().writeFile(xmlPath);
			
			// "swmeter-rules" is the name given to the converter, and the same name keys the
			// metadata updates that follow.
			Do2XmlConverter.transform(dobj, outStream,"swmeter-rules",true);
			
			String directory="client-data"+File.separator+customerID+File.separator+"inventory"+File.separator+"swmetering";
			
			InvUtil.updateMetaData("swmeter-rules", customerID);
			
			// Records the file in the master repository as per-customer data, under the relative
			// directory built just above.
			SoMApiFactoryProvider.getDcMetaDataAPI().addOrUpdateMasterRepository("swmeter-rules",directory,"swmeter-rules.xml",DCMetaDataUtil.DS_CUSTOMER_WISE_DATA,customerID);
			SyMLogger.info(logger, sourceClass, sourceMethod, "Master meta data updated..");
		} 
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod , "Exception :", ex);
		}
		finally
		{
			// The stream is closed before metadata is regenerated. The finally block runs even
			// when the query or the write failed, so metadata generation is attempted on every
			// call.
			try 
			{
				if(outStream!=null)
				{
					outStream.close();
				}
				DCMetaDataUtil.getInstance().generateMetaData(new String[]{"swmeter-rules"},"INVENTORY");
			} 
			catch (IOException ex)
			{
				SyMLogger.error(logger, sourceClass, sourceMethod , "Exception while closing stream... ", ex);
			}
			catch(Exception ex)
			{
				SyMLogger.error(logger, sourceClass, sourceMethod , "Exception while closing stream/generating meta data", ex);
			}
			SyMLogger.info(logger, sourceClass, sourceMethod , "Successfully created swmeter-rules.xml");
		}
	}
	
	/**
	 * This method deletes, enables or disables the given rules
	 * @param ids[]
	 * @param action : "dc.js.inv.swm.DELETE_RULE_SUCC", "dc.js.inv.swm.ENABLE_RULE_SUCC" or any other value to disable
	 * @param customerID
	 * @param loginId
	 */
	public void modifyRules(String[] ids, String action,Long customerID,Long loginId)
	{
		// Acts only on AppDefDetailsToCustomerRel rows for the given definition IDs within this
		// customer. Definition rows are removed later, by removeMeteringUnusedData, once no
		// mapping refers to them. action is compared case-insensitively with the two message keys,
		// and any other value disables.
		String sourceMethod = "modifyRules";
		boolean status = false;
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Inside Modify Rules.. To be changed to "+action);
		try
		{
			SelectQuery query = new SelectQueryImpl(new Table("AppDefDetailsToCustomerRel"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria appIDCriteria = new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "APP_DEFINITION_ID"), ids, 8);
			Criteria customerIDCriteria = new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "CUSTOMER_ID"), customerID, 0 );
			Criteria criteria = appIDCriteria.and(customerIDCriteria);
			query.setCriteria(criteria);
			DataObject dobj = DataAccess.get(query);		
			// Rule names are fetched before the mapping delete, and before
			// removeMeteringUnusedData can drop definitions that are left unmapped.
			String ruleNames= InvDBUtil.getMeteringRuleNames(ids);
			
			if("dc.js.inv.swm.DELETE_RULE_SUCC".equalsIgnoreCase(action))
			{
				ApiFactoryProvider.getEvaluatorAPI().addOrIncrementClickCountForTrialUsers("InventoryMgmt", "SW_Metering_Delete_Rules");
				// Deletes with the same criteria used to load dobj, so exactly the selected
				// mapping rows are removed.
				DataAccess.delete("AppDefDetailsToCustomerRel", criteria);	
				SyMLogger.info(logger, sourceClass, sourceMethod, "Successfully deleted the Software Metering rule(s)");	
				String remarks = "Software metering rule removed for "+ruleNames;
				InvUtil.addEventLog(1123, customerID, remarks, null) ;
				// Runs after the mapping delete so that definitions just left without a mapping
				// are found and purged together with their usage data.
				removeMeteringUnusedData();	
			}
			else
			{
				if("dc.js.inv.swm.ENABLE_RULE_SUCC".equalsIgnoreCase(action))
				{
					String remarks = "Software metering rule enabled for "+ruleNames;
					InvUtil.addEventLog(1125, customerID, remarks, null) ;
					status= true;
				}
				else
				{
					String remarks = "Software metering rule disabled for "+ruleNames;
					InvUtil.addEventLog(1126, customerID, remarks, null) ;
				}
				// Enable and disable both set the same flag on every selected mapping row; status
				// stays false unless the action is the enable key.
				Iterator iter = dobj.getRows("AppDefDetailsToCustomerRel");
				while(iter.hasNext())
				{
					Row row = (Row)iter.next();
					row.set("APP_DEFINITION_STATUS", status);
					SyMLogger.debug(logger, sourceClass, sourceMethod, "status changed to "+status+ " for row : "+row);
					dobj.updateRow(row);
				}
				DataAccess.update(dobj);
			}
			// Reached for every action, so the XML reflects deletions and flag changes at once.
			updateSWMeteringRulesXML(customerID);			
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod , "Exception :", ex);
		}
	}

	/**
	 * Returns "-" when no definition has this ID or the lookup throws DataAccessException; that
	 * exception is printed, not logged.
	 */
	public String getRuleName(Long appDefID){
		String ruleName="-";
		DataObject dataObject = null;
		try{
			dataObject=DataAccess.get("AppDefinitionDetails", new Criteria(Column.getColumn("AppDefinitionDetails","APP_DEFINITION_ID"),appDefID,0));
			if(!dataObject.isEmpty()){
				Row row = dataObject.getRow("AppDefinitionDetails");
				ruleName = row.get("DEFINITION_NAME").toString();
			}
			
		}catch(DataAccessException e){
			e.printStackTrace();
		}
		return ruleName;
	}
	
	//Removes the definitions that are no longer mapped to any customer, along with their metering data
	public void removeMeteringUnusedData()
	{
		// Unmapped definitions are found by joining to the mapping table and keeping rows whose
		// mapping-side APP_DEFINITION_ID is null. Their IDs then drive deletes from
		// InvSoftwareMeteringUsageSummary, InvSoftwareMeteringUserUsageSummary and
		// InvSoftwareMeteringUsage, and the definitions themselves are deleted last.
		String sourceMethod = "removeMeteringUnusedData";
		try
		{
			
				SelectQuery deleteQuery=new SelectQueryImpl(Table.getTable("AppDefinitionDetails"));
				deleteQuery.addJoin(new Join("AppDefinitionDetails", "AppDefDetailsToCustomerRel", new String[]{"APP_DEFINITION_ID"}, new String[]{"APP_DEFINITION_ID"}, 1));
				deleteQuery.setCriteria(new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "APP_DEFINITION_ID"), (Object)null, 0));
				deleteQuery.addSelectColumn(Column.getColumn(null, "*"));
				// The thread's skip-customer-filter value is saved, set to "true" for this one
				// query, and then put back, so later queries on this thread run with the caller's
				// setting.
				String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
			    CustomerInfoThreadLocal.setSkipCustomerFilter("true");
				DataObject inActiveIdsDO = DataAccess.get(deleteQuery);
				CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
				List inActiveIds = new ArrayList();
				if(!inActiveIdsDO.isEmpty()){
					Iterator iter = inActiveIdsDO.getRows("AppDefinitionDetails");
					while(iter.hasNext())
					{
						Row row = (Row)iter.next();
						inActiveIds.add(row.get("APP_DEFINITION_ID"));
					}
				}
				// The four deletes run even when no unmapped definition was found, each with an
				// empty ID array.
				DataAccess.delete("InvSoftwareMeteringUsageSummary", new Criteria(Column.getColumn("InvSoftwareMeteringUsageSummary", "APP_DEFINITION_ID"),inActiveIds.toArray(),8));
				DataAccess.delete("InvSoftwareMeteringUserUsageSummary", new Criteria(Column.getColumn("InvSoftwareMeteringUserUsageSummary", "APP_DEFINITION_ID"),inActiveIds.toArray(),8));
				DataAccess.delete("InvSoftwareMeteringUsage", new Criteria(Column.getColumn("InvSoftwareMeteringUsage", "APP_DEFINITION_ID"),inActiveIds.toArray(),8));
				DataAccess.delete("AppDefinitionDetails", new Criteria(Column.getColumn("AppDefinitionDetails", "APP_DEFINITION_ID"),inActiveIds.toArray(),8));
		}
		 catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception :",ex);
		}
	}
	
	/**
	 * This method returns details of the rule for the rule ID passed
	 * @param appDefId
	 * @param type when not null, run time and run count summary are added as well
	 * @return Hashtable
	 */
	public Hashtable getRulesDetails(Long appDefId, String type)
	{
		// Always fills the six definition fields. When type is non-null it also adds
		// TOTAL_RUN_TIME as formatted text and TOTAL_RUN_COUNT. A null in any column read here
		// makes toString throw; the error is logged, and the table keeps only the entries put
		// before it.
		String sourceMethod = "getRulesDetails";
		Hashtable<String, String> defTabCol = new Hashtable<String, String>();
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Get Rules for Rule ID : "+appDefId);
		try
		{
			
			SelectQuery query = new SelectQueryImpl(new Table("AppDefinitionDetails"));
			// The summary join is added only when type is non-null; the admin branch below reads
			// its row from this join.
			if(type != null){
				query.addJoin(new Join("AppDefinitionDetails", "InvSWMeteringRulesSummary", new String[]{"APP_DEFINITION_ID"}, new String[]{"APP_DEFINITION_ID"}, 2));
			}
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("AppDefinitionDetails", "APP_DEFINITION_ID"), appDefId, 0);
			query.setCriteria(criteria);
			DataObject dataObject = DataAccess.get(query);
			
			Row row = dataObject.getFirstRow("AppDefinitionDetails");
			defTabCol.put("PRODUCT_NAME", row.get("PRODUCT_NAME").toString());
			defTabCol.put("DEFINITION_NAME", row.get("DEFINITION_NAME").toString());
			defTabCol.put("FILE_NAME", row.get("FILE_NAME").toString());
			defTabCol.put("ORIGINAL_FILE_NAME", row.get("ORIGINAL_FILE_NAME").toString());
			defTabCol.put("FILE_VERSION", row.get("FILE_VERSION").toString());
			defTabCol.put("COMMENTS", row.get("COMMENTS").toString());
			
			if(type !=null){
				long totalRunTime = 0;
				String totalRunCount = null;
				long technicianID = DCCoreUserHandler.getLoginId();
				// Technicians who do not manage all computers get totals summed only over
				// computers mapped to them in UserResourceMapping, limited to MANAGED_STATUS 61
				// and this definition.
				if(!DMUserHandler.isUserManagingAllComputers(technicianID)){			//Only computers managed by the technician
					SelectQuery scopeQuery = new SelectQueryImpl(Table.getTable("InvSoftwareMeteringUsageSummary"));
					scopeQuery.addJoin(new Join("InvSoftwareMeteringUsageSummary","AppDefinitionDetails", new String[] {"APP_DEFINITION_ID"}, new String[] {"APP_DEFINITION_ID"}, 2));
					scopeQuery.addJoin(new Join("InvSoftwareMeteringUsageSummary","Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
					scopeQuery.addJoin(new Join("Resource","ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
					scopeQuery.addJoin(new Join("ManagedComputer","UserResourceMapping", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2));
					Column appDefID =  Column.getColumn("InvSoftwareMeteringUsageSummary", "APP_DEFINITION_ID");
					Column customerID =  Column.getColumn("Resource", "CUSTOMER_ID");
					Column runCount =  Column.getColumn("InvSoftwareMeteringUsageSummary", "TOTAL_RUN_COUNT").summation();
					Column runTime =  Column.getColumn("InvSoftwareMeteringUsageSummary", "TOTAL_RUN_TIME").summation();
					runCount.setColumnAlias("TOTAL_RUN_COUNT");
					runTime.setColumnAlias("TOTAL_RUN_TIME");
					scopeQuery.addSelectColumn(runCount);
					scopeQuery.addSelectColumn(runTime);
					// Grouping by definition and the Resource's customer can return one row per
					// customer. The loop below keeps the last row's values, and totalRunCount
					// stays null when no computer in scope used the rule.
					scopeQuery.setGroupByClause(new GroupByClause(new ArrayList<Column>(){{
						add(appDefID);
						add(customerID);
					}}));
					Criteria scopeCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), technicianID, 0);
					scopeCriteria = scopeCriteria.and(new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, 0));
					scopeCriteria = scopeCriteria.and(new Criteria(Column.getColumn("AppDefinitionDetails", "APP_DEFINITION_ID"), appDefId, 0));
					scopeQuery.setCriteria(scopeCriteria);
					DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(scopeQuery);
					while (dataSetWrapper.next()) {
						totalRunTime = (long) dataSetWrapper.getValue("TOTAL_RUN_TIME");
						totalRunCount = dataSetWrapper.getValue("TOTAL_RUN_COUNT").toString();
					}
				}
				else{
					// Technicians managing all computers read the precomputed per-customer summary
					// row; if the definition has summary rows for several customers, getFirstRow
					// takes the first.
					row = dataObject.getFirstRow("InvSWMeteringRulesSummary");
					totalRunTime = (long)row.get("TOTAL_RUN_TIME");
					totalRunCount = row.get("TOTAL_RUN_COUNT").toString();
				}
				
				// totalRunTime is split as seconds. For example, 93784 gives hours 26, then days 1
				// and hours 2 after the modulo; the remainder 184 gives minutes 3. The text is "01
				// days, 02 hours, 03minutes", and leftover seconds are dropped.
				int hours = (int)(totalRunTime / 3600);
				int days = hours/24;
				hours= hours%24;			                                
				int remainder = (int)(totalRunTime % 3600);
				int minutes = remainder / 60;
				String colValue  = String.format("%02d", days) + " days, " + String.format("%02d", hours) + " hours, " + String.format("%02d", minutes) + "minutes" ;
				defTabCol.put("TOTAL_RUN_TIME", colValue);
				defTabCol.put("TOTAL_RUN_COUNT", totalRunCount);
			}
		}
		catch (Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod , "Exception :", ex);
		}
		return defTabCol;
	}
	
	/**
	 * This method populates the software usage and summary data, which will be used for pie chart and OS chart
	 * @param dobj
	 * @param resID 
	 * @return true if the summary was populated
	 */
	public boolean populateSummary(DataObject dobj, Long resID){
		// The order of steps matters. Per-user usage must be stored before generateComputerSummary
		// reads it, and the per-computer rows it writes are what generateRulesSummary aggregates;
		// pruning comes last. Returns false only when an exception reaches this method.
		// generateComputerSummary and generateRulesSummary catch all of their own exceptions, so a
		// failure inside them still returns true.
		String sourceMethod = "populateSummary";
		boolean updated =  false;		
		try {
		    HashSet appDefinitionIds = populateSWUsageAndSummaryData(dobj, resID);
		    generateComputerSummary(resID);
		    generateRulesSummary(appDefinitionIds);
		    removeOlderRecords(resID);
		    updated = true;
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod , "Exception :", ex);
		}
		return updated;
	}
	
	/**
	 * The method removes older 'Software metering' records based on the number of days to maintain set
	 * @param resID
	 * @throws DataAccessException
	 */
	private void removeOlderRecords(Long resID) throws DataAccessException {
		/*
		 * Deleting older records from 'InvSoftwareMeteringUsage' table
		 */
		String daysToMaintain = InvDBUtil.getInvParameter("METERING_DAYS_TO_MAINTAIN");		
		// A missing METERING_DAYS_TO_MAINTAIN is stored once as "90" and then used. A non-numeric
		// value makes parseInt throw, and that exception propagates to populateSummary.
		if(daysToMaintain == null){
			InvDBUtil.updateInvParameter("METERING_DAYS_TO_MAINTAIN", "90");
			daysToMaintain = "90";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		// Calendar is lenient by default, so subtracting past the start of a month rolls back into
		// earlier months. With 90 days, the cutoff is the current time of day 90 days back, in
		// epoch milliseconds.
		calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - (Integer.parseInt(daysToMaintain)));
		Long timeToDelete = calendar.getTimeInMillis();
		
		// Only this resource's InvSoftwareMeteringUsage rows are pruned, by comparing LAST_USED
		// with the cutoff. The summary tables are not touched here.
		DataAccess.delete("InvSoftwareMeteringUsage", new Criteria(Column.getColumn("InvSoftwareMeteringUsage", "LAST_USED"), timeToDelete, 6).and(new Criteria(Column.getColumn("InvSoftwareMeteringUsage", "RESOURCE_ID"), resID, 0)));
		
	}
	
	/**
	 * This method populates software metering related summary/usage data into DB Tables
	 * @param agentData
	 * @param resourceID
	 * @return HashSet - appDefIds
	 */
	private HashSet populateSWUsageAndSummaryData(DataObject agentData, Long resourceID) {
		// Gathers the resource's stored metering users, system users and per-user summaries into
		// one writable DataObject. It then upserts rows from the agent's
		// InvAppDefinitionUsageSummary and InvAppDefinitionUsage tables into it, and persists
		// everything with one update at the end. Only DataAccessException is caught here; other
		// exceptions propagate to populateSummary.
		String sourceMethod = "populateSWUsageAndSummaryData";
		HashSet appDefIds = new HashSet();
		DataObject softareMeteringDO;
		try {
			softareMeteringDO = new WritableDataObject();			
			softareMeteringDO.merge(getSoftwareMeteringUsersData(resourceID));
			softareMeteringDO.merge(getSystemUsersData(resourceID));
			Criteria resourceCriteria = new Criteria(Column.getColumn("InvSoftwareMeteringUserUsageSummary", "RESOURCE_ID"), resourceID, 0);
			softareMeteringDO.merge(DataAccess.get("InvSoftwareMeteringUserUsageSummary", resourceCriteria));
			Long customerID = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
			
			Criteria custCriteria = new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "CUSTOMER_ID"), customerID, 0);
			DataObject appDefToCustRelDO = DataAccess.get("AppDefDetailsToCustomerRel", custCriteria);
			
			// Without any mapping for the resource's customer, the whole report is ignored,
			// including any new users it names.
			if(appDefToCustRelDO.isEmpty()){
				SyMLogger.warning(logger, sourceClass, sourceMethod, "APPDEFDETAILSTOCUSTOMERREL is empty not populating software metering usage and summary data");
				return appDefIds;
			}
			
			Iterator appDefToCustItr = appDefToCustRelDO.getRows("AppDefDetailsToCustomerRel");
			// Mappings are collected regardless of APP_DEFINITION_STATUS, so usage for a disabled
			// rule is still stored. An ID may appear several times, once per mapped software.
			List<Long> enabledAppDefIDs = new ArrayList<Long>();
			while(appDefToCustItr.hasNext()){
				Row row = (Row) appDefToCustItr.next();
				Long appDefID = (Long) row.get("APP_DEFINITION_ID");
				enabledAppDefIDs.add(appDefID); // List of app definition Ids mapped to the customer
			}
			
			Iterator appUsageSummaryRows = agentData.getRows("InvAppDefinitionUsageSummary");
			while (appUsageSummaryRows.hasNext()) {
				Row appSummaryRowFromAgent = (Row) appUsageSummaryRows.next();
				// The ID is parsed from its string form here, while the usage loop below casts the
				// agent value straight to Long.
				Long appDefinitionID = Long.parseLong(appSummaryRowFromAgent.get("APP_DEFINITION_ID").toString());
				if(!enabledAppDefIDs.contains(appDefinitionID)){
					SyMLogger.warning(logger, sourceClass, sourceMethod, "Received AppDefId "+appDefinitionID+" from agent not in APPDEFDETAILSTOCUSTOMERREL. SKipping Population");
					continue;
				}
				String userSID = appSummaryRowFromAgent.get("USER_SID").toString();
				Row userRow = getUserRow(resourceID,userSID,softareMeteringDO,agentData);
				if(userRow == null){
					continue;
				}
				HashMap mapForNewRow = new HashMap();
				mapForNewRow.put("RESOURCE_ID", resourceID);
				mapForNewRow.put("APP_DEFINITION_ID", appDefinitionID);
				mapForNewRow.put("USER_COMPONENT_ID", userRow.get("COMPONENT_ID"));
				// LAST_USED is scaled by 1000; for example, 1500 becomes 1500000. This puts it on
				// the millisecond scale used by UPDATED_TIME and by the removeOlderRecords cutoff.
				mapForNewRow.put("LAST_USED", (Long.parseLong(appSummaryRowFromAgent.get("LAST_USED").toString())*1000));
				mapForNewRow.put("TOTAL_RUN_COUNT", appSummaryRowFromAgent.get("TOTAL_RUN_COUNT"));
				mapForNewRow.put("TOTAL_RUN_TIME", appSummaryRowFromAgent.get("TOTAL_RUN_TIME"));
				// Denied counts are not taken from the agent; every row written here sets the
				// count to 0.
				mapForNewRow.put("TOTAL_DENIED_COUNT", 0);
				mapForNewRow.put("FILE_VERSION", appSummaryRowFromAgent.get("FILE_VERSION"));
				mapForNewRow.put("PRODUCT_NAME", appSummaryRowFromAgent.get("PRODUCT_NAME"));
				mapForNewRow.put("PRODUCT_VERSION", appSummaryRowFromAgent.get("PRODUCT_VERSION"));
				mapForNewRow.put("UPDATED_TIME", System.currentTimeMillis());
				Row newAppSummaryRow = null;
				// An existing row is looked up by definition and user only when the user's
				// COMPONENT_ID class name does not contain UniqueValueHolder; otherwise a new
				// summary row is always added. A matching row is overwritten with the agent's
				// totals, not added to them.
				if(!userRow.get("COMPONENT_ID").getClass().toString().contains("UniqueValueHolder")){
					Criteria criteria = new Criteria(Column.getColumn("InvSoftwareMeteringUserUsageSummary", "APP_DEFINITION_ID"), appDefinitionID, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("InvSoftwareMeteringUserUsageSummary", "USER_COMPONENT_ID"), userRow.get("COMPONENT_ID"), 0));
					newAppSummaryRow = softareMeteringDO.getRow("InvSoftwareMeteringUserUsageSummary", criteria);
				}
				if(newAppSummaryRow == null){
					newAppSummaryRow = new Row("InvSoftwareMeteringUserUsageSummary");
					newAppSummaryRow.setAll(mapForNewRow);
					softareMeteringDO.addRow(newAppSummaryRow);
				}
				else{
					newAppSummaryRow.setAll(mapForNewRow);
					softareMeteringDO.updateRow(newAppSummaryRow);
				}
				// Only definitions actually written from summary rows are returned; skipped rows
				// and raw usage rows add nothing to the set.
				appDefIds.add(appDefinitionID);
			}
			
			// Repeats the same steps for raw usage rows into InvSoftwareMeteringUsage. Stored
			// usage rows were never merged into the DataObject, so the lookup finds only rows
			// added earlier in this loop. A definition and user pair repeated within one report
			// therefore updates the row written for it earlier.
			Iterator appUsageRows = agentData.getRows("InvAppDefinitionUsage");
			while(appUsageRows.hasNext()){
				Row appUsageRowFromAgent = (Row) appUsageRows.next();
				Long appDefinitionID = (Long)(appUsageRowFromAgent.get("APP_DEFINITION_ID"));
				if(!enabledAppDefIDs.contains(appDefinitionID)){
					SyMLogger.warning(logger, sourceClass, sourceMethod, "Received AppDefId "+appDefinitionID+" from agent not in APPDEFDETAILSTOCUSTOMERREL. SKipping Population");
					continue;
				}
				String userSID = appUsageRowFromAgent.get("USER_SID").toString();
				Row userRow = getUserRow(resourceID,userSID,softareMeteringDO,agentData);
				if(userRow == null){
					continue;
				}
				HashMap mapForNewRow = new HashMap();
				mapForNewRow.put("RESOURCE_ID", resourceID);
				mapForNewRow.put("APP_DEFINITION_ID", appUsageRowFromAgent.get("APP_DEFINITION_ID"));
				mapForNewRow.put("USER_COMPONENT_ID", userRow.get("COMPONENT_ID"));
				mapForNewRow.put("LAST_USED", (Long.parseLong(appUsageRowFromAgent.get("LAST_USED").toString())*1000));
				mapForNewRow.put("TOTAL_RUN_COUNT", appUsageRowFromAgent.get("TOTAL_RUN_COUNT"));
				mapForNewRow.put("TOTAL_RUN_TIME", appUsageRowFromAgent.get("TOTAL_RUN_TIME"));
				mapForNewRow.put("TOTAL_DENIED_COUNT", 0);
				mapForNewRow.put("FILE_VERSION", appUsageRowFromAgent.get("FILE_VERSION"));
				mapForNewRow.put("PRODUCT_NAME", appUsageRowFromAgent.get("PRODUCT_NAME"));
				mapForNewRow.put("PRODUCT_VERSION", appUsageRowFromAgent.get("PRODUCT_VERSION"));
				mapForNewRow.put("UPDATED_TIME", System.currentTimeMillis());
				Row newAppUsageRow = null;
				if(!userRow.get("COMPONENT_ID").getClass().toString().contains("UniqueValueHolder")){
					Criteria criteria = new Criteria(Column.getColumn("InvSoftwareMeteringUsage", "APP_DEFINITION_ID"), appUsageRowFromAgent.get("APP_DEFINITION_ID"), 0);
					criteria = criteria.and(new Criteria(Column.getColumn("InvSoftwareMeteringUsage", "USER_COMPONENT_ID"), userRow.get("COMPONENT_ID"), 0));
					newAppUsageRow = softareMeteringDO.getRow("InvSoftwareMeteringUsage", criteria);
				}
				if(newAppUsageRow == null){
					newAppUsageRow = new Row("InvSoftwareMeteringUsage");
					newAppUsageRow.setAll(mapForNewRow);
					softareMeteringDO.addRow(newAppUsageRow);
				}
				else{
					newAppUsageRow.setAll(mapForNewRow);
					softareMeteringDO.updateRow(newAppUsageRow);
				}
			}
			// One persistence update writes the new metering users together with the summary and
			// usage rows that carry their COMPONENT_ID.
			SyMUtil.getPersistence().update(softareMeteringDO);
		} catch (DataAccessException dae) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while populating software metering usage and summary data :", dae);
		} 
		return appDefIds;
	}

	// Finds the metering user row for the SID, creating one from system users or WMI data when missing
	private Row getUserRow(Long resourceID, String userSID, DataObject softareMeteringDO, DataObject agentData)throws DataAccessException {
		// Lookups run in a fixed order: stored metering users, then the resource's InvSystemUsers,
		// then the agent's WMIData. A row built from either fallback is added to
		// softareMeteringDO, so later agent rows with the same SID find it in the first lookup. A
		// null return makes the caller skip that agent row.
		Row userrow = softareMeteringDO.getRow("InvSoftwareMeteringUsers", new Criteria(Column.getColumn("InvSoftwareMeteringUsers","SID"), userSID, 0, false));
		if(userrow != null){
			return userrow;
		}
		Row systemUserRow = softareMeteringDO.getRow("InvSystemUsers", new Criteria(Column.getColumn("InvSystemUsers","SID"), userSID, 0, false));
		if(systemUserRow != null){
			userrow = new Row("InvSoftwareMeteringUsers");
			userrow.set("RESOURCE_ID", resourceID);
			userrow.set("USER_NAME", systemUserRow.get("NAME"));
			userrow.set("DOMAIN", systemUserRow.get("DOMAIN"));
			userrow.set("SID", systemUserRow.get("SID"));
			userrow.set("FULL_NAME", systemUserRow.get("FULL_NAME"));
			softareMeteringDO.addRow(userrow);
			return userrow;
		}
		Row wmiUserRow = agentData.getRow("WMIData", new Criteria(Column.getColumn("WMIData","USER_SID"), userSID, 0, false));
		if(wmiUserRow != null){
			// For users taken from WMIData, FULL_NAME is filled from USER_NAME as well.
			userrow = new Row("InvSoftwareMeteringUsers");
			userrow.set("RESOURCE_ID", resourceID);
			userrow.set("USER_NAME", wmiUserRow.get("USER_NAME"));
			userrow.set("DOMAIN", wmiUserRow.get("DOMAIN_NAME"));
			userrow.set("SID", wmiUserRow.get("USER_SID"));
			userrow.set("FULL_NAME", wmiUserRow.get("USER_NAME"));
			softareMeteringDO.addRow(userrow);
			return userrow;
		}
		return null;
	}
	
	/**
	 * Metering users already stored for this resource; they are merged into the working DataObject
	 * so getUserRow finds them first.
	 */
	private DataObject getSoftwareMeteringUsersData(Long resourceID) throws DataAccessException {
		return DataAccess.get("InvSoftwareMeteringUsers", new Criteria(Column.getColumn("InvSoftwareMeteringUsers", "RESOURCE_ID"),resourceID, 0));
	}

	/**
	 * System users are matched on COMPUTER_ID, which is compared with the resource ID.
	 */
	private DataObject getSystemUsersData(Long resourceID) throws DataAccessException {
		return DataAccess.get("InvSystemUsers", new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"),resourceID, 0));
	}

	/**
	 * This method returns the resource ID of the user
	 * @param userName
	 * @param domain
	 * @return long
	 */
	private long getUserResourceID(String userName, String domain)
	{
		// Returns the RESOURCE_ID of the first Resource row matching the name and domain with
		// RESOURCE_TYPE 2, or -1 when none matches or the lookup throws.
		long userResourceId = -1;
		try
		{
			Criteria usernameCriteria = new Criteria(Column.getColumn("Resource", "NAME"),userName,0,false);
			Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),domain,0,false);
			Criteria resourceTypeCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(2),0);
			Criteria criteria = usernameCriteria.and(domainCriteria);
			criteria = criteria.and(resourceTypeCriteria);
			DataObject dobj = DataAccess.get("Resource", criteria);
			if(dobj != null && !dobj.isEmpty())
			{
				Row row = dobj.getFirstRow("Resource");				
				userResourceId = (Long)row.get("RESOURCE_ID");
			}
		}
		catch(Exception e)
		{
			SyMLogger.error(logger, sourceClass, "checkIfUserExists", "Exception : ", e);
		}
		return userResourceId;
	
	}
	
	/**
	 * This method returns software list based on the filter passed
	 * @param filterChar
	 * @param customerID
	 * @param noOfOS
	 * @param technicianID
	 * @param rangeIndex
	 * @return List
	 */
	public List getAllSoftwareList(String filterChar, Long customerID, int noOfOS, Long technicianID, int rangeIndex)
	{
		// Returns null, not an empty list, when nothing matches or a query fails. Results are
		// sorted by DISPLAY_NAME and limited to the customer, OS_PLATFORM 1 and SW_FAMILY 1. When
		// a technician is given who neither manages all computers nor works with isMSP true,
		// results are also limited to software in that technician's InvTechSWSummary.
		List swList = null;
		String sourceMethod = "getAllSoftwareList";
		Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		Boolean isAdmin = DMUserHandler.isUserManagingAllComputers(technicianID);
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("InvSW"));
			query.addJoin(new Join("InvSW","InvSWToOSRel", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"),customerID,0,false);
			Criteria osCrit = new Criteria(Column.getColumn("InvSWToOSRel", "OS_PLATFORM"),Integer.valueOf(1),0);
			criteria = criteria.and(osCrit);
			SortColumn sortCol = new SortColumn("InvSW","DISPLAY_NAME",true);
			query.addSortColumn(sortCol);

			query.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_ID"));
			query.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_NAME"));
			query.addSelectColumn(Column.getColumn("InvSW","DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("InvSW","SOFTWARE_VERSION"));
			// There are three filter modes. An empty filter adds no name criterion and, unless
			// rangeIndex is -1, pages 30 distinct rows from rangeIndex. A filter of one or two
			// characters applies comparator 10 to DISPLAY_NAME. Longer filters use comparator 12,
			// and a null filter also falls into this last branch.
			if("".equals(filterChar)){
				if(rangeIndex!=-1){
					query.setRange(new Range(rangeIndex,30));
					query.setDistinct(true);
				}
			}else if(filterChar!= null && filterChar.length()<3){
				criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"),filterChar,10,false));
			}
			else{
				criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"),filterChar,12,false));
			}
			if(technicianID!=null && !isAdmin && !isMSP){
				query.addJoin(new Join("InvSW","InvTechSWSummary", new String[] {"SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
				criteria = criteria.and(new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID, 0));
			}
			criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "SW_FAMILY"),1,0));
			query.setCriteria(criteria);
			
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Query for software metering select software list : "+RelationalAPI.getInstance().getSelectSQL(query));

			DataObject dobj = SyMUtil.getPersistence().get(query);
			// A second attempt runs when nothing matched and the filter is shorter than three
			// characters, which includes the empty filter. The criteria is rebuilt from only the
			// customer, comparator 12 on the name and the technician condition, dropping the OS
			// and family conditions. The query's joins, sort and any range stay as set.
			if(dobj.isEmpty() && filterChar.length()<3){
				criteria = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"),customerID,0,false);
				criteria = criteria.and(new Criteria(Column.getColumn("InvSW", "DISPLAY_NAME"),filterChar,12,false));
				if(technicianID!=null && !isAdmin && !isMSP){
					criteria = criteria.and(new Criteria(Column.getColumn("InvTechSWSummary", "TECH_ID"), technicianID, 0));
				}
				query.setCriteria(criteria);
				dobj = SyMUtil.getPersistence().get(query);
			}
			if(!dobj.isEmpty() && dobj.containsTable("InvSW"))
			{
				Iterator iterator = dobj.getRows("InvSW");
				swList=new ArrayList();
				while(iterator.hasNext())
				{
					Hashtable swHash = new Hashtable();
					Row row = (Row)iterator.next();

					long swID = (long)row.get("SOFTWARE_ID");
					String swName = (String)row.get("DISPLAY_NAME");
					String softwareName = (String)row.get("SOFTWARE_NAME");
					String version = (String)row.get("SOFTWARE_VERSION");

					// SOFTWARE_NAME in each result holds the display name plus the version, e.g.
					// "Editor" and "2.1" give "Editor(2.1)". The raw SOFTWARE_NAME column is
					// returned as SW_NAME.
					String swDisplayName = swName +"("+version+")";

					swHash.put("SOFTWARE_ID", swID);
					swHash.put("SOFTWARE_NAME", swDisplayName);
					swHash.put("DISPLAY_NAME", swName);
					swHash.put("SOFTWARE_VERSION", version);
					swHash.put("SW_NAME",softwareName);
					swList.add(swHash);
				}
				SyMLogger.debug(logger, sourceClass, sourceMethod, "swList : {0}", new Object[] { swList });
			}
		} 
		catch (DataAccessException ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "DataAccessException while getting sw info. Rerurning null...", ex);
		}
		catch (Exception ex) 
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting sw info. Rerurning null...", ex);
		}
		return swList;
	}
	
	/**
	 * This method returns the default rules details based on sw name and version for the selected software
	 * @param guid
	 * @param swName
	 * @param swVer
	 * @return List
	 */
	public List getDefaultRules(String guid, String swName, String swVer)
	{
		// Finds detection rules by name, narrows them by version, then follows each rule to its
		// software, to that software's predefined definitions, and to their details. Every entry
		// has DEFINITION_NAME; the other four keys appear only when their values are non-null. On
		// error the list gathered so far is returned.
		String sourceMethod = "getDefaultRules";
		List appDefDetails = new ArrayList();
		try 
		{
			Criteria nameCrit = new Criteria(Column.getColumn("SWDetectionRules", "SW_NAME_CRITERIA"),swName,2,false);
			DataObject dobj = DataAccess.get("SWDetectionRules", nameCrit);
			int dobjSize = dobj.size("SWDetectionRules");
			SyMLogger.debug(logger, sourceClass, sourceMethod, "crit : "+nameCrit);
			dobj = DataAccess.get("SWDetectionRules", nameCrit);
			// Version patterns are applied only when more than one rule matches the name; a single
			// match is kept whatever its version. Each SW_VERSION_CRITERIA is a Java regex that
			// must match the whole version. For example, patterns 5\..* and 6\..* with swVer 6.2
			// keep only the second rule.
			if(!dobj.isEmpty() && dobjSize > 1){
				Iterator itr = dobj.getRows("SWDetectionRules");
				while(itr.hasNext()){
					Row swDetRow = (Row) itr.next();
					String verPattern = (String) swDetRow.get("SW_VERSION_CRITERIA");
					Pattern p = Pattern.compile(verPattern);
			        Matcher m = p.matcher(swVer);
			        boolean b = m.matches();
			        if(!b)
			        	dobj.deleteRow(swDetRow);
				}
			}
			
			if(!dobj.isEmpty())
			{
				Iterator iter = dobj.getRows("SWDetectionRules");
				while(iter.hasNext())
				{
					Row row = (Row)iter.next();
					Long swDetID =(Long)row.get("SW_DETECTION_ID");
					
					DataObject dObject = DataAccess.get("SWDetectionRulesToSWRel", new Criteria(Column.getColumn("SWDetectionRulesToSWRel", "SW_DETECTION_ID"),swDetID, 0, false));
					// Only the first software mapped to each detection rule is followed.
					Long softwareId = (Long)dObject.getFirstRow("SWDetectionRulesToSWRel").get("SOFTWARE_ID");
					
					DataObject dobj1 = DataAccess.get("PreAppDefToSoftwareRel", new Criteria(Column.getColumn("PreAppDefToSoftwareRel", "PRE_SOFTWARE_ID"),softwareId, 0, false));
					
					List appDefIDs=getPreAppDefIDs(dobj1);
					
					DataObject dobj2 = DataAccess.get("PreAppDefinitionDetails", new Criteria(Column.getColumn("PreAppDefinitionDetails", "PRE_APP_DEFINITION_ID"),appDefIDs.toArray(), 8, false));
					Iterator iterator = dobj2.getRows("PreAppDefinitionDetails");
					while(iterator.hasNext())
					{
						Row row1 = (Row)iterator.next();
						Hashtable defnDetails = new Hashtable();
						putIfNotNull(defnDetails, "PRODUCT_NAME", row1.get("PRODUCT_NAME"));
						defnDetails.put("DEFINITION_NAME", row1.get("DEFINITION_NAME"));
						putIfNotNull(defnDetails, "FILE_NAME", row1.get("FILE_NAME"));
						putIfNotNull(defnDetails, "ORIGINAL_FILE_NAME", row1.get("ORIGINAL_FILE_NAME"));
						putIfNotNull(defnDetails, "FILE_VERSION", row1.get("FILE_VERSION"));
						
						appDefDetails.add(defnDetails);
					}
				}
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting default rules..", ex);
			return appDefDetails;
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod , "appDefDetails: "+appDefDetails);
		return appDefDetails;
	}
	
	/**
	 * This method returns the pre defined app definition IDs from the given PreAppDefToSoftwareRel rows
	 */
	private List getPreAppDefIDs(DataObject dobj)
	{
		String sourceMethod = "getPreAppDefIDs";
		List appDefIDs = new ArrayList();
		try 
		{
			Iterator iter = dobj.getRows("PreAppDefToSoftwareRel");
			while(iter.hasNext())
			{			
				Row r = (Row)iter.next();				
				Long appDefId = (Long)r.get("PRE_APP_DEFINITION_ID");				
				appDefIDs.add(appDefId);
			}
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod , "Exception while getting default rules..", ex);
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod , "appDefIDs: "+appDefIDs);
		return appDefIDs;
	}
	
	/**
	 * This method generates the per customer rules summary for the given app definition IDs
	 */
	public void generateRulesSummary(HashSet appDefinitionIds)
	{
		// Recomputes InvSWMeteringRulesSummary for the given definitions from
		// InvSoftwareMeteringUsageSummary, with one row per definition and per customer of the
		// computer's Resource. Pairs that no longer have any usage keep their old row, because
		// nothing here deletes rows.
		String sourceMethod = "generateRulesSummary";
		try
		{
			// Existing summary rows for these definitions are loaded for every customer, so each
			// aggregated pair can be matched and updated in place.
			DataObject dobj = DataAccess.get("InvSWMeteringRulesSummary",new Criteria(Column.getColumn("InvSWMeteringRulesSummary","APP_DEFINITION_ID"),appDefinitionIds.toArray(),8));

			//Query for getting the summary data of all resources
			SelectQuery sq = new SelectQueryImpl(Table.getTable("InvSoftwareMeteringUsageSummary"));
			sq.addJoin(new Join("InvSoftwareMeteringUsageSummary", "AppDefinitionDetails", new String[]{"APP_DEFINITION_ID"}, new String[]{"APP_DEFINITION_ID"}, 2));
			sq.addJoin(new Join("InvSoftwareMeteringUsageSummary", "Resource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, 2));
			Column appDefinitionID = new Column("InvSoftwareMeteringUsageSummary","APP_DEFINITION_ID");
			// Counting RESOURCE_ID per group gives the number of computers that reported the rule,
			// stored as SWM_DISCOVERED_COUNT. For example, three computers with run counts 2, 5
			// and 0 give a count of 3 and TOTAL_RUN_COUNT 7.
			Column resourceID = new Column("InvSoftwareMeteringUsageSummary","RESOURCE_ID").count();
			resourceID.setColumnAlias("SWM_DISCOVERED_COUNT");
			Column lastUsed = new Column("InvSoftwareMeteringUsageSummary","LAST_USED").maximum();
			lastUsed.setColumnAlias("LAST_USED");
			Column runCount = new Column("InvSoftwareMeteringUsageSummary","TOTAL_RUN_COUNT").summation();
			runCount.setColumnAlias("TOTAL_RUN_COUNT");
			Column runTime = new Column("InvSoftwareMeteringUsageSummary","TOTAL_RUN_TIME").summation();
			runTime.setColumnAlias("TOTAL_RUN_TIME");
			Column deniedCount = new Column("InvSoftwareMeteringUsageSummary","TOTAL_DENIED_COUNT").summation();
			deniedCount.setColumnAlias("TOTAL_DENIED_COUNT");
			Column fileVersion = new Column("InvSoftwareMeteringUsageSummary","FILE_VERSION").maximum();
			fileVersion.setColumnAlias("FILE_VERSION");
			Column productName = new Column("InvSoftwareMeteringUsageSummary","PRODUCT_NAME").maximum();
			productName.setColumnAlias("PRODUCT_NAME");
			Column productVersion = new Column("InvSoftwareMeteringUsageSummary","PRODUCT_VERSION").maximum();
			productVersion.setColumnAlias("PRODUCT_VERSION");
			Column customerID =  new Column("Resource","CUSTOMER_ID");
			sq.addSelectColumn(appDefinitionID);
			sq.addSelectColumn(resourceID);
			sq.addSelectColumn(lastUsed);
			sq.addSelectColumn(runCount);
			sq.addSelectColumn(runTime);
			sq.addSelectColumn(deniedCount);
			sq.addSelectColumn(fileVersion);
			sq.addSelectColumn(productName);
			sq.addSelectColumn(productVersion);
			sq.addSelectColumn(customerID);
			// Grouping by definition and the Resource's CUSTOMER_ID keeps customers apart even
			// when they share a definition.
			List groupColList = new ArrayList();
			groupColList.add(appDefinitionID);
			groupColList.add(customerID);
			GroupByClause groupByClause = new GroupByClause(groupColList);
			sq.setGroupByClause(groupByClause);
			sq.setCriteria(new Criteria(Column.getColumn("InvSoftwareMeteringUsageSummary", "APP_DEFINITION_ID"),appDefinitionIds.toArray(),8));			  

			// The DataSet is read over a connection of its own, and that connection is closed in
			// finally before dobj is persisted. Only the run totals, LAST_USED and the discovered
			// count are copied into the summary row.
			Connection c = null;
			DataSet ds = null;
			try
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Query String : "+RelationalAPI.getInstance().getSelectSQL(sq));
				c = RelationalAPI.getInstance().getConnection();
				ds = RelationalAPI.getInstance().executeQuery(sq, c);
				while(ds.next()){							

					Long appdefID = (Long)ds.getValue("APP_DEFINITION_ID");
					Long cusid = (Long)ds.getValue("CUSTOMER_ID");
					Criteria criteria = new Criteria(Column.getColumn("InvSWMeteringRulesSummary","APP_DEFINITION_ID"),appdefID,0);
					criteria = criteria.and(new Criteria(Column.getColumn("InvSWMeteringRulesSummary", "CUSTOMER_ID"),cusid,0));
					Row row = dobj.getRow("InvSWMeteringRulesSummary", criteria);							
					
					HashMap hashMap = new HashMap();
					hashMap.put("APP_DEFINITION_ID", appdefID);
					hashMap.put("CUSTOMER_ID", cusid);
					hashMap.put("TOTAL_RUN_COUNT", ds.getValue("TOTAL_RUN_COUNT"));
					hashMap.put("TOTAL_RUN_TIME", ds.getValue("TOTAL_RUN_TIME"));
					hashMap.put("LAST_USED", ds.getValue("LAST_USED"));
					hashMap.put("UPDATED_TIME", System.currentTimeMillis());
					hashMap.put("SWM_DISCOVERED_COUNT",ds.getValue("SWM_DISCOVERED_COUNT"));						
					// New pairs get a new row. Existing rows are overwritten, not accumulated,
					// because the aggregate already covers every reporting computer.
					if(row == null){
						row = new Row("InvSWMeteringRulesSummary");
						row.setAll(hashMap);						
						dobj.addRow(row);
					}
					else
					{      
						row.setAll(hashMap);
						dobj.updateRow(row);
					}
				}
			}
			finally
			{
				try {
					if(ds != null){
						ds.close();						
					}
					if(c != null){
						c.close();						
					}						
				}
				catch(Exception exc)
				{
					SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when closing connections ", exc);
				}
			}										
			SyMUtil.getInstance();
			SyMUtil.getPersistence().update(dobj);
			// The generation time is stored as an inventory parameter, in epoch milliseconds,
			// after the summary rows are saved.
			InvDBUtil.updateInvParameter("SWM_SUMMARY_GENERATED_AT", System.currentTimeMillis()+"");			
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting default rules..", ex);
		}
	}
	
	/**
	 * The method generates the computer summary for each resource, based on its resource ID
	 * @param resID
	 */
	public void generateComputerSummary(Long resID) {
		// Rolls one resource's per-user rows up into one InvSoftwareMeteringUsageSummary row per
		// definition. Counts and times are summed, while LAST_USED and the version and product
		// columns take the maximum. For example, two users running definition 7 for 100 and 250
		// give TOTAL_RUN_TIME 350 and the later LAST_USED.
		String sourceMethod = "generateComputerSummary";
		try {
			DataObject dataObject = DataAccess.get("InvSoftwareMeteringUsageSummary",new Criteria(Column.getColumn("InvSoftwareMeteringUsageSummary", "RESOURCE_ID"),resID ,0));
			SelectQuery sq = new SelectQueryImpl(Table.getTable("InvSoftwareMeteringUserUsageSummary"));
			Column resourceID = new Column("InvSoftwareMeteringUserUsageSummary","RESOURCE_ID");
			Column appDefinitionID = new Column("InvSoftwareMeteringUserUsageSummary","APP_DEFINITION_ID");
			Column lastUsed = new Column("InvSoftwareMeteringUserUsageSummary","LAST_USED").maximum();
			lastUsed.setColumnAlias("LAST_USED");
			Column runCount = new Column("InvSoftwareMeteringUserUsageSummary","TOTAL_RUN_COUNT").summation();
			runCount.setColumnAlias("TOTAL_RUN_COUNT");
			Column runTime = new Column("InvSoftwareMeteringUserUsageSummary","TOTAL_RUN_TIME").summation();
			runTime.setColumnAlias("TOTAL_RUN_TIME");
			Column deniedCount = new Column("InvSoftwareMeteringUserUsageSummary","TOTAL_DENIED_COUNT").summation();
			deniedCount.setColumnAlias("TOTAL_DENIED_COUNT");
			Column fileVersion = new Column("InvSoftwareMeteringUserUsageSummary","FILE_VERSION").maximum();
			fileVersion.setColumnAlias("FILE_VERSION");
			Column productName = new Column("InvSoftwareMeteringUserUsageSummary","PRODUCT_NAME").maximum();
			productName.setColumnAlias("PRODUCT_NAME");
			Column productVersion = new Column("InvSoftwareMeteringUserUsageSummary","PRODUCT_VERSION").maximum();
			productVersion.setColumnAlias("PRODUCT_VERSION");

			sq.addSelectColumn(resourceID);
			sq.addSelectColumn(appDefinitionID);
			sq.addSelectColumn(lastUsed);
			sq.addSelectColumn(runCount);
			sq.addSelectColumn(runTime);
			sq.addSelectColumn(deniedCount);
			sq.addSelectColumn(fileVersion);
			sq.addSelectColumn(productName);
			sq.addSelectColumn(productVersion);
			List groupColList = new ArrayList();
			groupColList.add(resourceID);
			groupColList.add(appDefinitionID);
			GroupByClause groupByClause = new GroupByClause(groupColList);
			// Only this resource's per-user rows are aggregated, so grouping by RESOURCE_ID as
			// well still yields one row per definition.
			sq.setCriteria(new Criteria(Column.getColumn("InvSoftwareMeteringUserUsageSummary","RESOURCE_ID"), resID ,0));	
			sq.setGroupByClause(groupByClause);

			Connection c = null;
			DataSet ds = null;
			try
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Query String : "+RelationalAPI.getInstance().getSelectSQL(sq));
				c = RelationalAPI.getInstance().getConnection();
				ds = RelationalAPI.getInstance().executeQuery(sq, c);
				while(ds.next()){							
					HashMap hashMap = new HashMap();
					hashMap.put("RESOURCE_ID", ds.getValue("RESOURCE_ID"));
					hashMap.put("APP_DEFINITION_ID", ds.getValue("APP_DEFINITION_ID"));
					hashMap.put("LAST_USED", ds.getValue("LAST_USED"));
					hashMap.put("TOTAL_RUN_COUNT", ds.getValue("TOTAL_RUN_COUNT"));
					hashMap.put("TOTAL_RUN_TIME", ds.getValue("TOTAL_RUN_TIME"));
					hashMap.put("TOTAL_DENIED_COUNT", ds.getValue("TOTAL_DENIED_COUNT"));
					hashMap.put("FILE_VERSION", ds.getValue("FILE_VERSION"));
					hashMap.put("PRODUCT_NAME", ds.getValue("PRODUCT_NAME"));
					hashMap.put("PRODUCT_VERSION", ds.getValue("PRODUCT_VERSION"));
					hashMap.put("UPDATED_TIME", System.currentTimeMillis());
					Long appDefID=  (Long) ds.getValue("APP_DEFINITION_ID");
					// Matching uses the definition alone, because dataObject was loaded with only
					// this resource's rows.
					Row usageSummaryRow = dataObject.getRow("InvSoftwareMeteringUsageSummary", new Criteria(Column.getColumn("InvSoftwareMeteringUsageSummary","APP_DEFINITION_ID"), appDefID, 0));

					if(usageSummaryRow == null){
						usageSummaryRow = new Row("InvSoftwareMeteringUsageSummary");
						usageSummaryRow.setAll(hashMap);
						dataObject.addRow(usageSummaryRow);
					}
					else{
						usageSummaryRow.setAll(hashMap);
						dataObject.updateRow(usageSummaryRow);
					}
				}
			}
			finally
			{
				try {
					if(ds != null){
						ds.close();						
					}
					if(c != null){
						c.close();						
					}						
				}
				catch(Exception exc)
				{
					SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when closing connections ", exc);
				}
			}
			SyMUtil.getInstance();
			SyMUtil.getPersistence().update(dataObject);
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass ,sourceMethod, "Exception while getting default rules..", ex);
		}	
	}
	
	/**
	 * This method, checks if any new definition details have been added into the DB and updates in app defn details
	 * @param customerID
	 */
	public void updateNewlyAddedRules(Long customerID)
	{
		// Runs incrementally. AUTO_ASSIGN_DETAILS_LAST_UPDATED holds the time of the last
		// completed pass, and only PreAppDefinitionDetails rows whose UPDATED_TIME passes
		// comparator 4 against it are read; on the first pass crit stays null. The marker is
		// advanced only when the loop ends without an exception reaching this method, so a pass
		// that fails is retried over the same window.
		String sourceMethod = "updateNewlyAddedRules";
		SyMLogger.info(logger, sourceClass, sourceMethod , "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		SyMLogger.info(logger, sourceClass, sourceMethod , " UPDATING NEWLY ADDED RULES FOR SOFTWARE METERING ");	
		SyMLogger.info(logger, sourceClass, sourceMethod , "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		
		try
		{			
			String lastUpdated = InvDBUtil.getInvParameter("AUTO_ASSIGN_DETAILS_LAST_UPDATED");
			boolean updateDiff = false;
			Long lastUpdatedLong = 0l;
			Criteria crit = null;
			if(lastUpdated!=null){
				updateDiff = true;
				lastUpdatedLong =Long.valueOf(lastUpdated);
				crit = new Criteria(Column.getColumn("PreAppDefinitionDetails", "UPDATED_TIME"), lastUpdatedLong, 4);
			}
			DataObject dobj = DataAccess.get("PreAppDefinitionDetails", crit);
			if(!dobj.isEmpty())
			{
				Iterator iter = dobj.getRows("PreAppDefinitionDetails");
			
				Hashtable preRulesDetails = new Hashtable();
				while(iter.hasNext()){
					Row r = (Row)iter.next();
					Long appDefID = (Long)r.get("PRE_APP_DEFINITION_ID");
					String preAppDefName = (String)r.get("DEFINITION_NAME");
					
					// Looks for a definition by DEFINITION_NAME alone; 0 means none was found.
					Long appDefnID = checkForRuleExistence(preAppDefName);					
					
					List swId = getSoftwareIDForPreAppDef(appDefID,customerID);
					// A new rule is created only when no definition has this name and the customer
					// has matching software. Otherwise an existing rule is mapped to the software
					// found, and when no software is found nothing is written.
					if((appDefnID==0) && swId.size()>0){
						// create defn here
						preRulesDetails.clear();
						preRulesDetails.put("DEFINITION_NAME", preAppDefName);
						putIfNotNull(preRulesDetails, "FILE_NAME", r.get("FILE_NAME"));
						putIfNotNull(preRulesDetails, "ORIGINAL_FILE_NAME", r.get("ORIGINAL_FILE_NAME"));
						putIfNotNull(preRulesDetails, "FILE_VERSION", r.get("FILE_VERSION"));
						putIfNotNull(preRulesDetails, "COMPANY_NAME", r.get("COMPANY_NAME"));
						putIfNotNull(preRulesDetails, "PRODUCT_NAME", r.get("PRODUCT_NAME"));
						putIfNotNull(preRulesDetails, "PRODUCT_VERSION", r.get("PRODUCT_VERSION"));
						putIfNotNull(preRulesDetails, "COMMAND_LINE", r.get("COMMAND_LINE"));
						// Auto-created rules get ADDED_BY DC-SYSTEM-USER, a localized comment and
						// POPULATION_MODE 0. They are saved with isUpdate "false" so the software
						// mappings are written as well.
						preRulesDetails.put("ADDED_BY", "DC-SYSTEM-USER");
						preRulesDetails.put("COMMENTS", I18N.getMsg("dc.inv.swm.AUTO_ADDED_RULE_DC", new Object[0]));
						preRulesDetails.put("POPULATION_MODE", new Integer(0));
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Going to create definition details for : "+ preRulesDetails);						
						addOrUpdateRules(preRulesDetails, customerID, "false", swId.toArray());
						SyMLogger.debug(logger, sourceClass, sourceMethod, "successfully created definition details for : "+ preRulesDetails);
					}
					else{
						SyMLogger.debug(logger, sourceClass, sourceMethod, "Rule name already exists : "+ preAppDefName);						
						// Add defn to SW relation here
						if(swId.size()>0){
							updateDefToSWRelTable(appDefnID, customerID, swId.toArray());
						}
						else{
							SyMLogger.info(logger, sourceClass, sourceMethod, "No Software ID found to MAP");
						}
					}
				}
			}
			InvDBUtil.updateInvParameter("AUTO_ASSIGN_DETAILS_LAST_UPDATED", String.valueOf(System.currentTimeMillis()));
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while updating newly added rules..", ex);
		}
	}	
	
	/**
	 * This method checks if the new definition which needs to be added already exists in the table, if exists it returns the ID or else returns 0
	 */
	public Long checkForRuleExistence(String ruleName)
	{
		String sourceMethod = "checkForRuleExistence";
		// 0 serves as both "not found" and "lookup failed". When several definitions share the
		// name, the first row's ID is returned.
		Long appDefID = 0l;
		try
		{
			DataObject dobj = DataAccess.get("AppDefinitionDetails",new Criteria(Column.getColumn("AppDefinitionDetails","DEFINITION_NAME"),ruleName,0,false));
			if(!dobj.isEmpty())
			{
				appDefID = (Long)dobj.getFirstRow("AppDefinitionDetails").get("APP_DEFINITION_ID");
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Rule already exists for "+ruleName+" :"+appDefID);
			}
			else
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Rule "+ruleName+" does not exist.. Returning 0");
			}			
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while checking for rule existence..", ex);
		}
		SyMLogger.debug(logger, sourceClass, sourceMethod, "Returning app defn id : "+appDefID);
		return appDefID;
	}
	
	/**
	 * Hashtable throws NullPointerException on a null value, so optional row values go through
	 * here and a null column simply leaves its key out.
	 */
	private void putIfNotNull(Hashtable table, String key, Object value)
	{
		if(value != null)
		{
			table.put(key, value);
		}
	}
	
	/**
	 * Returns list software IDs to create a rule for PreDefined app
	 * 
	 */
	private List getSoftwareIDForPreAppDef(Long preAppID, Long customerID)
	{
		// Follows a predefined definition to its SoftwareDetails entries and resolves each name
		// and version to this customer's InvSW SOFTWARE_ID. Only IDs above 0 are kept, so software
		// the customer does not have is skipped. A failure part way through returns the IDs found
		// so far.
		String sourceMethod = "getSoftwareIDForPreAppDef";
		List swID= new ArrayList();
		try
		{			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PreAppDefinitionDetails"));
			sq.addJoin(new Join("PreAppDefinitionDetails","PreAppDefToSoftwareRel", new String[] {"PRE_APP_DEFINITION_ID"}, new String[] {"PRE_APP_DEFINITION_ID"}, 2));
			sq.addJoin(new Join("PreAppDefToSoftwareRel","SoftwareDetails", new String[] {"PRE_SOFTWARE_ID"}, new String[] {"SOFTWARE_ID"}, 2));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("PreAppDefinitionDetails", "PRE_APP_DEFINITION_ID"),preAppID,0,false);
			sq.setCriteria(criteria);
			DataObject dobj = DataAccess.get(sq);	
			
			Iterator iter = dobj.getRows("SoftwareDetails");			
			while(iter.hasNext()){
				Row row = (Row) iter.next();
				String swName = (String) row.get("SOFTWARE_NAME");
				String swVer = (String) row.get("VERSION");
				
				Long swid = getSoftwareID(swName, swVer, customerID);
				if(swid>0l){
					swID.add(swid);
				}
			}
			SyMLogger.debug(logger, sourceClass, sourceMethod, "Fetched pre defined software list : "+swID);			
		}
		catch(Exception ex)
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting sw id for pre app defn..", ex);
		}
		return swID;
	}	
		
	/**
	 * Returns the first matching InvSW SOFTWARE_ID for the customer, 0 when none matches, and null
	 * on DataAccessException. Every x in the version becomes *, e.g. "10.x" turns into "10.*".
	 * Name and version are then both compared with comparator 2, and a null version leaves the
	 * version unconstrained.
	 */
	public Long getSoftwareID(String softwareName, String version, Long customerID) 
	{
		String sourceMethod = "getSoftwareID";				
		Long swID = 0l;
		
			if(version != null)
			{
				version=version.replace("x", "*");
			}
			try 
			{
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Software Name : "+softwareName);
				SyMLogger.debug(logger, sourceClass, sourceMethod, "Version : "+version);
				
				Criteria criteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_NAME"),(Object)softwareName,2);
				
				if(version != null)
				{
					Criteria verCriteria = new Criteria(Column.getColumn("InvSW", "SOFTWARE_VERSION"),(Object)version,2);
					criteria = criteria.and(verCriteria);
				}
				Criteria custIDCrit = new Criteria(Column.getColumn("InvSW", "CUSTOMER_ID"),customerID,0);				
				criteria = criteria.and(custIDCrit);					
				SyMLogger.debug(logger, sourceClass, sourceMethod, "criteria : "+criteria);				
				DataObject dobj = SyMUtil.getPersistence().get("InvSW", criteria);
				SyMLogger.debug(logger, sourceClass, sourceMethod, "dobj : "+dobj);	
				if(!dobj.isEmpty() && dobj.containsTable("InvSW"))
				{
					Row row = dobj.getFirstRow("InvSW");		
					swID = (Long)row.get("SOFTWARE_ID");	
				}				
			}
			catch (DataAccessException ex) 
			{
				SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while getting software id for software name : "+softwareName,ex);
				return null;
			}		
			return swID;
		
	}
	
	/**
	 * This method updates enabled mode of software metering
	 * @param customerID
	 * @param enabled
	 */
	public void addOrUpdateSWMSettings(Long customerID, boolean enabled){
		// Upserts the customer's single settings row, rewrites the rules XML that embeds this row,
		// and then logs an enable or disable event under the system user. Exceptions other than
		// DataAccessException propagate to the caller.
		final String sourceMethod = "addOrUpdateSWMSettings";
		try
		{
			SyMLogger.info(logger, sourceClass, sourceMethod, "Received settings for software metering... ");
			Criteria custIDCrit = new Criteria(Column.getColumn("InvSWMeteringSettings", "CUSTOMER_ID"), customerID, 0);
			DataObject dobj = DataAccess.get("InvSWMeteringSettings", custIDCrit);
			Row row = null;
			if(dobj.isEmpty()){
				row = new Row("InvSWMeteringSettings");
				row.set("CUSTOMER_ID", customerID);
				row.set("IS_METERING_ENABLED", enabled);
				dobj.addRow(row);
				DataAccess.add(dobj);				
			}
			else{
				row = dobj.getFirstRow("InvSWMeteringSettings");
				row.set("IS_METERING_ENABLED", enabled);
				dobj.updateRow(row);
				DataAccess.update(dobj);
			}
			updateSWMeteringRulesXML(customerID);			
			if(enabled)
			{
				DCEventLogUtil.getInstance().addEvent(1105,EventConstant.DC_SYSTEM_USER,null,"desktopcentral.server.inventory.software_metering_enabled",null,false,customerID);
			}
			else
			{
				DCEventLogUtil.getInstance().addEvent(1106,EventConstant.DC_SYSTEM_USER,null,"desktopcentral.server.inventory.software_metering_disabled",null,false,customerID);
			}
		}
		catch (DataAccessException ex) 
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while adding/updating software metering settings",ex);
		}
	}
	
	/**
	 * This method returns enabled mode of software metering
	 * @param customerID
	 * @return Hashtable
	 */
	public Hashtable getSWMSettings(Long customerID){
		// Reading has a side effect: a customer without a settings row gets one stored with
		// metering enabled, so the default is on. On DataAccessException an empty table is
		// returned, so callers must cope with a missing IS_METERING_ENABLED key.
		final String sourceMethod = "getSWMSettings";
		Hashtable settings = new Hashtable();
		try
		{
			SyMLogger.info(logger, sourceClass, sourceMethod, "Received request for getting software metering settings... ");
			Criteria custIDCrit = new Criteria(Column.getColumn("InvSWMeteringSettings", "CUSTOMER_ID"), customerID, 0);
			DataObject dobj = DataAccess.get("InvSWMeteringSettings", custIDCrit);
			Row row = null;
			if(dobj.isEmpty()){
				row = new Row("InvSWMeteringSettings");
				row.set("CUSTOMER_ID", customerID);
				row.set("IS_METERING_ENABLED", true);
				dobj.addRow(row);
				DataAccess.add(dobj);				
			}
			row = dobj.getFirstRow("InvSWMeteringSettings");
			settings.put("IS_METERING_ENABLED", row.get("IS_METERING_ENABLED"));
		}
		catch (DataAccessException ex) 
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while adding/updating software metering settings",ex);
			return new Hashtable();
		}
		return settings;
		
	}
	
	/**
	 * This method gets the rule counts of the current customer for software metering
	 * @return HashMap
	 */
	public HashMap getSWMSummaryCount(){
		
		// Uses the customer held in the current thread's context. "Rules" counts mapping rows, one
		// per definition and software pair, while "Summary" counts the names getExistingRules
		// returns for the same customer.
		final String sourceMethod = "getSWMSummaryCount";
		HashMap<String,Integer> count = new HashMap();
		try
		{
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			Criteria criteria = new Criteria(Column.getColumn("AppDefDetailsToCustomerRel", "CUSTOMER_ID"), customerID, 0);			
			DataObject dobj = DataAccess.get("AppDefDetailsToCustomerRel", criteria);
			count.put("Rules", dobj.size("AppDefDetailsToCustomerRel"));			
			count.put("Summary", getExistingRules(customerID).size());
		}
		catch (DataAccessException ex) 
		{
			SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while adding/updating software metering settings",ex);
			return count;
		}
		return count;
	}

	/**
	 * Holders of the All_Managed_Computer role pass without any query. For everyone else, the
	 * result is that of InvSWUtils.checkIfSoftwaresManaged for the distinct software IDs mapped to
	 * these rules in this customer, and any exception yields false.
	 */
	public boolean checkIfRulesUnderScopeOfUser (String[] ruleIds, long customerID, long loginID) {
		String sourceMethod = "checkIfRulesUnderScopeOfUser";
		boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");

		if(!isAdmin) {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AppDefDetailsToCustomerRel"));
			Criteria criteria = new Criteria(new Column("AppDefDetailsToCustomerRel","CUSTOMER_ID"), customerID, 0);
			criteria = criteria.and(new Criteria(new Column("AppDefDetailsToCustomerRel","APP_DEFINITION_ID"), ruleIds, 8));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("AppDefDetailsToCustomerRel","SOFTWARE_ID").distinct());

			DataSet dataSet = null;
			Connection conn = null;
			try {
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				conn = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(selectQuery, conn);
				
				List swList = new ArrayList();
				while(dataSet.next()) {
					// getValue(1) reads the only selected column, the distinct SOFTWARE_ID.
					swList.add((Long)dataSet.getValue(1));
				}
				return InvSWUtils.getInstance().checkIfSoftwaresManaged(swList, loginID);
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, sourceMethod, "Exception when getting Managed Software status : ", e);
			} finally {
				try {
					if (conn != null)
						conn.close();
					if (dataSet != null)
						dataSet.close();
				} catch (Exception e) {
					SyMLogger.debug(logger, sourceClass, sourceMethod,"Could not close the connection!!" + e);
				}
			}
			return false;
		}

		return true;
	}
}
