/*
 * Reads and rewrites the maintenance-window XML under the server home, registers the monthly
 * maintenance and maintenance-email schedules, prepares the server for a maintenance run (server
 * parameters, tracking data, an HTML notice built from a template) and sends mail and push alerts.
 * A second group checks a proposed maintenance start time, weekday and set of weeks against
 * remote-shutdown tasks, scheduled reports, replication windows and deployment windows, each
 * treated as overlapping a fixed 180-minute window. The XML helpers share one file path and
 * re-parse it on every call; enableTask is the only writer and saves the whole document back after
 * its edits. Times are parsed with HH:mm:ss as time-of-day only, so the comparisons run on a
 * single epoch day unless addOrSubDate pushes a value past midnight.
 */
package com.me.dcop.maintenance.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.sym.server.alerts.DCPushNotificationUtil;
import com.me.dcop.maintenance.metrack.MaintenanceMETrackData;
import com.me.dcop.maintenance.metrack.MaintenanceMETrackDataHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;
import com.me.devicemanagement.framework.server.scalability.ScalabilityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extends the framework MaintenanceUtil; every member here is static, so callers use the class
 * directly and no instance state is shared.
 */
public class MaintenanceUtil extends com.me.devicemanagement.onpremise.server.maintenance.core.MaintenanceUtil
{
	public static Logger logger = Logger.getLogger(MaintenanceUtil.class.getName());
	/**
	 * Relative to the server.home system property; every XML reader and writer here prefixes it
	 * with that property, so the property must be set before any of them run.
	 */
	public static String maintenanceXmlPath = File.separator + "conf" + File.separator + "MaintenanceWindow.xml";
	/**
	 * Returns the taskName of every top-level parameters element whose execute attribute is
	 * exactly "true", leaving out the parallelTasks entry itself; innerparameters elements are not
	 * matched because getElementsByTagName compares full tag names. A parse or file error is
	 * logged and the names gathered so far, possibly none, are returned rather than thrown.
	 */
	public static ArrayList<String> activeTasks()
	{
		ArrayList activeTasks = new ArrayList();
		try
		{
			File fXmlFile = new File(System.getProperty("server.home") + maintenanceXmlPath);
			DocumentBuilder dBuilder = XMLUtils.getDocumentBuilderInstance();
			Document doc = dBuilder.parse(fXmlFile);
			doc.getDocumentElement().normalize();
			
			NodeList parameters = doc.getElementsByTagName("parameters");
			for (int taskNumber = 0; taskNumber < parameters.getLength(); taskNumber++)
			{
				Node node = parameters.item(taskNumber);
				// Type 1 is Node.ELEMENT_NODE, so only element nodes are cast to Element.
				if (node.getNodeType() == 1)
				{
					Element eElement = (Element) node;
					// A missing execute attribute counts as disabled, and the comparison is
					// case-sensitive, unlike the case-insensitive name match used by enableTask.
					if(eElement.hasAttribute("execute") && eElement.getAttribute("execute").equals("true") && !eElement.getAttribute("taskName").equals("parallelTasks")) {
						activeTasks.add(eElement.getAttribute("taskName"));
					}
				}
			}			
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error while activeMaintenanceTaskProperties", e);
		}
		logger.info("Active tasks are = " + activeTasks);
		return activeTasks;
	}
	
	/**
	 * Joins the ints with commas and no spaces, e.g. {1,3,5} gives "1,3,5" and an empty array
	 * gives "". Callers later split this text on "," or search it with String.contains.
	 */
	public static String intArrToString(int [] day)
	{
		StringBuilder days = new StringBuilder();
		for(int i : day)
		{
			if (days.length() > 0) {
				days.append(",");
			}
			days.append(i);
		}
		return days.toString();
	}
	/**
	 * Same comma join for strings, e.g. ["a","b"] gives "a,b"; an empty list gives "".
	 */
	public static String arrayToString(ArrayList<String> list)
	{
		StringBuilder arrayToString = new StringBuilder();
		for(String string : list)
		{
			if (arrayToString.length() > 0) {
				arrayToString.append(",");
			}
			arrayToString.append(string);
		}
		return arrayToString.toString();
	}
	
	/**
	 * Loads the XML fresh from disk and hands it to enableTask, which both edits and writes it
	 * back. keyvalue is stored verbatim as the execute attribute, so only an exact "true" is later
	 * read as enabled by activeTasks and activeMaintenanceTaskProperties.
	 */
	public static void setEnableFlagToXML(String taskname, String keyvalue) throws Exception{
		logger.info("inside setEnableFlagToXML");
		File fXmlFile = new File(System.getProperty("server.home")+maintenanceXmlPath);
		DocumentBuilder dBuilder = XMLUtils.getDocumentBuilderInstance();
		Document doc = dBuilder.parse(fXmlFile);
		doc.getDocumentElement().normalize();
		enableTask(doc, taskname, keyvalue);
	}
	
	/**
	 * Sets execute on every innerparameters element whose taskName matches ignoring case. It only
	 * edits the in-memory document and returns the same object; persisting is left to enableTask.
	 */
	private static Document enableSubTask(Document doc, String taskname, String keyvalue) {
		NodeList exeOrder = doc.getElementsByTagName("innerparameters");
		for (int taskNumber = 0; taskNumber < exeOrder.getLength(); taskNumber++)
		{
			Node node = exeOrder.item(taskNumber);       
	        if (node.getNodeType() == 1)
	        {
	            Element eElement = (Element) node;
	                if(eElement.getAttribute("taskName").equalsIgnoreCase(taskname)){
	                	eElement.setAttribute("execute", keyvalue);
	            }
	        }
		}
		return doc;
	}
	
	/**
	 * Updates top-level parameters entries first and falls back to innerparameters only when no
	 * top-level name matched, so a name present at both levels changes only the top-level entry.
	 * The whole document is then written over the XML file, even when nothing matched at either
	 * level.
	 */
	private static void enableTask(Document doc, String taskname, String keyvalue) throws Exception{
		logger.info("inside enableTask, setting = "+taskname+" "+keyvalue);
		Boolean presentInParameters = false;
		NodeList exeOrder = doc.getElementsByTagName("parameters");
		for (int taskNumber = 0; taskNumber < exeOrder.getLength(); taskNumber++)
		{
			Node node = exeOrder.item(taskNumber);       
	        if (node.getNodeType() == 1)
	        {
	            Element eElement = (Element) node;
	                if(eElement.getAttribute("taskName").equalsIgnoreCase(taskname)){
	                	eElement.setAttribute("execute", keyvalue);
	                	presentInParameters = true;
	            }
	        }
		}
		logger.info("presentInParameters = "+presentInParameters);	
		if(!presentInParameters){
			doc = enableSubTask(doc, taskname, keyvalue);
		}
		// Writing replaces the file on disk with the serialised document, so any edit made by this
		// call is persisted together with everything else the document holds.
		Transformer transformer = XMLUtils.getTransformerInstance();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new File(System.getProperty("server.home")+maintenanceXmlPath));
		transformer.transform(source, result);
	}
	
	/**
	 * Derives the parallelTasks flag from the sub-tasks: if any innerparameters element has
	 * execute equal to "true" ignoring case, parallelTasks is set to "true", otherwise to "false",
	 * and enableTask writes the file. Calling it after changing sub-task flags keeps the parent
	 * entry in step with them.
	 */
	public static void isMultiThreadedTaskRequired() throws Exception{
		logger.info("inside isMultiThreadedTaskRequired");
		File fXmlFile = new File(System.getProperty("server.home")+maintenanceXmlPath);
		DocumentBuilder dBuilder = XMLUtils.getDocumentBuilderInstance();
		Document doc = dBuilder.parse(fXmlFile);
		doc.getDocumentElement().normalize();
		Boolean isMultiTreadTaskReq=false;
		NodeList exeOrder = doc.getElementsByTagName("innerparameters");
		for (int taskNumber = 0; taskNumber < exeOrder.getLength(); taskNumber++)
		{
			Node node = exeOrder.item(taskNumber);       
	        if (node.getNodeType() == 1)
	        {
	            Element eElement = (Element) node;
	                if(eElement.getAttribute("execute").equalsIgnoreCase("true")){
	                	isMultiTreadTaskReq = true;
	            }
	        }
		}
		logger.info("isMultiThreadedTaskRequired = "+isMultiTreadTaskReq);
		if(isMultiTreadTaskReq){
			enableTask(doc, "parallelTasks", "true");
		}
		else{
			enableTask(doc, "parallelTasks", "false");
		}
	}
	
	/**
	 * Scans only direct children, not deeper descendants, and returns the first element whose node
	 * name equals name exactly, or null when there is none.
	 */
	public static Element getChild(Element parent,String name) {
	    for(Node child=parent.getFirstChild();child!=null;child=child.getNextSibling()) {
	        if(child instanceof Element && name.equals(child.getNodeName())){
	            return (Element) child;
	        }
	    }
	    return null;
	}
	/**
	 * Falls back to the ServerStartupFailure address when no MaintenanceWindow address is set, so
	 * the result is null only when the fallback lookup also returns null.
	 */
	public static String getMaintenanceEmailAddress() throws Exception
	{
	   String strMaintenanceEMailAddr = SyMUtil.getEMailAddress("MaintenanceWindow");
		if(strMaintenanceEMailAddr==null){
			strMaintenanceEMailAddr = SyMUtil.getEMailAddress("ServerStartupFailure");
		}
	   logger.info("Email address in getMaintenanceEmailAddress = "+strMaintenanceEMailAddr);
	   return strMaintenanceEMailAddr;
	}
	
	/**
	 * Maps Calendar-style day numbers, 1 for Sunday through 7 for Saturday, to localized weekday
	 * names; any other value gives an empty string.
	 */
	public static String intToDate(int day) throws Exception{
		String dayInString = "";
		if(day==1){
			dayInString = I18N.getMsg("dc.common.SUNDAY", new Object[0]);
		}
		if(day==2){
			dayInString = I18N.getMsg("dc.common.MONDAY", new Object[0]);
		}
		if(day==3){
			dayInString = I18N.getMsg("dc.common.TUESDAY", new Object[0]);
		}
		if(day==4){
			dayInString = I18N.getMsg("dc.common.WEDNESDAY", new Object[0]);
		}
		if(day==5){
			dayInString = I18N.getMsg("dc.common.THURSDAY", new Object[0]);
		}
		if(day==6){
			dayInString = I18N.getMsg("dc.common.FRIDAY", new Object[0]);
		}
		if(day==7){
			dayInString = I18N.getMsg("dc.common.SATURDAY", new Object[0]);
		}
		return dayInString;
	}
	
	/**
	 * Turns a comma list of week numbers into localized text, 5 standing for the last week. E.g.
	 * "1,3" gives FIRST, then the "and" word, THIRD and the plural weeks word; "1,2,3" gives
	 * FIRST, SECOND and THIRD weeks with commas between the first ones. An unknown entry
	 * contributes an empty label.
	 */
	public static String weeksForUI(String weeksInString) throws Exception{
		String[] weeks = weeksInString.split(",");
		StringBuilder op = new StringBuilder();
		// Five entries are read as every week of the month without checking their values.
		if(weeks.length==5)
		{
			return I18N.getMsg("desktopcentral.patch.common.all_weeks", new Object[0]);
		}
		for(int i=0;i<weeks.length;i++){
			String tempStr = "";
			switch (weeks[i]) {
			case "1":
				tempStr = I18N.getMsg("dc.common.FIRST", new Object[0]);
				break;
			case "2":
				tempStr = I18N.getMsg("dc.common.SECOND", new Object[0]);
				break;
			case "3":
				tempStr = I18N.getMsg("dc.common.THIRD", new Object[0]);
				break;
			case "4":
				tempStr = I18N.getMsg("dc.common.FOURTH", new Object[0]);
				break;
			case "5":
				tempStr = I18N.getMsg("dc.conf.schdule.last", new Object[0]);
				break;

			default:
				break;
			}
			// A single entry returns at once with the singular week word; this can only happen on
			// the first pass. An empty input splits into one empty entry and so yields a space
			// followed by that word.
			if(weeks.length==1){
				return String.valueOf(new StringBuilder(tempStr).append(" ").append(I18N.getMsg("dc.common.WEEK", new Object[0])));
			}
			// The first label starts the text; middle labels follow ", " and the last one follows
			// the localized "and" and is closed by the plural weeks word.
			if(op.length()==0){
				op = new StringBuilder(tempStr);
			}
			else{
				if(i==weeks.length - 1){
					op.append(" ").append(I18N.getMsg("dc.common.AND", new Object[0])).append(" ").append(tempStr).append(" ").append(I18N.getMsg("dc.conf.schdule.weeks", new Object[0]));
				}
				else{
					op.append(",").append(" ").append(tempStr);
				}
			}
		}		
		return op.toString();
	}
		
	/**
	 * Builds a map from 1-based execution order to settings for each enabled task in the
	 * beforeMickeyStart section, the afterMickeyStart section, or both when status is "all". With
	 * "all", tasks from beforeMickeyStart are numbered first and afterMickeyStart continues the
	 * same counter, e.g. two enabled tasks before and one after give keys 1, 2, 3. Disabled tasks
	 * take no number. Errors are logged and whatever was collected is returned.
	 */
	public static HashMap activeMaintenanceTaskProperties(String status)
	  {
		HashMap<Integer, Properties> props = new HashMap();
	    try
	    {
	      File fXmlFile = new File(System.getProperty("server.home") + 
	        maintenanceXmlPath);
	      DocumentBuilder dBuilder = XMLUtils.getDocumentBuilderInstance();
	      Document doc = dBuilder.parse(fXmlFile);
	      doc.getDocumentElement().normalize();
	      String[] availStatus;
	      if (status.equalsIgnoreCase("all"))
	      {
	        availStatus = new String[] { "beforeMickeyStart", 
	          "afterMickeyStart" };
	      }
	      else
	      {
	        availStatus = new String[] { status };
	      }
	      int executionOrder = 0;
	      for (int index = 0; index < availStatus.length; index++)
	      {
	        NodeList statuses = doc.getElementsByTagName(availStatus[index]);
	        // Only the first element with that section name is read; its direct child elements are
	        // the tasks, each holding constraints and parameters children.
	        Node currStatus = statuses.item(0);
	        NodeList exeOrder = currStatus.getChildNodes();
	        for (int taskNumber = 0; taskNumber < exeOrder.getLength(); taskNumber++)
	        {
	          Node node = exeOrder.item(taskNumber);
	          if (node.getNodeType() == 1)
	          {
	            Element eElement = (Element)node;
	            Element constraints = getChild(eElement, "constraints");
	            Element parameters = getChild(eElement, "parameters");
	            
	            if ((parameters != null) && (parameters.hasAttribute("execute")) && (parameters.getAttribute("execute").equals("true")))
	            {
	              // Attributes absent from the XML are stored as empty strings, since getAttribute
	              // returns "" for a missing attribute.
	              Properties currentTaskProps = new Properties();
	              currentTaskProps.put("TIMEOUT_MINUTES", 
	                constraints.getAttribute("maxTimeInMins"));
	              currentTaskProps.put("applicableTo", 
	                constraints.getAttribute("applicableTo"));
	              currentTaskProps.put("classPath", 
	                parameters.getAttribute("classPath"));
	              currentTaskProps.put("dbParam", 
	                parameters.getAttribute("dbParam"));
	              logger.info("task is enabled for = "+currentTaskProps);
	              // The counter increments only for enabled tasks, which keeps the keys contiguous
	              // across both sections.
	              executionOrder++;
	              props.put(Integer.valueOf(executionOrder), 
	                currentTaskProps);
	            }
	            else {
	            	logger.info("Task was unchecked/disabled for = "+parameters.getAttribute("classPath"));
	            }
	          }
	        }
	      }
	    }
	    catch (Exception e)
	    {
	      logger.log(Level.SEVERE, 
	        "Error while activeMaintenanceTaskProperties", e);
	    }
	    return props;
	  }
	
	/**
	 * Registers the MaintenanceWorkSchedule scheduler: monthly in all twelve months (indexes 0 to
	 * 11), on the given weekday of the listed weeks, at the given time and timezone, with missed
	 * runs skipped. props must supply weeksOfMaintenance, day, time and timezone; absent keys are
	 * passed on as null. Other methods here read this schedule back by the name
	 * MaintenanceWorkSchedule.
	 */
	public static void createMaintenanceTask(Properties props) throws Exception {
		logger.info("Creating maintenance task with parameters = "+props);
		HashMap<String,String> schedulerProps = new HashMap();
		schedulerProps.put("workEngineId", "Maintenance");
		schedulerProps.put("operationType", String.valueOf(5001));
		schedulerProps.put("workflowName", "MaintenanceWork");
		schedulerProps.put("schedulerName", "MaintenanceWorkSchedule");
		schedulerProps.put("taskName", "Maintenance Task");
		schedulerProps.put("className", "com.me.dcop.maintenance.task.MaintenanceWindowTask");
		schedulerProps.put("description", "Maintenance task");
		schedulerProps.put("months", "0,1,2,3,4,5,6,7,8,9,10,11");
		schedulerProps.put("schType", "Monthly");
		schedulerProps.put("numOfWeek",props.getProperty("weeksOfMaintenance"));
		schedulerProps.put("monthlyPerform", "WeekDay");
		schedulerProps.put("dayOfWeek", props.getProperty("day"));
		schedulerProps.put("time", props.getProperty("time"));
		schedulerProps.put("skip_missed_schedule", "true");
		schedulerProps.put("timezone", props.getProperty("timezone"));
		ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
	}
	
	/**
	 * Same monthly pattern and task class as createMaintenanceTask, differing only in operation
	 * type, workflow name and the MaintenanceEmailWorkSchedule scheduler name; all timing comes
	 * from props.
	 */
	public static void createMaintenanceEmailTask(Properties props) throws Exception {
		logger.info("Creating maintenance task with parameters = "+props);
		HashMap<String,String> schedulerProps = new HashMap();
		schedulerProps.put("workEngineId", "Maintenance");
		schedulerProps.put("operationType", String.valueOf(5002));
		schedulerProps.put("workflowName", "MaintenanceEmailWork");
		schedulerProps.put("schedulerName", "MaintenanceEmailWorkSchedule");
		schedulerProps.put("taskName", "Maintenance Task");
		schedulerProps.put("className", "com.me.dcop.maintenance.task.MaintenanceWindowTask");
		schedulerProps.put("description", "Maintenance task");
		schedulerProps.put("months", "0,1,2,3,4,5,6,7,8,9,10,11");
		schedulerProps.put("schType", "Monthly");
		schedulerProps.put("numOfWeek",props.getProperty("weeksOfMaintenance"));
		schedulerProps.put("monthlyPerform", "WeekDay");
		schedulerProps.put("dayOfWeek", props.getProperty("day"));
		schedulerProps.put("time", props.getProperty("time"));
		schedulerProps.put("skip_missed_schedule", "true");
		schedulerProps.put("timezone", props.getProperty("timezone"));
		ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
	}
	
	/**
	 * Records that maintenance was triggered and when, formatted as yy-MM-dd HH:mm:ss, writes an
	 * audit line, updates tracking data and writes the maintenance HTML notice, then logs and
	 * prints the shutdown message.
	 */
	public static void shutDownServerStartMaintenanceTask() throws Exception
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		// One Date supplies both the formatted parameter value and the epoch milliseconds for
		// tracking, so the two records agree.
		java.util.Date date = new java.util.Date();
		String execTime = sdf.format(date);
		SyMUtil.updateServerParameter("isMaintenanceTriggered", "true");
		SyMUtil.updateServerParameter("LastMaintenanceTime", execTime);
    	ScalabilityUtil.getScalabilityAuditLogger().log(Level.INFO, "Server Maintenance Initiated : {0}", execTime);
    	long lastMaintenanceRunTime = date.getTime();
    	// Tracking failures are swallowed inside updateMETrackData and never block the steps after
    	// it; an exception from writing the HTML notice propagates to the caller instead.
    	updateMETrackData(lastMaintenanceRunTime);
		generateHtmlRedirectionFile();
		logger.info("shutting down the server for maintenance.");
		ConsoleOut.println("Shutdown the SERVER for maintenance");		
	}
	/**
	 * Reads the current tracking record, sets the last run time in epoch milliseconds and rebuilds
	 * it; any failure is logged as a warning only.
	 */
	private static void updateMETrackData(long lastMaintenanceRunTime) {
		try {
			MaintenanceMETrackData maintenanceMETrackData = MaintenanceMETrackDataHandler.getMaintenanceMETrackData();
			maintenanceMETrackData.setLastMaintenanceRunTime(lastMaintenanceRunTime);
			MaintenanceMETrackDataHandler.buildMETrackData(maintenanceMETrackData);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while adding Maintenance Metrack data", e);
		}
	}
	
	/**
	 * Copies the template line by line into the maintenance-mode file named by WebServerUtil,
	 * replacing the %server_maintenance_msg% placeholder with a sentence built from the current
	 * MaintenanceWorkSchedule values. The output file is overwritten on each call and every line
	 * ends with "\n".
	 */
	private static void generateHtmlRedirectionFile() throws Exception
	{
		FileWriter writeObj = null;
		BufferedReader bf = null;
		try
		{
			String serverHome = System.getProperty("server.home");
			
			String htmlFilename = serverHome + File.separator + WebServerUtil.MAINTENANCE_MODE_FILE;
			String htmlTemplateFilename = serverHome + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "html" + 
					File.separator + "MaintenanceWindowTemplate.html";
			
			HashMap scheduleValues =  ApiFactoryProvider.getSchedulerAPI().getScheduledValues("MaintenanceWorkSchedule");
			String weeksStr = intArrToString((int[])scheduleValues.get("monthlyWeekNum"));
			int hrs = (int)scheduleValues.get("exeHours");
			int min = (int)scheduleValues.get("exeMinutes");
			int sec = (int)scheduleValues.get("exeSeconds");
			String seconds = "00";
			String minutes = "00";
			String hours = "00";
			
			// Each time field is zero-padded to two digits, e.g. hours 2, minutes 5 and seconds 0
			// give "02:05:00".
			if(hrs < 10) 
			{
				hours = "0"+Integer.toString(hrs);
			} else 
			{
				hours =  Integer.toString(hrs);
			}

			if(min < 10)
			{
				minutes = "0"+Integer.toString(min);
			} else
			{
				minutes =  Integer.toString(min);
			}
			
			if(sec < 10)
			{
				seconds = "0"+Integer.toString(sec);
			} else
			{
				seconds =  Integer.toString(sec);
			}
			
			String execTime = hours + ":" + minutes + ":" + seconds;
			// Closing bf in the finally block also closes this underlying reader.
			FileReader readObj = new FileReader (htmlTemplateFilename);
			bf = new BufferedReader (readObj);
			writeObj = new FileWriter (htmlFilename) ;

			String line;
			int monthlyWeekDay = (int)scheduleValues.get("monthlyWeekDay");
			// Week and weekday labels come from weeksForUI and intToDate; the rest of the sentence
			// is fixed English text with an HTML link and line breaks.
			String serverMaintenanceUIMessage = "Server maintenance is scheduled to take place "+ weeksForUI(weeksStr) + " on " + intToDate(monthlyWeekDay) + " at " + 
					execTime + " by your administrator."+
					" <a href=\"https://www.vendor.example/products/server-maintenance.html\">Learn more.</a>"+
					" <br><br> Kindly wait till the process is completed, It may take several minutes.";			
			while ((line = bf.readLine ()) != null)
			{
				if (line.contains ("%server_maintenance_msg%"))
				{
					// replaceAll applies regex replacement rules, in which $ and backslash in the
					// replacement text are special; the placeholder pattern itself holds no regex
					// metacharacters.
					line = line.replaceAll("%server_maintenance_msg%", serverMaintenanceUIMessage);
				}
				writeObj.write (line);
				writeObj.write ("\n");
			}
		}
		finally
		{
			if(writeObj != null){
				writeObj.close();
			}
			if(bf != null){
				bf.close ();	
			}			
		}
	}
	
	/**
	 * Shifts the date by the given number of minutes; a negative value moves it back. E.g.
	 * 22:00:00 plus 180 gives 01:00:00 on the following day, so the day part advances and later
	 * before/after tests still order the two values correctly.
	 */
	public static java.util.Date addOrSubDate(java.util.Date date, int time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MINUTE, time);
		return cal.getTime();
	}


	/**
	 * Sends the notice only when a MaintenanceWindow address is configured, with no fallback to
	 * the startup-failure address. The body is the message for i18nKey filled with the product
	 * display name and the maintenance time, followed by a footer linking the server-maintenance
	 * admin page and the mail API's footer note. Every failure is logged, never thrown.
	 */
	public static void sendMaintenanceEmail(String i18nKey) {
		try {
			String strToAddress = SyMUtil.getEMailAddress("MaintenanceWindow");
			if (strToAddress == null) {
				logger.log(Level.WARNING, "E-Mail address is null.  Cant Proceed!!!");
				return;
			}
			HashMap taskValues = ApiFactoryProvider.getSchedulerAPI().getScheduledValues("MaintenanceWorkSchedule");
			// Scheduler values are unpadded, e.g. 2, 5 and 0 give "2:5:0"; parsing and
			// reformatting with HH:mm:ss turns that into "02:05:00".
			String executionTime = taskValues.get("exeHours") + ":" + taskValues.get("exeMinutes") + ":" + taskValues.get("exeSeconds");
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			Date emailSendDate = sdf.parse(executionTime);
			executionTime = sdf.format(emailSendDate);
			String footerTag = "<br><br><p style='color:#888888;'>"
					+ I18N.getMsg("dc.admin.backup_failed.mail.footer", new Object[] { ApiFactoryProvider.getUtilAccessAPI().getServerURL() + "/webclient#/uems/admin/server-maintenance", ProductUrlLoader.getInstance().getValue("displayname") })
					+ " </p>";

			Hashtable<String, String> mailSenderDetails = ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails();
			String frAdd = mailSenderDetails.get("mail.fromAddress");
			// The subject starts with the displayname from general_properties.conf under the
			// installation directory, read from disk on every call.
			String subject = StartupUtil.getProperties(SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "general_properties.conf").getProperty("displayname") + " " + I18N.getMsg("desktopcentral.admin.mw.email.title", new Object[0]);
			MailDetails maildetails = new MailDetails(frAdd, strToAddress);
			maildetails.senderDisplayName = mailSenderDetails.get("mail.fromName");
			maildetails.bodyContent = ApiFactoryProvider.getMailSettingAPI().appendFooterNote(I18N.getMsg(i18nKey, new Object[] { ProductUrlLoader.getInstance().getValue("displayname"), executionTime }) + footerTag, new Properties());

			maildetails.ccAddress = null;
			maildetails.subject = subject;
			maildetails.attachment = null;
			// Push failures are caught inside sendMobileNotification, so the mail is still queued
			// afterwards.
			sendMobileNotification(executionTime);
			ApiFactoryProvider.getMailSettingAPI().addToMailQueue(maildetails, 0);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while sending alert mail", ex);
		}
	}

	/**
	 * Sends a push message to users stored as a comma-separated id string for the
	 * MaintenanceWindow module; an empty string only logs. A non-numeric id makes parseLong throw,
	 * which is logged, and then no user is notified.
	 */
	private static void sendMobileNotification(String executionTime) {
		JSONObject messageObject = new JSONObject();
		JSONObject customPayLoad = new JSONObject();
		try {
			logger.log(Level.INFO, "MaintenanceUtil - Entered SendMobileNotification");
			String pushNotifyUsers = DCPushNotificationUtil.getInstance().getPushNotifyUsersByModuleName("MaintenanceWindow");
			if (StringUtils.isNotEmpty(pushNotifyUsers)) {
				List<Long> userIdList = (List) Stream.of(pushNotifyUsers.split(",")).map(Long::parseLong).collect(Collectors.toList());
				messageObject.put("title", "Scheduled Server Maintenance");
				StringBuilder messageBuilder = new StringBuilder();
				messageBuilder.append("Your scheduled server maintenance task(s) will begin at ").append(executionTime).append(". This will temporarily stop your Endpoint Central server");
				messageObject.put("message", messageBuilder.toString());
				customPayLoad.put("n_type", "prod");
				customPayLoad.put("moduleId", Integer.valueOf(12));
				PushNotificationUtil.getInstance().sendPushNotification(userIdList, messageObject, customPayLoad);
			} else {
				logger.log(Level.INFO, "MaintenanceUtil - Empty PushNotify Users");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "MaintenanceUtil - Exception in sending mobile Notification ", e);
		}
	}
	/**
	 * Sums per-task durations from the MaintenanceJson server parameter, which must hold a "task"
	 * array of objects whose first key maps to a numeric string of minutes; only that first key of
	 * each object is read. Returns "" when the parameter is absent or empty, and also when parsing
	 * fails, since opString is still empty then.
	 */
	public static String timeTakenForLastMaintenance() {
		long minutes = 0;
		long hours = 0;
		String hourString = "";
		String minString = "";
		String opString = "";
		try
		{
			JSONParser parser = new JSONParser();
			String maintenanceJson = SyMUtil.getServerParameter("MaintenanceJson");
			if(maintenanceJson == null || maintenanceJson.isEmpty())
			{
				return "";
			}
			Object obj = parser.parse(maintenanceJson);
			org.json.simple.JSONObject jsonObject = (org.json.simple.JSONObject) obj;
			JSONArray existingvalues = (JSONArray) jsonObject.get("task");
			for (Object existingvalue : existingvalues) {
				org.json.simple.JSONObject temp = (org.json.simple.JSONObject) existingvalue;
				Set ls = temp.keySet(); 
				minutes += Long.parseLong((String) temp.get((String) ls.toArray()[0]));	
			}
			// Totals above 60 are split into hours and minutes, e.g. 135 gives 2 and 15; exactly
			// 60 stays in the minutes branch. Unit words are singular for 0 or 1 and plural above
			// that.
			if(minutes > 60)
			{
				hours = minutes / 60;
				minutes = minutes - hours * 60;
				
				if(hours > 1) {
					hourString = I18N.getMsg("dc.common.HOURS", new Object[0]);
				} else {
					hourString = I18N.getMsg("dc.common.HOUR", new Object[0]);
				}
				
				if(minutes > 1) {
					minString = I18N.getMsg("dc.common.MINUTES", new Object[0]);
				} else {
					minString = I18N.getMsg("dc.common.MINUTE", new Object[0]);
				}
			
				// Numbers and unit words are joined without a space in this branch, but with a
				// space in the minutes-only branch.
				opString = hours + hourString + " "+ minutes + minString;
			}
			else
			{
				if(minutes > 1) {
					minString = I18N.getMsg("dc.common.MINUTES", new Object[0]);
				} else {
					minString = I18N.getMsg("dc.common.MINUTE", new Object[0]);
				}
				opString = minutes + " "+minString;
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in timeTakenForLastMaintenance ", e);
		}
		return opString;
	}
	
	/**
	 * Returns a JSON string with mainText and subText for a conflict message. taskName is itself
	 * an i18n key that is resolved before insertion, and maintWeeks must be the comma list that
	 * weeksForUI expects.
	 */
	public static String generateOtherTaskErrMsg(int maintDay, String maintTimeString, String maintWeeks, String maintEndString, String taskName) throws Exception {
		String msg1 = "";
		String msg2 = "";
		msg1=I18N.getMsg("desktopcentral.admin.mw.conflict.otherTasks1", new Object[] {intToDate(maintDay), maintTimeString, weeksForUI(maintWeeks), I18N.getMsg(taskName, new Object[0])});
		msg2=I18N.getMsg("desktopcentral.admin.mw.conflict.otherTasks2", new Object[] {maintEndString, maintTimeString});
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("mainText", msg1);
		jsonObject.put("subText", msg2);
		return jsonObject.toString();
	}
	
	/**
	 * Selects the scheduled instances of the DCRemoteShutdown task-engine task by joining task,
	 * task input, schedule details and task details, then hands the rows to
	 * schMaintenanceConflictCheck. On any error the logged exception leaves the empty map created
	 * at the start as the result.
	 */
	public static HashMap getCurrentlyActiveRemoteShutdownTasks(String startAtTime,String dayOfweek,String weeksOfMaintenance)
	{
		logger.info("Entering getCurrentlyActiveRemoteShutdownTasks");
		HashMap activeTasks = new HashMap();
		Connection conn = null;
		DataSet ds = null;
		try
		{			
			SelectQuery remoteShutDownTask = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
			remoteShutDownTask.addJoin(new Join("TaskEngine_Task","Task_Input",new String[] {"TASK_ID"},new String[] {"TASK_ID"},Join.INNER_JOIN));
			remoteShutDownTask.addJoin(new Join("Task_Input","ScheduledTaskDetails",new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.INNER_JOIN));
			remoteShutDownTask.addJoin(new Join("ScheduledTaskDetails","TaskDetails",new String[] {"TASK_ID"},new String[] {"TASK_ID"},Join.INNER_JOIN));     
			Criteria criteria1 = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "DCRemoteShutdown", QueryConstants.EQUAL,false);    
			remoteShutDownTask.setCriteria(criteria1);
			remoteShutDownTask.addSelectColumn(Column.getColumn("TaskDetails", "TASKNAME"));
			remoteShutDownTask.addSelectColumn(Column.getColumn("ScheduledTaskDetails", "TASK_ID"));
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(remoteShutDownTask, conn);
			activeTasks = schMaintenanceConflictCheck(ds, startAtTime, dayOfweek,weeksOfMaintenance);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error while getCurrentlyActiveRemoteShutdownTasks",e);
		}
		finally 
		{
			try 
			{
				if( ds != null)
				{
					ds.close();
				}
				if( conn != null )
				{
					conn.close();
				}
			}
			catch(SQLException e) 
			{
				logger.log(Level.SEVERE,"Error while getCurrentlyActiveRemoteShutdownTasks finally block",e);
			}
		}
		return activeTasks;
	}
	
	/**
	 * For each row, looks up the task's schedule and reports it when its run time falls at or
	 * after the start and before start plus 180 minutes. Keys are the JavaScript-encoded task
	 * name, a comma and the HH:mm:ss run time; values are task ids. Daily, weekly, monthly and
	 * once schedules each apply their own day and week test, and other schedule types are passed
	 * over. The data set is closed at the end.
	 */
	public static HashMap schMaintenanceConflictCheck(DataSet ds, String startAtTime, String dayOfweek, String weeksOfMaintenance) throws Exception
	{
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat fullTimestamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Date maintenanceStart = sdf.parse(startAtTime);
		// maintenance window is treated as lasting 180 minutes
		Date maintenanceend = addOrSubDate(maintenanceStart, 180);
		HashMap<String, Long> activeTasks = new HashMap();
		while(ds.next())
		{
			String taskName = ds.getAsString("TASKNAME");
			long taskID = ds.getAsLong("TASK_ID");
			String tempTaskName = ApiFactoryProvider.getSchedulerAPI().getScheduleNameForTask(taskID);
			HashMap taskValues =  ApiFactoryProvider.getSchedulerAPI().getScheduledValues(tempTaskName);
			
			logger.info("task "+taskName+" Values " + taskValues.toString());
			String taskType = (String)taskValues.get("schedType");
			if(taskType.equalsIgnoreCase("Daily"))
			{
				String dailyType = (String)taskValues.get("dailyIntervalType");
				// A daily task limited to weekdays is skipped when dayOfweek is "1" or "7".
				if(dailyType.equalsIgnoreCase("weekDays") && (dayOfweek.equalsIgnoreCase("1") || (dayOfweek.equalsIgnoreCase("7"))))
				{
					continue;
				}
				String executionTime = taskValues.get("exeHours")+":"+taskValues.get("exeMinutes")+":"+
										taskValues.get("exeSeconds");
				Date reportsExeTime = sdf.parse(executionTime);
				// A daily time earlier than the start is moved one day ahead so windows past
				// midnight still match. E.g. a 22:00:00 start ends at 01:00:00 next day; a
				// 00:30:00 task becomes next-day 00:30:00 and is reported.
				if(reportsExeTime.before(maintenanceStart))
				{
					reportsExeTime = addOrSubDate(reportsExeTime, 1440);
				}
				// A task at exactly the maintenance start is reported, as in the replication and APD
				// checks; one at exactly start + 180 minutes is not.
				if((!reportsExeTime.before(maintenanceStart) ) && (reportsExeTime.before(maintenanceend)))
				{
					activeTasks.put(IAMEncoder.encodeJavaScript(taskName)+","+sdf.format(reportsExeTime), taskID);
				}
			}
			else if(taskType.equalsIgnoreCase("weekly"))
			{
				// The weekday is found by substring search in the comma-joined daysOfWeek list,
				// e.g. "2" is found in "2,4,6".
				if(intArrToString((int[])taskValues.get("daysOfWeek")).contains(dayOfweek))
				{
					String executionTime = taskValues.get("exeHours")+":"+taskValues.get("exeMinutes")+":"+
											taskValues.get("exeSeconds");
					Date reportsExeTime = sdf.parse(executionTime);
					if((!reportsExeTime.before(maintenanceStart)  ) && (reportsExeTime.before(maintenanceend)))
					{
						activeTasks.put(IAMEncoder.encodeJavaScript(taskName)+","+sdf.format(reportsExeTime), taskID);
					}
				}
			}
			else if(taskType.equalsIgnoreCase("monthly"))
			{
				String maintenanceWeeks[] = weeksOfMaintenance.split(",");
				String weeksOfReport[] = intArrToString((int[])taskValues.get("monthlyWeekNum")).split(",");
				// A monthly task is tested once per week it shares with the maintenance, so the
				// same key may be written several times while the map keeps a single entry.
				for(String apdTaskExecWeek : weeksOfReport)
				{
					if(Arrays.asList(maintenanceWeeks).contains(apdTaskExecWeek))
					{
						String reportTimeString = taskValues.get("exeHours")+":"+taskValues.get("exeMinutes")+":"+taskValues.get("exeSeconds");
						Date reportTime = sdf.parse(reportTimeString);
						if(!reportTime.before(maintenanceStart) && reportTime.before(maintenanceend))
						{
							activeTasks.put(IAMEncoder.encodeJavaScript(taskName)+","+sdf.format(reportTime), taskID);
						}
					}
				}
			}
			else if(taskType.equalsIgnoreCase("once"))
			{
				  // The month is incremented before being parsed as MM, so startMonth is treated
				  // as 0-based like Calendar months.
				  String executionTimestamp = (taskValues.get("startDate") + "/" + 
			                (((Integer)taskValues.get("startMonth")).intValue() + 1) + 
			                "/" + taskValues.get("startYear") + " " + 
			                taskValues.get("exeHours") + ":" + 
			                taskValues.get("exeMinutes") + ":" + 
			                taskValues.get("exeSeconds"));
			      Date exeDate = fullTimestamp.parse(executionTimestamp);
			      Date currDate = new Date();
			      // One-time runs already in the past are passed over; a future run counts only
			      // when its weekday and week-in-month match the maintenance day and weeks.
			      if (!exeDate.before(currDate))
			      {
			        Calendar c = Calendar.getInstance();
			        c.setTime(exeDate);
			        // Fields 7 and 8 are Calendar.DAY_OF_WEEK (1 is Sunday, 7 is Saturday) and
			        // Calendar.DAY_OF_WEEK_IN_MONTH.
			        int execDay = c.get(7);
			        int execWeek = c.get(8);
			        // Week matching is a substring search, e.g. execWeek 3 is found in "1,3".
			        if (weeksOfMaintenance.contains(Integer.toString(execWeek))) 
			        {
			          if (dayOfweek.equalsIgnoreCase("" + execDay))
			          {
			        	  String executionTime = taskValues.get("exeHours")+":"+taskValues.get("exeMinutes")+":"+taskValues.get("exeSeconds");
			        	  Date schShutdownExeTime = sdf.parse(executionTime);
			        	  if((!schShutdownExeTime.before(maintenanceStart) ) && (schShutdownExeTime.before(maintenanceend)))
			        	  {
			        		  activeTasks.put(IAMEncoder.encodeJavaScript(taskName)+","+sdf.format(schShutdownExeTime), taskID);
			        	  }
			          }
			        }
			      }
			}				
		}
		ds.close();
		return activeTasks;
	}
	
	/**
	 * Same query shape as the remote-shutdown lookup, but for DCScheduleReport task instances;
	 * results come from schMaintenanceConflictCheck, and any error leaves the empty map created at
	 * the start.
	 */
	public static HashMap getCurrentlyActiveScheduledReports(String startAtTime,String dayOfweek,String weeksOfMaintenance)
	{
		logger.info("Entering getCurrentlyActiveScheduledReports");
		HashMap activeTasks = new HashMap();
		Connection conn = null;
		DataSet ds = null;
		try
		{
			SelectQuery reportsTask = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
			reportsTask.addJoin(new Join("TaskEngine_Task","Task_Input",new String[] {"TASK_ID"},new String[] {"TASK_ID"},Join.INNER_JOIN));
			reportsTask.addJoin(new Join("Task_Input","ScheduledTaskDetails",new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.INNER_JOIN));
			reportsTask.addJoin(new Join("ScheduledTaskDetails","TaskDetails",new String[] {"TASK_ID"},new String[] {"TASK_ID"},Join.INNER_JOIN));
			Criteria criteria1 = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "DCScheduleReport", QueryConstants.EQUAL,false);    
			reportsTask.setCriteria(criteria1);
			reportsTask.addSelectColumn(Column.getColumn("TaskDetails", "TASKNAME"));
			reportsTask.addSelectColumn(Column.getColumn("ScheduledTaskDetails", "TASK_ID"));
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(reportsTask, conn);
			activeTasks = schMaintenanceConflictCheck(ds, startAtTime, dayOfweek, weeksOfMaintenance);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error while getCurrentlyActiveScheduledReports",e);
		}
		finally 
		{
			try 
			{
				if (conn != null)
				{
					conn.close();
				    if (ds != null)
				    {
				        ds.close();
				    }
				}
			}
			catch(SQLException e) 
			{
				logger.log(Level.SEVERE,"Error while getCurrentlyActiveScheduledReports finally block",e);
			}
		}
		return activeTasks;
	}
	
	/**
	 * Reports replication policies linked to a branch office whose window overlaps the maintenance
	 * window on dayOfweek, keyed by the encoded policy name with "start - end" as the value. The
	 * inner join yields one row per linked branch office, and the name key collapses those rows
	 * into one entry. Errors are logged and the entries found so far are returned.
	 */
	public static HashMap getCurrentlyActiveReplicationTasks(String startAtTime,String dayOfweek)
	{
		logger.info("Entering getCurrentlyActiveReplicationTasks");
		HashMap<String,String> activeTasks =new HashMap();
		Connection conn = null;
		DataSet ds = null;
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat rsdf = new SimpleDateFormat("HH:mm");
			SelectQuery repWindow = new SelectQueryImpl(Table.getTable("ReplicationPolicyDetails"));
			repWindow.addJoin(new Join("ReplicationPolicyDetails","PolicyToBranchOfficeRel",new String[] { "POLICY_ID" },new String[] { "POLICY_ID" }, Join.INNER_JOIN));
			repWindow.addSelectColumn(Column.getColumn("ReplicationPolicyDetails", "*"));
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(repWindow, conn);
			Date maintenanceStart = sdf.parse(startAtTime);
			Date maintenanceend = addOrSubDate(maintenanceStart, 180);
			while(ds.next())
			{
				String window_start_time = ds.getAsString("REP_WINDOW_START_TIME");
				String window_end_time = ds.getAsString("REP_WINDOW_END_TIME");
				String window_day_of_week = ds.getAsString("REP_DAYS_OF_WEEK");
				String task_Name = ds.getAsString("POLICY_NAME");
				logger.log(Level.INFO, "window_start_time = " + window_start_time+ "window_end_time=" + window_end_time+ "window_day_of_week=" + window_day_of_week+ "task_Name=" + task_Name);
				// A window of 00:00 to 23:59 is treated as all-day and passed over.
				if(!((window_start_time.equalsIgnoreCase("00:00")) && (window_end_time.equalsIgnoreCase("23:59"))))
				{  				
					if(window_day_of_week.contains(dayOfweek))
					{
						// Replication times are HH:mm while the maintenance start is HH:mm:ss;
						// both parse onto the same epoch day, so they compare directly.
						Date repStart = rsdf.parse(window_start_time);
						Date repStop = rsdf.parse(window_end_time);
						// Three overlap cases: the window starts at or after the start and before
						// the end; it ends strictly inside; or it starts before the start and ends
						// at or after the end. E.g. maintenance 02:00 to 05:00 and a window of
						// 01:00 to 03:00 match the second case.
						if( ((repStart.after(maintenanceStart) || (repStart.equals(maintenanceStart))) && (repStart.before(maintenanceend)) ) || 
								((repStop.after(maintenanceStart)) && (repStop.before(maintenanceend)) ) ||
								((repStart.before(maintenanceStart) && (!repStop.before(maintenanceend)) )) )
						{
							logger.info(task_Name+" is in conflict with maintenance");
							activeTasks.put(IAMEncoder.encodeJavaScript(task_Name),window_start_time+" - "+window_end_time);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error while getCurrentlyActiveReplicationTasks",e);
		}
		finally 
		{
			try 
			{
				if (conn != null)
				{
					conn.close();
				    if (ds != null)
				    {
				        ds.close();
				    }
				}
			}
			catch(SQLException e) 
			{
				logger.log(Level.SEVERE,"Error while finally block getCurrentlyActiveReplicationTasks",e);
			}
		}
		return activeTasks;
	}
	
	/**
	 * Reports deployment-template windows on the same weekday that share a week of the month with
	 * the maintenance and overlap its window, skipping all-day windows of 00:00:00 to 23:59:59.
	 * Keys are the encoded template name, a comma and "start - end"; values are template ids. The
	 * weekday must equal dayOfweek exactly, unlike the substring test used for replication.
	 */
	public static HashMap getCurrentlyActiveAPDTasks(String startAtTime,String dayOfweek,String weeksOfMaintenance)
	{
		logger.info("Entering getCurrentlyActiveAPDTasks");
		HashMap<String,String> activeTasks = new HashMap();
		Connection conn = null;
		DataSet ds = null;
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			SelectQuery deptTempToExeWindow = new SelectQueryImpl(Table.getTable("DepTemplateToExecWindow"));
			deptTempToExeWindow.addJoin(new Join("DepTemplateToExecWindow","DeploymentTemplates",new String[] { "TEMPLATE_ID" },new String[] { "TEMPLATE_ID" }, Join.INNER_JOIN));
			deptTempToExeWindow.addSelectColumn(Column.getColumn("DepTemplateToExecWindow", "*"));
			deptTempToExeWindow.addSelectColumn(Column.getColumn("DeploymentTemplates", "TEMPLATE_NAME"));
			Date maintenanceStart = sdf.parse(startAtTime);
			Date maintenanceend = addOrSubDate(maintenanceStart, 180);
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(deptTempToExeWindow, conn);
			while(ds.next())
			{
				String window_start_time = ds.getAsString("WINDOW_START_TIME");
				String window_end_time = ds.getAsString("WINDOW_END_TIME");
				String week_of_month = ds.getAsString("WINDOW_WEEK_OF_MONTH");
				String window_day_of_week = ds.getAsString("WINDOW_DAY_OF_WEEK");
				String template_id = ds.getAsString("TEMPLATE_ID");
				String task_Name = ds.getAsString("TEMPLATE_NAME");
				if(!((window_start_time.equalsIgnoreCase("00:00:00")) && (window_end_time.equalsIgnoreCase("23:59:59"))))
				{
					if(window_day_of_week.equalsIgnoreCase(dayOfweek))
					{
						String []apdTaskExecWeeks = week_of_month.split(",");
						String []maintenanceWeeks = weeksOfMaintenance.split(",");
						for(String apdTaskExecWeek:apdTaskExecWeeks)
						{
							// Each shared week re-tests the same times, so the same key may be
							// written more than once with the same value.
							if(Arrays.asList(maintenanceWeeks).contains(apdTaskExecWeek))
							{
								Date apdStart = sdf.parse(window_start_time);
								Date apdStop = sdf.parse(window_end_time);
								if( ((apdStart.after(maintenanceStart) || (apdStart.equals(maintenanceStart))) && (apdStart.before(maintenanceend)) ) || 
										((apdStop.after(maintenanceStart)) && (apdStop.before(maintenanceend)) ) ||
										((apdStart.before(maintenanceStart) && (!apdStop.before(maintenanceend)) )) )
								{
									logger.info(template_id+" is in conflict with maintenance");
									activeTasks.put(IAMEncoder.encodeJavaScript(task_Name)+","+window_start_time+" - "+window_end_time, template_id);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error while getCurrentlyActiveAPDTasks",e);
		}
		finally 
		{
			try 
			{
				if (conn != null)
				{
					conn.close();
				    if (ds != null)
				    {
				        ds.close();
				    }
				}
			}
			catch(SQLException e) 
			{
				logger.log(Level.SEVERE,"Error while finally block getCurrentlyActiveAPDTasks",e);
			}
		}
		return activeTasks;
	}
	
	/**
	 * Checks one proposed replication window against the stored maintenance schedule. Returns
	 * isConflict false when isMaintenanceScheduled or maintenanceScheduleState returns false, the
	 * window is all-day, more than one day is given, or the day differs from the maintenance
	 * weekday. On overlap it adds the maintenance weeks and the HH:mm:ss start and end.
	 */
	public static HashMap isReplicationConflict(String startTime, String endTime, String daysOfWeek ) throws Exception
	{
		HashMap responseMap  = new HashMap();
		if(isMaintenanceScheduled()){
			if(maintenanceScheduleState()){
				HashMap maintDetails = ApiFactoryProvider.getSchedulerAPI().getScheduledValues("MaintenanceWorkSchedule");
				// Week numbers are split and re-joined with commas, giving the same text as
				// intArrToString, e.g. "1,3".
				String weeksOfMaint[] = intArrToString((int[])maintDetails.get("monthlyWeekNum")).split(",");
				int maintDay = (int)maintDetails.get("monthlyWeekDay");
				String maintWeeks = StringUtils.join(weeksOfMaint,",");
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				SimpleDateFormat ssdf = new SimpleDateFormat("HH:mm");
				// The all-day test compares against 00:00:00 and 23:59:59, while the overlap test
				// later parses the times with HH:mm.
				if(startTime.equalsIgnoreCase("00:00:00") && endTime.equalsIgnoreCase("23:59:59"))
				{
					logger.info("ignoring as it is all day task.");
					responseMap.put("isConflict",false);
					return responseMap;
				}
				String []daysOfWeekArr = daysOfWeek.split(",");
				// A window naming several days is reported as no conflict, whichever days it
				// names.
				if(daysOfWeekArr.length > 1) {
					responseMap.put("isConflict",false);
					return responseMap;
				}
				if(daysOfWeekArr[0].equalsIgnoreCase(maintDay+"")) {
					String maintTimeString = maintDetails.get("exeHours")+":"+maintDetails.get("exeMinutes")+":"+maintDetails.get("exeSeconds");
					Date maintStartTime = sdf.parse(maintTimeString);
					Date maintenanceend = addOrSubDate(maintStartTime, 180);
					Date replicationStartTime = ssdf.parse(startTime);
					Date replicationEndTime = ssdf.parse(endTime);
					// Same three overlap cases as the replication and deployment scans. E.g. a
					// 02:00:00 start gives a 05:00:00 end; a window of 04:30 to 06:00 matches the
					// first case, and one of 01:00 to 06:00 matches the third.
					if( ((replicationStartTime.after(maintStartTime) || (replicationStartTime.equals(maintStartTime))) && (replicationStartTime.before(maintenanceend)) ) || 
							((replicationEndTime.after(maintStartTime)) && (replicationEndTime.before(maintenanceend)) ) ||
							((replicationStartTime.before(maintStartTime) && (!replicationEndTime.before(maintenanceend)) )) )
					{
						responseMap.put("isConflict",true);
						responseMap.put("maintenanceWeeks",maintWeeks);
						responseMap.put("maintenanceStartTime",sdf.format(maintStartTime));
						// The end is the start plus 180 minutes, formatted as a time only, e.g. a
						// 23:00:00 start reports 02:00:00.
						responseMap.put("maintenanceEndTime", sdf.format(maintenanceend));
						return responseMap;
					}
					else
					{
						logger.info("is not in conflict");
						responseMap.put("isConflict",false);
						return responseMap;
					}
				}
				else{
					responseMap.put("isConflict",false);
					return responseMap;
				}
			}
			else{
				responseMap.put("isConflict",false);
				return responseMap;
			}
		}
		else
		{
			responseMap.put("isConflict",false);
			return responseMap;
		}
	}
}
