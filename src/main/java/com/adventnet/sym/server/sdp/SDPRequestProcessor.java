/*
 * Handles queued software-package requests whose data is an XML string. processData converts the
 * XML to a DataObject; if parsing fails because of an invalid XML character, it strips control
 * characters and parses once more. It then requires a SWPublishPkgConfig row for the package with
 * approval required, and uses queueDataType to choose send (1), resend (2) or cancel (3) on the
 * shared SWPublishPkgHandler for the queue's customer id. Every exception, including the
 * unauthorized error, is logged and not rethrown, and any other type does nothing.
 */
package com.adventnet.sym.server.sdp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.swpackage.SWPublishPkgHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.xml.sax.SAXParseException;

public class SDPRequestProcessor extends DCQueueDataProcessor
{
	private static Logger logger=Logger.getLogger("SDPQueueLogger");
	
	/**
	 * The same handler instance is used both to read the package id in
	 * isPackagePublishedWithApproval and to send, resend or cancel the request.
	 */
	SWPublishPkgHandler handler = new SWPublishPkgHandler();
	
	private DataObject ConvertXMLtoDO(String strXMLBuilder)throws Exception
	{
		try
		{
			logger.log(Level.INFO,"Going to convert SDP Request XML to Do");
			
			DataObject doXML = SyMUtil.convertXMLToDO(strXMLBuilder.getBytes());
			
			logger.log(Level.INFO,"Successfully Converted SDP Request  XML to Do");
			return doXML;
		}
		catch(Exception exp)
		{
   			logger.log(Level.WARNING,"Exception while converting StringReader to DO. ",exp);
   			throw exp;
		}
	}
	
	 /**
	  * Keeps only characters above 0x1F other than 0x7F, so all C0 controls are dropped, tab,
	  * newline and carriage return included. For example, "a\tb" becomes "ab".
	  */
	 private String removeNonPrintableChar(String strReceivedXML) throws Exception
	{
		try
		{
			int size = strReceivedXML.length();
			logger.log(Level.INFO, "Enter into removeNonPrintableChar with size :" + size);
			StringBuilder builder = new StringBuilder(size);
			for (int i = 0; i < size; i++)
			{
				char c = strReceivedXML.charAt(i);
				int charValue = c;
	
				if ((charValue > 0x1F) && (charValue != 0x7F))
				{
					builder.append(c);
				}
			}
			logger.log(Level.WARNING, "[removeNonPrintableChar] : End of the function!!");
			return builder.toString();
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while removing non-printable characters from XML.", ex);
			throw ex;
		}
	 }
	
	
	@Override
	public void processData(DCQueueData qData)
	{
		DataObject sdpXMLDo=null;
		
		try
		{
			logger.log(Level.INFO,"Entering to SDP Request  ProcessData");
			String strXML=(String) qData.queueData;
			Long customerId= qData.customerID;
			
			try
			{
				sdpXMLDo=ConvertXMLtoDO(strXML);
			  }
			catch(SAXParseException e)
			{
			    String exceptionMessage = e.getMessage();
			    logger.log(Level.WARNING, "SAXParse Exception occurs with the exp msg "+exceptionMessage+" for the sspXML : "+strXML+" Trace : "+e);
				    if(exceptionMessage.contains("An invalid XML character"))
				    {
				    	strXML=removeNonPrintableChar(strXML);
				    	logger.log(Level.WARNING,"After parsing  Non Printable char"+ strXML);
						sdpXMLDo=ConvertXMLtoDO(strXML);
				    }
			}
			logger.log(Level.INFO, "Action to be performed : "+qData.queueDataType);
			// The DCAPIException thrown below is caught by this method's own catch, so an
			// unapproved package is only logged and no request is sent.
			Boolean isPackagePublished = isPackagePublishedWithApproval(sdpXMLDo);
			if(!isPackagePublished)
			{
				throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
			}
			
			if(qData.queueDataType==1)
			{
				handler.sendRequestToSdp(customerId, sdpXMLDo);				
			}
			else if(qData.queueDataType==2)
			{
				handler.resendRequestToSdp(customerId, sdpXMLDo);
			}
			else if(qData.queueDataType==3)
			{
				handler.cancelRequestToSdp(customerId, sdpXMLDo);
			}
			
			logger.log(Level.INFO,"Exiting from ProcessData");
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING,"SDP Request processData Exception",ex);
		}
		
	}
	
	/**
	 * Returns TRUE only if a SWPublishPkgConfig row matches the package id and has
	 * IS_APPROVAL_REQUIRED = 1. The PACKAGE_ID string from the handler's map is parsed with
	 * Long.parseLong, which throws NumberFormatException if it is null or not numeric.
	 */
	public Boolean isPackagePublishedWithApproval(DataObject sdpXMLDo) throws DataAccessException
	{
		HashMap map = handler.getAgentParamDetails(sdpXMLDo);
		Long packageId= Long.parseLong((String)map.get("PACKAGE_ID"));
		
		SelectQuery query = new SelectQueryImpl(new Table("SWPublishPkgConfig"));
		Criteria crit = new Criteria(new Column("SWPublishPkgConfig","PUBLISH_PACKAGE_ID"), packageId, QueryConstants.EQUAL);
		Criteria crit2 = crit.and(new Criteria(new Column("SWPublishPkgConfig","IS_APPROVAL_REQUIRED"), Integer.valueOf(1), QueryConstants.EQUAL));
		query.setCriteria(crit2);
		query.addSelectColumn(Column.getColumn("SWPublishPkgConfig", "CONFIG_DATA_ID"));
		query.addSelectColumn(Column.getColumn("SWPublishPkgConfig", "PUBLISH_PACKAGE_ID"));
		query.addSelectColumn(Column.getColumn("SWPublishPkgConfig", "IS_APPROVAL_REQUIRED"));
		
		DataObject resultDO = SyMUtil.getPersistence().get(query);
		
		if(!resultDO.isEmpty())
		{
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
		
	}
}
