package com.adventnet.sym.server.filter;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.activedir.ADPostUpdateActionsHandler;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.configuration.core.TargetUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetGenerationUtil extends TargetGenerationUtilCore
{

    private static Logger out = Logger.getLogger("ConfigLogger");

	/*
	 * This function is used for fetching values for Users target type. Inner join between Resource and ManagedDomain is done to get list of domains - a left join with
	 * ADChangeSummary identifies whether a domain is a synced AD domain. For synced AD domains only resources present in ADResource are taken; for the other domains
	 * all resources of the given RESOURCE_TYPE are taken.
	 */

    private static JSONArray getDomainValuesForUserfromDataSet(JSONArray domains, int targetType) {
        out.log(Level.INFO, "Inside getDomainValuesForUserfromDataSet.");
        JSONArray targetList = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            targetList = new JSONArray();
            // Keyed case-insensitively, so a domain name stored in a different case than the
            // request still finds its list.
            TreeMap<String, JSONArray> domainHash = new TreeMap<String, JSONArray>(String.CASE_INSENSITIVE_ORDER);

            List<String> adDomainList = new ArrayList<String>();
            List<String> nonAdDomainList = new ArrayList<String>();

            conn = RelationalAPI.getInstance().getConnection();
            SelectQuery domainQuery = new SelectQueryImpl(Table.getTable("Resource"));
            domainQuery.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            domainQuery.addJoin(new Join("Resource", "ADChangeSummary", new String[]{"DOMAIN_NETBIOS_NAME"}, new String[]{"DOMAIN_NETBIOS_NAME"}, 1));
            Criteria domainsCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domains.toList().toArray(), 8, false);

            domainQuery.addSelectColumn(new Column("ManagedDomain", "AD_DOMAIN_NAME"));
            domainQuery.addSelectColumn(new Column("ManagedDomain", "IS_AD_DOMAIN"));
            domainQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
            domainQuery.addSelectColumn(new Column("ADChangeSummary", "DOMAIN_NETBIOS_NAME"));
            domainQuery.setCriteria(domainsCriteria);

            DataSet domainDs = null;
            domainDs = RelationalAPI.getInstance().executeQuery(domainQuery, conn);
            out.log(Level.INFO, "Fetched values from Database");
            
            if (!domainDs.wasNull()) {
                while (domainDs.next()) {
                    String domainName = (String) domainDs.getValue("DOMAIN_NETBIOS_NAME");
                    domainHash.put(domainName, new JSONArray());
                    Boolean isAdDomain = (Boolean) domainDs.getValue("IS_AD_DOMAIN");
                    // Column 4 is read by position because it shares the name DOMAIN_NETBIOS_NAME
                    // with the Resource column. A non-null value means ADChangeSummary has a row
                    // for this domain, so the domain counts as synced.
                    Boolean isAdChangeSummary = ((String) domainDs.getValue(4)) != null;

                    if (isAdDomain && isAdChangeSummary) {
                        adDomainList.add(domainName);
                    } else {
                        nonAdDomainList.add(domainName);
                    }
                }
            }
            
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
            Criteria resCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), targetType, 0);
            Criteria addomainsCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), adDomainList.toArray(), 8, false);

            selectQuery.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            Criteria adResCriteria = new Criteria(Column.getColumn("ADResource", "RESOURCE_ID"), null, 1);
            Criteria nonAddomainsCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), nonAdDomainList.toArray(), 8, false);

            selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("Resource", "NAME"));
            selectQuery.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));

            // The chained calls group as ((AD domains AND an ADResource row exists) OR non-AD
            // domains) AND RESOURCE_TYPE. For example, with AD domain "CORP" and non-AD domain
            // "WG", a CORP user without an ADResource row is dropped, while every WG resource of
            // the requested type is kept.
            Criteria finalCriteria = addomainsCriteria.and(adResCriteria).or(nonAddomainsCriteria).and(resCriteria);

            selectQuery.setCriteria(finalCriteria);
            selectQuery.addSortColumn(new SortColumn(new Column("Resource", "NAME"), true));
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);

            JSONArray userList = new JSONArray();
            if (!ds.wasNull()) {
                while (ds.next()) {
                    JSONObject targetDetails = new JSONObject();
                    // The domain in each row is among those put into domainHash above, so this
                    // lookup finds the list created for it.
                    userList = domainHash.get(String.valueOf(ds.getValue("DOMAIN_NETBIOS_NAME")));
                    targetDetails.put("name", ds.getValue("NAME"));
                    targetDetails.put("id", ds.getValue("RESOURCE_ID"));
                    targetDetails.put("dn", ds.getValue("DOMAIN_NETBIOS_NAME"));

                    userList.put(targetDetails);
                    domainHash.put((String.valueOf(ds.getValue("DOMAIN_NETBIOS_NAME"))), userList);
                }
            }
            // Output follows the request order, and a duplicated request entry gives a duplicated
            // scope. A requested domain with no ManagedDomain match gets a null list, which
            // org.json's put drops, so that scope has no "values" key.
            for (int i = 0; i < domains.length(); i++) {
                JSONObject targetDetails = new JSONObject();
                String domainName = domains.getString(i);
                userList = domainHash.get(domainName);

                targetDetails.put("scopeID", domainName);
                targetDetails.put("values", userList);

                targetList.put(targetDetails);
            }
        } catch (NullPointerException e) {
            out.log(Level.WARNING, "Null Pointer Exception Occurred in getDomainValuesForUserfromDataSet.", e);
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception occurred in getDomainValuesForUserfromDataSet "+e);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing DataSet  ", ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing Connection  ", ex);
                }
            }
        }
        return targetList;
    }
	private static JSONArray getDomainValues(JSONArray domains, int targetType, int platformID, int configID, int adTargetType) throws DataAccessException, JSONException, Exception
	{
		JSONArray adValueList = new JSONArray();

		List<String> domainsList = new ArrayList<String>();

		for (int i = 0; i < domains.length(); i++) 
		{
			if(!domains.isNull(i))
			{	
				String domainName = domains.getString(i);

				// Types 1 and 2 keep every non-null domain. Other types keep only AD domains.
				if(targetType == 1 || targetType == 2 || new TargetGenerationUtil().isADDomain(domainName))
				{
					domainsList.add(domainName);
				}
			}
		}

		SelectQuery selectQuery = null;

		if(targetType == 2 || targetType == 1)
		{
			selectQuery = getQueryForResource(domainsList,  targetType,  platformID,  configID, adTargetType);
		}
		else
		{
			// MSP/SAS setups build AD object scopes elsewhere and skip the query below.
			if(CustomerInfoUtil.getInstance().isMSPorSAS()) 
			{
				return getDomainObjectsForMSP(domainsList, targetType,  platformID,  configID);
			}

			selectQuery = getQueryToFetchADValues(domainsList,  targetType,  platformID,  configID);
		}


		// One query covers all domains. Rows are then split per domain in memory using a
		// case-insensitive match on DOMAIN_NETBIOS_NAME.
		DataObject dobj = SyMUtil.getPersistence().get(selectQuery);

		int domainsCount = domainsList.size();

		for (int j = 0; j < domainsCount; j++) 
		{
			String domain =  domainsList.get(j);
			Boolean isADDomain = new TargetGenerationUtil().isADDomain(domain);
			Boolean isDomainSynced = !new ADPostUpdateActionsHandler().isAdchangeSummaryEmpty(domain);
			JSONObject targetDescription = new JSONObject();
			JSONArray adList = new JSONArray();			

			// With no rows at all, every domain is still emitted with an empty values list.
			if(!dobj.isEmpty())
			{			
				Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),domain,0,false);

				Iterator iterator = dobj.getRows("Resource",domainCriteria);			

				while(iterator.hasNext())
				{
					JSONObject targetDetails = new JSONObject();
					Row row = (Row)iterator.next();
					Row adResourceRow = dobj.getRow("ADResource", new Criteria(new Column("ADResource", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
					Row adContainerRow = dobj.getRow("ADContainer", new Criteria(new Column("ADContainer", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));
					Row adGroupRow = dobj.getRow("ADGroup", new Criteria(new Column("ADGroup", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));

					if(targetType == 1)
					{
						Row mcRow = dobj.getRow("ManagedComputer",new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), row.get("RESOURCE_ID"), 0));

						// adTargetType 20 lists computers by FRIENDLY_NAME. Any other value uses
						// FULL_NAME. A ManagedComputer row is assumed to exist for every resource.
						if(adTargetType==20)
						{
							targetDetails.put("name", mcRow.get("FRIENDLY_NAME"));
						}

						else
						{
							targetDetails.put("name", mcRow.get("FULL_NAME"));
						}
					}
					else if(targetType == 2 && isADDomain && isDomainSynced)
					{

						if(adResourceRow != null)
						{
							targetDetails.put("name", row.get("NAME"));	
						}
						else
						{
							continue;
						}

					}
					else
					{
						targetDetails.put("name", row.get("NAME"));
					}

					// Entries backed by ADResource are identified by GUID. Users and non-AD
					// resources fall through to RESOURCE_ID with the domain as dn.
					if(adResourceRow!= null && targetType != 2)
					{
						targetDetails.put("id", adResourceRow.get("GUID"));

						// The dn comes from the container location first, then the group location,
						// and only then the ADResource DN.
						if(adContainerRow != null) 
						{
							String location = (String)adContainerRow.get("LOCATION");

							// The location keeps the text after the first '/' and up to and
							// including the last one. For example, "corp.local/Sales/Users/jdoe"
							// becomes "Sales/Users/", "corp.local/Sales" becomes "Sales", and a
							// value without '/' is kept unchanged.
							if (location.contains("/"))
							{
								location = location.substring(location.indexOf("/")+1,location.length());

								if (location.contains("/"))
								{
									location = location.substring(0,location.lastIndexOf("/")+1);

								}
							}
							targetDetails.put("dn", location);
						}
						else if (adGroupRow != null)
						{
							String location = (String)adGroupRow.get("LOCATION");

							if (location.contains("/"))
							{
								location = location.substring(location.indexOf("/")+1,location.length());

								if (location.contains("/"))
								{
									location = location.substring(0,location.lastIndexOf("/")+1);

								}
							}
							targetDetails.put("dn", location);
						}
						else
						{
							targetDetails.put("dn", adResourceRow.get("DN"));	
						}
					}

					else
					{
						targetDetails.put("id", row.get("RESOURCE_ID"));
						targetDetails.put("dn", domain);
					}

					adList.put(targetDetails);

				}

			}			
			targetDescription.put("scopeID", domain);
			targetDescription.put("values", adList);
			adValueList.put(targetDescription);
		}

		return adValueList;
        }
        /**
         * get domain values from DataSet
         * @param domains
         * @param targetType
         * @param platformID
         * @param configID
         * @param adTargetType
         * @return JSONArray
         */
        private static JSONArray getDomainValuesfromDataSet(JSONArray domains, int targetType, int platformID, int configID, int adTargetType) {
        out.log(Level.INFO, "Inside getDomainValuesfromDataSet.");
        JSONArray targetList = null;
        Connection conn = null;
        DataSet ds = null;
        // getConnection runs before targetList is assigned, so a connection failure makes this
        // method return null rather than an empty array.
        try {
            conn = RelationalAPI.getInstance().getConnection();
            targetList = new JSONArray();
            // Every requested domain is seeded with an empty list, so domains without matching
            // resources still appear with "values" as [].
            TreeMap<String, JSONArray> domainHash = new TreeMap<String, JSONArray>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < domains.length(); i++) {
                String domainName = domains.getString(i);
                domainHash.put(domainName, new JSONArray());
            }
            SelectQuery selectQuery = null;
            selectQuery = getQueryForResourceUsingDataset(domainHash, targetType, platformID, configID, adTargetType);
            ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            out.log(Level.INFO, "Fetched values from Database");
            JSONArray compList = new JSONArray();
            while (!ds.wasNull() && ds.next()) {
                JSONObject targetDetails = new JSONObject();
                compList = domainHash.get(ds.getValue("DOMAIN_NETBIOS_NAME"));
                targetDetails.put("name", ds.getValue("name"));
                targetDetails.put("id", ds.getValue("RESOURCE_ID"));
                targetDetails.put("dn", ds.getValue("DOMAIN_NETBIOS_NAME"));
                compList.put(targetDetails);
                domainHash.put((String.valueOf(ds.getValue("DOMAIN_NETBIOS_NAME"))), compList);
            }
            // TreeMap iteration orders scopes by domain name, ignoring case, not in request order.
            // Request entries differing only in case collapse into one scope.
            int domainsCount = domainHash.size();
            Object[] domainList = domainHash.keySet().toArray();
            for (int j = 0; j < domainsCount; j++) {
                JSONObject targetDescription = new JSONObject();
                String domain = domainList[j].toString();
                compList = domainHash.get(domain);
                targetDescription.put("scopeID", domain);
                targetDescription.put("values", compList);
                targetList.put(targetDescription);
            }
        } catch (NullPointerException e) {
            out.log(Level.WARNING, "Null Pointer Exception Occurred in getDomainValuesfromDataSet.", e);
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception occurred in getDomainValuesfromDataSet " , e);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing DataSet  ", ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    out.log(Level.WARNING, "Exception while closing Connection  ", ex);
                }
            }
        }
        return targetList;
    }

	private static JSONArray getADObjectsSuggestionList(JSONArray domains, int targetType, int platformID, int configID) throws Exception
	{
		JSONArray adValueList = new JSONArray();
		out.log(Level.INFO,"starting util to get AD Group suggestion list");
		try
		{
			List<String> domainsList = new ArrayList<String>();

			for (int i = 0; i < domains.length(); i++)
			{
				if (!domains.isNull(i))
				{
					String domainName = domains.getString(i);
					if(targetType == 1 || targetType == 2 || new TargetGenerationUtil().isADDomain(domainName)) 
					{
						domainsList.add(domainName);
					}
				}
			}

			// The MSP/SAS check comes after filtering, so that path receives the same domain list
			// and no per-domain query is run.
			if (CustomerInfoUtil.getInstance().isMSPorSAS())
			{
				return getDomainObjectsForMSP(domainsList, targetType, platformID, configID);
			}

			int domainsCount = domainsList.size();

			// Each domain gets its own query and connection, closed in the finally below before
			// the next domain starts.
			for (int j = 0; j < domainsCount; j++)
			{
				String domain =  domainsList.get(j);

				List<String> tempDomainsList = new ArrayList<String>();
				tempDomainsList.add(domain);

				JSONArray adList = new JSONArray();
				JSONObject targetDescription = new JSONObject();

				SelectQuery selectQuery = getQueryToFetchADValues(tempDomainsList, targetType, platformID, configID);

				RelationalAPI relapi = RelationalAPI.getInstance();
				Connection conn     = null;
				DataSet ds = null;

				conn = relapi.getConnection();
				ds = relapi.executeQuery(selectQuery, conn);

				try
				{
					// When no DataSet comes back, the domain is left out of the result entirely
					// rather than emitted with an empty list.
					if(ds != null)
					{
						while (ds.next())
						{
							JSONObject targetDetails = new JSONObject();

							targetDetails.put("name", (String)ds.getValue("NAME"));
							targetDetails.put("id", (String)ds.getValue("GUID"));

							// Types 7 and 6 take their dn from LOCATION, converted by TargetUtil
							// when it contains '/'. Other types use the DN column.
							if(targetType == 7 || targetType == 6)
							{
								String location = (String)ds.getValue("LOCATION");
								if (location.contains("/"))
								{
									location = TargetUtil.convertToCanonicalPath(location);
								}
								targetDetails.put("dn", location);
							}
							else
							{
								targetDetails.put("dn", (String)ds.getValue("DN"));
							}
							adList.put(targetDetails);
						}

						ds.close();

						targetDescription.put("scopeID", domain);
						targetDescription.put("values", adList);

						adValueList.put(targetDescription);
					}
				}

				catch (Exception ex)
				{

					out.log(Level.WARNING,"Exception while executing queery in getADGroupSuggestionList",ex);					
					// Rethrowing aborts the whole list, and scopes built for earlier domains are
					// discarded.
					throw ex;
				}
				finally
				{
					try
					{
						if(ds != null)
						{
							ds.close();
						}

						if(conn != null)
						{
							conn.close();
						}
					}
					catch (Exception ex)
					{						
						out.log(Level.WARNING,"Exception in finally block within in getADGroupSuggestionList",ex);							
					}
				}
			}		

			out.log(Level.INFO,"Util to get AD Group suggestion list Ended");
		}


		catch (Exception ex)
		{
			out.log(Level.SEVERE,"Exception while getting AD Group suggestion list");
			throw ex;
		}		

		return adValueList;

	}
}
