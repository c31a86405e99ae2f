/*
 * Handles queued configuration events. processData parses each item's payload as JSON and sends it
 * to one of three handlers, chosen by a type code. For a deleted user, that user's email addresses
 * are stripped from each config alert setting that lists them, an optional alternate address is
 * added, and an event is logged for each changed collection. For a renamed custom group, the new
 * name is written into stored filter values through two separate queries. For a computer moved to
 * a remote office, the customer, office and domain name from the payload are passed to TargetUtil.
 */
package com.adventnet.sym.server.config.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.configuration.core.TargetUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no instance state, so each call works only from the queue item it is given.
 */
public class ConfigListenerDataProcessor extends DCQueueDataProcessor {

	 private static Logger logger = Logger.getLogger("ConfigLogger");

	/**
	 * These type codes are matched against queueDataType in processData; any other code is ignored
	 * without logging.
	 */
	public static final int CONFIG_USER_DELETED = 1;
	public static final int CUSTOM_GROUP_MODIFIED = 2;
	public static final int COMPUTER_MOVED_TO_RO = 3;
	
	@Override
	public void processData(DCQueueData qData) 
	{
		try
		{
			// queueData is turned to text with String.valueOf and parsed, so it must be a JSON
			// object in string form. A parse failure, or an exception from newDomainAddedInRO
			// (which has no catch of its own), is only logged here.
			JSONObject data=new JSONObject(String.valueOf(qData.queueData));
			switch (qData.queueDataType) {
			case CONFIG_USER_DELETED:
				deleteAllEmailIdsofuser(data);
				break;
			case CUSTOM_GROUP_MODIFIED:
				customGroupModified(data);
				break;
			case COMPUTER_MOVED_TO_RO:
				newDomainAddedInRO(data);
				break;
			default:
				break;
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING, "Config processData Exception",ex);
		}
	}
	
	 public void customGroupModified(JSONObject data){
         try {
             // getJSONObject throws if cgProperties is missing; the catch below logs it and
             // nothing changes.
             Properties cgProps = fillCGProperties(data.getJSONObject("cgProperties"));
                if (cgProps != null && cgProps.get("isCGRenamed") != null) {
                    // The flag may arrive as a Boolean or a string. Going through toString and
                    // Boolean.valueOf treats only "true" (in any case) as a rename, so a missing
                    // or other value leaves the filters untouched.
                    Boolean isRenamed = Boolean.valueOf(cgProps.get("isCGRenamed").toString());
                    if (isRenamed) {
                        // customGroupID is read only after a rename is confirmed, and its text
                        // form must parse as a long.
                        Long cgResourceID = new Long((data).get("customGroupID").toString());
                        String cgName = cgProps.getProperty("cgName");
                        // Each update catches its own exceptions, so a failure in the first does
                        // not stop the second.
                        updateCGnameInFilter(cgResourceID,cgName);
                        updateCGnameInOldFilter(cgResourceID,cgName);
                    }
                }
         } catch (Exception e) {
             logger.log(Level.WARNING, "Exception in ConfigListenerDataProcessor::customGroupModified ", e);
         }
     }
	 
	// This method is to update Custom Group name, which is modified , in filtercomponentexpr table for old filters
     private static void updateCGnameInOldFilter(Long resId, String newCGName){
         try {
             logger.log(Level.INFO, "Entered updateCGnameInOldFilter....");
             // The ID is matched in its string form against FC_PARAM_VALUE, alongside the
             // RESOURCE_GUID name check in c3.
             String resourceId = resId.toString();
             // filter class ids 16, 25 and 30 with IN (8)
             Criteria c1 = new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"), new Integer[] {
                 Integer.valueOf(16), Integer.valueOf(25),
                 Integer.valueOf(30) }, QueryConstants.IN);
            Criteria c2 = new Criteria(Column.getColumn("FilterComponentParams", "FC_PARAM_VALUE"), resourceId, QueryConstants.EQUAL);
            Criteria c3 = new Criteria(Column.getColumn("FilterComponentParams", "FC_PARAM_NAME"), "RESOURCE_GUID", QueryConstants.EQUAL);
            // All three criteria must hold. c2 and c3 test the joined params table, so an
            // expression qualifies only when one of its params is a RESOURCE_GUID equal to this
            // group's ID.
            Criteria cr = c1.and(c2).and(c3);

            Table baseTable = Table.getTable("FilterComponentExpr");
            SelectQuery sq = new SelectQueryImpl(baseTable);

            ArrayList colList = new ArrayList();
            colList.add(Column.getColumn("FilterComponentExpr", "FILTER_COMP_EXPR_ID"));
            colList.add(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"));
            colList.add(Column.getColumn("FilterComponentExpr", "FILTER_COMP_VALUE"));
            sq.addSelectColumns(colList);
            sq.setCriteria(cr);

            // The inner join drops expressions that have no params row. Only FilterComponentExpr
            // columns are selected, so only that table's rows are changed.
            Join join1 = new Join("FilterComponentExpr", "FilterComponentParams", new String[] { "FILTER_COMP_EXPR_ID" }, new String[] { "FILTER_COMP_EXPR_ID" }, Join.INNER_JOIN);

            sq.addJoin(join1);

            Persistence per = SyMUtil.getPersistence();
            DataObject data = per.get(sq);
            // Every matched row gets the new name in FILTER_COMP_VALUE, and all rows are written
            // in one per.update; with no match, nothing is written.
            if (!data.isEmpty()) {
                for (Iterator doIterator = data.getRows("FilterComponentExpr"); doIterator.hasNext();) {
                    Row r = (Row) doIterator.next();
                    r.set("FILTER_COMP_VALUE", newCGName);
                    data.updateRow(r);
                }
                per.update(data);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception occoured in updateCGnameInOldFilter....", e);
        }
    }
     
     
	// This method is to update Custom Group name, which is modified , in filtercomponentvalue table
	private static void updateCGnameInFilter(Long resId, String newCGname) {
		try {
			logger.log(Level.INFO, "Entered updateCGnameInFilter....");
			String resourceId = resId.toString();
			//Critierias
			Criteria c1 = new Criteria(Column.getColumn("FilterComponentValue","ID"), resourceId, QueryConstants.EQUAL);
			// Unlike the old-filter path, class 30 is not included here, and the group is matched
			// directly by FilterComponentValue.ID rather than through a params row.
			Criteria c2 = new Criteria(Column.getColumn("FilterComponentExpr","FILTER_CLASS_ID"), new Integer[] { Integer.valueOf(16), Integer.valueOf(25) } , QueryConstants.IN);
			Criteria cr = c1.and(c2);
			// Select Query
			Table resourceTable = Table.getTable("FilterComponentValue");
			SelectQuery sq = new SelectQueryImpl(resourceTable);
			// select columns
			ArrayList colList = new ArrayList();
			// All FilterComponentValue columns are fetched so the rows are complete for update;
			// FilterComponentExpr serves only to filter by class through the join.
			colList.add(Column.getColumn("FilterComponentValue", "*"));
			sq.addSelectColumns(colList);
			//Join
			Join join1 = new Join("FilterComponentValue", "FilterComponentExpr", 
					new String[] { "FILTER_COMP_EXPR_ID" }, 
					new String[] { "FILTER_COMP_EXPR_ID" }, Join.INNER_JOIN);
			sq.addJoin(join1);
			
			sq.setCriteria(cr);
			
			Persistence per = SyMUtil.getPersistence();
			DataObject data = per.get(sq);

			// Same update pattern as the old-filter path, applied to FilterComponentValue rows.
			if (!data.isEmpty()) {
				Row r;
				for (Iterator doIterator = data.getRows("FilterComponentValue"); doIterator.hasNext();) {
					r = (Row) doIterator.next();
					r.set("FILTER_COMP_VALUE", newCGname);
					data.updateRow(r);
				}
				per.update(data);
			}

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occoured in updateCGnameInFilter....", e);
		}

	}
	/**
	 * Copies only the keys present in the JSON, so a missing isCGRenamed is simply absent and the
	 * caller treats it as no rename. If copying throws, null is returned.
	 */
	private  Properties fillCGProperties(JSONObject jsonObject){
           Properties properties = null;
           try{
            properties = new Properties();
		if (jsonObject.has("isCGRenamed")) {
			properties.put("isCGRenamed", jsonObject.get("isCGRenamed"));
		}
		if (jsonObject.has("cgName")) {
			properties.put("cgName", jsonObject.get("cgName"));
		}
        }catch(Exception ex){
		logger.log(Level.WARNING, "Config processData Exception",ex);
        properties=null;
        }
		return properties;
	}
	
	
	/**
	 * Expects login_id, email_id and additionalEmailIDsList. getLong, getString and getJSONArray
	 * throw when a key is missing, which ends the method in the catch with nothing changed.
	 */
	public void deleteAllEmailIdsofuser(JSONObject data)
	{
		try
		{
			logger.log(Level.INFO,"Entered deleteUserEmailAgentRetry to delete email of the deleted user :"+data.getLong("login_id"));
			// The alert settings DO is loaded once. Its AlertSettings rows are edited in memory,
			// and the whole DO is written back after each changed row.
			DataObject collnAlertDO = CollectionUtil.getConfigAlertSettingsDO("config-alert");
			String emailID = data.getString("email_id");
			JSONArray jsonArray= data.getJSONArray("additionalEmailIDsList");
			List additionalEmailList = null;

			if(jsonArray!=null && jsonArray.length()>0)
			{
				additionalEmailList = new ArrayList();
				for(int i=0;i<jsonArray.length();i++)
				{
					// Entries are lowercased and trimmed so that matching against stored addresses
					// ignores case and surrounding spaces.
					additionalEmailList.add(jsonArray.get(i).toString().toLowerCase().trim());	
				}
			}
			//getting alternate mail
			String alternameEmail = null;
			if(data.has("alternateEmail"))
			{
				alternameEmail = data.getString("alternateEmail");
			}
			if(additionalEmailList==null)
			{
				additionalEmailList = new ArrayList();
			}
			// The user's primary email joins the list of addresses to remove.
			additionalEmailList.add(emailID != null ? emailID.toLowerCase().trim() : null);
			
			// Nothing is removed when email_id is empty or there are no alert settings, even if
			// additional addresses were given.
			if((emailID!=null) && !(emailID.equalsIgnoreCase("")) && (collnAlertDO!=null) && !(collnAlertDO.isEmpty()))
			{
				Iterator alertItr = collnAlertDO.getRows("AlertSettings");
				while(alertItr.hasNext())
				{
					Row alertRow = (Row)alertItr.next();
					String emailIDs = (String)alertRow.get("EMAIL_ADDR");
					Long collnId = (Long)alertRow.get("ALERT_PARAM_ID");
					boolean isChanged = false;
					String collnName = "";
					Long customerID = null;
					if(emailIDs==null || emailIDs.isEmpty()){
						continue;
					}
					logger.log(Level.INFO,"Notification Email Configured for Collection");
					List emailArrayList= new ArrayList(Arrays.asList(emailIDs.split(",")));
					List finalEmailArrayList = new ArrayList();
					int length = emailArrayList.size();
					for(int i=0;i<length;i++)
					{
						String emailFromDB = (String)emailArrayList.get(i);
						emailFromDB = emailFromDB.toLowerCase().trim();
						if( ! ( additionalEmailList.contains(emailFromDB) ) )
						{
							finalEmailArrayList.add(emailFromDB);
						}
						else
						{
							logger.log(Level.INFO,"Removing Email ID : "+emailFromDB);
							isChanged = true;
						}
					}
					if(isChanged)
					{
						// The alternate address is added only when something was removed. It is
						// skipped if it is already among the kept entries.
						if((alternameEmail!=null) && !(alternameEmail.equalsIgnoreCase("")) && !(finalEmailArrayList.contains(alternameEmail.toLowerCase().trim())))
						{
							finalEmailArrayList.add(alternameEmail);
						}
						// Kept entries are rejoined with commas and no spaces, in their
						// lowercased, trimmed form.
						emailIDs = "";
						for(int i=0; i<finalEmailArrayList.size(); i++)
						{
							emailIDs += finalEmailArrayList.get(i);
							if(i!=(finalEmailArrayList.size()-1))
							{
								emailIDs+=",";
							}
						}
						// When every address was removed and no alternate was added, the row is
						// deleted rather than left blank.
						if(emailIDs=="")
						{
							collnAlertDO.deleteRow(alertRow);
						}
						else
						{
							logger.log(Level.INFO,"Removing one email id from multiple mail ids and updating in DB");
							alertRow.set("EMAIL_ADDR",emailIDs);
							collnAlertDO.updateRow(alertRow);
						}
						// The whole DO is persisted for each changed row, so edits from earlier
						// rows are written again on each later change.
						SyMUtil.getPersistence().update(collnAlertDO);
						collnName = ConfigUtil.getCollectionName(collnId);
						String loginName =  ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
						// The customer ID comes from the shared DO's CollnToCustomerRel row, not
						// from a lookup by collnId; if that row is absent, the event carries null.
						Row collnToCustRow = collnAlertDO.getRow("CollnToCustomerRel");
						if(collnToCustRow!= null)
						{
							customerID = (Long) collnToCustRow.get("CUSTOMER_ID");
						}
						String eventMSg= "dc.config.modified.dueto.userdeletion.success";
						// One event is logged for each collection whose address list changed, with
						// the current login name and the collection name.
						DCEventLogUtil.getInstance().addEvent(141,loginName, null, eventMSg,
								collnName, false, customerID);
					}
				}
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.WARNING, "Exception Occurred while deleting Email for Retry Agent Install  : ",e);
		}
	}
	
	
	/**
	 * customerID, remoteOfficeID and domainNetbiosName must all be present. A missing key throws
	 * up to processData, which logs it.
	 */
	public void newDomainAddedInRO(JSONObject data) {
		logger.log(Level.INFO, "Entered newDomainAddedInRO....");
		Long customerID = data.getLong("customerID");
		Long remoteOfficeID = data.getLong("remoteOfficeID");
		String domainName = data.getString("domainNetbiosName");
		TargetUtil.AddDomainScopeForROTargetedConfigs(customerID, remoteOfficeID, domainName);
	}
}
