package com.me.galderel.common.logcount.api.v1.service;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.galderel.common.logcount.core.LogCountUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

/**
 * Entry point for the log count API. Both methods read the configured log names through
 * LogCountUtil, which turns every failure into a DCAPIException.
 */
public class LogCountService
{
	LogCountUtil logCountUtil;

	public LogCountService()
	{
		logCountUtil = new LogCountUtil();
	}
	/*
	 * This will return the properties(here it's name of the log files)
	 * present in the internal-settings.conf file under conf directory
	 * So it will return all the property names present in the file
	 * like dcAccessLog
	 */
	
	public List getLogList() throws DCAPIException
	{
		// If the conf file cannot be loaded, this fails with an internal-server-error
		// DCAPIException.
		Properties conf  = logCountUtil.getConfigurationProperties();
		ArrayList logList = new ArrayList();

		// propertyNames also returns keys from any default Properties. The order of the returned
		// names is not fixed.
		Enumeration enumLog = conf.propertyNames();

		while(enumLog.hasMoreElements())
		{
			logList.add(enumLog.nextElement());
		}
		return logList;
	}

	/*
	 * 	This is the main method to call the utility methods to generate required log count
	 * 
	 * @param String - selected : comma separated values of the selected log files
	 *  	  String - strStartDate : Start date of the logs in String format
	 * 		  String - startTime : Start time of the logs in string format 
	 * 		  String - strEndDate : end date of the logs in string format
	 * 		  String - endTime : end time of the log in string format
	 * 		  String - compName : client machine name
	 *  
	 */ 
	public Map getLogCount(String selected, String strStartDate, String startTime, String strEndDate, String endTime, String compName) throws DCAPIException
	{
		// Each entry value is a file name pattern holding a %g placeholder, which
		// accessLogAnalysis resolves.
		Properties conf   = logCountUtil.getConfigurationProperties();
		Set logSet = conf.entrySet();
		// Month names are parsed in the default locale, so the dates sent in must use that
		// locale's month names.
		DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

		/*
		 * Converting the start and end date into long form to compare it with the log entry
		 * */

		long startDate = logCountUtil.combineDateTime(strStartDate,dateFormat,startTime,timeFormat);
		// A time outside 00:00:00 to 23:59:59 fails here with PRECONDITION_FAILED, before any log
		// file is opened.
		long endDate = logCountUtil.combineDateTime(strEndDate,dateFormat,endTime,timeFormat);

		/*
		 * If the client machine name or the log selected name is null 
		 * then consider it to be blank
		 * */
		compName   = ((compName != null) && (!compName.equals("null"))) ? compName : "";
		// The literal text "null" is treated the same as a missing value, so neither is passed on
		// as a name to match.
		selected   = ((selected != null) && (!selected.equals("null"))) ? selected : "";

		
		/*
		 * 	This method will segregate the selected log files and puts it in a stack
		 * 	 and returns it in a map
		 * */
		HashMap<String,Stack> selectedFileListMap = logCountUtil.accessLogAnalysis(logSet, selected , startDate , endDate);

		/*
		 * 	This method will traverse the files and gives the count by comparing it to the startDate and endDate
		 * 	and returns the count in a Map 
		 * */
		HashMap<String,Long> countMap = logCountUtil.accessLogParsing(selectedFileListMap,startDate,endDate,compName);

		// Holds one count per selected log that has at least one rotated file. A log with no file
		// at index 0 has no key rather than a zero.
		return countMap;
	}
}
