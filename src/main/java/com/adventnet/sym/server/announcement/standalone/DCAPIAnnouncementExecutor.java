/*
 * Implements announcement add, edit and delete for the standalone class named in
 * AnnouncementFactoryConstants, passing all validation and persistence to the
 * DCAPIAnnouncementUtil singleton. Add and edit share one flow that branches on whether
 * CustomerInfoUtil reports MSP. Edit and delete first check the path tokens.
 */
package com.adventnet.sym.server.announcement.standalone;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.announcement.factory.DCAPIAnnouncementInterface;
import com.adventnet.sym.server.announcement.util.DCAPIAnnouncementUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DCAPIAnnouncementExecutor implements DCAPIAnnouncementInterface {
	
	
	@Override
	public Object addAnnouncement(HttpServletRequest request, Object announcementObject,
			ArrayList operationTokenList, Boolean isModify) throws Exception {
		
		Object result=null;

		DCAPIAnnouncementUtil announcementUtil = DCAPIAnnouncementUtil.getInstance();
		Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		if(isMSP)
		{
			// In MSP mode the raw body goes to validateAnnouncementUserforMSP, whose return value
			// is the result; checkTargetDetails is not called on this path.
			result =  announcementUtil.validateAnnouncementUserforMSP(request,announcementObject,operationTokenList,isModify);
		}
		else
		{
			// Otherwise checkTargetDetails first turns the body into a JSONObject, and
			// newOrModifyAnnouncement then saves it with the caller's isModify flag.
			JSONObject announcementJSON = announcementUtil.checkTargetDetails(announcementObject);
			result = announcementUtil.newOrModifyAnnouncement(request,announcementJSON,operationTokenList,isModify);
		}
		return result;
	}

	@Override
	public Object editAnnouncement(HttpServletRequest request, Object announcementObject,
			ArrayList operationTokenList, Boolean isModify)
			throws Exception

	{
		Object result=null;

		DCAPIAnnouncementUtil announcementUtil = DCAPIAnnouncementUtil.getInstance();
		// Runs ahead of the MSP branch so the tokens are checked before the body is looked at; add
		// has no such step.
		announcementUtil.checkTokenList(operationTokenList,isModify);
		Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
		if(isMSP)
		{
			result =  announcementUtil.validateAnnouncementUserforMSP(request,announcementObject,operationTokenList,isModify);
		}
		else
		{
			JSONObject announcementJSON = announcementUtil.checkTargetDetails(announcementObject);
			result = announcementUtil.newOrModifyAnnouncement(request,announcementJSON,operationTokenList,isModify);
		}
		return result;

	}
	@Override
	public Object deleteAnnouncement(HttpServletRequest request,Object announcementObject, ArrayList operationTokenList,Boolean isModify)throws Exception
	{	
		Object result = null;
		DCAPIAnnouncementUtil announcementUtil = DCAPIAnnouncementUtil.getInstance();
		announcementUtil.checkTokenList(operationTokenList,isModify);
		// Deletion uses only the token list and the request; announcementObject is not read.
		result = announcementUtil.deleteAnnouncement(operationTokenList,request);
		return result;
	}
		
}
