/*
 * Finds commercial software (SW_TYPE 1) installed on at least one computer and marks it as
 * "Managed" in the remote SDPOD software API, but only when both integration flags are on and the
 * software-type posting setting is "managed". executeTask queries the rows, either all of them or
 * only those updated since the last stored time, and hands the names in batches of 50 to
 * getSoftwareDetailsfromSDPOD. That method looks the names up with a GET, then sends a PUT for the
 * returned ids, and reports success through the swTypeBatchPosted field, so batches must run one
 * after another on the same instance. The run's start time is saved as SDPOD_SWTYPE_UPDATETIME
 * only when every batch succeeded. createSoftwareTypeChanginginSDPODTask registers the scheduler
 * that runs this class.
 */
package com.adventnet.sym.server.sdp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPODSoftwareTypeChangeTask implements SchedulerExecutionInterface {

    public static final String TASK_NAME            = "SDPODSoftwareTypeChangeTask";
    private static Logger      logger               = Logger.getLogger("SDPODIntegrationLog");
    /**
     * Outcome of the most recent getSoftwareDetailsfromSDPOD call. It is reset to false when each
     * call starts and set true only when the PUT returns a response; executeTask reads it right
     * after each call and folds it into allBatchesPosted.
     */
    private boolean            swTypeBatchPosted    = false;
	
	public SDPODSoftwareTypeChangeTask() {
	}

	@Override
	public void executeTask(Properties taskProps) {
		// Taken before the query runs, so that rows updated during this run have UPDATED_TIME at
		// or after the stored value and are picked up again by the next incremental run.
		Long startTime = new Long(System.currentTimeMillis());
        logger.log(Level.INFO, "********** SDPODSoftwareTypeChangeTask to SDPOD Task is invoked at " + startTime
                + " **********");
        try {
            boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
            boolean bServiceDeskODAssetEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
            String swTypePost = SolutionUtil.getInstance().getSWTypePostingtoSDPOD();
            // If any condition fails, the run does nothing and no update time is stored. The
            // setting must equal "managed", ignoring case.
            if (bServiceDeskODAssetEnabled && bserviceDeskODEnabled && (swTypePost != null && !swTypePost.isEmpty() && swTypePost.equalsIgnoreCase("managed"))) {
            	String tableName = "InvSW";
				SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
				// The inner join keeps only software that has at least one InvSWInstalled row.
				query.addJoin(new Join(tableName, "InvSWInstalled", new String[] { "SOFTWARE_ID" }, new String[] { "SOFTWARE_ID" }, Join.INNER_JOIN));
	
				// Select the attributes needed
				ArrayList columnList = new ArrayList();
				columnList.add(new Column("InvSW", "SOFTWARE_ID"));
				columnList.add(new Column("InvSWInstalled", "SOFTWARE_ID"));
				columnList.add(new Column("InvSWInstalled", "COMPUTER_ID"));
				columnList.add(new Column("InvSW", "SOFTWARE_NAME"));
				columnList.add(new Column("InvSW", "SW_TYPE"));
				query.addSelectColumns(columnList);
				String swTypeUpdatedTime = SolutionUtil.getInstance().getLastSWTypeUpdateTime();
				String fullSWTypeScan = taskProps.getProperty("fullSWTypeScan");
				// A full scan happens when no time has been stored yet or the task property
				// fullSWTypeScan is "1"; otherwise only rows updated since the stored time are
				// read.
				if(swTypeUpdatedTime==null || swTypeUpdatedTime.isEmpty() || (fullSWTypeScan !=null && fullSWTypeScan.equalsIgnoreCase("1")))
				{
					Criteria softwareCrit = new Criteria(new Column("InvSW", "SW_TYPE"), new Integer(1), QueryConstants.EQUAL);
					query.setCriteria(softwareCrit);
				}
				else
				{
				   		Criteria softwareCrit = new Criteria(new Column("InvSW", "SW_TYPE"), new Integer(1), QueryConstants.EQUAL);
				   		// The stored time is parsed as a long. A non-numeric value throws here,
				   		// the outer catch logs it, and nothing is posted.
				   		Criteria timeCrit = new Criteria(new Column("InvSW", "UPDATED_TIME"),Long.valueOf(Long.parseLong(swTypeUpdatedTime)), QueryConstants.GREATER_EQUAL);
				   		softwareCrit= softwareCrit.and(timeCrit);
				   	 	query.setCriteria(softwareCrit);
				}
				query.setDistinct(true);
				DataObject dataObject = SyMUtil.getPersistence().get(query);
				int size = dataObject.size("InvSW");
				
 				logger.log(Level.INFO, "Total number of commerial softwares :"+size);
				int softwareCount = 0;
				if(dataObject!=null&&size>0)
				{
					JSONArray softwareArray = new JSONArray();
					boolean allBatchesPosted = true;
					Iterator softwareIter = dataObject.getRows("InvSW");
					while(softwareIter.hasNext())
   					{
						try
						{
							Row row = (Row)softwareIter.next();
     						String softwareName = (String)row.get("SOFTWARE_NAME");
  							softwareArray.put(softwareName);
    						softwareCount++;
							// The counter is reset after each post, so for example 120 rows go out
							// as batches of 50 and 50 during the loop, and the last 20 are sent by
							// the remainder block after it.
							if(softwareCount == 50||softwareCount > 50)
							{
								logger.log(Level.INFO, "Software list   :"+softwareArray);
								String responseString = getSoftwareDetailsfromSDPOD(softwareArray,softwareCount);
								logger.log(Level.INFO, "Response for softwareType change :"+responseString);
								allBatchesPosted = allBatchesPosted && swTypeBatchPosted;
								softwareArray = new JSONArray();
								softwareCount =0;
								// Waits one minute between batches. An interrupt lands in the
								// catch below, which restores the thread's interrupt flag and
								// stops the loop.
								TimeUnit.MINUTES.sleep(1);
							}
							
						}
						catch(Exception e)
   						{
 							logger.log(Level.INFO, "Exception while getting software names", e);
							allBatchesPosted = false;
							if (e instanceof InterruptedException) {
								Thread.currentThread().interrupt();
								break;
							}
    					}
					}
					// Sends the last partial batch, which holds fewer than 50 names.
					if(softwareCount>0)
					{
							logger.log(Level.INFO, "Software list  :"+softwareArray);
							String responseString = getSoftwareDetailsfromSDPOD(softwareArray,softwareCount);
							logger.log(Level.INFO, "Response for softwareType change :"+responseString);
							allBatchesPosted = allBatchesPosted && swTypeBatchPosted;
   					}
					// The run's start time is stored only when every batch was posted.
					if(allBatchesPosted) {
						SolutionUtil.getInstance().updateIntegrationParameter("SDPOD_SWTYPE_UPDATETIME",startTime.toString());
					}
				}
			}	
   		} catch (Exception e) {
			// Any failure outside the row loop, such as in the query or the settings lookup, ends
			// the run without storing a time.
			logger.log(Level.SEVERE, "Exception while posting software types to servicedesk plus ondemand"+e);
		}
	}
	
	/**
	 * Returns the raw GET response, or null, not the PUT response. The GET sends the URL-encoded
	 * criteria from getSDPODCrit as input_data. When response_status[0].status_code is "2000", the
	 * ids from the "software" array are sent in a PUT with input_data
	 * {"software":{"type":{"name":"Managed"}}}. For example, ids 11 and 12 give "&ids=11,12,".
	 */
	public String getSoftwareDetailsfromSDPOD(JSONArray softwareList,int softwareCount)
		{
		String responseString =null;
		// Cleared first so that any early return or exception reports this batch as not posted.
		swTypeBatchPosted = false;
   		try
		{
 				SDPODIntegrationUtil sdpODIntegrationUtil = SDPODIntegrationUtil.getInstance();
				SdpodRequestImpl sdpodRequest = new SdpodRequestImpl();
				JSONObject listJSON = sdpodRequest.getSDPODCrit(softwareList,softwareCount);
				String softwareStr = URLEncoder.encode(listJSON.toString(), "UTF-8");
   				String baseURL = sdpODIntegrationUtil.getServiceDeskODBaseURL();
   				String apiUrl ="/api/v3/software?input_data="+softwareStr;
  				baseURL = baseURL + apiUrl;
   				logger.log(Level.INFO,"SDPOD api url for getting software ids   :"+baseURL);
   				responseString = sdpodRequest.createSDPODUrlConn(baseURL, "GET");
				if(responseString!=null)
 				{
   					JSONObject responseJson = new JSONObject(responseString);
					JSONArray responceArray = responseJson.getJSONArray("response_status");
   					JSONObject statusJson = responceArray.getJSONObject(0);
					String status_code = statusJson.get("status_code").toString();
					// Any other status code skips the PUT, so swTypeBatchPosted stays false and
					// executeTask will not store the time.
					if(status_code!=null && status_code.equalsIgnoreCase("2000")) {
   						JSONArray resArray = responseJson.getJSONArray("software");
						JSONObject nameJson = new JSONObject();
						nameJson.put("name", "Managed");
   						JSONObject typeJSON = new JSONObject();
						typeJSON.put("type", nameJson);
 						JSONObject swJSON = new JSONObject();
						swJSON.put("software",typeJSON);
						String swStr = URLEncoder.encode(swJSON.toString(), "UTF-8");
  						String softwareUrl ="/api/v3/software?input_data="+swStr+"&ids=";
   						for(int i=0;i<resArray.length();i++)
   						{
   							JSONObject softwareJson = resArray.getJSONObject(i);
    						String id = softwareJson.get("id").toString();
 	    					softwareUrl = softwareUrl+id+",";
  						}
   						logger.log(Level.INFO,"SDPOD api url for software type change   :"+softwareUrl);
   						String response = sdpodRequest.createSDPODUrlConn(sdpODIntegrationUtil.getServiceDeskODBaseURL()+softwareUrl, "PUT");
 						// The batch counts as posted only when the PUT returned a response; executeTask then
 						// stores the run's start time once every batch was posted.
 						if(response !=null) {
							swTypeBatchPosted = true;
							}
   					}
				}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting software names from servicedesk plus ondemand",e);
		}
			return responseString;
			}
	/**
	 * Sets up a scheduler that starts one minute from now and then repeats every 24 hours, with
	 * operationType 7002 and missed runs skipped. Its className points back to this class, so the
	 * scheduler invokes executeTask. Failures are only logged.
	 */
	public void createSoftwareTypeChanginginSDPODTask() {
        try {
			Calendar calendar = Calendar.getInstance();
			long currentTime = System.currentTimeMillis();
			calendar.setTimeInMillis(currentTime);
			calendar.add(Calendar.MINUTE, 1);
			Timestamp t = new Timestamp(calendar.getTime().getTime());
			HashMap schedulerProps = new HashMap();
			schedulerProps.put("workflowName", "SDPODSoftwareTypeChangeTemplate");
			schedulerProps.put("schedulerName", "SDPODSoftwareTypeChangeScheduler");
			schedulerProps.put("operationType", String.valueOf(7002));
			schedulerProps.put("taskName", TASK_NAME);
			schedulerProps.put("className", "com.adventnet.sym.server.sdp.SDPODSoftwareTypeChangeTask");
			schedulerProps.put("description", "scheduled to execute every 24 hours");
			schedulerProps.put("startDate", t);// No I18N
			schedulerProps.put("schType", "Hourly");// No I18N
			schedulerProps.put("timePeriod", "24");// No I18N
			schedulerProps.put("unitOfTime", "hours");// No I18N
			schedulerProps.put("skip_missed_schedule", "true");
			ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
			logger.log(Level.INFO, "Scheduler created successfully for SDPODSoftwareTypeChangeTask");
        }
        catch (Exception ex) {
        	logger.log(Level.SEVERE,"Exception while creating serv", ex);
        }
		
	}
}
