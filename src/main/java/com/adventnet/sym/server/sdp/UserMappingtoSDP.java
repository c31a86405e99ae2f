/*
 * Pushes the current logged-on user of each selected managed computer to the SDP service as that
 * workstation's owner, and records each attempt in the DCSDPUSERMAPPING table. executeTask checks
 * the post-owner setting and build numbers, and on bulk-capable builds first calls
 * getValidDomainNames. It then queries AgentContact rows whose user differs from the last recorded
 * one and passes them to one of two paths. The bulk path (postUsersToSDPInBulk, then
 * sendValidUsersToSDP) checks login names in batches; the per-row path (postUsersToSDP) resolves
 * each name through getUserNameForLoginName. Both paths post through sendtoSDP and save the
 * outcome with addorUpdateDCSDPUserMapping, while createuserMappingtoSDPTask registers the hourly
 * schedule.
 */
package com.adventnet.sym.server.sdp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.mesolutions.util.SDPAPIIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Run by the scheduler through executeTask; the only fields are static, so instances carry no
 * state of their own.
 */
public class UserMappingtoSDP implements SchedulerExecutionInterface
{

    /**
     * Same string as the workflowName that createuserMappingtoSDPTask registers.
     */
    public static final String TASK_NAME = "UserMappingTemplate";
    /**
     * One shared logger for every method, so all user-mapping output lands in the same log.
     */
    private static Logger logger = Logger.getLogger("SDPIntegrationLog");

    /**
     * Returns a new object on every call rather than a shared one; because the class keeps no
     * instance state, any instance behaves the same.
     */
    public static UserMappingtoSDP getInstance()
    {
        return new UserMappingtoSDP();
    }
    
    /**
     * The Properties argument is never read; every setting comes from SolutionUtil and
     * CustomerInfoUtil at run time, so each hourly run picks up the current configuration.
     */
    @Override
    public void executeTask(Properties prop)
    {

        Long startTime = new Long(System.currentTimeMillis());
        logger.log(Level.INFO, "********** UserMapping to SDP Task is invoked at " + startTime + " **********");

        try
        {

            boolean aeenabled = SolutionUtil.getInstance().isAEIntegrationMode();
            boolean sdpenabled = SolutionUtil.getInstance().isIntegrationMode();
            String postOwner = SolutionUtil.getInstance().getPostOwner();
            // A build string that is not numeric throws NumberFormatException here; the outer
            // catch logs it and the run ends with nothing posted.
            int sdpBuild = Integer.valueOf(SolutionUtil.getInstance().getSDPBuildNumber()).intValue();
            Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            
            // Posting happens only when the post owner equals "post" in any letter case. A non-MSP
            // setup always passes the build test; an MSP setup needs build 9420 or higher, so MSP
            // build 9000 is logged as not configured.
            if ((postOwner != null && !(postOwner.isEmpty())) && postOwner.equalsIgnoreCase("post") && (!isMSP || (isMSP && sdpBuild >= 9420)))
            {         	
            	// The three collections are out-parameters filled by getValidDomainNames.
            	// domainSet compares case-insensitively, so "CORP" and "corp" count as one entry.
            	// domainSwitchList maps a lowercase local NetBIOS name to the name the server
            	// uses. domainDuplicate holds lowercase names that the server returned more than
            	// once.
            	TreeSet<String> domainSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            	HashMap<String, String> domainSwitchList = new HashMap<String, String>();
            	HashSet<String> domainDuplicate = new HashSet<String>();
            	
            	// Domains are fetched only on the builds that later take the bulk path; on other
            	// builds domainSet stays empty and no domain filter is added below.
            	if((sdpenabled && !isMSP && sdpBuild > 11000) || (aeenabled && !isMSP && sdpBuild > 6600)){
            		getValidDomainNames(domainSet, domainSwitchList, domainDuplicate);
            	}
            	
				String tableName = "AgentContact";
				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
	            
				// The inner joins keep only computers that have ManagedComputer, Resource and
				// Computer rows. The left join keeps computers never posted before, with null
				// DCSDPUserMapping columns, which notPostingCriteria depends on.
				query.addJoin(new Join(tableName, "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				query.addJoin(new Join(tableName, "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				query.addJoin(new Join(tableName, "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				query.addJoin(new Join(tableName, "DCSDPUserMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));

				ArrayList columnList = new ArrayList();
				columnList.add(new Column("ManagedComputer", "RESOURCE_ID"));
				columnList.add(new Column("ManagedComputer", "FQDN_NAME"));
				columnList.add(new Column("ManagedComputer", "FULL_NAME"));
				columnList.add(new Column("Resource", "RESOURCE_ID"));
				columnList.add(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
				columnList.add(new Column("Computer", "OS_PLATFORM"));
				columnList.add(new Column("Computer", "RESOURCE_ID"));
				columnList.add(new Column("AgentContact", "ACTIVE_LOGGED_ON_USERS"));
				columnList.add(new Column("AgentContact", "RESOURCE_ID"));
				query.addSelectColumn(new Column("DCSDPUserMapping", "*"));
				query.addSelectColumns(columnList);

				Criteria windowsCriteria = new Criteria(new Column("Computer", "OS_PLATFORM"), Integer.valueOf(1), QueryConstants.EQUAL);
				Criteria notPostingCriteria = new Criteria(new Column("DCSDPUserMapping", "RESOURCE_ID"), null, QueryConstants.EQUAL);
				Criteria lastLoggeduserCriteria = new Criteria(new Column("DCSDPUserMapping", "LAST_LOGGED_ON_USER"),
						new Column("AgentContact", "ACTIVE_LOGGED_ON_USERS"), QueryConstants.NOT_EQUAL);
				Criteria usernameCriteria1 = new Criteria(new Column("AgentContact", "ACTIVE_LOGGED_ON_USERS"), "-", QueryConstants.NOT_EQUAL);
				Criteria usernameCriteria2 = new Criteria(new Column("AgentContact", "ACTIVE_LOGGED_ON_USERS"), "--", QueryConstants.NOT_EQUAL);

				// Selected rows are those with no mapping row or a recorded user different from
				// the current one, and a current user other than "-" or "--", and platform value
				// 1. Example: recorded "jdoe" with current "jdoe" is skipped; current "asmith" is
				// selected.
				Criteria criteria = (notPostingCriteria).or(lastLoggeduserCriteria);
				Criteria criteria1 = criteria.and(usernameCriteria1);
				Criteria criteria2 = criteria1.and(usernameCriteria2);
				Criteria totalCriteria = criteria2.and(windowsCriteria);
				// The domain filter is added only when domainSet has entries, so on per-row builds
				// every domain is queried.
				if(domainSet != null && !domainSet.isEmpty()){
					Criteria domainSpecificCriteria = new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), domainSet.toArray(), 
							QueryConstants.IN, false);
					totalCriteria = totalCriteria.and(domainSpecificCriteria);
				}
				
				
				query.setCriteria(totalCriteria);
				DataObject DO = SyMUtil.getPersistence().get(query);

				// This count of selected AgentContact rows is logged and then passed to
				// postUsersToSDP, which uses it to work out the failure count.
				int size = DO.size("AgentContact");
				logger.log(Level.INFO, "Total number of workstation user are going to be posted to SDP=" + size);

				if (DO != null && !(DO.isEmpty()))
				{
					 
					// When both integration modes are on, the HelpDesk key wins because it is
					// checked first.
					String authenticationKey = "";
					String apiurl = "/api/v3/users";

					if (sdpenabled)
					{
						authenticationKey = SolutionUtil.getInstance().getServerSettings("HelpDesk").getProperty("AUTHENDICATION_KEY");
					}
					else if (aeenabled)
					{
						authenticationKey = SolutionUtil.getInstance().getServerSettings("AssetExplorer").getProperty("AUTHENDICATION_KEY");
					}

					// Older builds fall back to the legacy requester URL. Example: non-MSP SDP
					// build 10500 is below 11000 and gets "/sdpapi/requester". Build exactly 11000
					// keeps the v3 URL but takes the per-row branch below, because the bulk test
					// needs a build strictly above 11000.
					if ((sdpenabled && !isMSP && sdpBuild < 11000) || (aeenabled && !isMSP && sdpBuild < 6600) || (isMSP && (sdpBuild < SdpRequestConstants.SDP_MSP_V3_COMPATIBLE_BUILD)))
					{
						apiurl = "/sdpapi/requester";
					}

					
					// Passed through sendtoSDP into the request map under "apiurlForUser" for
					// updateAssetOwnerToSDP.
					String apiurlForUser = "/api/cmdb/ci";	
					
					// The bulk path needs at least one matched domain; with none, nothing is
					// posted and only a message is logged.
					if((sdpenabled && !isMSP && sdpBuild > 11000) || (aeenabled && !isMSP && sdpBuild > 6600))
					{	
						if(domainSet != null && !domainSet.isEmpty()){
							postUsersToSDPInBulk(DO, domainSet, domainSwitchList, domainDuplicate, apiurl, authenticationKey, apiurlForUser);
						}else{
							logger.log(Level.INFO, "No domains matching with the SDP domains Hence skipped UserMapping. Check AD domain configured in Endpoint Central");
						}
					}
					else if(((sdpenabled && !isMSP && sdpBuild <= 11000) || (aeenabled && !isMSP && sdpBuild <= 6600)) || isMSP)     
					{
						postUsersToSDP(DO, apiurl, apiurlForUser, size);
					}
					
				}else{
					logger.log(Level.INFO, "NO Data is avialble to send SDP");
				}
			}else{
                  logger.log(Level.INFO, "Not Configured PostOwner in SDP Integration");
            }
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, "Exception while getting the computers for userMapping", ex);
		}

		Long Endtime = new Long(System.currentTimeMillis());
		logger.log(Level.INFO, "time=" + (Endtime - startTime));
	}
	
    /**
     * Posts one owner and reports the result in Properties under RESOURCE_ID, IS_DATA_POSTED
     * ("true" only for a "success" reply), POSTED_TIME and checkforPosting ("false" when no user
     * name was available to post). If an exception is thrown, the returned Properties may be
     * missing keys; Boolean.valueOf of a missing checkforPosting gives false, so callers then skip
     * the table write.
     */
    public Properties sendtoSDP(Long resourceID, String userName, String domainName, String fullName, String fqdn, String authenticationKey, String apiURL, String apiurlForUser, boolean isBulkCall)
	{
		String dataPostedtoSDP = "";
		boolean checkforPosting = true;
		boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

		Properties prop = new Properties();

		try
		{
			// Without an FQDN, the name is built from the computer name and domain, e.g. "pc01"
			// and "CORP" give "pc01.CORP".
			if (fqdn == null)
			{
				fqdn = fullName + "." + domainName;
			}

			// Only the non-MSP per-row path looks the name up here; the bulk path has already
			// resolved names, and MSP posts the raw login name. "SDPNotReached" becomes null, so
			// nothing is posted and checkforPosting turns false, which stops postUsersToSDP's
			// loop.
			if (!isMSP && !isBulkCall)
			{
				userName = getUserNameForLoginName(userName, domainName, authenticationKey, apiURL);
				if ("SDPNotReached".equals(userName))
				{
					userName = null;
				}
			}

			if (userName != null)
			{
				HashMap hashMap = new HashMap();

				// For MSP the request also carries the customer name for the computer's customer
				// id and its remote office name.
				if (isMSP)
				{
					long custId = 0;
					custId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
					String customerName = CustomerInfoUtil.getInstance().getCustomerNameFromID(custId);
					String branchOfficeName = SoMUtil.getInstance().getRemoteOfficeName(resourceID);
					hashMap.put("customerName", customerName);
					hashMap.put("branchOfficeName", branchOfficeName);
				}
				hashMap.put("fqdn", fqdn);
				hashMap.put("userName", userName);
				hashMap.put("domainName", domainName);
				hashMap.put("authenticationKey", authenticationKey);
				hashMap.put("apiurlForUser", apiurlForUser);
				dataPostedtoSDP = HelpDeskFactory.getRequestObject().updateAssetOwnerToSDP("Workstation", hashMap);
				logger.log(Level.INFO, "Post Status for the userName {0} DomainName {1} FQDN {2} Status - {3}", new Object[] { userName, domainName, fqdn, dataPostedtoSDP });
			}
			else
			{
				checkforPosting = false;
			}

			// dataPostedtoSDP starts as "", so when no post was made the flag stays false instead
			// of failing on a null compare.
			boolean dataPosted = false;
			if (dataPostedtoSDP.equalsIgnoreCase("success"))
			{
				dataPosted = true;
			}

			prop.setProperty("RESOURCE_ID", String.valueOf(resourceID));
			prop.setProperty("IS_DATA_POSTED", String.valueOf(dataPosted));
			prop.setProperty("POSTED_TIME", String.valueOf(System.currentTimeMillis()));
			prop.setProperty("checkforPosting", String.valueOf(checkforPosting));
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, "Exception while getting the response from SDP", ex);
		}

		return prop;

	}
	
	/**
	 * Upserts one row keyed by RESOURCE_ID into the table named by the "TABLE" property. A missing
	 * or non-numeric RESOURCE_ID throws here and is only logged. Callers invoke it only when
	 * checkforPosting is true, so every stored row reflects an actual post attempt.
	 */
	public void addorUpdateDCSDPUserMapping(Properties prop){

		try
		{
			long resourceID = Long.valueOf(prop.getProperty("RESOURCE_ID")).longValue();
			String user = prop.getProperty("LAST_LOGGED_ON_USER");
			boolean dataPosted = Boolean.valueOf(prop.getProperty("IS_DATA_POSTED")).booleanValue();
			 
			 

			Persistence per = SyMUtil.getPersistence();
			String table = prop.getProperty("TABLE");
			SelectQueryImpl query = new SelectQueryImpl(new Table(table));
			query.addSelectColumn(new Column(table, "*"));
			Row DCSDPUserMappingRow = null;
			Criteria c1 = new Criteria(new Column(table, "RESOURCE_ID"), Long.valueOf(resourceID), QueryConstants.EQUAL);
			query.setCriteria(c1);
			DataObject dataObject = SyMUtil.getPersistence().get(query);

			Iterator DCSDPUserMapping = dataObject.getRows(table);

			// On success the row gets the posted user, the flag and the current time, so the
			// NOT_EQUAL check in executeTask skips this computer until its user changes.
			if (dataPosted)
			{

				if (DCSDPUserMapping.hasNext())
				{
					DCSDPUserMappingRow = dataObject.getFirstRow(table);
					DCSDPUserMappingRow.set("RESOURCE_ID", Long.valueOf(resourceID));
					DCSDPUserMappingRow.set("LAST_LOGGED_ON_USER", user);
					DCSDPUserMappingRow.set("IS_DATA_POSTED", Boolean.valueOf(dataPosted));
					DCSDPUserMappingRow.set("POSTED_TIME", Long.valueOf(System.currentTimeMillis()));
					dataObject.updateRow(DCSDPUserMappingRow);
					per.update(dataObject);
					logger.log(Level.INFO, "Row updated successfully in DCSDPUserMapping Table");
				}
				else
				{
					DataObject postStatusObject = new WritableDataObject();
					Row row = new Row(table);
					row.set("RESOURCE_ID", Long.valueOf(resourceID));
					row.set("LAST_LOGGED_ON_USER", user);
					row.set("IS_DATA_POSTED", Boolean.valueOf(dataPosted));
					row.set("POSTED_TIME", Long.valueOf(System.currentTimeMillis()));
					postStatusObject.addRow(row);
					per.add(postStatusObject);
					logger.log(Level.INFO, "Row added successfully in DCSDPUserMapping Table");
				}
			}
			else
			{
				// On failure an existing row keeps its previous user and time and only the flag
				// changes, so the computer still differs from the recorded user and is retried on
				// the next run.
				if (DCSDPUserMapping.hasNext())
				{
					DCSDPUserMappingRow = dataObject.getFirstRow(table);
					DCSDPUserMappingRow.set("IS_DATA_POSTED", Boolean.valueOf(dataPosted));
					dataObject.updateRow(DCSDPUserMappingRow);
					per.update(dataObject);
				}
				else
				{
					DataObject postStatusObject = new WritableDataObject();
					Row row = new Row(table);
					row.set("RESOURCE_ID", Long.valueOf(resourceID));
					// A new failed row stores "_" as the user: the row now exists, so
					// notPostingCriteria no longer matches, but the NOT_EQUAL check still selects
					// the computer next run unless its user is "_".
					row.set("LAST_LOGGED_ON_USER", "_");
					row.set("IS_DATA_POSTED", Boolean.valueOf(dataPosted));
					row.set("POSTED_TIME", Long.valueOf(System.currentTimeMillis()));
					postStatusObject.addRow(row);
					per.add(postStatusObject);
					logger.log(Level.INFO, "Row added successfully in DCSDPUserMapping Table");
				}
			}
	    }
		catch (Exception ex)
		{
			logger.log(Level.INFO, "Exception while updating the DCSDPuserMapping table");
		}
	}
	
    /**
     * Registers the hourly job: first run one minute from now, then every 60 minutes, with missed
     * runs skipped. The className entry makes the scheduler call executeTask on this class.
     * Failures go to standard error rather than the logger.
     */
    public void createuserMappingtoSDPTask()
    {
        try
        {
            Calendar calendar = Calendar.getInstance();
            long currentTime = System.currentTimeMillis();
            calendar.setTimeInMillis(currentTime);
            calendar.add(Calendar.MINUTE, 1);
            Timestamp t = new Timestamp(calendar.getTime().getTime());
            HashMap schedulerProps = new HashMap();
            schedulerProps.put("workflowName", "UserMappingTemplate");
            schedulerProps.put("schedulerName", "UserMappingScheduler");
            schedulerProps.put("operationType", String.valueOf(7002));
            schedulerProps.put("taskName", "UserMappingScheduler");
            schedulerProps.put("className", "com.adventnet.sym.server.sdp.UserMappingtoSDP");
            schedulerProps.put("description", "scheduled to execute every 60 minutes");
            schedulerProps.put("schType", "Hourly");
            schedulerProps.put("startDate", t);
            schedulerProps.put("timePeriod", "60");
            schedulerProps.put("unitOfTime", "minutes");
            schedulerProps.put("skip_missed_schedule", "true");
            
            //To create the hourly user mapping scheduler with provided scheduler Props
            ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
            
            logger.log(Level.INFO, "Scheduler created successfully for userMappingtoSDP");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a fixed name instead of the default class-and-hash text.
     */
    public String toString()
    {
        return "UserMappingtoSDP";
    }

	/**
	 * First maps the login name through getSDPMappedUserName, then asks the server for the user. A
	 * non-blank "username" is returned as the result. A blank name with an unreachable or
	 * authentication-failure message returns the sentinel "SDPNotReached", and every other blank
	 * reply or exception returns null. Callers treat both the sentinel and null as "do not post".
	 */
	public String getUserNameForLoginName(String loginName, String domainName,String authenticationKey, String apiURL)
	{
		try
		{
			loginName = SDPAPIIntegrationUtil.getInstance().getSDPMappedUserName(loginName, domainName);

			Map responseMap = SDPAPIIntegrationUtil.getInstance().getLoggedOnUserInfoMapFromSDP(loginName, domainName);
			String userName = (String) responseMap.get("username");
			String message = (String) responseMap.get("message");

			if (userName == null || userName.trim().length() == 0)
			{
				if ((message != null) && (message.equalsIgnoreCase("SDPNotReached") || message.equalsIgnoreCase("API key received is not associated to any technician. Authentication failed.")))
				{
					logger.log(Level.INFO, " Do not communicate with SDP,SDP is not reachable or Invalid API Key ");
					return "SDPNotReached";
				}
				else
				{
					logger.log(Level.INFO, " getUserNameForLoginName() UserName  : {0} and LoginName : {1} ", new Object[] { userName, loginName, domainName });
				}
			}
			else
			{
				loginName = userName;
				logger.log(Level.INFO, " getUserNameForLoginName() UserName  : {0} and LoginName : {1} ", new Object[] { userName, loginName, domainName });
				return loginName;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, " getUserNameForLoginName() Exception e : ", e);
		}

		logger.log(Level.INFO, " Do not post user to SDP because respected requester or technician are not in SDP ");

		return null;
	}
	
    /**
     * Walks the matched domains one at a time and collects the distinct login names of each
     * domain's computers into batches for sendValidUsersToSDP. A batch is 100 names, or 50 for a
     * domain the server listed twice; e.g. 230 distinct users give batches of 100, 100 and 30.
     * countMap carries three running totals across all batches and domains: rows written
     * (resultCount), posts since the last pause (hittingCount) and lookups since the last pause
     * (sdpUserPostCount).
     */
    public void postUsersToSDPInBulk(DataObject DO, Set<String> domainList, HashMap<String, String> domainSwitchList, HashSet<String> domainDuplicate, String apiUrl, String authenticationKey, String apiurlForUser) throws DataAccessException{
    	
		HashMap<String, Integer> countMap = new HashMap<String, Integer>();
    	countMap.put("resultCount", 0);
    	countMap.put("hittingCount", 0);
    	countMap.put("sdpUserPostCount", 0);
    	
    	for (String commonDomainName : domainList) {
    		// Lowercased because domainDuplicate and domainSwitchList are keyed in lowercase,
    		// while domainSet may hold the server's original letter case.
    		String caseInsensitvieDomainName = commonDomainName.toLowerCase();
		    HashSet<String> userList = new HashSet<String>();
			Criteria criteriaToGetDomain = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), commonDomainName, QueryConstants.EQUAL, false);
			// The per-domain subset is taken from the rows already fetched in DO, so each domain
			// needs no new database query.
			DataObject agentTableDomainSpecific = DO.getDataObject("AgentContact", criteriaToGetDomain);
			Iterator<Row> agentRows = agentTableDomainSpecific.getRows("AgentContact");
			boolean isDomainDuplicate = domainDuplicate.contains(caseInsensitvieDomainName);
		    int range = isDomainDuplicate ? 50 : 100;
			
			while(agentRows.hasNext()){                 
				
				// A HashSet, so a user logged on to several computers fills only one slot and is
				// looked up once per batch.
				userList.add((String) agentRows.next().getString("ACTIVE_LOGGED_ON_USERS"));
				
			    if(userList.size() == range){
			    	sendValidUsersToSDP(userList, caseInsensitvieDomainName, apiUrl, agentTableDomainSpecific, DO, authenticationKey, apiurlForUser, countMap, domainDuplicate, domainSwitchList);
			    	userList.clear();
			    }
			}
			
			if(userList.size() > 0){
		    	sendValidUsersToSDP(userList, caseInsensitvieDomainName, apiUrl, agentTableDomainSpecific, DO, authenticationKey, apiurlForUser, countMap, domainDuplicate, domainSwitchList);
		    }
		}
    	
    	logger.log(Level.INFO, "TOTAL NUMBER OF VALID USERS ARE POSTED: " + countMap.get("resultCount"));
    	
    }

    /**
     * Checks one batch of login names against the server and posts an owner for every computer
     * whose user the server knows. Counters are read from countMap at the start and written back
     * so throttling continues across calls. The query uses the switched domain name when the local
     * name maps to a different server name; e.g. local "corp" mapped to "CorpAD" searches
     * "CorpAD".
     */
    public void sendValidUsersToSDP(HashSet<String> userNames, String domainName, String apiURL, DataObject agentDO, DataObject DO, String authenticationKey, String apiurlForUser, HashMap<String, Integer> countMap, HashSet<String> domainDuplicate, HashMap<String, String> domainSwitchList){
           
           boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
           boolean isBulkCall = true;
           boolean checkforPosting;
           String userApiUrl = "";
           ArrayList<String> userNamesList = (ArrayList<String>) userNames.stream().collect(Collectors.toList());
           Integer hittingCount = countMap.get("hittingCount");
           Integer resultCount = countMap.get("resultCount");
           Integer sdpUserPostCount = countMap.get("sdpUserPostCount");
           String switchedDomain = domainSwitchList.containsKey(domainName) ? domainSwitchList.get(domainName) : domainName;
           boolean isDomainDuplicate = domainDuplicate.contains(domainName);
           HashSet<String> validUsers = new HashSet<>();
           
           logger.log(Level.INFO, "User's list send to validate in SDP" + userNamesList + " For the DomainName " + switchedDomain + " Duplicate domain " + (isDomainDuplicate ? domainName : "false"));
           
           try{
      
              JSONObject getUserJsonObject = new JSONObject();
              JSONArray fieldsRequiredJsonArray = new JSONArray();
              JSONArray childrenArray = new JSONArray();
              JSONObject childrenJson = new JSONObject();
              JSONObject searchCriteriaJson = new JSONObject();
              JSONObject listInfo = new JSONObject();
              
              childrenJson.put("field","domain.name");        
              childrenJson.put("condition","EQ");       
              childrenJson.put("value",switchedDomain);     
              childrenJson.put("logical_operator","AND");       
              childrenArray.put(childrenJson);
              
              // For a domain the server listed twice, a second condition on the local name is
              // OR-ed in so users under either entry match; this is why postUsersToSDPInBulk
              // halves the batch size.
              if(isDomainDuplicate){
	           	   JSONObject duplicatedomainJson = new JSONObject();          	 	
	           	   duplicatedomainJson.put("field","domain.name");      
	 	           duplicatedomainJson.put("condition","EQ");   
	 	           duplicatedomainJson.put("value",domainName); 
	 	           duplicatedomainJson.put("logical_operator","OR");    	 	
	 	           childrenArray.put(duplicatedomainJson);
              }
               
              searchCriteriaJson.put("children", childrenArray);
              searchCriteriaJson.put("field","login_name");
              searchCriteriaJson.put("condition","IN");
              searchCriteriaJson.put("values",userNamesList);
              
              listInfo.put("start_index", 1);
              listInfo.put("search_criteria", searchCriteriaJson);      
              // A row count of 100 equals the largest batch, so one page is enough to return every
              // name in a batch.
              listInfo.put("row_count",100);
              
              getUserJsonObject.put("list_info", listInfo);
              fieldsRequiredJsonArray.put("name");    
              fieldsRequiredJsonArray.put("login_name"); 
              fieldsRequiredJsonArray.put("domain");
              getUserJsonObject.put("fields_required", fieldsRequiredJsonArray);      
              
              // The search JSON is URL-encoded and sent as the input_data query parameter of a GET
              // request.
              String critString = URLEncoder.encode(getUserJsonObject.toString(),"UTF-8");
                               
              userApiUrl = apiURL + "?&input_data=" + critString + "&PORTALID=1";  
              
              // After 70 lookups the thread pauses 3 seconds and resets the counter. The counter
              // rises only at the end of a reply that contains "response_status", and it persists
              // through countMap.
              if (sdpUserPostCount == 70)
				{
					logger.log(Level.INFO, "sleep for 1 minute due to user call");
					Thread.sleep(3000);
					sdpUserPostCount = 0;
				}
              
              String responsefromSDP = SdpRequestImpl.getInstance().createSDPUrlConnection(userApiUrl, "GET");
              
              // Only a reply containing "response_status" is parsed, and only status code 2000 is
              // treated as success; other replies are logged and nothing in the batch is posted.
              if(responsefromSDP != null && responsefromSDP.contains("response_status")){
            	  
            	  JSONObject responseJson = new JSONObject(responsefromSDP);
            	  JSONArray responceArray = responseJson.getJSONArray("response_status");
                  JSONObject statusJson = responceArray.getJSONObject(0);
                  int status_code = (int) statusJson.get("status_code");
                  
                  if(status_code == 2000){
                	  
                      JSONArray userArray = responseJson.getJSONArray("users");  
                      int size = userArray.length();
                      logger.log(Level.INFO, "Response from SDP contains valid user list size: " + size);
                      
                      if(userArray.length() > 0){
                    	  
                    	  // Keyed by lowercase login name so the display name can be found below
                    	  // whatever letter case AgentContact holds.
                    	  HashMap<String,String> userNameLoginNameMap = new HashMap<String,String>();
                    	 
                    	  logger.log(Level.INFO, "Response from SDP contains valid user list: " + userArray);
                    	  
                    	  for (int i=0;i<size;i++){
                    		  
                    		  JSONObject userJson = userArray.getJSONObject(i);
                    		  String loginName = userJson.getString("login_name");
                    		  String userName = userJson.getString("name");
                    		  validUsers.add(loginName);
                    		  userNameLoginNameMap.put(loginName.toLowerCase(), userName);
                    		  
                    	  }
                    	  
                    	  logger.log(Level.INFO, "UserName LoginName Map List {0}", userNameLoginNameMap);

              			// Selects every computer in this domain subset whose current user is among
              			// the names the server confirmed; each one gets its own post.
              			Criteria userCeriteria = new Criteria(Column.getColumn("AgentContact", "ACTIVE_LOGGED_ON_USERS"), validUsers.toArray(), QueryConstants.IN, false);
                              
              			Iterator<Row> agentRows = agentDO.getRows("AgentContact", userCeriteria);
                       
              			while (agentRows.hasNext()) {
                    	   
              				Row agentTableRows = agentRows.next();                
              				Long resourceId = (Long) agentTableRows.getLong("RESOURCE_ID");
                    	   
              				Row managedComputerTableRow = DO.getRow("ManagedComputer", new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                    	   Row agentContactTableRow = DO.getRow("AgentContact", new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                    	   String loginName = (String) agentContactTableRow.getString("ACTIVE_LOGGED_ON_USERS");
                    	   // Non-MSP posts the server's display name for the login; MSP posts the
                    	   // login name itself. If the map has no entry, userName is null, and
                    	   // sendtoSDP then posts nothing and returns checkforPosting as false.
                    	   String userName = !isMSP ? userNameLoginNameMap.get(loginName.toLowerCase()) : loginName;                   	                       	            
                    	   String fqdn = (String) managedComputerTableRow.getString("FQDN_NAME");
                    	   String fullName = (String) managedComputerTableRow.getString("FULL_NAME");
                    	   
                    	   // After every 70 posts the thread pauses 30 seconds. The count includes
                    	   // posts that failed, and it continues across batches through countMap.
                    	   if (hittingCount == 70)
   						   { 
                    		   logger.log(Level.INFO, "70 calls reached going to sleep for 1 minute");         		
                    		   Thread.sleep(30000);
   							   hittingCount = 0;
   						   }
                    	   
                    	   Properties prop = null;
                    	   
                    	   prop = sendtoSDP(resourceId, userName, switchedDomain, fullName, fqdn, authenticationKey, apiURL, apiurlForUser, isBulkCall);  
                    	   
                    	   if(loginName != null){
       						  prop.setProperty("LAST_LOGGED_ON_USER", loginName);
                    	   } 
                    	   
       					   checkforPosting = Boolean.valueOf(prop.getProperty("checkforPosting")).booleanValue();
       					   
       					   Integer previousHittingCount = hittingCount;
                   		   hittingCount = hittingCount + 1;
       					   
       					   // Writes a mapping row only when a post was attempted; a failed post is
       					   // still recorded with IS_DATA_POSTED false.
       					   if(checkforPosting){      					  
       						   prop.setProperty("TABLE", "DCSDPUSERMAPPING");
       						   addorUpdateDCSDPUserMapping(prop);
       						   resultCount = resultCount + 1;
       					   }     					    					  
			         }
                    	  
                    	    // Saved only when the server returned users; otherwise the values in
                    	    // countMap stay unchanged.
                    	    countMap.put("resultCount", resultCount);
	    		        	countMap.put("hittingCount", hittingCount);
                      }
                   }else{
                	   logger.log(Level.WARNING, "User Mapping failed with the response message : " + responsefromSDP);
                   }	     
					
                   Integer previousSdpUserPostCount = sdpUserPostCount;
                   sdpUserPostCount = sdpUserPostCount + 1;
               }else{
            		  logger.log(Level.WARNING, "User Mapping failed with the response message : {0}" , responsefromSDP);
               }
           }catch(Exception e){
        	   logger.log(Level.WARNING, "Exception while posting user data", e);
           }
           
           // Stored even after an exception, so the lookup count carries over to the next batch.
           countMap.put("sdpUserPostCount", sdpUserPostCount);
           
    	}
    	
    	/**
    	 * Fills the three out-parameters used by executeTask. Local names come from Resource rows
    	 * with RESOURCE_TYPE 5, and a lowercase AD-name-to-NetBIOS map comes from ManagedDomain.
    	 * Server domains are then read page by page. A server name matching a local NetBIOS name
    	 * goes into domainSet; one matching an AD name adds the mapped NetBIOS name and records
    	 * the switch. A name already present goes to domainDuplicate instead. If any page fails,
    	 * every local name is added to domainSet and paging stops.
    	 */
    	public void getValidDomainNames(TreeSet<String> domainSet, HashMap<String, String> domainSwitchList, HashSet<String> domainDuplicate){

    		try{

    			HashMap<String, String> adDomainMap = new HashMap<>();             
    			boolean hasMoreData = true;
    			int startIndex = 1;
    			String apiUrl="/api/v3/domains";
    			Iterator<Row> resourceRows = DBUtil.getRowsFromDB("Resource", "RESOURCE_TYPE", 5);                

    			if(resourceRows != null){

    				List<String> domainList = DBUtil.getColumnValuesAsList(resourceRows, "DOMAIN_NETBIOS_NAME");
    				// Lowercased so the contains checks below ignore case on the local side as
    				// well.
    				domainList = domainList.stream().map(name -> name.toLowerCase()).collect(Collectors.toList());

    				SelectQuery domainSelect = new SelectQueryImpl(new Table("ManagedDomain"));
    				domainSelect.addSelectColumn(Column.getColumn("ManagedDomain", "RESOURCE_ID"));
    				domainSelect.addSelectColumn(Column.getColumn("ManagedDomain", "AD_DOMAIN_NAME"));
    				domainSelect.addSelectColumn(Column.getColumn("Resource","RESOURCE_ID"));
    				domainSelect.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
    				domainSelect.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));

    				DataObject domain = SyMUtil.getPersistence().get(domainSelect);
    				Iterator<Row> domainRow = domain.getRows("ManagedDomain");
    				Iterator<Row> resource = domain.getRows("Resource");

    				while(domainRow.hasNext()){  
    					Row managedDomain = domainRow.next();
    					// Pairs the nth ManagedDomain row with the nth Resource row from the same
    					// join result, so the AD name and NetBIOS name come from one joined
    					// record.
    					Row resourRow = resource.next();
    					String adDomainName = managedDomain.getString("AD_DOMAIN_NAME");
    					String domainNetBios = resourRow.getString("DOMAIN_NETBIOS_NAME");
    					// Entries whose AD name is "--" are left out of the map, so server names
    					// cannot match on that value.
    					if(!adDomainName.equals("--")){ 
    						adDomainMap.put(adDomainName.toLowerCase() , domainNetBios);
    					}
    				}

    				while(hasMoreData){  

    					// Reset on every page and set again only when the server reports more rows
    					// and the page was non-empty, so an empty page ends paging. Start indexes
    					// run 1, 101, 201 and so on.
    					hasMoreData = false;
    					JSONObject listInfo = new JSONObject();
    					JSONObject domainJsonObject = new JSONObject();

    					listInfo.put("start_index", startIndex);
    					listInfo.put("row_count", 100);
    					domainJsonObject.put("list_info", listInfo);

    					String critString = URLEncoder.encode(domainJsonObject.toString(),"UTF-8");
    					String userApiUrl = apiUrl + "?&input_data=" + critString + "&PORTALID=1";

    					String responseFromSDP = SdpRequestImpl.getInstance().createSDPUrlConnection(userApiUrl, "GET");

    					if(responseFromSDP != null && responseFromSDP.contains("response_status")){

    						JSONObject responseJson = new JSONObject(responseFromSDP);
    						JSONArray responceArray = responseJson.getJSONArray("response_status");
    						JSONObject statusJson = responceArray.getJSONObject(0);
    						int status_code = (int) statusJson.get("status_code");

    						if(status_code == 2000){
    							logger.log(Level.INFO,responseFromSDP);

    							JSONObject respObj = new JSONObject(responseFromSDP);
    							JSONArray domainArray = respObj.getJSONArray("domains");
    							int i;

    							for(i=0;i < domainArray.length(); i++){

    								JSONObject domainJson = domainArray.getJSONObject(i);
    								String domainName = (String) domainJson.get("name");

    								if (domainName != null){

    									String caseInsensitivedomainName = domainName.toLowerCase();
    									// Example: local "CORP" with server names "CORP" and
    									// "corp" adds "CORP" and then records "corp" as a
    									// duplicate, because domainSet ignores case.
    									if(domainList.contains(caseInsensitivedomainName)){
    										if(domainSet.contains(caseInsensitivedomainName)){
    											domainDuplicate.add(caseInsensitivedomainName);
    										}else{
    											domainSet.add(domainName); 
    										}
    									}else if(adDomainMap.keySet().contains(caseInsensitivedomainName)){
    										String domainNameEquToADDomain = adDomainMap.get(caseInsensitivedomainName);	
    										if(domainNameEquToADDomain != null && !(domainNameEquToADDomain.isEmpty())){
    											domainNameEquToADDomain = domainNameEquToADDomain.toLowerCase();
    											if(domainSet.contains(domainNameEquToADDomain)){
    												domainDuplicate.add(domainNameEquToADDomain);
    											}else{
    												domainSet.add(domainNameEquToADDomain);
    											}
    											domainSwitchList.put(domainNameEquToADDomain, domainName);
    										}	 
    									}     								
    								} 
    							}

    							if(responseJson.has("list_info")){
    								JSONObject listInfoObject = responseJson.getJSONObject("list_info");
    								boolean hasMoreDataFromSDP = listInfoObject.getBoolean("has_more_rows");

    								if(hasMoreDataFromSDP && !domainArray.isEmpty()){
    									hasMoreData = true;
    									startIndex = startIndex + 100;
    								}    		        		  

    							}
    						}
    						else{
    							logger.log(Level.WARNING, "Error in Getting domain call {0}", responseFromSDP);
    							// The fallback uses all local names without switch entries, so
    							// later searches use the local names as they are.
    							domainSet.addAll(domainList);
    							break;
    						}
    					}else{
    						logger.log(Level.WARNING, "Error in Getting domain call {0}", responseFromSDP);
    						domainSet.addAll(domainList);
    						break;
    					}
    				}
    			}
    			else{
    				logger.log(Level.INFO, "Domain not Configured, Hence Skipped UserMapping");
    			}
    		}
    		catch(Exception exception){
    			logger.log(Level.WARNING, "Excetption in getting domainNames", exception);
    		}

    	}

           /**
            * The per-row path. It walks the AgentContact, ManagedComputer and Resource rows of DO
            * in step, pairing the nth row of each. Users that are null or list several people
            * (comma) are skipped, and the thread pauses 30 seconds after every 70 posts. The loop
            * stops for good once sendtoSDP returns checkforPosting false. The failure count is
            * size minus successes, so it includes skipped rows and any rows left after a stop.
            */
           public void postUsersToSDP (DataObject DO, String apiUrl, String apiUrlForSDP, int size) {
              
           try
           {
        	   boolean isBulkCall = false;
			   int successPost = 0;
			   long hittingCount = 0L;
			   boolean checkforPosting = true;
			   
			   Iterator agentContact = DO.getRows("AgentContact");
			   Iterator managedComputer = DO.getRows("ManagedComputer");
			   Iterator resource = DO.getRows("Resource");
			   
			   boolean sdpenabled = SolutionUtil.getInstance().isIntegrationMode();
			   boolean aeenabled = SolutionUtil.getInstance().isAEIntegrationMode();
			   
			   // The key is read again here with the same HelpDesk-first order as executeTask;
			   // with neither mode enabled it stays "".
			   String authenticationKey = "";
			   if(sdpenabled)
			   {
				   authenticationKey = SolutionUtil.getInstance().getServerSettings("HelpDesk").getProperty("AUTHENDICATION_KEY");
			   }
			   else if(aeenabled)
			   {
				   authenticationKey = SolutionUtil.getInstance().getServerSettings("AssetExplorer").getProperty("AUTHENDICATION_KEY");
			   }
			   
			   while (agentContact.hasNext())
			   {
				   try
				   {
					   Row agentContactRow = (Row) agentContact.next();
					   Long resourceId = (Long) agentContactRow.get("RESOURCE_ID");
					   String user = (String) agentContactRow.get("ACTIVE_LOGGED_ON_USERS");
					   Row row = (Row) resource.next();
					   String domainName = (String) row.get("DOMAIN_NETBIOS_NAME");
					   Row managedComputerRow = (Row) managedComputer.next();
					   String fullName = (String) managedComputerRow.get("FULL_NAME");
					   String fqdn = (String) managedComputerRow.get("FQDN_NAME");
                	   
					   if ((user == null) || (user.contains(",")))
					   {
					   }
					   else
					   {
						   if (hittingCount == 70L)
						   {
							   logger.log(Level.INFO, "70 calls reached going to sleep for 1 minute");
							   Thread.sleep(30000);
							   hittingCount = 0L;
						   }
						   // Once a post reports checkforPosting false, this test fails on the
						   // next posting row and the loop breaks, so later computers wait for the
						   // next run.
						   if (checkforPosting)
						   {
							   Properties prop = null;
							   
							   prop = sendtoSDP(resourceId, user, domainName, fullName, fqdn, authenticationKey, apiUrl, apiUrlForSDP, isBulkCall);
							   
							   if(user != null){
								  prop.setProperty("LAST_LOGGED_ON_USER", user);
							   }
							   
							   checkforPosting = Boolean.valueOf(prop.getProperty("checkforPosting")).booleanValue();
							   hittingCount += 1L;
							   
							   if (checkforPosting)
							   {
								  prop.setProperty("TABLE", "DCSDPUSERMAPPING");
								  addorUpdateDCSDPUserMapping(prop);
							   }
							   String isDataPosted = prop.getProperty("IS_DATA_POSTED");
							   // Counted only when the server replied "success", so attempted but
							   // failed posts add to the failure count.
							   if (isDataPosted.equalsIgnoreCase("true"))
							   {
								   successPost++;
							   }
						   }
					   		else
							   break;
					   }
				   }
				   catch (Exception e)
				   {
					   // A failure on one row is logged without the exception and the loop goes on
					   // to the next row.
					   logger.log(Level.INFO, "Exception while getting the computers for userMapping");
				   }
			   }
               logger.log(Level.INFO, "Successfully posted workstation to SDP=" + successPost);
			   logger.log(Level.INFO, "Failuer Count=" + (size - successPost));
           }catch(Exception e){
        	  logger.log(Level.WARNING, "Exception while posting assetOwner data to SDP", e);   
           }
           
    } 
	
}
