/*
 * Backs a SQL-driven view of failed patch downloads by filling query placeholders from request
 * parameters and logging the final query. getVariableValue supplies a collection ID and a
 * download-status condition, and leaves every other placeholder to the superclass.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PatchFailViewController extends DMSqlViewRetrieverAction
{
	   private static Logger logger =
	     Logger.getLogger(PatchFailViewController.class.getName());
        
        public PatchFailViewController(){

        }

	/**
	 * The query is built by the superclass, with placeholders resolved through getVariableValue
	 * below, and is only logged here.
	 */
	public String getSQLString(ViewContext viewCtx)
		throws Exception
	{
          String sQuery = super.getSQLString(viewCtx);
          logger.log(Level.INFO,"PatchFailViewController Query  ---- "+sQuery);
          return sQuery;
	}

	public String getVariableValue(ViewContext viewCtx,String variableName){
		HttpServletRequest request = viewCtx.getRequest();
		String collectionID = request.getParameter("collectionID");
		String crit = super.getVariableValue(viewCtx,variableName);	
		if(variableName.equals("COLLECTION_ID")){
			// A missing collectionID or "-1" yields "0"; parsing reduces "0042" to "42", and a
			// non-numeric value throws.
			if(collectionID != null && !collectionID.equals("-1")){
				Long collectionId = Long.parseLong(collectionID);
				return String.valueOf(collectionId);
			}
			return "0";
		}
		if(variableName.equals("DOWNLOAD_PENDING_CRITERIA"))
		{
			String downloadStatus = request.getParameter("downloadStatusId");
			if(downloadStatus != null && !"-1".equals(downloadStatus))
			{
				// Parsing keeps the fragment to a single integer, so downloadStatusId "224" gives
				// " =224".
				return " ="+Integer.parseInt(downloadStatus);
			}
			else
			{
				// default set of download status ids shown in the view
				return " IN (223,224,246)";
			}
		}
		// Any other placeholder uses the superclass value fetched above.
		return crit;
	}
	
}
