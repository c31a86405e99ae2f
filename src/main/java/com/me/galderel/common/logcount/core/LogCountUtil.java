package com.me.galderel.common.logcount.core;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Maps configured log names to their rotated files under the logs directory and counts entries
 * whose timestamps fall in an inclusive range. Every failure is logged and rethrown as a
 * DCAPIException.
 */
public class LogCountUtil{
	Logger logger = Logger.getLogger("AccessLogCountLog");

	/*
	 * This will load the internal-settings.conf file present under conf directory
	 * of the installation directory
	 */ 
	
	public Properties getConfigurationProperties() throws DCAPIException
	{
		try
		{
			String serverHome   = "";
			String confFilePath = "";	
			Properties conf  = null;
			serverHome      = SyMUtil.getInstallationDir();
			// Always <installation dir>/conf/internal-settings.conf.
			confFilePath    = serverHome + File.separator + "conf" + File.separator + "internal-settings.conf";
			conf            = StartupUtil.getProperties(confFilePath);

			return conf;	
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "getConfigurationProperties Exception",e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}
	}
	
	
	
	/*
	 * This method will form the absolute log file name by concatenating the 
	 * logFileName , no with the logFilePath and extension
	 * @params String - logFilePath : absolute path of the log directory
	 *         String - logFileNameWithoutExt : log file name up to the '%g' placeholder
	 *         		So concatenating this string, the 'counter' and the extension
	 *         			would give the absolute path of the log file like AccessLog.%g.log -> AccessLog.0.log 
	 *         String - extension : part of the log file name after the '%g' placeholder
	 *         
	 */ 
	public ArrayList<File> individualFileList(String logFilePath,String logFileNameWithoutExt,String extension) throws DCAPIException
	{
		ArrayList<File> logFileList = null;
		int i=0;
		try
		{
			logFileList = new ArrayList<File>();
			boolean fileExists = true; 
			// Probes name + 0 + extension, then 1, 2 and so on, and stops at the first missing
			// index. With only AccessLog.0.log and AccessLog.2.log present, just index 0 is
			// returned.
			while(fileExists)
			{
				String fullLogFilePath = logFilePath + File.separator+ logFileNameWithoutExt + i + extension;
				File logFile = new File(fullLogFilePath);
				if(logFile.exists())
				{
					logFileList.add(logFile);
					i++;
				}
				else
				{
					// When index 0 is missing, the result is an empty list.
					fileExists = false; 
				}
			}
			return logFileList;
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "IndividualFileList Exception",e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}
	}
	/*
	 * This method will combine the date and time from the client and gives the long date for it
	 * @params : String - date : String form of the date
	 * 		    DateFormat - dateFormat : format of the date (dd MMM yyyy)
	 * 		    String - time : String form of time
	 * 		    DateFormat - timeFormat : format of the time (HH:mm:ss)
	 */
	public long combineDateTime(String date,DateFormat dateFormat,String time,DateFormat timeFormat) throws DCAPIException
	{
		long lDate=0;
		int day = 0,month = 0, year = 0,hour = 0,minute = 0,second = 0;

		try
		{
			// Validating first makes an out-of-range time fail as PRECONDITION_FAILED, instead of
			// the lenient parse rolling it into the next day.
			validTimeFormat(time,timeFormat);
			Calendar cal = Calendar.getInstance();
			// Only the calendar day is taken from this parse. The time of day comes from the
			// separate time string.
			Date dateTime = dateFormat.parse(date);

			cal.setTime(dateTime);
			year  = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day   = cal.get(Calendar.DAY_OF_MONTH);

			dateTime = timeFormat.parse(time);
			cal.setTime(dateTime);

			hour   = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
			second = cal.get(Calendar.SECOND);

			// Milliseconds are not set here. They keep the value from the time parse, which is
			// zero for HH:mm:ss. The result is in the default time zone.
			cal.set(year,month,day,hour,minute,second);

			lDate  = cal.getTimeInMillis(); 
			return lDate;
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "convertDateStringtoLong Exception",e);
			if(e instanceof DCAPIException)
			{
				throw (DCAPIException)e;
			}
			else
			{
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
			}	
		}
	}
	
	/*
	 * This method will separate the log files (accesslog) from selected String (like accesslog,invalidchannellog,statslog)
	 * and get the names of log file and gives it as a list of file in a stack for the respective log file name
	 * 	 
	 *@params  Set - logSet : The set of keys and value of the properties present in internal-settings.conf file
	 * 			String - selected: Selected string of files (comma separated values)
	 * 			long - startDate: Start date of the log files 
	 * 			long - endDate: end date of the log file
	 */ 
	
	public HashMap<String, Stack> accessLogAnalysis(Set logSet,String selected , long startDate , long endDate) throws DCAPIException
	{
		// Maps each selected log name to a stack of its files, pushed in index order 0, 1, 2.
		// Popping therefore returns the highest index first.
		String selectedStr[],logFileName, logFilePath,extension,logFileNameWithoutExt,logName;
		HashMap<String,Stack> selectedFileListMap = new HashMap<String,Stack>();
		try
		{
			Iterator itr = logSet.iterator();
			long fileStart = 0;
			ArrayList<File> logFileList = new ArrayList<File>();

			/*
			 * Iterating through the list of properties present in the file to separate the files like accesslog
			 * from the selected string and get the log file list like [accesslog0..4]
			 * */
			while(itr.hasNext()){
				Stack<File> logFileStack = new Stack<File>();
				BufferedReader bufRead;
				FileReader logFileRead;
				Map.Entry entry = (Map.Entry) itr.next();

				logName  = (String)entry.getKey();
				logFileName = (String)entry.getValue();

				/*
				 * 	Check for the log file name ..(accesslog) is in the selected String(like accesslog,invalidcahnnellog,statslog..) or not
				 * 	If it's found out from the selected string then go further down to find its conresponding list of files(accesslog0..4) 
				 *  else skip it and go to the next file in the selected string by iterating the whole map.
				 * 	*/
				int check = 0;
				if(selected.contains(",")){
					selectedStr = selected.split(",");
					// Names are compared trimmed and ignoring case. Empty items from doubled
					// commas are skipped.
					for(String selection: selectedStr){
						if(selection.length() == 0){
							continue;
						}
						else if(logName.equalsIgnoreCase(selection.trim())){
							check =1;
							break;
						}
					}
				}
				else if(logName.equalsIgnoreCase(selected.trim())){
					check=1;
				}
				if(check == 0)continue;

				logFilePath = SyMUtil.getLogsDir();
				// A pattern with no %g gives pos -1. substring(0, -1) then throws, and the whole
				// request fails with an internal error.
				int pos     = logFileName.lastIndexOf("%g");
				// For AccessLog.%g.log, extension becomes ".log" and logFileNameWithoutExt becomes
				// "AccessLog.".
				extension   = logFileName.substring(pos + 2, logFileName.length());

				logFileNameWithoutExt = logFileName.substring(0,pos);

				/*
				 * 	Get the list of all log files (accesslog) found in log directory
				 * */
				logFileList = individualFileList(logFilePath,logFileNameWithoutExt,extension);

				/*
				 * Reading each log file up to its first valid entry to get the start date of the file
				 * */
				for(File logFile:logFileList){
					// A file whose canonical path is outside the logs directory aborts the whole
					// request rather than being skipped.
					if (!logFile.getCanonicalPath().startsWith(SyMUtil.getLogsDir()))
					{
						throw new Exception("Filepath is outside of the target dir: " + logFile.getPath());
					}
					logFileRead = new FileReader(logFile);
					bufRead  = new BufferedReader(logFileRead);
					try{

					String logLine = "";
					int count = 0;
					// Only the first valid entry is read. Its timestamp is taken as the start of
					// the file.
					while((logLine=bufRead.readLine())!=null)
					{   
						if(validLineCheck(logLine)){
							count++;
							break;
						}
					}
					/*
					 * 	If count is zero that means the log file has no valid entry
					 *  else find the start date of the log file
					 * */
					if(count != 0)
					{
						// A file with no valid entry, or whose first entry is after endDate, is
						// not pushed and so is never counted.
						fileStart = longLogDateCal(logLine); 
						if(endDate >= fileStart){
							logFileStack.push(logFile);  
							/*
							 * 	If the user provided start date is greater than the file start date then 
							 *  go for the next log variable name.. as we don't need the next log file name
							 *  coming up with this log file name
							 * */
							if(startDate > fileStart){
								// Scanning stops at the first file that starts before startDate.
								// Files with higher indexes for this log are not opened.
								selectedFileListMap.put(logName,logFileStack);
								logFileRead.close();
								bufRead.close();
								break;
							}
						}
					}
					/*
					 * 	Putting the list of files (separated for the individual log name) in the stack
					 * */
					selectedFileListMap.put(logName,logFileStack);

					// The map entry is written even when nothing was pushed, so that log still
					// reports a count of zero.
					if ( logFileRead != null ){
						logFileRead.close();
					}
					if ( bufRead != null ){
						bufRead.close();
					}
					}finally{
						bufRead.close();
					}
				}
			} 
			return selectedFileListMap;  
		} 
		catch (Exception e){
			logger.log(Level.WARNING, "accessLogAnalysis Exception",e);
			if(e instanceof DCAPIException){
				throw (DCAPIException)e;
			}
			else{
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
			}
		}
	}
	/*
	 * 	This method will go through the individual list of log files (accesslog) and comparing it with the startDate and endDate given by
	 * 	An user and gives the count and put it in a map as a <key,value> pair.
	 * 
	 * 
	 *@param HashMap<String, Stack> - selectedFileListMap : Map of <String,Stack> pair obtained from previous method
	 *	String - compName : client machine name
	 *	
	 *	
	 */ 
	
	public HashMap<String,Long> accessLogParsing(HashMap<String,Stack> selectedFileListMap,long startDate , long endDate,String compName) throws DCAPIException
	{
		BufferedReader bufRead;
		FileReader logFileRead;
		long   logCount = 0;
		String logName;
		HashMap<String,Long> countMap = new HashMap<String,Long>();
		File logFile;
		Stack<File> logFileStack;

		try
		{
			Set fileSet = selectedFileListMap.entrySet();
			Iterator itr = fileSet.iterator();

			/*
			 * 	Iterating through each log name (accesslog) and the stack(containing list of files)
			 * */
			while(itr.hasNext()){
				Map.Entry entry = (Map.Entry) itr.next();

				logName = (String)entry.getKey();
				logFileStack = (Stack<File>) entry.getValue();
				// The counts of all files of one log are summed under the log name.
				logCount = 0;

				// This loop empties each stack, so the map passed in cannot be used for a second
				// count.
				while(!logFileStack.isEmpty()){
					logFile = logFileStack.pop();
					if (!logFile.getCanonicalPath().startsWith(SyMUtil.getLogsDir()))
					{
						throw new Exception("Filepath is outside of the target dir: " + logFile.getPath());
					}
					logFileRead = new FileReader(logFile);
					bufRead     = new BufferedReader(logFileRead);
					try{

					/*
					 * 	If a client machine name is given, only the entries of that
					 * 	machine are counted
					 * */
					if(compName.trim().length() != 0 ){
						// A blank or whitespace-only compName counts every entry in range.
						logCount += logCountForGivenComp(bufRead, startDate, endDate,compName);
					}
					else{
						logCount += getLogCount(bufRead,startDate,endDate);
					}
					if ( logFileRead != null ){
						logFileRead.close();
					}
					if ( bufRead != null ){
						bufRead.close();
					}
					}finally{
						bufRead.close();
					}
				}
				countMap.put(logName,logCount);
			}
			return countMap;
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "accessLogParsing Exception",e);			
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}
	}
	
	/**
	 * Counts in-range entries whose machine name equals compName, ignoring case. The machine name
	 * is the first whitespace-separated token after the first ':' that follows the last ']' on the
	 * line.
	 */
	public long logCountForGivenComp(BufferedReader bufRead, long startDate, long endDate, String compName) throws DCAPIException
	{
		long filedate   = 0;
		long   logCount = 0;
		int spotSel=-1,spotCon=-1;
		String logLine = "";
		String compNameinLog = "";
		String deli = "\\s+";

		try
		{
			while((logLine=bufRead.readLine())!=null)
			{
				if(validLineCheck(logLine))
				{
					filedate = longLogDateCal(logLine);
					if(startDate <= filedate && endDate >= filedate)
					{
						if(compName.trim().length() != 0 )
						{
							compNameinLog = "";
							spotSel  = logLine.lastIndexOf(']');
							spotCon  = logLine.indexOf(':',spotSel);

							if(spotSel != -1 && spotCon != -1)
							{
								String tokens[] = logLine.substring(spotCon+1).split(deli);

								for(String token : tokens)
								{
									if(token.trim().length() != 0)
									{
										compNameinLog = token.trim();
										break;
									}
								}
							}

							if((compName.trim().equalsIgnoreCase(compNameinLog)))
							{
								logCount++;
							}
						}
					}
					// As in getLogCount, reading stops at the first entry after endDate, and the
					// rest of the file is not examined.
					if(endDate < filedate){
						return logCount;
					}
				}
			}
			return logCount;
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "logCountForGivenComp Exception",e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}
	}
	
	/*
	 * This will iterate through a log line and compare it to start date and end date 
	 * and gives the count between them
	 * 
	 *@param BufferedReader - bufRead : BufferedReader of the log file
	 *	
	 *	 
	 */ 

	
	public long getLogCount(BufferedReader bufRead, long startDate, long endDate) throws DCAPIException
	{
		long filedate   = 0;
		long   logCount = 0;
		String logLine = "";
		try
		{
			// The range is inclusive at both ends.
			while((logLine=bufRead.readLine())!=null)
			{
				if(validLineCheck(logLine))
				{
					filedate = longLogDateCal(logLine);
					if(startDate <= filedate && endDate >= filedate)
					{
						logCount++;
					}
					// Entries are taken to be in time order within a file. The first entry after
					// endDate ends the read, and later lines are not counted.
					if(endDate < filedate){
						return logCount;
					}
				}
			}
			return logCount;
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "logCountForGivenComp Exception",e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}
	}
	
	/**
	 * Converts the leading "[HH:mm:ss:S] [MM-dd-yyyy]" of a line into epoch milliseconds in the
	 * default time zone. A line that cannot be parsed fails the whole request.
	 */
	public long longLogDateCal(String logLine) throws DCAPIException
	{
		long longDate;
		int day,month,year,hour, minute,second;
		day=month=year=hour=minute=second=0;
		DateFormat dateFormat = new SimpleDateFormat("[MM-dd-yyyy]");
		DateFormat timeFormat = new SimpleDateFormat("[HH:mm:ss:S]");
		try
		{
			// Parsing starts at index 0 and ignores everything after the bracket that closes the
			// time.
			Date fileStartTemp = timeFormat.parse(logLine);
			Calendar cal = Calendar.getInstance();
			cal.setTime(fileStartTemp);
			hour   = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
			second = cal.get(Calendar.SECOND); 

			// The search starts at index 13, the ']' that closes the time, so it finds the '['
			// that opens the date (index 15 on a valid line).
			int pos = logLine.indexOf('[',13);

			ParsePosition parse = new ParsePosition(pos);
			fileStartTemp = dateFormat.parse(logLine,parse);
			cal.setTime(fileStartTemp);
			year  = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day   = cal.get(Calendar.DAY_OF_MONTH);

			// The entry's milliseconds are dropped, because the field keeps the zero from the date
			// parse. Two entries within the same second therefore get equal values.
			cal.set(year,month,day,hour,minute,second);

			longDate = cal.getTimeInMillis();
			return longDate;
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "longDateCal Exception",e);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
		}
	}

	/*
	 * This method checks for the valid log(access) entry according to the format 
	 * in access log line(entry)
	 * like [HH:mm:ss:S] [MM-dd-yyyy] 
	 */ 
	
	public boolean validLineCheck(String logLine)
	{
		boolean check = false;
		// At least 26 characters are required so the date can follow the time. For example,
		// "[09:15:30:250] [MM-dd-yyyy]" is 27 characters.
		if( logLine.startsWith("[") && (logLine.length() >= 26)){
			logLine = logLine.substring(0,14);
			// Only bracket and colon positions are checked, not digits. The time needs a
			// three-digit millisecond part for ']' to land at index 13.
			if(logLine.charAt(0)== '[' && logLine.charAt(13)==']' && logLine.charAt(9)==':' && logLine.charAt(6)==':' && logLine.charAt(3)==':'){
				check = true;
			}
		}
		return check;  
	}
	/*
	 * This method will validate the user selected starTime and endTime
	 * StartTime should not be less than 00:00:00
	 * endTime should not be greater than 23:59:59
	 */ 

	public void validTimeFormat(String time,DateFormat timeFormat) throws DCAPIException
	{
		try{
			String allowedStartTime = "00:00:00";
			Date startTimeFormat = timeFormat.parse(allowedStartTime);

			Calendar startTimeCal = Calendar.getInstance();
			startTimeCal.setTime(startTimeFormat);
			startTimeCal.add(Calendar.DATE,1);
			Date allowedStart = startTimeCal.getTime();

			String allowedEndTime = "23:59:59";
			Date endTimeFormat = timeFormat.parse(allowedEndTime);

			Calendar endTimeCal = Calendar.getInstance();
			endTimeCal.setTime(endTimeFormat);
			endTimeCal.add(Calendar.DATE,1);
			Date allowedEnd = endTimeCal.getTime();

			// "24:00:00" parses leniently to the next day and so falls outside the range. Text
			// that cannot be parsed ends as an internal error, not PRECONDITION_FAILED.
			Date userTimeFormat = timeFormat.parse(time);
			Calendar userTimeCal = Calendar.getInstance();
			userTimeCal.setTime(userTimeFormat);
			userTimeCal.add(Calendar.DATE,1);
			Date userTime = userTimeCal.getTime();

			// Both bounds are inclusive.
			boolean timeCheck = ((userTime.equals(allowedStart) || userTime.after(allowedStart))&& ((userTime.before(allowedEnd))||userTime.equals(allowedEnd)));

			if(!timeCheck)
			{
				throw new DCAPIException(Response.Status.PRECONDITION_FAILED, DCAPIErrorCodes.INVALID_DATA, "dc.request_demo.invalid_date_time_format");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "ValidTimeFormat Exception",e);
			if(e instanceof DCAPIException){
				throw (DCAPIException)e;
			}
			else{
				throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error");
			}	
		}
	}
}
