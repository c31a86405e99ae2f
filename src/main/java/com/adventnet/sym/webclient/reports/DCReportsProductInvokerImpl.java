/*
 * Decides which report views the free edition may open and builds download links for scheduled
 * report files. The free-edition check looks up a fixed list of view IDs, built once into a static
 * field when the class loads; in any other edition every view passes. getDownloadUrlForFile cuts
 * an absolute report path down to the part starting at "server_process" or "webapps", registers
 * that relative path as a published report to get a report ID, and prefixes a server URL chosen by
 * the task's USE_NAT_LINK flag. Any exception is logged and an empty string is returned.
 */
package com.adventnet.sym.webclient.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.webclient.reports.schedulereport.DCScheduleReportUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.webclient.reports.ReportsProductInvoker;
import com.me.devicemanagement.framework.webclient.schedulereport.PublishedReportHandler;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DCReportsProductInvokerImpl extends ReportsProductInvoker{
	/**
	 * Logs under the shared "ScheduleReportLogger" name rather than this class's name, so messages
	 * appear alongside the schedule report logging.
	 */
	private static Logger out = Logger.getLogger("ScheduleReportLogger");
	/**
	 * Filled once at class load; each call to getFreeEditionReportList builds a new list, so this
	 * field holds the only copy the edition check uses.
	 */
	static final ArrayList<Integer> FREE_EDN_REPORTS=getFreeEditionReportList();
	
	@Override
	public boolean isValidViewForThisEdition(Integer viewID)
	{
		boolean isFreeEdition = FreeEditionHandler.getInstance().isFreeEdition();
		// Only the free edition filters views: there, an ID in the list such as 40101 returns true
		// and any other ID returns false, and a null ID also returns false because the list holds
		// no null; in every other edition the method returns true.
		if(isFreeEdition && !FREE_EDN_REPORTS.contains(viewID))
		{
			return false;
		}
		return true;
	}
	/**
	 * Builds a new mutable list on each call, and the order of IDs does not matter because callers
	 * only test membership. Adding an ID here makes that view available in the free edition.
	 */
	public static ArrayList<Integer> getFreeEditionReportList()
	{
		ArrayList<Integer> freeReportList=new ArrayList<Integer>();
		freeReportList.add(40101);
		freeReportList.add(40102);       
		freeReportList.add(40103);       
		freeReportList.add(40104);       
		freeReportList.add(40201);       
		freeReportList.add(40301);       
		freeReportList.add(40302);       
		freeReportList.add(40303);       
		freeReportList.add(40401);       
		freeReportList.add(40402);       
		freeReportList.add(40403);
		freeReportList.add(40304);
		freeReportList.add(40501);
		freeReportList.add(40502);
		freeReportList.add(40503);		
		freeReportList.add(100); 
		freeReportList.add(200);         
		freeReportList.add(300);         
		freeReportList.add(600);         
		freeReportList.add(700);         
		freeReportList.add(4); 	
		freeReportList.add(7); 	
		freeReportList.add(8); 			
		freeReportList.add(5);           
		freeReportList.add(9010);        
		freeReportList.add(9020);        
		freeReportList.add(9030);        
		freeReportList.add(9110);        
		freeReportList.add(9070);        
		freeReportList.add(9080);        
		freeReportList.add(9090);        
		freeReportList.add(9100);        
		freeReportList.add(10001);        
		freeReportList.add(17002);
		freeReportList.add(17011);		
		freeReportList.add(17251);        
		freeReportList.add(17252);        
		freeReportList.add(17253);        
		freeReportList.add(17254);        
		freeReportList.add(17255);        
		freeReportList.add(17261);        
		freeReportList.add(17262);      
		freeReportList.add(17258);        
		freeReportList.add(17259);        
		freeReportList.add(17201);        
		freeReportList.add(17206);
		freeReportList.add(17203);	
		freeReportList.add(73);         
		freeReportList.add(74);         
		freeReportList.add(75);         
		
		freeReportList.add(81);
		freeReportList.add(15009);        
		freeReportList.add(15010);
		freeReportList.add(15011);
		freeReportList.add(15012);
		
		freeReportList.add(1110);        
		freeReportList.add(1111);        
		freeReportList.add(1112);        
		freeReportList.add(1113);        
		freeReportList.add(1114);        
		freeReportList.add(1115);        
		freeReportList.add(1116);        
		freeReportList.add(1130);        
		freeReportList.add(1131);        
		freeReportList.add(1132);        
		freeReportList.add(1135);        
		freeReportList.add(1140);       
		freeReportList.add(1902);        
		freeReportList.add(1903);   
		freeReportList.add(1904);        
		freeReportList.add(1905);        
		freeReportList.add(1906);        
		freeReportList.add(35107);       
		freeReportList.add(35108); 		
		freeReportList.add(1150);        
		freeReportList.add(1101);
		freeReportList.add(1133);		
		freeReportList.add(1200);        
		freeReportList.add(6200);      
		freeReportList.add(6201);      
		freeReportList.add(6202);      
		freeReportList.add(6203);      
		freeReportList.add(6204);      
		freeReportList.add(6205);        
		freeReportList.add(1144);        
		freeReportList.add(1907);        
		freeReportList.add(1909);        
		freeReportList.add(2301);        
		freeReportList.add(2302);        
		freeReportList.add(2303);        
		freeReportList.add(2304);        
		freeReportList.add(6100);    
		freeReportList.add(6101);    
		freeReportList.add(6102);    
		freeReportList.add(6103);    
		freeReportList.add(6104);
		freeReportList.add(17352);
		freeReportList.add(1119);
		freeReportList.add(1134);
                freeReportList.add(1137);
                freeReportList.add(1138);
		freeReportList.add(1201); 
                
		return freeReportList;
	}
    @Override
    public String getDownloadUrlForFile(JSONObject taskRelevantDetails)
    {
        DCScheduleReportUtil dcScheduleReportUtil=new DCScheduleReportUtil();
        DCUtilAccessImpl dcUtilAccess=new DCUtilAccessImpl();
        // Stays empty when registration yields no report ID or when any step throws, so callers
        // get "" rather than null on failure.
        String downloadURL = "";
        try
        {
                Object fileName = taskRelevantDetails.get("file_name");
                // The task ID must be stored as a Long; any other type throws ClassCastException,
                // which the catch below turns into an empty URL.
                Long taskID = (Long)taskRelevantDetails.get("task_id");
                File file = new File(fileName.toString());
                String filePath = file.getPath();
                int lastIndex;
                // Uses the last occurrence of the marker, so "/opt/x/server_process/reports/a.pdf"
                // becomes "server_process/reports/a.pdf"; if neither marker is present,
                // lastIndexOf gives -1, substring throws, and the method returns "".
                if(filePath.contains("server_process")){
                    lastIndex = filePath.lastIndexOf("server_process");
                }
                else {
                    lastIndex = filePath.lastIndexOf("webapps");
                }
                String relativeFilePath = filePath.substring(lastIndex,filePath.length());
                DataObject taskProperties = ScheduleReportUtil.getInstance().getSchedulerReportTaskProperties(taskID);
                // Only the first ScheduleRepTask row is read for the USE_NAT_LINK flag.
                Row row = taskProperties.getFirstRow("ScheduleRepTask");
                Boolean useNAT = (Boolean) row.get("USE_NAT_LINK");
                String reportID;
                // A null report ID ends the method early, so no link is built and no backup is
                // scheduled for that file.
                if((reportID = PublishedReportHandler.addReportRelatedDetails(relativeFilePath, true, taskID)) == null){
                    return downloadURL;
                }
                // Both branches build "<server>/commonRedirect.do?reportID=<id>" and differ only
                // in where the server URL comes from: the NAT-aware utility when the flag is set,
                // the framework's util API otherwise.
                if(useNAT){
                    String serverURL = dcUtilAccess.getServerURL();
                    downloadURL = serverURL + "/commonRedirect.do?reportID=" + reportID;
                }
                else{
                    String serverURL = ApiFactoryProvider.getUtilAccessAPI().getServerURL();
                    downloadURL = serverURL + "/commonRedirect.do?reportID=" + reportID;
                }
                // Runs only after a link has been built, and takes the same relative path that was
                // registered.
                dcScheduleReportUtil.scheduleBackup(relativeFilePath);
        }
        catch (Exception e)
        {
            out.log(Level.WARNING, "Exception occured while fetching DO for PublishedReportDetails"+e);
        }
        return downloadURL;
    }
    
}
