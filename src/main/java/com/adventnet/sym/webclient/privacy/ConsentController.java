/*
 * Narrows the consent list and consent history views by adjusting the select query's criteria
 * before the inherited criteria handling runs. The history view filters on a consent id taken from
 * the request or, failing that, from view state, and saves that id back to state. The consent view
 * is filtered by product checks: one branch keeps only a fixed pair of consent ids, and the other
 * excludes a fixed pair.
 */
package com.adventnet.sym.webclient.privacy;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsentController extends DCViewRetrieverAction
{
	//Logger initializations....
	 private static String className = ConsentController.class.getName();
	 private static Logger logger = Logger.getLogger ( className );
   
    //Override the setCriteria method because we have to segregate Product specific consents.
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
    	try
    	{
    		String viewUniqueID=viewCtx.getUniqueId();
    		if(viewUniqueID.equals("ConsentHistoryView"))
    		{
    			String consentId=viewCtx.getRequest().getParameter("consentId");
    			if(consentId==null)
    			{
    				// Falls back to the id saved in state by an earlier request, so later requests
    				// that omit the parameter keep filtering on the same consent.
    				consentId=(String)viewCtx.getStateParameter("consentId");
    			}    		
    			// A missing or non-numeric id throws here, and the catch below logs it, leaving
    			// the query's criteria unchanged.
    			int id=Integer.parseInt(consentId);
    			Criteria consentIdEqualRequestId = new Criteria(Column.getColumn("EventLogAndConsentsRel", "CONSENT_ID"), id, QueryConstants.EQUAL);
    	        // Replaces any criteria already on the query instead of combining with it.
    	        selectQuery.setCriteria(consentIdEqualRequestId);
    	        viewCtx.setStateParameter("consentId", consentId);
    
    		}
    		else if((CustomerInfoUtil.isOSDProduct() || CustomerInfoUtil.isDCPProduct()) && viewUniqueID.equals("ConsentView"))
    		{
    		  long [] osdConsents = {1, 2};
    		  Criteria consentsForOSD=new Criteria(Column.getColumn("Consent", "CONSENT_ID"),osdConsents, QueryConstants.IN);
    		  // Replaces any existing criteria, so these products see only consents 1 and 2.
    		  // Because this branch is tested first, they never reach the exclusion branch below.
    		  selectQuery.setCriteria(consentsForOSD);
    			
    		}
    		else if(!CustomerInfoUtil.isDC() && viewUniqueID.equals("ConsentView"))
    		{
    			//getting consents for product except DC
    		  long [] consentsForDCOnly={3, 18};
    		  Criteria consents_DCO=new Criteria(Column.getColumn("Consent", "CONSENT_ID"),consentsForDCOnly, QueryConstants.NOT_IN);
    		  Criteria existingCriteria = selectQuery.getCriteria();
    		  if(existingCriteria != null)
    		  {
    		   // Unlike the other two branches, this one ANDs with the existing criteria instead
    		   // of replacing it.
    		   consents_DCO= existingCriteria.and(consents_DCO);
    		  }
    		  selectQuery.setCriteria(consents_DCO);
    		}
    	}
    	catch(Exception e)
    	{   
    		logger.log(Level.SEVERE ,className +":setCritetia:: Exception while setting Criteria for consent history view."   , e );
    	}
    	  // Runs even after an exception, so the inherited criteria handling is never skipped.
    	  super.setCriteria(selectQuery, viewCtx);
     }
	}
