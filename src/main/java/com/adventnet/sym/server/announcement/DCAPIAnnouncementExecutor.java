/*
 * Routes an announcement API call to add, edit or delete according to the operation name given at
 * construction. The request, body and path tokens go to whichever implementation
 * AnnouncementFactoryProvider returns. Unsupported names become a 400 API error and unexpected
 * exceptions become a 500, while a DCAPIException from the implementation passes through
 * unchanged. Each dispatch that returns normally increments a usage counter.
 */
package com.adventnet.sym.server.announcement;

import com.adventnet.sym.server.announcement.factory.AnnouncementFactoryProvider;
import com.adventnet.sym.server.dcapi.executor.DCAPIModuleExecutor;
import com.adventnet.sym.server.dcapi.util.DCAPIException;
import com.adventnet.sym.server.dcapi.util.DCAPIUtil;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DCAPIAnnouncementExecutor extends DCAPIModuleExecutor 
{
	String sourceClass = "DCAPIAnnouncementExecutor";
	private static final Logger LOG_API = Logger.getLogger("DCAPILogger");
	String invalidDomains;
	public static String operName;
	public DCAPIAnnouncementExecutor(String operationName) 
	{
		super(operationName);
		operName = operationName;
	}

	@Override
	public Object performOperation(HttpServletRequest request,Object announcementObject, ArrayList<String> operationTokenList) throws DCAPIException,Exception 
	{
		String sourceMethod = "performOperation";
		Object result =null;
		Boolean isModify=false;
		ArrayList tokenList=operationTokenList;
		Object announcement=announcementObject;
		try
		{
			LOG_API.log(Level.INFO, sourceClass + " --> " + sourceMethod + " Invoked");
			
			// Delete requests log "--" in place of the body. For add and edit, a null body throws
			// NullPointerException at toString, which the generic catch turns into a 500.
			String logAnnouncement=(operationName.equalsIgnoreCase("DeleteAnnouncement"))? "--": truncateString(announcementObject.toString());
			LOG_API.log(Level.INFO, "Invoked for "+operationName+" with JSON Object - " + logAnnouncement + ", and OperationTokenList - "+ tokenList);
	
			if(operationName.equalsIgnoreCase("EditAnnouncement")
					||operationName.equalsIgnoreCase("AddAnnouncement")
					||operationName.equalsIgnoreCase("DeleteAnnouncement"))
			{
				if(operationName.equalsIgnoreCase("AddAnnouncement"))
				{
					 result = AnnouncementFactoryProvider.getDCAPIAnnouncementImpl().addAnnouncement(request, announcement, tokenList, isModify);
				}
				else if(operationName.equalsIgnoreCase("EditAnnouncement"))
				{
					// Only edit passes isModify as true; add and delete pass false.
					isModify=true;
					result = AnnouncementFactoryProvider.getDCAPIAnnouncementImpl().editAnnouncement(request, announcement, tokenList, isModify);	
				}
				
				else if(operationName.equalsIgnoreCase("DeleteAnnouncement"))
				{
					result = AnnouncementFactoryProvider.getDCAPIAnnouncementImpl().deleteAnnouncement(request, announcement, tokenList,isModify);	
				}
				// Reached only when the chosen operation returned without throwing, so failed
				// calls are not counted.
				METrackParamManager.incrementMETrackParams("SdpAnnouncementCount");
			}
			else
			{
				DCAPIUtil.getInstance().logAndThrowAPIException(Level.WARNING, operationName + " is not supported", 400);
			}
		}
		catch(DCAPIException dcapie)
		{
			// Rethrown ahead of the generic catch so that API errors keep their own code instead
			// of becoming a 500.
			throw dcapie;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			DCAPIUtil.getInstance().logAndThrowAPIException(Level.WARNING, "Exception in performOperation", 500);
		}
		
		return result;
	}
	/**
	 * Shortens text for logging. A string over 100 characters keeps its first 99 and gains "...",
	 * so 150 characters become 102. A string of 100 or fewer comes back unchanged.
	 */
	private String truncateString(String str){
		String truncString=str;
		if(truncString.length()>100)
		{
			truncString=truncString.substring(0,99) + "...";
		}
		else
			return truncString;
		
		return truncString;
	}
}
